/*
 * Sends one JSON request to the server and exposes the reply. connectServer adds the stored
 * UserToken, checks the network, and starts a thread that POSTs the body. That thread fills
 * responseCode, response or errorType, and only then sets isDone. Callers poll get() and, once it
 * returns true, read the result through the getters. With no reply, the getters fall back to 0, an
 * empty string, null or an empty list. isDone is never cleared, so each instance serves one
 * request.
 */
package com.talretix.aftermarket.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 与服务器通信：connectServer 在自己的线程里 POST 请求，调用者轮询 get()，结束后读取结果。
 */
public class Function {

	private Context context;
	/**
	 * Volatile so the polling thread sees the change. Because it is written last, the fields set
	 * before it are visible once get() returns true.
	 */
	private volatile boolean isDone = false;
	private int responseCode = 0;
	private int errorType = 0;
	private JSONObject response;

	public Function(Context context) {
		// Keeps the application context so the object can outlive the activity that created it.
		this.context = context.getApplicationContext();
	}

	/** code 只标明请求的种类 */
	public void connectServer(final String url, String content, int code) throws JSONException {
		// Throws JSONException if content is not a JSON object, and nothing is started in that
		// case.
		final JSONObject request = new JSONObject(content);
		// An absent token is sent as an empty string.
		request.put("UserToken", context.getSharedPreferences("userinfo", Context.MODE_PRIVATE)
				.getString("UserToken", ""));
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();
		// With no active connection, the request is marked done at once with errorType 1 and no
		// thread is started.
		if (info == null || !info.isConnected()) {
			errorType = 1;
			isDone = true;
			return;
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				post(url, request.toString());
				isDone = true;
			}
		}).start();
	}

	private void post(String url, String body) {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(10000);
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
			OutputStream out = conn.getOutputStream();
			out.write(body.getBytes("UTF-8"));
			out.close();
			responseCode = conn.getResponseCode();
			// Status codes of 400 and above are read from the error stream, which can be null. In
			// that case the loop reads nothing and the empty body fails to parse below.
			InputStream in = responseCode < 400 ? conn.getInputStream() : conn.getErrorStream();
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int n; in != null && (n = in.read(buffer)) != -1;) {
				bytes.write(buffer, 0, n);
			}
			conn.disconnect();
			response = new JSONObject(bytes.toString("UTF-8"));
		} catch (Exception e) {
			e.printStackTrace();
			errorType = 2;
		}
	}

	public boolean get() {
		return isDone;
	}

	public void sleep() {
		try {
			Thread.sleep(100);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	public int getResponseCode() {
		return responseCode;
	}

	/** 1：没有网络，2：请求失败或服务器无响应 */
	public int getErrorType() {
		return errorType;
	}

	private int getResult() {
		return response == null ? 0 : response.optInt("Result", 0);
	}

	private ArrayList<HashMap<String, Object>> getList(String name) {
		ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
		JSONArray array = response == null ? null : response.optJSONArray(name);
		for (int i = 0; array != null && i < array.length(); i++) {
			JSONObject item = array.optJSONObject(i);
			HashMap<String, Object> map = new HashMap<String, Object>();
			for (Iterator<String> keys = item.keys(); keys.hasNext();) {
				String key = keys.next();
				Object value = item.opt(key);
				// Decimal numbers become Float and other numbers become int, so 120.5 is stored as
				// 120.5f and 101 as Integer 101. A long outside the int range is truncated.
				if (value instanceof Double || value instanceof Float) {
					value = ((Number) value).floatValue();
				} else if (value instanceof Number) {
					value = ((Number) value).intValue();
				}
				map.put(key, value);
			}
			list.add(map);
		}
		return list;
	}

	/** 登录结果：1 成功，-1 失败 */
	public int getLogin() {
		return getResult();
	}

	public String getUserToken() {
		return response == null ? "" : response.optString("UserToken", "");
	}

	/** 修改个人信息的结果，文本形式 */
	public String getEditUserinfo() {
		return response == null || !response.has("Result") ? null : response.optString("Result");
	}

	/** 提交维修单的结果：1 成功，-1 失败，-2 快递单号已存在 */
	public int getSubmit() {
		return getResult();
	}

	/** 删除维修单的结果：1 成功，-1 失败 */
	public int getpassword() {
		return getResult();
	}

	public ArrayList<HashMap<String, Object>> getQuery() {
		return getList("Orders");
	}

	public ArrayList<HashMap<String, Object>> getDevState() {
		return getList("Devices");
	}

	public ArrayList<HashMap<String, Object>> getDeviceState() {
		return getList("Devices");
	}

	public ArrayList<HashMap<String, Object>> getDevReceive() {
		return getList("Delivers");
	}
}
