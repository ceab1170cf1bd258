package com.talnemex.tools.preferences;

/**
 * A stored value of type T with a default it can be reset to.
 */
public interface IPreference<T> {
    T getValue();

    void resetDefault();
}
