/*
 * Keeps one fragment per page position and puts every add and remove into a single
 * FragmentTransaction, which the pager's instantiateItem and destroyItem calls fill and
 * finishUpdate commits. mFragments holds the live fragments by position. mSavedStates holds the
 * state of pages that were scrolled away, so a page built again at that position gets its old
 * state back. notifyDataSetChanged empties mSavedStates and, because getItemPosition answers
 * POSITION_NONE, makes the pager destroy each page without saving it and build it again from
 * getItem. saveState and restoreState carry both lists across a restart of the host.
 */
package android.support.v4.app;

import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

/**
 * A FragmentStatePagerAdapter whose pages follow {@link #notifyDataSetChanged()}: after a change every
 * page is made anew by {@link #getItem(int)}, and the states saved for the pages of the old data are
 * dropped, so no new fragment gets the state of the one that was at its position before.
 */
public abstract class FixedFragmentStatePagerAdapter extends PagerAdapter {

    private static final String STATE_KEY_STATES = "states";
    /**
     * With the position appended, this names each live fragment in the saved bundle, e.g. "f3" for
     * the page at position 3; restoreFragment parses the number that follows this prefix.
     */
    private static final String STATE_KEY_FRAGMENT_PREFIX = "f";

    private final FragmentManager mFragmentManager;
    private final ArrayList<Fragment.SavedState> mSavedStates = new ArrayList<>();
    private final ArrayList<Fragment> mFragments = new ArrayList<>();
    private FragmentTransaction mCurTransaction;
    private Fragment mCurrentPrimaryItem;
    /**
     * True only while super.notifyDataSetChanged runs; destroyItem reads it to skip saving state
     * for pages of the old data.
     */
    private boolean mIsDataSetChanging;

    public FixedFragmentStatePagerAdapter(FragmentManager fragmentManager) {
        mFragmentManager = fragmentManager;
    }

    public abstract Fragment getItem(int position);

    @Override
    public void notifyDataSetChanged() {
        // Cleared first so that pages built for the new data start without the state of the old
        // page at the same position.
        mSavedStates.clear();
        mIsDataSetChanging = true;
        try {
            super.notifyDataSetChanged();
        } finally {
            mIsDataSetChanging = false;
        }
    }

    @Override
    public int getItemPosition(Object object) {
        // Tells the pager that no existing page keeps its place, so after any data change each
        // page is destroyed and instantiated anew.
        return POSITION_NONE;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // A fragment still held for this position is reused as is; it gets no saved state and no
        // new transaction entry.
        if (position < mFragments.size() && mFragments.get(position) != null) {
            return mFragments.get(position);
        }
        Fragment fragment = getItem(position);
        // The saved state is applied before the fragment is added to the transaction, because
        // setInitialSavedState is refused once a fragment is added.
        if (position < mSavedStates.size() && mSavedStates.get(position) != null) {
            fragment.setInitialSavedState(mSavedStates.get(position));
        }
        // Pads with nulls so that set(position) works beyond the end of the list, e.g. size 2 and
        // position 4 adds three nulls.
        while (mFragments.size() <= position) {
            mFragments.add(null);
        }
        // New pages start hidden from menus and the user; setPrimaryItem turns both on only for
        // the current page.
        fragment.setMenuVisibility(false);
        fragment.setUserVisibleHint(false);
        mFragments.set(position, fragment);
        getTransaction().add(container.getId(), fragment);
        return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        Fragment fragment = (Fragment) object;
        if (!mIsDataSetChanging) {
            while (mSavedStates.size() <= position) {
                mSavedStates.add(null);
            }
            // A fragment that is not added has no state to save, so null is stored and a later
            // page at this position starts fresh.
            mSavedStates.set(position, fragment.isAdded() ? mFragmentManager.saveFragmentInstanceState(fragment) : null);
        }
        // Found by identity rather than by the position argument, and left as a null slot so the
        // other pages keep their positions.
        int index = mFragments.indexOf(fragment);
        if (index >= 0) {
            mFragments.set(index, null);
        }
        getTransaction().remove(fragment);
    }

    /**
     * Opened on first use so that all adds and removes of one pager update share one transaction
     * until finishUpdate commits it.
     */
    private FragmentTransaction getTransaction() {
        if (mCurTransaction == null) {
            mCurTransaction = mFragmentManager.beginTransaction();
        }
        return mCurTransaction;
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        Fragment fragment = (Fragment) object;
        // Only a change of the current page toggles the flags, so repeated calls for the same page
        // do nothing.
        if (fragment != mCurrentPrimaryItem) {
            if (mCurrentPrimaryItem != null) {
                mCurrentPrimaryItem.setMenuVisibility(false);
                mCurrentPrimaryItem.setUserVisibleHint(false);
            }
            if (fragment != null) {
                fragment.setMenuVisibility(true);
                fragment.setUserVisibleHint(true);
            }
            mCurrentPrimaryItem = fragment;
        }
    }

    @Override
    public void finishUpdate(ViewGroup container) {
        if (mCurTransaction != null) {
            // Allowing state loss lets a page change commit even after the host has saved its
            // state; executePendingTransactions then runs the adds and removes at once instead of
            // on a later pass.
            mCurTransaction.commitAllowingStateLoss();
            mCurTransaction = null;
            mFragmentManager.executePendingTransactions();
        }
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return ((Fragment) object).getView() == view;
    }

    @Override
    public Parcelable saveState() {
        Bundle state = new Bundle();
        // Positions without saved state are stored as null entries in the array.
        state.putParcelableArray(STATE_KEY_STATES, mSavedStates.toArray(new Fragment.SavedState[mSavedStates.size()]));
        for (int i = 0; i < mFragments.size(); i++) {
            Fragment fragment = mFragments.get(i);
            // Only fragments attached to the manager can be put into the bundle; null slots are
            // left out, and getItem builds those pages again after a restore.
            if (fragment != null && fragment.isAdded()) {
                mFragmentManager.putFragment(state, STATE_KEY_FRAGMENT_PREFIX + i, fragment);
            }
        }
        return state;
    }

    @Override
    public void restoreState(Parcelable state, ClassLoader loader) {
        if (state == null) {
            return;
        }
        Bundle bundle = (Bundle) state;
        // The bundle needs this class loader to unmarshal the Fragment.SavedState entries.
        bundle.setClassLoader(loader);
        mSavedStates.clear();
        mFragments.clear();
        Parcelable[] savedStates = bundle.getParcelableArray(STATE_KEY_STATES);
        if (savedStates != null) {
            for (Parcelable savedState : savedStates) {
                mSavedStates.add((Fragment.SavedState) savedState);
            }
        }
        for (String key : bundle.keySet()) {
            if (key.startsWith(STATE_KEY_FRAGMENT_PREFIX)) {
                restoreFragment(bundle, key);
            }
        }
    }

    private void restoreFragment(Bundle bundle, String key) {
        // If the manager can't find the fragment, the position stays empty and getItem builds that
        // page again.
        Fragment fragment = mFragmentManager.getFragment(bundle, key);
        if (fragment != null) {
            int position = Integer.parseInt(key.substring(STATE_KEY_FRAGMENT_PREFIX.length()));
            while (mFragments.size() <= position) {
                mFragments.add(null);
            }
            // Restored fragments start with their menus hidden until setPrimaryItem picks the
            // current page.
            fragment.setMenuVisibility(false);
            mFragments.set(position, fragment);
        }
    }
}
