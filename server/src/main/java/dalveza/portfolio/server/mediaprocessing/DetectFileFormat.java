/*
 * Identifies a file's format by reading up to its first 64 bytes and testing them against fixed
 * byte signatures. detect fills a zeroed header through readHeader, then runs the is* predicates
 * in a fixed order and returns the first format whose test passes, or Unknown. Every predicate
 * delegates to isMatch, which compares one signature against the buffer at a given offset. The
 * predicates are public and take any byte array, so callers can also test buffers they read
 * themselves.
 */
package dalveza.portfolio.server.mediaprocessing;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class DetectFileFormat
{

  /**
   * Number of bytes read per file; every test, including the EPS search, only sees this window, so
   * signatures further into the file are never found.
   */
  public static final int kFormatDetectionHeaderSize = 64;

  public enum Format {
    TIFF,
    JPEG,
    GIF,
    PSD,
    PDF,
    EPS,
    CameraRaw,
    Quark,
    Unknown
  }

  public static Format detect( String path )
  {
    byte[] header = new byte[kFormatDetectionHeaderSize];
    for ( int i = 0; i < header.length; ++i )
      header[i] = 0;

    // The byte count is ignored. Bytes past the end of a short file stay zero. A file that cannot
    // be opened leaves the whole header zero, which matches none of these signatures, so the
    // result is Unknown.
    readHeader( path, header );

    Format result = Format.Unknown;

    // The camera raw test must run before the plain TIFF test because it also requires a TIFF
    // signature; swapping them would report those files as TIFF.
    if ( isCanonEOS1DS( header ) )
      result = Format.CameraRaw;
    else if ( isTiff( header ) )
      result = Format.TIFF;
    else if ( isJpeg( header ) )
      result = Format.JPEG;
    else if ( isPsd( header ) )
      result = Format.PSD;
    else if ( isPdf( header ) )
      result = Format.PDF;
    else if ( isEps( header ) )
      result = Format.EPS;
    else if ( isGif( header ) )
      result = Format.GIF;
    else if ( isQuark( header ) )
      result = Format.Quark;

    return result;
  }

  static final byte[] kTiffMatch1 = { 77, 77, 0, 42 };
  static final byte[] kTiffMatch2 = { 73, 73, 42, 0 };

  public static boolean isTiff( byte[] buf )
  {
    // Either of two four-byte signatures at offset 0 counts as TIFF.
    return isMatch( buf, 0, kTiffMatch1, 0 ) || isMatch( buf, 0, kTiffMatch2, 0 );
  }

  static final byte[] kJpegMatch = { (byte)0xff, (byte)0xd8 };

  public static boolean isJpeg( byte[] buf )
  {
    return isMatch( buf, 0, kJpegMatch, 0 );
  }

  static final byte[] magic = { (byte)0xba, (byte)0xb0, (byte)0xac , (byte)0xbb };

  public static boolean isCanonEOS1DS( byte[] buf )
  {
    // Passes only when a TIFF signature is at offset 0 and the four bytes at offsets 8 to 11 equal
    // magic.
    return isTiff( buf ) && isMatch( buf, 8, magic, 0 );
  }

  static final byte[] kGifMatch = { 71, 73, 70, 56, 57, 97 };

  public static boolean isGif( byte[] buf )
  {
    return isMatch( buf, 0, kGifMatch, 0 );
  }

  static final byte[] kPsdMatch = { 0x38, 0x42, 0x50, 0x53 };

  public static boolean isPsd( byte[] buf )
  {
    return isMatch( buf, 0, kPsdMatch, 0 );
  }

  static final byte[] kPdfMatch = { 0x25, 0x50, 0x44, 0x46 };

  public static boolean isPdf( byte[] buf )
  {
    return isMatch( buf, 0, kPdfMatch, 0 );
  }

  static final byte[] kEpsMatch1 = { 0x25, 0x21, 0x50, 0x53, 0x2d, 0x41, 0x64, 0x6f, 0x62, 0x65, 0x2d };
  static final byte[] kEpsMatch2 = { 0x20, 0x45, 0x50, 0x53, 0x46, 0x2d };

  public static boolean isEps( byte[] buf )
  {
    // Scans the buffer for kEpsMatch1 and, only at positions after where it started, for
    // kEpsMatch2; both must be found in that order. A buffer holding kEpsMatch2 alone, or only
    // before kEpsMatch1, returns false.
    int matches = 0;
    for ( int i = 0; i < buf.length; ++i )
    {
      if ( matches == 0 )
      {
        if ( isMatch( buf, i, kEpsMatch1, 0 ) )
        {
          ++matches;
        }
      }
      else if ( matches == 1 )
      {
        if ( isMatch( buf, i, kEpsMatch2, 0 ) )
        {
          ++matches;
          break;
        }
      }
    }
    return matches == 2;
  }

  static final byte[] kQuarkMatch = { 77, 77, 88, 80, 82, 51 };

  public static boolean isQuark( byte[] buf )
  {
    // The Quark signature is checked from offset 2, so the first two bytes may hold anything.
    return isMatch( buf, 2, kQuarkMatch, 0 );
  }

  /**
   * Compares match from matchOffset to its end with buf starting at bufOffset. It returns false
   * for null arrays, an offset at or past either array's end, or too few bytes left in buf. For
   * example, a 64-byte buffer with bufOffset 8 and a 4-byte match compares buf[8] through buf[11].
   */
  public static boolean isMatch( byte[] buf, int bufOffset, byte[] match, int matchOffset )
  {
    if ( buf == null || match == null || buf.length <= bufOffset || match.length <= matchOffset )
      return false;

    if ( (buf.length - bufOffset) < (match.length - matchOffset) )
      return false;

    boolean result = true;
    for ( int i = 0; i+matchOffset < match.length; ++i )
    {
      if ( buf[i+bufOffset] != match[i+matchOffset] )
      {
        result = false;
        break;
      }
    }
    return result;
  }

  /**
   * Uses a single read call, so it may fill less than header.length. It returns that call's count,
   * -1 for an empty file, or 0 when an IOException is thrown (opening a missing file included).
   */
  public static int readHeader( String path, byte[] header )
  {
    int bytesRead = 0;
    InputStream in = null;
    try
    {
      in = new FileInputStream( path );
      bytesRead = in.read( header );
    }
    catch ( IOException e )
    {
      // Ignore for now.
    }
    finally
    {
      // Exceptions from close are swallowed so they cannot replace the returned count.
      if ( in != null )
        try { in.close(); } catch ( Exception e ) { }
    }
    return bytesRead;
  }

}
