package com.zaltafen.pmx_client.interfaces;

/**
 * For classes whose instance might have some url links to fetch more data.
 */

public interface JsonHalCompatible {

	public void initUrlsFromJsonHalLinks();
}
