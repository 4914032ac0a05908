/*
 * Callback that receives the CollapseView that was clicked.
 */
package com.zaltafen.pmx_client.interfaces;

import com.zaltafen.pmx_client.views.CollapseView;

public interface OnClickCollapseViewListener {

	public void onCollapseViewClicked(CollapseView view);
}
