/*
 * Adapter base that exposes a single page item and fills it with the page at the requested
 * position. Each getView builds a fresh page view through the subclass factory, sized to the
 * parent, and keeps only that newest view. Page sizes come from the subclass, are fetched off the
 * main thread on first use and cached by position, so later requests for that position set the
 * page at once. The background callback and releaseResources both act on the newest view only.
 */
package com.zaltafen.pmx_client.adapters.pdf;

import android.graphics.PointF;
import android.os.AsyncTask;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.artifex.mupdfdemo.PageView;
import com.zaltafen.pmx_client.utils.Utils;

public abstract class MuPDFBasePageAdapter extends BaseAdapter{

	private SparseArray<PointF> mPageSizes = new SparseArray<PointF>();

	private PageView mPageView;

	@Override
	public int getCount() {
		countPages();
		// Always one item; countPages runs first, so the subclass counts pages on every count
		// query.
		return 1;
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		mPageView = createPageView(parent);
		handleSetPage(position);
		return mPageView; 
	}

	private PageView createPageView(ViewGroup parent) {
		int parentWidth = parent.getWidth();
		int parentHeight = parent.getHeight();
		return createPageView(parentWidth, parentHeight);
	}

	private void handleSetPage(int position) {
		PointF pageSize = mPageSizes.get(position);
		if (pageSize == null) {
			// The view stays blank until the size arrives; the callback applies it only if the
			// view still shows this position.
			mPageView.blank(position);
			setPageAsync(position);
		} else {
			mPageView.setPage(position, pageSize);
		}
	}

	private void setPageAsync(final int position) {
		Utils.executeBackgroundTask(new AsyncTask<Void, Void, PointF>() {
			@Override
			protected PointF doInBackground(Void... params) {
				return getPageSize(position);
			}

			@Override
			protected void onPostExecute(PointF result) {
				super.onPostExecute(result);
				mPageSizes.put(position, result);
				if (mPageView.getPage() == position) {
					mPageView.setPage(position, result);
				}
			}
		});
	}

	public void releaseResources() {
		if (mPageView != null) {
			mPageView.cancelDraw();
			mPageView.releaseResources();
		}
	}
	protected abstract void countPages();

	protected abstract PointF getPageSize(int position);

	protected abstract PageView createPageView(int parentWidth, int parentHeight);

}
