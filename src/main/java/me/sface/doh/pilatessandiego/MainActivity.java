/*
 * Hosts the ordering site in a WebView and bridges its page script to native features. onCreate
 * reads saved credentials, then launchWebView configures the view, installs the URL-routing client
 * and the dialog-based chrome client, and exposes three script objects. The first is a login hook
 * that saves credentials and registers a Firebase push token. The second is a QR scanner backed by
 * an activity-result launcher, and the third is a payment bridge that sends request bytes to
 * JTNetPosManager and parses its reply. Results go back to the page through callbackToJs, and
 * pop-up windows live in a dialog whose WebView and Dialog are kept in fields so onCloseWindow can
 * tear them down.
 */
package me.sface.doh.pilatessandiego;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.util.ArrayMap;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.journeyapps.barcodescanner.ScanContract;
import com.journeyapps.barcodescanner.ScanOptions;

import java.math.BigInteger;
import java.net.URISyntaxException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Map;

import net.jt.pos.data.spinner.code.AbilityCode;
import net.jt.pos.data.spinner.code.ApprovalCode;
import net.jt.pos.data.spinner.code.RequestCode;
import net.jt.pos.fragment.ApprovalFragmentQ;
import net.jt.pos.sdk.JTNetPosManager;
import net.jt.pos.utils.JsonUtil;
import net.jt.pos.utils.StringUtil;

import org.json.simple.JSONObject;

public class MainActivity extends AppCompatActivity {

	/* Main WebView Instance */
	private WebView mWebview;
	/**
	 * Pop-up view created in onCreateWindow and kept with dialog so onCloseWindow can destroy it;
	 * each new pop-up overwrites both references.
	 */
	private WebView mWebviewPop;
	private Dialog dialog;
	private CloseHandler backPressCloseHandler;
	private ProgressBar indicator;
	private String mId;
	private String mPass;
	/**
	 * Last push-token upload task; putPushToken cancels it before starting another, so only the
	 * latest call's task is kept here.
	 */
	private TokenAsyncTask mTask;
	/**
	 * Start page address; its host also decides which origins are granted geolocation in the
	 * chrome client.
	 */
	private static final String target_url_prefix = "https://ordering.example/mobile/index";

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		backPressCloseHandler = new CloseHandler(this);
		setContentView(R.layout.activity_main);

		indicator = findViewById(R.id.indicator);

		mWebview = findViewById(R.id.web_view);  // 레이아웃 XML에 정의한 Webview 객체 참조

		// Credentials saved by loginComplete when auto-login was chosen. They default to empty
		// strings and must be read before launchWebView, which calls isEmpty on mPass.
		SharedPreferences prefs = getSharedPreferences("APP", MODE_PRIVATE);
		mId = prefs.getString("id", "");
		mPass = prefs.getString("pass", "");

		// launchWebView already starts loading the extra url or the start page, so the settings
		// below are applied after that first load has begun.
		launchWebView();

		WebSettings mWebSettings = mWebview.getSettings();

		mWebSettings.setJavaScriptEnabled(true);//javascript 설정

