/*
 * Shows each map's ExpressCompany and DeliverExpress values, with their Chinese labels, in rows of
 * receive_order_item; a null list shows no rows.
 */
package com.talretix.aftermarket.utils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.talretix.aftermarket.R;

import java.util.ArrayList;
import java.util.HashMap;

/** 返回给客户的快递单列表 */
public class ReceiveOrderAdpter extends BaseAdapter {

	private ArrayList<HashMap<String, Object>> items;
	private Context context;

	public ReceiveOrderAdpter(Context context, ArrayList<HashMap<String, Object>> items) {
		this.context = context;
		this.items = items;
	}

	@Override
	public int getCount() {
		return items == null ? 0 : items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Inflated without a parent, and reused when the list view hands back a recycled row.
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.receive_order_item, null);
		}
		// A key missing from the map prints as the text null, because string concatenation turns a
		// null value into that word.
		HashMap<String, Object> map = items.get(position);
		((TextView) convertView.findViewById(R.id.order_item_com)).setText("快递公司:" + map.get("ExpressCompany"));
		((TextView) convertView.findViewById(R.id.order_item_number)).setText("快递单号:" + map.get("DeliverExpress"));
		return convertView;
	}
}
