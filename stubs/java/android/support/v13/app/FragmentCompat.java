package android.support.v13.app;

import android.app.Fragment;

/**
 * Stand-in for the support-v13 FragmentCompat, which no registry serves: the two static calls the
 * app makes, passed on to the framework Fragment.
 */
public class FragmentCompat {

	public static void setMenuVisibility(Fragment f, boolean visible) {
		f.setMenuVisibility(visible);
	}

	public static void setUserVisibleHint(Fragment f, boolean isVisibleToUser) {
		f.setUserVisibleHint(isVisibleToUser);
	}

}
