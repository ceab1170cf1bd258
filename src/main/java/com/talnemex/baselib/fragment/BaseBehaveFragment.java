package com.talnemex.baselib.fragment;

/**
 * Base of the fragments that keep their own receiver subscriptions; the local broadcast manager
 * comes from {@link BaseFragment}.
 */
public abstract class BaseBehaveFragment extends BaseFragment {
}
