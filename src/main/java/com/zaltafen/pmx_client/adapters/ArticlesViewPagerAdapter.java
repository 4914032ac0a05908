/*
 * Gives a ViewPager one ArticleFragment per article URL; setArticles swaps the list and bumps a
 * generation so every page is rebuilt.
 */
package com.zaltafen.pmx_client.adapters;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.zaltafen.pmx_client.models.Article;
import com.zaltafen.pmx_client.mvpviews.article.ArticleFragment;

import java.util.ArrayList;
import java.util.List;

public class ArticlesViewPagerAdapter extends FragmentPagerAdapter {

	private List<Article> mArticles;
	private Context mContext;
	private int mGeneration;

	public ArticlesViewPagerAdapter(Context context, FragmentManager fm) {
		super(fm);
		this.mContext = context;
		this.mArticles = new ArrayList<Article>();
	}

	@Override
	public Fragment getItem(int position) {
		return ArticleFragment.instantiateWithArgs(mContext,
				mArticles.get(position).mArticleUrl);
	}

	@Override
	public long getItemId(int position) {
		// Generation in the high 32 bits, position in the low: generation 1, position 3 gives
		// 0x100000003, unlike any id from generation 0.
		return ((long) mGeneration << 32) | position;
	}

	@Override
	public int getItemPosition(Object object) {
		// Every page is treated as moved, so notifyDataSetChanged recreates them all.
		return POSITION_NONE;
	}

	@Override
	public int getCount() {
		return this.mArticles.size();
	}

	public void setArticles(List<Article> data) {
		this.mArticles = data;
		// Bumped before notifying so new item ids miss old cached fragments.
		mGeneration++;
		notifyDataSetChanged();
	}

}
