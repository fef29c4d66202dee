/*
 * An empty public type that declares no fields, constructors or methods.
 */
package cn.braverex.gridgis.display;

public class ScanPolygon$Table {
}
