package cn.braverex.gridgis.controls;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Region;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import cn.braverex.gridgis.display.Display;
import cn.braverex.gridgis.display.DisplayTransformation;
import cn.braverex.gridgis.display.IDisplay;
import cn.braverex.gridgis.display.ISymbol;
import cn.braverex.gridgis.geodatabase.IFeature;
import cn.braverex.gridgis.geometry.Envelope;
import cn.braverex.gridgis.geometry.IEnvelope;
import cn.braverex.gridgis.gridMap.Map;
import cn.braverex.gridgis.mapLayer.IFeatureLayer;
import cn.braverex.gridgis.mapLayer.ILayer;

import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The map widget. It is not a View itself (View.getDisplay would clash with getDisplay): it owns
 * one, which the app shows through getView. The map is rendered into a cache bitmap on a
 * background thread; the view draws the cache, a flash, the custom overlay and the current tool.
 * Create it on the UI thread.
 */
public class MapControl {
	/** the map cache and a scratch bitmap for shifting it; one pair per process */
	static Bitmap image, image2;
	/** canvases on image and image2 */
	Canvas g, g2;
	Paint paint = new Paint();
	int width, height;
	int backgroundColor = Color.WHITE;
	/** false keeps the old pixels for one draw */
	boolean clearBack = true;
	/** the pan shift in pixels since the last render */
	int offsetX, offsetY;
	boolean noCustomDraw;
	/** redraws only what a pan uncovers */
	public boolean smoothMode;
	boolean useFixedShapefile;
	boolean useLayerLabelStyle;
	IDisplay display;
	Map map;
	RefreshManager refreshManager;
	int refreshId;
	IMapTool currentTool;
	TimerTask pendingTask;
	/** label styles labelled first, by descending priority */
	Vector annotationList = new Vector();
	/** label style by layer index */
	Hashtable layerAnnotations = new Hashtable();
	List<ICustomDraw2> customDrawList = new CopyOnWriteArrayList<ICustomDraw2>();
	IDisplayListener displayListener;
	long costTime;
	/** the two blink phases; -1 shows the feature as it is drawn */
	int flashColor1 = Color.RED;
	int flashColor2 = -1;
	LongPressHandler longPressHandler;
	ILongPressListener longPressListener;
	long longPressTimeout;
	long touchDownTime;
	volatile boolean watching;
	/** false while a pan or pinch gesture draws the cache itself */
	boolean drawCache = true;

	private static final int FLASH_PERIOD = 500;

	private View view;
	private DisplayTransformation dt;
	private ICustomDraw customDraw;
	private ILongPressListener appLongPressListener;
	private Timer timer = new Timer(true);
	BlinkTask blinkTask;
	private ILayer flashLayer;
	private Thread watcher;
	private int longPressTolerance;
	private int downX, downY;
	private boolean longPressed;

	public MapControl(Context context) {
		view = new MapView(context);
		map = new Map();
		dt = new DisplayTransformation();
		display = new Display(null, dt);
		longPressHandler = new LongPressHandler(this);
		// the tool hears the long press first, then the app's listener
		longPressListener = new ILongPressListener() {
			@Override
			public void onLongPressed() {
				watching = false;
				if (currentTool instanceof IMapTool2)
					((IMapTool2) currentTool).onLongPressed();
				if (appLongPressListener != null)
					appLongPressListener.onLongPressed();
			}
		};
		refreshManager = new RefreshManager(this);
	}

	/** @return the view that shows the map */
	public View getView() {
		return view;
	}

	public IDisplay getDisplay() {
		return display;
	}

	public Map getMap() {
		return map;
	}

	/** @return a copy of the visible extent, or null before any was set */
	public IEnvelope getExtent() {
		return dt.getVisibleBounds();
	}

	public RefreshManager getRefreshManager() {
		return refreshManager;
	}

	/** Prepares the map for a load: its full extent, and the view shows the extent. */
	public void initMap(IEnvelope maxExtent) {
		map.init(maxExtent);
		refreshManager.endLayerId = -1;
		dt.setVisibleBounds(maxExtent);
	}

	/** Redraws the view; any thread may call it. */
	public void repaint() {
		view.postInvalidate();
	}

	/** Renders the visible extent again, on the render thread. */
	public void refresh() {
		refresh(getExtent());
	}

	/** Renders the envelope on the render thread. */
	public void refresh(IEnvelope envelope) {
		refresh(envelope, false);
	}

