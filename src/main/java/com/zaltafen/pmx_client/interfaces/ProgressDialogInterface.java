/*
 * Lets a component show and dismiss a progress dialog.
 */
package com.zaltafen.pmx_client.interfaces;

public interface ProgressDialogInterface {

	public void showProgressDialog();

	public void dismissProgressDialog();
}
