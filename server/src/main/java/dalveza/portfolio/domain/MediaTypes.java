/*
 * Loads the server's file-extension lists once, in a static initializer, from
 * PreviewFileExtensions.properties under the media engine's Bin folder. It then answers whether a
 * given extension belongs to each category. Each comma-separated property becomes an unmodifiable
 * set. Some sets are unions: preview is image plus camera raw, transcode is video plus audio, and
 * unsupported derivatives is its own list plus audio and video. A missing file or key is logged
 * and leaves that set empty rather than stopping the class from loading.
 */
package dalveza.portfolio.domain;

import dalveza.esp.deployment.Manifest;
import dalveza.portfolio.util.PortfolioLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

import org.apache.commons.lang.SystemUtils;

public class MediaTypes {

    /**
     * Read from document-text.character-limit, with 2,000,000 when the key is missing or bad.
     */
    private static final int DOCUMENT_TEXT_CHARACTER_LIMIT;

    private static final Set<String> SUPPORTED_PREVIEW_EXTENSIONS;
    private static final Set<String> SUPPORTED_TRANSCODE_EXTENSIONS;
    private static final Set<String> SUPPORTED_VIDEO_EXTENSIONS;
    private static final Set<String> SUPPORTED_AUDIO_EXTENSIONS;
    private static final Set<String> SUPPORTED_METADATA_EMBED_EXTENSIONS;
    private static final Set<String> NATIVE_PROCESSOR_EXTENSIONS;
    private static final Set<String> CAMERA_RAW_EXTENSIONS;
    private static final Set<String> OFFICE_EXTENSIONS;

  private static final Set<String> UNSUPPORTED_DERIVATIVE_EXTENSIONS;
  private static final Set<String> SIMPLE_RASTER_EXTENSIONS;
  private static final Set<String> DOCUMENT_TEXT_EXTENSIONS;
  private static final Set<String> PLAIN_TEXT_EXTENSIONS;


    static {
        Properties prop = new Properties();
    try {
      // If reading fails, prop stays empty, so every getExtensionsWithKey call below logs and
      // returns an empty set, and the limit keeps its default.
      prop.load(new FileInputStream(getMediaProcessingSettingsPath()));
        } catch (IOException ex) {
            PortfolioLog.error("Failed to read supported audio/video extensions from file " + getMediaProcessingSettingsPath());
        }

    // Camera raw is built first because the preview set below includes it.
    CAMERA_RAW_EXTENSIONS = getExtensionsWithKey("extensions.raw", prop);

    Set<String> previewSet = new HashSet<>();
    previewSet.addAll(getExtensionsWithKey("extensions.image", prop));
    // Camera raw extensions count as previewable, so isExtensionSupported accepts them.
    previewSet.addAll(CAMERA_RAW_EXTENSIONS);
    SUPPORTED_PREVIEW_EXTENSIONS = Collections.unmodifiableSet(previewSet);

    OFFICE_EXTENSIONS = getExtensionsWithKey("extensions.office", prop);

    SUPPORTED_VIDEO_EXTENSIONS = getExtensionsWithKey("extensions.video", prop);

    SUPPORTED_AUDIO_EXTENSIONS = getExtensionsWithKey("extensions.audio", prop);

    Set<String> transcodeSet = new HashSet<>();
    transcodeSet.addAll(SUPPORTED_VIDEO_EXTENSIONS);
    transcodeSet.addAll(SUPPORTED_AUDIO_EXTENSIONS);
    // The copy is wrapped as unmodifiable; the getters hand out new arrays, so callers cannot
    // change the sets.
    SUPPORTED_TRANSCODE_EXTENSIONS = Collections.unmodifiableSet(transcodeSet);

    Set<String> unsupportedDerivativesSet = new HashSet<>();
    unsupportedDerivativesSet.addAll(getExtensionsWithKey("extensions.unsupportedDerivatives", prop));
    unsupportedDerivativesSet.addAll(SUPPORTED_AUDIO_EXTENSIONS);
    unsupportedDerivativesSet.addAll(SUPPORTED_VIDEO_EXTENSIONS);
    // Audio and video are always in this set, whatever extensions.unsupportedDerivatives lists.
    UNSUPPORTED_DERIVATIVE_EXTENSIONS = Collections.unmodifiableSet(unsupportedDerivativesSet);

    SUPPORTED_METADATA_EMBED_EXTENSIONS = getExtensionsWithKey("extensions.canEmbedMetadata", prop);

    NATIVE_PROCESSOR_EXTENSIONS = getExtensionsWithKey("extensions.nativeProcessor", prop);
    SIMPLE_RASTER_EXTENSIONS = getExtensionsWithKey("extensions.simpleRaster", prop);
    DOCUMENT_TEXT_EXTENSIONS = getExtensionsWithKey("extensions.document-text", prop);
    PLAIN_TEXT_EXTENSIONS = getExtensionsWithKey("extensions.plain-text", prop);

    int characterLimit = 2_000_000;
    String kCharacterLimitKey = "document-text.character-limit";
    String propertyString = prop.getProperty(kCharacterLimitKey);

    // A missing key keeps 2,000,000, and so does a non-numeric value such as "2M", after logging.
    // There is no range check, so zero or a negative number is kept as given.
    if (propertyString != null) {
            try {
        characterLimit = Integer.valueOf(propertyString).intValue();
            } catch(Exception e) {
        PortfolioLog.error("Bad value for document-text.character-limit");
            }
        }

    DOCUMENT_TEXT_CHARACTER_LIMIT = characterLimit;
    }