	/** pan: a render after a pan of (offsetX, offsetY), else a full one */
	void refresh(IEnvelope envelope, boolean pan) {
		if (envelope == null)
			return;
		if (width == 0) {
			// no cache yet: the render follows the size
			dt.setVisibleBounds(envelope);
			return;
		}
		refreshManager.request(envelope, !pan);
	}

	/** Renders the envelope on the caller's thread and returns when it is drawn. */
	public void refreshSync(IEnvelope envelope) {
		refreshSync(envelope, false);
	}

	/**
	 * Renders the visible extent over the old pixels once the render thread is idle, as when
	 * tiles arrive; the current tool hears no input while it waits.
	 */
	public void refreshLater() {
		new RefreshThread(this, this).start();
	}

	void refreshSync(IEnvelope envelope, boolean pan) {
		if (envelope == null)
			return;
		if (width == 0) {
			dt.setVisibleBounds(envelope);
			return;
		}
		refreshManager.refreshSync(envelope, !pan);
	}

	public IMapTool getCurrentTool() {
		return currentTool;
	}

	public void setCurrentTool(IMapTool tool) {
		watching = false;
		currentTool = tool;
		repaint();
	}

	/**
	 * Flashes the feature with its symbol in the layer; a null layer or feature stops flashing.
	 */
	public void flashFeature(ILayer layer, IFeature feature) {
		stopFlash();
		if (layer == null || feature == null)
			return;
		flashLayer = layer;
		ISymbol symbol = ((IFeatureLayer) layer).getRenderer().getSymbolByFeature(feature);
		startFlash(new BlinkTask(this, feature.getShape(), symbol, this));
	}

	/** Flashes a feature of the layer flashed last; null stops flashing. */
	public void flashFeature(IFeature feature) {
		flashFeature(feature == null ? null : flashLayer, feature);
	}

	/**
	 * Flashes each geometry with the symbol at the same index, times blinks (-1: 10).
	 */
	public void flashFeatures(Vector geometries, Vector symbols, int times) {
		stopFlash();
		if (geometries == null || geometries.size() == 0)
			return;
		BlinkTask task = new BlinkTask(this, geometries, symbols, this);
		if (times > 0)
			task.remainingBlinks = (byte) times;
		startFlash(task);
	}

	private void startFlash(BlinkTask task) {
		blinkTask = task;
		timer.scheduleAtFixedRate(task, 0, FLASH_PERIOD);
	}

	private void stopFlash() {
		if (blinkTask != null) {
			blinkTask.cancel();
			blinkTask = null;
		}
		repaint();
	}

	/** @return a copy of the map cache, which the caller may recycle */
	public Bitmap getCache() {
		return image.copy(image.getConfig(), true);
	}

	Canvas getImageCanvas() {
		return g;
	}

	public ICustomDraw getCustomDraw() {
		return customDraw;
	}

	/** Sets what draws over the map on every frame; null for none. */
	public void setCustomDraw(ICustomDraw customDraw) {
		this.customDraw = customDraw;
		repaint();
	}

	/** Adds a drawer that draws into the map cache after each render. */
	public void addCustomDraw(ICustomDraw2 customDraw2) {
		customDrawList.add(customDraw2);
	}

	public void removeCustomDraw(ICustomDraw2 customDraw2) {
		customDrawList.remove(customDraw2);
	}

	public void setDisplayListener(IDisplayListener listener) {
		displayListener = listener;
	}

	/** The listener hears the long presses of IMapTool2 tools, after the tool. */
	public void setLongPressListener(ILongPressListener listener) {
		appLongPressListener = listener;
	}

	/** With true, the layers take their labels' style from setLayerAnnotation. */
	public void setUseLayerLabelStyle(boolean use) {
		useLayerLabelStyle = use;
	}

	/** Sets the label style of the layer at property.layerIndex. */
	public void setLayerAnnotation(AnnotationProperty property) {
		layerAnnotations.put(Integer.valueOf(property.layerIndex), property);
	}

	/** The layers of these settings are labelled first, the highest priority first. */
	public void setLabelSettings(Vector labelSettings) {
		Vector list = new Vector(labelSettings);
		Collections.sort(list, new ElementComparator(this));
		annotationList = list;
	}

	/** With true, the fixed layers' memory is released to the view before each render. */
	public void setUseFixedShapefile(boolean use) {
		useFixedShapefile = use;
	}

	public void setBackgroundColor(int color) {
		backgroundColor = color;
	}

	void setLongPressed(boolean longPressed) {
		this.longPressed = longPressed;
	}

