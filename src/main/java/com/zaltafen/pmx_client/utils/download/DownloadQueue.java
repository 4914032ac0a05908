/*
 * A blocking deque of download callables that also carries a running or stopped flag; until
 * activate or stop is called, both isActive and isStopped return false.
 */
package com.zaltafen.pmx_client.utils.download;

import com.zaltafen.pmx_client.callables.download.DownloadCallable;
import com.zaltafen.pmx_client.enums.Status;

import java.util.concurrent.LinkedBlockingDeque;

public class DownloadQueue extends LinkedBlockingDeque<DownloadCallable> {

	private Status status;

    public boolean isActive() {
        return status == Status.RUNNING;
    }

    public void stop() {
        status = Status.STOPPED;
    }

    public boolean isStopped() {
        return status == Status.STOPPED;
    }

    public void activate() {
        status = Status.RUNNING;
    }
}
