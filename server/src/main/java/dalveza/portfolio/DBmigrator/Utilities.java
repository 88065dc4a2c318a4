/*
 * Turns a password into the lowercase hex MD5 digest that is sent to the server at login.
 */
package dalveza.portfolio.DBmigrator;

import java.security.MessageDigest;

public class Utilities {
	
	public static final String hash(String password) {
		// A null password is hashed as an empty string.
		if (password == null) {
			password = "";
		}
		String passwordHash = null;
		MessageDigest md;
		try {
			md = MessageDigest.getInstance("MD5");
			md.update(password.getBytes("UTF8"));
			byte[] hashBytes = md.digest();
			// Each digest byte becomes two hex characters, high nibble first, so the 16-byte MD5
			// digest yields 32 characters.
			StringBuffer hash = new StringBuffer(hashBytes.length * 2);
			for (byte b : hashBytes) {
				hash.append(toHexChar((b >>> 4) & 0xf));
				hash.append(toHexChar(b & 0xf));
			}
			passwordHash = hash.toString();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return passwordHash;
	}

	/**
	 * Expects a nibble 0 to 15 and maps it to '0'-'9' or 'a'-'f'; 11 becomes 'b'.
	 */
	private static char toHexChar(int i) {
		char retVal = '.';
		if ((0 <= i) && (i <= 9)) {
			retVal = (char) ('0' + i);
		} else {
			retVal = (char) ('a' + (i - 10));
		}
		return retVal;
	}

}
