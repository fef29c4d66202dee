/*
 * Receives the what=1 message that TimeoutWatcher sends once a press outlasts the timeout. It
 * marks the MapControl as long-pressed and calls its long-press listener on this handler's thread.
 */
package cn.braverex.gridgis.controls;

import android.os.Handler;
import android.os.Message;

final class LongPressHandler extends Handler{
	private MapControl mapControl;
	LongPressHandler(MapControl mapControl)
	{
		this.mapControl=mapControl;
	}
	
	 @Override
	 public void handleMessage(Message msg)  {
		 switch(msg.what){
		        case 1: // long press
		        	this.mapControl.setLongPressed(true);	            
		        	this.mapControl.longPressListener.onLongPressed();		        	
		            break;
		        default:		        	
		            break;
		        }   
	 }
}
