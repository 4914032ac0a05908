/*
 * Detects when a Spinner's dropdown opens or closes by combining a click flag with window focus
 * changes. A click marks the spinner as clicked, and the next loss of window focus is taken as the
 * popup opening. When the window regains focus after such a click, the close callback fires and
 * the flag is reset.
 */
package com.zaltafen.pmx_client.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Spinner;

/**
 * A custom spinner which notifies clients with callback methods when the spinner is opened or closed.
 */
public class ObservableSpinner extends Spinner {

    private boolean mIsClicked;
    private Listener mListener;
    private boolean mIsOpen;


    public ObservableSpinner(Context context) {
        super(context);
    }

    public ObservableSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean performClick() {
        // The flag lets focus changes that do not follow a click be ignored.
        mIsClicked = true;
        return super.performClick();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Open means focus was lost after a click; any focus change while not clicked leaves the
        // spinner marked closed.
        mIsOpen = !hasFocus && mIsClicked;
        handleInvokeListenerIfNeeded();
    }

    private void handleInvokeListenerIfNeeded() {
        if (mListener != null) {
            handleInvokeListener();
        }
    }

    private void handleInvokeListener() {
        if (mIsOpen) {
            mListener.onOpened();
        } else {
            handleInvokeClosed();
        }
    }

    /**
     * The click flag is cleared only here, so while no listener is set it stays true after a
     * click.
     */
    private void handleInvokeClosed() {
        if (mIsClicked) {
            mListener.onClosed();
            mIsClicked = false;
        }
    }

    public void setListener(Listener listener) {
        mListener = listener;
    }

    /**
     * Reflects the last focus change even when no listener is attached.
     */
    public boolean isOpen() {
        return mIsOpen;
    }

    public interface Listener {
        public void onOpened();
        public void onClosed();
    }

}
