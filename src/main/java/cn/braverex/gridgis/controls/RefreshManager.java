package cn.braverex.gridgis.controls;

import cn.braverex.gridgis.display.DisplayTransformation;
import cn.braverex.gridgis.geometry.IEnvelope;

/**
 * Owns the render thread of a MapControl and hands it the refresh requests. A request that comes
 * while a render runs is kept, the latest one only, and drawn when the render ends.
 */
public class RefreshManager {
	/** the first layer drawn */
	public int startLayerId = 0;
	/**
	 * -1 draws all layers at once. Otherwise layers 0..endLayerId are drawn first, then the rest
	 * over them without clearing.
	 */
	public int endLayerId = -1;

	private MapControl mapControl;
	private RenderThread renderThread;
	/** the render thread's request is a full redraw */
	private boolean full;
	/** a synchronous render runs on the caller's thread */
	private boolean syncing;
	private IEnvelope nextEnvelope;
	private boolean nextFull;

	RefreshManager(MapControl mapControl) {
		this.mapControl = mapControl;
		renderThread = new RenderThread(mapControl);
		renderThread.setDaemon(true);
		renderThread.start();
	}

	/** @return true while a render runs, on the render thread or synchronously */
	public boolean isThreadRunning() {
		return syncing || renderThread.getPending();
	}

	/**
	 * Renders the envelope on the render thread, keeping the old pixels and the smooth state as
	 * they are.
	 */
	public void refresh(IEnvelope envelope, int id) {
		mapControl.refreshId = id;
		request(envelope, false);
	}

	/**
	 * A full request zeroes the pan offset and draws without smooth mode; otherwise the offset set
	 * by a pan shifts the cache and only the uncovered part is drawn.
	 */
	synchronized void request(IEnvelope envelope, boolean full) {
		if (isThreadRunning()) {
			nextFull = full || (nextEnvelope != null && nextFull);
			nextEnvelope = envelope;
			return;
		}
		this.full = full;
		renderThread.setEnvelope(envelope);
		renderThread.setPending(true);
	}

	/**
	 * Renders on the caller's thread, after waiting for the render thread.
	 */
	void refreshSync(IEnvelope envelope, boolean full) {
		while (true) {
			synchronized (this) {
				if (!isThreadRunning()) {
					syncing = true;
					break;
				}
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
			}
		}
		try {
			draw(envelope, full);
		} finally {
			endDraw();
		}
	}

	/** Run by the render thread for each request. */
	final void render(IEnvelope envelope) {
		try {
			draw(envelope, full);
		} finally {
			endDraw();
		}
	}

	private void draw(IEnvelope envelope, boolean full) {
		if (full) {
			mapControl.offsetX = 0;
			mapControl.offsetY = 0;
			((DisplayTransformation) mapControl.display.getDisplayTransformation()).setSmoothMode(false);
		}
		renderThread.drawMap(envelope);
		if (startLayerId == 0 && endLayerId >= 0) {
			// the layers above endLayerId, then the labels, go over the first pass
			startLayerId = endLayerId + 1;
			mapControl.clearBack = false;
			try {
				renderThread.drawMap(envelope);
			} finally {
				startLayerId = 0;
			}
		}
	}

	/** Ends a render: starts the request that came meanwhile, or lets the render thread wait. */
	private synchronized void endDraw() {
		syncing = false;
		if (nextEnvelope != null) {
			full = nextFull;
			renderThread.setEnvelope(nextEnvelope);
			nextEnvelope = null;
			renderThread.setPending(true);
		} else {
			renderThread.setPending(false);
		}
		// the view skips overlays while a render runs; this frame brings them back
		mapControl.repaint();
	}
}
