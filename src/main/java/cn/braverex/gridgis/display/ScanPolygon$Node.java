/*
 * A node type built from a DrawElement; the constructor keeps nothing from its argument, and the
 * type declares no other members.
 */
package cn.braverex.gridgis.display;

public class ScanPolygon$Node {
    public ScanPolygon$Node(DrawElement element) {
    }
}
