/*
 * Checks the order tracking screen against the test server's data. Its send tab shows the courier
 * shipment named in the starting extras. Its receive tab shows the order's return shipments. track
 * builds the extras the orders tab passes. receive opens the screen with a known send shipment,
 * waits for the send tab's three events, then switches to the receive tab. Depending on how many
 * return shipments an order has, that tab shows a no-record message, one shipment's events, or a
 * list of shipments.
 */
package com.talretix.aftermarket;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.talretix.aftermarket.data.UrlData;

import org.junit.Test;
import org.robolectric.Robolectric;

public class TrackingTest extends AppTest {

	private static ListView list(ReceiveSendActivity a, int id) {
		return (ListView) a.findViewById(id);
	}

	/** The extras QueryFragment puts for a courier order. */
	private static Intent track(String company, String code, String number, int order) {
		// Company display name, courier code and number as strings, and the order id as an int
		// extra, matching getIntExtra reads.
		return new Intent().putExtra("expressTypeName", company).putExtra("expressName", code)
				.putExtra("expressNumber", number).putExtra("orderid", order);
	}

	/** Opens an order's tracking with 101's shipment, waits for the send tab, then opens the receive tab. */
	private static ReceiveSendActivity receive(int order) throws InterruptedException {
		// The send shipment is the same for every order passed, so the wait below always expects
		// three events.
		ReceiveSendActivity a = Robolectric.buildActivity(ReceiveSendActivity.class,
				track("顺丰", "shunfeng", "SF1000000001", order)).setup().get();
		// Lets the send tab's query finish before the receive tab starts its own.
		until(() -> list(a, R.id.express_state_list).getAdapter().getCount() == 3);
		click(a.findViewById(R.id.r_s_reveive));
		return a;
	}

	@Test
	public void sendTabListsTheOrdersEventsNewestFirst() throws Exception {
		DeviceListActivity main = login("customer01", "repair2026");
		ListView orders = (ListView) main.findViewById(R.id.order_list);
		until(() -> orders.getAdapter().getCount() == 3);
		Thread.sleep(300); // the orders tab asks twice on its first showing
		// Waits again after the pause so the row clicked below comes from the last fill.
		until(() -> orders.getAdapter().getCount() == 3);
		// Row 0's query button starts tracking for order 101 with the courier code checked below.
		click(orders.getAdapter().getView(0, null, orders).findViewById(R.id.express_query));
		Intent sent = shadowOf(main).getNextStartedActivity();
		assertEquals("shunfeng", sent.getStringExtra("expressName"));
		assertEquals(101, sent.getIntExtra("orderid", 0));
		ReceiveSendActivity a = Robolectric.buildActivity(ReceiveSendActivity.class, sent).setup().get();
		assertEquals("顺丰单号：SF1000000001", text(a, R.id.express_result_number));
		ListView events = list(a, R.id.express_state_list);
		until(() -> events.getAdapter().getCount() == 3);
		// Each item is "time\nevent", newest first.
		assertEquals("2026-11-04 09:35:00\n已签收，签收人：维修中心", events.getAdapter().getItem(0));
		assertEquals("2026-11-03 08:20:00\n上海 转运中心 已发出", events.getAdapter().getItem(1));
		assertEquals("2026-11-02 11:00:00\n深圳 已收件", events.getAdapter().getItem(2));
	}

	@Test
	public void unknownNumberShowsNoRecord() throws Exception {
		ReceiveSendActivity a = Robolectric.buildActivity(ReceiveSendActivity.class,
				track("顺丰", "shunfeng", "SF9999999999", 101)).setup().get();
		View info = a.findViewById(R.id.r_s_info);
		// The no-record text is set only once the query returns, so the test waits for the label
		// to turn visible.
		until(() -> info.getVisibility() == View.VISIBLE);
		assertEquals(a.getString(R.string.order_send_null), text(a, R.id.r_s_info));
		assertEquals(View.GONE, a.findViewById(R.id.express_state_list).getVisibility());
	}

	@Test
	public void receiveTabShowsNoneTracksOneAndListsSeveral() throws Exception {
		login("customer01", "repair2026");

		// Order 102 has no return shipment, 103 has one and 101 has two, one for each branch of
		// the receive tab.
		ReceiveSendActivity none = receive(102);
		until(() -> none.getString(R.string.order_receive_null).equals(text(none, R.id.r_s_info)));
		assertEquals(View.VISIBLE, none.findViewById(R.id.r_s_info).getVisibility());
		assertEquals(View.GONE, none.findViewById(R.id.express_state_list).getVisibility());

		ReceiveSendActivity one = receive(103);
		ListView events = list(one, R.id.express_state_list);
		// A single shipment is tracked in place: its company and number replace the header and its
		// events fill the list.
		until(() -> "中通速递单号：ZT2000000003".equals(text(one, R.id.express_result_number))
				&& events.getAdapter().getCount() == 3);
		assertEquals("2026-10-03 17:45:00\n已签收，本人签收", events.getAdapter().getItem(0));
		assertEquals("2026-10-01 09:00:00\n维修中心 已发出", events.getAdapter().getItem(2));

		ReceiveSendActivity two = receive(101);
		ListView shipments = list(two, R.id.r_s_list);
		// Two shipments are listed rather than tracked, so the event list stays hidden.
		rowsThroughMainLooper(shipments, 2);
		assertEquals(View.VISIBLE, shipments.getVisibility());
		assertEquals(View.GONE, two.findViewById(R.id.express_state_list).getVisibility());
	}

	@Test
	public void tappedReturnShipmentOpensTheCourierPage() throws Exception {
		login("customer01", "repair2026");
		ReceiveSendActivity a = receive(101);
		ListView shipments = list(a, R.id.r_s_list);
		until(() -> shipments.getVisibility() == View.VISIBLE);
		// Tapping the second shipment opens the courier web page for it instead of tracking in
		// place.
		shipments.performItemClick(shipments.getAdapter().getView(1, null, shipments), 1, 1);
		ExpressQueryActivity page = Robolectric.buildActivity(ExpressQueryActivity.class,
				shadowOf(a).getNextStartedActivity()).setup().get();
		assertEquals("圆通速递单号：YT2000000002",
				((TextView) page.findViewById(R.id.express_title)).getText().toString());
		// The page loads express_url followed by the courier code as type and the number as
		// postid.
		assertEquals(UrlData.express_url + "type=yuantong&postid=YT2000000002",
				shadowOf((WebView) page.findViewById(R.id.express_webview)).getLastLoadedUrl());
	}
}
