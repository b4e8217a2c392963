/*
 * Shows one modal alert about the lost device connection, using the given context, or the stored
 * one when that is null; only its OK button, which calls the listener, closes it.
 */
package com.obderix.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.obderix.R;

/**
 * The dialog that tells the user the connection to the device is lost.
 */
public class DialogUtils {
	private static Context curContext = null;

	/**
	 * The screen that shows the dialog when showDialog is given no context.
	 */
	public static void setCurContext(Context context) {
		curContext = context;
	}

	public static void showDialog(Context context, DialogInterface.OnClickListener listener) {
		new AlertDialog.Builder(context != null ? context : curContext)
				.setTitle(R.string.networkConnectTitle)
				.setMessage(R.string.network_failure)
				.setPositiveButton(R.string.OK, listener)
				.setCancelable(false)
				.show();
	}
}
