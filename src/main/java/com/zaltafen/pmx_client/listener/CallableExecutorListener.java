/*
 * Callbacks an executor uses to report, for the given Callable, whether running it finished, was
 * cancelled, or failed with an exception.
 */
package com.zaltafen.pmx_client.listener;

import java.util.concurrent.Callable;

public interface CallableExecutorListener<CustomCallable extends Callable> {
    void onExecutionFinished(CustomCallable callable);

    void onExecutionCancelled(CustomCallable callable);

    void onExecutionFailed(CustomCallable callable, Exception error);
}
