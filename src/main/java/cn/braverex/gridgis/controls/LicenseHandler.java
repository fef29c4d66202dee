/*
 * Shows and hides license toasts from messages processed on this handler's looper. Message 257
 * shows a one-off toast with the machine code taken from the "key" bundle entry. Message 258
 * starts a repeating toast and keeps it in app.licenseToast. Message 259 stops that toast and
 * clears the reference.
 */
package cn.braverex.gridgis.controls;

import android.os.Handler;
import android.os.Message;

final class LicenseHandler extends Handler {
	private App app;
	
	LicenseHandler(App app) {
		this.app=app;
	}
	
	@Override  
	public void handleMessage(Message msg) {  		    
		String string = null;
		switch (msg.what) {
		case 257: { // license error
			    String key = msg.getData().getString("key");
			    if (key!=null)
			    {				    		
			    	LicenseToast messageToast = new LicenseToast(app, App.getInstance().getApplicationContext());		    	
			    	// Only arg1 equal to 1 builds text from the key.
			    	switch (msg.arg1) {
			    	case 1:
			    		string = String.format(
			    				"License Error,your machine code is\n%s", 
			    				key);
			    		break;
			    	default:
			    		break;
			    	}
			    	
			    	messageToast.setMessage(string);
			    	messageToast.startShowing();
			    }
				break;
			}
		case 258: // start showing a message
		{
			// The toast is kept on app so that a later 259 message can reach it and stop it.
			app.licenseToast = new LicenseToast(app, App.getInstance().getApplicationContext());
	    	app.licenseToast.setMessage(msg.getData().getString("string"));
	    	app.licenseToast.startShowing();
			break;
		}	
		case 259: // stop showing the message
		{
			if (app.licenseToast!=null)
			{
				app.licenseToast.stop();
			}
			// Cleared even when it was already null, so repeated 259 messages do nothing further.
			app.licenseToast=null;
			break;
		}
		default:
			break;
		}
		super.handleMessage(msg);   
	};  
	
	
}
