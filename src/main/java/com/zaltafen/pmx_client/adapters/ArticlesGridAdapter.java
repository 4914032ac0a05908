/*
 * Binds a list of articles to square cells of a GridView, loading each cell's picture through the
 * image loader inherited from BaseImageAdapter. getView first reuses or inflates a cell and stores
 * its ViewHolder in the shared mHolder field. The setUp methods then read that field, so the
 * holder lookup must come before any binding step. Cell size is the screen width divided by a
 * column count read from an integer resource, and it is applied to both the image and its gradient
 * view. setArticles swaps the backing list and asks the grid to redraw.
 */
package com.zaltafen.pmx_client.adapters;

import android.graphics.Color;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.adapters.base.BaseImageAdapter;
import com.zaltafen.pmx_client.models.Article;
import com.zaltafen.pmx_client.utils.UiUtils;

import java.util.List;

public class ArticlesGridAdapter extends BaseImageAdapter {

	private int mColumnsCount;

	/**
	 * These initializers run after super(gridView) returns, so they read the mContext that the
	 * base constructor leaves behind.
	 */
	private LayoutInflater mInflater = LayoutInflater.from(mContext);
	private DisplayMetrics mDisplayMetrics = mContext.getResources()
			.getDisplayMetrics();
	private List<Article> mArticles;

	private ViewHolder mHolder;

	private class ViewHolder {
		private NetworkImageView mImageView;
		private TextView mHeadlineText;
		private TextView mSublineText;
		private View mGradient;
		public TextView mReadCountText;
	}

	public ArticlesGridAdapter(GridView gridView, List<Article> articles) {
		super(gridView);
		mArticles = articles;

		// Grid
		mColumnsCount = mContext.getResources().getInteger(
				R.integer.column_count_articles_grid);
	}

	@Override
	public int getCount() {
		return this.mArticles.size();
	}

	@Override
	public Object getItem(int position) {
		return this.mArticles.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}


	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		convertView = initView(convertView);
		setUpGridItemLayout(position);
		return convertView;
	}

	private View initView(View convertView) {
		if (convertView == null) {
			convertView = inflateViewAndInitHolder();
		} else {
			// A recycled cell already carries its holder as a tag, so the findViewById lookups are
			// not repeated.
			this.mHolder = (ViewHolder) convertView.getTag();
		}
		return convertView;
	}

	private View inflateViewAndInitHolder() {
		View convertView = mInflater.inflate(R.layout.grid_item_articles, null);
		this.mHolder = new ViewHolder();
		this.mHolder.mImageView = (NetworkImageView) convertView
				.findViewById(R.id.grid_item_articles_image);
		this.mHolder.mHeadlineText = (TextView) convertView
				.findViewById(R.id.grid_item_articles_headline_text);
		this.mHolder.mSublineText = (TextView) convertView
				.findViewById(R.id.grid_item_articles_subline_text);
		this.mHolder.mGradient = convertView
				.findViewById(R.id.grid_item_articles_gradient);
		this.mHolder.mReadCountText = (TextView) convertView
				.findViewById(R.id.grid_item_articles_read_count_text);
		convertView.setTag(mHolder);
		return convertView;
	}

	private void setUpGridItemLayout(int position) {
		Article article = this.mArticles.get(position);
		setUpImage(article);
		setUpTexts(article);
		setUpGradient();
	}

	private void setUpImage(Article article) {
		// Integer division: 1080 px across 3 columns gives 360 px squares, while 7 columns give
		// 154 px and the 2 leftover pixels are dropped. The column count must be positive.
		int squareSideLenght = mDisplayMetrics.widthPixels
				/ this.mColumnsCount;
		this.mHolder.mImageView.setImageUrl(article.mImageUrl, mImageLoader);
		mHolder.mImageView.setLayoutParams(new RelativeLayout.LayoutParams(squareSideLenght,
				squareSideLenght));
	}

	private void setUpTexts(Article article) {
		this.mHolder.mHeadlineText.setText(article.mHeadline);
		this.mHolder.mSublineText.setText(article.getSubline());
		this.mHolder.mReadCountText.setText(String.valueOf(article.mReadCount));
	}

	private void setUpGradient() {
		int squareSideLength = mDisplayMetrics.widthPixels
				/ this.mColumnsCount;
		// Matches the image's square size, and on every bind passes the gradient's background
		// drawable with black to UiUtils.setColor.
		this.mHolder.mGradient.setLayoutParams(new RelativeLayout.LayoutParams(
				squareSideLength, squareSideLength));
		UiUtils.setColor(
				this.mHolder.mGradient.getBackground(),
				Color.BLACK);
	}

	public void setArticles(List<Article> data) {
		// Only the reference is replaced; notifyDataSetChanged makes the grid query getCount and
		// getView again against the new list.
		this.mArticles = data;
		notifyDataSetChanged();
	}
}
