/*
 * Hosts three fragments (submit, query, user) in one container and switches among them from a
 * bottom tab bar by hiding and showing, starting on the middle query tab. On creation it records
 * login type 1 in shared preferences. Within 2 seconds, a second back press finishes the activity
 * and exits the process. A title popup whose first item opens the QR code capture screen can be
 * shown from the top-right button.
 */
package com.talretix.aftermarket;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.talretix.aftermarket.utils.ActionItem;
import com.talretix.aftermarket.utils.TitlePopup;
import com.talretix.lynkn.zxing.CaptureActivity;

public class DeviceListActivity extends FragmentActivity implements View.OnClickListener {
	private Fragment[] fragments;
	private ImageView[] imagebuttons;
	private TextView[] textviews;
	private String connectMsg = "";
	private RelativeLayout appxBannerContainer;
	private SubmitFragment submitFragment;
	private QueryFragment queryFragment;
	private UserFragment userFragment;
	private LinearLayout startLayout;
	private int index;
	/**
	 * Starts at 1 to match the query fragment and the middle button and text that initUI shows as
	 * selected; onTabClicked treats it as the tab to hide.
	 */
	private int currentTabIndex = 1; // 当前fragment的index
	private TitlePopup titlePopup;

	private static String TAG = "AppX_BannerAd";

	private ImageView image_right;
	private boolean isFinish = true;
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_device);
		initUI();
		// Written to the "setLonginType" preferences file under key "type"; DeviceStateActivity
		// writes 0 to the same key.
		setLonginType(1);
	}

	/**
	 * 初始化界面
	 */
	private void initUI() {

		queryFragment = new QueryFragment();
		submitFragment = new SubmitFragment();
		userFragment = new UserFragment();
		// Array order fixes the tab indices used by onTabClicked: 0 submit, 1 query, 2 user.
		fragments = new Fragment[] { submitFragment, queryFragment, userFragment };
		imagebuttons = new ImageView[3];
		imagebuttons[0] = (ImageView) findViewById(R.id.iv_main_buttom_00);
		imagebuttons[1] = (ImageView) findViewById(R.id.iv_main_buttom_01);
		imagebuttons[2] = (ImageView) findViewById(R.id.iv_main_buttom_02);
		imagebuttons[1].setSelected(true);

		textviews = new TextView[3];
		textviews[0] = (TextView) findViewById(R.id.tv_main_buttom_00);
		textviews[1] = (TextView) findViewById(R.id.tv_main_buttom_01);
		textviews[2] = (TextView) findViewById(R.id.tv_main_buttom_02);
		textviews[1].setTextColor(0xff44d35d);
		// All three fragments are added here and only the query one is left visible, so later tab
		// switches just hide and show existing fragments and each keeps its state.
		getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, submitFragment)
				.add(R.id.fragment_container, queryFragment).add(R.id.fragment_container, userFragment)
				.hide(submitFragment).hide(userFragment).show(queryFragment).commit();

	}

	/**
	 * 底部菜单的点击事件
	 * 
	 * @param view
	 */
	public void onTabClicked(View view) {

		// An id that matches no case leaves index at its previous value, so the tab does not
		// change.
		switch (view.getId()) {
		case R.id.main_buttom_00:
			index = 0;
			break;
		case R.id.main_buttom_01:
			index = 1;
			break;
		case R.id.main_buttom_02:
			index = 2;
			break;
		}
		// Clicking the tab already shown skips the transaction, but the highlight code below still
		// runs.
		if (currentTabIndex != index) {
			FragmentTransaction trx = getSupportFragmentManager().beginTransaction();
			trx.hide(fragments[currentTabIndex]);
			// Guards against adding a fragment twice; after initUI all three are already added.
			if (!fragments[index].isAdded()) {
				trx.add(R.id.fragment_container, fragments[index]);
			}
			trx.show(fragments[index]).commit();
		}
		System.out.println("index=================" + index + ":::" + currentTabIndex);
		// Old tab is cleared before the new one is set, so when index equals currentTabIndex the
		// tab ends up selected and green rather than cleared.
		imagebuttons[currentTabIndex].setSelected(false);
		imagebuttons[index].setSelected(true);
		textviews[currentTabIndex].setTextColor(0xff999999);
		textviews[index].setTextColor(0xff44d35d);
		// Updated last, because the lines above still need the previous tab to un-highlight it.
		currentTabIndex = index;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	/**
	 * Time of the last back press that showed the exit toast; starting at 0 makes the first press
	 * always show the toast.
	 */
	private long exitTime = 0;

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getAction() == KeyEvent.ACTION_DOWN) {
			// Example: a press at time t shows the toast; a press at t+1500 ms gives 1500, not
			// over 2000, so the app exits, while one at t+2500 shows the toast again and restarts
			// the window.
			if (System.currentTimeMillis() - exitTime > 2000) {
				Toast.makeText(getApplicationContext(), getResources().getString(R.string.logout), Toast.LENGTH_SHORT)
						.show();
				exitTime = System.currentTimeMillis();
			} else {
				finish();
				System.exit(0);
			}
			// Consuming the back key stops the default handling from closing the activity on the
			// first press.
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {

		case R.id.main_top_right:
			titlePopup.show(findViewById(R.id.layout_bar));
			break;

		default:
			break;
		}
	}

	private TitlePopup.OnItemOnClickListener onitemClick = new TitlePopup.OnItemOnClickListener() {

		@Override
		public void onItemClick(ActionItem item, int position) {
			// Position 0 is the QR code item, the only action added in initPopWindow.
			switch (position) {
			case 0:
				twoweimaSerche();
				break;

			default:
				break;
			}
		}
	};

	private void initPopWindow() {
		titlePopup = new TitlePopup(this, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		titlePopup.setItemOnClickListener(onitemClick);
		titlePopup.addAction(new ActionItem(this, R.string.menu_qrcode, R.drawable.icon_menu_sao));
	}

	/**
	 * 2维码功能
	 */
	private void twoweimaSerche() {
		Intent intent = new Intent(this, CaptureActivity.class);
		startActivity(intent);
		// The popup is closed once the capture screen is started, and a slide-left transition is
		// applied.
		titlePopup.dismiss();
		overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
	}

	public void setLonginType(int type) {
		// 保存登录类型
		SharedPreferences userPreferences = getSharedPreferences("setLonginType", MODE_PRIVATE);
		SharedPreferences.Editor editor = userPreferences.edit();
		editor.putInt("type", type);
		// commit writes the value synchronously before returning.
		editor.commit();
	}

}
