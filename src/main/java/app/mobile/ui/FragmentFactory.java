/*
 * Creates a new popup fragment for a tag by matching it against the TAG constant of each of three
 * fragment classes.
 */
package app.mobile.ui;

import androidx.fragment.app.Fragment;

import app.popup.LockedFragment;
import app.popup.LockingFragment;
import app.popup.UnlockingFragment;

public abstract class FragmentFactory {

    public static <T extends Fragment> T createFragment(String tag) {
        T fragment = null;
        if (tag.equals(LockedFragment.TAG)) {
            // The cast is unchecked, so a caller expecting a different type fails at its own call
            // site, not here.
            fragment = (T) new LockedFragment();

        } else if (tag.equals(UnlockingFragment.TAG)) {
            fragment = (T) new UnlockingFragment();

        } else if (tag.equals(LockingFragment.TAG)) {
            fragment = (T) new LockingFragment();

        } else {
            // Unknown tags throw; a null tag throws NullPointerException from equals.
            throw new RuntimeException("Unknown fragment " + tag);
        }
        return fragment;
    }
}
