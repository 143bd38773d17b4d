/*
 * Lets the user edit the profile and upload it, with the "userinfo" preferences file as the local
 * copy. onCreate fills the form from preferences. Save asks for confirmation, and then
 * submitUserInfo snapshots the fields, builds a JSON body and starts a request through Function. A
 * worker thread polls that request, maps the outcome to a message code and posts it to
 * signHandler. On code 1 the handler stores the same snapshot and closes the screen; otherwise it
 * shows a toast or, on 401, a re-login dialog.
 */
package com.talretix.aftermarket;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.talretix.aftermarket.data.UrlData;
import com.talretix.aftermarket.utils.Base64;
import com.talretix.aftermarket.utils.CodeCUtils;
import com.talretix.aftermarket.utils.CustomProgressDialog;
import com.talretix.aftermarket.utils.Function;
import com.talretix.aftermarket.utils.MyAlertDialog;

import org.json.JSONException;
import org.json.JSONObject;

public class UserInfoActivity extends Activity implements View.OnClickListener {
	private ImageView back;
	private CustomProgressDialog LoadingDlg;
	private TextView save;
	private EditText userName;
	private EditText country;
	private EditText province;
	private EditText city;
	private EditText company;
	private EditText shouhuo;
	private EditText postal;
	private EditText gudingphone;
	private EditText movephone;
	private String userAcount;
	private String userPassword;
	private String userName_str;
	private String country_str;
	private String province_str;
	private String city_str;
	private String company_str;
	private String shouhuo_str;
	private String postal_str;
	private String gudingphone_str;
	private String movephone_str;
	/**
	 * Polling flag for the worker thread; it is set true before each request and false once that
	 * thread has posted its single result.
	 */
	private boolean isRun = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_userinfo);
		initUI();
	}

	private void initUI() {
		userName = (EditText) findViewById(R.id.edit_info_name);
		country = (EditText) findViewById(R.id.edit_info_country);
		province = (EditText) findViewById(R.id.edit_info_province);
		city = (EditText) findViewById(R.id.edit_info_city);
		company = (EditText) findViewById(R.id.edit_info_company);
		shouhuo = (EditText) findViewById(R.id.edit_info_shouhuo);
		postal = (EditText) findViewById(R.id.edit_info_youzheng);
		gudingphone = (EditText) findViewById(R.id.edit_info_guding);
		movephone = (EditText) findViewById(R.id.edit_info_move);
		save = (TextView) findViewById(R.id.edit_info_save);
		back = (ImageView) findViewById(R.id.edit_info_back);
		save.setOnClickListener(this);
		back.setOnClickListener(this);
		setUserinfo();
	}
	/**
	 * Created as a field during construction, so its messages run on the main thread and may touch
	 * views. Codes: 1 success, -1 failure, 0 when the result was null, 51 for error type 2, and
	 * 401; any other value is ignored.
	 */
	Handler signHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 1:
				// Saving before finish means a screen that re-reads "userinfo" on resume, such as
				// UserFragment, sees the new values.
				saveUserinfo();
				finish();
				overridePendingTransition(R.anim.push_left_in,
						R.anim.push_left_out);
				showToast(R.string.edit_userinfo_sucess);
				break;
			case -1:
				showToast(R.string.edit_userinfo_fail);
				break;
			case 0:
				showToast(R.string.edit_userinfo_null);
				break;
			case 51:
				showToast(R.string.server_not_respone);
				break;
			case 401:
				createXiaxian();
				break;
			}

		};
	};
	/**
	 * As in UserFragment, "确定" sits on the negative button and starts the upload, while "取消" only
	 * closes the dialog.
	 */
	private void submitDialog() {

		MyAlertDialog dialog = new MyAlertDialog(this).builder()
				.setTitle("提示").setMsg("是否要上传个人信息到服务器？")
				.setNegativeButton("确定", new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						submitUserInfo();
					}
				});
		dialog.setPositiveButton("取消", new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});
		dialog.show();
	}
	/**
	 * The short-circuit || stops at the first empty field and shows a single toast; the method
	 * only warns and returns nothing.
	 */
	public void judgeInfo() {
		if (judgeEditText(userName) || judgeEditText(country)
				|| judgeEditText(province) || judgeEditText(city)
				|| judgeEditText(company) || judgeEditText(shouhuo)
				|| judgeEditText(postal) || judgeEditText(gudingphone)
				|| judgeEditText(movephone)) {
			showToast(R.string.info_all_null);
		}
	}
	/**
	 * Null and zero-length text count as empty, but whitespace-only text counts as filled.
	 */
	public boolean judgeEditText(EditText editText){
		return TextUtils.isEmpty(editText.getText());
	}

	private void showToast(int text) {
		Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.edit_info_back:
			finish();
			break;
		case R.id.edit_info_save:		
			submitDialog();
			break;
		default:
			break;
		}
	}

	private void submitUserInfo() {
		// Reset so that a later submission, made after an earlier loop ended, gets a running loop
		// again.
		isRun = true;
		showprogressDialog(R.string.info_saving);
		String url = UrlData.userinfo_url;
		// This snapshot is both what createJson sends and what saveUserinfo later stores, so edits
		// typed while waiting are not saved.
		userName_str = userName.getText().toString();
		country_str = country.getText().toString();
		province_str = province.getText().toString();
		city_str = city.getText().toString();
		company_str = company.getText().toString();
		shouhuo_str = shouhuo.getText().toString();
		postal_str = postal.getText().toString();
		gudingphone_str = gudingphone.getText().toString();
		movephone_str = movephone.getText().toString();
		String content = createJson();
		try {
			final Function function = new Function(this);
			function.connectServer(url, content, 14);
			new Thread(new Runnable() {
				@Override
				public void run() {
					int fid;
					// Checks once per function.sleep() until function.get() reports done, then
					// handles the result once and ends the loop.
					while (isRun) {
						function.sleep();
						if (function.get()) {
							dissprogressDialog();
							String result = function.getEditUserinfo();
							System.out.println("result == "+result);
							// The order decides the code: it starts at 0 (kept if result is null),
							// then takes the parsed result, then 401 if the response code is 401,
							// and finally 51 for error type 2, which overrides everything before
							// it. For example, a 401 response whose error type is also 2 posts 51.
							fid = 0;
							if (result != null){
								fid = CodeCUtils.stringToint(result);
							}
							if(function.getResponseCode() == 401){
								fid = 401;
							}
							switch (function.getErrorType()) {
							case 2:
								fid = 51;
								break;
							}
							isRun = false;
							System.out.println("fid==================>"+fid);
							signHandler.sendEmptyMessage(fid);
						}
					}
				}
			}).start();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 显示等待框
	 * 
	 * @param text
	 *            等待框显示的内容
	 */
	public void showprogressDialog(int text) {
		// Each call creates a new dialog and replaces the field, so dissprogressDialog can only
		// dismiss the most recent one.
		LoadingDlg = new CustomProgressDialog(this, getResources().getString(
				text));
		LoadingDlg.setCanceledOnTouchOutside(false);
		LoadingDlg.show();
	}

	/** 关闭等待框 */
	public void dissprogressDialog() {
		if (LoadingDlg != null) {
			LoadingDlg.dismiss();
		}
	}

	/**
	 * Shown for a 401 response. Its only button opens MainActivity, records login type 0 and
	 * closes this screen; unlike the logout in UserFragment, it leaves the "userinfo" data in
	 * place.
	 */
	private void createXiaxian() {
		MyAlertDialog dialog = new MyAlertDialog(this).builder()
				.setTitle("警告")
				.setMsg("您的账号已经在别的设备登录，请返回重新登录！")
				.setNegativeButton("确定", new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(UserInfoActivity.this,
								MainActivity.class);
						startActivity(intent);
						setLonginType(0);
						finish();
					}
				});
		dialog.show();
	}

	public void setLonginType(int type) {
		SharedPreferences userPreferences = this.getSharedPreferences(
				"setLonginType", MODE_PRIVATE);
		SharedPreferences.Editor editor = userPreferences.edit();
		editor.putInt("type", type);
		editor.commit();
	}

	/**
	 * Stores the snapshot taken in submitUserInfo, not the current EditText text, and leaves
	 * "UserToken" untouched.
	 */
	public void saveUserinfo() {
		SharedPreferences mysPreferences = this.getSharedPreferences("userinfo",
				MODE_PRIVATE);
		SharedPreferences.Editor editor = mysPreferences.edit();
		editor.putString("name", userName_str);
		editor.putString("country", country_str);
		editor.putString("province", province_str);
		editor.putString("city", city_str);
		editor.putString("company", company_str);
		editor.putString("shouhuo", shouhuo_str);
		editor.putString("postal", postal_str);
		editor.putString("gudingphone", gudingphone_str);
		editor.putString("movephone", movephone_str);
		editor.commit();
	}

	public void setUserinfo() {
		SharedPreferences mysPreferences = this.getSharedPreferences("userinfo",
				MODE_PRIVATE);
		userName_str = mysPreferences.getString("name", "");
		country_str = mysPreferences.getString("country", "");
		province_str = mysPreferences.getString("province", "");
		city_str = mysPreferences.getString("city", "");
		company_str = mysPreferences.getString("company", "");
		shouhuo_str = mysPreferences.getString("shouhuo", "");
		postal_str = mysPreferences.getString("postal", "");
		gudingphone_str = mysPreferences.getString("gudingphone", "");
		movephone_str = mysPreferences.getString("movephone", "");
		System.out.println("userName_str============"+userName_str);
		userName.setText(userName_str);
		country.setText(country_str);
		province.setText(province_str);
		city.setText(city_str);
		company.setText(company_str);
		shouhuo.setText(shouhuo_str);
		postal.setText(postal_str);
		gudingphone.setText(gudingphone_str);
		movephone.setText(movephone_str);
	}
	/**
	 * Name, country, province, city, company_str (as "UserAddress") and shouhuo_str (as
	 * "UserAltAddress") go through the local Base64.encode on getBytes(), which uses the platform
	 * default charset. The postal code and both phone numbers are sent as plain strings. On
	 * JSONException the method returns "" instead of throwing.
	 */
	public String createJson() {
		String js = "";
		JSONObject jsonObject = new JSONObject();
		try {
			System.out.println("UserName==country_str=========="+country_str);
			jsonObject.put("UserName", Base64.encode(userName_str.getBytes()));
			jsonObject.put("UserCountry", Base64.encode(country_str.getBytes()));
			jsonObject.put("UserProvince", Base64.encode(province_str.getBytes()));
			jsonObject.put("UserCity", Base64.encode(city_str.getBytes()));
			jsonObject.put("UserAddress", Base64.encode(company_str.getBytes()));
			jsonObject.put("UserAltAddress", Base64.encode(shouhuo_str.getBytes()));
			jsonObject.put("UserPostCode", postal_str);
			jsonObject.put("UserTelephone", gudingphone_str);
			jsonObject.put("UserMobile", movephone_str);
			js = jsonObject.toString();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return js;
	}
}
