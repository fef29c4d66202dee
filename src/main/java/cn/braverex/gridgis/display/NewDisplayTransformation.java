/*
 * Turns map coordinates into screen coordinates for line geometries, using a copy of a
 * DisplayTransformation's origin, scale, angle and filter that update() takes. update() must run
 * before any conversion, because it also sets the static view that mapToScreen reads, and the last
 * update from any instance wins. toScreenPoints picks a route on each call: wrapped geometries
 * hand back their own screen arrays, and others go through mapToScreen or, with a filter and no
 * angle, through projectToScreen. Non-wrapped results are written into the one static screen
 * buffer as [count, x0, y0, ...], so a result must be used before the next conversion overwrites
 * it. The remaining methods build shorts, ints, floats and doubles from fixed byte positions of an
 * array.
 */
package cn.braverex.gridgis.display;

import cn.braverex.gridgis.geometry.IPoint;
import cn.braverex.gridgis.geometry.IWrappedGeometry;
import cn.braverex.gridgis.geometry.LineString;
import cn.braverex.gridgis.geometry.Point;

/**
 * Converts map coordinates to screen coordinates from a snapshot of a DisplayTransformation.
 * Unrotated, unfiltered work goes through toScreen and toScreenWithRotate.
 */
public class NewDisplayTransformation {
	
    /**
     * Origin and scale are copied by update(). Only projectToScreen reads these instance copies;
     * the other routes use the static view, which is set from the same values.
     */
    private float scale;
    private double originX;
    private double originY;
    /**
     * The filter and both flags are set together in update() and decide the route in
     * toScreenPoints. Rotation is tested first, so when both flags are true the rotated route is
     * taken.
     */
    private IDisplayTransformationFilter filter;
    private boolean hasFilter;
    private boolean hasRotation;
	/**
	 * One output buffer shared by every instance. Its 100000 floats leave room for 49999 points
	 * after the count slot. Arrays returned by the non-wrapped routes are this same array, so a
	 * later conversion overwrites an earlier result.
	 */
	public static float[] screen = new float[100000];

    /**
     * The view of the last init(), plus the angle update() passes on. It is static so that the
     * static mapToScreen converts with the same view as Display.
     */
    private static double viewOriginX, viewOriginY, viewWidth, viewHeight;
    private static float viewScale, viewAngle;

    /**
     * Only origin, scale and size reach the static view here. The angle is set separately by
     * update() just before this call.
     */
    private void init(double originX, double originY, float scale, float xOffset, float yOffset, double width, double height) {
        // xOffset and yOffset are the device frame's corner, which is always 0,0.
        viewOriginX = originX;
        viewOriginY = originY;
        viewScale = scale;
        viewWidth = width;
        viewHeight = height;
    }

    /**
     * Converts length values of mapPoints (x,y pairs from offset) with the view of the last init()
     * into screenPoints as [count, x0, y0, ...], the same formula as
     * DisplayTransformation.fromMapPoint without the filter. With rotate, the points turn by the
     * view angle about the device centre. Points past the buffer's room are dropped.
     */
    public static float[] mapToScreen(double[] mapPoints, int offset, int length, boolean rotate, float[] screenPoints) {
        // Room check: with the 100000-float buffer, (100000 - 1) / 2 = 49999 points fit. An odd
        // length drops the trailing lone coordinate, since 5 / 2 = 2 points.
        int n = Math.min(length / 2, (screenPoints.length - 1) / 2);
        // viewAngle is in degrees. Because screen y grows downward, a positive angle turns points
        // clockwise as seen on screen.
        double a = Math.toRadians(viewAngle);
        double cos = Math.cos(a), sin = Math.sin(a), cx = viewWidth / 2, cy = viewHeight / 2;
        for (int i = 0; i < n; i++) {
            // Example: originX 100, scale 2 and map x 110 give sx = (110 - 100) / 2 = 5.
            double sx = (mapPoints[offset + 2 * i] - viewOriginX) / viewScale;
            // Screen y grows downward, so y is measured down from viewOriginY at the top edge.
            // Example: originY 500, map y 480 and scale 2 give sy = 10.
            double sy = (viewOriginY - mapPoints[offset + 2 * i + 1]) / viewScale;
            if (rotate) {
                double dx = sx - cx, dy = sy - cy;
                sx = cx + dx * cos - dy * sin;
                sy = cy + dx * sin + dy * cos;
            }
            screenPoints[2 * i + 1] = (float) sx;
            screenPoints[2 * i + 2] = (float) sy;
        }
        // The count goes in slot 0 as a float and coordinates start at slot 1, which is why the
        // room check subtracts one.
        screenPoints[0] = n;
        return screenPoints;
    }

    NewDisplayTransformation() {
    }

    /**
     * Copies the source's state and refreshes the static view, which is shared by all instances
     * and by mapToScreen.
     */
    void update(DisplayTransformation o) {
        this.filter = o.filter;
        this.originX = o.originX;
        this.originY = o.originY;
        this.scale = o.scale;
        this.hasFilter = o.getFilter() != null;
        // Any nonzero angle sends toScreenPoints to the rotated route.
        this.hasRotation = o.getAngle() != 0.0f;
        viewAngle = o.getAngle();
        // init receives the same origin and scale as the Java fields, plus the source's offsets
        // and size.
        this.init(this.originX, this.originY,
                this.scale, o.xOffset, o.yOffset,
                o.width, o.height);
    }

