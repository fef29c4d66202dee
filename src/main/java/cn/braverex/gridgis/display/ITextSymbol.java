/*
 * Describes text drawn at a point: the string, its size, colour, rotation, horizontal and vertical
 * alignment and writing direction, which draw applies on a display. queryBoundary reports the area
 * the drawn text covers by writing it into an envelope the caller supplies, so one buffer can be
 * reused across calls.
 */
package cn.braverex.gridgis.display;

import cn.braverex.gridgis.geometry.IEnvelope;
import cn.braverex.gridgis.geometry.IGeometry;

/** <p>A symbol that draws text at a point.</p> */
public interface ITextSymbol extends ISymbol
{
	public float getAngle();

	public void setAngle(float angle);

	public int getColor();

	public void setColor(int argb);

	public void setColor(int r, int g, int b);

	public short getHorizontalAlignment();

	public void setHorizontalAlignment(short alignment);

	public short getVerticalAlignment();

	public void setVerticalAlignment(short alignment);

	public boolean getRightToLeft();

	public void setRightToLeft(boolean value);

	public float getSize();

	public void setSize(float size);

	public String getText();

	public void setText(String text);

	/**
	 * Measures the text passed in, which need not be the symbol's own, under the given
	 * transformation.
	 */
	public void getTextSize(IDisplayTransformation displayTransformation, String text, Float width, Float height);

	/** Puts the bounds of the drawn text into envelopeBuffer. */
	public void queryBoundary(IDisplay display, IGeometry geometry, IEnvelope envelopeBuffer);
}
