/*
 * Exercises the main screen's profile tab, logout, bottom tabs and forced logout against a live
 * login service under Robolectric. open() stores an account and a fresh token from loginElsewhere,
 * as a finished login would, then builds the main screen. Tests drive its buttons and check
 * SharedPreferences, toasts and the next started activity. Calling loginElsewhere again leaves the
 * stored token stale. Two tests rely on that to raise the forced-logout dialog that
 * untilForcedLogout waits for. assertLoginScreenOpened is the shared check that a screen handed
 * control back to the login screen.
 */
package com.talretix.aftermarket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.talretix.aftermarket.data.UrlData;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Scanner;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class ProfileTest extends AppTest {

	/**
	 * Exact dialog text shown when the stored token is no longer accepted; untilForcedLogout
	 * compares it character for character.
	 */
	private static final String FORCED = "您的账号已经在别的设备登录，请返回重新登录！";
	private final Context context = RuntimeEnvironment.getApplication();
	/**
	 * The preferences file the app keeps the account, token and profile fields in; tests write it
	 * directly to stand for an earlier login.
	 */
	private final SharedPreferences info = context.getSharedPreferences("userinfo", 0);

	/** Logs customer01 in as another device would and returns the new token. */
	private static String loginElsewhere() throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(UrlData.login_url).openConnection();
		// setDoOutput(true) makes the request a POST once getOutputStream is called, with the JSON
		// credentials as its body.
		c.setDoOutput(true);
		try (OutputStream out = c.getOutputStream()) {
			out.write("{\"UserAccount\":\"customer01\",\"UserPassword\":\"repair2026\"}".getBytes("UTF-8"));
		}
		try (Scanner in = new Scanner(c.getInputStream(), "UTF-8")) {
			// The "\\A" delimiter makes Scanner return the whole response body as one token; a
			// reply without UserToken makes getString throw and fails the test.
			return new JSONObject(in.useDelimiter("\\A").next()).getString("UserToken");
		}
	}

	/** Stores a login as the login screen does and opens the main screen, as a later start does. */
	private ActivityController<DeviceListActivity> open() throws Exception {
		// commit() rather than apply() so the values are written before the activity reads them
		// during setup().
		info.edit().putString("UserAccount", "customer01").putString("UserToken", loginElsewhere()).commit();
		// setup() runs create, start, resume and visible, so the tab fragments and their views
		// exist when the caller reads them.
		return Robolectric.buildActivity(DeviceListActivity.class).setup();
	}

	private static List<Fragment> tabs(DeviceListActivity a) {
		// Tests index this list 0 to 2 as the three bottom tabs, with 2 being the profile tab.
		return a.getSupportFragmentManager().getFragments();
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	private static void untilForcedLogout() throws InterruptedException {
		// Keeps waiting while there is no dialog, it is hidden, it lacks a message view, or its
		// message differs.
		until(() -> {
			Dialog d = ShadowDialog.getLatestDialog();
			TextView msg = d == null || !d.isShowing() ? null : d.findViewById(R.id.txt_msg);
			return msg != null && FORCED.equals(msg.getText().toString());
		});
	}

	private void assertLoginScreenOpened(Activity from) {
		assertTrue(from.isFinishing());
		// The login type under "type" must have been reset to 0; the default 1 fails the check if
		// the key was never written.
		assertEquals(0, context.getSharedPreferences("setLonginType", 0).getInt("type", 1));
		Intent next = shadowOf(from).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		// Builds the login screen from the intent actually fired, so it sees the same extras; it
		// must stay open and show its login button.
		MainActivity login = Robolectric.buildActivity(MainActivity.class, next).setup().get();
		assertFalse(login.isFinishing());
		assertTrue(login.findViewById(R.id.login).isShown());
	}

	@Test
	public void editedProfileUploadsIsStoredAndShown() throws Exception {
		// Seeded before open() so the profile tab fills its fields from these values on first
		// showing.
		info.edit().putString("name", "张三").putString("city", "深圳").commit();
		ActivityController<DeviceListActivity> main = open();
		View me = tabs(main.get()).get(2).getView();
		assertEquals("张三", text(me, R.id.edit_info_name));
		assertEquals("深圳", text(me, R.id.edit_info_city));
		// On the profile tab this top button opens the edit form rather than saving.
		click(me.findViewById(R.id.main_top_save));
		Intent edit = shadowOf(main.get()).getNextStartedActivity();
		assertEquals(UserInfoActivity.class.getName(), edit.getComponent().getClassName());
		UserInfoActivity form = Robolectric.buildActivity(UserInfoActivity.class, edit).setup().get();
		assertEquals("张三", text(form, R.id.edit_info_name));
		type(form, R.id.edit_info_name, "李四");
		type(form, R.id.edit_info_move, "13800000000");
		click(form.findViewById(R.id.edit_info_save));
		// Saving asks for confirmation first; the upload starts only after confirm().
		confirm();
		// The form finishes only once the upload has succeeded, so this waits out the network
		// round trip.
		until(form::isFinishing);
		assertEquals(context.getString(R.string.edit_userinfo_sucess), ShadowToast.getTextOfLatestToast());
		assertEquals("李四", info.getString("name", ""));
		// The city was not retyped, so its stored value must survive next to the new name and
		// phone number.
		assertEquals("深圳", info.getString("city", ""));
		assertEquals("13800000000", info.getString("movephone", ""));
		// Pausing and resuming makes the profile tab reread the preferences; otherwise the old
		// name would still show.
		main.pause().resume();
		assertEquals("李四", text(me, R.id.edit_info_name));
		assertEquals("13800000000", text(me, R.id.edit_info_move));
	}

	@Test
	public void uploadRejectsAnEmptyProfileAndAReplacedToken() throws Exception {
		// A valid login is stored without opening the main screen, so the form is tested on its
		// own.
		info.edit().putString("UserAccount", "customer01").putString("UserToken", loginElsewhere()).commit();
		UserInfoActivity form = Robolectric.setupActivity(UserInfoActivity.class);
		click(form.findViewById(R.id.edit_info_save));
		confirm();
		// With every field empty the upload is refused with this toast; the form stays open and
		// nothing is written.
		until(() -> context.getString(R.string.edit_userinfo_null).equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(form.isFinishing());
		assertFalse(info.contains("name"));

		// Logging in again makes the form's token stale, so the next save ends in the
		// forced-logout dialog and the name is still not stored.
		loginElsewhere();
		type(form, R.id.edit_info_name, "李四");
		click(form.findViewById(R.id.edit_info_save));
		confirm();
		untilForcedLogout();
		assertFalse(info.contains("name"));
	}

	@Test
	public void logoutClearsTheLoginAndAsksForItAgain() throws Exception {
		info.edit().putString("name", "张三").commit();
		DeviceListActivity main = open().get();
		click(tabs(main).get(2).getView().findViewById(R.id.info_logout));
		confirm();
		// Logout stores empty strings rather than removing keys, so lookups with a null default
		// read "".
		assertEquals("", info.getString("name", null));
		assertEquals("", info.getString("UserToken", null));
		assertLoginScreenOpened(main);
	}

	@Test
	public void tabsSwitchFragmentIconAndColour() throws Exception {
		DeviceListActivity main = open().get();
		List<Fragment> tabs = tabs(main);
		int[] buttons = { R.id.main_buttom_00, R.id.main_buttom_01, R.id.main_buttom_02 };
		int[] icons = { R.id.iv_main_buttom_00, R.id.iv_main_buttom_01, R.id.iv_main_buttom_02 };
		int[] labels = { R.id.tv_main_buttom_00, R.id.tv_main_buttom_01, R.id.tv_main_buttom_02 };
		// Visits tabs 1, 2, 0 and 1 again; after each click only that fragment is visible, its
		// icon selected and its label green, the other two grey.
		for (int shown : new int[] { 1, 2, 0, 1 }) {
			click(main.findViewById(buttons[shown]));
			for (int i = 0; i < 3; i++) {
				assertEquals(i != shown, tabs.get(i).isHidden());
				assertEquals(i == shown, ((ImageView) main.findViewById(icons[i])).isSelected());
				assertEquals(i == shown ? 0xff44d35d : 0xff999999,
						((TextView) main.findViewById(labels[i])).getCurrentTextColor());
			}
		}
		// The first back press is consumed and only shows a toast, so the activity must not
		// finish.
		assertTrue(main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertEquals(context.getString(R.string.logout), ShadowToast.getTextOfLatestToast());
		assertFalse(main.isFinishing());
	}

	@Test
	public void loginElsewhereForcesLogoutOnTheNextRefresh() throws Exception {
		ActivityController<DeviceListActivity> main = open();
		ListView orders = (ListView) main.get().findViewById(R.id.order_list);
		// Waits for the test account's three orders before the token is swapped.
		until(() -> orders.getAdapter().getCount() == 3);
		Thread.sleep(300); // the first showing's two queries share one running flag: let both end
		loginElsewhere();
		// Resuming sends a fresh order query that now carries the stale token.
		main.pause().resume();
		untilForcedLogout();
		// Confirming the dialog is what clears the login and opens the login screen.
		confirm();
		assertLoginScreenOpened(main.get());
	}
}
