/*
 * Drives MainActivity under Robolectric. Each test launches it through Start.launch, takes its
 * WebView, and calls the WebViewClient, the WebChromeClient or a JavaScript bridge object
 * directly. Answers to the page are read back as the last script the WebView evaluated, which
 * means the main looper must be idled first. TokenAsyncTask is run against a local HTTP server,
 * and payments go through JTNetPosManager, which answers each request on the main thread.
 */
package me.sface.doh.pilatessandiego;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.zxing.client.android.Intents;
import com.sun.net.httpserver.HttpServer;

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import net.jt.pos.sdk.JTNetPosManager;

import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	private static final String ORDERING = "https://ordering.example/mobile/index";

	/**
	 * Uses the package's launch intent and adds the extra "url" only when url is not null. The
	 * cast therefore also checks that MainActivity is the launch activity.
	 */
	private static MainActivity start(String url) throws Exception {
		return (MainActivity) Start.launch(url);
	}

	private static WebView webView(Activity activity) {
		return activity.findViewById(R.id.web_view);
	}

	/**
	 * Every method of this proxy returns the parsed Uri, so only getUrl gives a value of the right
	 * type; the client under test may call nothing else on it.
	 */
	private static WebResourceRequest request(String url) {
		return (WebResourceRequest) Proxy.newProxyInstance(MainActivityTest.class.getClassLoader(),
				new Class<?>[] { WebResourceRequest.class }, (proxy, method, args) -> Uri.parse(url));
	}

	/* the JSON that the last script handed to the page's callback */
	private static JSONObject answer(WebView webView, String callback) {
		// Runs the posted work that ends in evaluateJavascript.
		shadowOf(Looper.getMainLooper()).idle();
		String js = shadowOf(webView).getLastEvaluatedJavascript();
		assertTrue(js, js.startsWith(callback + "("));
		// The script is taken to be callback(json); so dropping the name, the "(" and the last two
		// characters leaves the JSON. For example, onPay({"success":"true"}); gives
		// {"success":"true"}.
		return (JSONObject) JSONValue.parse(js.substring(callback.length() + 1, js.length() - 2));
	}

	@Test
	public void launcherStartsMainActivityThatLoadsTheOrderingPage() throws Exception {
		MainActivity activity = start(null);
		WebView webView = webView(activity);
		View indicator = activity.findViewById(R.id.indicator);
		assertNotNull(indicator);
		assertTrue(webView.getSettings().getJavaScriptEnabled());
		assertEquals(ORDERING, shadowOf(webView).getLastLoadedUrl());
		for (String bridge : new String[] { "safefitpay", "AndroidNicePay", "AndroidQRScanner" }) {
			assertNotNull(bridge, shadowOf(webView).getJavascriptInterface(bridge));
		}
		// The page callbacks are called by hand. onPageStarted must show the indicator, and
		// onPageFinished must hide it with GONE rather than INVISIBLE.
		WebViewClient client = shadowOf(webView).getWebViewClient();
		client.onPageStarted(webView, ORDERING, null);
		assertEquals(View.VISIBLE, indicator.getVisibility());
		client.onPageFinished(webView, ORDERING);
		assertEquals(View.GONE, indicator.getVisibility());
	}

	@Test
	public void startedWithUrlLoadsThatAddress() throws Exception {
		MainActivity activity = start("https://ordering.example/mobile/order/7");
		assertEquals("https://ordering.example/mobile/order/7", shadowOf(webView(activity)).getLastLoadedUrl());
	}

	@Test
	public void linksStayInTheWebViewOrGoToTheAppThatHandlesThem() throws Exception {
		MainActivity activity = start(null);
		WebView webView = webView(activity);
		WebViewClient client = shadowOf(webView).getWebViewClient();
		// Web links on the ordering host and on other hosts alike are consumed and loaded in the
		// same WebView.
		for (String url : new String[] { "https://ordering.example/mobile/menu", "https://pay.example/checkout" }) {
			assertTrue(client.shouldOverrideUrlLoading(webView, request(url)));
			assertEquals(url, shadowOf(webView).getLastLoadedUrl());
		}

		// An intent: link is started for its package with the browsable category added. While
		// activity checks are off, Robolectric records the start whether or not anything resolves.
		String intentLink = "intent://scan#Intent;scheme=zxing;package=com.example.scan;end";
		assertTrue(client.shouldOverrideUrlLoading(webView, request(intentLink)));
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals("com.example.scan", started.getPackage());
		assertTrue(started.hasCategory(Intent.CATEGORY_BROWSABLE));

		// Once checks are on, a start that nothing resolves throws. The same link is then expected
		// to fall back to a market:details view for the package, which the added ResolveInfo lets
		// resolve.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		Intent store = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.example.scan"));
		ResolveInfo storeApp = new ResolveInfo();
		storeApp.activityInfo = new ActivityInfo();
		storeApp.activityInfo.packageName = "com.example.store";
		storeApp.activityInfo.name = "com.example.store.Details";
		shadowOf(activity.getPackageManager()).addResolveInfoForIntent(store, storeApp);
		assertTrue(client.shouldOverrideUrlLoading(webView, request(intentLink)));
		assertEquals(store.getData(), shadowOf(activity).getNextStartedActivity().getData());

		assertTrue(client.shouldOverrideUrlLoading(webView, request("ispmobile://TID=1")));
		assertEquals("https://mobile.vpay.co.kr/jsp/MISP/andown.jsp", shadowOf(webView).getLastLoadedUrl());
	}

	@Test
	public void windowOpenShowsADialogWithItsOwnWebViewThatClosingDestroys() throws Exception {
		WebView webView = webView(start(null));
		WebChromeClient chrome = shadowOf(webView).getWebChromeClient();
		// onCreateWindow must put a new WebView into the message's transport and show it in a
		// dialog whose decor view is the popup's root. onCloseWindow must destroy that WebView.
		WebView.WebViewTransport transport = webView.new WebViewTransport();
		assertTrue(chrome.onCreateWindow(webView, false, true,
				Message.obtain(new Handler(Looper.getMainLooper()), 0, transport)));
		WebView popup = transport.getWebView();
		assertNotNull(popup);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertSame(ShadowDialog.getLatestDialog().getWindow().getDecorView(), popup.getRootView());
		chrome.onCloseWindow(popup);
		assertTrue(shadowOf(popup).wasDestroyCalled());
	}

	@Test
	public void alertAndConfirmShowNativeDialogsThatAnswerThePage() throws Exception {
		MainActivity activity = start(null);
		WebView webView = webView(activity);
		WebChromeClient chrome = shadowOf(webView).getWebChromeClient();
		List<JsResult> confirmed = new ArrayList<>();

		// The receiver list must end up holding only the alert's result, and the confirm's result
		// must be marked cancelled. In other words, OK confirms the alert and the negative button
		// cancels the confirm.
		JsResult alertResult = new JsResult(confirmed::add);
		assertTrue(chrome.onJsAlert(webView, ORDERING, "saved", alertResult));
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.app_name), shadowOf(alert).getTitle());
		assertEquals("saved", shadowOf(alert).getMessage());
		alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

		JsResult confirmResult = new JsResult(confirmed::add);
		assertTrue(chrome.onJsConfirm(webView, ORDERING, "cancel?", confirmResult));
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(List.of(alertResult), confirmed);
		assertTrue(shadowOf(confirmResult).wasCancelled());
	}

	@Test
	public void orderingPageLocationRequestIsGranted() throws Exception {
		WebView webView = webView(start(null));
		List<Object> granted = new ArrayList<>();
		// The prompt callback records origin and answer for each page. The expected list
		// [ordering, true, pay, false] therefore means only the ordering host is allowed.
		for (String page : new String[] { "https://ordering.example/", "https://pay.example/" }) {
			shadowOf(webView).getWebChromeClient().onGeolocationPermissionsShowPrompt(page,
					(origin, allow, retain) -> granted.addAll(List.of(origin, allow)));
		}
		assertEquals(List.of("https://ordering.example/", true, "https://pay.example/", false), granted);
	}

	@Test
	public void backGoesBackInHistoryThenClosesOnASecondPress() throws Exception {
		MainActivity activity = start(null);
		WebView webView = webView(activity);
		// With history, back steps back one page and leaves the activity open. Without history,
		// the first press only shows CloseHandler's toast, and the second, well inside its 2000 ms
		// window, finishes the activity.
		shadowOf(webView).setCanGoBack(true);
		activity.onBackPressed();
		assertEquals(1, shadowOf(webView).getGoBackInvocations());
		assertFalse(activity.isFinishing());

		shadowOf(webView).setCanGoBack(false);
		activity.onBackPressed();
		assertNotNull(ShadowToast.getTextOfLatestToast());
		assertFalse(activity.isFinishing());
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void loginKeepsTheAccountAndPostsThePushToken() throws Exception {
		// A do-nothing executor keeps the token task from running. It stays RUNNING, no request
		// goes out, and its parameters can still be read.
		ShadowPausedAsyncTask.overrideExecutor(runnable -> { });
		MainActivity activity = start(null);
		MainActivity.safefitpay bridge = (MainActivity.safefitpay) shadowOf(webView(activity)).getJavascriptInterface("safefitpay");
		SharedPreferences prefs = activity.getSharedPreferences("APP", Context.MODE_PRIVATE);
		// Without the keep flag, nothing is written to the "APP" preferences.
		bridge.loginComplete("kim", "pw21", false);
		assertTrue(prefs.getAll().isEmpty());

		bridge.loginComplete("kim", "pw21", true);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("kim", prefs.getString("id", null));
		assertEquals("pw21", prefs.getString("pass", null));
		assertTrue(prefs.getBoolean("auto_login", false));
		TokenAsyncTask task = ReflectionHelpers.getField(activity, "mTask");
		assertEquals(AsyncTask.Status.RUNNING, task.getStatus());
		// mWorker.mParams holds AsyncTask's execute arguments; the second one is the form body
		// id=<account>&token=<push token>.
		String[] params = ReflectionHelpers.getField(ReflectionHelpers.getField(task, "mWorker"), "mParams");
		// getInstance keeps one FirebaseInstanceId whose token is fixed when it is created, so
		// this is the token the activity read.
		String token = FirebaseInstanceId.getInstance().getInstanceId().getResult().getToken();
		assertEquals("id=kim&token=" + token, params[1]);

		// A fresh launch must read the saved account back into its fields.
		MainActivity next = start(null);
		assertEquals("kim", ReflectionHelpers.getField(next, "mId"));
		assertEquals("pw21", ReflectionHelpers.getField(next, "mPass"));
	}

	@Test
	public void tokenTaskPostsItsBodyAndHandsOnTheAnswer() throws Exception {
		// Port 0 lets the system pick a free port. The handler records each body and replies with
		// the two bytes "ok", matching the length given to sendResponseHeaders.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		List<String> bodies = new ArrayList<>();
		server.createContext("/", exchange -> {
			bodies.add(new String(exchange.getRequestBody().readAllBytes(), UTF_8));
			exchange.sendResponseHeaders(200, 2);
			exchange.getResponseBody().write("ok".getBytes(UTF_8));
			exchange.close();
		});
		server.start();
		try {
			List<String> outputs = new ArrayList<>();
			TokenAsyncTask task = new TokenAsyncTask();
			task.setPostListener(outputs::add);
			task.execute("http://127.0.0.1:" + server.getAddress().getPort() + "/token", "id=kim&token=t1");
			// get waits up to 10 s for doInBackground, and idling then runs onPostExecute, which
			// hands the answer to the listener.
			task.get(10, TimeUnit.SECONDS);
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(List.of("id=kim&token=t1"), bodies);
			assertEquals(List.of("ok"), outputs);
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void qrScansAnswerThePageWithTheContentsOrTheCancel() throws Exception {
		MainActivity activity = start(null);
		WebView webView = webView(activity);
		MainActivity.AndroidQRScanner scanner = (MainActivity.AndroidQRScanner) shadowOf(webView).getJavascriptInterface("AndroidQRScanner");
		// Each scan starts QRCaptureActivity for a result, which is fed back by hand. The callback
		// gets success as the string "true" or "false", and on RESULT_OK the scanned contents
		// become the message.
		scanner.scanQRViaRearCamera("onScan");
		Intent scan = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(QRCaptureActivity.class.getName(), scan.getComponent().getClassName());
		shadowOf(activity).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra(Intents.Scan.RESULT, "T-42"));
		JSONObject answer = answer(webView, "onScan");
		assertEquals("true", answer.get("success"));
		assertEquals("T-42", answer.get("message"));

		scanner.scanQRViaFrontCamera("onFront");
		scan = shadowOf(activity).getNextStartedActivityForResult().intent;
		// The front-camera call asks for camera id 1, and a cancelled scan answers with a fixed
		// cancel message.
		assertEquals(1, scan.getIntExtra(Intents.Scan.CAMERA_ID, -1));
		shadowOf(activity).receiveResult(scan, Activity.RESULT_CANCELED, null);
		answer = answer(webView, "onFront");
		assertEquals("false", answer.get("success"));
		assertEquals("취소하였습니다.", answer.get("message"));
	}

	@Test
	public void paymentsAnswerThePageWithTheTerminalsAnswer() throws Exception {
		WebView webView = webView(start(null));
		MainActivity.AndroidNicePay pay = (MainActivity.AndroidNicePay) shadowOf(webView).getJavascriptInterface("AndroidNicePay");
		// The request is "1010", then "1000" padded to 12, then 24 spaces. On the terminal's first
		// deal the 342-byte answer holds "000011010" padded to 101, "0000", "000000000001", the
		// yyMMddHHmmss time and padding. The page must get today's yyMMdd as approvalOrgDealDt.
		pay.approvalCredit("{\"amount\":1000}", "onPay");
		JSONObject approval = answer(webView, "onPay");
		assertEquals("true", approval.get("success"));
		assertEquals(new SimpleDateFormat("yyMMdd").format(new Date()), approval.get("approvalOrgDealDt"));
		assertFalse(((String) approval.get("approvalOrgApprovalNo")).isEmpty());
		assertNotNull(approval.get("paynotice"));

		// The cancel sends back the approval's number and date with the amount. The terminal
		// numbers each deal from its own counter, so the cancel's approval number differs.
		approval.put("amount", 1000);
		pay.cancelCredit(approval.toJSONString(), "onCancel");
		JSONObject cancel = answer(webView, "onCancel");
		assertEquals("true", cancel.get("success"));
		assertNotEquals(approval.get("approvalOrgApprovalNo"), cancel.get("approvalOrgApprovalNo"));

		pay.approvalCash("{\"amount\":\"500\"}", "onCash");
		assertEquals("true", answer(webView, "onCash").get("success"));
		// Answers are then fed straight to the bridge's callback. A 104-byte message ending in
		// "000" must fail, while a 200-byte one holding "0000" at bytes 101-104 succeeds, so a
		// message shorter than 342 bytes still counts.
		JTNetPosManager.RequestCallback terminal = ReflectionHelpers.getField(pay, "requestCallback");
		String[][] shortAnswers = { { String.format("%-101s000", "001041010"), "false" },
				{ String.format("%-101s0000%95s", "002001010", ""), "true" } };
		for (String[] shortAnswer : shortAnswers) {
			Message msg = new Message();
			msg.getData().putByteArray("RESPONSE_MSG", shortAnswer[0].getBytes(UTF_8));
			terminal.onResponse(msg);
			assertEquals(shortAnswer[1], answer(webView, "onCash").get("success"));
		}

		// Amount 0 fails the terminal's nonzero check, so its answer carries a message right after
		// the transaction code. The page gets success "false" with that message.
		pay.cancelCash("{\"amount\":0}", "onDecline");
		JSONObject declined = answer(webView, "onDecline");
		assertEquals("false", declined.get("success"));
		assertEquals("거래금액 오류", declined.get("message"));

		// A JSON array is not an object, so the call must return without answering; the last
		// script is still the onDecline one.
		pay.approvalCredit("[1000]", "onList");
		assertEquals(declined, answer(webView, "onDecline"));
	}

	@Test
	public void md5AndScreenWidthHelpers() throws Exception {
		// getMD5 gives 32 lowercase hex characters, and the second case uses a non-ASCII password.
		assertEquals("067490e2d67398cb6a014115b08f8f3c", new String(MainActivity.getMD5("pw21")));
		assertEquals("4fea225ab158ba1d005eff3e98feaa08", new String(MainActivity.getMD5("비밀")));
		MainActivity activity = start(null);
		assertEquals(activity.getResources().getDisplayMetrics().widthPixels, MainActivity.getWidth(activity));
	}
}
