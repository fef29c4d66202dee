/*
 * Collects one PathStep for each "step" element in a SAX parse, in document order. startDocument
 * replaces the list, so each parse starts empty.
 */
package cn.braverex.ucmap;

import java.util.Vector;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

public class PathContentHandler extends DefaultHandler
{
  private Vector steps;
  private PathStep currentStep;

  /** The steps of the last parsed document, in document order. */
  public Vector getSteps()
  {
    return this.steps;
  }

  public void startDocument()
  {
    this.steps = new Vector();
  }

  public void startElement(String uri, String localName, String qName, Attributes attributes)
  {
    // localName is only filled when the parser is namespace aware. Otherwise it is empty and no
    // steps are created.
    if (localName.equals("step"))
      this.currentStep = new PathStep(this);
  }

  public void endElement(String uri, String localName, String qName)
  {
    if ((localName.equals("step")) && (this.currentStep != null))
    {
      // A step is stored only when its end tag arrives.
      this.steps.add(this.currentStep);
      this.currentStep = null;
    }
  }

  public void characters(char[] ch, int start, int length)
  {
    if (this.currentStep == null);
  }
}
