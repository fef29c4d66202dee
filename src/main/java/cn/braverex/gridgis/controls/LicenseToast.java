/*
 * Wraps a long-duration Toast and a main-looper Handler. startShowing posts a ToastRunnable that
 * shows the toast again every three seconds, until stop removes the pending callback and cancels
 * the toast.
 */
package cn.braverex.gridgis.controls;

import android.content.Context;
import android.os.Handler;
import android.widget.Toast;

final class LicenseToast {
	private Context context = null;
	Toast toast = null;
	Handler handler = null;// 如果Toast要求一直显示，则需要一个定时器
	Runnable r = new ToastRunnable(this);

	LicenseToast(App app, Context context) {
		this.context = context;
		// The main looper runs the runnable on the UI thread, whichever thread built this object.
		handler = new Handler(this.context.getMainLooper());				

		toast = Toast.makeText(this.context, "", Toast.LENGTH_LONG);
	}

	void setMessage(String message) {
		toast.setText(message);
	}

	void startShowing() {
		handler.post(r);
	}
	
	void stop(){
		handler.removeCallbacks(r);
		toast.cancel();
	}
}
