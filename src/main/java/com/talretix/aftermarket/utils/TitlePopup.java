/*
 * A focusable popup holding a list of ActionItem entries, each drawn as a title with its icon on
 * the left. addAction appends to the list the adapter reads, then refreshes the adapter. A tap
 * calls the listener, if one is set, with the item and its position, then closes the popup. show
 * drops the popup below the given view.
 */
package com.talretix.aftermarket.utils;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.talretix.aftermarket.R;

import java.util.ArrayList;

/** 标题栏下方弹出的菜单 */
public class TitlePopup extends PopupWindow {
	private Context context;
	private ArrayList<ActionItem> items = new ArrayList<ActionItem>();
	private OnItemOnClickListener listener;
	private BaseAdapter adapter;

	public TitlePopup(Context context, int width, int height) {
		super(LayoutInflater.from(context).inflate(R.layout.title_popup, null), width, height, true);
		this.context = context;
		// A background drawable is set so that touches outside the popup dismiss it; it is
		// transparent so the layout's own look shows through.
		setOutsideTouchable(true);
		setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		ListView listView = (ListView) getContentView().findViewById(R.id.title_list);
		adapter = new BaseAdapter() {
			@Override
			public int getCount() {
				return items.size();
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
				if (convertView == null) {
					// Uses the context field, which is assigned only after super returns. Rows are
					// built later, when the list is drawn, so the field is set by then.
					convertView = LayoutInflater.from(TitlePopup.this.context).inflate(R.layout.layout_item_pop, null);
				}
				TextView title = (TextView) convertView.findViewById(R.id.txt_title);
				title.setText(items.get(position).mTitle);
				title.setCompoundDrawablesWithIntrinsicBounds(items.get(position).mDrawable, null, null, null);
				return convertView;
			}
		};
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (listener != null) {
					listener.onItemClick(items.get(position), position);
				}
				// The popup closes on every tap, whether or not a listener is set.
				dismiss();
			}
		});
	}

	public void addAction(ActionItem action) {
		items.add(action);
		adapter.notifyDataSetChanged();
	}

	public void setItemOnClickListener(OnItemOnClickListener onItemOnClickListener) {
		listener = onItemOnClickListener;
	}

	public void show(View anchor) {
		showAsDropDown(anchor);
	}

	public interface OnItemOnClickListener {
		public void onItemClick(ActionItem item, int position);
	}
}
