/*
 * Shows one edition page as a zoomable image, using the shared base fragment for everything except
 * presenter creation and hotzones. The static factory stores the page in the arguments, and
 * createPresenter rebuilds a single-page presenter from them.
 */
package com.zaltafen.pmx_client.mvpviews.jpgsinglepage;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;

import com.zaltafen.pmx_client.models.edition.Page;
import com.zaltafen.pmx_client.mvpviews.basejpgpage.JPGBasePageFragment;
import com.zaltafen.pmx_client.mvpviews.basepage.BasePagePresenter;
import com.zaltafen.pmx_client.mvpviews.basepage.ErrorPagePresenter;

public class JPGSinglePageFragment extends JPGBasePageFragment implements JPGSinglePageView {

    private static final String BUNDLE_KEY_PAGE = "bundle_key_page";


    public static JPGSinglePageFragment instantiateWithArgs(Context context, Page page) {
        JPGSinglePageFragment fragment = (JPGSinglePageFragment) instantiate(context, JPGSinglePageFragment.class.getName());

        Bundle args = new Bundle();
        // Stored as a Parcelable so createPresenter can read it back after the fragment is
        // recreated.
        args.putParcelable(BUNDLE_KEY_PAGE, page);
        fragment.setArguments(args);

        return fragment;
    }


    @Override
    public BasePagePresenter createPresenter() {
        Bundle bundle = getArguments();

        if (bundle != null) {
            Page page = bundle.getParcelable(BUNDLE_KEY_PAGE);

            // A missing page argument yields an error presenter.
            if (page != null) {
                return new JPGSinglePagePresenter(page);
            }
            else {
                return new ErrorPagePresenter();
            }
        } else {
            return new ErrorPagePresenter();
        }
    }


    @Override
    public void onBitmapLoaded(Bitmap resource) {
        super.onBitmapLoaded(resource);
        // The flag check means the hotzones container is added only for the first loaded bitmap.
        if (!isHotzonesContainerAdded()) {
            presenter.addHotzonesContainer(this);
        }
    }

}
