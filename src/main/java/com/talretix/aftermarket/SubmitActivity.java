/*
 * Collects delivery details for the device IDs passed in the launching intent, asks the user to
 * confirm, and then posts them as JSON to a server endpoint. The form values move from the views
 * into the String fields, either through gudeData or through the mode-1 branch of the confirm
 * dialog. createJson reads those fields, so they must be set before submit runs. submit starts a
 * Function request and a background thread that polls it until it is done. The thread then hands a
 * code to submitHandler, which shows a toast, closes the screen or opens the checkSubmit dialog.
 */
package com.talretix.aftermarket;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.talretix.aftermarket.data.UrlData;
import com.talretix.aftermarket.utils.Base64;
import com.talretix.aftermarket.utils.CustomProgressDialog;
import com.talretix.aftermarket.utils.Function;
import com.talretix.aftermarket.utils.MyAlertDialog;
import com.talretix.lynkn.zxing.CaptureActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SubmitActivity extends Activity implements RadioGroup.OnCheckedChangeListener, View.OnClickListener 
{
	private TextView editexpressCompany;
	private EditText editexpressNumber,editOrderName;
	private EditText editDemo;
	private LinearLayout submit,expressNumber,express;
	private RadioGroup group;
	private RadioButton radioButton01,radioButton02;
	private ImageView back,erweima;
	
	/**
	 * Filled from the views just before submit, and read only by createJson.
	 */
	private String OrderName,DeliverExpress,ExpressCompany,Demo;
	/**
	 * 0 means company and number are shown and required; 1 hides both rows and skips the check.
	 * The value is sent as-is in the DeliverMode key.
	 */
	private int DeliverMode=0;
	/**
	 * Loop flag for the polling thread: submit sets it to true, and the thread clears it after
	 * posting its one message.
	 */
	private boolean isRun=true;
	private CustomProgressDialog LoadingDlg;
	
	/**
	 * Stays empty unless the intent carries extras; each entry becomes one object in the Devices
	 * array.
	 */
	private ArrayList<String> list=new ArrayList<String>();

	//接收消息handle
	Handler submitHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);
			
			// Codes come from the polling thread in submit. They are the server's submit result,
			// or 50 or 51 put in place of it on a network error or no response.
			switch (msg.what) 
			{
			case 1:
				showToast(R.string.submit_dev_list_sucess);
				// The screen closes only on success; on the other codes the form stays filled in
				// for another try.
				finish();
				break;
			case -1:
				showToast(R.string.submit_dev_list_failed);
				
				break;
				
			case -2:
				checkSubmit();
				break;
				
			case 50:
				showToast(R.string.order_no_net);

				break;
				
			case 51:
				showToast(R.string.server_not_respone);
				
				break;

			default:
				
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_submit);
		initUI();
		
		initData();
		
	}
	/**
	 * 检查输入的快递数据是否为空
	 * @return
	 */
	private boolean gudeData() 
	{
		boolean isData=false;
		ExpressCompany=editexpressCompany.getText().toString();
		DeliverExpress=editexpressNumber.getText().toString();
		Demo=editDemo.getText().toString();
		
		OrderName=editOrderName.getText().toString();
		// The default order name is set before validation, so it is filled in even when the check
		// fails.
		if (TextUtils.isEmpty(OrderName)) 
		{
			OrderName=getCureentTime();
		}
		
		// Company is checked before number, so only the first missing field gets a toast.
		if (TextUtils.isEmpty(ExpressCompany)) 
		{
			showToast(R.string.express_name_null);
			
		}else if (TextUtils.isEmpty(DeliverExpress)) 
		{
			showToast(R.string.express_number_null);
			
		}else
		{
			isData=true;
		}
		return isData;
	}
	
	
	private void initData() 
	{
		if (this.getIntent().getExtras()!=null) 
		{
			Bundle bundle=this.getIntent().getExtras();
			// Replaces the empty default list with the IDs sent by the caller.
			list=bundle.getStringArrayList("list");
			
			System.out.println("list size ==========="+list.size());
		}
	}

	// 初始化ui
	private void initUI()
	{
		editexpressCompany = (TextView)findViewById(R.id.express_name);
		editexpressNumber = (EditText)findViewById(R.id.express_number);
		editOrderName=(EditText)findViewById(R.id.order_name);
		express=(LinearLayout)findViewById(R.id.express_enter);
		expressNumber=(LinearLayout)findViewById(R.id.express_number_a);
		editDemo=(EditText)findViewById(R.id.express_demo);
		group=(RadioGroup)findViewById(R.id.express_type);
		radioButton01=(RadioButton)findViewById(R.id.express_type_0);
		radioButton02=(RadioButton)findViewById(R.id.express_type_1);
		submit=(LinearLayout)findViewById(R.id.express_submit);
		back=(ImageView)findViewById(R.id.submit_page_back);
        erweima=(ImageView)findViewById(R.id.weima);
        erweima.setOnClickListener(this);
		group.setOnCheckedChangeListener(this);
		submit.setOnClickListener(this);
		back.setOnClickListener(this);
		express.setOnClickListener(this);
	}
	/**
	 * 处理radioButton点击事件出发事件
	 */
	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId)
	{
		switch (checkedId)
		{
		 case R.id.express_type_0:
			 // Mode 0 shows the company and number rows again, so gudeData will require them.
			 DeliverMode=0;
			 express.setVisibility(View.VISIBLE);
			 expressNumber.setVisibility(View.VISIBLE);
			 break;

		 case R.id.express_type_1:
			 DeliverMode=1;
			 // In mode 1 the rows are hidden, but their current text is still read and sent.
			 express.setVisibility(View.GONE);
			 expressNumber.setVisibility(View.GONE);
			 
			 break;
		default:
			break;
		}
	}

	@Override
	public void onClick(View v) 
	{
		switch (v.getId()) 
		{
		case R.id.submit_page_back:
			finish();
			break;
		case R.id.express_enter:
			Intent expressIntent = new Intent(SubmitActivity.this, ExpressActivity.class);
			// Request code 3 makes onActivityResult put the returned text into the company field.
			startActivityForResult(expressIntent, 3);
			break;
		case R.id.weima:
			Intent intent = new Intent(this, CaptureActivity.class);
			Bundle bundle=new Bundle();
            bundle.putInt("type", 1);
            intent.putExtras(bundle);
			// Any request code other than 3 puts the returned result into the number field.
			startActivityForResult(intent, 2);
			break;
		case R.id.express_submit:
			submitDialog();//弹框
			break;

		default:
			break;
		}

	}
	/**
	 * 提示提交数据的dialog
	 */
	public void submitDialog() 
	{
		MyAlertDialog myAlertDialog = new MyAlertDialog(this)
				.builder()
				.setTitle("提示")
				.setMsg("是否要将维修表单提交到服务器？")
				.setNegativeButton("确定", new View.OnClickListener()
				{
					@Override
					public void onClick(View v) 
					{
						if (DeliverMode==0) 
						{
							if (gudeData()) 
							{
								submit();
							}
							
						}else 
						{
							// This repeats gudeData's reads without its empty checks, because mode
							// 1 needs no company or number.
							ExpressCompany=editexpressCompany.getText().toString();
							DeliverExpress=editexpressNumber.getText().toString();
							Demo=editDemo.getText().toString();
							
							OrderName=editOrderName.getText().toString();
							if (TextUtils.isEmpty(OrderName)) 
							{
								OrderName=getCureentTime();
							}
							
							submit();
						}
						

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
	 * 提交数据
	 */
	public void submit() 
	{
		
		// The dialog shows before the request starts; the polling thread dismisses it once a
		// result is in.
		showprogressDialog(R.string.express_submiting);
		isRun=true;
		
		String url = UrlData.dev_list_url;
		// Built from the fields that the confirm handler has just filled.
		String content = createJson(list);
		System.out.println("content====================="+content);
		
		try
		{
			final Function function = new Function(SubmitActivity.this);
			function.connectServer(url, content, 15);

			new Thread(new Runnable()
			{
				@Override
				public void run() 
				{
					while (isRun) 
					{
						function.sleep();
						
						if (function.get()) 
						{
							dissprogressDialog();
							// The error type overrides the server result: 1 becomes 50 and 2
							// becomes 51; any other type keeps getSubmit's value.
							int fid=function.getSubmit();
							
							// 1：网络错误，2：服务器无响应
							switch (function.getErrorType()) 
							{
							case 1:
								fid=50;
								break;
								
							case 2:
								fid=51;
								break;
			
							default:
								break;
							}
							// Clearing the flag ends the loop, so exactly one message is sent for
							// each submit.
							isRun=false;
							System.out.println("fid==================>"+fid);
							submitHandler.sendEmptyMessage(fid);
						}
					}
				}
			}).start();
		}catch (JSONException e)
		{
			e.printStackTrace();
		}
	}
	
	//弹出Toast消息
	public void showToast(int text) 
	{
		Toast.makeText(SubmitActivity.this, text, Toast.LENGTH_SHORT).show();
	}
	
	//显示进度条
	public void showprogressDialog(int text)
	{
		// Each call builds a new dialog and overwrites the reference that dissprogressDialog
		// dismisses.
		LoadingDlg = new CustomProgressDialog(SubmitActivity.this, getResources().getString(text)); 
		LoadingDlg.setCanceledOnTouchOutside(false);
		LoadingDlg.show(); 
	}
	
	//停止进度条
	public void dissprogressDialog()
	{
		if (LoadingDlg !=null) 
		{
			LoadingDlg.dismiss();
		}
	}
	
	public String createJson(ArrayList<String> list) 
	{

		JSONObject object = new JSONObject();
		JSONArray devices = new JSONArray();
		
		String js = null;
		
		
		
		try {
			
			// Free-text fields are Base64 of their platform-default-charset bytes, while
			// DeliverExpress is sent as plain text. For example, the list ["A","B"] gives Devices
			// [{"DeviceID":"A"},{"DeviceID":"B"}].
			object.put("OrderName", Base64.encode(OrderName.getBytes()));
			object.put("DeliverMode", DeliverMode);
			object.put("DeliverExpress", DeliverExpress);
			object.put("ExpressCompany", Base64.encode(ExpressCompany.getBytes()));
			object.put("Demo", Base64.encode(Demo.getBytes()));
	
		
			int size=list.size();// 将数据转化为对应的数据格式
			for (int i= 0; i< size; i++)
			{
				String devid = list.get(i);
				JSONObject item = new JSONObject();
				item.put("DeviceID", devid);
				devices.put(item);
			}
			object.put("Devices", devices);
			
			js = object.toString();
			System.out.println("devid============="+js);
			
		} catch (JSONException e) 
		{
			e.printStackTrace();
		}

		// Stays null if any put throws JSONException.
		return js;

	}

	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		super.onActivityResult(requestCode, resultCode, data);
		
		System.out.println("requestCode=================="+requestCode);
		// Both the request-3 result and the scanner result come in the extra "result"; a null data
		// intent leaves the field unchanged.
		if (requestCode==3) 
		{
			if (data != null)
			{
				String result = data.getStringExtra("result");
				editexpressCompany.setText(result);
			}
		}
		else
		{
			if (data != null)
			{
				String number=data.getStringExtra("result");
				editexpressNumber.setText(number);
			}
		}
		
	}

	public void checkSubmit()
	{
		MyAlertDialog myAlertDialog = new MyAlertDialog(this)
				.builder()
				.setMsg("该快递单已经存在，请换一个!")
				.setNegativeButton("确定", new View.OnClickListener()
				{
					@Override
					public void onClick(View v) 
					{
					
						
					}
				});
		// The dialog can also be dismissed with back, since its only button does nothing.
		myAlertDialog.setCancelable(true);
		myAlertDialog.show();
		
	}
	
	public  String getCureentTime()
	{
		// Gives the date as yyyy-MM-dd in the default time zone, followed by a fixed suffix; used
		// as the order name when none is typed.
		SimpleDateFormat s=new SimpleDateFormat("yyyy-MM-dd");
		String date=s.format(new Date())+"的维修单";
		System.out.println("date============"+date);
		return date;
	}

}
