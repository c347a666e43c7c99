/*
 * Makes closing the activity take two back presses. A press shows a toast and starts a 2000 ms
 * window, and a press inside that window finishes the activity.
 */
package me.sface.doh.pilatessandiego;

import android.app.Activity;
import android.widget.Toast;

public class CloseHandler {

	private final Activity activity;
	private long backKeyPressedTime = 0;

	public CloseHandler(Activity activity) {
		this.activity = activity;
	}

	public void onBackPressed() {
		// The time is only reset when the toast shows. With a toast at 10000 ms, a press at 11500
		// finishes the activity and a press at 12500 shows the toast again.
		if (System.currentTimeMillis() > backKeyPressedTime + 2000) {
			backKeyPressedTime = System.currentTimeMillis();
			Toast.makeText(activity, "'뒤로' 버튼을 한번 더 누르시면 종료됩니다.", Toast.LENGTH_SHORT).show();
			return;
		}
		activity.finish();
	}
}
