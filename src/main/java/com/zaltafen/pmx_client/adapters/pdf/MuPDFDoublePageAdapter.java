/*
 * Supplies the base adapter with a two-document page view built from a left and a right core,
 * sized to the parent. Page sizes come only from the left core, while page counting runs on both
 * cores.
 */
package com.zaltafen.pmx_client.adapters.pdf;

import android.content.Context;
import android.graphics.Point;
import android.graphics.PointF;

import com.artifex.mupdfdemo.MuPDFCore;
import com.artifex.mupdfdemo.PageView;
import com.zaltafen.pmx_client.views.pdf.PDFDoublePageView;

public class MuPDFDoublePageAdapter extends MuPDFBasePageAdapter {

	private Context mContext;
	private MuPDFCore mLeftCore;
	private MuPDFCore mRightCore;

	public MuPDFDoublePageAdapter(Context context, MuPDFCore leftCore, MuPDFCore rightCore) {
		super();
		mContext = context;
		mLeftCore = leftCore;
		mRightCore = rightCore;
	}

	@Override
	protected PageView createPageView(int parentWidth, int parentHeight) {
		return new PDFDoublePageView(mContext, mLeftCore, mRightCore, new Point(parentWidth, parentHeight));
	}

	@Override
	protected PointF getPageSize(int position) {
		// Called on a background thread by the base adapter; only the left core's size is returned
		// and cached for the double view.
		return mLeftCore.getPageSize(position);
	}

	@Override
	protected void countPages() {
		mLeftCore.countPages();
		mRightCore.countPages();		
	}

}
