package cn.braverex.gridgis.display;

import java.util.Vector;

/**
 * Either an indexed element (kind, index) or a path element (pathPoints, isHorizalLabel, length);
 * hasPath tells which fields were set. The display argument is not kept.
 */
class DrawElement
{
    int kind;
    int index;
    String text;
    int offsetX;
    int offsetY;
    
    boolean hasPath = false;
    Vector pathPoints;
    boolean isHorizalLabel;
    double length;
    
    DrawElement(Display display, int kind, int index, String text, int offsetX, int offsetY)
    {
        this.kind = kind;
        this.index = index;
        this.text = text;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        hasPath = false;
    }
    
    DrawElement(Display display, Vector path, boolean closed, double length, String text, int offsetX, int offsetY)
    {
        this.text = text;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        
        this.pathPoints = path;
        this.isHorizalLabel = closed;
        this.length = length;
        hasPath = true;
    }
}
