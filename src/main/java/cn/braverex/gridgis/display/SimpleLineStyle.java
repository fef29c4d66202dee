/*
 * Byte codes 0 to 6 for the style a SimpleLineSymbol holds; SimpleLineSymbol stores whatever byte
 * it is given, so values outside this range are not rejected.
 */
package cn.braverex.gridgis.display;

/** <p>The styles of simple line symbol.</p> */
public final class SimpleLineStyle 
{
    public static final byte Road = 0;
    
    public static final byte Railway = 1;
    
    public static final byte DashDot = 2;
    
    public static final byte Dash = 3;
    
    public static final byte CarStorageBracket = 4;
    
    public static final byte TrafficBarrier = 5;
    
    public static final byte FloodControlWall = 6;
}