    /**
     * Splits the property on commas into an unmodifiable set, and duplicates collapse. Entries are
     * not trimmed or lower-cased, so "jpg, png" stores " png" with a space, which no lower-cased
     * lookup matches. A missing key is logged and gives an empty set.
     */
    private static Set<String> getExtensionsWithKey(String key, Properties props) {
        String propertyString = props.getProperty(key);
        Set<String> extensionSet = new HashSet<>();
    if (propertyString != null) {
            String[] previewExtensions = propertyString.split(",");
        for (String s : previewExtensions) {
                extensionSet.add(s);
            }
        } else {
            PortfolioLog.error("Failed to read " + key + " from file " + getMediaProcessingSettingsPath());
    }
        return Collections.unmodifiableSet(extensionSet);
    }

  /**
   * Uses the server home from Manifest. If that throws or returns null, it falls back to a fixed
   * install folder, one for Windows and one for everything else. It then appends
   * applications/media-engine/Bin/PreviewFileExtensions.properties. The error messages call it
   * again, so it can run several times while the class loads.
   */
  private static String getMediaProcessingSettingsPath() {
        File serverHome = null;

    try {
      serverHome = Manifest.getServerHome();
    } catch (Exception e) {
      /* fall back to the default install location below */ }

    if (serverHome == null) {
      if (SystemUtils.IS_OS_WINDOWS) {
              serverHome = new File("C:\\Program Files (x86)\\Dalveza\\Portfolio Server");
            } else {
              serverHome = new File("/Applications/Dalveza/Portfolio Server");
            }
        }

    String path = serverHome.getAbsolutePath() +
                  File.separator + "applications" +
                  File.separator + "media-engine" +
                  File.separator + "Bin" +
                  File.separator + "PreviewFileExtensions.properties";
        return path;
    }

  public static boolean isExtensionSupported(String ext) {
    if (null == ext) {
            return false;
    }

    // The extension is lower-cased, so "JPG" matches a "jpg" entry; a leading dot is not stripped,
    // so ".jpg" matches only if the file lists it that way.
    boolean supportedPreview = SUPPORTED_PREVIEW_EXTENSIONS.contains(ext.toLowerCase());
    boolean supportedTranscode = SUPPORTED_TRANSCODE_EXTENSIONS.contains(ext.toLowerCase());

    // True when the extension is either previewable or transcodable.
    if (!supportedPreview && !supportedTranscode) {
            return false;
    }
        return true;
    }

    public static boolean isExtensionSupportedForTranscode(String ext) {
    if (null == ext) {
            return false;
        }

    return SUPPORTED_TRANSCODE_EXTENSIONS.contains(ext.toLowerCase());
    }

    public static String[] getImageExtensions() {
    // Returns image and camera raw extensions together, because both make up the preview set.
    return SUPPORTED_PREVIEW_EXTENSIONS.toArray(new String[0]);
    }

    public static String[] getVideoExtensions() {
        return SUPPORTED_VIDEO_EXTENSIONS.toArray(new String[0]);
    }

    public static String[] getAudioExtensions() {
        return SUPPORTED_AUDIO_EXTENSIONS.toArray(new String[0]);
    }
    
    public static boolean isExtensionSupportedForMetadataEmbedding(String ext) {
        if (null == ext) {
            return false;
        }

        return SUPPORTED_METADATA_EMBED_EXTENSIONS.contains(ext.toLowerCase());
    }
    
    public static String[] getNativeProcessorExtensions() {
        return NATIVE_PROCESSOR_EXTENSIONS.toArray(new String[0]);
    }

    /**
     * Shared null check and lower-casing for the single-set lookups below.
     */
    private static boolean isInExtensionSet(Set<String> extensions, String ext) {
        if (null == ext) {
            return false;
        }
        return extensions.contains(ext.toLowerCase());
    }
    public static boolean isExtensionSupportedForNativeProcessor(String ext) {
        return isInExtensionSet(NATIVE_PROCESSOR_EXTENSIONS, ext);
    }

    public static boolean isCameraRawExtension(String ext) {
        return isInExtensionSet(CAMERA_RAW_EXTENSIONS, ext);
    }

    public static boolean isOfficeExtension(String ext) {
        return isInExtensionSet(OFFICE_EXTENSIONS, ext);
    }
    
    public static boolean isAudioExtension(String ext) {
        return isInExtensionSet(SUPPORTED_AUDIO_EXTENSIONS, ext);
    }

    public static boolean isVideoExtension(String ext) {
        return isInExtensionSet(SUPPORTED_VIDEO_EXTENSIONS, ext);
    }
  
  public static boolean isUnsupportedDerivativeExtension(String ext) {
    return isInExtensionSet(UNSUPPORTED_DERIVATIVE_EXTENSIONS, ext);
  }

  public static boolean isSimpleRasterExtension(String ext) {
    return isInExtensionSet(SIMPLE_RASTER_EXTENSIONS, ext);
  }

  public static boolean isDocumentTextExtension(String ext) {
    return isInExtensionSet(DOCUMENT_TEXT_EXTENSIONS, ext);
  }

  public static boolean isPlainTextExtension(String ext) {
    return isInExtensionSet(PLAIN_TEXT_EXTENSIONS, ext);
  }

  /**
   * Fixed when the class loads; later edits to the properties file are not seen until the class is
   * loaded again.
   */
  public static int getDocumentTextCharacterLimit() {
    return DOCUMENT_TEXT_CHARACTER_LIMIT;
  }
}
