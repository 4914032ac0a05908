/*
 * A separate view type that adds no members beyond JPGBasePageView.
 */
package com.zaltafen.pmx_client.mvpviews.jgpdoublepage;

import com.zaltafen.pmx_client.mvpviews.basejpgpage.JPGBasePageView;

public interface JPGDoublePageView extends JPGBasePageView {

}
