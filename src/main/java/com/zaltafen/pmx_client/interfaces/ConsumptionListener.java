/*
 * Callback pair reporting whether consuming an item succeeded or failed.
 */
package com.zaltafen.pmx_client.interfaces;

public interface ConsumptionListener {

	public void onItemConsumed();

	public void onConsumptionFailed();
}
