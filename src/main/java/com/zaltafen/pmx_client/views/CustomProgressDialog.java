/*
 * Shows a title-less dialog with a fixed progress layout whose text setMessage replaces; the
 * dialog is cancelable, so tapping outside it or pressing back closes it.
 */
package com.zaltafen.pmx_client.views;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;
import android.widget.TextView;

import com.zaltafen.pmx_client.R;

public class CustomProgressDialog extends Dialog {

    public CustomProgressDialog(final Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.custom_progress_dialog);
        setCanceledOnTouchOutside(true);
        setCancelable(true);
    }

	public void setMessage(String message) {
		final TextView text = (TextView) findViewById(R.id.custom_progress_dialog_text);
		text.setText(message);
	}
}
