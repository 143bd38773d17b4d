/*
 * Takes a courier name and waybill number from the starting intent, shows them in the title, and
 * loads a tracking page for them in a WebView with JavaScript enabled.
 */
package com.talretix.aftermarket;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.talretix.aftermarket.data.UrlData;

/** 在网页里查询一张快递单 */
public class ExpressQueryActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.aty_express_info);
		// The starting intent must carry extras; otherwise getExtras() returns null and this call
		// throws.
		String expressName = getIntent().getExtras().getString("expressName");
		String expressNumber = getIntent().getExtras().getString("expressNumber");
		((TextView) findViewById(R.id.express_title)).setText(expressName + "单号：" + expressNumber);
		findViewById(R.id.express_query_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// 公司名称在 R.array.date 里的位置，就是它在 R.array.expressName 里的代码
		String[] date = getResources().getStringArray(R.array.date);
		String[] code = getResources().getStringArray(R.array.expressName);
		// If the name matches no entry, position stays 0 and the first code is used, so the two
		// arrays must list companies in the same order.
		int position = 0;
		for (int i = 0; i < date.length; i++) {
			if (date[i].equals(expressName)) {
				position = i;
				break;
			}
		}
		WebView webView = (WebView) findViewById(R.id.express_webview);
		webView.getSettings().setJavaScriptEnabled(true);
		// Keeps link navigation inside this WebView rather than handing it to another app.
		webView.setWebViewClient(new WebViewClient());
		webView.loadUrl(UrlData.express_url + "type=" + code[position] + "&postid=" + expressNumber);
	}
}
