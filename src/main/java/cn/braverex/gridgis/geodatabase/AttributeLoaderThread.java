/*
 * Runs provider.innerLoadOtherAttribute on a top-priority thread; callers set layerIndex and
 * feature before starting it, then read result once finished is true.
 */
package cn.braverex.gridgis.geodatabase;

final class AttributeLoaderThread extends Thread{
	DataProvider provider;
	byte layerIndex;
	IFeature feature;
    String result[];
	boolean finished;

	AttributeLoaderThread(DataProvider provider) {
		super("loadOtherAttribute thread");
		this.provider = provider;
		this.setPriority(Thread.MAX_PRIORITY);
	}

	public void run() {
		result = provider.innerLoadOtherAttribute(layerIndex, feature);
		finished = true;
	}
}
