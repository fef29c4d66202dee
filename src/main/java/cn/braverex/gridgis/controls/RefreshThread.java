/*
 * Starts a refresh of targetMap's current extent with the next refresh id once its refresh manager
 * is idle, polling every 200 ms. toolMap's current tool is cleared in the meantime and restored
 * afterward.
 */
package cn.braverex.gridgis.controls;

import cn.braverex.gridgis.geometry.IEnvelope;

final class RefreshThread extends Thread 
{
	private MapControl targetMap;
	private MapControl toolMap;

	RefreshThread(MapControl toolMap, MapControl targetMap)
	{
		this.toolMap = toolMap;
		this.targetMap = targetMap;
	}

	@Override
	public void run()
	{
		IMapTool savedTool = toolMap.currentTool;
		
	    int i=0;
	    toolMap.currentTool=null;
	    
        // 等待当前刷新线程结束后再刷新，最多等待8次
        for (i=0; i<8; i++) {
        	// If all 8 checks find a refresh running, about 1.6 s pass and no refresh starts.
        	if(!targetMap.refreshManager.isThreadRunning())
        	{
        		IEnvelope envelope=targetMap.getExtent();
        		targetMap.clearBack=false;
        		targetMap.refreshManager.refresh(envelope, targetMap.refreshId+1);
        		break;
        	}
        	
           	try {
           		Thread.sleep(200);	
           	} 
            catch(Exception e) {
           	}
      	}      	

        toolMap.currentTool=savedTool;
	}
}
