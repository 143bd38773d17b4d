/*
 * Shows the courier companies from ExpressData in a list and, when one is tapped, returns its name
 * to the calling activity as the "result" extra with RESULT_OK, then closes.
 */
package com.talretix.aftermarket;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.talretix.aftermarket.data.ExpressData;

import java.util.ArrayList;
import java.util.HashMap;

/** 选择快递公司，把选中的名称返回给 SubmitActivity */
public class ExpressActivity extends Activity {
	/**
	 * Loaded once when the activity object is built; the adapter and the click handler read the
	 * same list, so a tapped row's position indexes it directly.
	 */
	private ArrayList<HashMap<String, Object>> list = ExpressData.getData();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_express);
		ListView listView = (ListView) findViewById(R.id.country_lvcountry);
		listView.setAdapter(new SimpleAdapter(this, list, R.layout.activity_express_item,
				new String[] { "name" }, new int[] { R.id.express_item_id }));
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent();
				intent.putExtra("result", (String) list.get(position).get("name"));
				setResult(RESULT_OK, intent);
				finish();
			}
		});
	}
}
