/*
 * Shows the toast of its LicenseToast and posts itself again after 3000 ms, looping until
 * LicenseToast.stop removes it.
 */
package cn.braverex.gridgis.controls;

final class ToastRunnable implements Runnable {
	private LicenseToast toast;

	ToastRunnable(LicenseToast toast) {
		this.toast = toast;
	}

	@Override
	public void run() {
		toast.toast.show();
		toast.handler.postDelayed(toast.r, 3000);// 每3秒执行一次runnable
	}

}
