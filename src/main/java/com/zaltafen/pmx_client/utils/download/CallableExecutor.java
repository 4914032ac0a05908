/*
 * Runs CancellableCallables as CallableTasks with at most a fixed number in flight, gated by a
 * semaphore. execute blocks until a permit is free, wraps the callable, attaches a listener, pools
 * the task and starts it. When a task finishes or fails, its listener releases the permit, drops
 * it from the pool and reports to the CallableExecutorListener as finished or failed. If cancel()
 * ran after the most recent execute, the report is cancelled instead. cancel() also cancels and
 * clears every pooled task.
 */
package com.zaltafen.pmx_client.utils.download;

import com.zaltafen.pmx_client.callables.download.CancellableCallable;
import com.zaltafen.pmx_client.listener.CallableExecutorListener;
import com.zaltafen.pmx_client.task.CallableTask;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Semaphore;

public class CallableExecutor<CallableResult,
                CustomCallable extends CancellableCallable<CallableResult>> {

    /**
     * Holds pMaxExecutions permits; each execute takes one and each finish or fail callback gives
     * one back.
     */
    private Semaphore mSemaphore;
    private Set<CallableTask<CancellableCallable<CallableResult>, CallableResult>> mTaskPool;
    private CallableExecutorListener<CustomCallable> mDownloadListener;
    /**
     * Set by cancel() and cleared by every execute, so it only describes calls since the latest
     * execute.
     */
    private boolean mIsCancelled;

    public CallableExecutor(int pMaxExecutions, CallableExecutorListener pListener) {
        mSemaphore = new Semaphore(pMaxExecutions);
        mDownloadListener = pListener;
        mTaskPool = new HashSet<CallableTask<CancellableCallable<CallableResult>, CallableResult>>();
    }

    public void execute(CustomCallable pCallable) throws Exception {
        // Resetting here means tasks completing after a new execute are reported as finished or
        // failed, not cancelled.
        mIsCancelled = false;
        // Blocks the caller while the limit is reached; with a maximum of 2, a third call waits
        // until a callback releases a permit.
        mSemaphore.acquire();

        CallableTask<CancellableCallable<CallableResult>,
                CallableResult> callableTask = new CallableTask<CancellableCallable<CallableResult>,
                CallableResult>(pCallable);
        callableTask.setListener(createTaskListener());
        mTaskPool.add(callableTask);
        callableTask.execute();
    }

    private CallableTask.Listener createTaskListener() {
        return new CallableTask.Listener<CustomCallable, CallableResult>() {
            @Override
            public void onTaskFinished(CallableTask<CustomCallable, CallableResult> pCallableTask) {
                clearCallable(pCallableTask);
                handleInvokeExecutionFinished(pCallableTask.getCallable());
            }
            @Override
            public void onTaskFailed(CallableTask<CustomCallable,
                    CallableResult> pCallableTask, Exception e) {
                clearCallable(pCallableTask);
                handleInvokeExecutionFailed(e, pCallableTask.getCallable());
            }
        };
    }

    /**
     * Releases the permit even if cancel() already removed the task from the pool, where remove is
     * then a no-op.
     */
    private void clearCallable(CallableTask pCallableTask) {
        mSemaphore.release();
        mTaskPool.remove(pCallableTask);
    }

    private void handleInvokeExecutionFinished(CustomCallable pCallable) {
        if (mIsCancelled) {
            invokeExecutionCancelled(pCallable);
        } else {
            invokeExecutionFinished(pCallable);
        }
    }

    private void invokeExecutionCancelled(CustomCallable pCallable) {
        if (mDownloadListener != null) {
            mDownloadListener.onExecutionCancelled(pCallable);
        }
    }

    private void invokeExecutionFailed(CustomCallable pCallable, Exception pError) {
        if (mDownloadListener != null) {
            mDownloadListener.onExecutionFailed(pCallable, pError);
        }
    }

    private void handleInvokeExecutionFailed(Exception pError, CustomCallable pCallable) {
        if (mIsCancelled) {
            invokeExecutionCancelled(pCallable);
        } else {
            invokeExecutionFailed(pCallable, pError);
        }
    }

    private void invokeExecutionFinished(CustomCallable pCallable) {
        if (mDownloadListener != null) {
            mDownloadListener.onExecutionFinished(pCallable);
        }
    }

    /**
     * Also true right after cancel(), because the pool is cleared even if the cancelled tasks have
     * not called back yet.
     */
    public boolean isEmpty() {
        return mTaskPool.isEmpty();
    }

    public void cancel() {
        mIsCancelled = true;
        for (CallableTask<CancellableCallable<CallableResult>, CallableResult> downloadTask
                : mTaskPool) {
            downloadTask.cancel();
        }
        mTaskPool.clear();
    }

    public boolean isCancelled() {
        return mIsCancelled;
    }
}
