/*
 * Shows a full-screen dialog that cannot be cancelled, holding a WebView that loads the URL stored
 * by InitInfo and links that page to the owning PKWebviewActivity. Page script calls the annotated
 * methods here under the name appPay, and those calls go on to the activity for payment, login,
 * user info and reporting. The activity sends answers back through the setter-style methods. Each
 * one stores its value in a field and posts a javascript: call onto the WebView. InitInfo must run
 * before the dialog is created, because onCreate reads its statics. A self-rescheduling runnable
 * keeps the system bars hidden until quiApp or dismiss cancels it.
 */
package com.tencent.tmgp.pkbroswer;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.tencent.smtt.export.external.interfaces.JsResult;
import com.tencent.smtt.sdk.CookieSyncManager;
import com.tencent.smtt.sdk.DownloadListener;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@SuppressLint("JavascriptInterface")
public class XFiveWebView extends Dialog {
	FrameLayout layout_webview;
	public ImageView logo = null;
	private boolean bQuitReqIsSend = false;
	public boolean bPageIsLoaded = false;
	public HashMap extraHeaders = new HashMap();

	public Handler handlerMsg = null;

	private PKWebviewActivity mainActivity = null;
	private static int iWndStyle = android.R.style.Theme_NoTitleBar_Fullscreen;

	protected static int needWidth;
	protected static int needHeight;
	protected static String strTitle = "";
	protected static String strUrl = "";
	protected static String strNeedRotate = "";
	/**
	 * Writes the statics that onCreate reads, so call it before the dialog is first shown. The
	 * orientation argument is not read: strNeedRotate always becomes "1", and the wanted size is
	 * reset to 0 by 0.
	 */
	public static void InitInfo(String url, String title, String orientation) {
		strUrl = url;
		strTitle = title;
		strNeedRotate = "1";
		needWidth = 0;
		needHeight = 0;
	}

	@Override
	public void dismiss() {
		// Cancels the bar-hiding loop before destroying the view, so the runnable cannot reach a
		// destroyed WebView. Nulling webView makes the later result setters, which check for null,
		// skip their posts.
		if (mHandler != null) {
			mHandler.removeCallbacks(mHidePart2Runnable);
		}
		if (webView != null) {
			try {
				webView.destroy();
				webView = null;
			} catch (Exception e) {
				e.printStackTrace();
			}
			System.out.println("webview destroy");
		}
		super.dismiss();
	}

	@Override
	public void show() {
		log("showtime:" + System.currentTimeMillis());
		super.show();
	}

