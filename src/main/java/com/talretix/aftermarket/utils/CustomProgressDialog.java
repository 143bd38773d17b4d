/*
 * A dialog in the CustomProgressDialog style whose layout shows a loading message, set once at
 * construction; callers show and dismiss it.
 */
package com.talretix.aftermarket.utils;

import android.app.Dialog;
import android.content.Context;
import android.widget.TextView;

import com.talretix.aftermarket.R;

/** 带文字的等待框 */
public class CustomProgressDialog extends Dialog {

	public CustomProgressDialog(Context context, String msg) {
		super(context, R.style.CustomProgressDialog);
		setContentView(R.layout.customprogressdialog);
		((TextView) findViewById(R.id.id_tv_loadingmsg)).setText(msg);
	}
}
