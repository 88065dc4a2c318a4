package dalveza.esp.util;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.LongBuffer;
import java.text.NumberFormat;

/**
 * Static file helpers. kMaxTempFilenameLength of 31 is the 9-character prefix limit plus the
 * 22-character unique part produced by makeTempFilename.
 */
public class FileUtils {

  /**
   * The maximum length of a temporary filename used when creating temporary files
   */
  public static final int kMaxTempFilenameLength = 31;

  /**
   * The maximum length of a temporary filename prefix used when creating temporary files
   */
  public static final int kMaxTempFilenamePrefixLength = 9;

  /**
   * Utility method to copy a file
   */
  private static void copyFile(File source, File dest) throws IOException {
    if ( (source==null) || (dest==null) )
      throw new NullPointerException();

    // The destination is created if missing and truncated if present. Data moves in 128 KiB
    // (0x20000) chunks until read returns -1.
    InputStream in = new FileInputStream(source);      
    dest.createNewFile();
    OutputStream out = new FileOutputStream(dest);
    byte[] buf = new byte[0x20000];
    int bytesRead;
    while (true)
    {
      bytesRead = in.read(buf);
      if (bytesRead<0)
      {
        break;
      }
      out.write(buf, 0, bytesRead);
    }
    out.flush();
    out.close();
    in.close();
  }

  /**
   * Files and folders copy
   */
  public static void copy(File source, File dest) throws IOException {
    if ( (source==null) || (dest==null) )
      throw new NullPointerException();

    if (source.isFile())
    {
      copyFile(source, dest);
    }
    else if (source.isDirectory())
    {
      // mkdir fails when dest already exists or its parent is missing, so a directory copy needs a
      // new destination inside an existing folder.
      if (!dest.mkdir())
      {
        throw new IOException("Unable to create destination directory.");
      }

      File files[] = source.listFiles();
      for (File f : files)
      {
        File newFile = new File(dest, f.getName());
        copy(f, newFile);
      }
    }
    else
    {
      throw new IOException("Source does not exist or is of unknown type.");
    }
  }

  public static void deleteFolderStructure(File folder) {
    deleteFolderStructure(folder, true);
  }

  /**
   * Deletes depth-first. Results of delete are not checked, so anything that cannot be removed
   * stays and its parent remains too. With deleteRootFolder false only the contents are removed.
   */
  public static void deleteFolderStructure(File folder, boolean deleteRootFolder) {
    if (folder.exists()) {
      if (folder.isDirectory()) {
        File[] files = folder.listFiles();
        for (File f : files) {
          if (f.isDirectory()) {
            deleteFolderStructure(f, true);
          } else {
            f.delete();
          }
        }
      }
      if (deleteRootFolder) {
        folder.delete();
      }
    }
  }

  private static byte[] longToByteArray (long l) {
    byte[] bArray = new byte[8];
    // ByteBuffer is big-endian by default, so bArray holds the long most significant byte first.
    ByteBuffer bBuffer = ByteBuffer.wrap(bArray);
    LongBuffer lBuffer = bBuffer.asLongBuffer();
    lBuffer.put(0, l);
    return bArray;
  }

  /**
   * Creates a temporary filename (not the full path) of the standard format prefix-uuid64bit
   * where prefix has a max length of 9 characters and the length of the uuid64bit is 22 character
   * @param prefix
   * @return
   */
  public static String makeTempFilename(String prefix)
  {
    String uniqueNamePart;
    java.util.UUID uuid = java.util.UUID.randomUUID();
    // The 16 bytes are ordered least-significant half first, then the most-significant half.
    byte [] least = longToByteArray(uuid.getLeastSignificantBits());
    byte [] most = longToByteArray(uuid.getMostSignificantBits());

    byte [] bytes = new byte[least.length + most.length];
    for (int i = 0; i < least.length; i++)
      bytes[i] = least[i];
    for (int i = 0; i < most.length; i++)
      bytes[i + least.length] = most[i];

    // With standard Base64, 16 bytes encode to 24 characters ending in "==", so the first 22 keep
    // every data character. '/' is replaced because it is a path separator; '+' is kept. The
    // prefix length is not checked.
    uniqueNamePart = Base64.encodeBytes(bytes).substring(0, 22);
    uniqueNamePart = uniqueNamePart.replace('/', '-');
    return prefix + uniqueNamePart;
  }


  public static final double B = 1;
  public static final double K = 1024;
  public static final double KB = K;
  public static final double MB = K * K;
  public static final double GB = K * K * K;
  public static final double TB = K * K * K * K;

  /**
   * Formats a filesize given in bytes to a nice one using KB, MB, GB or TB.
   * @param filesizeInB
   * @return
   */
  public static String formatFilesize(String filesizeInB) {
    Double filesizeInBytes;
    try {
      // Any unparsable input, null included, yields an empty string.
      filesizeInBytes = new Double(filesizeInB);
    } catch(Exception e) {
      return "";
    }

    Double value;
    String unit;
    // A value exactly at a threshold moves up a unit: 1024 gives "1 KB".
    if(filesizeInBytes < KB) {
      value = filesizeInBytes;
      unit = "B";
    } else if (filesizeInBytes < MB) {
      value = filesizeInBytes / KB;
      unit = "KB";
    } else if (filesizeInBytes < GB) {
      value = filesizeInBytes / MB;
      unit = "MB";
    } else if (filesizeInBytes < TB) {
      value = filesizeInBytes / GB;
      unit = "GB";
    } else {
      value = filesizeInBytes / TB;
      unit = "TB";
    }

    NumberFormat nf = NumberFormat.getInstance();
    nf.setMinimumFractionDigits(0);
    // Only sizes above 1 MB show a decimal: 1536 gives "2 KB", while 1572864 gives "1.5 MB". Digit
    // separators follow the default locale.
    if(filesizeInBytes > MB) {
      nf.setMaximumFractionDigits(1);
    } else {
      nf.setMaximumFractionDigits(0);
    }

    String ret = nf.format(value);
    ret = (ret + " ") + unit;

    return ret;
  }

  /**
   * Utility method to safely call Closeable.close(), ignoring any IOException.
   *
   * @param resource Closeable resource to close
   */
  public static void closeResource(Closeable resource) {
    if (null != resource) {
      try {
        resource.close();
      } catch (IOException ioe) {
        // Intentionally ignored
      }
    }
  }

  public static boolean isWritable(File file)
  {
    boolean result = true;

    try {
      // Opening in append mode keeps existing data, but it creates the file when absent, so the
      // check can leave an empty file behind.
      FileOutputStream fos = new FileOutputStream(file, true);  // true=open for append, which keeps the original data
      fos.close();
    }
    catch (Exception e) {
      result = false;
    }

    return result;
  }
}
