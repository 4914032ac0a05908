/*
 * Stand-in for MuPDF's MuPDFCancellableTaskDefinition (com.artifex.mupdfdemo, not served by any
 * registry), written from this app's calls: background work on one MuPDFCore, handed a Cookie that
 * cancelling aborts.
 */
package com.artifex.mupdfdemo;

public abstract class MuPDFCancellableTaskDefinition<Params, Result> implements CancellableTaskDefinition<Params, Result> {

    private final MuPDFCore.Cookie mCookie;

    public MuPDFCancellableTaskDefinition(MuPDFCore core) {
        mCookie = core.new Cookie();
    }

    @Override
    public final Result doInBackground(Params... params) {
        return doInBackground(mCookie, params);
    }

    public abstract Result doInBackground(MuPDFCore.Cookie cookie, Params... params);

    @Override
    public void doCancel() {
        mCookie.abort();
    }

    /**
     * Unlike MuPDF's, this keeps the cookie after destroying it.
     */
    @Override
    public void doCleanup() {
        mCookie.destroy();
    }
}
