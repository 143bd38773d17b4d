/*
 * A list adapter that binds each HashMap in items to one device-status row. getView inflates a row
 * only when no recycled view is given, caches its TextViews in a ViewHolder stored as the view's
 * tag, and puts that holder in the shared holder field; initData then reads that field, so it must
 * run right after getView has set it. Numeric state, repair and charge codes are turned into
 * labels by the three switch methods, and an unknown code yields null, which concatenation prints
 * as "null".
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

public class DeviceAdpter extends BaseAdapter {

    /**
     * Replaced by the constructor argument, which may be null; getCount treats null as an empty
     * list.
     */
    private ArrayList<HashMap<String, Object>> items = new ArrayList<HashMap<String, Object>>();
    private Context context;
	private LayoutInflater layoutInflater;
	/**
	 * Overwritten by each initData call, so it only holds the row bound last.
	 */
	HashMap<String, Object> map=new HashMap<String,Object>();
	/**
	 * Valid only between its assignment in getView and the initData call that follows.
	 */
	ViewHolder holder = null;
	
	public DeviceAdpter(Context context, ArrayList<HashMap<String, Object>> items) {
		this.context = context;
		this.items = items;
	    layoutInflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		
		if(items == null) {
			return 0;
		}
		else {
			System.out.println("size============="+ items.size());
			return items.size();
		}	
	}

	@Override
	public Object getItem(int position) {

		// Gives back the position boxed as an Integer, not the row's map.
		return position;
	}

	@Override
	public long getItemId(int position) {
		
		// Every row reports id 0.
		return 0;
	}
	
	public class ViewHolder{
		
		public TextView dev_id;
		public TextView dev_state;
		public TextView dev_repair;
		public TextView dev_new_id;
		public TextView dev_charge;
		public TextView dev_charge_fee;
		public TextView dev_demo;
		public TextView dev_type;
		public TextView dev_pici;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		if (convertView == null) {
			
			holder = new ViewHolder();
			// With a null root the row layout's own root layout parameters are not applied against
			// the parent.
			convertView = LayoutInflater.from(context).inflate(R.layout.activity_dev_state_item, null);
			
            holder.dev_id = (TextView) convertView.findViewById(R.id.dev_state_item_id); 
            holder.dev_state = (TextView) convertView.findViewById(R.id.dev_state_item_state); 
            holder.dev_repair = (TextView) convertView.findViewById(R.id.dev_state_item_repair); 
            holder.dev_new_id = (TextView) convertView.findViewById(R.id.dev_state_item_new_id); 
            holder.dev_charge = (TextView) convertView.findViewById(R.id.dev_state_item_charge);
            holder.dev_charge_fee = (TextView) convertView.findViewById(R.id.dev_state_item_charge_fee);       
            holder.dev_demo = (TextView) convertView.findViewById(R.id.dev_state_item_demo);
            holder.dev_type = (TextView) convertView.findViewById(R.id.dev_state_item_type);
            holder.dev_pici = (TextView) convertView.findViewById(R.id.dev_state_item_pici);
            
            // The tag lets a recycled view hand back its holder below without new findViewById
            // lookups.
            convertView.setTag(holder);
            
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		initData(position);
		
		return convertView;
	}

	public void initData(int position){

		System.out.println("start input data");
		
		map = items.get(position);
        holder.dev_id.setText("设备编号:" + map.get("DeviceID"));  
        // Each code must be stored as an Integer: a missing key throws NullPointerException on
        // unboxing and another type throws ClassCastException.
        holder.dev_state.setText("设备状态:" + getDevState((int)map.get("DeviceState"))); 
        holder.dev_type.setText("设备类型:" + map.get("TypeName"));
        holder.dev_pici.setText("设备批次:" + map.get("DeviceBatch"));
        holder.dev_repair.setText("维修结果:" + getRepairState((int)map.get("RepairResult")));  
        holder.dev_new_id.setText("新设备编号:" + map.get("ReplaceID")); 
        holder.dev_charge.setText("是否收费:" + getCharge((int)map.get("Charges"))); 
        holder.dev_charge_fee.setText("收费金额:" + map.get("RepairFees"));
        holder.dev_demo.setText("备注:" + map.get("Demo"));
	}
	
	public String getDevState(int devstate){
		
		String result;
		
		// For example 2 gives 返修中, while 6 or -1 falls to the default and gives null.
		switch(devstate){
		
		case 0:
			result = "已发货";
			break;
		case 1:
			result = "已收货";
			break;
		case 2:
			result = "返修中";
			break;
		case 3:
			result = "报废";
			break;
		case 4:
			result = "已发货返回";
			break;
		case 5:
			result = "返回已收货";
			break;
		default:
			result = null;
			break;
		}	
		
		return result;	
	}
	
	public String getRepairState(int repairResult){
		
		String result;
		
		// Code 3 gives 报废, the same label getDevState uses for device state 3.
		switch(repairResult){
		
		case 0:
			result = "未知";
			break;
		case 1:
			result = "良品";
			break;
		case 2:
			result = "修好";
			break;
		case 3:
			result = "报废";
			break;
		default:
			result = null;
			break;
		}	
		
		return result;	
	}
	
	public String getCharge(int charges){
		
		String result;
		
		// Only 0 and 1 have labels; any other value gives null.
		switch(charges){
		
		case 0:
			result = "否";
			break;
		case 1:
			result = "是";
			break;
		default:
			result = null;
			break;
		}	
		
		return result;	
	}

}