	/**
	 * Shifts the cache by the pan offset and limits g to the strips the shift uncovered, which
	 * are filled with the background. op is not used: a union clip throws on Android 9 and later,
	 * so one path holds both strips.
	 */
	void initRefresh0(Canvas g, Canvas g2, Paint paint, Bitmap image, Bitmap image2, int offsetX, int offsetY,
			int width, int height, int backgroundColor, Region.Op op) {
		paint.setColor(backgroundColor);
		g2.drawPaint(paint);
		g2.drawBitmap(image, offsetX, offsetY, null);
		g.drawBitmap(image2, 0, 0, null);
		Path strips = new Path();
		if (offsetX > 0)
			strips.addRect(0, 0, offsetX, height, Path.Direction.CW);
		else if (offsetX < 0)
			strips.addRect(width + offsetX, 0, width, height, Path.Direction.CW);
		if (offsetY > 0)
			strips.addRect(0, 0, width, offsetY, Path.Direction.CW);
		else if (offsetY < 0)
			strips.addRect(0, height + offsetY, width, height, Path.Direction.CW);
		g.clipPath(strips);
	}

	private void viewSizeChanged(int w, int h) {
		if (w <= 0 || h <= 0)
			return;
		image = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		image2 = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		g = new Canvas(image);
		g2 = new Canvas(image2);
		g.drawColor(backgroundColor);
		width = w;
		height = h;
		dt.setDeviceFrame(new Envelope(0, w, 0, h));
		display.setDisplayTransformation(dt);
		((Display) display).setCanvas(g);
		// the new cache is blank: render what was asked for, or shown, before
		if (dt.getVisibleBounds() != null)
			refresh();
	}

	private void drawView(Canvas canvas) {
		if (image == null)
			return;
		if (drawCache)
			canvas.drawBitmap(image, 0, 0, null);
		else
			canvas.drawColor(backgroundColor);
		// Overlays that draw through the shared Display wait while the render thread uses it;
		// a gesture that draws the cache itself always draws.
		boolean rendering = refreshManager.isThreadRunning();
		if (blinkTask != null && !rendering)
			blinkTask.draw(canvas);
		if (!noCustomDraw && customDraw != null)
			customDraw.draw(canvas);
		if (currentTool != null && (!rendering || !drawCache))
			currentTool.draw(canvas);
	}

	private void touchView(MotionEvent event) {
		int x = (int) event.getX();
		int y = (int) event.getY();
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downX = x;
			downY = y;
			longPressed = false;
			touchDownTime = event.getDownTime();
			if (currentTool instanceof IMapTool2)
				startWatch((IMapTool2) currentTool);
			if (currentTool != null)
				currentTool.pointerPressed(x, y, -1, -1);
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			watching = false;
			break;
		case MotionEvent.ACTION_MOVE:
			if (watching && (Math.abs(x - downX) > longPressTolerance || Math.abs(y - downY) > longPressTolerance))
				watching = false;
			if (currentTool == null)
				break;
			if (event.getPointerCount() > 1)
				currentTool.pointerDragged(x, y, (int) event.getX(1), (int) event.getY(1));
			else
				currentTool.pointerDragged(x, y, -1, -1);
			break;
		case MotionEvent.ACTION_UP:
			watching = false;
			// the long press took the place of this release
			if (longPressed && currentTool instanceof IMapTool2) {
				longPressed = false;
				break;
			}
			if (currentTool != null)
				currentTool.pointerReleased(x, y, -1, -1);
			break;
		case MotionEvent.ACTION_CANCEL:
			watching = false;
			break;
		}
	}

	private void startWatch(IMapTool2 tool) {
		longPressTimeout = tool.getLongPressTime();
		longPressTolerance = tool.getLongPressTolerance();
		watching = true;
		// a watcher still polling from the last touch goes on with this one
		if (watcher == null || !watcher.isAlive()) {
			watcher = new Thread(new TimeoutWatcher(this));
			watcher.setDaemon(true);
			watcher.start();
		}
	}

	/** The view that shows the map and passes size, touch and keys to the MapControl. */
	private class MapView extends View {
		MapView(Context context) {
			super(context);
			setFocusable(true);
			setFocusableInTouchMode(true);
		}

		@Override
		protected void onSizeChanged(int w, int h, int oldw, int oldh) {
			super.onSizeChanged(w, h, oldw, oldh);
			viewSizeChanged(w, h);
		}

		@Override
		protected void onDraw(Canvas canvas) {
			drawView(canvas);
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			touchView(event);
			return true;
		}

		@Override
		public boolean onKeyDown(int keyCode, KeyEvent event) {
			// the tools return false for a key they used
			if (currentTool != null && !currentTool.keyPressed(keyCode))
				return true;
			return super.onKeyDown(keyCode, event);
		}
	}
}
