/*
 * Turns touch gestures into map panning and pinch zooming for a MapControl. A press records the
 * touched point in both screen and map coordinates. A one-finger drag either slides the cached map
 * image and moves the extent on release, or, with smooth panning on, moves the extent and
 * refreshes on every move. A second pointer switches to zoom mode: the finger spread sets a scale,
 * clamped to the transformation's zoom range, and draw scales the cached image around the finger
 * midpoint. On release the zoom is applied, optionally snapped to a fixed level, and the extent is
 * shifted so the midpoint keeps its map point. Every pointer handler does nothing while the
 * refresh manager's thread runs, and the tool shares the noCustomDraw and drawCache flags with
 * MapControl.
 */
package cn.braverex.gridgis.controls;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import cn.braverex.gridgis.display.DisplayTransformation;
import cn.braverex.gridgis.geometry.Arithmetic;
import cn.braverex.gridgis.geometry.IEnvelope;
import cn.braverex.gridgis.geometry.IPoint;
import cn.braverex.gridgis.geometry.Point;

/**
 * 平移工具
 * */
public class PanTool implements IMapTool {
    /**指针位置x*/
    private int pointerX = -1;
    /**指针位置y*/
    private int pointerY = -1;
    /**第二指针位置x*/
    private int pointer2X = -1;
    /**第二指针位置y*/
    private int pointer2Y = -1;
    /**前一次拖动点*/
    private IPoint lastMapPoint = new Point();
    /**是否拖动*/
    private boolean dragging = false;
    /**拖动的距离*/
    private int dragDeltaX;
    /**拖动的距离*/
    private int dragDeltaY;
    /** 绘制 */
    private Paint paint;
    /**对应地图控件*/
    private MapControl mapControl;
    /** 按下点 */
    private IPoint pressMapPoint;

    /** 屏幕按下点 */
    private int pressScreenX;
    /** 屏幕按下点 */
    private int pressScreenY;

    /** 两指开始的距离 */
    private double startDistance = -1;
    /** true 表示正在放大缩小, false表示平移 */
    private boolean zooming = false;
    /** 放大缩小 比例 */
    private double zoomScale;
    /** 放大缩小的中心点 x y */
    private int pivotX;
    /** 放大缩小的中心点 x y */
    private int pivotY;

    /** 平滑平移 */
    private boolean smoothPan;

    public boolean state;

    /**
     * @param mapControl MapControl
     */
    public PanTool(MapControl mapControl) {
        this.mapControl = mapControl;

        paint = new Paint();
        paint.setColor(Color.WHITE);
        // Smooth panning starts off, so a drag slides the cached image and the extent changes only
        // on release.
        smoothPan = false;
    }

    /**
     * 打开平滑平移功能
     */
    public void openSmooth() {
        this.smoothPan = true;
    }

    /**
     * 关闭平滑平移功能
     */
    public void closeSmooth() {
        this.smoothPan = false;
    }

    /**
     * Paints the gesture preview from the shared MapControl.image; release sets drawCache again,
     * which stops this preview until the next press clears it.
     */
    @Override
    public void draw(Canvas canvas) {
        if(mapControl.drawCache)
            return;
        if (zooming) {
            // If the last move reported only one pointer, no zoom preview is drawn.
            if (pointer2X != -1 && pointer2Y != -1) {
                canvas.save();
                // Scaling about the finger midpoint keeps that pixel fixed, matching the pivot
                // used on release.
                if (zoomScale != 0)
                    canvas.scale((float) zoomScale, (float) zoomScale, pivotX, pivotY);
                canvas.drawBitmap(MapControl.image, 0, 0, paint);
                canvas.restore();
            }
        }
        if (dragging) {
            if (!smoothPan) {
                // Shifts the image by the finger's travel since the press, e.g. a press at
                // (100,200) with the pointer now at (130,190) draws it at (30,-10).
                canvas.drawBitmap(MapControl.image, pointerX - pressScreenX, pointerY - pressScreenY, paint);
            } else {
                // In smooth mode each move has already re-rendered the image for the new extent,
                // so it is drawn in place.
                canvas.drawBitmap(MapControl.image, 0, 0, paint);
            }
        }
    }

    @Override
    public void action() {

    }

    /**
     * Reports every key as handled without acting on it.
     */
    @Override
    public boolean keyPressed(int keyCode) {
        return true;
    }

