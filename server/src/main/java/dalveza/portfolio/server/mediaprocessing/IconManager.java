/*
 * Chooses a bundled JPEG icon for a file from its extension and returns the icon's bytes, or null
 * when that resource is absent.
 */
package dalveza.portfolio.server.mediaprocessing;

import dalveza.portfolio.domain.MediaTypes;
import dalveza.portfolio.util.PortfolioPath;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

public class IconManager
{

  /**
   * Maps a filename to an icon image, based on the portfolio::domain::MediaTypes class.
   */
  public static byte[] getIconForFile( String path ) throws IOException
  {
    byte[] icon = null;
    String iconResourceName = "generic-icon.jpg";
    String ext = "";
    // A null path leaves the extension empty, and the empty string is then passed to the
    // MediaTypes checks like any other extension.
    if ( path != null )
      ext = new PortfolioPath( path ).getExtension().toLowerCase();
    // Audio is tested before video and both before the image checks; an extension that matches
    // none keeps the generic icon.
    if ( MediaTypes.isAudioExtension( ext ) )
      iconResourceName = "audio-icon.jpg";
    else if ( MediaTypes.isVideoExtension( ext ) )
      iconResourceName = "video-icon.jpg";
    else if ( MediaTypes.isExtensionSupportedForNativeProcessor( ext ) || MediaTypes.isCameraRawExtension( ext ) )
      iconResourceName = "image-icon.jpg";
    // The name has no leading slash, so it is resolved in this class's package folder.
    InputStream in = IconManager.class.getResourceAsStream( iconResourceName );
    if ( in != null )
    {
      byte[] buffer = new byte[50*1024];
      int totalBytes = 0;
      while ( true )
      {
        // Reads until end of stream. Once the 51200-byte buffer is full, the requested length is
        // zero, read returns 0 and the loop ends, so at most 51200 bytes are returned.
        int nbytes = in.read( buffer, totalBytes, buffer.length-totalBytes );
        if ( nbytes <= 0 )
          break;
        totalBytes += nbytes;
      }
      icon = Arrays.copyOf( buffer, totalBytes );
    }
    return icon;
  }
}
