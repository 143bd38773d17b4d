/*
 * Builds a list of scanned device IDs, asks the server for each device's state, and shows those
 * states in a ListView. devlist holds the IDs, and list holds the maps the adapter shows.
 * submitHandler replaces list with each server reply, and deletions remove the same index from
 * both lists. Scanner results arrive in onActivityResult, are filtered against devlist, prepended,
 * and then the whole devlist is queried again through getDevState's polling thread. list_submit
 * forwards devlist to SubmitActivity only when every device has a type name. A 401 reply leads to
 * a dialog that resets a saved login flag.
 */
package com.talretix.aftermarket;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.talretix.aftermarket.data.UrlData;
import com.talretix.aftermarket.utils.DeviceListAdpter;
import com.talretix.aftermarket.utils.Function;
import com.talretix.aftermarket.utils.MyAlertDialog;
import com.talretix.lynkn.zxing.CaptureActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 提交的界面
 */
public class SubmitFragment extends Fragment implements View.OnClickListener 
{
	/**
	 * Inflated once in initUI and returned again from later onCreateView calls.
	 */
	private View layout;
	private Activity ctx;
	private Button clear,submit;
	
	private ListView listView;  
	private DeviceListAdpter adpter;
	
	private TextView save,title;
	private ImageView add;
	
	/**
	 * The adapter holds this same instance, so it is cleared and refilled in place, never
	 * reassigned.
	 */
	private ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String,Object>>();

	
	/**
	 * Index i is taken to match list's i-th map in list_submit and deleteDevice.
	 */
	private ArrayList<String> devlist=new ArrayList<String>();
	
