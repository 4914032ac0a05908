/*
 * Supplies the base adapter with a page view, page sizes and page counting, all backed by one
 * core, with the view sized to the parent's width and height.
 */
package com.zaltafen.pmx_client.adapters.pdf;

import android.content.Context;
import android.graphics.Point;
import android.graphics.PointF;

import com.artifex.mupdfdemo.MuPDFCore;
import com.artifex.mupdfdemo.PageView;
import com.zaltafen.pmx_client.views.pdf.PDFSinglePageView;

public class MuPDFSinglePageAdapter extends MuPDFBasePageAdapter {

	private Context mContext;
	private MuPDFCore mCore;

	public MuPDFSinglePageAdapter(Context context, MuPDFCore core) {
		super();
		mContext = context;
		mCore = core;
	}

	@Override
	protected PageView createPageView(int parentWidth, int parentHeight) {
		return new PDFSinglePageView(mContext, mCore, new Point(parentWidth, parentHeight));
	}

	@Override
	protected PointF getPageSize(int position) {
		// Called on a background thread by the base adapter's async fetch, which caches the result
		// by position.
		return mCore.getPageSize(position);
	}

	@Override
	protected void countPages() {
		mCore.countPages();		
	}

}
