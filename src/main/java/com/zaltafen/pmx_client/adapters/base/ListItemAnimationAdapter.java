/*
 * Animates list rows being added or dismissed by wrapping a BaseAdapter and installing itself as
 * the given list view's adapter. A request passes a collection of adapter positions and picks the
 * kind of animation. The adapter finds the on-screen rows at those positions and plays one
 * animator per row, built by ListItemValueAnimatorFactory, together in an AnimatorSet. When the
 * set ends, it tells the OnAnimationEndListener which kind finished. setOnItemClickListener must
 * be called before any animation request, since that handler is the listener that receives the end
 * callbacks.
 */
package com.zaltafen.pmx_client.adapters.base;

import android.view.View;
import android.widget.AbsListView;
import android.widget.BaseAdapter;

import com.nhaarman.listviewanimations.BaseAdapterDecorator;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorSet;
import com.zaltafen.pmx_client.interfaces.OnAnimationEndListener;
import com.zaltafen.pmx_client.listener.AnimatorListener;
import com.zaltafen.pmx_client.listener.ParentChildItemClickHandler;
import com.zaltafen.pmx_client.utils.ListItemValueAnimatorFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class ListItemAnimationAdapter extends BaseAdapterDecorator {

	private AbsListView mAbsListView;

	private AnimatorSet mAnimatorSet;

	/**
	 * Kind of the current request, which decides both the animator built for each view and which
	 * end callback fires. It is reassigned at the start of every request, so it can change while
	 * an earlier set is still running.
	 */
	private boolean mIsAdditionAnimation = true;

	/**
	 * Only assigned in setOnItemClickListener, where the same handler also becomes the list's item
	 * click listener.
	 */
	private OnAnimationEndListener mOnAnimationEndListener;

	public ListItemAnimationAdapter(BaseAdapter baseAdapter, AbsListView absListView) {
		super(baseAdapter);
		setAbsListView(absListView);
		// Registers the decorator itself on the list, so rows are drawn through it and its
		// animations apply to the list's children.
		absListView.setAdapter(this);
	}

	public void setOnItemClickListener(ParentChildItemClickHandler onItemClickListener) {
		getAbsListView().setOnItemClickListener(onItemClickListener);
		mOnAnimationEndListener = onItemClickListener;
	}

	public void animateAddition(Collection<Integer> insertedPositions) {
		mIsAdditionAnimation = true;
		animateIfPossible(insertedPositions);
	}

	public void animateDismiss(Collection<Integer> selectedPositions) {
		mIsAdditionAnimation = false;
		animateIfPossible(selectedPositions);
	}

	private void animateIfPossible(Collection<Integer> positions) {
		initAndValidateAbsListView();
		List<View> absViews = getVisibleViewsForPositions(positions);
		if (!absViews.isEmpty()) {
			// A running set is ended before it is replaced; ending it fires its end listener,
			// which reports the kind that set captured rather than the new one.
			if (isAnimationRunning()) {
				mAnimatorSet.end();
			}
			animate(absViews);
		} else {
			invokeCallback(mIsAdditionAnimation);
		}
	}

	private void initAndValidateAbsListView() {
		mAbsListView = getAbsListView();
		if (mAbsListView == null) {
			throw new IllegalStateException("Call setListView() on this AnimateDismissAdapter before calling setAdapter()!");
		}
	}

	/**
	 * Only rows the list has laid out are checked, each mapped back to its adapter position; with
	 * rows 2 to 8 visible and positions {3, 12}, one view is returned.
	 */
	private List<View> getVisibleViewsForPositions(Collection<Integer> positions) {
		List<View> tempAbsViews = new ArrayList<View>();
		for (int i = 0; i < mAbsListView.getChildCount(); i++) {
			View gridView = mAbsListView.getChildAt(i);
			if (positions.contains(mAbsListView.getPositionForView(gridView))) {
				tempAbsViews.add(gridView);
			}
		}
		return tempAbsViews;
	}

	private boolean isAnimationRunning() {
		return mAnimatorSet != null && mAnimatorSet.isRunning();
	}

	private void animate(List<View> absViews) {
		initAnimatorSet(absViews);
		mAnimatorSet.start();
	}

	private void initAnimatorSet(List<View> absViews) {
		// Copied because a newer request reassigns mIsAdditionAnimation before it ends this set,
		// and this listener must still report the kind it was built for.
		final boolean isAdditionAnimation = mIsAdditionAnimation;
		mAnimatorSet = new AnimatorSet();
		// All row animators start at once and the listener fires once, for the set as a whole.
		mAnimatorSet.playTogether(getAnimatorsAsArray(absViews));
		mAnimatorSet.addListener(new AnimatorListener() {
			@Override
			public void onAnimationEnd(Animator animation) {
				invokeCallback(isAdditionAnimation);
			}
		});
	}

	public Animator[] getAnimatorsAsArray(List<View> absViews) {
		List<Animator> animators = getAnimatorsAsList(absViews);
		Animator[] animatorArray = new Animator[animators.size()];
		animators.toArray(animatorArray);
		return animatorArray;
	}

	private List<Animator> getAnimatorsAsList(List<View> absViews) {
		List<Animator> animators = new ArrayList<Animator>();
		for (View absView : absViews) {
			animators.add(createAnimatorForView(absView));
		}
		return animators;
	}

	private Animator createAnimatorForView(View absView) {
		return mIsAdditionAnimation ? new ListItemValueAnimatorFactory(absView).createAdditionAnimator() : new ListItemValueAnimatorFactory(absView).createDismissAnimator();
	}

	private void invokeCallback(boolean isAdditionAnimation) {
		if (isAdditionAnimation) {
			mOnAnimationEndListener.onAdditionAnimationEnd();
		} else {
			mOnAnimationEndListener.onDismissAnimationEnd();
		}
	}

}
