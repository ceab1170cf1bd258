package com.talnemex.widgets;

/**
 * Icons of a player preference (brightness, volume): the empty and the full state.
 */
public class PlayerPreference {
	public final int minIconId;
	public final int maxIconId;

	public PlayerPreference(int minIconId, int maxIconId) {
		this.minIconId = minIconId;
		this.maxIconId = maxIconId;
	}
}
