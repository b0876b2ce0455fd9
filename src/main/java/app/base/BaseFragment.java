/*
 * Gives every screen fragment one shared check, to be made before answering a menu item, that the
 * fragment is attached to its activity and currently visible.
 */
package app.base;

import androidx.fragment.app.Fragment;

/**
 * The base of the app's screens.
 */
public class BaseFragment extends Fragment {

    /**
     * Only the fragment on show answers menu items: fragments kept on the back stack or hidden
     * behind another ignore them.
     */
    public boolean canHandleOptions() {
        return isAdded() && isVisible();
    }
}
