/*
 * Shows the delivery state of an order in two views: the outgoing shipment, whose tracking page is
 * fetched and scraped, and the incoming shipments, which are loaded from the order server. Intent
 * extras give the initial courier and tracking number, and the two buttons switch views. Each
 * network call runs on its own thread and posts its result to one of two handlers. On the main
 * thread, submitHandler fills devreceivelist and chooses which view to show, and mHandler turns
 * the scraped page text into entries in expresslist. The two handlers also share the courier
 * fields and the progress dialog.
 */
package com.talretix.aftermarket;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.talretix.aftermarket.data.UrlData;
import com.talretix.aftermarket.utils.CustomProgressDialog;
import com.talretix.aftermarket.utils.ExpressQueryAdpter;
import com.talretix.aftermarket.utils.Function;
import com.talretix.aftermarket.utils.ReceiveOrderAdpter;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;

public class ReceiveSendActivity extends Activity implements View.OnClickListener {

	/**
	 * Fields are bound in initUI; onCreate must run it before HttpRun, because mHandler writes to
	 * these views and adapters.
	 */
	private ImageView back; 
	private Button receive,send;
	private int OrderID;
    private CustomProgressDialog LoadingDlg;
    private TextView info;
	private ListView listView;
	private ReceiveOrderAdpter adpter;
	private String url;
	/**
	 * The worker in getReceiveOrder keeps polling while this flag is true, and clears it after
	 * posting its one result.
	 */
	private boolean isRun=true;
	/**
	 * Message codes for mHandler, sent by the HttpRun worker.
	 */
	static final int FINISH =  0;
    static final int WAIT   =  1;
    static final int ERROR  = -1;
	private String expressName,expressTypeName,expressNumber,expressinfo;
	private TextView contentitle,content;
	private ExpressQueryAdpter eadpter;
	private ListView expressListView;
	private ArrayList<HashMap<String, Object>> devreceivelist=new ArrayList<HashMap<String,Object>>();
	private ArrayList<String> expresslist=new ArrayList<String>();
	/**
	 * Index of the courier found in the last lookup; if a later lookup finds no match, the old
	 * value stays.
	 */
	private int position=0;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_receive_send);
		expressName  = getIntent().getExtras().getString("expressName");
		expressTypeName = getIntent().getExtras().getString("expressTypeName");
		expressNumber = getIntent().getExtras().getString("expressNumber");
		OrderID=getIntent().getExtras().getInt("orderid");
		initUI();
		HttpRun();
	}

	private void initUI() {
		back=(ImageView) this.findViewById(R.id.r_s_back);
		receive=(Button) this.findViewById(R.id.r_s_reveive);
		send=(Button) this.findViewById(R.id.r_s_send);
		info=(TextView) this.findViewById(R.id.r_s_info);
		listView=(ListView) this.findViewById(R.id.r_s_list);
		adpter=new ReceiveOrderAdpter(this,devreceivelist);
		contentitle=(TextView) this.findViewById(R.id.express_result_number);
		contentitle.setText(expressTypeName+"单号："+expressNumber);
		listView.setAdapter(adpter);
		content=(TextView) this.findViewById(R.id.express_com_number);
		expressListView=(ListView) this.findViewById(R.id.express_state_list);
		eadpter=new ExpressQueryAdpter(this,expresslist);
		expressListView.setAdapter(eadpter);
		back.setOnClickListener(this);
		receive.setOnClickListener(this);
		send.setOnClickListener(this);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent,
					View view, int position, long id) {
				String name=(String) devreceivelist.get(position).get("ExpressCompany");
				String postid=(String) devreceivelist.get(position).get("DeliverExpress");
				Intent intent=new Intent(ReceiveSendActivity.this,ExpressQueryActivity.class);
				Bundle bundle=new Bundle();
				bundle.putString("expressName", name);
				bundle.putString("expressNumber", postid);
				intent.putExtras(bundle);
				startActivity(intent);
				overridePendingTransition(R.anim.push_left_in,R.anim.push_left_out);

			}
		});

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.r_s_back:
			finish();
			break;
		case R.id.r_s_send:
			send();
			break;
		case R.id.r_s_reveive:
			receive();
			break;
		default:
			break;
		}
	}

	/**
	 * Shows the outgoing shipment and swaps the two button colours to mark it active. The extras
	 * are read again because submitHandler case 1 overwrites the courier and number fields with
	 * those of an incoming shipment.
	 */
	private void send() {
		// expresslist is cleared because mHandler prepends to it, and old entries would stay mixed in.
		expresslist.clear();
		eadpter.notifyDataSetChanged();
		expressName  = getIntent().getExtras().getString("expressName");
		expressTypeName = getIntent().getExtras().getString("expressTypeName");
		expressNumber = getIntent().getExtras().getString("expressNumber");
		receive.setBackgroundColor(getResources().getColor(R.color.r_s_receive));
		send.setBackgroundColor(getResources().getColor(R.color.r_s_send));
		info.setVisibility(View.GONE);
		listView.setVisibility(View.GONE);
		expressListView.setVisibility(View.VISIBLE);
		contentitle.setVisibility(View.VISIBLE);
		contentitle.setText(expressTypeName+"单号："+expressNumber);
		HttpRun();
	}
	
	/**
	 * Both lists are cleared because submitHandler only appends to devreceivelist, so a second
	 * load would otherwise duplicate rows.
	 */
	private void receive() {
		expresslist.clear();
		devreceivelist.clear();
		eadpter.notifyDataSetChanged();
		adpter.notifyDataSetChanged();
		receive.setBackgroundColor(getResources().getColor(R.color.r_s_send));
		send.setBackgroundColor(getResources().getColor(R.color.r_s_receive));
		contentitle.setVisibility(View.GONE);
		getReceiveOrder();
	}

	/**
	 * Builds a body such as {"OrderID":42}; returns an empty string if building the JSON fails.
	 */
	public String createJson(){
		String js="";
		JSONObject jsonObject=new JSONObject();
		try {
			jsonObject.put("OrderID", OrderID);
			js=jsonObject.toString();
		}catch (JSONException e) {
			e.printStackTrace();
		}
		return js;
	}
	/**
	 * Sends the order query with request code 19, then polls on a worker thread until Function
	 * reports completion. The JSONException caught below can only come from connectServer, because
	 * createJson catches its own.
	 */
	public void getReceiveOrder(){
		showprogressDialog(R.string.order_receive_ing);
		isRun=true;
		String url=UrlData.order_express_url;
		String content=createJson();
		try {
			final Function function=new Function(this);
			function.connectServer(url, content, 19);

			new Thread(new Runnable() {
				public void run() {
					Looper.prepare();
					while(isRun){
						function.sleep();
						if(function.get()){
							dissprogressDialog();
							// The count picks the view: 0 shipments gives 0, 1 gives 1, and 3
							// gives 2. A network error (50) or a missing server reply (51)
							// overrides the count.
							int fid=1;
							ArrayList<HashMap<String, Object>> list=function.getDevReceive();
							int length=list.size();
							System.out.println("length==================="+length);

							if(length==0){fid=0;}
							if(length==1){fid=1;}
							if(length>1){fid=2;}
							switch (function.getErrorType()) {
							case 1:
								// network error
								fid=50;
								break;
							case 2:
								// server did not respond
								fid=51;
								break;
							default:
								break;
							}
							isRun=false;
							System.out.println("fid==================>"+fid);
							submitHandler.obtainMessage(fid, list).sendToTarget();
						}
					}

				}
			}).start();
		}catch (JSONException e) {
			e.printStackTrace();

		}
	}

	/**
	 * Runs on the main thread. It appends every delivered shipment first, whatever the code, so
	 * case 1 can read index 0 and case 2 only needs a refresh.
	 */
	Handler submitHandler = new Handler()
    {
		public void handleMessage(Message msg)
        {
    		super.handleMessage(msg);
    		// The worker hands the shipments over here, so the list the adapter wraps changes only
    		// on this thread.
    		ArrayList<HashMap<String, Object>> list=(ArrayList<HashMap<String, Object>>) msg.obj;
    		for (int i = 0; i < list.size(); i++) {
    			devreceivelist.add(list.get(i));
    		}

            switch(msg.what)
            {
            	// A single shipment is tracked at once rather than listed. Its company name is
            	// looked up in R.array.date, and the entry at the same index of
            	// R.array.expressName becomes the name used in the tracking URL; for example, a
            	// match at index 3 uses value[3].
            	case 1:
            		listView.setVisibility(View.GONE);
            		expressListView.setVisibility(View.VISIBLE);
            		info.setVisibility(View.GONE);
            		expressTypeName=(String) devreceivelist.get(0).get("ExpressCompany");
            		expressNumber=(String) devreceivelist.get(0).get("DeliverExpress");
            		contentitle.setText(expressTypeName+"单号："+expressNumber);
            		contentitle.setVisibility(View.VISIBLE);
            		String []key=getResources().getStringArray(R.array.date);
            		String []value=getResources().getStringArray(R.array.expressName);
            		for (int i = 0; i < key.length; i++) {
    					String name=key[i];
    					if(expressTypeName.equals(name)){
    						position=i;
    						break;
    					}	
    				}
            		System.out.println("position============="+position);
            		expressName=value[position];
					HttpRun();
            		break;
            	// Several shipments are listed; tapping a row opens ExpressQueryActivity for that
            	// shipment's company and number.
            	case 2:
            		listView.setVisibility(View.VISIBLE);
            		expressListView.setVisibility(View.GONE);
            		info.setVisibility(View.GONE);
            		contentitle.setVisibility(View.GONE);
            		adpter.notifyDataSetChanged();
            		break;
            	case 50:
                    showToast(R.string.logoutfialedbyinternet);
                	break;
                case 51:
                	showToast(R.string.server_not_respone);
                	break;
                case 0:
                	listView.setVisibility(View.GONE);
            		expressListView.setVisibility(View.GONE);
            		info.setVisibility(View.VISIBLE);
            		info.setText(getResources().getString(R.string.order_receive_null));
            		contentitle.setVisibility(View.GONE);
            		break;
            	default:
            		break;
            }
    	}
    };
    public void showToast(int text){
		Toast.makeText(ReceiveSendActivity.this, text, Toast.LENGTH_SHORT).show();
	}

    /**
     * Each call creates a new dialog and replaces the reference, so dissprogressDialog dismisses
     * only the most recent one.
     */
    public void showprogressDialog(int text){
        LoadingDlg=new CustomProgressDialog(this,getResources().getString(text));
        LoadingDlg.setCanceledOnTouchOutside(false);
        LoadingDlg.show();
    }
    public void dissprogressDialog()
    {
        if (LoadingDlg != null)
        {
            LoadingDlg.dismiss();
        }
    }

    /**
     * The dialog is dismissed on every message, but a WAIT message then shows a fresh one.
     */
    Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			dissprogressDialog();
			switch (msg.what) {
			case FINISH:
				String info = (String) msg.obj;
				// The page text holds one of these two phrases when it has no tracking record or
				// the number is rejected.
				if(info.contains("暂无")||info.contains("单号不正确")){
					ReceiveSendActivity.this.info.setVisibility(View.VISIBLE);
					ReceiveSendActivity.this.info.setText(getResources().getString(R.string.order_send_null));
					expressListView.setVisibility(View.GONE);
				}else{
					String[] ss = info.split("\n");
					// skip the leading lines, then join the rest two by two
					for (int i = 5; i + 1 < ss.length; i++) {
						expresslist.add(0, ss[i++] + "\n" + ss[i]);
					}
					for(int i=0;i<expresslist.size();i++){
						System.out.println("expresslist============"+expresslist.get(i));
					}
					eadpter.notifyDataSetChanged();
				}

				break;
			case WAIT:
				showprogressDialog(R.string.loadding);
				break;
			case ERROR:
				Toast.makeText(ReceiveSendActivity.this, "网络错误", Toast.LENGTH_SHORT).show();
				break;
			}
		}
	};

	/**
	 * Fetches the tracking page for the current expressName and expressNumber on a new thread. It
	 * posts WAIT before the download so the dialog appears, then FINISH with the text, or ERROR on
	 * a URL or I/O failure.
	 */
	public void HttpRun(){
		new Thread(new Runnable() {
			public void run() {
				String strurl="http://wap.kuaidi100.com/wap_result.jsp?rand=20120517&id="+expressName+"&fromWeb=null&&postid="+expressNumber;
				System.out.println("strurl ============"+strurl);
				try {
					Message startMsg = new Message();
					startMsg.what = WAIT;
					mHandler.sendMessage(startMsg);
					String str=UrltoHtmlString(strurl);
				    Document doc = Jsoup.parse(str);
					Elements elems =doc.body().getElementsByTag("p");
					Object[] pArray=elems.toArray();
					String tstr = "";
					// Strips every tag, plus the &gt; and &middot; entities, from each paragraph
					// after its line breaks are turned into newlines.
					Pattern p = Pattern.compile("<.+?>|\\&gt;|\\&middot;",Pattern.DOTALL );
					// every paragraph except the last one
					for(int k=0;k<pArray.length;k++){
						if(k!=pArray.length-1){
							String tem=pArray[k].toString();
							// Matches "<br /" followed by one or more ">". Newlines come only from
							// here, because UrltoHtmlString joins the page lines without
							// separators.
							String regex="<br />+";
							Pattern pattern = Pattern.compile(regex);
							Matcher matcher = pattern.matcher(tem);
							String s = matcher.replaceAll("\n");
							System.out.println("H:" + s);

							Matcher m = p.matcher(s);
							tstr+=m.replaceAll("")+"\n";
						} else {
							break;
						}
					}
					Message msg = new Message();
					msg.what = FINISH;
					msg.obj = tstr;
					mHandler.sendMessage(msg);}
				catch (MalformedURLException e) {
					e.printStackTrace();
					Message msg = new Message();
					msg.what = ERROR;
					mHandler.sendMessage(msg);
				}catch (UnsupportedEncodingException e) {
					e.printStackTrace();
					Message msg = new Message();
					msg.what = ERROR;
					mHandler.sendMessage(msg);
				} catch (IOException e) {
					e.printStackTrace();
					Message msg = new Message();
					msg.what = ERROR;
					mHandler.sendMessage(msg);
				}

			}
		}).start();
	}
	/**
	 * Reads the whole response as UTF-8 and joins its lines with no separator. The reader is
	 * closed in finally even when a read fails.
	 */
	public String UrltoHtmlString(String strurl) throws MalformedURLException, IOException{
		String out="";
		URL url = new URL(strurl);
		InputStream is=url.openStream();
		BufferedReader br = new BufferedReader(new InputStreamReader(is,"UTF-8"));
		String tem = "";
		try {
			for(;;){
				tem=br.readLine();
				if(tem == null){
					break;
				}else{
					out+=tem;
				}
			}
		} finally {
			br.close();
		}
		System.out.println("out================="+out);
		return out;
	}
}
