/*
 * Hands a background task's string result to a listener. AsyncTask runs onPostExecute on the main
 * thread, which forwards the result, even a null one, when a listener is set.
 */
package me.sface.doh.pilatessandiego;

import android.os.AsyncTask;

public abstract class BaseAsyncTask extends AsyncTask<String, Void, String> {

	public interface PostListener {
		void onPost(String output);
	}

	private PostListener postListener;

	public void setPostListener(PostListener postListener) {
		this.postListener = postListener;
	}

	@Override
	protected void onPostExecute(String output) {
		if (postListener != null) postListener.onPost(output);
	}
}
