/*
 * Stand-in for MuPDF's CancellableTaskDefinition (com.artifex.mupdfdemo, not served by any registry),
 * written from this app's calls: a piece of background work that PageView runs and can stop.
 */
package com.artifex.mupdfdemo;

public interface CancellableTaskDefinition<Params, Result> {

    Result doInBackground(Params... params);

    void doCancel();

    void doCleanup();
}
