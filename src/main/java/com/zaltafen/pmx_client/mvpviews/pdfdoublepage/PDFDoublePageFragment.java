/*
 * Builds the fragment for two PDF pages shown side by side. A factory stores both Page objects in
 * the argument bundle, and createPresenter reads them back into a PDFDoublePagePresenter.
 * getPDFPageAdapter opens one MuPDFCore per page file and hands both to a MuPDFDoublePageAdapter.
 */
package com.zaltafen.pmx_client.mvpviews.pdfdoublepage;

import android.content.Context;
import android.os.Bundle;

import com.artifex.mupdfdemo.MuPDFCore;
import com.zaltafen.pmx_client.adapters.pdf.MuPDFBasePageAdapter;
import com.zaltafen.pmx_client.adapters.pdf.MuPDFDoublePageAdapter;
import com.zaltafen.pmx_client.models.edition.Page;
import com.zaltafen.pmx_client.mvpviews.basepage.BasePagePresenter;
import com.zaltafen.pmx_client.mvpviews.basepage.ErrorPagePresenter;
import com.zaltafen.pmx_client.mvpviews.basepdfpage.PDFBasePageFragment;
import com.zaltafen.pmx_client.utils.io.EncryptionHelper;

public class PDFDoublePageFragment extends PDFBasePageFragment
        implements PDFDoublePageView {

    private static final String BUNDLE_KEY_LEFT_PAGE = "bundle_key_left_page";
    private static final String BUNDLE_KEY_RIGHT_PAGE = "bundle_key_right_page";

    /**
     * The pages go into the arguments bundle rather than into fields, so Android restores them
     * when it recreates the fragment from its arguments.
     */
    public static PDFDoublePageFragment instantiateWithArgs(Context context, Page leftPage,
            Page rightPage) {
        PDFDoublePageFragment instance = (PDFDoublePageFragment) PDFDoublePageFragment.
                instantiate(context, PDFDoublePageFragment.class.getName());
        Bundle bundle = new Bundle();
        bundle.putParcelable(BUNDLE_KEY_LEFT_PAGE, leftPage);
        bundle.putParcelable(BUNDLE_KEY_RIGHT_PAGE, rightPage);
        instance.setArguments(bundle);
        return instance;
    }

    @Override
    public BasePagePresenter createPresenter() {
        Bundle bundle = getArguments();
        if (bundle != null) {
            Page leftPage = bundle.getParcelable(BUNDLE_KEY_LEFT_PAGE);
            Page rightPage = bundle.getParcelable(BUNDLE_KEY_RIGHT_PAGE);
            // Both pages are required: if either is absent, the fragment gets an
            // ErrorPagePresenter instead of a half-filled spread.
            if (leftPage != null && rightPage != null) {
                return new PDFDoublePagePresenter(leftPage, rightPage);
            }
        }
        return new ErrorPagePresenter();
    }

    @Override
    protected MuPDFBasePageAdapter getPDFPageAdapter(String[] pageFilePaths) throws Exception {
        return new MuPDFDoublePageAdapter(mContext,
                new MuPDFCore(mContext, pageFilePaths[0], EncryptionHelper.decryptFile(pageFilePaths[0])),
                new MuPDFCore(mContext, pageFilePaths[1], EncryptionHelper.decryptFile(pageFilePaths[1])));
    }
}
