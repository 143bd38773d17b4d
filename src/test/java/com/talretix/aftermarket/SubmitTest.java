/*
 * Covers the submit tab, the QR scanner and the order form end to end under Robolectric. Tests
 * sign in, open the scanner through the submit tab's "+" button, and feed it QR codes drawn into
 * synthetic camera frames. Robolectric records activity results but does not deliver them, so
 * handBack passes each finished screen's result to its starter by hand. Device rows are read
 * through the list adapter's views. The order form is driven through its company picker, number
 * scanner and send button. handBack requires the source screen to be finishing, and plus pops both
 * started-intent queues so later checks start empty.
 */
package com.talretix.aftermarket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.talretix.lynkn.zxing.CaptureActivity;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSurfaceView.FakeSurfaceHolder;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

public class SubmitTest extends AppTest {

	/** A 640x480 NV21 preview frame showing the text as a QR code. */
	private static byte[] frame(String text) throws Exception {
		// The writer sizes the matrix to the requested 640x480, so code.get(x, y) is valid for
		// every pixel the loop below visits.
		BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 640, 480);
		// NV21 holds a full-size luma plane then interleaved chroma at quarter size: 307200 +
		// 153600 = 460800 bytes.
		byte[] frame = new byte[640 * 480 * 3 / 2];
		// 128 is neutral chroma, leaving a grey-scale image; the loop then overwrites the first
		// 307200 luma bytes.
		Arrays.fill(frame, (byte) 128);
		for (int y = 0; y < 480; y++)
			for (int x = 0; x < 640; x++)
				frame[y * 640 + x] = (byte) (code.get(x, y) ? 0 : 255);
		return frame;
	}

	/** Opens the scanner as started, lets its surface appear and shows the camera each code. */
	private static CaptureActivity scan(Intent intent, String... codes) throws Exception {
		// Granted before setup so the scanner may open the camera during its first lifecycle pass.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
		CaptureActivity capture = Robolectric.buildActivity(CaptureActivity.class, intent).setup().get();
		FakeSurfaceHolder holder = shadowOf((SurfaceView) capture.findViewById(R.id.preview_view)).getFakeSurfaceHolder();
		// Robolectric never creates the surface, so each registered callback is told of it by
		// hand; copying the list guards against callbacks changing it while it is walked.
		for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks()))
			callback.surfaceCreated(holder);
		// Reads the scanner's private camera field, which is only set once surfaceCreated has run.
		Camera camera = ReflectionHelpers.getField(capture, "camera");
		for (String code : codes)
			shadowOf(camera).invokePreviewCallback(frame(code));
		return capture;
	}

	/** Hands the finished screen's result back to the one that started it. */
	private static void handBack(Activity to, Intent started, Activity from) {
		assertTrue(from.isFinishing());
		// The starter's onActivityResult gets the finished screen's code and data; idling the main
		// looper then runs anything it posted before the caller asserts.
		shadowOf(to).receiveResult(started, shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Opens the submit tab and taps its "+". */
	private static IntentForResult plus(DeviceListActivity main) {
		click(main.findViewById(R.id.main_buttom_00));
		// The search starts from the device list's parent, so it finds the submit tab's top button
		// rather than another view with the same id.
		click(((View) main.findViewById(R.id.list).getParent()).findViewById(R.id.main_top_right));
		// The scanner intent sits in both Robolectric queues; popping the plain one keeps later
		// getNextStartedActivity checks, such as the assertNull ones, from seeing it.
		shadowOf(main).getNextStartedActivity();
		return shadowOf(main).getNextStartedActivityForResult();
	}

	/** Taps "+" and hands back what the scanner returns after these IDs; waits for the list. */
	private static ListView scanned(DeviceListActivity main, int rows, String... ids) throws Exception {
		Intent started = plus(main).intent;
		// The same "list" extra the scanner returns, so the camera is skipped entirely.
		Intent result = new Intent().putStringArrayListExtra("list", new ArrayList<>(Arrays.asList(ids)));
		shadowOf(main).receiveResult(started, Activity.RESULT_OK, result);
		ListView list = (ListView) main.findViewById(R.id.list);
		// Each ID is looked up on the server before its row appears, so this waits for the
		// expected row count.
		until(() -> list.getAdapter().getCount() == rows);
		return list;
	}

	private static String row(ListView list, int position) {
		// A null convertView makes the adapter inflate a fresh row, so every text comes from this
		// position's bind alone.
		View row = list.getAdapter().getView(position, null, list);
		StringBuilder text = new StringBuilder();
		for (int id : new int[] { R.id.dev_list_item_id, R.id.dev_list_item_type, R.id.dev_list_item_pici, R.id.dev_list_item_bao })
			text.append(((TextView) row.findViewById(id)).getText()).append('|');
		return text.toString();
	}

	private static void longPress(ListView list, int position) {
		// Calls the listener directly with a null view and id 0, so only the position carries
		// meaning.
		list.getOnItemLongClickListener().onItemLongClick(list, null, position, 0);
	}

	private static String dialogMessage() {
		TextView message = ShadowDialog.getLatestDialog().findViewById(R.id.txt_msg);
		// Returns "" rather than throwing when the latest dialog has no message view.
		return message == null ? "" : message.getText().toString();
	}

	private static String toast(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	/** The order form as the submit tab opens it for these IDs. */
	private static SubmitActivity form(String... ids) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), SubmitActivity.class)
				.putStringArrayListExtra("list", new ArrayList<>(Arrays.asList(ids)));
		return Robolectric.buildActivity(SubmitActivity.class, intent).setup().get();
	}

	private static void send(SubmitActivity form) {
		click(form.findViewById(R.id.express_submit));
		confirm();
	}

	@Test
	public void scannedDevicesShowWithTheirData() throws Exception {
		DeviceListActivity main = login("customer01", "repair2026");
		IntentForResult started = plus(main);
		assertEquals(CaptureActivity.class.getName(), started.intent.getComponent().getClassName());
		assertEquals(0, started.intent.getIntExtra("type", -1));
		// Four frames with one ID repeated; the header must count three devices.
		CaptureActivity capture = scan(started.intent, "TX1000000001", "TX1000000002", "ZZ0000000009", "TX1000000001");
		assertEquals("已扫描3个设备", text(capture, R.id.dev_setting_devname));
		click(capture.findViewById(R.id.network_manage_save));
		handBack(main, started.intent, capture);
		ListView list = (ListView) main.findViewById(R.id.list);
		rowsThroughMainLooper(list, 3);
		// The newest scan is listed first; an ID the server does not know has empty type, batch
		// and warranty.
		assertEquals("设备编号: ZZ0000000009|设备类型: |设备批次: ||", row(list, 0));
		assertEquals("设备编号: TX1000000002|设备类型: TX-100 手持终端|设备批次: B2018-06|保修状态：过保|", row(list, 1));
		assertEquals("设备编号: TX1000000001|设备类型: TX-200 手持终端|设备批次: B2025-08|保修状态：在保|", row(list, 2));
		// Binds a row with a warranty label, then rebinds that view for the unknown device; the
		// label must be cleared, not left over.
		View recycled = list.getAdapter().getView(1, null, list);
		list.getAdapter().getView(0, recycled, list);
		assertEquals("", ((TextView) recycled.findViewById(R.id.dev_list_item_bao)).getText().toString());
	}

	@Test
	public void devicesTheFailedQueryLeftUncheckedAreNotSent() throws Exception {
		DeviceListActivity main = login("customer01", "repair2026");
		// With the stub stopped the lookup fails and no row appears, but the ID is still held and
		// counted as not the company's product.
		stopStub();
		rowsThroughMainLooper(scanned(main, 0, "TX1000000001"), 0);
		click(main.findViewById(R.id.submit_over));
		assertTrue(dialogMessage().contains("1个设备不是本公司的产品"));
		assertNull(shadowOf(main).getNextStartedActivity());
	}

	@Test
	public void removeOneThenClearAll() throws Exception {
		DeviceListActivity main = login("customer01", "repair2026");
		ListView list = scanned(main, 2, "TX1000000001", "TX1000000002");
		// Row 0 is the newest scan, so this removes the second ID and keeps the first.
		longPress(list, 0);
		confirm();
		assertEquals(1, list.getAdapter().getCount());
		assertTrue(row(list, 0).startsWith("设备编号: TX1000000001|"));
		assertEquals("删除设备成功", ShadowToast.getTextOfLatestToast());
		click(main.findViewById(R.id.submit_over));
		// Only the remaining ID reaches the order form in its "list" extra.
		assertEquals(Arrays.asList("TX1000000001"), shadowOf(main).getNextStartedActivity().getStringArrayListExtra("list"));

		click(main.findViewById(R.id.submit_clear));
		confirm();
		assertEquals(0, list.getAdapter().getCount());
		click(main.findViewById(R.id.submit_over));
		// With the list cleared, submit only warns and opens nothing.
		assertEquals(toast(R.string.add_first), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(main).getNextStartedActivity());
	}

	@Test
	public void sendOrderWithPickedCompanyAndScannedNumber() throws Exception {
		DeviceListActivity main = login("customer01", "repair2026");
		ListView list = scanned(main, 2, "ZZ0000000009", "TX1000000001");
		click(main.findViewById(R.id.submit_over));
		// Rows are newest first, so row 1 is the unknown device; it blocks submitting until it is
		// long-pressed away below.
		assertTrue(dialogMessage().contains("1个设备不是本公司的产品"));
		assertNull(shadowOf(main).getNextStartedActivity());
		confirm();
		longPress(list, 1);
		confirm();
		click(main.findViewById(R.id.submit_over));
		SubmitActivity form = Robolectric.buildActivity(SubmitActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();

		click(form.findViewById(R.id.express_enter));
		IntentForResult pick = shadowOf(form).getNextStartedActivityForResult();
		ExpressActivity express = Robolectric.buildActivity(ExpressActivity.class, pick.intent).setup().get();
		ListView companies = (ListView) express.findViewById(R.id.country_lvcountry);
		// The company at position 4 is the one expected in the name field below.
		companies.performItemClick(null, 4, 0);
		handBack(form, pick.intent, express);
		assertEquals("中通速递", text(form, R.id.express_name));

		click(form.findViewById(R.id.weima));
		IntentForResult scanner = shadowOf(form).getNextStartedActivityForResult();
		// The scanner gets type 1 here, against 0 from the submit tab; the one code scanned comes
		// back as the courier number.
		assertEquals(1, scanner.intent.getIntExtra("type", -1));
		// The scanner is already finishing after this code, so its result can be handed back at
		// once.
		handBack(form, scanner.intent, scan(scanner.intent, "ZT2026000001"));
		assertEquals("ZT2026000001", text(form, R.id.express_number));

		type(form, R.id.order_name, "十二月返修");
		send(form);
		until(form::isFinishing);
		assertEquals(toast(R.string.submit_dev_list_sucess), ShadowToast.getTextOfLatestToast());

		// A fresh main screen reloads the orders; the new order should be the fourth row.
		DeviceListActivity again = Robolectric.setupActivity(DeviceListActivity.class);
		ListView orders = (ListView) again.findViewById(R.id.order_list);
		until(() -> orders.getAdapter().getCount() == 4);
		Thread.sleep(300); // the tab's second query (on resume) may still be refilling the rows
		// Checked again after the pause so the row read below comes from the last fill.
		until(() -> orders.getAdapter().getCount() == 4);
		View row = orders.getAdapter().getView(3, null, orders);
		assertEquals("维修单别名:十二月返修", ((TextView) row.findViewById(R.id.order_id)).getText().toString());
	}

	@Test
	public void rescanAddsOnlyNewIdsFirst() throws Exception {
		DeviceListActivity main = login("customer01", "repair2026");
		// The second scan repeats the listed ID; only the new ID is added, and above the old one.
		scanned(main, 1, "TX1000000001");
		ListView list = scanned(main, 2, "TX1000000001", "TX1000000002");
		assertTrue(row(list, 0).startsWith("设备编号: TX1000000002|"));
		assertTrue(row(list, 1).startsWith("设备编号: TX1000000001|"));
	}

	@Test
	public void emptyCourierFieldsAndUsedNumberAreRefused() throws Exception {
		login("customer01", "repair2026");
		SubmitActivity form = form("TX1000000001");
		send(form);
		assertEquals(toast(R.string.express_name_null), ShadowToast.getTextOfLatestToast());
		((TextView) form.findViewById(R.id.express_name)).setText("顺丰");
		send(form);
		assertEquals(toast(R.string.express_number_null), ShadowToast.getTextOfLatestToast());
		type(form, R.id.express_number, "SF1000000001");
		send(form);
		// The server refuses a courier number that is already in use; the dialog shows and the
		// form stays open.
		until(() -> "该快递单已经存在，请换一个!".equals(dialogMessage()));
		assertFalse(form.isFinishing());
	}

	@Test
	public void inPersonHidesCourierRowsAndSendsWithoutThem() throws Exception {
		login("customer01", "repair2026");
		SubmitActivity form = form("TX1000000001");
		// In-person delivery hides the company and number rows, and sending succeeds with both
		// empty.
		click(form.findViewById(R.id.express_type_1));
		assertEquals(View.GONE, form.findViewById(R.id.express_enter).getVisibility());
		assertEquals(View.GONE, form.findViewById(R.id.express_number_a).getVisibility());
		send(form);
		until(form::isFinishing);
		assertEquals(toast(R.string.submit_dev_list_sucess), ShadowToast.getTextOfLatestToast());
	}
}
