/*
 * Fills in empty folder settings with platform defaults at startup and makes sure those folders
 * exist on disk. initializeDefaultFolders reads each setting through GlobalSettingsManager and,
 * when one is unset, picks a per-OS default from the getDefault* methods. It creates that folder
 * with createAndCheckForExistence and stores the path only once the folder is a directory. On
 * Windows each default is built by putting a drive letter from getInstallDrive in front of a
 * constant suffix that starts with a colon. On platforms other than Windows and Mac the defaults
 * are null, so those settings stay empty.
 */
package dalveza.portfolio.domain;

import dalveza.esp.deployment.Manifest;
import dalveza.esp.preferences.PreferencesManager;
import dalveza.esp.util.OSUtils;
import dalveza.portfolio.util.PortfolioLog;

import java.io.File;

public class DefaultFoldersManager {

  /**
   * Windows constants hold only the part after the drive letter, so "C" plus this constant gives
   * C:\Portfolio.
   */
  private static String DEFAULT_ROOT_AUTOSYNC_FOLDER_WIN = ":\\Portfolio";
  private static String DEFAULT_ROOT_AUTOSYNC_FOLDER_MAC = "/Users/Shared/Portfolio";

  private static String DEFAULT_PREVIEW_FOLDER_MAC = "/Library/Application Support/Dalveza/Portfolio Server/Previews";
  private static String DEFAULT_PREVIEW_FOLDER_WIN = ":\\Documents and Settings\\All Users\\Application Data\\Dalveza\\Portfolio Server\\Previews";
  private static String DEFAULT_PREVIEW_FOLDER_WIN_VISTA_OR_LATER = ":\\ProgramData\\Dalveza\\Portfolio Server\\Previews";

  private static String DEFAULT_DEFAULT_UPLOADS_FOLDER_MAC = "/Users/Shared/Portfolio/Mobile Uploads";
  private static String DEFAULT_DEFAULT_UPLOADS_FOLDER_WIN = ":\\Portfolio\\Mobile Uploads";

  public static void initializeDefaultFolders() {
    // Fall back to the platform default autosync folder when none is configured
    String autoSyncFolder = GlobalSettingsManager.getAutoSyncHomeFolder();
    // Null and the empty string both count as unset; an existing value is kept without checking
    // that its folder exists.
    if (autoSyncFolder == null || autoSyncFolder.equals("")) {
      String defaultAutoSyncHomeFolder = getDefaultAutoSyncHomeFolder();
      // Null means the OS is neither Windows nor Mac, so the setting stays unset.
      if (defaultAutoSyncHomeFolder != null) {
        // The path is saved only once a directory is there, so a failed mkdirs leaves the setting
        // unset and the next run tries again.
        if (createAndCheckForExistence(defaultAutoSyncHomeFolder))
          GlobalSettingsManager.setAutoSyncHomeFolder(defaultAutoSyncHomeFolder);
      }
    }

    // Initialize default upload folder
    String defaultUploadFolder = GlobalSettingsManager.getDefaultUploadFolder();
    // A configured upload folder, unlike the autosync one, is created here if missing; on failure
    // the error is only logged and the setting is kept.
    if (defaultUploadFolder != null && !defaultUploadFolder.isEmpty()) {
      if (!createAndCheckForExistence(defaultUploadFolder))
        PortfolioLog.error("Default upload folder does not exist and cannot be created: " + defaultUploadFolder);
    }
    else {
      String defaultDefaultUploadFolder = getDefaultDefaultUploadFolder();
      // On an OS with no default this value is null, and the error below logs it as "null".
      if (defaultDefaultUploadFolder != null && createAndCheckForExistence(defaultDefaultUploadFolder))
        GlobalSettingsManager.setDefaultUploadFolder(defaultDefaultUploadFolder);
      else
        PortfolioLog.error("Unable to initialize default upload folder: " + defaultDefaultUploadFolder);
    }

    String previewsFolder = GlobalSettingsManager.getSavePreviewsFolder();
    // Same pattern as autosync: it only fills an unset value and never replaces one.
    if (previewsFolder == null || previewsFolder.equals("")) {
      String defaultRootPreviewsFolder = getDefaultRootPreviewsFolder();
      if (defaultRootPreviewsFolder != null) {
        if (createAndCheckForExistence(defaultRootPreviewsFolder))
          GlobalSettingsManager.setSavePreviewsFolder(defaultRootPreviewsFolder);
      }
    }

    // convert the transitional work folder to the actual setting.
    String workFolderTransitional = GlobalSettingsManager.getWorkFolderTransitional();
    // A non-blank transitional value is copied into the work folder setting and then removed, so
    // the move happens once; a blank value is left in place.
    if (null != workFolderTransitional && ! workFolderTransitional.trim().equals("")) {
      GlobalSettingsManager.setWorkFolder(workFolderTransitional);
      GlobalSettingsManager.removeWorkFolderTransitional();
    }

    // make sure that the work folder exists. This will do nothing if it does exist
    (new File(getDefaultWorkFolder())).mkdirs();

  }

