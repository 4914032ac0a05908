/*
 * Adds a single image-loading operation to the base page view contract.
 */
package com.zaltafen.pmx_client.mvpviews.basejpgpage;

import com.zaltafen.pmx_client.mvpviews.basepage.BasePageView;

public interface JPGBasePageView extends BasePageView {

    /**
     * Varargs, so callers may pass zero or more paths.
     */
    void loadPageImageAsyncIfNeeded(String... paths);
}
