/*
 * A list adapter for repair-order rows, each built from one HashMap in items. initData adds the
 * type2 and type3 counts into good and the type1 and type4 counts into bad, and these pick the
 * summary text, which summary views are shown and the status icon. Each row's button routes a tap
 * to the listener given through setListener: DeliverMode 1 calls noquery, any other value calls
 * query with the express company, tracking number, order id and position. The holder, map, good
 * and bad fields are shared and overwritten on every bind, so they only describe the row bound
 * last.
 */
package com.talretix.aftermarket.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.talretix.aftermarket.QueryFragment;
import com.talretix.aftermarket.R;

import java.util.ArrayList;
import java.util.HashMap;

public class OrderAdpter extends BaseAdapter {

	/**
	 * A tap on any row's button calls through this, so setListener must run before the user can
	 * tap.
	 */
	private QueryFragment.expressQuery eQuery;
    /**
     * Sums for the row bound last, recomputed by each initData call.
     */
    private int good;
    private int bad;
    
    public void setListener(QueryFragment.expressQuery eQuery){
    	this.eQuery = eQuery;
    }
    
    private ArrayList<HashMap<String, Object>> items = new ArrayList<HashMap<String, Object>>();
    private Context context;
	private LayoutInflater layoutInflater;
	HashMap<String,Object> map= new HashMap<String,Object>();
	
	/**
	 * Set by getView and then read by initData for the same row.
	 */
	ViewHolder holder = null;
	
	public OrderAdpter(Context context, ArrayList<HashMap<String, Object>> items) {
		this.context = context;
		this.items = items;
	    layoutInflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		
		if(items == null) 
			return 0;
		else
			
			return items.size();	
	}

	@Override
	public Object getItem(int position) {

		// Gives back the position boxed as an Integer, not the row's map.
		return position;
	}

	@Override
	public long getItemId(int position) {
		
		return 0;
	}
	
	public class ViewHolder{
		
		public TextView order_id;
		public TextView order_name;
		public TextView order_type_01;
		public TextView order_type_02;
		public TextView order_type_03;
		public TextView order_type_04;
		public TextView order_time;
		public TextView order_demo;
		public Button order_genzong;
		public ImageView order_state;
	}
	
	@SuppressLint("InflateParams")
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		
		// A new listener for each bind captures this call's position, so a recycled row acts for
		// the order it now shows.
		View.OnClickListener listener = new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				
				// The values are read from items at tap time, and each cast needs a stored value
				// of the matching type.
				if(((int)items.get(position).get("DeliverMode") == 1))
					eQuery.noquery();
				else
					eQuery.query((String) items.get(position).get("ExpressCompany"), (String) items.get(position).get("DeliverExpress"),
								 (int) items.get(position).get("OrderID"), position);
			}
		};
		
		if (convertView == null) {
			
			holder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(R.layout.orderlist_item, null);
			
			holder.order_id = (TextView) convertView.findViewById(R.id.order_id); 
			holder.order_name = (TextView) convertView.findViewById(R.id.order_name); 
			holder.order_type_01 = (TextView) convertView.findViewById(R.id.order_type_01); 
			holder.order_type_02 = (TextView) convertView.findViewById(R.id.order_type_02); 
			holder.order_time = (TextView) convertView.findViewById(R.id.order_time); 
			holder.order_demo = (TextView) convertView.findViewById(R.id.order_demo);	
			holder.order_genzong = (Button)convertView.findViewById(R.id.express_query);
			holder.order_state = (ImageView)convertView.findViewById(R.id.order_type_icon);
			
            convertView.setTag(holder);	 
            
		} else {
			holder = (ViewHolder) convertView.getTag();
		}	
		
		// Set again on every bind, replacing the listener left from the row's previous position.
		holder.order_genzong.setOnClickListener(listener);
		
		initData(position);
		
		return convertView;
	}

	public void initData(int position){
		
		map = items.get(position);
				
		// All four counts must be stored as Integers; a missing key throws NullPointerException on
		// unboxing.
		int type2 = (int)map.get("type2");
		int type3 = (int)map.get("type3");
		// For example type2 3 and type3 1 give good 4; with type1 and type4 both 0, bad is 0 and
		// the row reads 全部修好.
		good = type2 + type3;
		
		int type1 = (int)map.get("type1");
		int type4 = (int)map.get("type4");
		bad = type1 + type4;
		
		
		holder.order_name.setText("维修单号:" + map.get("OrderID"));
		holder.order_id.setText("维修单别名:" + map.get("OrderName"));
		holder.order_time.setText("提交时间:" + map.get("DeliverTime"));	
		holder.order_demo.setText("备注:" + map.get("Demo"));	
		// Reset to the off icon first so a recycled row does not keep the on icon; only the
		// all-good branch turns it on.
		holder.order_state.setImageResource(R.drawable.dev_status_off);
		
		// Bad is tested before good, so an order whose four counts are all zero reads 全部修好.
		if(bad == 0){

			holder.order_type_01.setVisibility(View.VISIBLE);
			// The second summary view is hidden whenever one label covers the whole order.
			holder.order_type_02.setVisibility(View.GONE);

			holder.order_type_01.setText("全部修好");	
			holder.order_state.setImageResource(R.drawable.dev_status_on);

		}
		else if(good == 0){
			
			holder.order_type_01.setVisibility(View.VISIBLE);
			holder.order_type_02.setVisibility(View.GONE);
			
			holder.order_type_01.setText("全部损坏");
		}
		else{

			// Mixed case, for example good 2 and bad 1, shows both counts in two views.
			holder.order_type_01.setVisibility(View.VISIBLE);
			holder.order_type_02.setVisibility(View.VISIBLE);
			
			holder.order_type_01.setText("修好个数:" + good);		
			holder.order_type_02.setText("损坏个数:" + bad);
			
		}
	}
	
}