    @Override
    public void pointerDragged(int x, int y, int x2, int y2) {
        // Moves that arrive while the refresh thread runs are dropped.
        if (mapControl.getRefreshManager().isThreadRunning())
            return;
        pointerX = x;
        pointerY = y;
        pointer2X = x2;
        pointer2Y = y2;
        // -1 marks an absent second pointer, and any move with two pointers is treated as zooming.
        if (x2 != -1 && y2 != -1) {
            // Only the first two-pointer move fixes the start distance and pivot, and later moves
            // measure against them. Panning stops here, so draw shows only the zoom preview.
            if (!zooming) {
                dragging = false;
                startDistance = Arithmetic.Distance(x, y, x2, y2);
                pivotX = (x + x2) / 2;
                pivotY = (y + y2) / 2;
                zooming = true;
            }

            // 计算放大倍数
            zoomScale = Arithmetic.Distance(x, y, x2, y2) / startDistance;
            // 判断缩放范围
            DisplayTransformation displayTransformation = (DisplayTransformation) mapControl.getDisplay()
                    .getDisplayTransformation();
            // The zoom is divided by the scale, so spreading the fingers (scale above 1) lowers
            // the value.
            float newZoom = (float) (displayTransformation.getZoom() / zoomScale);
            // When clamped, zoomScale is recomputed so that zoom divided by zoomScale equals the
            // limit. For example, zoom 4 and maxZoom 8 with a pinch to 0.25 would give 16, so the
            // scale becomes 0.5.
            if (newZoom >= displayTransformation.maxZoom) {
                zoomScale = displayTransformation.getZoom() / displayTransformation.maxZoom;
            } else if (newZoom <= displayTransformation.minZoom) {
                zoomScale = displayTransformation.getZoom() / displayTransformation.minZoom;
            }

            mapControl.noCustomDraw = true;
            mapControl.repaint();

            // Returning here keeps a two-finger move from also panning.
            return;
        }

        if (dragging) {
            // The finger's current map position. Press point minus this is the pan offset, which
            // moves the content with the finger.
            mapControl.getDisplay().getDisplayTransformation().toMapPoint(x, y, lastMapPoint);

            if (!smoothPan) {
                // Only stored and repainted. draw reads pointer minus press, and the extent
                // changes on release.
                dragDeltaX = x - pressScreenX;
                dragDeltaY = y - pressScreenY;

                mapControl.repaint();
            } else {
                int dx = x - pressScreenX;
                int dy = y - pressScreenY;

                // Offsetting by the press map point minus the current one puts the map point first
                // touched back under the finger.
                IEnvelope newExtent = mapControl.getExtent();
                newExtent.offset(pressMapPoint.getX() - lastMapPoint.getX(),
                        pressMapPoint.getY() - lastMapPoint.getY());


                // After the shift, the finger's pixel maps to the press point again, so
                // lastMapPoint and the screen press point are reset and the next move is measured
                // from here.
                lastMapPoint.setX(pressMapPoint.getX());
                lastMapPoint.setY(pressMapPoint.getY());

                mapControl.offsetX = dx;
                mapControl.offsetY = dy;
                pressScreenX= x;
                pressScreenY= y;



                if (mapControl.getDisplay().getDisplayTransformation().getZooms() != null) {
                    mapControl.clearBack = false;
                }

                mapControl.noCustomDraw = false;
                // The refresh is synchronous on every move, so the view follows the finger without
                // waiting for release.
                mapControl.refreshSync(newExtent, true);
            }
        }
    }

    @Override
    public void pointerPressed(int x, int y, int x2, int y2) {
        if (mapControl.getRefreshManager().isThreadRunning())
            return;
        // Renders the custom drawing onto MapControl's image canvas before the press is recorded.
        if (mapControl.getCustomDraw() != null) {
            mapControl.getCustomDraw().draw(mapControl.getImageCanvas());
        }

        // A new Point is created on each press because a committed non-smooth pan clears this
        // field.
        pressMapPoint = new Point();
        mapControl.getDisplay().getDisplayTransformation().toMapPoint(x, y, pressMapPoint);
        lastMapPoint.setX(pressMapPoint.getX());
        lastMapPoint.setY(pressMapPoint.getY());

        pressScreenX = x;
        pressScreenY = y;

        dragging = true;
        mapControl.noCustomDraw = true;
        // Clearing drawCache turns on draw's preview for this gesture.
        mapControl.drawCache = false;
    }

