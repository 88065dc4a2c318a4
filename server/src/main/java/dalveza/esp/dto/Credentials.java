/*
 * Holds the caller's identity as an ordered list of name/value attributes. Reads scan the list by
 * key and return the first match. addOrReplaceAttribute drops every attribute with the name before
 * appending, while setAttributes takes an array as given, duplicates included. A server-side
 * verified flag sits beside the list and never survives copying or serialization.
 */
package dalveza.esp.dto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The caller's identity as name/value attributes, keyed by credentials.esp.user.name,
 * credentials.esp.group.name, credentials.esp.loginID, credentials.esp.password and
 * credentials.esp.gssapi-context. Each key appears at most once when set through
 * addOrReplaceAttribute.
 */
public class Credentials implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Order matters: lookups return the first attribute with a key, and a replaced key moves to
	 * the end of the list.
	 */
	private List<Attribute> attributes = new ArrayList<Attribute>();

	/**
	 * Set by the server once the credentials were checked. Transient, so it is never taken from a
	 * caller: a copy or a deserialized instance starts unverified.
	 */
	private transient boolean verified;

	public Credentials() {}

	/**
	 * Copies the attributes, not the verified flag.
	 */
	public Credentials(Credentials that) {
		for (Attribute attribute : that.attributes) {
			// Each attribute is rebuilt, so changing one in the copy leaves the original's
			// attributes untouched.
			this.attributes.add(new Attribute(attribute.getName(), attribute.getValue()));
		}
	}

	/**
	 * Credentials of the built-in administrator user in the all-users group, without a password or
	 * login ID.
	 */
	public static Credentials getAdministratorCreds() {
		Credentials creds = new Credentials();
		// Built through addOrReplaceAttribute, so each key appears once; the result is a fresh
		// instance and starts unverified.
		creds.addOrReplaceAttribute(new Attribute("credentials.esp.user.name", "administrator"));
		creds.addOrReplaceAttribute(new Attribute("credentials.esp.group.name", "esp.default.all-users"));
		return creds;
	}

	public Attribute[] getAttributes() {
		// Returns a new array, so reordering it leaves the list alone; the Attribute objects in it
		// are the live ones.
		return attributes.toArray(new Attribute[attributes.size()]);
	}

	/**
	 * Replaces all attributes; null leaves none.
	 */
	public void setAttributes(Attribute[] attributes) {
		this.attributes = new ArrayList<Attribute>();
		if (attributes != null) {
			// The array is used as given, so it may hold one key several times, and getValueForKey
			// then returns the first.
			for (Attribute attribute : attributes) {
				this.attributes.add(attribute);
			}
		}
	}

	/**
	 * The value of the first attribute with this name, or null.
	 */
	public String getValueForKey(String key) {
		for (Attribute attribute : attributes) {
			// key.equals is called on the key, so a null key throws NullPointerException, while
			// attributes with a null name are simply skipped.
			if (key.equals(attribute.getName())) {
				return attribute.getValue();
			}
		}
		return null;
	}

	/**
	 * True when the key is present with a non-null value, even an empty one.
	 */
	public boolean hasValueForKey(String key) {
		return getValueForKey(key) != null;
	}

	public void addOrReplaceAttribute(Attribute attribute) {
		// Clearing first keeps the key unique: adding credentials.esp.password twice leaves one
		// entry, holding the second value.
		clearAttribute(attribute.getName());
		attributes.add(attribute);
	}

	public void clearAttribute(String key) {
		for (Iterator<Attribute> iter = attributes.iterator(); iter.hasNext();) {
			if (key.equals(iter.next().getName())) {
				iter.remove();
			}
		}
	}

	public boolean wasVerified() {
		return verified;
	}

	/**
	 * This boolean overload sets the flag that the no-argument wasVerified reads.
	 */
	public void wasVerified(boolean verified) {
		this.verified = verified;
	}

	/**
	 * Names the user, group and login ID only; the password and GSSAPI context are left out.
	 */
	@Override
	public String toString() {
		return "Credentials user=" + getValueForKey("credentials.esp.user.name")
				+ ", group=" + getValueForKey("credentials.esp.group.name")
				+ ", loginID=" + getValueForKey("credentials.esp.loginID");
	}
}
