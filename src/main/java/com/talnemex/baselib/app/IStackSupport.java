package com.talnemex.baselib.app;

import android.os.Bundle;
import android.support.v4.app.Fragment;

/**
 * Fragment stack operations of an activity: puts fragments into containers and finds them again.
 */
public interface IStackSupport {

	/**
	 * Creates the fragment registered under tag with args and puts it into the container.
	 */
	void setContainerFragment(Bundle args, String tag, int containerId);

	void setContainerFragment(Fragment fragment, String tag, int containerId);

	/**
	 * A null fragment removes the one in the container.
	 */
	void setContainerFragment(Fragment fragment, String tag, boolean allowStateLoss, int containerId);

	<T> T findFragmentById(int id, Class<T> frClass);

	<T> T findFragmentByTag(String tag, Class<T> frClass);

	boolean isActivityStopped();
}
