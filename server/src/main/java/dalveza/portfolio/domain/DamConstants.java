/*
 * Holds constants used across server jobs: login password prefixes, size and resolution limits,
 * the colour-model table and the NetPublish report texts. Both enums keep their text in fields set
 * by their constructors and answer lookups from those fields.
 */
package dalveza.portfolio.domain;

/**
 * Constants shared by the server jobs. No translations of the labels below ship with the
 * server, so every locale gets the English text.
 */
public class DamConstants {

	/**
	 * Password prefixes by which special clients ask Login for their kind of session.
	 */
	public static final String[] kSpecialLoginTokens = {
		"AAFAC8EA-24BE-49DF-BC9E-E4AD28D63E89",
		"7A101F65-337B-4f16-8C73-D9301F310C91",
		"6CC57AC8-5EF7-4a4b-8493-A9440E8C8986",
		"7C91D356-D289-428E-925C-C01404C18B65"
	};

	/** Image size meaning "keep the original size". */
	public static final int ORIGINAL_SIZE = 0;

	/** Largest video preview resolution without a media engine licence. */
	public static final Integer DAM_MAX_VIDEO_RESOLUTION_480 = Integer.valueOf(480);

	/**
	 * Colour models; the codes and names are the ones the Cataloger stores.
	 */
	public enum ColorMode {
		BLACKWHITE(1, "BlackWhite", "Black and White"),
		GRAYSCALE(2, "Grayscale", "Grayscale"),
		RGB(3, "RGB", "RGB"),
		CMYK(4, "CMYK", "CMYK"),
		YUV(5, "YUV", "YUV"),
		LAB(6, "LAB", "Lab"),
		YCCK(7, "YCCK", "YCCK"),
		CFA(8, "CFA", "CFA"),
		LINEAR(9, "Linear", "Linear");

		/**
		 * code is the number that getLocalizedLabelForColorMode matches, name is what toString
		 * returns, and label is the display text.
		 */
		private int code;
		private String name;
		private String label;

		ColorMode(int code, String name, String label) {
			this.code = code;
			this.name = name;
			this.label = label;
		}

		/**
		 * Gives the stored name, not the constant's identifier; for example LINEAR prints as
		 * "Linear" and LAB as "LAB".
		 */
		@Override
		public String toString() {
			return name;
		}

		/**
		 * Scans the nine modes by code; for example code 6 gives "Lab", and any code outside 1 to
		 * 9, such as 0, gives "Unknown".
		 */
		public static String getLocalizedLabelForColorMode(int code, String locale) {
			for (ColorMode mode : values()) {
				if (mode.code == code)
					return mode.label;
			}
			return "Unknown";
		}
	}

	/**
	 * Texts of the NetPublish reports.
	 */
	public enum Strings {
		ANONYMOUS("Anonymous"),
		ASSET("Asset"),
		ASSET_ID("Asset ID"),
		/**
		 * Holds two %s placeholders, so this text must be formatted with a start and an end value
		 * before it is shown.
		 */
		DATE_RANGE("Date range: %s - %s"),
		DATE_TIME("Date/Time"),
		DOWNLOADS("Downloads"),
		REPORT_TYPE_DONWLOAD_TITLE_BY_SITE("Download frequency report for site"),
		REPORT_TYPE_DOWNLOAD_TITLE_ALL_SITES("Download frequency report for all sites"),
		REPORT_TYPE_USAGE_TITLE_ALL_SITES("Usage report for all sites"),
		REPORT_TYPE_USAGE_TITLE_BY_SITE("Usage report for site"),
		SITE_NAME("Site Name"),
		USER("User");

		private String text;

		Strings(String text) {
			this.text = text;
		}

		public String forLocale(String locale) {
			return text;
		}
	}
}
