/*
 * A list adapter for device rows showing id, type, batch and a warranty status. getView inflates
 * or reuses a row, keeps its TextViews in a ViewHolder stored as the tag and in the shared holder
 * field, then initData fills them for the position. The warranty text comes from comparing the
 * row's WarrantyExpire string with the current time, which getCurrentTime formats in the same
 * yyyy-MM-dd HH:mm:ss pattern that overProtect parses.
 */
package com.talretix.aftermarket.utils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.talretix.aftermarket.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class DeviceListAdpter extends BaseAdapter {

	private ArrayList<HashMap<String, Object>> items = null;
	private Context context;
	private LayoutInflater layoutInflater;
	HashMap<String, Object> map=new HashMap<String,Object>();
	/**
	 * Shared between getView and initData; initData relies on getView having set it for the same
	 * row.
	 */
	ViewHolder holder = null;
	
	public DeviceListAdpter(Context context, ArrayList<HashMap<String, Object>> items) {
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
		
		public TextView dev_id;
		public TextView dev_type;
		public TextView dev_pici;
		public TextView dev_bao;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		if (convertView == null) {
			
			holder = new ViewHolder();
			// The device list rows use the activity_alarm_list layout.
			convertView = LayoutInflater.from(context).inflate(R.layout.activity_alarm_list, null);
			
            holder.dev_id = (TextView) convertView.findViewById(R.id.dev_list_item_id);

            holder.dev_type = (TextView) convertView.findViewById(R.id.dev_list_item_type);           
            holder.dev_pici = (TextView) convertView.findViewById(R.id.dev_list_item_pici);
            holder.dev_bao = (TextView) convertView.findViewById(R.id.dev_list_item_bao);
            
            convertView.setTag(holder);           
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		initData(position);	
		return convertView;
	}
	
	public void initData(int position){
		
		holder.dev_id.setText("设备编号: " + items.get(position).get("DeviceID"));  
        holder.dev_type.setText("设备类型: " + items.get(position).get("TypeName"));
        holder.dev_pici.setText("设备批次: " + items.get(position).get("DeviceBatch"));
        
        // The value must be a String, since the cast throws ClassCastException otherwise; an empty
        // string leaves the status blank.
        String WarrantyExpire = (String)items.get(position).get("WarrantyExpire"); 
        // Formatting now with the expiry's own pattern lets overProtect parse both strings the
        // same way.
        String cureentTime  = getCurrentTime();
        
        System.out.println("dlist WarrantyExpire===============" + WarrantyExpire);
        System.out.println("dlist cureentTime===============" + cureentTime);
        
        if(WarrantyExpire.length() !=0 ){
        	
        	boolean protect = overProtect(WarrantyExpire, cureentTime);
        	if(protect)
        		holder.dev_bao.setText("保修状态：在保");   
        	else
        		holder.dev_bao.setText("保修状态：过保");   
        }else{
        	// A recycled row keeps the text of the row it showed before.
        	holder.dev_bao.setText("");
        }
	}

	public String getCurrentTime() {
		
		// A new formatter on each call, using the device's default time zone.
		SimpleDateFormat sDateFormat    =   new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");  
	    String date    =   sDateFormat.format(new    Date());
	    return date;
	}
	
	/**
	 * True when overtime is at or after time, and also when either string fails to parse.
	 */
	public boolean overProtect(String overtime, String time){ 

		boolean result = true;
		
		DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"); 
       
       try {
			Date overDate = df.parse(overtime);   //保修到期时间
			Date nowDate = df.parse(time);       //当前时间
			
			// For example an expiry 1 second before now gives diff -1000, so false; an expiry
			// equal to now gives 0 and counts as in warranty.
			long diff = overDate.getTime() - nowDate.getTime();
			
			if(diff<0)  //已过保
				result = false;
			else
				result = true;     
			
		} catch (Exception e) {
			// A string that does not match the pattern counts as in warranty rather than expired.
			result = true;
		}

		return result;
    } 
}
