/*
 * Callbacks the presenter makes on its screen: launching help, starting an SMS purchase for a
 * cover, and closing.
 */
package com.zaltafen.pmx_client.mvpviews.readercontainer;

import com.hannesdorfmann.mosby.mvp.MvpView;
import com.zaltafen.pmx_client.models.profile.Cover;

public interface ReaderContainerView extends MvpView {

    void launchHelpReaderActivity();
    void showPurchaseEditionViaSMSDialog(Cover cover);
    void finishView();
    
}