    /**
     * With an angle the rotated arrays are used; otherwise a filter sends the raw map points
     * through projectToScreen; otherwise the plain conversion runs. For wrapped geometries, the
     * geometry's own arrays stand in for the unfiltered conversions.
     */
    float[] toScreenPoints(LineString geometry) {
        if (geometry instanceof IWrappedGeometry) {
            if (this.hasRotation) {
                return ((IWrappedGeometry) geometry).getScreenPointsWithRotate();
            } else if (this.hasFilter) {
                return this.projectToScreen(geometry.getPoints());
            } else {
                return ((IWrappedGeometry) geometry).getScreenPoints();
            }
        } else {
            double[] mapPoints = geometry.getPoints();
            if (this.hasRotation) {
                return this.toScreenWithRotate(mapPoints, screen);
            } else if (this.hasFilter) {
                return this.projectToScreen(mapPoints);
            } else {
                return this.toScreen(mapPoints, screen);
            }
        }
    }

    /**
     * Skips the angle and filter checks and always takes the unrotated, unfiltered route.
     */
    float[] toScreenPointsNoRotate(LineString geometry) {
        if (geometry instanceof IWrappedGeometry) {
            return ((IWrappedGeometry) geometry).getScreenPoints();
        } else {
            return this.toScreen(geometry.getPoints(), screen);
        }
    }

    /**
     * Always takes the rotated route. At angle zero the rotation leaves points in place (cos 1,
     * sin 0).
     */
    float[] toScreenPointsRotated(LineString geometry) {
        if (geometry instanceof IWrappedGeometry) {
            return ((IWrappedGeometry) geometry).getScreenPointsWithRotate();
        } else {
            return this.toScreenWithRotate(geometry.getPoints(), screen);
        }
    }

    private float[] toScreen(double[] mapPoints, float[] screenPoints) {
        return mapToScreen(mapPoints, 0, mapPoints.length, false, screenPoints);
    }

    // Passes each map point through the filter and writes screen coordinates
    // into the shared buffer; screen[0] holds the number of points.
    private float[] projectToScreen(double[] mapPoints)  {
        // Needs at least one point, since the first pair is read before the loop. One Point object
        // is reused for every filter call.
        int length = mapPoints.length;
        length /= 2;
        // The first point fills slots 1 and 2, so the loop writes from slot 3 on.
        int outIndex = 3;
        IPoint filteredPoint = null;
        double px = mapPoints[0];
        double py = mapPoints[1];

        Point mapPoint = new Point(px, py);
        filteredPoint = this.filter.fromMapPoint(mapPoint, null);
        px = filteredPoint.getX();
        py = filteredPoint.getY();
        // Same formula as mapToScreen without rotation, but it reads the instance copies of origin
        // and scale.
        screen[1] = (float) ((px - this.originX) / this.scale);
        screen[2] = (float) ((this.originY - py) / scale);

        for (int i = 1; i < length; i++) {
            px = mapPoints[i << 1];
            py = mapPoints[(i << 1) + 1];
            mapPoint.setX(px);
            mapPoint.setY(py);
            filteredPoint = this.filter.fromMapPoint(mapPoint, null);
            px = filteredPoint.getX();
            py = filteredPoint.getY();
            screen[outIndex++] = (float) ((px - this.originX) / this.scale);
            screen[outIndex++] = (float) ((this.originY - py) / scale);
        }
        // The count comes from the write position: three points end with outIndex 7, so (7 - 1) /
        // 2 = 3.
        screen[0] = (outIndex - 1) / 2;
        return screen;
    }


    private float[] toScreenWithRotate(double[] mapPoints, float[] screenPoints) {
        return mapToScreen(mapPoints, 0, mapPoints.length, true, screenPoints);
    }


    /**
     * Builds the short with data[1] as the high byte and data[0] as the low byte, so data[0] 0x34
     * and data[1] 0x12 give 0x1234.
     */
    short readShortBigEndian(byte[] data, boolean flag){
        int shift = 0;
        short result = 0;
        int i;

        for (i = 1; i >= shift; --i){
            result <<= 8;
            result |= data[i] & 0xFF;
        }
        return result;
    }

    /**
     * data[2] is the high byte and data[1] the low byte.
     */
    short readShortBigEndianTail(byte[] data, int offset){
        int shift = 0;
        short result = 0;
        int i;

        for (i = 2; i > shift; --i){
            result <<= 8;
            result |= data[i] & 0xFF;
        }
        return result;
    }

    /**
     * data[1] is the high byte and data[2] the low byte.
     */
    short readShortLittleEndian(byte[] data, int offset){
        int shift = 0;
        short result = 0;
        int i;

        for (i = 1; i < shift + 3; ++i){
            result <<= 8;
            result |= data[i] & 0xFF;
        }
        return result;
    }

