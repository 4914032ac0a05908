/*
 * Single callback signalling that a deletion has finished.
 */
package com.zaltafen.pmx_client.interfaces;

public interface OnDeletionFinished {

	public void onDeletionFinished();
}
