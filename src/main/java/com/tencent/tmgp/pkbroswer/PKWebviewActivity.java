/*
 * Hosts the game page: it loads key=value settings from external storage, sets up the web kernel,
 * opens an XFiveWebView on a fixed game URL, and links that page to the Mi game SDK for login,
 * payment and exit. On the first creation in a process, onCreate reads the config, calls
 * QbSdkApi.Init (which calls back into LoginSdk), and schedules a one-time start report; later
 * creations call LoginSdk directly. LoginSdk, StartIntent, HandleIntent and ShowWebView run in
 * that order, the last one posted through a Handler. Login and payment results from the SDK go
 * back to the page through mWebView, which is static and shared by every instance.
 */
package com.tencent.tmgp.pkbroswer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import com.xiaomi.gamecenter.sdk.MiCommplatform;
import com.xiaomi.gamecenter.sdk.OnExitListner;
import com.xiaomi.gamecenter.sdk.OnLoginProcessListener;
import com.xiaomi.gamecenter.sdk.OnPayProcessListener;
import com.xiaomi.gamecenter.sdk.entry.MiAccountInfo;
import com.xiaomi.gamecenter.sdk.entry.MiBuyInfo;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Hashtable;

import org.json.JSONException;
import org.json.JSONObject;

public class PKWebviewActivity extends Activity implements OnLoginProcessListener {
    public static final PKWebviewActivity m_MainContext = null;
    /**
     * Static, so the page outlives a recreated activity. HandleIntent dismisses any existing one
     * before a new one is built, and every callback that reports to the page reads it from here.
     */
    private static XFiveWebView mWebView;
    /**
     * Defaults used only until onCreate measures the display.
     */
    public static int SCREEN_WIDTH = 1136;
    public static int SCREEN_HEIGHT = 640;
    /**
     * Static, so it stays true for the life of the process: only the first onCreate reads the
     * config, sets up the kernel and schedules the start report.
     */
    private static boolean bInitQbSdk = false;
    /**
     * Filled by GetFileInfo from config.txt. A later line with the same key overwrites an earlier
     * one, because put replaces the value.
     */
    public static Hashtable<String, String> m_dic = new Hashtable<String, String>();
    public static String LOG_TAG = "YSDKDemo SplashActivity";
    private static Activity mActivity;
    private static final int SDK_PAY_FLAG = 1;
    private static final int SDK_AUTH_FLAG = 2;
    public static final String WX_APP_ID = "YOUR_WX_APP_ID";//这里请使用你自己的appId
    private static Boolean INPAY = false;
    /**
     * Guards the pay callback so only the first result for a payment reaches the page; xiaomiPay
     * resets it before each order.
     */
    private static Boolean hasGetPayResult = false;

    private Bundle bundle;
    /**
     * Both stay empty until finishLoginProcess succeeds; LoginYSDK treats a non-empty token as
     * already logged in.
     */
    private String token = "";
    private String ssoid = "";

    /**
     * Per-instance guard so StartIntent opens the page at most once for this activity.
     */
    private Boolean hasIntent = false;



    public static final String LANG_CPP = "cpp";
    public static final String LANG_JAVA = "java";
    public static String LANG = LANG_JAVA;
    /**
     * These ids are built into the game URL in StartIntent; AGENTID and PLATID also form the body
     * of the start report.
     */
    private static int AGENTID = 50300001;
    private static int CHANNELID = 116;
    private static int PLATID = 5030;
    private static final int PERMISSIONS_REQUEST_CODE =1002;



