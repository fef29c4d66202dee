package cn.braverex.gridgis.display;

import java.util.Vector;

/**
 * Either a label placed at (x, y) or a path label (pathPoints, perCharacter, angle); hasPath tells
 * which fields were set. The display argument is not kept.
 */
class DrawElement
{
    int x;
    int y;
    String text;
    int fontSize;
    int color;
    
    boolean hasPath = false;
    Vector pathPoints;
    boolean perCharacter;
    double angle;
    
    DrawElement(Display display, int x, int y, String text, int fontSize, int color)
    {
        this.x = x;
        this.y = y;
        this.text = text;
        this.fontSize = fontSize;
        this.color = color;
        hasPath = false;
    }
    
    DrawElement(Display display, Vector path, boolean perCharacter, double angle, String text, int fontSize, int color)
    {
        this.text = text;
        this.fontSize = fontSize;
        this.color = color;
        
        this.pathPoints = path;
        this.perCharacter = perCharacter;
        this.angle = angle;
        hasPath = true;
    }
}
