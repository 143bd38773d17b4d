/*
 * Checks the orders tab reached after login against the local server. It covers the summary shown
 * in each row, deleting an order here and on the server, and the failure when the order is already
 * gone. It also covers opening the device states of an order and the tracking button of in-person
 * and courier orders.
 */
package com.talretix.aftermarket;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class OrdersTest extends AppTest {

	/**
	 * The orders list once it has this many rows. The tab queries twice on first display (creation
	 * and resume), so it waits for both answers before anyone reads the rows.
	 */
	private static ListView orders(Activity main, int rows) throws InterruptedException {
		ListView list = (ListView) main.findViewById(R.id.order_list);
		until(() -> list.getAdapter().getCount() == rows);
		Thread.sleep(300);
		until(() -> list.getAdapter().getCount() == rows);
		return list;
	}

	/** The texts of a row the adapter makes, "|" after each; gone views read "-". */
	private static String texts(View row, int... ids) {
		StringBuilder text = new StringBuilder();
		for (int id : ids) {
			TextView view = (TextView) row.findViewById(id);
			text.append(view.getVisibility() == View.GONE ? "-" : view.getText()).append('|');
		}
		return text.toString();
	}

	private static String order(ListView list, int position) {
		// Builds a fresh row with no recycled view, so it reflects the adapter's data rather than
		// what the list has on screen.
		View row = list.getAdapter().getView(position, null, list);
		// Robolectric records which resource a drawable came from, which tells the on and off
		// status icons apart; any other icon reads as ?.
		int icon = shadowOf(((ImageView) row.findViewById(R.id.order_type_icon)).getDrawable()).getCreatedFromResId();
		return texts(row, R.id.order_name, R.id.order_id, R.id.order_time, R.id.order_demo, R.id.order_type_01,
				R.id.order_type_02) + (icon == R.drawable.dev_status_on ? "on" : icon == R.drawable.dev_status_off ? "off" : "?");
	}

	private static void deleteRow(ListView list, int position) {
		// Calls the long-click listener directly, with no row view, then confirms the dialog it
		// opens.
		list.getOnItemLongClickListener().onItemLongClick(list, null, position, 0);
		confirm();
	}

	@Test
	public void listShowsOrdersWithTheirSummaries() throws Exception {
		DeviceListActivity main = login("customer01", "repair2026");
		// First checks that the rows reach the list view through the main looper, then reads them
		// once both queries have answered.
		rowsThroughMainLooper((ListView) main.findViewById(R.id.order_list), 3);
		ListView list = orders(main, 3);
		// Row 0 has some devices repaired and some broken, so it shows both counts and the off
		// icon. Rows 1 and 2 show a single summary, with the second view gone.
		assertEquals("维修单号:101|维修单别名:十一月返修|提交时间:2026-11-02 10:15:00|备注:屏幕不亮|修好个数:2|损坏个数:2|off", order(list, 0));
		assertEquals("维修单号:102|维修单别名:门店送修|提交时间:2026-10-20 14:30:00|备注:按键失灵|全部修好|-|on", order(list, 1));
		assertEquals("维修单号:103|维修单别名:充电座报修|提交时间:2026-09-08 09:00:00|备注:无法充电|全部损坏|-|off", order(list, 2));
	}

	@Test
	public void deleteRemovesOrderHereAndOnServer() throws Exception {
		ListView list = orders(login("customer01", "repair2026"), 3);
		deleteRow(list, 0);
		until(() -> "删除订单成功".equals(ShadowToast.getTextOfLatestToast()));
		// The row leaves this list as soon as success is shown.
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("维修单号:102|", texts(list.getAdapter().getView(0, null, list), R.id.order_name));
		// A new activity queries the server afresh, so finding two rows there proves the order was
		// removed on the server.
		ListView fresh = orders(Robolectric.setupActivity(DeviceListActivity.class), 2);
		assertEquals("维修单号:102|", texts(fresh.getAdapter().getView(0, null, fresh), R.id.order_name));
		assertEquals("维修单号:103|", texts(fresh.getAdapter().getView(1, null, fresh), R.id.order_name));
	}

	@Test
	public void deleteOfOrderGoneFromServerFailsAndKeepsRow() throws Exception {
		ListView list = orders(login("customer01", "repair2026"), 3);
		// A second activity deletes order 101 on the server, while list still holds the three rows
		// it loaded before.
		deleteRow(orders(Robolectric.setupActivity(DeviceListActivity.class), 3), 0);
		until(() -> "删除订单成功".equals(ShadowToast.getTextOfLatestToast()));
		deleteRow(list, 0);
		until(() -> "删除订单失败".equals(ShadowToast.getTextOfLatestToast()));
		// The failed delete leaves the stale list unchanged.
		assertEquals(3, list.getAdapter().getCount());
		assertEquals("维修单号:101|", texts(list.getAdapter().getView(0, null, list), R.id.order_name));
	}

	@Test
	public void tapShowsDeviceStatesOfTheOrder() throws Exception {
		DeviceListActivity main = login("customer01", "repair2026");
		ListView list = orders(main, 3);
		// A tap on row 0 passes its order id, 101, to the device state screen.
		list.performItemClick(null, 0, 0);
		Intent started = shadowOf(main).getNextStartedActivity();
		assertEquals(101, started.getIntExtra("orderid", 0));
		DeviceStateActivity states = Robolectric.buildActivity(DeviceStateActivity.class, started).setup().get();
		ListView devices = (ListView) states.findViewById(R.id.dev_state_list);
		rowsThroughMainLooper(devices, 4);
		assertEquals("设备编号:TX1000000012|设备状态:返修中|设备类型:TX-200 手持终端|设备批次:B2025-03|维修结果:修好|"
				+ "新设备编号:TX1000000020|是否收费:是|收费金额:120.5|备注:更换主板|",
				texts(devices.getAdapter().getView(1, null, devices), R.id.dev_state_item_id, R.id.dev_state_item_state,
						R.id.dev_state_item_type, R.id.dev_state_item_pici, R.id.dev_state_item_repair,
						R.id.dev_state_item_new_id, R.id.dev_state_item_charge, R.id.dev_state_item_charge_fee,
						R.id.dev_state_item_demo));
	}

	@Test
	public void trackButtonOfInPersonOrderToastsAndOfCourierOrderOpensTracking() throws Exception {
		DeviceListActivity main = login("customer01", "repair2026");
		ListView list = orders(main, 3);
		// Row 1 is an in-person order, so its tracking button only shows a toast; row 0 has a
		// courier waybill and opens ReceiveSendActivity with that number.
		click(list.getAdapter().getView(1, null, list).findViewById(R.id.express_query));
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.order_ziti), ShadowToast.getTextOfLatestToast());
		click(list.getAdapter().getView(0, null, list).findViewById(R.id.express_query));
		Intent started = shadowOf(main).getNextStartedActivity();
		assertEquals(ReceiveSendActivity.class.getName(), started.getComponent().getClassName());
		assertEquals("SF1000000001", started.getStringExtra("expressNumber"));
	}
}
