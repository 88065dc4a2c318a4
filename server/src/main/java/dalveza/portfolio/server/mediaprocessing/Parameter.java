/*
 * Each constant pairs a request parameter with the fixed attribute name it is serialized under.
 * Component stores values keyed by these constants, and appendParameterAsAttribute writes token()
 * as the attribute name. Changing a token therefore changes the XML produced for that parameter,
 * while componentToXml alone decides which parameters are written and in what order.
 */
package dalveza.portfolio.server.mediaprocessing;

/*
 * Request parameters and the attribute tokens they are written as.
 */
public enum Parameter {
  ServerHome( "server-home" ),
  Destination( "destination" ),
  ClientDestinationPath( "clientDestinationPath" ),
  /**
   * Constant name and token differ here: DerivativeFormat is written as the format attribute.
   */
  DerivativeFormat( "format" ),
  MaxDimensionX( "max-dimension-x" ),
  MaxDimensionY( "max-dimension-y" ),
  DimensionUnits( "dimension-units" ),
  Upscale( "upscale" ),
  Resolution( "resolution" ),
  SaveMetadata( "save-metadata" ),
  JpegQuality( "jpeg-quality" ),
  ExtractPreview( "extract-preview" ),
  Colorspace( "colorspace" ),
  Colors( "colors" ),
  ICCProfileRGB( "icc-profile-rgb" ),
  ICCProfileCMYK( "icc-profile-cmyk" ),
  /**
   * Unlike most tokens, this one is camel case, and it is written exactly as spelled.
   */
  AlwaysColorCorrect( "alwaysColorCorrect" ),
  RetainTransparency( "retain-transparency" ),
  Orientation( "orientation" ),
  /**
   * Its value is an eMetadataType, and that enum's own token becomes the attribute value.
   */
  MetadataType( "metadata-type" ),
  /**
   * Written as the CDATA body of a modifying metadata element rather than as an attribute, so this
   * token does not appear in that output.
   */
  MetadataContent( "content" ),
  PageNumber( "page-number" ),
  MaxVideoDimensionX( "max-video-dimension-x" ),
  MaxVideoDimensionY( "max-video-dimension-y" ),
  MaxDuration( "max-duration" ),
  ResizeType( "resize-type" ),
  ResizePercent( "resize-percent" ),
  CropToFit( "crop-to-fit" ),
  CropX( "crop-x" ),
  CropY( "crop-y" ),
  CropWidth( "crop-width" ),
  CropHeight( "crop-height" ),
  CompressionType( "compression-type" ),
  BigEndianTiff( "big-endian-tiff" ),
  DngEmbedRaw( "dng-embed-raw" ),
  DngJpegPreview( "dng-jpeg-preview" ),
  DngCameraRawVersion( "dng-camera-raw-version" ),
  Watermark( "watermark" ),
  WatermarkType( "watermark-type" ),
  WatermarkPosition( "watermark-position" ),
  WatermarkFont( "watermark-font" ),
  WatermarkFontStyle( "watermark-font-style" ),
  WatermarkFontSize( "watermark-font-size" ),
  WatermarkTransparency( "watermark-transparency" ),
  WatermarkColor( "watermark-color" );
  
  private final String token; 

  private Parameter( String token )
  {
    this.token = token;
  }

  public String token()
  {
    return token;
  }
}
