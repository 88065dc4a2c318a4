/*
 * Holds basic image properties and converts them to and from one info XML element. toXml writes
 * all six fields as attributes, and fromXml reads the same attribute names back, so text written
 * by one can be parsed by the other.
 */
package dalveza.portfolio.server.mediaprocessing;

import xmlwise.XmlElement;
import xmlwise.Xmlwise;

public class GeneralInfo
{

  public static final String kColorspace_RGB = "RGB";
  public static final String kColorspace_CMYK = "CMYK";
  public static final String kColorspace_Grayscale = "Grayscale";
  public static final String kColorspace_BlackWhite = "BlackWhite";
  public static final String kColorspace_LAB = "LAB";

  public GeneralInfo()
  {
    super();
  }

  // Defaults.
  public int     width = 0;
  public int     height = 0;
  /**
   * Until set or read, resolution is 72 in both directions, colorspace is RGB and the image count
   * is one.
   */
  public double  hres = 72.0;
  public double  vres = 72.0;
  public String  colorspace = kColorspace_RGB;
  public int     nimages = 1;

  public static final String kWidth = "width";
  public static final String kHeight = "height";
  public static final String kHRes = "hres";
  public static final String kVRes = "vres";
  public static final String kColorspace = "colorspace";
  public static final String kNImages = "nimages";

  public String toXml()
  {
    // Values are concatenated without escaping, and doubles print with a decimal point. For
    // example, width 640 and height 480 give width="640" height="480" hres="72.0".
    String xml = "<info " +
                 kWidth      + "=\"" + width      + "\" " +
                 kHeight     + "=\"" + height     + "\" " +
                 kHRes       + "=\"" + hres       + "\" " +
                 kVRes       + "=\"" + vres       + "\" " +
                 kColorspace + "=\"" + colorspace + "\" " +
                 kNImages    + "=\"" + nimages    + "\"/>";
    return xml;
  }

  public void fromXml( String xml ) throws Exception
  {
    XmlElement el = Xmlwise.createXml( xml );
    // Accepts either an info root or a wrapper whose first child is the element to read.
    if ( !el.getName().equals( "info" ) )
      el = (XmlElement)el.getFirst();
    // All six fields are overwritten from the parsed attributes, so the defaults do not survive a
    // call.
    this.width = el.getIntAttribute( kWidth );
    this.height = el.getIntAttribute( kHeight );
    this.hres = el.getDoubleAttribute( kHRes );
    this.vres = el.getDoubleAttribute( kVRes );
    this.colorspace = el.getAttribute( kColorspace );
    this.nimages = el.getIntAttribute( kNImages );
  }

}
