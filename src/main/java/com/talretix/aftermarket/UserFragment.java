/*
 * Shows the profile kept in the "userinfo" preferences file and offers two actions: a top-bar save
 * text that opens UserInfoActivity for editing, and a logout button behind a confirmation dialog.
 * initUI builds the view once and setUserinfo fills it. onResume calls setUserinfo again, so
 * values written by the editing screen appear when the user comes back. Logout blanks the profile
 * keys and the token, writes login type 0 to a separate preferences file, starts MainActivity and
 * finishes the host activity.
 */
package com.talretix.aftermarket;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.talretix.aftermarket.utils.MyAlertDialog;

public class UserFragment extends Fragment implements View.OnClickListener {
	
	private View layout;
	private TextView title;
	private ImageView add;
	private TextView save;
	private Activity ctx;
	
	private EditText userName;
	private EditText country;
	private EditText province;
	private EditText city;
	private EditText company;
	private EditText shouhuo;
	private EditText postal;
	private EditText gudingphone;
	private EditText movephone;
	
	private String userName_str;
	private String country_str;
	private String province_str;
	private String city_str;
	private String company_str;
	private String shouhuo_str;
	private String postal_str;
	private String gudingphone_str;
	private String movephone_str;
	private Button logout;

	// 复用已创建的布局，先将其从旧的父容器中移除
    @Override  
    public View onCreateView(LayoutInflater inflater, ViewGroup container,  
            Bundle savedInstanceState) {  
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
  
    /**
     * Inflates with a null parent so the view can later be attached to whichever container
     * onCreateView receives. ctx must be set first, because every other method, including the
     * preference helpers, uses it. In the shared top bar the right image is hidden and the save
     * text is shown.
     */
    public void initUI()  
    {  
        ctx = this.getActivity();  
        layout = ctx.getLayoutInflater().inflate(R.layout.user_fragment, null); 
        title = (TextView) layout.findViewById(R.id.main_top_mid);
        add = (ImageView) layout.findViewById(R.id.main_top_right);
        save = (TextView) layout.findViewById(R.id.main_top_save);
        title.setText(R.string.title_dev_me);
        add.setVisibility(View.GONE);
        save.setVisibility(View.VISIBLE);
        userName = (EditText) layout.findViewById(R.id.edit_info_name);
    	country = (EditText) layout.findViewById(R.id.edit_info_country);
    	province = (EditText) layout.findViewById(R.id.edit_info_province);
    	city = (EditText) layout.findViewById(R.id.edit_info_city);
    	company = (EditText) layout.findViewById(R.id.edit_info_company);
    	shouhuo = (EditText) layout.findViewById(R.id.edit_info_shouhuo);
    	postal = (EditText) layout.findViewById(R.id.edit_info_youzheng);
    	gudingphone = (EditText) layout.findViewById(R.id.edit_info_guding);
    	movephone = (EditText) layout.findViewById(R.id.edit_info_move);
    	save.setOnClickListener(this);
    	logout = (Button)layout.findViewById(R.id.info_logout);
    	logout.setOnClickListener(this);
    	setUserinfo();
    } 
    /**
     * The "确定" action is wired to the negative button and performs the logout; "取消" has an empty
     * listener, so it only closes the dialog.
     */
    private void logoutDialog(){
		MyAlertDialog dialog = new MyAlertDialog(ctx).builder().setTitle("提示").setMsg("退出登录后，您将无法查看您的单号实时状况，确认退出？")
		.setNegativeButton("确定", new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Data is cleared before MainActivity starts, so the next screen sees an empty
				// profile and token; finish then drops the host activity so Back cannot return to
				// it.
				deleteUserInfo();
				Intent intent = new Intent(ctx,MainActivity.class);
				startActivity(intent);
				setLonginType(0);
				ctx.overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
				ctx.finish();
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
     * Each key is overwritten with "" rather than removed, so later reads get an empty string
     * either way; commit writes synchronously on the calling thread.
     */
    private void deleteUserInfo(){
		SharedPreferences mysPreferences = ctx.getSharedPreferences("userinfo", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = mysPreferences.edit();
		editor.putString("name", "");
		editor.putString("country", "");
		editor.putString("province", "");
		editor.putString("city", "");
		editor.putString("company", "");
		editor.putString("shouhuo", "");
		editor.putString("postal", "");
		editor.putString("gudingphone", "");
		editor.putString("movephone", "");
		editor.putString("UserToken", "");
		editor.commit();
	}
    private void showToast(int text){
		Toast.makeText(ctx, text, Toast.LENGTH_SHORT).show();
	}
    @Override
    public void onClick(View v) {
    	switch (v.getId()) {
    	// This top-bar text does not save in place; it opens the editing screen.
    	case R.id.main_top_save:
    		editUserInfo();
    		break;
    	case R.id.info_logout:
    		logoutDialog();
		default:
			break;
		}
    }
    public void editUserInfo(){
    	Intent intent = new Intent(ctx,UserInfoActivity.class);
    	startActivity(intent);
    	ctx.overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
    }
    
    /**
     * Uses its own preferences file "setLonginType", separate from "userinfo"; logout stores 0
     * under "type".
     */
    public void setLonginType(int type) {
		SharedPreferences userPreferences = ctx.getSharedPreferences("setLonginType",Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = userPreferences.edit();
		editor.putInt("type", type);
		editor.commit();
	}
    
    /**
     * Re-reading on every resume picks up changes that UserInfoActivity saved before it finished.
     */
    @Override
	public void onResume() {
    	super.onResume();
    	setUserinfo();
    };
    
    
	/**
	 * Missing keys default to "", so a fresh install shows empty fields. Needs initUI to have run
	 * first, since it uses ctx and the EditText fields.
	 */
	public void setUserinfo(){
		SharedPreferences mysPreferences = ctx.getSharedPreferences("userinfo", Context.MODE_PRIVATE);
		userName_str = mysPreferences.getString("name", "");
		country_str = mysPreferences.getString("country", "");
		province_str = mysPreferences.getString("province", "");
		city_str = mysPreferences.getString("city", "");
		company_str = mysPreferences.getString("company", "");
		shouhuo_str = mysPreferences.getString("shouhuo", "");
		postal_str = mysPreferences.getString("postal", "");
		gudingphone_str = mysPreferences.getString("gudingphone", "");
		movephone_str = mysPreferences.getString("movephone", "");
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
}