	public XFiveWebView(Context context) {
		super(context, iWndStyle);
		// The context must be a PKWebviewActivity; any other context fails this cast.
		mainActivity = (PKWebviewActivity) context;
	}
	public void startFunction(){

	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		System.out.println("MyWebView onCreate,strNeedRotate" + strNeedRotate);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// This header map is only sent when shouldOverrideUrlLoading reloads a page on the payment
		// host.
		extraHeaders.put("Referer", "https://www.game.example");

		// With cancel disabled, Back never closes the dialog directly; onKeyDown handles it
		// instead.
		setCancelable(false);
		setContentView(RTools.getLayout("xfivewebview"));

		logo = this.findViewById(RTools.getID("logo"));

		DisplayMetrics dm = new DisplayMetrics();
		mainActivity.getWindowManager().getDefaultDisplay().getMetrics(dm);

		layout_webview = findViewById(RTools.getID("webViewFrameLayout"));

		// Runs on the main looper. Codes 1 and 2 hide the logo, and code 3 shows msg.obj as a
		// native alert. onPageStarted sends 1 and onJsAlert sends 3.
		handlerMsg = new Handler(mainActivity.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == 1) {
					logo.setVisibility(View.INVISIBLE);
				} else if (msg.what == 2) {
					logo.setVisibility(View.INVISIBLE);
				} else if (msg.what == 3) {
					new AlertDialog.Builder(mainActivity).setTitle("提示").setMessage((String) msg.obj).setPositiveButton("确定", null).create().show();
				}
			}
		};

		webView = this.findViewById(RTools.getID("xfivewebview"));

		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setAllowFileAccess(true);
		webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
		webView.getSettings().setSupportZoom(true);
		webView.getSettings().setBuiltInZoomControls(true);
		webView.getSettings().setUseWideViewPort(true);
		webView.getSettings().setSupportMultipleWindows(true);
		webView.getSettings().setLoadWithOverviewMode(true);
		webView.getSettings().setAppCacheEnabled(true);
		webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		webView.getSettings().setDomStorageEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		webView.requestFocus();
		webView.getSettings().setPluginState(WebSettings.PluginState.ON_DEMAND);
		// Each path comes from getDir, which creates a private app directory if it does not exist.
		webView.getSettings().setAppCachePath(getContext().getDir("appcache", Context.MODE_PRIVATE).getPath());
		webView.getSettings().setDatabasePath(getContext().getDir("databases", Context.MODE_PRIVATE).getPath());
		webView.getSettings().setGeolocationDatabasePath(getContext().getDir("geolocation", Context.MODE_PRIVATE).getPath());
		webView.getSettings().setGeolocationEnabled(true);
		webView.getSettings().setAppCacheMaxSize(Long.MAX_VALUE);

		webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
		// The methods below marked as JavaScript interfaces become callable from page script as
		// appPay.methodName(...).
		webView.addJavascriptInterface(this, "appPay");
		
		CookieSyncManager.createInstance(getContext());
		CookieSyncManager.getInstance().sync();
		

		mHandler = new Handler();
		// The first pass runs 300 ms after creation, and the runnable then reschedules itself
		// every 5000 ms.
		mHandler.postDelayed(mHidePart2Runnable, 300);

		if (webView.getX5WebViewExtension() != null) {
			log("x5 core");
		} else {
			log("sys core");
		}

		webView.setWebViewClient(new WebViewClient() {
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				if (url.contains("alipays://platformapi")) {
					try {
						Uri alipayUri = Uri.parse(url);
						Intent intent = new Intent(Intent.ACTION_VIEW, alipayUri);
						mainActivity.startActivity(intent);
					} catch (Exception e) {
						e.printStackTrace();
					}
					return true;
				} else if (url.contains("weixin://wap/")) {
					try {
						Uri weixinUri = Uri.parse(url);
						Intent intent = new Intent(Intent.ACTION_VIEW, weixinUri);
						mainActivity.startActivity(intent);
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else if ("wx.tenpay.com".equalsIgnoreCase(Uri.parse(url).getHost())) {
					// 微信支付页面需带上 Referer 头
					view.loadUrl(url, extraHeaders);
				} else if (Uri.parse(strUrl).getHost().equalsIgnoreCase(Uri.parse(url).getHost())) {
					view.loadUrl(url);
				} else {
					// Other sites open outside this view, so they never reach appPay.
					try {
						mainActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				return true;
			}

			public void onPageFinished(WebView view, String url) {
			}

			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				// Clears the loaded flag for the new page and hides the logo through message 1.
				bPageIsLoaded = false;
				handlerMsg.sendEmptyMessage(1);
				super.onPageFinished(view, url);
			}

		});

		webView.setWebChromeClient(new WebChromeClient() {
			// Turns the page alert into a native AlertDialog through message 3, then leaves the
			// default handling of the JsResult to the superclass.
			public boolean onJsAlert(WebView view, String url, String message,
					JsResult result) {
				// 接收 alter弹出框
				Message msg = new Message();
				msg.what = 3;
				msg.obj = message;
				handlerMsg.sendMessage(msg);
				return super.onJsAlert(view, url, message, result);

			}
		});
		// Download links are handed to an external viewer rather than saved by the app.
		webView.setDownloadListener(new MyWebViewDownLoadListener());
		// The load comes last so that the first navigation already goes through the clients set
		// above.
		webView.loadUrl(strUrl);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Both branches behave the same: Back calls the page's closeApp() script function and is
		// not consumed. Once quiApp has set bQuitReqIsSend, Back does nothing here.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (webView.canGoBack()) {

				if (!bQuitReqIsSend)
					webView.loadUrl("javascript:closeApp()");
				return false;
			} else {
				if (!bQuitReqIsSend)
					webView.loadUrl("javascript:closeApp()");
				return false;
			}
		}
		return super.onKeyDown(keyCode, event);
	}


	private WebView webView;
	private static final int SDK_PAY_FLAG = 1;
	private static final int SDK_AUTH_FLAG = 2;

	@android.webkit.JavascriptInterface
	public void sdkPay(String orderInfo) {
		// Bridge methods like this one only forward the page's string to the activity; any reply
		// comes later through the setter methods.
		mainActivity.sdkPay(orderInfo);
	}

	/**
	 * 支付宝支付
	 */
	@android.webkit.JavascriptInterface
	public void aliPay(String orderInfo) {
		mainActivity.AliPay(orderInfo);
	}
	
	//调用面板的js，返回支付结果给webview
	public void aliPayResult(String payInfoTemp) {
		// Stores the result and posts payResult('...') with the text escaped. The "success" check
		// runs even when the view is gone; for example, "success" both calls payResult('success')
		// and logs 300 through logHighUser.
		payInfo = payInfoTemp;
		if (webView != null) {
			webView.post(new Runnable() {
				@Override
				public void run() {
					try {
						//调用js函数
						String url = "javascript:payResult('" + escapeJs(payInfo)
								+ "')";
						webView.loadUrl(url);
					} catch (Exception e) {
					}
				}
			});
		}
		if("success".equals(payInfoTemp)){
			mainActivity.logHighUser(300);
		}
	}
	
	/**
	 * 微信支付
	 */
	@android.webkit.JavascriptInterface
	public void wechatPay(String orderInfo) {
		mainActivity.WechatPay(orderInfo);
	}
	
	@android.webkit.JavascriptInterface
	@SuppressLint("JavascriptInterface")
	public void payInit(){
		// Answers the page's init request by calling its apkPayType(3), posted so that loadUrl
		// runs on the WebView's own thread.
		webView.post(new Runnable() {
			@Override
			public void run() {
				webView.loadUrl("javascript:apkPayType(3)");
			}
		});
	}
	
	@android.webkit.JavascriptInterface
	public void userInfoInit(){
		// The no-argument form asks the activity to fetch user info, and the one-argument form
		// passes page data to the activity.
		mainActivity.getUserInfo();
	}
	
	@android.webkit.JavascriptInterface
	public void userInfoInit(String userInfo){
		mainActivity.setUserInfo(userInfo);
		
	}
	

	
    @android.webkit.JavascriptInterface
    public void ysdkLogin(){
        mainActivity.LoginYSDK();
    }
    
    @android.webkit.JavascriptInterface
    public void ykLogin(String login){
        // Only the exact string "my" starts myLogin; any other value, null included, is ignored.
        if("my".equals(login)){
            mainActivity.myLogin();
        }
    }
    @android.webkit.JavascriptInterface
    public void qdLogin(String login){
        // The argument is not read; this does the same as ysdkLogin.
        mainActivity.LoginYSDK();
    }
    
    public void setMyExtraData(String myExtraData) {
        // The posted runnable reads the field when it runs, not the argument. If a second call
        // lands before the first post runs, both posts send the newer value. The same holds for
        // the other setters.
        this.myExtraInfo = myExtraData;
        if (webView != null) {
            webView.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        //调用js函数
                        String url = "javascript:myExtraDara('" + escapeJs(myExtraInfo)
                                + "')";
                        webView.loadUrl(url);
                    } catch (Exception e) {
                    }
                }
            });
        }
    }
    
    public void setExtraData(String extraData) {
        this.extraInfo = extraData;
        if (webView != null) {
            webView.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        //调用js函数
                        String url = "javascript:setExtraData('" + escapeJs(extraInfo)
                                + "')";
                        webView.loadUrl(url);
                    } catch (Exception e) {
                    }
                }
            });
        }
    }
    
    //给js apk登录成功的回调。
    public void ysdkLoginCallBack(String loginInfo) {
        this.loginInfo = loginInfo;
        if (webView != null) {
            webView.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        //调用js通知登录成功
                        String url = "javascript:ysdkLoginCallBack('" + escapeJs(XFiveWebView.this.loginInfo)
                                + "')";
                        webView.loadUrl(url);
                    } catch (Exception e) {
                    }
                }
            });
        }
    }
    
    @JavascriptInterface
	public void logHighUser(int num) {//日志增长用户
		mainActivity.logHighUser(num);
	}
    
    @JavascriptInterface
	public void reportInfo(String roleInfo){
    	mainActivity.sendRoleInfo(roleInfo);
    }

	//返回apk 用户信息 角色信息
	public void setUserInfo(String userInfo) {
        this.userInfo = userInfo;
        if (webView != null) {
            webView.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        String url = "javascript:getUserInfoInit('" + escapeJs(XFiveWebView.this.userInfo)
                                + "')";
                        webView.loadUrl(url);
                    } catch (Exception e) {
                    }
                }
            });
        }
	}
	
	@JavascriptInterface
	public void quiApp(){
		// Stops the bar loop and marks the quit so that Back and the runnable stop acting.
		// OnClickClose then ends the process, so nothing after it runs.
		mHandler.removeCallbacks(mHidePart2Runnable);
		bQuitReqIsSend = true;
		OnClickClose();
	}
	


	public String getHtmlSource(String url) {
		// Reads the whole resource as UTF-8 and joins the lines without separators. On a bad URL
		// or an I/O error it returns whatever was read so far, which may be "".
		StringBuffer codeBuffer = new StringBuffer();
		BufferedReader bufferedReader = null;
		InputStreamReader inputStreamReader = null;
		try {
			URL pageUrl = new URL(url);
			inputStreamReader = new InputStreamReader(pageUrl.openStream(),
					"UTF-8");
			bufferedReader = new BufferedReader(inputStreamReader);
			String strTmp = "";
			while ((strTmp = bufferedReader.readLine()) != null) {
				codeBuffer.append(strTmp);
			}
		} catch (MalformedURLException e) {
			System.out.println("你输入的URL格式有问题！请仔细输入");
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if (bufferedReader != null) {
					bufferedReader.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return codeBuffer.toString();
	}

	public String outTag(String info) {
		// The non-greedy pattern removes each tag separately, so "<b>Hi</b>" becomes "Hi". The dot
		// does not match line breaks, but getHtmlSource has already removed them.
		info = info.replaceAll("<.*?>", "");
		return info;
	}

	public String getTitle(String codeBuffer) {
		String title = "";
		List<String> list = new ArrayList<String>();

		// The match is case-sensitive, so <TITLE> is not found. Every match is joined, so
		// "<title>A</title>...<title>B</title>" gives "AB", and no match gives "".
		Pattern pattern = Pattern.compile("<title>.*?</title>");
		Matcher matcher = pattern.matcher(codeBuffer);

		while (matcher.find()) {
			list.add(matcher.group());
		}
		for (int i = 0; i < list.size(); i++) {
			title = title + list.get(i);
		}
		title = outTag(title);
		return title;
	}

	public void OnClickClose() {
		mainActivity.OnWebviewClose();
		// The activity is told first, because killing the process ends everything at once,
		// including this dialog and its handlers.
		android.os.Process.killProcess(android.os.Process.myPid()); 
	}

	/**
	 * Reapplies immersive flags, so the bars hide again after the user swipes them into view.
	 */
	private final Runnable mHidePart2Runnable = new Runnable() {
		@SuppressLint("InlinedApi")
		@Override
		public void run() {
			// Once quit has been requested, the loop stops without rescheduling.
			if (bQuitReqIsSend) return;
			// Delayed removal of status and navigation bar.
			// Some of these constants are newer than older API levels; they
			// are inlined at compile-time and do nothing on earlier devices.
			GetWebView().setSystemUiVisibility(
					View.SYSTEM_UI_FLAG_LOW_PROFILE
							| View.SYSTEM_UI_FLAG_LAYOUT_STABLE
							| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
							| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
							| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
							| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
							| View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
							| View.SYSTEM_UI_FLAG_FULLSCREEN);

			mHandler.postDelayed(this, 5000);
		}
	};

	private Handler mHandler = null;
	private String payInfo = "";
	private String myExtraInfo = "";
	private String extraInfo = "";
	private String loginInfo = "";
	private String userInfo = "";
	private String soundinfo;
	public void setActiveSound(String soundinfo) {
		this.soundinfo = soundinfo;
		if (webView != null) {
			webView.post(new Runnable() {
				@Override
				public void run() {
					try {
						//调用js函数
						String url = "javascript:setActiveSound('" + escapeJs(XFiveWebView.this.soundinfo)
								+ "')";
						webView.loadUrl(url);
					} catch (Exception e) {
						// Only this setter tells the user about a failure; the other setters
						// ignore exceptions silently.
						Toast.makeText(mainActivity, "音效设置失败", Toast.LENGTH_SHORT).show();
					}
				}
			});
		}
	}
	
	public void ChangeTitle(String text) {
		// The layout must contain tv_title, otherwise findViewById returns null and setText
		// throws.
		TextView tv_title = this.findViewById(RTools.getID("tv_title"));
		tv_title.setText(text);
	}

	public WebView GetWebView() {
		return webView;
	}

	private static void log(final String msg) {
		System.out.println("XFiveWebView log " + msg);
	}

	// Escapes a value for use inside a single-quoted JavaScript string literal
	private static String escapeJs(String value) {
		// A null value stays null, and the string concatenation then writes the text null, so the
		// page receives 'null'.
		if (value == null) {
			return null;
		}
		// Backslashes are doubled first, so the backslashes added for quotes and line breaks are
		// not doubled again. For example, O'Neil becomes O\'Neil, and a newline becomes the two
		// characters \n.
		return value.replace("\\", "\\\\").replace("'", "\\'")
				.replace("\n", "\\n").replace("\r", "\\r");
	}

	// 支持网页下载
	private class MyWebViewDownLoadListener implements DownloadListener {
		public void onDownloadStart(String url, String userAgent,
				String contentDisposition, String mimetype, long contentLength) {
			// The URL is passed on as given; the MIME type, size and disposition are not used.
			Uri uri = Uri.parse(url);
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			mainActivity.startActivity(intent);
		}

	}
}
