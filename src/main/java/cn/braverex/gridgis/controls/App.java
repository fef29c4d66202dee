package cn.braverex.gridgis.controls;

import android.app.Application;
import android.os.Handler;

import java.io.File;

/**
 * The application of an app that uses gridgis; name it in the manifest
 * (application android:name="cn.braverex.gridgis.controls.App"). It holds the licence path and
 * the handler that shows licence messages.
 */
public class App extends Application {
	private static App instance;
	private Handler messageHandler;
	/** the message toast that message 259 stops */
	LicenseToast licenseToast;

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		// created here, on the main thread, so it handles messages on the main looper
		messageHandler = new LicenseHandler(this);
	}

	public static App getInstance() {
		return instance;
	}

	/**
	 * The licence file, license.sn in the app's files folder; the folder also holds the
	 * &lt;machine code&gt;.sn files looked up when that file is missing.
	 */
	public String getLicensePath() {
		return new File(getFilesDir(), "license.sn").getAbsolutePath();
	}

	public Handler getMessageHandler() {
		return messageHandler;
	}
}
