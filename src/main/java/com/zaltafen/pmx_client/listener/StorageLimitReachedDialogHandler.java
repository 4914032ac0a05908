/*
 * Handles the clicks and the dismissal of a dialog tied to a SnappingSeekBar, keeping the seek bar
 * and a stored preference index in step. Only the positive button saves the index captured at
 * construction and starts an asynchronous deletion. Any other button, or a dismissal without a
 * click, animates the seek bar back to the stored index. mClickedButton links onClick to the
 * onDismiss that follows, so a button press is not followed by a second reset.
 */
package com.zaltafen.pmx_client.listener;

import android.content.DialogInterface;

import com.zaltafen.pmx_client.utils.DeletionHelper;
import com.zaltafen.pmx_client.utils.PreferencesHelper;
import com.zaltafen.pmx_client.utils.ProgressDialogHelper;
import com.zaltafen.pmx_client.views.SnappingSeekBar;

public class StorageLimitReachedDialogHandler implements DialogInterface.OnClickListener, DialogInterface.OnDismissListener {

    /**
     * Sentinel meaning no button was pressed since the last dismissal.
     */
    private static final int NO_BUTTON_CLICKED = -3;

    private SnappingSeekBar mEditionsCountSeekBar;
    private int mClickedButton;
    private int mItemIndex;

    public StorageLimitReachedDialogHandler(SnappingSeekBar editionsCountSeekBar) {
        mEditionsCountSeekBar = editionsCountSeekBar;
        // Captured once at construction, so later moves of the seek bar do not change what the
        // positive button saves.
        mItemIndex = editionsCountSeekBar.getSelectedItemIndex();
        mClickedButton = NO_BUTTON_CLICKED;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int button) {
        mClickedButton = button;
        handleClickOnStorageLimitReachedDialog(button);
    }

    private void handleClickOnStorageLimitReachedDialog(int button) {
        if (button == DialogInterface.BUTTON_POSITIVE) {
            PreferencesHelper.setEditionsCountSeekbarIndex(mItemIndex);
            cancelOrDeleteAllLeastRecentlyOpenedEditionsOverLimitAsync();
        } else {
            handleStorageLimitReachedDialogCancelled();
        }
    }

    private void cancelOrDeleteAllLeastRecentlyOpenedEditionsOverLimitAsync() {
        // The progress dialog stays up until the deletion task reports that it has finished.
        ProgressDialogHelper.show(mEditionsCountSeekBar.getContext(), false);

        new DeletionHelper().cancelOrDeleteAllLeastRecentlyOpenedEditionsOverLimitAsync(new AutomaticInvokerTaskListener<Void>() {
            @Override
            public void onTaskFinished(Void aVoid) {
                ProgressDialogHelper.dismiss();
            }
        });

    }

    private void handleStorageLimitReachedDialogCancelled() {
        mEditionsCountSeekBar.setProgressToIndexAnimated(PreferencesHelper.getEditionsCountSeekbarIndex());
    }

    @Override
    public void onDismiss(DialogInterface dialogInterface) {
        if (mClickedButton == NO_BUTTON_CLICKED) {
            handleStorageLimitReachedDialogCancelled();
        } else {
            // Resetting the sentinel lets the next dismissal without a click restore the seek bar
            // again.
            mClickedButton = NO_BUTTON_CLICKED;
        }
    }
}
