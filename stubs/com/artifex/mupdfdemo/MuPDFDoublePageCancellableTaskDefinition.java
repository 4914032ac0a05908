/*
 * Stand-in for MuPDFDoublePageCancellableTaskDefinition (in com.artifex.mupdfdemo, not served by any
 * registry), written from this app's calls: background work on two MuPDFCores (the left and the right
 * page of a spread), handed one Cookie for each; cancelling aborts both.
 */
package com.artifex.mupdfdemo;

public abstract class MuPDFDoublePageCancellableTaskDefinition<Params, Result> implements CancellableTaskDefinition<Params, Result> {

    private final MuPDFCore.Cookie mLeftCookie;
    private final MuPDFCore.Cookie mRightCookie;

    public MuPDFDoublePageCancellableTaskDefinition(MuPDFCore leftCore, MuPDFCore rightCore) {
        mLeftCookie = leftCore.new Cookie();
        mRightCookie = rightCore.new Cookie();
    }

    @Override
    public final Result doInBackground(Params... params) {
        return doInBackground(mLeftCookie, mRightCookie, params);
    }

    public abstract Result doInBackground(MuPDFCore.Cookie leftCookie, MuPDFCore.Cookie rightCookie, Params... params);

    @Override
    public void doCancel() {
        mLeftCookie.abort();
        mRightCookie.abort();
    }

    @Override
    public void doCleanup() {
        mLeftCookie.destroy();
        mRightCookie.destroy();
    }
}
