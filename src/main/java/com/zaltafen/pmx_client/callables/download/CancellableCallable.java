/*
 * A Callable that callers can also ask to stop through cancel().
 */
package com.zaltafen.pmx_client.callables.download;

import java.util.concurrent.Callable;

public abstract class CancellableCallable<T> implements Callable<T> {

    public abstract void cancel();
}
