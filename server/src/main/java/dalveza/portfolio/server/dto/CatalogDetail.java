/*
 * Names the detail properties a catalog can carry, each with a display token separate from its
 * constant name; Catalog keys details by name(). The nested Locale enum pairs a language code with
 * a display name.
 */
package dalveza.portfolio.server.dto;

import java.io.Serializable;

public enum CatalogDetail implements Serializable {
	status("status"),
	numberOfUsersConnected("number of users connected"),
	numberOfMembers("number of members"),
	collation("collation"),
	sizeOnDisk("size on disk"),
	creationDate("creation date"),
	lastModifiedDate("last modified"),
	catalogType("catalog type"),
	catalogTypeLocale("catalog type locale"),
	diskPreviewsEnabled("disk previews enabled"),
	;

	public enum Locale {
		english("en", "English"),
		french("fr", "French"),
		german("de", "German"),
		japanese("ja", "Japanese"),
		custom("custom", "Custom"),
		;

		private final String locale;
		private final String fullName;

		Locale(String locale, String fullName) {
			this.locale = locale;
			this.fullName = fullName;
		}

		public String fullName() {
			return fullName;
		}

		public String locale() {
			return locale;
		}

		/**
		 * Matches the code exactly and case-sensitively. "EN" or an unknown code returns null;
		 * getDefaultLocale gives english.
		 */
		public static Locale valueFromLocale(String locale) {
			for (Locale l : values()) {
				if (l.locale().equals(locale)) {
					return l;
				}
			}
			return null;
		}

		public static Locale getDefaultLocale() {
			return english;
		}
	}

	private final String token;

	CatalogDetail(String token) {
		this.token = token;
	}

	public String token() {
		return token;
	}
}