    /**
     * 处理登录结果
     */
    private Handler handler = new Handler() {
        @SuppressWarnings("unused")
        public void handleMessage(Message msg) {
            // Messages come from finishLoginProcess. Only 30000 acts, pushing the login data to
            // the page; the other codes just log or do nothing. Because this Handler is built with
            // the activity, SetExtraData runs on that thread's looper whatever thread reported the
            // login.
            switch (msg.what) {
                case 30000:// 登录成功
                    PKWebviewActivity.this.SetExtraData();
                    break;
                case 80000: {
                    log("已登录");
                }
                break;
                case 70000:// 登录中
                    log("正在登录");
                    break;
                case 40000://登录失败
                    log("登录失败");
                    break;
                case 90000://无信息
                    log("无信息");
                    break;
                case 20000:
                    break;
                case 10000:
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Reads <external storage>/bkby_H5/config.txt line by line into m_dic, falling back to
     * /mnt/sdcard when storage isn't mounted. A missing file or read error is printed and leaves
     * m_dic as it was; a bad line is skipped on its own.
     */
    private static void GetFileInfo() {
        long nstart = System.currentTimeMillis();
        log("has getfileinfo:" + nstart);
        String sddir = "/mnt/sdcard";
        String sdStatus = Environment.getExternalStorageState();
        if (sdStatus.equals(Environment.MEDIA_MOUNTED)) {
            sddir = Environment.getExternalStorageDirectory().getAbsolutePath();
        }
        String sPath = sddir + "/bkby_H5/config.txt";
        File file = new File(sPath);
        //逐行读取文件内容
        FileInputStream fis = null;
        InputStreamReader isr = null;
        BufferedReader reader = null;
        String str = "";
        try {
            fis = new FileInputStream(file);
            //防止读取中文时出现乱码
            isr = new InputStreamReader(fis, "UTF-8");
            reader = new BufferedReader(isr);
            while ((str = reader.readLine()) != null) {
                try {
                    // All spaces are removed, not just the ends, so " name = a b " becomes
                    // "name=ab".
                    str = str.trim().replace(" ", "");
                    // Lines of two characters or fewer are skipped. Only the first two characters
                    // are checked for comment marks, so "#x=1" and "a#=1" are dropped but "ab#c=1"
                    // is kept under key "ab#c".
                    if (str.length() > 2) {
                        String strFirst = str.substring(0, 2);
                        if (strFirst.contains("#"))
                            continue;
                        if (strFirst.contains("//"))
                            continue;

                        if (!str.contains("="))
                            continue;
                        // Only the text between the first and second "=" is kept, so "a=b=c"
                        // stores "b". "a=" splits to one item, keyValue[1] throws, and the inner catch
                        // skips just that line.
                        String[] keyValue = str.split("=");
                        String key = keyValue[0];
                        String value = keyValue[1];
                        m_dic.put(key, value);
                        System.out.printf("key="+key+"\n value="+value+"\n");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Packs the page parameters as string extras. StartIntent does not start this Intent; it
     * passes it straight to HandleIntent, which reads the values back with getStringExtra.
     */
    private static Intent GetIntent(final String url, final String title, final String orientation,final String width ,final String height)
    {
        Intent intent=new Intent ();
        intent.putExtra("url", url);
        intent.putExtra("title", title);
        intent.putExtra("orientation", orientation);
        intent.putExtra("width",width);
        intent.putExtra("height",height);
        System.out.printf("@obj="+intent);
        return intent;
    }


    //生命周期方法

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        long nstart = System.currentTimeMillis();
        log("start:" + nstart);
        super.onCreate(savedInstanceState);
        // The Mi SDK is told of the main activity before anything else uses it, and onDestroy
        // makes the matching call.
        MiCommplatform.getInstance().onMainActivityCreate(this);
        // StrictMode here only logs disk and network use on this thread; it does not stop it, so
        // the config read below still goes ahead.
        StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder()
                .detectDiskReads()
                .detectDiskWrites()
                .detectNetwork()
                .penaltyLog()
                .build());


        setContentView(R.layout.mian_act);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        WindowManager wm = (WindowManager)
                getBaseContext().getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        // The real display size replaces the 1136x640 defaults before StartIntent passes them on.
        SCREEN_WIDTH = size.x;
        SCREEN_HEIGHT = size.y;
        // RTools must be set up before any resource lookup by name.
        RTools.Init(this);
        if (!bInitQbSdk) {
            // The config is loaded first, then QbSdkApi.Init sets up the kernel and itself calls
            // LoginSdk, which opens the page; so this branch never calls LoginSdk directly.
            GetFileInfo();
            QbSdkApi.Init(this);
            bInitQbSdk = true;

            // About a second later, after onCreate has returned, the report starts on a thread of its
            // own, so a slow server never holds up this one.
            new Handler().postDelayed(new Runnable(){
                public void run() {
                    new Thread(new Runnable() {
                        public void run() {
                            sendStartRecord();
                        }
                    }).start();
                }
            }, 1000);
        } else
            LoginSdk();
    }

    /**
     * Posts agentId and platId once: the "sendStart" flag in the "mypk" preferences is written
     * only on HTTP 200. Any other status, or a swallowed IOException, leaves it at 0, and the
     * report is tried again on the next first launch in a process. With the current ids the body
     * is "agentId=50300001&platId=5030".
     */
    private void sendStartRecord(){

        SharedPreferences sp = getSharedPreferences("mypk",MODE_PRIVATE);
        if(sp.getInt("sendStart",0) == 1 ){
            return;
        }

        String spath= "https://records.example/data/doApkLoginRecord.do";
        URL url = null;
        HttpURLConnection con = null;
        try {
            String queryString  = "agentId=" + AGENTID+
                    "&platId=" + PLATID;

            url = new URL(spath);
            con=(HttpURLConnection) url.openConnection();
            // Connect and read each wait up to 10 seconds; this runs on its own thread, so the
            // wait holds up no UI.
            con.setConnectTimeout(10000);
            con.setReadTimeout(10000);
            con.setRequestMethod("POST");
            con.setRequestProperty("contentType", "application/x-www-form-urlencoded");
            con.setRequestProperty("Content-Length", String.valueOf(queryString.getBytes().length));
            con.setDoOutput(true);
            OutputStream os = con.getOutputStream();
            os.write(queryString.getBytes("UTF-8"));
            // getResponseCode sends the request and blocks until the status arrives.
            int code=con.getResponseCode();
            if(code == HttpURLConnection.HTTP_OK){
                SharedPreferences.Editor editor = sp.edit();
                editor.putInt("sendStart",1);
                editor.commit();
            }

        } catch (MalformedURLException e1) {
        } catch (IOException e) {
        } finally {
            if (con != null) {
                con.disconnect();
            }
        }
    }

    /**
     * Only opens the page; the SDK login itself happens in LoginYSDK.
     */
    public void LoginSdk() {
        StartIntent();
    }

    /**
     * 初始化自己的游戏信息。
     */
    public void SetExtraData() {  // 在登录成功后调用
        try {
            // Sends the login and device data to the page as one JSON string. The "token" key
            // carries the SDK session id and "sessionId" the uid, as finishLoginProcess stores
            // them. A JSONException only logs, and the page gets nothing.
            JSONObject jo = new JSONObject();
            jo.put("token", token);//必填
            jo.put("sessionId", ssoid);//必填
            jo.put("phoneModel", SystemUtil.getSystemModel());
            jo.put("language", SystemUtil.getSystemLanguage());
            jo.put("pixelRatio", SystemUtil.getPixelRatio(this));
            jo.put("brand", SystemUtil.getDeviceBrand());
            jo.put("phoneSdkVersion", SystemUtil.getSystemVersion());
            jo.put("phoneIMEI", SystemUtil.getIMEI(this));

            mWebView.setExtraData(jo.toString());

        } catch (JSONException e) {
            Log.i("YSDK_Log", "Error");
        }
    }


    public void StartIntent() {//跳转到网页界面
        // hasIntent is set before HandleIntent runs, so a second call returns here even if that
        // first attempt failed.
        if (hasIntent)
            return;
        String url = "https://game.example/bkby/platform/"+PLATID+"/index.html?agentId="+AGENTID+"&channelId="+CHANNELID;
        hasIntent = true;
        String title = "H5";
        // Orientation "1" keeps the current orientation in HandleIntent; any other value switches
        // to portrait and makes OnWebviewClose restore landscape before quitting.
        String orientation = "1";
        Intent intent = GetIntent(url, title, orientation, SCREEN_WIDTH + "", SCREEN_HEIGHT + "");
        bundle = intent.getExtras();
        HandleIntent(intent);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    private boolean mHasChangeScreen =false ;
    /**
     * Closes the game when the page closes. If HandleIntent switched to portrait, landscape is
     * requested first and the quit is posted as a message, so it runs after this call returns;
     * otherwise it quits at once.
     */
    public void OnWebviewClose() {

        log("WebviewClose" + System.currentTimeMillis());
        if (!mHasChangeScreen) {
            QuitWebViewAndActivity();
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            Handler han = new Handler() {

                @Override
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);
                    if (msg.what == 1222) {
                        QuitWebViewAndActivity();
                    }

                }
            };
            han.sendEmptyMessage(1222);
        }
    }

    //支付结果回调
    public static void WechatPayResult(String ret) {
        // Static, so it reaches the page through the shared mWebView. It clears INPAY and hands
        // the result string to the page's aliPayResult, the same path xiaomiPay uses.
        INPAY = false;
        mWebView.aliPayResult(ret);
    }


    // 从本地缓存中获取用户数据
    public void getUserInfo() {
        // Uses the "myapk" store, which is separate from "mypk" used for the start report. An
        // empty or missing entry sends nothing to the page.
        SharedPreferences pref = getSharedPreferences("myapk", MODE_PRIVATE);
        String username = pref.getString("userinfo", "");
        if (!username.equals("")) {
            mWebView.setUserInfo(username);
        }
    }

    // 保存用户数据到本地缓存
    public void setUserInfo(String userInfo) {
        // commit writes synchronously, so getUserInfo sees the value at once.
        SharedPreferences.Editor editor = getSharedPreferences("myapk", MODE_PRIVATE).edit();
        editor.putString("userinfo", userInfo);
        editor.commit();
    }

    /**
     * Replaces any open page: the old one is dismissed first, so only one is shown. The show step
     * is posted as message 1211 instead of being called directly, so ShowWebView runs on a later
     * turn of the looper, after the orientation request made here.
     */
    private void HandleIntent(final Intent intent) {
        try {
            if (mWebView != null) {
                mWebView.dismiss();
                mWebView = null;
            }
            final String url = intent.getStringExtra("url");
            final String title = intent.getStringExtra("title");
            final String orientation = intent.getStringExtra("orientation");
            final String width = intent.getStringExtra("width");
            final String height = intent.getStringExtra("height");
            XFiveWebView.InitInfo(url,title,orientation);
            // A null orientation throws here, and the catch below then finishes the activity.
            if (!orientation.equalsIgnoreCase("1")) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                mHasChangeScreen = true;
            }
            Handler han = new Handler() {

                @Override
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);
                    if (msg.what == 1211) {
                        ShowWebView(url, title, orientation, width, height);
                    }

                }
            };
            han.sendEmptyMessage(1211);

        } catch (Exception e) {
            e.printStackTrace();
            log(e.toString());
            this.finish();
        }
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        // Only PERMISSIONS_REQUEST_CODE is examined: an empty result array or any denied entry
        // makes permissionGranted false.
        boolean permissionGranted = true;
        switch (requestCode) {
            case PERMISSIONS_REQUEST_CODE: {
                if (grantResults.length ==0){
                    permissionGranted = false;
                }
                else {
                    for (final int grantResult : grantResults) {
                        if (grantResult == PackageManager.PERMISSION_DENIED) {
                            permissionGranted = false;
                            break;
                        }
                    }
                }
                break;
            }
            default:{
                break;
            }
        }
    }


    /**
     * Builds the page view from the activity alone; url, title and orientation reached it earlier
     * through XFiveWebView.InitInfo, and here they and the size are only logged.
     */
    private void ShowWebView(final String url, final String title, final String orientation, final String width, final String height) {
        mWebView = new XFiveWebView(this);
        log("WebviewShow" + System.currentTimeMillis());
        mWebView.show();
        log("HandleIntent:," + url + "," + title + "," + orientation + "," + width + "," + height);
    }

    /**
     * Asks the SDK to confirm the exit. Only code 10001 dismisses the page, finishes the activity
     * and kills the process; any other code is logged and leaves the game running.
     */
    private void QuitWebViewAndActivity() {
        MiCommplatform.getInstance().miAppExit(this, new OnExitListner() {
            @Override
            public void onExit(int code) {
                Log.e("errorCode===", code + "");
                if (code == 10001) {
                    if (mWebView != null) {
                        mWebView.dismiss();
                        mWebView = null;
                    }
                    finish();
                    android.os.Process.killProcess(android.os.Process.myPid());
                }
            }
        });
    }

    /**
     * Writes to standard output with a fixed prefix rather than through Log.
     */
    private static void log(String str) {
        System.out.println("PKWebviewActivity log " + str);
    }


    // 可能没有用到
    public void AliPay(String orderinfo) {
    }

    public void logHighUser(int num) {
    }


    public void WechatPay(String orderinfo) {
    }

    /**
     * Like SetExtraData but without token or uid, and the data goes to setMyExtraData, so it needs
     * no login.
     */
    public void myLogin() {

        try {
            JSONObject jo = new JSONObject();
            jo.put("phoneModel", SystemUtil.getSystemModel());
            jo.put("language", SystemUtil.getSystemLanguage());
            jo.put("pixelRatio", SystemUtil.getPixelRatio(this));
            jo.put("brand", SystemUtil.getDeviceBrand());
            jo.put("phoneSdkVersion", SystemUtil.getSystemVersion());
            jo.put("phoneIMEI", SystemUtil.getIMEI(this));

            mWebView.setMyExtraData(jo.toString());
        } catch (JSONException e) {
            Log.i("YSDK_Log", "Error");
        }
    }



    /**
     * A non-empty token means a login has already succeeded in this instance, so the saved data is
     * sent again instead of logging in again. Otherwise miLogin reports back through
     * finishLoginProcess, because this activity is the listener.
     */
    public void LoginYSDK() {
        if (!"".equals(token)) //已有token时不再登录
        {
            SetExtraData();
            return;
        }

        MiCommplatform.getInstance().miLogin(this, this);


    }


    @Override
    public void finishLoginProcess(int code, MiAccountInfo accountInfo) {
        // Results go through handler instead of being acted on here. Code 0 stores the uid and
        // session id before sending 30000, so SetExtraData finds them; -18006 maps to 70000, and
        // any other code maps to 40000.
        if (code == 0) {
            ssoid = accountInfo.getUid();
            token = accountInfo.getSessionId();
            handler.sendEmptyMessage(30000);
        } else if (code == -18006) {
            // 登录操作正在进行中
            handler.sendEmptyMessage(70000);
        } else {
            //登录失败
            handler.sendEmptyMessage(40000);
        }
    }






    @Override
    protected void onResume() {
        super.onResume();
        // Tells the page to resume sound; onPause sends "deactive". Both do nothing while there is
        // no page.
        if (mWebView != null) {
            mWebView.setActiveSound("onactive");
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mWebView != null) {
            mWebView.setActiveSound("deactive");
        }

    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with onMainActivityCreate in onCreate.
        MiCommplatform.getInstance().onMainActivityDestory(this);
    }


    public void sendRoleInfo(String str)
    {
        try {
            new JSONObject(str);
        } catch (JSONException e) {
        }
    }

    /**
     * Takes a payment request as a JSON string; input that can't be parsed reports "fail" to the
     * page without reaching the SDK.
     */
    public void sdkPay(String jsonstr){
        try {
            JSONObject json = new JSONObject(jsonstr);
            xiaomiPay(json);
        } catch (JSONException e) {
            //调用失败返回值
            mWebView.aliPayResult("fail");
        }
    }

    private void doGetUserInfoByCpClient(final String appId, final String token) {
    }

    private void getVerifiedInfo() {
    }

    /**
     * Reads amt, des and centerOrderNo; a missing or mistyped key throws JSONException and reports
     * "fail". centerOrderNo becomes the order id, and cpUserInfo is a fixed string.
     */
    public void xiaomiPay(JSONObject json) {

        try {
            // amt is divided by 100 in integer arithmetic, so an amt of 600 is sent to the SDK as
            // 6.
            int amt = json.getInt("amt")/100;
            String productname = json.getString("des");
            String transactionnumber = json.getString("centerOrderNo");

            String CpUserInfo = "cpUserInfo";//必填

            MiBuyInfo miBuyInfo = new MiBuyInfo();

            miBuyInfo.setCpOrderId(transactionnumber);	    //订单号唯一
            miBuyInfo.setCpUserInfo(CpUserInfo);

            miBuyInfo.setAmount(amt);

            // Reset before each order so that order's first callback is reported.
            hasGetPayResult =false;

            MiCommplatform.getInstance().miUniPay(PKWebviewActivity.this, miBuyInfo,
                    new OnPayProcessListener() {
                        @Override
                        public void finishPayProcess(int code) {
                            // Only the first callback after miUniPay is handled, whatever its
                            // code; -18006 marks it handled yet sends nothing to the page. Code 0
                            // reports "success", and every other code reports "fail".
                            if(hasGetPayResult )
                                return;
                            hasGetPayResult = true;
                            switch (code) {
                                case 0:
                                    mWebView.aliPayResult("success");
                                    break;
                                case -18006:
                                    break;
                                case -18004:
                                    mWebView.aliPayResult("fail");
                                    break;
                                case -18003:
                                    mWebView.aliPayResult("fail");
                                    break;
                                default:
                                    mWebView.aliPayResult("fail");
                                    break;
                            }
                        }
                    });
        } catch (JSONException e) {
            //调用失败返回值
            mWebView.aliPayResult("fail");
        }

    }

    private String getTransaction() {
        return "";
    }


}
