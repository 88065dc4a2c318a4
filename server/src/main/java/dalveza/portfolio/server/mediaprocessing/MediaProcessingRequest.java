/*
 * Builds an XML request that names a media file and the named processing components to run on it.
 * Each Component carries a type and a map of Parameter values, and componentToXml turns that into
 * one comp element whose attributes or body depend on the type. MediaProcessingRequest gathers
 * components by name, and its toXml wraps their elements in a components element with a
 * per-request transaction id and, when set, the escaped file path. Each toXml call rebuilds the
 * whole document from the current components.
 */
package dalveza.portfolio.server.mediaprocessing;

import dalveza.esp.util.UUID;

import java.util.HashMap;
import java.util.Map;

public class MediaProcessingRequest
{

  public static final String kDerivativeFormat_JPEG = "JPEG";
  public static final String kDerivativeFormat_TIFF = "TIFF";
  public static final String kDerivativeFormat_MP4 = "MP4";

  public static final String kColorspace_RGB = "RGB";
  public static final String kColorspace_CMYK = "CMYK";
  public static final String kColorspace_Grayscale = "Grayscale";

  public static final int    kPortfolioDefaultDPIResolution = 72;

  public enum eComponentType {
    GeneralInformation,
    Derivative,
    Metadata,
    ModifyMetadata,
    HardwareInformation
  }

  public enum eMetadataType {
    XMP( "xmp" ),
    IPTC( "iptc" ),
    EXIF( "exif" ),
    Movie( "movie" ),
    MsOffice( "ms-office" ),
    DocText( "doctext" );

    /**
     * This token is what componentToXml writes as the metadata-type attribute value; XMP, for
     * example, is written as "xmp".
     */
    private String token;

    private eMetadataType( String token )
    {
      this.token = token;
    }

    public String token()
    {
      return token;
    }
  }

  public static class Component
  {

    /**
     * Fixed at construction; it selects which branch of componentToXml serializes this component.
     */
    eComponentType type;

    public Component( eComponentType type )
    {
      this.type = type;
    }

    public Object getParameterValue( Parameter param )
    {
      return params.get( param );
    }

    /**
     * Converts with toString, so an Integer stored by setParameter comes back as its decimal text.
     * It returns null when the parameter is unset.
     */
    public String getParameterStringValue( Parameter param )
    {
      Object o = params.get( param );
      if ( o != null )
        return o.toString();
      return null;
    }

    /**
     * Parses the stored value's text as a decimal int. "12" or Integer 12 give 12, while "12.5",
     * "abc" or an unset parameter give defaultValue.
     */
    public int getParameterIntValue( Parameter param, int defaultValue )
    {
      int result = defaultValue;
      Object o = params.get( param );
      if ( o != null )
      {
        try
        {
          result = Integer.valueOf( o.toString() );
        }
        catch ( Exception e )
        {
        }
      }
      return result;
    }

    public void setParameter( Parameter param, Object value )
    {
      // Replaces any earlier value for the same parameter; values are kept as given and turned
      // into text only when read or serialized.
      params.put( param, value );
    }

    public eComponentType getType()
    {
      return type;
    }

    /**
     * The order of attributes in the output comes from the fixed call sequence in componentToXml,
     * not from this map.
     */
    Map<Parameter,Object> params = new HashMap<Parameter,Object>();

    /**
     * Only &, < and " are replaced, and s must not be null. Example: "a<b&c" becomes "a&lt;b&amp;c".
     */
    static StringBuffer escapeForXml( String s )
    {
      StringBuffer result = new StringBuffer();
      for ( int i = 0; i < s.length(); ++i )
      {
        char c = s.charAt( i );
        switch ( c )
        {
        case '&': result.append( "&amp;" ); break;
        case '<': result.append( "&lt;" ); break;
        case '"': result.append( "&quot;" ); break;
        default: result.append( c ); break;
        }
      }
      return result;
    }

    // Replaces ']' and '%' with %xx escape sequences so the content cannot close the CDATA section.
    static StringBuffer javascriptEscapeForCDATA( String s )
    {
      // For example, "a]]>b%" becomes "a%5d%5d>b%25".
      StringBuffer result = new StringBuffer();
      for ( int i = 0; i < s.length(); ++i )
      {
        char c = s.charAt( i );
        switch ( c )
        {
          case ']':
            result.append( "%5d" );
            break;
          case '%':
            result.append( "%25" );
            break;
          default: result.append( c );
        }
      }
      return result;
    }

