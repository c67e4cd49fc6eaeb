/*
 * Shows the privacy policy HTML bundled in the app assets inside a WebView. The default locale
 * decides which page loads: simplified Chinese, traditional Chinese or English. An int extra under
 * GO_KEY equal to 1 changes the title bar's left label to the back text. The back key first steps
 * through the WebView history, and onDestroy tears the WebView down.
 */
package com.Zenvevia.GodoxPhoto.activitys.setting;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.Zenvevia.GodoxPhoto.R;
import com.Zenvevia.GodoxPhoto.activitys.base.BaseActivity;
import com.Zenvevia.GodoxPhoto.widgets.CommonHead;

import java.util.Locale;

import org.xutils.view.annotation.ContentView;

/**
 * 隐私政策
 */
@ContentView(R.layout.activity_privacy_policy)//绑定布局文件
public class PrivacyPolicyActivity extends BaseActivity {

	private WebView mWebview;//webview
	private WebSettings mWebSettings;//webview设置
	private CommonHead titlebar;//自定义标题控件

	private static final String URL_ZH = "file:///android_asset/privacy_policy/privacy_policy_zh.html";//中文
	private static final String URL_EN = "file:///android_asset/privacy_policy/privacy_policy_en.html";//英文
	private static final String URL_TW = "file:///android_asset/privacy_policy/privacy_policy_tw.html";//繁体中文
	public static final String GO_KEY = "GO_KEY";//跳转标识
	/**
	 * Read from the GO_KEY extra, defaulting to 0.
	 */
	private int goKey=0;//判断从哪个页面来的


	@Override//自带的方法
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//自定义标题
		titlebar = (CommonHead) findViewById(R.id.titlebar);
		//获取webview控件
		mWebview = (WebView) findViewById(R.id.webView1);
		//获取webview设置控件
		mWebSettings = mWebview.getSettings();
		//获取上一个界面值
		goKey = getIntent().getIntExtra(GO_KEY,0);
		// Only the value 1 is acted on; 0 or any other value keeps the layout's default left
		// title.
		if(goKey==1){
			titlebar.setLeftTitle(getResources().getString(R.string.str_back));
		}
		//获取地区
		String systemLanguage = Locale.getDefault().toString();
		String url=null;
		// Locale strings look like "zh_CN", "zh_TW" or "en_US". Only the region CN (also in
		// "zh_CN_#Hans") gets the simplified page. Every other zh locale, such as zh_HK, gets the
		// traditional one, and everything else gets English.
		if(systemLanguage.contains("zh")) {//中文系统
			//判断地区
			if(Locale.getDefault().getCountry().equals("CN")){
				url=URL_ZH;//简体
			}else{
				url=URL_TW;//繁体
			}
		} else {//非中文系统
			url=URL_EN;//非繁体中文选择英文
		}
		//设置界面
		mWebview.loadUrl(url);
		mWebview.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				//当在webview中打开超链接时，不调用系统的浏览器，直接用webview显示出来
				view.loadUrl(url);
				return true;
			}
		});
		mWebview.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onReceivedTitle(WebView view, String title) {
				//获取网页标题
				System.out.println("标题在这里");
			}

			@Override
			public void onProgressChanged(WebView view, int newProgress) {
			}
		});
		mWebview.setWebViewClient(new WebViewClient(){
			@Override
			public void onPageFinished(WebView view, String url) {

			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				//开始加载网页时要做的工作
				System.out.println("开始加载了");
			}
		});
	}

	@Override//自带的方法
	protected void onDestroy() {
		if (mWebview != null) {
			// Blanks the page and clears history, then detaches the view from its parent before
			// destroy(). The field is then nulled so this block runs only once.
			mWebview.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
			mWebview.clearHistory();
			((ViewGroup) mWebview.getParent()).removeView(mWebview);
			mWebview.destroy();
			mWebview = null;
		}
		super.onDestroy();
	}

	@Override//安卓自带的返回键监听
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key leaves the activity only once the WebView has no earlier page to return to.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && mWebview.canGoBack()) {
			mWebview.goBack(); //goBack()表示返回webView的上一页面
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

}
