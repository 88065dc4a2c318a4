package dalveza.esp.util;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Random;
import java.util.regex.Pattern;

/** This class is a small utility for generating random
 * UUIDs for such things as user ids, session ids, and
 * other misc in-memory identifiers.
 */
public class UUID {
  /** The holder for the actual value.
   * Created at construction time.
   */
  private String value;

  private static Random rand;

  private static SecureRandom secureRand;

  private static String machineId;

  static {
    // Init seed with a random long
    secureRand = new SecureRandom();

    // The plain Random is seeded once from SecureRandom, so its sequence differs on every run.
    long r = secureRand.nextLong();
    rand = new Random(r);

    // If the local host cannot be resolved, class initialisation fails and the class stays
    // unusable for the life of the JVM.
    try {
      // get the inet address
      machineId = InetAddress.getLocalHost().toString();
    } catch (UnknownHostException e) {
      e.printStackTrace();
      throw new RuntimeException("Error getting the local host.", e);
    }
  }

  // regex for single hex char
  private static final String HEX_REGEX = "[\\d[a-fA-F]]";
  /**
   * HEX_REGEX is a union class of digits and a-f/A-F. Since matches() needs the whole string,
   * UUID_REGEX accepts exactly 36 characters grouped 8-4-4-4-12, in either case, without checking
   * version bits.
   */
  private static final String HEX_REGEX_4_DIGIT = HEX_REGEX + HEX_REGEX + HEX_REGEX + HEX_REGEX;
  private static final String HEX_REGEX_8_DIGIT = HEX_REGEX_4_DIGIT + HEX_REGEX_4_DIGIT;
  private static final String HEX_REGEX_12_DIGIT = HEX_REGEX_8_DIGIT + HEX_REGEX_4_DIGIT;

  // UUID pattern (xxxxxxxx-xxxx-xxxx-xxxx-xxxxxxxxxxxx) where x is hex
  public static final String UUID_REGEX = HEX_REGEX_8_DIGIT + "-" + HEX_REGEX_4_DIGIT + "-" + HEX_REGEX_4_DIGIT + "-" + HEX_REGEX_4_DIGIT + "-" + HEX_REGEX_12_DIGIT;

  // the UUID regex compiled into a pattern
  private static final Pattern UUID_REGEX_PATTERN = Pattern.compile(UUID_REGEX);

  /** Your default constructor.
   * Creates and initializes the <code>UUID</code>.
   */
  public UUID() {
    getRandomGUID(false);
  }

  public UUID(boolean secure) {
    getRandomGUID(secure);
  }

  /** Method to generate a new random ID.
   * This method is used by the constructors.
   *
   * @param secure Pass <code>true</code> if you want to use <code>SecureRandom</code>
   * to generate the pseudo-random sequence. Otherwise, the faster and
   * less secure <code>java.util.Random</code> will be used.
   */
  private void getRandomGUID(boolean secure) {
    MessageDigest md5 = null;
    StringBuffer md5Input = new StringBuffer();

    // create the MD5 object
    try {
      md5 = MessageDigest.getInstance("MD5");
    } catch (NoSuchAlgorithmException e) {
      throw new RuntimeException("Could not create the MD5 digest algorithm.", e);
    }

    try {
      long time = System.currentTimeMillis();
      long r = 0;

      // Get random long
      if (secure) {
        r = secureRand.nextLong();
      } else {
        r = rand.nextLong();
      }

      // The digest input is "<machineId>:<millis>:<random long>". getBytes uses the platform
      // default charset. The 16-byte MD5 result becomes 32 lowercase hex characters, each byte
      // padded to two digits (0x0a becomes "0a").
      md5Input.append(machineId);
      md5Input.append(":");
      md5Input.append(Long.toString(time));
      md5Input.append(":");
      md5Input.append(Long.toString(r));
      md5.update(md5Input.toString().getBytes());

      byte[] array = md5.digest();

      StringBuffer sb = new StringBuffer();
      for (int i = 0; i < array.length; ++i) {
        int b = array[i] & 0xFF;
        if (b < 0x10) {
          sb.append('0');
        }
        sb.append(Integer.toHexString(b));
      }

      value = sb.toString();
    } catch (Exception e) {

    }
  }

  /** Convert to the standard format for GUID
   * Example: <b>c11be14245264eb0b56e72218b96397d</b> will be
   *          changed to <b>C11BE142-4526-4EB0-B56E-72218B96397D</b>
   *
   * @return the id formatted as
   * XXXXXXXX-XXXX-XXXX-XXXX-XXXXXXXXXXXX
   */
  @Override
  public String toString() {
    String raw = value;

    StringBuffer sb = new StringBuffer();
    // Expects value to be the 32 hex characters set by getRandomGUID and splits them 8-4-4-4-12.
    sb.append(raw.substring(0, 8).toUpperCase());
    sb.append("-");
    sb.append(raw.substring(8, 12).toUpperCase());
    sb.append("-");
    sb.append(raw.substring(12, 16).toUpperCase());
    sb.append("-");
    sb.append(raw.substring(16, 20).toUpperCase());
    sb.append("-");
    sb.append(raw.substring(20).toUpperCase());

    return sb.toString();
  }

  /**
   * Checks if uuid represents a valid UUID.
   * @param uuid string to check for validity
   * @return true if uuid is a valid UUID
   */
  public static boolean isValidUUID(String uuid)
  {
    // "*" is accepted as well as a dashed UUID of either case.
    return uuid != null && (("*".equals(uuid) || UUID_REGEX_PATTERN.matcher(uuid).matches()));
  }

  public static byte[] toByteArray(String hex)
  {
    // Each pair of hex characters gives one byte, high nibble first: "0aFF" gives {0x0a, (byte)
    // 0xff}. A trailing odd character is ignored.
    hex = hex.toLowerCase();
    byte[] buf = new byte[hex.length() / 2];

    int j = 0;
    for (int i = 0; i < buf.length; i++) {
      buf[i] = (byte) ((Character.digit(hex.charAt(j++), 16) << 4) | Character.digit(hex.charAt(j++), 16));
    }

    return buf;
  }

  public static String fromByteArray(byte[] data)
  {
    StringBuffer sb = new StringBuffer(data.length * 2);
    for (int x = 0; x < data.length; x++) {
      sb.append(Integer.toHexString(0x100 | (0xff & data[x])).substring(1));
    }
    return sb.toString();
  }
}
