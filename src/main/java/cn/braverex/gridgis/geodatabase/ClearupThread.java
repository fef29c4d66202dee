/*
 * Frees loaded grid nodes on request in a background thread. It waits on its own monitor until
 * requested is set, then walks the provider's grids in order, clearing each loaded node and
 * recomputing the provider's loaded size until that falls under 1,000,000. It then runs garbage
 * collection and clears the request.
 */
package cn.braverex.gridgis.geodatabase;

import cn.braverex.gridgis.indexing.IGridNode;

final class ClearupThread extends Thread {
	boolean requested;
	private DataProvider provider;

	ClearupThread(DataProvider provider) {
		super("DataProvider.clearupThread thread");
		this.provider = provider;
		this.setPriority(Thread.MAX_PRIORITY);
	}

	public void run() {
		int i, j, l;
		IGridNode nodes[];
		boolean done;
		for (;;) {
			if (!requested) {
				synchronized (this) {
					try {
						// checked again under the lock, so a request made just now is not missed
						if (!requested)
							wait();
					} catch (Exception e) {
						e.printStackTrace();
					}
					continue;
				}
			}
			try {
				System.out.println("clearupThread is running");
				done = false;
				for (i = 0; i < provider.grids.length; i++) {
					// When 0 lies within gridMin[i]..gridMax[i], getOtherNodes(true) is used
					// instead of getNodes.
					if (0f >= provider.gridMin[i] && 0f <= provider.gridMax[i]) {
						nodes = provider.grids[i].getOtherNodes(true);
					} else {
						nodes = provider.grids[i].getNodes();
					}
					if(nodes == null){
						continue;
					}
					// unload nodes until the loaded size drops below the threshold
					for (j = 0; j < nodes.length; j++) {
						if (nodes[j].getIsLoaded()) {
							nodes[j].clearFeatures();
							DataProvider.decreaseLoadedSize(nodes[j].getLength());
							l = DataProvider.computeLoadedSize();
							DataProvider.loadedSize = l;
							// The pass ends at the first cleared node that brings the recomputed
							// size below 1,000,000, across all grids, not just this one.
							if (l < 1000000) {
								done = true;
								break;
							}
						}
					}
					if (done) {
						break;
					}
				}
				nodes = null;
				System.gc();
				// requested is reset only when the pass succeeds; after an exception the loop sees
				// it still set and runs another pass without waiting.
				requested = false;
			} catch (OutOfMemoryError err) {
				err.printStackTrace();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}
}
