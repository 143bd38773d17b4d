package com.talretix.aftermarket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.net.Socket;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Starts the stand-in (stubs/server.py) fresh for each test, on the port the JVM's proxy points at. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	static final String PORT = System.getProperty("stub.port", "18090");
	private Process stub;

	@Before
	public void startStub() throws Exception {
		stub = new ProcessBuilder("python3", "stubs/server.py", "--port", PORT).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
		long deadline = System.currentTimeMillis() + 10000;
		while (true) {
			try (Socket socket = new Socket("127.0.0.1", Integer.parseInt(PORT))) {
				return;
			} catch (Exception e) {
				if (System.currentTimeMillis() > deadline) throw e;
				Thread.sleep(50);
			}
		}
	}

	@After
	public void stopStub() throws Exception {
		stub.destroy();
		stub.waitFor();
	}

	/** Runs the main looper until the condition holds (worker threads answer through it). */
	static void until(BooleanSupplier condition) throws InterruptedException {
		long deadline = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) return;
			if (System.currentTimeMillis() > deadline) fail("timed out");
			Thread.sleep(20);
		}
	}

	/**
	 * Gives the worker time to answer, checks that the rows changed no further than the list view
	 * was told (the main looper hands them on), then waits for them.
	 */
	static void rowsThroughMainLooper(ListView list, int rows) throws InterruptedException {
		Thread.sleep(1000);
		assertEquals(list.getCount(), list.getAdapter().getCount());
		until(() -> list.getAdapter().getCount() == rows);
	}

	static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	static void click(View view) {
		view.performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** Presses the confirm button (确定) of the latest dialog. */
	static void confirm() {
		click(ShadowDialog.getLatestDialog().findViewById(R.id.btn_neg));
	}

	/** Logs in through the login screen and returns the main screen it opens. */
	static DeviceListActivity login(String account, String password) throws InterruptedException {
		MainActivity main = Robolectric.setupActivity(MainActivity.class);
		type(main, R.id.edit_username, account);
		type(main, R.id.edit_password, password);
		click(main.findViewById(R.id.login));
		until(main::isFinishing);
		return Robolectric.buildActivity(DeviceListActivity.class, shadowOf(main).getNextStartedActivity())
				.setup().get();
	}
}