    public StringBuffer toXml( String name )
    {
      StringBuffer result = new StringBuffer();
      componentToXml( name, this, result );
      return result;
    }

    /**
     * Writes a leading space and name="value", or nothing when the parameter is unset, so absent
     * parameters produce no attribute at all. The escape flag applies escapeForXml to values that
     * may hold free text.
     */
    private static void appendParameterAsAttribute( StringBuffer xml, Parameter param, Component comp, boolean escape  )
    {
      String value = comp.getParameterStringValue( param );
      if ( value != null )
      {
        xml.append( " " );
        xml.append( param.token() );
        xml.append( "=\"" );
        if ( escape )
          xml.append( escapeForXml( value ).toString() );
        else
          xml.append( value );
        xml.append( "\"" );
      }
    }

    static void componentToXml( String name, Component comp, StringBuffer doc )
    {
      // Builds into a local buffer and appends to doc only once the element is complete.
      StringBuffer xml = new StringBuffer();
      xml.append( "<comp name=\"" );
      // The component name is inserted without escaping.
      xml.append( name );
      xml.append( "\" type=\"" );
      switch ( comp.getType() )
      {

      case Derivative:
      {
        // Attributes follow this fixed order. Only destination, server home and the two watermark
        // font values are escaped; the rest are written raw. For example, format JPEG with
        // jpeg-quality 80 gives type="derivative" format="JPEG" jpeg-quality="80"/>.
        xml.append( "derivative\"" );
        appendParameterAsAttribute( xml, Parameter.DerivativeFormat, comp, false );
        appendParameterAsAttribute( xml, Parameter.Destination, comp, true );
        appendParameterAsAttribute( xml, Parameter.ServerHome, comp, true );
        appendParameterAsAttribute( xml, Parameter.MaxDimensionX, comp, false );
        appendParameterAsAttribute( xml, Parameter.MaxDimensionY, comp, false );
        appendParameterAsAttribute( xml, Parameter.DimensionUnits, comp, false );
        appendParameterAsAttribute( xml, Parameter.Upscale, comp, false );
        appendParameterAsAttribute( xml, Parameter.JpegQuality, comp, false );
        appendParameterAsAttribute( xml, Parameter.PageNumber, comp, false );
        appendParameterAsAttribute( xml, Parameter.Resolution, comp, false );
        appendParameterAsAttribute( xml, Parameter.SaveMetadata, comp, false );
        appendParameterAsAttribute( xml, Parameter.Colorspace, comp, false );
        appendParameterAsAttribute( xml, Parameter.AlwaysColorCorrect, comp, false );
        appendParameterAsAttribute( xml, Parameter.Colors, comp, false );
        appendParameterAsAttribute( xml, Parameter.RetainTransparency, comp, false );
        appendParameterAsAttribute( xml, Parameter.MaxVideoDimensionX, comp, false );
        appendParameterAsAttribute( xml, Parameter.MaxVideoDimensionY, comp, false );
        appendParameterAsAttribute( xml, Parameter.MaxDuration, comp, false );
        appendParameterAsAttribute( xml, Parameter.ResizeType, comp, false );
        appendParameterAsAttribute( xml, Parameter.ResizePercent, comp, false );
        appendParameterAsAttribute( xml, Parameter.CropToFit, comp, false );
        appendParameterAsAttribute( xml, Parameter.CropX, comp, false );
        appendParameterAsAttribute( xml, Parameter.CropY, comp, false );
        appendParameterAsAttribute( xml, Parameter.CropWidth, comp, false );
        appendParameterAsAttribute( xml, Parameter.CropHeight, comp, false );
        appendParameterAsAttribute( xml, Parameter.CompressionType, comp, false );
        appendParameterAsAttribute( xml, Parameter.BigEndianTiff, comp, false );
        appendParameterAsAttribute( xml, Parameter.DngEmbedRaw, comp, false );
        appendParameterAsAttribute( xml, Parameter.DngJpegPreview, comp, false );
        appendParameterAsAttribute( xml, Parameter.DngCameraRawVersion, comp, false );
        appendParameterAsAttribute( xml, Parameter.Watermark, comp, false );
        appendParameterAsAttribute( xml, Parameter.WatermarkType, comp, false );
        appendParameterAsAttribute( xml, Parameter.WatermarkPosition, comp, false );
        appendParameterAsAttribute( xml, Parameter.WatermarkFont, comp, true );
        appendParameterAsAttribute( xml, Parameter.WatermarkFontStyle, comp, true );
        appendParameterAsAttribute( xml, Parameter.WatermarkFontSize, comp, false );
        appendParameterAsAttribute( xml, Parameter.WatermarkTransparency, comp, false );
        appendParameterAsAttribute( xml, Parameter.WatermarkColor, comp, false );
        xml.append( "/>" );
        break;
      }

      case GeneralInformation:
      {
        // General information needs no parameters, so the element closes at once.
        xml.append( "info\"/>" );
        break;
      }

      case Metadata:
      case ModifyMetadata:
      {
        xml.append( "metadata\"" );
        // The value must be an eMetadataType or this cast throws ClassCastException; when it is
        // unset, the attribute is left out.
        eMetadataType metadataType = (eMetadataType)comp.getParameterValue( Parameter.MetadataType );
        if ( metadataType != null )
        {
          xml.append( " " );
          xml.append( Parameter.MetadataType.token() );
          xml.append( "=\"" );
          xml.append( metadataType.token );
          xml.append( "\"" );
        }
        // Only ModifyMetadata writes a body and a closing tag; plain Metadata closes the element
        // immediately.
        if ( comp.getType() == eComponentType.ModifyMetadata )
        {
          xml.append( " modify=\"true\">" );
          // MetadataContent must be set for ModifyMetadata, since startsWith is called on it
          // below.
          String content = comp.getParameterStringValue( Parameter.MetadataContent );
          xml.append( "<![CDATA[" );
          // The packet wrapper is added only for XMP content that does not already begin with an
          // xpacket instruction, so an already wrapped packet is not wrapped twice.
          boolean addXmpPacketWrapper =
              ( metadataType == eMetadataType.XMP ) && !content.startsWith( "<?xpacket" );
          if ( addXmpPacketWrapper )
          {
            xml.append( "<?xpacket begin=\"" );
            // These two characters are written as the begin value exactly as given.
            char[] bo = { (char)0xfe, (char)0xff };
            xml.append( new String( bo ) );
            xml.append( "\" id=\"W5M0MpCehiHzreSzNTczkc9d\"?>\n" );
          }
          // Only the content is escaped. The wrapper text contains no ']' or '%', so it goes in
          // raw, and the escaping keeps the content from ending the CDATA section early.
          xml.append( Component.javascriptEscapeForCDATA( content ) );
          if ( addXmpPacketWrapper )
          {
            xml.append( "<?xpacket end=\"w\"?>" );
          }
          xml.append( "]]>" );
          xml.append( "</comp>" );
        }
        else
          xml.append( "/>" );
        break;
      }

      case HardwareInformation:
      {
        xml.append( "hardwareInformation\"/>" );
        break;
      }

      default:
        break;
      }

      doc.append( xml );
    }
  }