    @Override
    public void pointerReleased(int x, int y, int x2, int y2) {
        if (mapControl.getRefreshManager().isThreadRunning())
            return;
        // A release with no recorded press is ignored, including a second release after a
        // committed pan.
        if (pressMapPoint == null)
            return;
        if (zooming) {
            // The pivot's map point is taken before the zoom changes.
            Point pivotPoint = new Point();
            mapControl.getDisplay().getDisplayTransformation().toMapPoint(pivotX, pivotY, pivotPoint);
            // 手指抬起停止放大缩小
            zooming = false;

            // 计算放大倍数，并设置
            double targetZoom = (mapControl.getDisplay().getDisplayTransformation().getZoom() / zoomScale);

            DisplayTransformation displayTransformation = ((DisplayTransformation) mapControl.getDisplay()
                    .getDisplayTransformation());
            if (displayTransformation.fixZoomLevel) {// 设置到固定缩放层次
                float[] zooms = mapControl.getDisplay().getDisplayTransformation().getZooms();
                if (zooms != null) {
                    byte levelCount = (byte) zooms.length;
                    byte level;
                    // Scans for the first level whose zoom is below targetZoom, then steps back
                    // one, giving the last level still at or above targetZoom. With zooms
                    // {8,4,2,1} and targetZoom 3 the scan stops at index 2, so level becomes 1.
                    for (level = 0; level < levelCount && !(zooms[level] < targetZoom); level++) {
                    }
                    level = (byte) (level - 1);
                    // If snapping lands on the current level, the gesture would have no effect, so
                    // the index steps by one instead: up when the fingers spread (scale above 1),
                    // down when they pinch.
                    if (level == mapControl.getDisplay().getDisplayTransformation().getZoomIndex()) {// 缩放层次未变
                        if (zoomScale > 1)
                            level++;
                        else
                            level--;
                    }

                    // Keeps level within 0 to levelCount-1. The level count is held in a byte, so
                    // this assumes at most 127 levels.
                    if (level == levelCount)
                        level--;
                    // A targetZoom above zooms[0] makes level -1 after the step back, and this
                    // raises it to 0.
                    if (level < 0)
                        level++;
                    mapControl.getDisplay().getDisplayTransformation().setZoomIndex(level);
                } else {
                    // Without a level list, the computed zoom is set directly.
                    mapControl.getDisplay().getDisplayTransformation().setZoom((float) targetZoom);
                }
            } else {// 设置到放大倍数
                mapControl.getDisplay().getDisplayTransformation().setZoom((float) targetZoom);
            }

            if (mapControl.getDisplay().getDisplayTransformation().getZooms() != null) {
                mapControl.clearBack = false;
            }
            mapControl.noCustomDraw = false;
            mapControl.drawCache = true;
            // 刷新
            Point newPivotPoint = new Point();
            // The pivot pixel is projected again under the new zoom. Offsetting by the old point
            // minus the new one puts the original map point back under the finger midpoint.
            mapControl.getDisplay().getDisplayTransformation().toMapPoint(pivotX, pivotY, newPivotPoint);
            IEnvelope newExtent = mapControl.getExtent();
            newExtent.offset(pivotPoint.getX() - newPivotPoint.getX(), pivotPoint.getY() - newPivotPoint.getY());
            mapControl.refresh(newExtent);

            // Clears the drag flag left set by the initial press, so draw stops its pan preview.
            dragging = false;
            return;
        }

        mapControl.noCustomDraw = false;
        mapControl.drawCache = true;
        // A zero delta means a tap, which causes no refresh.
        dragDeltaX = x - pressScreenX;
        dragDeltaY = y - pressScreenY;

        if (!smoothPan) {
            if ((dragDeltaX != 0) || (dragDeltaY != 0)) {
                IEnvelope newExtent = mapControl.getExtent();
                // The offset uses lastMapPoint from the last drag, not the release position.
                newExtent.offset(pressMapPoint.getX() - lastMapPoint.getX(), pressMapPoint.getY() - lastMapPoint.getY());
                if (mapControl.getDisplay().getDisplayTransformation().getZooms() != null) {
                    mapControl.clearBack = false;
                }
                mapControl.offsetX = dragDeltaX;
                mapControl.offsetY = dragDeltaY;
                mapControl.refresh(newExtent, true);
                // Clearing the press means a repeated release without a new press returns early.
                pressMapPoint = null;
            }
        }
        dragging = false;
    }
}