  public static String getDefaultWorkFolder() {
    // The "work" subfolder of Manifest.getDataDirectory(), made absolute;
    // GlobalSettingsManager.getWorkFolder falls back to this when no work folder is set.
    File f = new File(Manifest.getDataDirectory(), "work");
    return f.getAbsolutePath();
  }
  public static String getDefaultAutoSyncHomeFolder() {
    if (OSUtils.isWin())
      return buildWinAutosyncFolder();
    else if (OSUtils.isMac())
      return DEFAULT_ROOT_AUTOSYNC_FOLDER_MAC;

    return null;
  }

  public static String getDefaultDefaultUploadFolder() {
    if (OSUtils.isWin())
      return buildWinDefaultDefaultUploadFolder();
    else if (OSUtils.isMac())
      return DEFAULT_DEFAULT_UPLOADS_FOLDER_MAC;

    return null;
  }

  public static String getDefaultRootPreviewsFolder() {
    if (OSUtils.isMac()) {
      return DEFAULT_PREVIEW_FOLDER_MAC;
    } else if (OSUtils.isWin()) {
      return buildWinPreviewFolder();
    }

    return null;
  }

  private static String buildWinPreviewFolder() {
    String preface = getInstallDrive();

    // Vista and later get the ProgramData suffix and older Windows the Documents and Settings one,
    // both under the same drive letter.
    if (OSUtils.isWinVistaOrLater()) {
      return preface + DEFAULT_PREVIEW_FOLDER_WIN_VISTA_OR_LATER;
    } else {
      return preface + DEFAULT_PREVIEW_FOLDER_WIN;
    }
  }

  private static String buildWinAutosyncFolder() {
    String preface = getInstallDrive();

    return preface + DEFAULT_ROOT_AUTOSYNC_FOLDER_WIN;
  }

  private static String buildWinDefaultDefaultUploadFolder() {
    String preface = getInstallDrive();
    return preface + DEFAULT_DEFAULT_UPLOADS_FOLDER_WIN;
  }

  /**
   * Takes the first character of the jboss.home default preference as the drive letter, e.g. "D"
   * from a value starting "D:\"; when the preference is null or empty it returns "C".
   */
  private static String getInstallDrive() {
    // Default to C: if we can't figure out where we're installed
    PreferencesManager prefs = new PreferencesManager();
    String jbossHome = prefs.getDefaultPreference("jboss.home");
    if (jbossHome != null && jbossHome.length() > 0) {
      return jbossHome.substring(0, 1);
    }

    return "C";
  }

  /**
   * Returns true only when the path ends up as a directory. An existing directory passes and an
   * existing file fails; otherwise the result is what mkdirs reports, which is false if any level
   * cannot be created.
   */
  private static boolean createAndCheckForExistence(String path) {
    File folder = new File(path);
    if (folder.exists()) {
      // something should not be a file if we need it to be a dir.
      if (folder.isDirectory())
        return true;

      // something exists at that location, but it isn't a directory. panic
      return false;
    } else {
      return folder.mkdirs();
    }
  }
}