  public MediaProcessingRequest( String path )
  {
    // Request for a file named by path, which toXml writes as the escaped path attribute.
    this.path = path;
  }

  public MediaProcessingRequest( byte[] mediaContent, String streamType )
  {
    // Request for in-memory content. path stays null, so toXml leaves out the path attribute, and
    // toXml writes neither of these two fields.
    this.streamType = streamType;
    this.mediaContent = mediaContent;
  }

  public void addComponent( String name, Component comp )
  {
    // A second component added under the same name replaces the first.
    components.put( name, comp );
  }

  public String toXml()
  {
    StringBuffer requestDoc = new StringBuffer();
    // Output shape: <components transId="id" path="a&amp;b.jpg"> followed by the comp elements and
    // </components>.
    requestDoc.append( "<components transId=\"" );
    requestDoc.append( transactionId );
    if ( path != null )
    {
      requestDoc.append( "\" path=\"" );
      requestDoc.append( Component.escapeForXml( path ) );
    }
    requestDoc.append( "\">" );
    // Iterates a HashMap, so the order of comp elements is not guaranteed to match insertion
    // order.
    for ( String componentName : components.keySet() )
    {
      requestDoc.append( components.get( componentName ).toXml( componentName ) );
    }
    requestDoc.append( "</components>" );
    return requestDoc.toString();
  }

  public boolean isEmpty()
  {
    // True until the first addComponent; toXml then still produces an empty components element.
    return components.isEmpty();
  }

  String path = null;
  /**
   * Created once per request object, so repeated toXml calls on the same request carry the same
   * id.
   */
  String transactionId = new UUID().toString();

  /* package */ Map<String,Component> components  = new HashMap<String,Component>();

  byte[] mediaContent = null;
  String streamType = null;
}
