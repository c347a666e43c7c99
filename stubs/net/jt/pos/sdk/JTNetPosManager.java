/* Stand-in for the card terminal, a payment device with its vendor daemon, which can't be had here. It answers each
   request (see ApprovalFragmentQ) on the main thread under "RESPONSE_MSG": bytes 0-4 the deal's sequence number, 5-8
   the request's transaction code; then for a positive amount the answer code "0000" at 101-104 and from 105 a new
   approval number (12 bytes) and the deal's date and time (yyMMddHHmmss), padded to 342 bytes; else the message. */
package net.jt.pos.sdk;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import net.jt.pos.utils.StringUtil;

import java.text.SimpleDateFormat;
import java.util.Date;

public class JTNetPosManager {

	public interface RequestCallback {
		void onResponse(Message msg);
	}

	private static JTNetPosManager instance;
	private int deals = 0;

	public static void init(Context context) {
		if (instance == null) instance = new JTNetPosManager();
	}

	public static JTNetPosManager getInstance() {
		return instance;
	}

	public void jtdmProcess(int code, byte[] request, RequestCallback callback) {
		jtdmProcess(code, request, 0, callback);
	}

	public void jtdmProcess(int code, byte[] request, int timeout, RequestCallback callback) {
		String req = StringUtil.byteArrayToString(request);
		String answer = String.format("%05d%s", ++deals, req.substring(0, 4));
		if (req.substring(4, 16).trim().matches("0*[1-9][0-9]*")) {
			String dealDt = new SimpleDateFormat("yyMMddHHmmss").format(new Date());
			answer = String.format("%-101s0000%012d%s%-213s", answer, deals, dealDt, "");
		} else {
			answer += "거래금액 오류";
		}
		Bundle b = new Bundle();
		b.putByteArray("RESPONSE_MSG", answer.getBytes(StringUtil.CHARSET));
		Message msg = Message.obtain();
		msg.setData(b);
		new Handler(Looper.getMainLooper()).post(() -> callback.onResponse(msg));
	}
}
