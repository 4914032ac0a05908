/*
 * Wraps a DownloadCallable and exposes its file and edition ids. It reads them from the callable
 * at each call instead of storing copies.
 */
package com.zaltafen.pmx_client.utils.ottoevents;

import com.zaltafen.pmx_client.callables.download.DownloadCallable;

public class DownloadEvent {

    private DownloadCallable mCallable;

    public DownloadEvent(DownloadCallable callable){
        mCallable = callable;
    }

    public long getFileId(){
        return mCallable.getFileId();
    }

    public long getEditionId(){
        return mCallable.getEditionId();
    }

}
