/*
 * A page presenter whose hooks do nothing: it reports edition id 0 and no page on disk, so on
 * attach only network state picks which hint shows.
 */
package com.zaltafen.pmx_client.mvpviews.basepage;

public class ErrorPagePresenter extends BasePagePresenter {

	@Override
	public long getEditionId() {
		return 0;
	}

	@Override
	protected void initPlaceholderViews() {

	}

	@Override
	protected boolean hasPageResourceOnDisk() {
		return false;
	}

	@Override
	public void addHotzonesContainer(BasePageView basePageView) {

	}

	@Override
	protected void downloadCurrentPageAsync() {

	}

	@Override
	public void loadPageViewAsync() {

	}
}