	private boolean isRun=true;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) 
	{
		// A cached layout is detached from its old parent before it is returned, because a view
		// can have only one parent.
		if (layout == null)
		{
			initUI();
		} else 
		{
			ViewGroup parent = (ViewGroup) layout.getParent();
			if (parent != null) 
			{
				parent.removeView(layout);
			}
		}
		return layout;
	}

	public void initUI() 
	{
		ctx=getActivity();
		layout = ctx.getLayoutInflater().inflate(R.layout.submit_fragment, null);
		
		save=(TextView)layout.findViewById(R.id.main_top_save);
		title=(TextView)layout.findViewById(R.id.main_top_mid);
		add=(ImageView)layout.findViewById(R.id.main_top_right);
		
		clear=(Button)layout.findViewById(R.id.submit_clear);
		submit=(Button)layout.findViewById(R.id.submit_over);
		
		title.setText(R.string.title_dev_submib);
		add.setVisibility(View.VISIBLE);
		save.setVisibility(View.GONE);
		
		add.setOnClickListener(this);
		clear.setOnClickListener(this);
		submit.setOnClickListener(this);
		
		listView = (ListView)layout.findViewById(R.id.list);
		adpter = new DeviceListAdpter(ctx, list);  
		listView.setAdapter(adpter);  
		
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
		{
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,int position, long id)
			{
				
				deleteDialog(position);
				
				// Returning true consumes the long press.
				return true;
			}
		});
	}
	
	@Override
	public void onClick(View v) 
	{
		switch (v.getId()) 
		{
		case R.id.main_top_right:
			
			Intent intent = new Intent(ctx, CaptureActivity.class);
			 Bundle bundle=new Bundle();
	            // The scanner gets type 0 here, while SubmitActivity sends 1; onActivityResult
	            // here reads the extra "list" whatever the request code.
	            bundle.putInt("type", 0);
	            intent.putExtras(bundle);
			startActivityForResult(intent, 1);
			break;
			
		case R.id.submit_clear:
			list_clear();
			break;
			
		case R.id.submit_over:
			list_submit();
			break;

		default:
			break;
		}
	}

	//提示有设备不是本公司产品的对话框
		private void NewDialog(int num) 
		{
			MyAlertDialog myAlertDialog = new MyAlertDialog(ctx).builder()
					.setTitle("警告").setMsg("您有"+num+"个设备不是本公司的产品，请删除!")
					.setNegativeButton(getResources().getString(R.string.ok), new View.OnClickListener() 
					{
						@Override
						public void onClick(View v) 
						{
						}
					});
			myAlertDialog.show();
		}
		
	private void list_submit() 
	{
		int num = 0;// 计算不是本公司产品的设备个数
		if (devlist.size()!= 0)
		{
			
			// Counts IDs whose map is missing or has an empty TypeName. For example, with 3 IDs
			// and 2 maps where the second has an empty TypeName, num is 2 (indexes 1 and 2).
			for (int i= 0; i< devlist.size(); i++) 
			{
				// An ID that the reply has no entry or type name for is not known as the maker's.
				String typeName = i < list.size() ? (String)list.get(i).get("TypeName") : null;
				if (typeName == null || typeName.length() == 0)
				{
					num = num + 1;
				}
			}

			if (num > 0)
			{
				NewDialog(num);
				return;
			}
			
			// devlist goes out under the key "list", which SubmitActivity.initData reads.
			Intent intent = new Intent(ctx, SubmitActivity.class);
			 Bundle bundle=new Bundle();
	         bundle.putStringArrayList("list", devlist);
	         intent.putExtras(bundle);
			startActivity(intent);
			ctx.overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);

		}else
		{
			showToast(R.string.add_first);
			
		}
	}
	
		
	public void showToast(int text)
	{
		Toast.makeText(ctx, text, Toast.LENGTH_SHORT).show();
	}

	private void list_clear() 
	{
		deleteAllDialog();//清空所有的条目
	}
	
	public  String getCurrentTime()
	{
		// Current time as yyyy-MM-dd HH:mm:ss in the default time zone.
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"); 
		Date curDate = new Date(System.currentTimeMillis());// 获取当前时间
		String timenow = formatter.format(curDate);
		System.out.println("currenttime============="+timenow);
		return timenow;
	}
	
	/**
	 * 删除设备的对话框
	 */
	private void deleteDialog(final int position) 
	{
		MyAlertDialog myAlertDialog = new MyAlertDialog(ctx).builder()
				.setTitle("警告").setMsg("是否真的要删除该设备？")
				.setNegativeButton("确定", new View.OnClickListener() 
				{
					@Override
					public void onClick(View v) 
					{
						// position is the one captured when the long press happened.
						deleteDevice(position);
						
					}
				});
		myAlertDialog.setPositiveButton("取消", new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				
			}
		});
		myAlertDialog.show();
	}
	
	/**
	 * 删除所有设备的对话框
	 */
	private void deleteAllDialog() 
	{
		MyAlertDialog myAlertDialog = new MyAlertDialog(ctx).builder()
				.setTitle("警告").setMsg("是否真的要删除所有的设备？")
				.setNegativeButton("确定", new View.OnClickListener() 
				{
					@Override
					public void onClick(View v) 
					{
						// Both lists are cleared together so their indexes stay aligned; no server
						// query follows.
						list.clear();
						devlist.clear();
						adpter.notifyDataSetChanged();
						
					}
				});
		myAlertDialog.setPositiveButton("取消", new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
    			
			}
		});
		myAlertDialog.show();
	}
	
	/**
	 * 删除单个设备
	 * @param position ： 条目在列表中的位置
	 */
	private void deleteDevice(final int position)
	{
		// Removing by the same int index from both lists keeps them aligned, as long as their
		// sizes matched before.
		list.remove(position);// 删除设备的map文件
		devlist.remove(position);
		adpter.notifyDataSetChanged();
		showToast("删除设备成功");
	}
	
	//弹框显示Toast消息
	private void showToast(String text) 
	{
		 Toast toast= Toast.makeText(ctx, text, Toast.LENGTH_SHORT);
		  toast.show();
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Null data, such as when the scanner is backed out of, changes nothing.
		if (data != null)
		{
			System.out.println("=======================>b ack");
			ArrayList<String> reslut = data.getStringArrayListExtra("list");
			if (reslut != null) 
			{
				/**
				 * 如果扫码得到的二维码在列表中已经存在，就从扫码结果中去掉；
				 */
				for (int i= 0; i < devlist.size(); i++)
				{
					// j-- re-checks the element that slides into slot j after a removal. For
					// example, devlist [A] and result [A, A, B] leave result as [B].
					String update = devlist.get(i);
					for (int j= 0; j < reslut.size(); j++)
					{
						if (update.equals(reslut.get(j))) 
						{
							reslut.remove(j--);
						}
					}
				}
				
				/**
				 * 本来就存在列表中的二维码已经删除，其余的加到列表前面；
				 */
				for (int i= 0; i < reslut.size(); i++)
				{
					// Inserting each item at 0 reverses the order: result [B, C] added to devlist
					// [A] gives [C, B, A].
					devlist.add(0, reslut.get(i));
				}

				// The whole devlist is queried, not just the new IDs, because the reply replaces
				// list entirely.
				getDevState();

			}

		}

	}
	
	public  String createJson( ) 
	{

		String js = "";
		JSONObject object = new JSONObject();
		JSONArray devices = new JSONArray();
		
		try {
			// For example, devlist [X] gives {"Devices":[{"DeviceID":"X"}]}; on JSONException the
			// result stays "".
			for (int i= 0; i < devlist.size(); i++)
			{
				JSONObject item = new JSONObject();
				item.put("DeviceID", devlist.get(i));
				devices.put(item);
			}
			object.put("Devices", devices);
			js = object.toString();
			
			System.out.println("js==================" + js);

		} catch (JSONException e) 
		{
			e.printStackTrace();
		}

		return js;

	}
	
	/**
	 * 处理设备查询结果的消息
	 */
	Handler submitHandler = new Handler()  		
	{

		@Override
		public void handleMessage(Message msg) 
		{
			super.handleMessage(msg);
			// list is replaced wholesale by the server's device states here, on the thread the list
			// view reads it from, and the adapter is told for every code.
			list.clear();
			ArrayList<HashMap<String, Object>> newlist = (ArrayList<HashMap<String, Object>>) msg.obj;
			// Copied into the same instance the adapter holds, so notifyDataSetChanged picks it
			// up.
			for (int i = 0; i < newlist.size(); i++) {
				HashMap<String, Object> map_device = newlist.get(i);
				list.add(map_device);
			}
			adpter.notifyDataSetChanged();
			// Only 401 needs more; 51 (server no response) falls to default and shows nothing.
			switch (msg.what) 
			{
			case 1:
				break;
			case 401:
				createXiaxian();
				break;

			default:
				break;
			}
		}		
	};
	
	
	
	public void getDevState() {
		String content = createJson();
		isRun = true;
		String url = UrlData.devid_query_url;

		try {
			final Function function = new Function(ctx);
			function.connectServer(url, content, 21);

			new Thread(new Runnable() {
				@Override
				public void run() {
					while (isRun) {
						function.sleep();

						if (function.get()) {

							// The default is 1, and a 401 response code turns it into 401. Error
							// type 2 then overrides either to 51; error type 1 is not remapped
							// here.
							int fid = 1;
							
							ArrayList<HashMap<String, Object>> newlist = function.getDeviceState();

							if (function.getResponseCode() == 401) {
								fid = 401;
							}
							// 2：服务器无响应
							switch (function.getErrorType()) 
							{
							case 2:
								fid = 51;
								break;

							default:
								break;
							}

							// Clearing the flag ends the loop after one message.
							isRun = false;
							System.out.println("fid==================>" + fid);
							// newlist travels as msg.obj, so submitHandler gets it on the main
							// thread.
							submitHandler.obtainMessage(fid, newlist).sendToTarget();
						}
					}
				}
			}).start();
		} catch (JSONException e) 
	
		{
			e.printStackTrace();
		}
	}

	/**
	 * 在其他地方登录的提示框
	 */
	private void createXiaxian() 
	{
		MyAlertDialog myAlertDialog = new MyAlertDialog(ctx).builder()
				.setTitle("警告").setMsg("您的账号已经在别的设备登录，请返回重新登录！")
				.setNegativeButton("确定", new View.OnClickListener() 
				{
					@Override
					public void onClick(View v)
					{
						
						// Goes to MainActivity, stores the logged-out flag, and closes the
						// activity hosting this fragment.
						Intent intent = new Intent(ctx, MainActivity.class);
						startActivity(intent);
						setLonginType(0);
						ctx.finish();
						
					}
				});
		myAlertDialog.show();
	}	
	
	/**
	 *通过修改sharePreferences，来记录是否登录的状态 
	 */
	public void setLonginType(int type) 
	{
		// The file "setLonginType" holds the state under the key "type"; commit writes
		// synchronously, and its return value is ignored.
		SharedPreferences userPreferences= ctx.getSharedPreferences("setLonginType", Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor= userPreferences.edit();
		editor.putInt("type", type);
		editor.commit();
	}
}
