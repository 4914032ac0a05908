/*
 * Builds the fragment for a single PDF page. The factory stores one Page in the arguments, and
 * createPresenter turns it into a PDFSinglePagePresenter, or an ErrorPagePresenter when it is
 * missing. getPDFPageAdapter wraps one MuPDFCore in a MuPDFSinglePageAdapter.
 */
package com.zaltafen.pmx_client.mvpviews.pdfsinglepage;

import android.content.Context;
import android.os.Bundle;

import com.artifex.mupdfdemo.MuPDFCore;
import com.zaltafen.pmx_client.adapters.pdf.MuPDFBasePageAdapter;
import com.zaltafen.pmx_client.adapters.pdf.MuPDFSinglePageAdapter;
import com.zaltafen.pmx_client.models.edition.Page;
import com.zaltafen.pmx_client.mvpviews.basepage.BasePagePresenter;
import com.zaltafen.pmx_client.mvpviews.basepage.ErrorPagePresenter;
import com.zaltafen.pmx_client.mvpviews.basepdfpage.PDFBasePageFragment;
import com.zaltafen.pmx_client.utils.io.EncryptionHelper;

public class PDFSinglePageFragment extends PDFBasePageFragment
        implements PDFSinglePageView {

    private static final String BUNDLE_KEY_PAGE = "bundle_key_page";

    /**
     * The page is kept as a Parcelable argument, so it survives when Android recreates the
     * fragment from its arguments.
     */
    public static PDFSinglePageFragment instantiateWithArgs(Context context, Page page) {
        PDFSinglePageFragment instance = (PDFSinglePageFragment) PDFSinglePageFragment.
                instantiate(context, PDFSinglePageFragment.class.getName());
        Bundle bundle = new Bundle();
        bundle.putParcelable(BUNDLE_KEY_PAGE, page);
        instance.setArguments(bundle);
        return instance;
    }

    @Override
    public BasePagePresenter createPresenter() {
        Bundle bundle = getArguments();
        if (bundle != null) {
            Page page = bundle.getParcelable(BUNDLE_KEY_PAGE);
            if (page != null) {
                return new PDFSinglePagePresenter(page);
            }
        }
        return new ErrorPagePresenter();
    }

    @Override
    protected MuPDFBasePageAdapter getPDFPageAdapter(String... pageFilePaths) throws Exception {
        return new MuPDFSinglePageAdapter(mContext, new MuPDFCore(mContext, pageFilePaths[0],
                EncryptionHelper.decryptFile(pageFilePaths[0])));
    }
}
