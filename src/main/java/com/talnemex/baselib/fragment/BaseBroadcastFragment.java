package com.talnemex.baselib.fragment;

/**
 * Base of the UI fragments; the local broadcast helpers come from {@link BaseFragment}.
 */
public class BaseBroadcastFragment extends BaseFragment {
}
