/*
 * Shows the signed-in user's orders in a list and lets the user open, track or delete them.
 * refreshData and deleteDevice each hand a request to a Function and start a worker thread that
 * polls it until it reports done. The worker then passes a result code to submitHandler or
 * deletHandler, which update the shared list on the main thread and tell the adapter. The
 * long-press listener stores OrderID before deletion starts, so createJson and deletHandler both
 * read that field. A 401 reply to the list query opens a dialog that sends the user back to
 * MainActivity.
 */
package com.talretix.aftermarket;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.talretix.aftermarket.data.UrlData;
import com.talretix.aftermarket.utils.CustomProgressDialog;
import com.talretix.aftermarket.utils.Function;
import com.talretix.aftermarket.utils.MyAlertDialog;
import com.talretix.aftermarket.utils.OrderAdpter;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QueryFragment extends Fragment implements
		SwipeRefreshLayout.OnRefreshListener {
	/**
	 * 查询界面
	 */
	private Activity ctx;
	private View layout;
	private String UserAccount;
	private String BeginTime;
	private String EndTime;
	private int OrderState;

	private TextView title;
	private ListView listView;
	private TextView save;
	private ImageView add;
	private OrderAdpter adpter;

	private HashMap<String, Object> map = null;
	private ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
	private ArrayList<HashMap<String, Object>> expresslist = new ArrayList<HashMap<String, Object>>();
	private ArrayList<Integer> orderList = new ArrayList<Integer>();

	private CustomProgressDialog LoadingDlg;
	private int OrderID = 0;
	private int OrderPosition = 0;

	/**
	 * 复用已创建的布局，避免重复添加到父容器
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The view is inflated once and kept; on later calls it is detached from its old parent
		// first, because Android throws if a view that already has a parent is added to another.
		if (layout == null) {
			initUI();
		} else {
			ViewGroup parent = (ViewGroup) layout.getParent();
			if (parent != null) {
				parent.removeView(layout);
			}
		}
		return layout;
	}

	/**点击item查询快递信息**/
		expressQuery eQuery = new expressQuery() {

			@Override
			public void query(String expressName, String expressNumber,
					int OrderID, int position) {
				System.out.println("data----------------->" + expressName);
				System.out.println("data----------------->" + expressNumber);
				String data = "type=" + expressName + "&" + "postid="
						+ expressNumber;
				Intent intent = new Intent(ctx, ReceiveSendActivity.class);
				Bundle bundle = new Bundle();
				bundle.putString("expressTypeName", expressName);
				// R.array.date and R.array.expressName are used as parallel arrays: the index of
				// the display name in the first picks the code in the second, e.g. a match at
				// date[2] sends code[2] as "expressName". If nothing matches, the position passed
				// in by the adapter is used as the index.
				String[] date = getResources().getStringArray(R.array.date);
				String[] code = getResources().getStringArray(
						R.array.expressName);
				for (int i = 0; i < date.length; i++) {
					String express = date[i];
					if (expressName.equals(express)) {
						position = i;
						break;
					}
				}
				System.out.println("position=============" + position);
				expressName = code[position];
				bundle.putString("expressName", expressName);
				bundle.putString("expressNumber", expressNumber);
				bundle.putInt("orderid", OrderID);

				intent.putExtras(bundle);
				startActivity(intent);
				ctx.overridePendingTransition(R.anim.push_left_in,
						R.anim.push_left_out);
			}
			
			@Override
			public void noquery() {
				// Shown when the adapter reports a row that has nothing to track.
				showToast(R.string.order_ziti);
			}
		};

	Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			adpter.notifyDataSetChanged();
		}
	};

	public void initUI() {
		ctx = getActivity();
		layout = ctx.getLayoutInflater().inflate(R.layout.query_fragment, null);
		title = (TextView) layout.findViewById(R.id.main_top_mid);
		add = (ImageView) layout.findViewById(R.id.main_top_right);
		title.setText(R.string.title_dev_select);
		save = (TextView) layout.findViewById(R.id.main_top_save);
		add.setVisibility(View.INVISIBLE);
		save.setVisibility(View.GONE);

		listView = (ListView) layout.findViewById(R.id.order_list);
		// The adapter wraps this same list instance, which is why submitHandler clears and refills
		// it rather than replacing it.
		adpter = new OrderAdpter(ctx, list);
		adpter.setListener(eQuery);// 接口查询
		listView.setAdapter(adpter);

		refreshData();
		listView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent intent = new Intent(ctx, DeviceStateActivity.class);
				Bundle bundle = new Bundle();
				// Rows must hold an Integer under "OrderID", or this cast fails.
				OrderID = (Integer) list.get(position).get("OrderID");
				System.out.println("OrderID===============" + OrderID);
				bundle.putInt("orderid", OrderID);
				intent.putExtras(bundle);
				startActivity(intent);
			}
		});

		listView.setOnItemLongClickListener(new OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				// These are kept for later steps: OrderID goes into createJson, and deletHandler
				// removes the row with that OrderID on success.
				OrderPosition = position;
				OrderID = (Integer) list.get(OrderPosition).get("OrderID");
				System.out.println("OrderID==============" + OrderID);
				deleteDialog();
				return true;
			}
		});

	}

	/** 创建删除单子dialog */
	private void deleteDialog() {
		// The button built with setNegativeButton carries the confirm label and starts the
		// deletion; the other button's listener does nothing.
		MyAlertDialog myAlertDialog = new MyAlertDialog(ctx).builder()
				.setTitle("警告").setMsg("是否真的要删除该订单？")
				.setNegativeButton("确定", new OnClickListener() {

					@Override
					public void onClick(View v) {
						deleteDevice();
					}
				});
		myAlertDialog.setPositiveButton("取消", new OnClickListener() {

			@Override
			public void onClick(View v) {
			}
		});
		myAlertDialog.show();
	}

	/** 删除单子请求返回 */
	Handler deletHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Codes 50 and 51 come from the worker's mapping of error types 1 and 2. Any code not
			// listed here is ignored without a message.
			switch (msg.what) {
			case 1:
				// A refresh may have replaced the rows since the long press, so the row is found by
				// its order ID.
				for (int i = 0; i < list.size(); i++) {
					// OrderID is boxed to an Integer, so equals compares values with the stored
					// Integer.
					if (list.get(i).get("OrderID").equals(OrderID)) {
						list.remove(i);
						break;
					}
				}
				adpter.notifyDataSetChanged();
				showToast("删除订单成功");
				break;
			case 50:
				showToast(R.string.OrderDeletenet);
				break;
			case 51:
				showToast(R.string.server_not_respone);
				break;
			case -1:
				showToast("删除订单失败");
				break;
			}
		}
	};

	/** 删除单子请求 */
	private void deleteDevice() {
		showprogressDialog(R.string.order_deleting);
		String url = UrlData.order_delet_url;
		String content = createJson();
		System.out.println("content=====================" + content);
		try {
			final Function function = new Function(ctx);
			// The call can throw JSONException, which is caught below; if it throws, no worker is
			// started.
			function.connectServer(url, content, 20);
			new Thread(new Runnable() {
				// Each worker has its own flag, so another request's end does not stop this loop.
				private boolean isRun = true;

				@Override
				public void run() {
					// Polls until function.get() reports the request finished, sleeping through
					// function.sleep() between checks.
					while (isRun) {
						function.sleep();
						if (function.get()) {
							dissprogressDialog();
							// The result code starts as getpassword() and is replaced by 50 or 51
							// when an error type of 1 or 2 was recorded.
							int fid = function.getpassword();
							switch (function.getErrorType()) {
							case 1:
								fid = 50;
								break;
							case 2:
								fid = 51;
								break;
							}
							isRun = false;
							System.out.println("fid==================>" + fid);
							deletHandler.sendEmptyMessage(fid);
						}

					}

				}
			}).start();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private void showToast(String text) {
		Toast.makeText(ctx, text, Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onRefresh() {
	}

	/** 请求返回数据 */
	Handler submitHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// The worker hands the reply's rows over here, so the list the adapter wraps changes
			// only on this thread; the adapter is told for every result code.
			ArrayList<HashMap<String, Object>> newlist = (ArrayList<HashMap<String, Object>>) msg.obj;
			list.clear();
			for (int i = 0; i < newlist.size(); i++) {
				list.add(newlist.get(i));
				System.out.println("---------------------->" + i);
			}
			adpter.notifyDataSetChanged();
			// Code 1, the normal result, shows no toast; the rows alone are the feedback.
			switch (msg.what) {
			case 401:
				createXiaxian();
				break;
			case 51:
				showToast(R.string.server_not_respone);
				break;
			case -1:
				showToast(R.string.query_dev_list_failed);
				break;

			}
		}

	};

	/** 刷新单子请求 */
	public void refreshData() {
		String url = UrlData.orderquery_url;
		// The account comes from the "userinfo" preferences, with an empty string if none was
		// saved.
		UserAccount = ctx.getSharedPreferences("userinfo", Context.MODE_PRIVATE)
				.getString("UserAccount", "");
		// The JSON is built by string concatenation, so OrderState is an unquoted number while the
		// other fields are quoted; with account "abc" and OrderState 0 the text ends with
		// "OrderState":0}.
		String content = "{\"UserAccount\":\""+UserAccount+"\",\"BeginTime\":\""+BeginTime+"\",\"EndTime\":\""+EndTime+"\",\"OrderState\":"+OrderState+"}";
		System.out.println("content=====================" + content);
		try {
			final Function function = new Function(ctx);
			function.connectServer(url, content, 16);
			new Thread(new Runnable() {
				// Each worker has its own flag, so another request's end does not stop this loop.
				private boolean isRun = true;

				@Override
				public void run() {
					Looper.prepare();
					while (isRun) {
						function.sleep();
						if (function.get()) {
							// No progress dialog is shown for this request, so this dismisses
							// whichever dialog showprogressDialog last created, if any.
							dissprogressDialog();
							ArrayList<HashMap<String, Object>> newlist = function.getQuery();
							int fid = 1;
							// A 401 response sets code 401, but an error type of 2 overrides it
							// with 51. Unlike the delete worker, error type 1 is not remapped
							// here.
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
							submitHandler.obtainMessage(fid, newlist).sendToTarget();
						}
					}
				}
			}).start();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/** 创建下线请求返回dailog */
	private void createXiaxian() {
		MyAlertDialog dialog = new MyAlertDialog(ctx).builder()
				.setTitle("警告")
				.setMsg("您的账号已经在别的设备登录，请返回重新登录！")
				.setNegativeButton("确定", new OnClickListener() {

					@Override
					public void onClick(View v) {
						// Opens MainActivity, stores login type 0 and finishes the host activity.
						// This dialog defines no cancel button.
						Intent intent = new Intent(ctx, MainActivity.class);
						startActivity(intent);
						setLonginType(0);
						ctx.finish();
					}
				});
		dialog.show();
	}

	/** 保存登录类型 */
	public void setLonginType(int type) {
		SharedPreferences userPreferences = ctx.getSharedPreferences(
				"setLonginType", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = userPreferences.edit();
		editor.putInt("type", type);
		// commit writes synchronously and returns only after the value is stored.
		editor.commit();
	}

	/** toast信息 */
	public void showToast(int text) {
		Toast.makeText(ctx, text, Toast.LENGTH_SHORT).show();
	}

	/** dialog */
	public void showprogressDialog(int text) {
		// Each call creates a new dialog and replaces the reference, so dissprogressDialog can
		// only dismiss the latest one.
		LoadingDlg = new CustomProgressDialog(ctx, getResources().getString(
				text));
		LoadingDlg.setCanceledOnTouchOutside(false);
		LoadingDlg.show();
	}

	/** diss掉dialog */
	public void dissprogressDialog() {
		// LoadingDlg is null until the first call to showprogressDialog.
		if (LoadingDlg != null) {
			LoadingDlg.dismiss();
		}
	}

	/**
	 * 快递查询回调
	 */
	public interface expressQuery {
		/**
		 * position is the index used when expressName is not found in R.array.date.
		 */
		public void query(String expressName, String expressNumber,
				int OrderID, int position);
		
		public void noquery();
	}

	/** 创建删除单子请求json */
	public String createJson() {
		// For OrderID 42 this yields {"Orders":[{"OrderID":42}]}; if a JSONException occurs, an
		// empty string is returned.
		String js = "";
		JSONObject jo = new JSONObject();
		JSONArray ja = new JSONArray();
		JSONObject orders = new JSONObject();
		try {
			jo.put("OrderID", OrderID);
			ja.put(jo);
			orders.put("Orders", ja);
			js = orders.toString();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return js;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Reloads the orders every time the fragment resumes, in addition to the request made by
		// initUI.
		refreshData();
	}
}
