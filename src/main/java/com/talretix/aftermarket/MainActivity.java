/*
 * Logs a user in. It checks that both fields are filled, posts the account and password as JSON
 * through Function, and polls on a worker thread until the request ends. The worker turns the
 * outcome into a code and sends it to loginHandler on the main thread. The handler either stores
 * the account and token and opens DeviceListActivity, or shows a toast. A stored login type of 1
 * skips the screen entirely.
 */
package com.talretix.aftermarket;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.talretix.aftermarket.data.UrlData;
import com.talretix.aftermarket.utils.CustomProgressDialog;
import com.talretix.aftermarket.utils.Function;
import com.talretix.aftermarket.utils.JudgeString;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 登录界面。已登录过（setLonginType 里 type 为 1）时直接进入主界面。
 */
public class MainActivity extends Activity implements View.OnClickListener {
	private EditText username;
	private EditText password;
	private Button login;
	private String UserAccount;
	/**
	 * Written by the polling thread before it sends the message; the handler reads it afterwards,
	 * so the message send orders the write before the read.
	 */
	private String UserToken;
	private boolean isRun = true;
	private CustomProgressDialog LoadingDlg;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The login type is only read here; when it is 1 the form is never inflated, so the view
		// fields stay null.
		if (getSharedPreferences("setLonginType", MODE_PRIVATE).getInt("type", 0) == 1) {
			startActivity(new Intent(this, DeviceListActivity.class));
			finish();
			return;
		}
		setContentView(R.layout.activity_main);
		username = (EditText) findViewById(R.id.edit_username);
		password = (EditText) findViewById(R.id.edit_password);
		login = (Button) findViewById(R.id.login);
		login.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.login:
			UserAccount = username.getText().toString();
			String UserPassword = password.getText().toString();
			if (JudgeString.judge(UserAccount)) {
				showToast(R.string.usernamenull);
			} else if (JudgeString.judge(UserPassword)) {
				showToast(R.string.passwordnull);
			} else {
				login(UserPassword);
			}
			break;
		default:
			break;
		}
	}

	/** 登录请求返回：1 成功，-1 失败，50 没有网络，51 服务器无响应 */
	Handler loginHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// The worker sends 50 or 51 in place of the login result when Function reports no
			// network or a failed request. Any other value, such as 0 when the reply lacks Result,
			// matches no case, so only the progress dialog closes.
			switch (msg.what) {
			case 1:
				SharedPreferences.Editor editor = getSharedPreferences("userinfo", MODE_PRIVATE).edit();
				editor.putString("UserAccount", UserAccount);
				editor.putString("UserToken", UserToken);
				editor.commit();
				startActivity(new Intent(MainActivity.this, DeviceListActivity.class));
				finish();
				break;
			case -1:
				showToast(R.string.loginfailed);
				break;
			case 50:
				showToast(R.string.loginfialedbyinternet);
				break;
			case 51:
				showToast(R.string.server_not_respone);
				break;
			}
		}
	};

	private void login(String UserPassword) {
		showprogressDialog(R.string.dialog_login);
		// Reset before each attempt, because the previous worker clears it when it finishes.
		isRun = true;
		try {
			JSONObject object = new JSONObject();
			object.put("UserAccount", UserAccount);
			object.put("UserPassword", UserPassword);
			final Function function = new Function(this);
			function.connectServer(UrlData.login_url, object.toString(), 11);
			new Thread(new Runnable() {
				@Override
				public void run() {
					// Polls every 100 ms. With no network, connectServer has already marked the
					// request done, so the first poll ends the loop.
					while (isRun) {
						function.sleep();
						if (function.get()) {
							dissprogressDialog();
							int fid = function.getLogin();
							UserToken = function.getUserToken();
							switch (function.getErrorType()) {
							case 1:
								fid = 50;
								break;
							case 2:
								fid = 51;
								break;
							}
							isRun = false;
							loginHandler.sendEmptyMessage(fid);
						}
					}
				}
			}).start();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public void showToast(int text) {
		Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
	}

	public void showprogressDialog(int text) {
		LoadingDlg = new CustomProgressDialog(this, getResources().getString(text));
		LoadingDlg.setCanceledOnTouchOutside(false);
		LoadingDlg.show();
	}

	public void dissprogressDialog() {
		if (LoadingDlg != null) {
			LoadingDlg.dismiss();
		}
	}
}
