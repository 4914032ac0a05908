/*
 * Repeats a wrapped task on an Android Handler: start() posts this object after the start offset,
 * and each run() executes the task, then reposts itself after the interval while the running flag
 * holds. stop() only clears the flag, so a pending post still fires once but does nothing.
 */
package com.zaltafen.pmx_client.utils;

import android.os.Handler;

public class RecursiveRunnable implements Runnable {

    private Runnable mRunnableToRepeat;
    private int mInterval;
    private boolean mIsRunning;
    private int mStartOffset;
    private Handler mHandler;

    public RecursiveRunnable(Runnable runnableToRepeat, int interval) {
        mRunnableToRepeat = runnableToRepeat;
        mInterval = interval;
    }

    public void run() {
        if (mIsRunning) {
            mRunnableToRepeat.run();
            runDelayed(mInterval);
        }
    }


    protected void runDelayed(int interval) {
        mHandler = new Handler();
        mHandler.postDelayed(this, interval);
    }

    public void stop() {
        mIsRunning = false;
    }

    public void start() {
        mIsRunning = true;
        // Drops the pending post so that calling start() again keeps one repeating chain, not two.
        if (mHandler != null) {
            mHandler.removeCallbacks(this);
        }
        mHandler = new Handler();
        mHandler.postDelayed(this, mStartOffset);
    }

    public boolean isRunning() {
        return mIsRunning;
    }

    public void setStartOffset(int startOffset) {
        mStartOffset = startOffset;
    }

}
