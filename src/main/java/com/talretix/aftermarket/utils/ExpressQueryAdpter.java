/*
 * Adapts a list of strings to rows of layout_express_query_item, putting each whole string into
 * the row's time view.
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

/** 快递跟踪记录：每条是时间和内容两行 */
public class ExpressQueryAdpter extends BaseAdapter {

	private ArrayList<String> items;
	private Context context;

	public ExpressQueryAdpter(Context context, ArrayList<String> items) {
		this.context = context;
		this.items = items;
	}

	@Override
	public int getCount() {
		// A null list counts as empty, so the list view asks for no rows.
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
		// Reuses a recycled row when one is given; only the text is reset for each position.
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.layout_express_query_item, null);
		}
		((TextView) convertView.findViewById(R.id.time)).setText(items.get(position));
		return convertView;
	}
}
