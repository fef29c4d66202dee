/*
 * Polls every 500 ms while the control's watching flag is set. Once a touch has been held longer
 * than longPressTimeout, it zeroes touchDownTime, posts a message with what set to 1 to
 * longPressHandler and stops.
 */
package cn.braverex.gridgis.controls;

import android.os.Message;
import android.os.SystemClock;

final class TimeoutWatcher implements Runnable {
	private MapControl mapControl;

	TimeoutWatcher(MapControl mapControl) {
		this.mapControl=mapControl;
	}

	@Override
	public void run() {
		while (this.mapControl.watching) {
			if (SystemClock.uptimeMillis() - this.mapControl.touchDownTime > this.mapControl.longPressTimeout) {
				this.mapControl.touchDownTime = 0;

				Message msg = new Message();
				msg.what = 1;// 长按事件类型
				this.mapControl.longPressHandler.sendMessage(msg);// 发送消息到LongpressHandler中

				break;
			}
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {				
				e.printStackTrace();
			}
		}
	}
}
