/*
 * Drives the login screen against the local server started by AppTest and checks each outcome. A
 * good login stores the account, token and login type and opens the orders. A wrong password or an
 * empty field shows its own toast. No network and no server each show their own failure. A stored
 * login type of 1 skips the form.
 */
package com.talretix.aftermarket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class LoginTest extends AppTest {

	private final Context context = RuntimeEnvironment.getApplication();

	/**
	 * Returns without waiting; callers wait for the toast, whose message comes back through the
	 * main looper.
	 */
	private MainActivity tryLogin(String account, String password) {
		MainActivity main = Robolectric.setupActivity(MainActivity.class);
		type(main, R.id.edit_username, account);
		type(main, R.id.edit_password, password);
		click(main.findViewById(R.id.login));
		return main;
	}

	private void assertToast(int text) throws InterruptedException {
		// until() keeps idling the main looper, which runs loginHandler's message and so shows the
		// toast.
		until(() -> context.getString(text).equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void loginReachesOrdersOfTheAccount() throws Exception {
		DeviceListActivity activity = login("customer01", "repair2026");
		SharedPreferences info = context.getSharedPreferences("userinfo", 0);
		assertEquals("customer01", info.getString("UserAccount", ""));
		assertFalse(info.getString("UserToken", "").isEmpty());
		assertEquals(1, context.getSharedPreferences("setLonginType", 0).getInt("type", 0));
		ListView orders = (ListView) activity.findViewById(R.id.order_list);
		until(() -> orders.getAdapter().getCount() == 3);
	}

	@Test
	public void wrongPasswordShowsFailure() throws Exception {
		MainActivity main = tryLogin("customer01", "wrong");
		assertToast(R.string.loginfailed);
		assertFalse(main.isFinishing());
		assertEquals("", context.getSharedPreferences("userinfo", 0).getString("UserToken", ""));
	}

	@Test
	public void emptyFieldsShowTheirOwnToasts() throws Exception {
		tryLogin("", "repair2026");
		assertEquals(context.getString(R.string.usernamenull), ShadowToast.getTextOfLatestToast());
		tryLogin("customer01", "");
		assertEquals(context.getString(R.string.passwordnull), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void noNetworkShowsNetworkFailure() throws Exception {
		// With no active network, Function marks the request done with errorType 1, which the
		// login screen turns into code 50.
		shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		tryLogin("customer01", "repair2026");
		assertToast(R.string.loginfialedbyinternet);
	}

	@Test
	public void noAnswerShowsServerFailure() throws Exception {
		// The server is stopped before the request, so the connection fails and errorType 2
		// becomes code 51; the later @After stop finds the process already ended.
		stopStub();
		tryLogin("customer01", "repair2026");
		assertToast(R.string.server_not_respone);
	}

	@Test
	public void secondStartWithTypeOneSkipsLogin() {
		// Only the stored type is set, so the form is never shown and no request is made.
		context.getSharedPreferences("setLonginType", 0).edit().putInt("type", 1).commit();
		MainActivity main = Robolectric.setupActivity(MainActivity.class);
		assertTrue(main.isFinishing());
		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(DeviceListActivity.class.getName(), next.getComponent().getClassName());
	}
}
