/*
 * Describes a media script: its name, file, entry function, input style, file output, language, a
 * metadata flag, a GUID and a version. toEntity and createFromEntity convert to and from a generic
 * Entity with "dam.media-script.*" attributes, and the style and output values are kept as plain
 * strings. isFunctionallyEqualTo compares two scripts on their behaviour fields only.
 */
package dalveza.portfolio.server.dto;

import dalveza.esp.dto.Entity;

import java.io.Serializable;

public class MediaScript implements Serializable
{
  private static final long serialVersionUID = 1553571661146747265L;

  /**
   * toString returns the hyphenated token rather than the constant name.
   */
  public enum InputStyle implements Serializable {
		oncePerFile("once-per-file"),
		onceForAllFiles("once-for-all-files");

		InputStyle(String t) {
			this.token = t;
		}
		String token;

		public String toString() { return this.token; }
  }

	/**
	 * toString returns the hyphenated token, for example "catalog-beside".
	 */
	public enum FileOutput implements Serializable {
		download("download"),
		catalogBeside("catalog-beside"),
		catalogInPlace("catalog-in-place");

		FileOutput(String t) {
			this.token = t;
		}
		String token;

		public String toString() { return this.token; }
  }

	public enum Language implements Serializable {
		en("en", "en_US"),
		de("de", "de_DE"),
		fr("fr", "fr_FR"),
		it("it", "it_IT"),
		es("es", "es_ES"),
		ja("ja", "ja_JP");

		private final String token;
		private final String locale;

    Language(String t, String loc) {
			this.token = t;
			this.locale = loc;
		}

		/**
		 * Matches the short code without regard to case, so "DE" gives "de_DE"; unknown or null
		 * input falls back to "en_US".
		 */
		public static String getLocale(String t) {
			for (Language lang: Language.values()) {
				if (lang.token.equalsIgnoreCase(t))
					return lang.locale;
			}
			return "en_US";
		}

  }

  public MediaScript() {
		version = 0;
  }

	// Treats null and "" as equal
	private static boolean areEqual(Object o1, Object o2) {
		// Example: null against "" gives true, null against null gives true through o1 == o2, and
		// null against "x" gives false.
		if (o1 == null || o2 == null) {
			if ((o1 == null && "".equals(o2)) || ("".equals(o1) && o2 == null)) {
				return true;
			}
			return (o1 == o2);
		}
		return o1.equals(o2);
	}

	/**
	 * Compares everything except uuid and version, so two copies of one script from different
	 * stores still match; metadata is boxed to Boolean and compared with equals.
	 */
	public boolean isFunctionallyEqualTo(MediaScript o) {
		return	areEqual(this.getName(), o.getName()) &&
				areEqual(this.getFile(), o.getFile()) &&
				areEqual(this.getFunction(), o.getFunction()) &&
				areEqual(this.getInputStyle(), o.getInputStyle()) &&
				areEqual(this.getFileOutput(), o.getFileOutput()) &&
				areEqual(this.getLanguage(), o.getLanguage()) &&
				areEqual(this.getMetadata(), o.getMetadata());
	}

	/**
	 * Every attribute is added even when its value is null; metadata is written as "true" or
	 * "false", the GUID only when set, and the version always.
	 */
	public Entity toEntity() {
	  Entity ent = new Entity();
	  ent.setEntityDef("dam.media-script");
	  ent.addAttribute( new dalveza.esp.dto.Attribute("dam.media-script.name", name) );
	  ent.addAttribute( new dalveza.esp.dto.Attribute("dam.media-script.script-file", file) );
	  ent.addAttribute( new dalveza.esp.dto.Attribute("dam.media-script.script-function", function) );
	  ent.addAttribute( new dalveza.esp.dto.Attribute("dam.media-script.input-style", inputStyle) );
	  ent.addAttribute( new dalveza.esp.dto.Attribute("dam.media-script.file-output", fileOutput) );
	  ent.addAttribute( new dalveza.esp.dto.Attribute("dam.media-script.language", language) );
	  ent.addAttribute( new dalveza.esp.dto.Attribute("dam.media-script.metadata", metadata ? "true" : "false") );
	  if (uuid != null) ent.setGUID( uuid );
	  ent.setVersion( version );
	  return ent;
	}

  /**
   * Leaves a field at its default when its attribute is absent; version stays 0 when the entity
   * has none.
   */
  public static MediaScript createFromEntity(Entity e) {
    MediaScript ms = new MediaScript();
    dalveza.esp.dto.Attribute a = null;
    a = e.getAttribute("dam.media-script.name");
    if (a != null) ms.name = a.getValue();
    a = e.getAttribute("dam.media-script.script-file");
    if (a != null) ms.file = a.getValue();
    a = e.getAttribute("dam.media-script.script-function");
    if (a != null) ms.function = a.getValue();
    a = e.getAttribute("dam.media-script.input-style");
    if (a != null) ms.inputStyle = a.getValue();
    a = e.getAttribute("dam.media-script.file-output");
    if (a != null) ms.fileOutput = a.getValue();
    a = e.getAttribute("dam.media-script.language");
    if (a != null) ms.language = a.getValue();
    a = e.getAttribute("dam.media-script.metadata");
    // Only exact "true" sets the flag; anything else clears it.
    if (a != null) ms.metadata = "true".equals(a.getValue()) ? true : false;
    ms.uuid = e.getGUID();
    if (e.getVersion() != null) ms.version = e.getVersion();
    return ms;
  }

  /**
   * Public fields, so other code can read and write them without the getters.
   */
  public String name;
  public String file;
  public String function;
  public String inputStyle;
  public String fileOutput;
  public String uuid;
  public String getName() { return name; }
  public String getFile() { return file; }
  public String getFunction() { return function; }
  public String getInputStyle() { return inputStyle; }
  public String getFileOutput() { return fileOutput; }
	public String getUuid() { return uuid; }
	public int getVersion() { return version; } 

  public int version = 0;
  public String getLanguage() { return language; }
  public boolean getMetadata() { return metadata; }
  public String language;
	public boolean metadata = false;           

}
