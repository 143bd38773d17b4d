/*
 * Builds a dialog from toast_view_alertdialog through chained calls. builder() inflates the layout
 * and hides every part, each setter fills and reveals one part, and show() adds the divider line
 * when both buttons are present. builder() must run first, because the setters and show() use the
 * views and dialog it creates.
 */
package com.talretix.aftermarket.utils;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.talretix.aftermarket.R;

/** 提示对话框：只显示设置过的标题、内容和按钮，按钮先执行监听再关闭对话框 */
public class MyAlertDialog {
	private Context context;
	private Dialog dialog;
	private TextView txt_title;
	private TextView txt_msg;
	private Button btn_neg;
	private Button btn_pos;
	private ImageView img_line;

	public MyAlertDialog(Context context) {
		this.context = context;
	}

	/**
	 * Calling it again replaces the views and the dialog, dropping anything set before.
	 */
	public MyAlertDialog builder() {
		View view = LayoutInflater.from(context).inflate(R.layout.toast_view_alertdialog, null);
		txt_title = (TextView) view.findViewById(R.id.txt_title);
		txt_msg = (TextView) view.findViewById(R.id.txt_msg);
		btn_neg = (Button) view.findViewById(R.id.btn_neg);
		btn_pos = (Button) view.findViewById(R.id.btn_pos);
		img_line = (ImageView) view.findViewById(R.id.img_line);
		// Everything starts hidden so that parts never set stay out of the dialog.
		txt_title.setVisibility(View.GONE);
		txt_msg.setVisibility(View.GONE);
		btn_neg.setVisibility(View.GONE);
		btn_pos.setVisibility(View.GONE);
		img_line.setVisibility(View.GONE);
		dialog = new Dialog(context, R.style.AlertDialogStyle);
		dialog.setContentView(view);
		return this;
	}

	public MyAlertDialog setTitle(String title) {
		txt_title.setText(title);
		txt_title.setVisibility(View.VISIBLE);
		return this;
	}

	public MyAlertDialog setMsg(String msg) {
		txt_msg.setText(msg);
		txt_msg.setVisibility(View.VISIBLE);
		return this;
	}

	public MyAlertDialog setCancelable(boolean cancel) {
		dialog.setCancelable(cancel);
		return this;
	}

	public MyAlertDialog setNegativeButton(String text, OnClickListener listener) {
		setButton(btn_neg, text, listener);
		return this;
	}

	public MyAlertDialog setPositiveButton(String text, OnClickListener listener) {
		setButton(btn_pos, text, listener);
		return this;
	}

	/**
	 * The listener may be null; either way, a click closes the dialog after the listener runs.
	 */
	private void setButton(Button button, String text, final OnClickListener listener) {
		button.setText(text);
		button.setVisibility(View.VISIBLE);
		button.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.onClick(v);
				}
				dialog.dismiss();
			}
		});
	}

	public void show() {
		// The divider appears only between two buttons; with one button or none it stays hidden.
		if (btn_neg.getVisibility() == View.VISIBLE && btn_pos.getVisibility() == View.VISIBLE) {
			img_line.setVisibility(View.VISIBLE);
		}
		dialog.show();
	}
}
