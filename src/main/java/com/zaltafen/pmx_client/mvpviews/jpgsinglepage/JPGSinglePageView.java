/*
 * A distinct view type whose whole contract is inherited from JPGBasePageView.
 */
package com.zaltafen.pmx_client.mvpviews.jpgsinglepage;

import com.zaltafen.pmx_client.mvpviews.basejpgpage.JPGBasePageView;

public interface JPGSinglePageView extends JPGBasePageView {

}