		// Uses cached resources whenever present, even if expired, and goes to the network only on
		// a miss.
		mWebview.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);

		mWebSettings.setTextZoom(100);//글자크기 절대값으로 설정

		//전달받은 Value가 존재하는경우 해당 주소를 로드
		Bundle b = getIntent().getExtras();

		// A non-empty extra url is loaded again here after launchWebView loaded it; with no extras
		// nothing more is loaded.
		if(b !=null){
			if (b.getString("url") != null && !b.getString("url").equalsIgnoreCase("")) {
				String tmpUrl = b.getString("url");
				Log.e("YGYG", tmpUrl);
				mWebview.loadUrl(tmpUrl);
			}
		}else{
			Log.i("YGYG", "http://"+target_url_prefix);
		}

	}

	/**
	 * Sends the user id and push token as a form-style body to the start page address through
	 * TokenAsyncTask; the listener ignores the reply.
	 */
	private void putPushToken(String id, String token){
		if(mTask != null) mTask.cancel(true);

		mTask = new TokenAsyncTask();
		mTask.setPostListener(new BaseAsyncTask.PostListener() {
			@Override
			public void onPost(String output) {
			}

		});

		// For id "kim" and token "abc" the body is "id=kim&token=abc".
		mTask.execute(new String[] { "https://ordering.example/mobile/index", "id="+id+"&token="+token});
	}

	/**
	 * Configures the main WebView, installs the clients and the three script bridges, clears
	 * cookies, then loads the first page.
	 */
	public void launchWebView() {
		WebSettings webSettings = mWebview.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setSaveFormData(false);
		// Needed for MainWebViewChrome.onCreateWindow to be called when the page opens a new
		// window.
		webSettings.setSupportMultipleWindows(true); // 새창 띄우기 허용 여부
		webSettings.setDomStorageEnabled(true);
		webSettings.setJavaScriptCanOpenWindowsAutomatically(true);

		mWebview.setWebViewClient(new MainWebViewClient());
		mWebview.setWebChromeClient(new MainWebViewChrome());
		// Each bridge is reachable from page script under the given global name, e.g.
		// AndroidQRScanner.scanQRViaRearCamera(...), and only its @JavascriptInterface methods are
		// callable.
		mWebview.addJavascriptInterface(new safefitpay(), "safefitpay");
		mWebview.addJavascriptInterface(new AndroidNicePay(), "AndroidNicePay");
		mWebview.addJavascriptInterface(new AndroidQRScanner(), "AndroidQRScanner");

		CookieManager cm = CookieManager.getInstance();
		cm.setAcceptCookie(true);
		// Every stored cookie is dropped at launch; the removal runs asynchronously and its result
		// is ignored.
		cm.removeAllCookies(new ValueCallback<Boolean>() {
			@Override
			public void onReceiveValue(Boolean value) {
			}
		});
		cm.setAcceptThirdPartyCookies(mWebview, true);

		if(!mPass.isEmpty()) {
			String strMD5 = new String(MainActivity.getMD5(mPass));
		}

		//전달받은 Value가 존재하는경우 해당 주소를 로드
		Bundle b = getIntent().getExtras();
		// With no extras at all, the cache is cleared before the start page loads; an extras
		// bundle without a usable url loads nothing here.
		if(b !=null){
			if (b.getString("url") != null && !b.getString("url").equalsIgnoreCase("")) {
				String tmpUrl = b.getString("url");
				mWebview.loadUrl(tmpUrl);
			}
		}else{
			mWebview.clearCache(true);
			mWebview.loadUrl("https://ordering.example/mobile/index");
		}
	}

	@Override
	public void onBackPressed() {
		// Back walks the WebView history first; only when there is none does the CloseHandler get
		// the press.
		if(mWebview.canGoBack()){
			mWebview.goBack();
		}else{
			backPressCloseHandler.onBackPressed();
		}
	}

	/**
	 * Returns the default display width in pixels; onCreateWindow uses it to size pop-up dialogs.
	 */
	public static int getWidth(Context mContext){
		WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		DisplayMetrics metrics = new DisplayMetrics();
		display.getMetrics(metrics);
		return metrics.widthPixels;
	}

	/**
	 * Script object registered as safefitpay; the page calls loginComplete after a login.
	 */
	public class safefitpay {
		@JavascriptInterface
		public void loginComplete(String id, String pass, boolean autoLogin) {
			Log.i("YGYG", id + ">" + autoLogin);
			// Nothing is stored or registered unless autoLogin is true. commit writes
			// synchronously, so the values are on disk before the token request starts.
			if(autoLogin) {
				SharedPreferences prefs = getSharedPreferences("APP", MODE_PRIVATE);
				SharedPreferences.Editor editor = prefs.edit();
				editor.putString("id", id);
				editor.putString("pass", pass);
				editor.putBoolean("auto_login", autoLogin);
				editor.commit();

				Log.i("YGYG", id + ">" + autoLogin);
				// The token arrives asynchronously and is uploaded with the same id only on
				// success; no failure listener is attached.
				FirebaseInstanceId.getInstance().getInstanceId()
						.addOnSuccessListener(new OnSuccessListener<InstanceIdResult>() {
							@Override
							public void onSuccess(InstanceIdResult instanceIdResult) {
								String newToken = instanceIdResult.getToken();
								putPushToken(id, newToken);
								Log.i("YGYG", newToken);
							}
						});
			}
		}
	}

	/**
	 * Hashes the default-charset bytes of pw with MD5 and returns the 32-digit lowercase hex text
	 * as bytes, or null if MD5 is unavailable.
	 */
	public static byte[] getMD5(String pw) {
		MessageDigest md = null;
		String digests = null;
		try {
			md = MessageDigest.getInstance("MD5");
			md.update(pw.getBytes());
			// Signum 1 makes the digest non-negative so toString(16) has no minus sign, but
			// leading zero digits are dropped.
			BigInteger digest = new BigInteger(1,md.digest());
			digests =  digest.toString(16);

			// Left-pads to 32 hex digits; a digest whose first byte is zero prints only 30 digits,
			// so two zeros are prepended.
			while(digests.length() < 32) {
				digests = "0" + digests;
			}
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			return null;
		}

		return digests.getBytes();
	}

	/**
	 * Routes navigations: site and web links load inside the view, while other schemes become
	 * intents for other apps, with store or download-page fallbacks when no app handles them.
	 */
	private class MainWebViewClient extends WebViewClient {
		/**
		 * Prefix of a store details page; the package name of the missing app is appended.
		 */
		public static final String GOOGLE_PLAY_STORE_PREFIX = "market://details?id=";
		public static final String INTENT_PROTOCOL_START = "intent:";
		public static final String INTENT_PROTOCOL_INTENT = "#Intent;";
		public static final String INTENT_PROTOCOL_END = ";end;";

		public static final int IMAGE_SELECTOR_REQ = 1;
		private ValueCallback mFilePathCallback;

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			Uri uri = request.getUrl();
			Context context = view.getContext();
			String strUrl = "";
			if(request!=null && request.getUrl() != null) {
				strUrl = request.getUrl().toString();
			}

			// Web and javascript: URLs are handled in this block; any other scheme falls through
			// to intent handling below.
			if(uri.getScheme().equals("http") || uri.getScheme().equals("https") || uri.getScheme().equals("javascript")) {
				//loading the url
				if (request.getUrl().toString().startsWith("https://ordering.example")) {
					Log.i("YGYG", "msgPila1a");
					view.loadUrl(strUrl);
					return true;
				} else if (request.getUrl().toString().startsWith("https://ordering.example")) {
					Log.i("YGYG", "msgPila1b");
					view.loadUrl(strUrl);
					return true;
				} else if (request.getUrl().toString().startsWith("intent:kakaolink://") || request.getUrl().toString().startsWith("https://") || request.getUrl().toString().startsWith("javascript")) {
					Log.i("YGYG", "msg2" + request.getUrl().toString());
					view.loadUrl(strUrl);
					return true;
				} else {
					Log.i("YGYG", "msg1");
					Log.i("YGYG", "");
					Intent intent = null;
					try {
						// The parsed intent is kept only for its package name in the fallback; the
						// launch itself is a plain ACTION_VIEW of the URI.
						intent = Intent.parseUri(
								request.getUrl().toString(),
								Intent.URI_INTENT_SCHEME);
						view.getContext().startActivity(new Intent(
								Intent.ACTION_VIEW, uri));
						return true;
					} catch (URISyntaxException e) {
						e.printStackTrace();
						return false;
					} catch (ActivityNotFoundException e) {
						// When no activity handles it and the parsed intent names a package, that
						// package's store page opens; otherwise returning false lets the view load
						// it normally.
						if (intent == null)
							return false;
						String packagename = intent.getPackage();
						if (packagename != null) {
							view.getContext().startActivity(new Intent(
									Intent.ACTION_VIEW, Uri.parse(GOOGLE_PLAY_STORE_PREFIX
									+ packagename)));
							return true;
						}
						return false;
					}
				}

			}
			// From here the scheme is not http, https or javascript, e.g. intent: or an
			// app-specific scheme.
			Log.i("YGYG", "msg3");
			Intent intent = null;

			try {
				intent = Intent.parseUri(strUrl,Intent.URI_INTENT_SCHEME);
				// Adding BROWSABLE and clearing component and selector limits the launch to
				// activities that accept browsable intents instead of a component named in the
				// link.
				intent.addCategory(Intent.CATEGORY_BROWSABLE);
				intent.setComponent(null);
				intent.setSelector(null);
				Log.i("YGYG", "msg3-a");
			} catch (URISyntaxException e) {
				// An unparseable link returns false, leaving it to the WebView.
				return false;
			}

			try {
					context.startActivity(intent);
					return true;
			} catch (ActivityNotFoundException e) {
				// With no handler, intent: links open the store page for the package named in the
				// link, and ispmobile links load an installer page in the view. Other schemes
				// retry as a plain view of the data string, then the store page.
				if (uri.getScheme().equals("intent")) {
					try {
						Intent intentStore = new Intent(Intent.ACTION_VIEW);
						intentStore.setData(Uri.parse(GOOGLE_PLAY_STORE_PREFIX+intent.getPackage()));
						context.startActivity(intentStore);
						return true;
					} catch (Exception e2) {}
				} else if (uri.getScheme().equals("ispmobile")) {
					try {
						view.loadUrl("https://mobile.vpay.co.kr/jsp/MISP/andown.jsp");
						return true;
					} catch (Exception e2) {}
				}else {
					try {
						String dataString = intent.getDataString();
						Intent goIntent = new Intent(Intent.ACTION_VIEW);
						goIntent.setData(Uri.parse(dataString));
						context.startActivity(goIntent);
						return true;
					}catch (Exception e2) {
						try {
							Intent intentStore = new Intent(Intent.ACTION_VIEW);
							intentStore.setData(Uri.parse(GOOGLE_PLAY_STORE_PREFIX+intent.getPackage()));
							context.startActivity(intentStore);
							return true;
						} catch (ActivityNotFoundException e3) {}
					}
				}
			}

			// Reached only when every fallback failed; the String overload of the base class
			// decides the result.
			return super.shouldOverrideUrlLoading(view, strUrl);
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);

			// The shared indicator shows on every page start in any view using this client,
			// pop-ups included.
			indicator.setVisibility(View.VISIBLE);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);

			indicator.setVisibility(View.GONE);

			CookieManager cookieManager = CookieManager.getInstance();
			// Persists in-memory cookies to storage after each page so a session set there
			// outlives the process.
			cookieManager.flush();
		}
	}

	/**
	 * Gives the page pop-up windows and native alert/confirm dialogs, and scopes geolocation to
	 * the site's own host.
	 */
	private class MainWebViewChrome extends WebChromeClient {
		@Override
		public boolean onCreateWindow(WebView view, boolean isDialog,
									  boolean isUserGesture, Message resultMsg) {
			// Each window request creates a fresh WebView shown in a new dialog, using the same
			// routing client as the main view.
			mWebviewPop = new WebView(MainActivity.this);
			mWebviewPop.setWebViewClient(new MainWebViewClient());
			mWebviewPop.getSettings().setJavaScriptEnabled(true);
			mWebviewPop.getSettings().setSupportMultipleWindows(true);

			mWebviewPop.getSettings().setUseWideViewPort(true); // 핵심 포인트, 웹뷰에서 잘림 방지
			mWebviewPop.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

			dialog = new Dialog(MainActivity.this);
			dialog.setContentView(mWebviewPop,
					new LinearLayout.LayoutParams(getWidth(MainActivity.this)/100*90, ViewGroup.LayoutParams.MATCH_PARENT));

			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {}
			});

			dialog.show();

			CookieManager cookieManager = CookieManager.getInstance();
			cookieManager.setAcceptCookie(true);
			cookieManager.setAcceptThirdPartyCookies(mWebviewPop, true);

			((WebView.WebViewTransport) resultMsg.obj).setWebView(mWebviewPop);
			resultMsg.sendToTarget();

			return true;// resultMsg transport의 webview으로 대체
		}
		@Override
		public void onCloseWindow(WebView window) {
			super.onCloseWindow(window);
			if (mWebviewPop != null) mWebviewPop.destroy();
			if (dialog != null) dialog.dismiss();
		}


		@Override
		public boolean onJsAlert(WebView view, String url, final String message, final JsResult result) {
			// Shows the alert text in a non-cancellable dialog titled with the app name; the
			// page's script waits until result.confirm is called.
			new AlertDialog.Builder(MainActivity.this)
					.setTitle(getResources().getString(R.string.app_name))
					.setMessage(message)
					.setPositiveButton(android.R.string.ok,
							new DialogInterface.OnClickListener()
							{
								public void onClick(DialogInterface dialog, int which)
								{
									result.confirm();
								}
							})
					.setCancelable(false)
					.create()
					.show();
			return true;
		}

		@Override
		public boolean onJsConfirm(WebView view, String url, final String message, final JsResult result) {
			// OK confirms and Cancel cancels, so the page's confirm call returns true or false;
			// the dialog can't be dismissed otherwise.
			new AlertDialog.Builder(MainActivity.this)
					.setTitle(getResources().getString(R.string.app_name))
					.setMessage(message)
					.setPositiveButton(android.R.string.ok,
							new DialogInterface.OnClickListener()
							{
								public void onClick(DialogInterface dialog, int which)
								{
									result.confirm();
								}
							})
					.setNegativeButton(android.R.string.cancel,
							new DialogInterface.OnClickListener()
							{
								public void onClick(DialogInterface dialog, int which)
								{
									result.cancel();
								}
							})
					.setCancelable(false)
					.create()
					.show();
			return true;
		}

		@Override
		public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
			super.onGeolocationPermissionsShowPrompt(origin, callback);
			callback.invoke(origin, Uri.parse(target_url_prefix).getHost().equals(Uri.parse(origin).getHost()), false);
		}
	}

	/**
	 * Evaluates "name(message);" in the main view, e.g. name onScan with {"success":"true"} runs
	 * onScan({"success":"true"}); message is inserted as-is, so it must be a valid script
	 * expression.
	 */
	private void callbackToJs(String callbackJsName, String message){
		String js = callbackJsName + "(" + message + ");";

		mWebview.evaluateJavascript(js, null);
	}

	/**
	 * Callback name from the most recent scan request; the result handler reads it, so a newer
	 * request replaces the target of a pending one.
	 */
	private String callbackJsNameForQRScanner;

    /**
     * Registered as a field initializer so it exists before the activity starts, which
     * registerForActivityResult requires.
     */
    private final ActivityResultLauncher<ScanOptions> barcodeLauncher = registerForActivityResult(new ScanContract(),
            result -> {
                // Null contents means no code was read; the page gets success false, with a
                // message only for a plain cancel or a missing camera permission.
                if(result.getContents() == null) {
                    final Map<String, String> map = new ArrayMap<>();
                    map.put("success", "false");

                    Intent originalIntent = result.getOriginalIntent();
                    if (originalIntent == null) {
                        Log.d("MainActivity", "Cancelled scan");
                        Toast.makeText(MainActivity.this, "Cancelled", Toast.LENGTH_LONG).show();

                        map.put("message", "취소하였습니다.");

                    } else if(originalIntent.hasExtra("MISSING_CAMERA_PERMISSION")) {
                        Log.d("MainActivity", "Cancelled scan due to missing camera permission");
                        Toast.makeText(MainActivity.this, "Cancelled due to missing camera permission", Toast.LENGTH_LONG).show();

                        map.put("message", "카메라 권한이 없습니다.");
                    }
					JSONObject json = new JSONObject(map);
					Log.d("JS", "[A1]" + json.toJSONString());
					callbackToJs(callbackJsNameForQRScanner, json.toJSONString());
                } else {
                    Log.d("MainActivity", "Scanned");

                    Toast.makeText(MainActivity.this, "Scanned: " + result.getContents(), Toast.LENGTH_LONG).show();

                    // A successful scan reaches the page only when a callback name was set, with
                    // success true and the scanned text as message.
                    if(callbackJsNameForQRScanner != null) {
                        final Map<String, String> map = new ArrayMap<>();
                        map.put("success", "true");
                        map.put("message", result.getContents());

						JSONObject json = new JSONObject(map);
						Log.d("JS", "[A2]" + json.toJSONString());
						callbackToJs(callbackJsNameForQRScanner, json.toJSONString());
                    }
                }
            });

	/**
	 * Script object AndroidQRScanner; each method stores the page's callback name and opens
	 * QRCaptureActivity through barcodeLauncher.
	 */
	public class AndroidQRScanner{

        @JavascriptInterface
        public void scanQRViaRearCamera(String callbackJsName){
            callbackJsNameForQRScanner = callbackJsName;

            ScanOptions options = new ScanOptions();
            options.setCaptureActivity(QRCaptureActivity.class);
            barcodeLauncher.launch(options);
        }

        @JavascriptInterface
        public void scanQRViaFrontCamera(String callbackJsName){
            callbackJsNameForQRScanner = callbackJsName;

            ScanOptions options = new ScanOptions();
            // The only difference from the rear variant: setCameraId(1) instead of the default
            // camera.
            options.setCameraId(1);
            options.setCaptureActivity(QRCaptureActivity.class);
            barcodeLauncher.launch(options);
        }

	}

	/**
	 * Script object AndroidNicePay: four entry points forward page JSON with a fixed ApprovalCode
	 * to requestTaskDaemon, and the reply is parsed and passed to the named page function.
	 */
	public class AndroidNicePay {

        private RequestCode requestCode;
        /**
         * Rebuilt on every request by initJTNetPMCB; receives the reply for the request sent with
         * it.
         */
        private JTNetPosManager.RequestCallback requestCallback;
        private String callbackJsName;

        @JavascriptInterface
        public void approvalCredit(String jsonData, String callbackJsName){
            requestTaskDaemon(ApprovalCode.CREDIT_START, jsonData, callbackJsName);
        }

        @JavascriptInterface
        public void cancelCredit(String jsonData, String callbackJsName){
            requestTaskDaemon(ApprovalCode.CREDIT_CANCEL, jsonData, callbackJsName);
        }

        @JavascriptInterface
        public void approvalCash(String jsonData, String callbackJsName){
            requestTaskDaemon(ApprovalCode.CASH_START, jsonData, callbackJsName);
        }

        @JavascriptInterface
        public void cancelCash(String jsonData, String callbackJsName){
            requestTaskDaemon(ApprovalCode.CASH_CANCEL, jsonData, callbackJsName);
        }

        /**
         * Builds the request bytes and sends them through JTNetPosManager; the reply arrives later
         * on requestCallback.
         */
        private void requestTaskDaemon(RequestCode reqCode, String jsonData, String callbackJsName){
            // The manager is initialized and a fresh callback built on every request, so both
            // exist before jtdmProcess runs.
            initJTNetPM();
            initJTNetPMCB();

            int reqCodeInt = 0;
            byte[] requestByteData = new byte[0];
            // Cleared first so that if building the request returns early, any reply arriving
            // while it is null is not passed to the page.
            this.callbackJsName = null;

            ApprovalFragmentQ approvalFrag = new ApprovalFragmentQ();
            try {
                // Only ApprovalCode values build request data; for any other code reqCodeInt stays
                // 0 and an empty byte array is sent.
                if(reqCode instanceof ApprovalCode){
                    reqCodeInt = ((ApprovalCode) reqCode).getRequestCode();
                    approvalFrag.setRequestData(JsonUtil.getMapFromJsonObject(JsonUtil.getJsonObjectFromString(jsonData)));
                    requestByteData = approvalFrag.getRequestByteArr(reqCode);
                }
            }catch(ClassCastException e){
                // A ClassCastException while converting the JSON ends the request without
                // notifying the page.
                Log.d("JS", "[A3]" + e.getMessage());
                return;
            }

            Log.e("JS", "[요청] : " + StringUtil.byteArrayToString(requestByteData));

            if(callbackJsName != null){
                this.callbackJsName = callbackJsName;
            }

            // Request code 19 uses the overload with an extra argument of 10000; all others use
            // the three-argument form.
            if(reqCodeInt == 19){
                JTNetPosManager.getInstance().jtdmProcess(reqCodeInt, requestByteData, 10000, requestCallback);
            }else{
                JTNetPosManager.getInstance().jtdmProcess(reqCodeInt, requestByteData, requestCallback);
            }
        }

        private void initJTNetPM(){
            JTNetPosManager.init(getApplicationContext());
        }

        private void initJTNetPMCB(){
            requestCallback = new JTNetPosManager.RequestCallback()
            {
                @Override
                public void onResponse(Message msg)
                {
                    Bundle b = msg.getData();
                    // The reply bytes are under RESPONSE_MSG; a message without them produces no
                    // callback.
                    byte[] data = b.getByteArray("RESPONSE_MSG");

                    if (data != null)
                    {
                        String result = StringUtil.byteArrayToString(data);

                        Map<String, String> map = parseResponseData(data);

                        JSONObject json = null;
                        Log.d("JS", "[A4]" + result);
                        // The parsed fields gain a paynotice entry holding the whole reply as
                        // text.
                        map.put("paynotice", result);

                        if(map != null) {
                            json = new JSONObject(map);
                            Log.d("JS", "[A5]" + json.toJSONString());
                        }

                        // The name is read at reply time, so it is whatever the latest
                        // requestTaskDaemon call set.
                        if(AndroidNicePay.this.callbackJsName != null) {
                            if(json != null) {
                                callbackToJs(AndroidNicePay.this.callbackJsName, json.toJSONString());
                            }else{
                                callbackToJs(AndroidNicePay.this.callbackJsName, "");
                            }
                        }
                    }
                }
            };
        }

        /**
         * Turns the reply into success and message fields, plus the original approval number and
         * date for successful replies whose bytes 5 to 8 match one of the listed patterns.
         */
        private Map<String, String> parseResponseData(byte[] data){
            Map<String, String> map = new ArrayMap<>();

            // Offset of the approval number in a successful reply; the date follows right after
            // it.
            int LS_DLP_PREV_APPROVAL_NO = 105;

            // approvNo takes up to 12 bytes and dealDt up to 14; bytes not copied stay zero.
            byte[] approvNo = new byte[12];
            byte[] dealDt = new byte[14];

            // A null reply gives success false with the message 응답없음 (no response).
            if(data == null){
                //데이터 자체가 없는 경우
                map.put("success", "false");
                map.put("message", "응답없음");
                return map;
            }else if(data.length < 104) {
                //에러시 XXXXX<space data>에서 XXXXX만 추출
                map.put("success", "false");
                // Replies under 104 bytes are errors. Above 9 bytes the text from index 9 on is
                // trimmed into the message, e.g. a 40-byte reply gives characters 9 to 39; 9 bytes
                // or fewer give an empty message.
                if(data.length > 9) {
                    String string = StringUtil.byteArrayToString(data);
                    map.put("success", "false");
                    map.put("message", string.substring(9).trim());
                }else {
                    map.put("message", "");
                }
                return map;
            }else if(requestCode instanceof AbilityCode){
                // A reply to an AbilityCode request returns null instead of a map.
                return null;
            } else {
                // Padding to 342 keeps every fixed index read below, up to 341, inside the array;
                // a 200-byte reply gains 142 zero bytes, which match none of the tested values.
                data = Arrays.copyOf(data, Math.max(data.length, 342)); // 짧은 응답은 0으로 채워 읽는다
                // 응답코드 "0000"이면 성공
                if ((data[101] == 0x30) && (data[102] == 0x30) && (data[103] == 0x30) && (data[104] == 0x30)) {
                    // Bytes 5 to 7 select the layout. For the first two patterns the number is the
                    // 12 bytes at 105 and the date the 12 bytes at 117.
                    if(     (data[5] == 0x31) && (data[6] == 0x30) && (data[7] == 0x31)){
                        System.arraycopy(data, LS_DLP_PREV_APPROVAL_NO              , approvNo,0,12);
                        System.arraycopy(data, LS_DLP_PREV_APPROVAL_NO + 12         , dealDt  ,0,12);

                        map.put("approvalOrgApprovalNo", String.format("%s", new String(approvNo)).trim());

                        // When bytes 339 to 341 match, "20" is prefixed and eight characters kept,
                        // so copied text beginning 123456 gives 20123456; otherwise only the first
                        // six characters, 123456, are kept.
                        if ((data[339] == 0x4b) && (data[339 + 1] == 0x4b) && (data[339 + 2] == 0x4f)) {
                            map.put("approvalOrgDealDt", String.format("20%s", new String(dealDt)).substring(0, 8).trim());
                        }
                        else {
                            map.put("approvalOrgDealDt", String.format("%s", new String(dealDt)).substring(0, 6).trim());
                        }
                    }
                    else if( (data[5] == 0x31) && (data[6] == 0x30) && (data[7] == 0x35)){
                        // Same layout and date rule as the branch above.
                        System.arraycopy(data, LS_DLP_PREV_APPROVAL_NO              , approvNo,0,12);
                        System.arraycopy(data, LS_DLP_PREV_APPROVAL_NO + 12         , dealDt  ,0,12);

                        map.put("approvalOrgApprovalNo", String.format("%s", new String(approvNo)).trim());

                        if ((data[339] == 0x4b) && (data[339 + 1] == 0x4b) && (data[339 + 2] == 0x4f)) {
                            map.put("approvalOrgDealDt", String.format("20%s", new String(dealDt)).substring(0, 8).trim());
                        }
                        else {
                            map.put("approvalOrgDealDt", String.format("%s", new String(dealDt)).substring(0, 6).trim());
                        }
                    }
                    else if ((data[5] == 0x38) && (data[6] == 0x30) && (data[7] == 0x34) && (data[8] == 0x32)) {
                        // This pattern uses a 10-byte number at 105 and a 14-byte date at 115,
                        // keeping the first eight date characters.
                        System.arraycopy(data, LS_DLP_PREV_APPROVAL_NO, approvNo, 0, 10);
                        System.arraycopy(data, LS_DLP_PREV_APPROVAL_NO + 10, dealDt, 0, 14);

                        map.put("approvalOrgApprovalNo", String.format("%s", new String(approvNo)).trim());
                        map.put("approvalOrgDealDt", String.format("%s", new String(dealDt)).substring(0, 8).trim());
                    }
                    else if( ((data[5] == 0x35) && (data[6] == 0x30) && (data[7] == 0x31) && (data[8] == 0x30)) ||
                            ((data[5] == 0x38) && (data[6] == 0x30) && (data[7] == 0x35) && (data[8] == 0x30)) ||
                            ((data[5] == 0x34) && (data[6] == 0x30) && (data[7] == 0x31) && (data[8] == 0x30)) ||
                            ((data[5] == 0x33) && (data[6] == 0x30) && (data[7] == 0x31) && (data[8] == 0x30)) ||
                            ((data[5] == 0x33) && (data[6] == 0x30) && (data[7] == 0x31) && (data[8] == 0x31)) ||
                            ((data[5] == 0x38) && (data[6] == 0x30) && (data[7] == 0x38) && (data[8] == 0x30))){
                        // All six listed patterns use the 12+12 layout and keep six date
                        // characters, with no check of bytes 339 to 341.
                        System.arraycopy(data, LS_DLP_PREV_APPROVAL_NO              , approvNo,0,12);
                        System.arraycopy(data, LS_DLP_PREV_APPROVAL_NO + 12         , dealDt  ,0,12);

                        map.put("approvalOrgApprovalNo", String.format("%s", new String(approvNo)).trim());
                        map.put("approvalOrgDealDt", String.format("%s", new String(dealDt)).substring(0, 6).trim());
                    }
                    else {
                        //그 외 요청 재전송 결과는 이런 값들을 갖지 않는다.
                        map.put("approvalOrgApprovalNo", "");
                        map.put("approvalOrgDealDt", "");
                    }
                }
                else {
                    // 실패 응답: 앞 9바이트 이후를 메시지로 사용
                    String string = StringUtil.byteArrayToString(data);
                    // Any response code other than "0000" is a failure; the text from index 9 of
                    // the padded array on becomes the message.
                    map.put("success", "false");
                    map.put("message", string.substring(9).trim());
                    return map;
                }
            }

            // Each successful reply has both approval keys set by one of the branches above before
            // success true and an empty message are added.
            map.put("success", "true");
            map.put("message", "");
            return map;
        }

    }


}