    /**
     * data[3] is the most significant byte, down to data[0] as the least.
     */
    int readIntBigEndian(byte[] data, boolean flag){
        int shift = 0;
        int result = 0;
        int i;

        for (i = 3; i >= shift; --i){
            result <<= 8;
            result |= data[i] & 0xFF;
        }
        return result;
    }

    /**
     * data[4] is the most significant byte, down to data[1] as the least.
     */
    int readIntBigEndianTail(byte[] data, int offset){
        int shift = 0;
        int result = 0;
        int i;

        for (i = 4; i > shift; --i){
            result <<= 8;
            result |= data[i] & 0xFF;
        }
        return result;
    }

    /**
     * data[1] is the most significant byte, through data[4] as the least.
     */
    int readIntLittleEndian(byte[] data, int offset){
        int shift = 0;
        int result = 0;
        int i;

        for (i = 1; i < shift + 5; ++i){
            result <<= 8;
            result |= data[i] & 0xFF;
        }
        return result;
    }

    /**
     * data[0] lands in bits 0-7, up to data[3] in bits 24-31, and the bits are then read as an
     * IEEE 754 float. Skipping zero bytes leaves the result unchanged, since OR with zero changes
     * nothing.
     */
    float readFloatLittleEndian(byte[] data, boolean flag){
        int shift = 0;
        int result = 0;
        int i;

        for (i = 0; shift < 32; ++i){
            if (data[i] != 0)
                result |= (data[i] & 0xFF) << shift;

            shift += 8;
        }
        return Float.intBitsToFloat(result);
    }

    /**
     * Same assembly as readFloatLittleEndian but one byte later: data[1] is lowest and data[4]
     * highest.
     */
    float readFloatLittleEndianOffset(byte[] data, int offset){
        int shift = 0;
        int result = 0;
        int i;

        for (i = 1; shift < 32; ++i){
            if (data[i] != 0)
                result |= (data[i] & 0xFF) << shift;

            shift += 8;
        }

        return Float.intBitsToFloat(result);
    }

    /**
     * data[4] fills the lowest byte, up to data[1] in the highest.
     */
    float readFloatBigEndian(byte[] data, int offset){
        int result = 0;
        int shift = 0;
        int i;

        for (i = 4; shift < 32; --i){
            if (data[i] != 0)
                result |= (data[i] & 0xFF) << shift;

            shift += 8;
        }
        return Float.intBitsToFloat(result);
    }

    /**
     * data[0] is the lowest byte, up to data[7] the highest, and the bits are read as a double.
     * The long cast keeps shifts of 32 and more from wrapping as they would on an int.
     */
    double readDoubleLittleEndian(byte[] data, boolean flag){
        long result = 0;
        int shift = 0;
        int i;

        for (i = 0; shift < 64; ++i){
            if (data[i] != 0){
                result |= ((long)data[i] & 0xFF) << shift;
            }
            shift += 8;
        }
        return Double.longBitsToDouble(result);
    }

    /**
     * Same as readDoubleLittleEndian but one byte later: data[1] is lowest and data[8] highest.
     */
    double readDoubleLittleEndianOffset(byte[] data, int offset){
        long result = 0;
        int shift = 0;
        int i;

        for (i = 1; shift < 64; ++i){
            if (data[i] != 0){
                result |= ((long)data[i] & 0xFF) << shift;
            }
            shift += 8;
        }
        return Double.longBitsToDouble(result);
    }

    public void fdsafefdsafg(){
        NewDisplayTransformation$fdsa closer = new NewDisplayTransformation$fdsa(this,"fsdsfds",1000);
        closer.close2();

        NewDisplayTransformation$eee counter = new NewDisplayTransformation$eee(this,10);
        counter.isActive();

        System.out.println(this.readDoubleLittleEndian(new byte[1],false));
        System.out.println(this.readFloatLittleEndian(new byte[1],false));
        System.out.println(this.readIntBigEndian(new byte[1],false));
        System.out.println(this.readShortBigEndian(new byte[1],false));

        System.out.println(this.readDoubleBigEndian(new byte[1],1));
        System.out.println(this.readDoubleLittleEndianOffset(new byte[1],1));
        System.out.println(this.readFloatBigEndian(new byte[1],1));
        System.out.println(this.readFloatLittleEndianOffset(new byte[1],1));
        System.out.println(this.readShortLittleEndian(new byte[1],1));
        System.out.println(this.readShortBigEndianTail(new byte[1],1));
        System.out.println(this.readIntLittleEndian(new byte[1],1));
        System.out.println(this.readIntBigEndianTail(new byte[1],1));
    }

    /**
     * data[8] fills the lowest byte, up to data[1] in the highest.
     */
    double readDoubleBigEndian(byte[] data, int offset){
        long result = 0;
        int shift = 0;
        int i;

        for (i = 8; shift < 64; --i){
            if (data[i] != 0)
                result |= ((long)data[i] & 0xFF) << shift;

            shift += 8;
        }

        return Double.longBitsToDouble(result);
    }

}
