/*
 * Loads and lists the devices of one order. The order id is read from the intent extra "orderid"
 * and sent as JSON to the device-state URL through Function. A background thread polls Function
 * until a response is ready, reduces the outcome to a message code and posts it with the rows to
 * submitHandler on the main thread. The handler appends the rows to the adapter's list, refreshes
 * it, and reports failures or a forced-logout dialog.
 */
package com.talretix.aftermarket;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.talretix.aftermarket.data.UrlData;
import com.talretix.aftermarket.utils.CustomProgressDialog;
import com.talretix.aftermarket.utils.DeviceAdpter;
import com.talretix.aftermarket.utils.Function;
import com.talretix.aftermarket.utils.MyAlertDialog;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceStateActivity extends Activity {
	private ListView listView;
	/**
	 * Backing list shared with the adapter; newlist holds the latest batch returned by the worker.
	 */
	private ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
	private ArrayList<HashMap<String, Object>> newlist = new ArrayList<HashMap<String, Object>>();
	private ImageView back;
	private DeviceAdpter adpter;
	private int orderID = 0;
	/**
	 * Keeps the polling thread looping; set true before each request and false once a response has
	 * been taken.
	 */
	private boolean isRun = true;
	private CustomProgressDialog LoadingDlg;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_dev_state);

		initUI();
		getDevState();
	}

	/**
	 * 获取设备列表
	 */
	private void getDevState() {
		showprogressDialog(R.string.dev_state_ing);
		// For example orderID 5 produces {"OrderID":5}.
		String content = createJson(orderID);
		isRun = true;
		final String url = UrlData.dev_state_url;
		try {
			final Function function = new Function(DeviceStateActivity.this);
			function.connectServer(url, content, 17);
			new Thread(new Runnable() {
				@Override
				public void run() {
					// Each pass sleeps through Function, then checks get(); the loop ends after
					// the first pass where get() is true.
					while (isRun) {
						function.sleep();
						if (function.get()) {
							dissprogressDialog();
							newlist = function.getDevState();
							System.out.println("new---------------------->12212" + newlist.size());
							// Later checks override earlier ones: 0 by default, 1 if rows came
							// back, 401 on that response code, 51 on error type 2. Example: 3 rows
							// with response 401 and error type 0 gives 401.
							int fid = 0;
							if (newlist.size() > 0) {
								fid = 1;
							}
							if (function.getResponseCode() == 401) {
								fid = 401;
							}
							switch (function.getErrorType()) {
							case 2:
								fid = 51;
								break;
							}
							isRun = false;
							
							System.out.println("fid==================>" + fid);
							// The handler is created as a field on the UI thread, so the message
							// and its rows are handled there.
							submitHandler.obtainMessage(fid, newlist).sendToTarget();
						}

					}

				}
			}).start();
		} catch (JSONException e) {

			e.printStackTrace();
		}
	}

	Handler submitHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Rows are appended here, on the thread the list view reads them from, to the same list
			// the adapter was built with, so notifyDataSetChanged shows them.
			ArrayList<HashMap<String, Object>> newlist = (ArrayList<HashMap<String, Object>>) msg.obj;
			for (int i = 0; i < newlist.size(); i++) {
				list.add(newlist.get(i));
				System.out.println("new---------------------->" + i);
			}
			adpter.notifyDataSetChanged();
			// Codes 1 and 0 match no case, so only the rows are shown.
			switch (msg.what) {
			case -1:
				showToast(R.string.query_dev_list_failed);
				break;
			case 51:
				showToast(R.string.server_not_respone);
				break;
			case 401:
				createXiaxian();
				break;
			}

		}
	};

	private void createXiaxian() {

		// Confirming returns to MainActivity and writes login type 0 before closing this screen.
		final MyAlertDialog dialog = new MyAlertDialog(this).builder().setTitle("警告")
				.setMsg("您的账号已经在别的设备登录，请返回重新登录！")
				.setNegativeButton("确定", new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(DeviceStateActivity.this, MainActivity.class);
						startActivity(intent);
						setLonginType(0);
						finish();
					}
				});

		dialog.show();
	}

	public void setLonginType(int type) {
		// 保存登录类型
		SharedPreferences userPreferences = getSharedPreferences("setLonginType", MODE_PRIVATE);
		SharedPreferences.Editor editor = userPreferences.edit();
		editor.putInt("type", type);
		editor.commit();
	}

	/**
	 * 数据格式封装
	 * 
	 * @param orderID
	 * @return
	 */
	private String createJson(int orderID) {

		// If put throws, the trace is printed and js keeps its initial value.
		String js = "";
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("OrderID", orderID);
			js = jsonObject.toString();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return js;
	}

	/**
	 * 初始化界面
	 */
	private void initUI() {
		back = (ImageView) findViewById(R.id.dev_state_back);
		listView = (ListView) findViewById(R.id.dev_state_list);

		// The adapter holds this same list object, which submitHandler later fills.
		adpter = new DeviceAdpter(this, list);
		listView.setAdapter(adpter);
		back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		Bundle bundle = getIntent().getExtras();
		// onCreate runs initUI before getDevState, so the request uses this id; a missing key
		// yields 0.
		orderID = bundle.getInt("orderid");
	}

	public void showToast(int text) {
		Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
	}

	public void showprogressDialog(int text) {
		// A new dialog is made on each call and the field keeps only the latest one for
		// dissprogressDialog.
		LoadingDlg = new CustomProgressDialog(this, getResources().getString(text));
		LoadingDlg.setCanceledOnTouchOutside(false);
		LoadingDlg.show();
	}

	public void dissprogressDialog() {
		// The null check covers a dismiss before any dialog was shown.
		if (LoadingDlg != null) {
			LoadingDlg.dismiss();
		}
	}

}
