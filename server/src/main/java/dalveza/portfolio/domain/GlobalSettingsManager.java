/*
 * Gives typed get and set access to server-wide settings, each stored as a string in one shared
 * PreferencesManager under its GlobalSetting key. Booleans are stored as "true" or "false" and
 * integers as decimal text. Setting a value to null removes its key, so later reads return that
 * getter's default. It also owns the work folder: it resolves the folder with a fallback to
 * DefaultFoldersManager's default, empties it, and runs a thread that checks every two seconds
 * that the folder can be written and listed, until shutdownWorkFolderCheckerThread is called.
 */
package dalveza.portfolio.domain;

import dalveza.esp.preferences.PreferencesManager;
import dalveza.esp.util.FileUtils;
import dalveza.portfolio.util.PortfolioLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.UUID;

public class GlobalSettingsManager {

    /**
     * Single store shared by every accessor here; getValue and setValue use it directly with raw
     * key names.
     */
    private static PreferencesManager preferences = new PreferencesManager();

    public static boolean getAddNewUsersToAllCatalogs() {
        return getBoolean(GlobalSetting.addNewUsersToAllCatalogs, true);
    }


    public static void setAddNewUsersToAllCatalogs(boolean addNewUsersToAllCatalogs) {
        setBoolean(GlobalSetting.addNewUsersToAllCatalogs, addNewUsersToAllCatalogs);
    }


    public static String getDefaultAccessLevel() {
        // Returns "Publisher" when no level is stored.
        return get(GlobalSetting.defaultUserAccessLevel, "Publisher");
    }


    public static void setDefaultAccessLevel(String accessLevel) {
        set(GlobalSetting.defaultUserAccessLevel, accessLevel);
    }


    public static boolean getCreateDefaultAutoSyncFolder() {
        return getBoolean(GlobalSetting.createAutosyncFolder, true);
    }


    public static void setCreateDefaultAutoSyncFolder(boolean createDefaultAutoSyncFolder) {
        setBoolean(GlobalSetting.createAutosyncFolder, createDefaultAutoSyncFolder);
    }


    public static String getAutoSyncHomeFolder() {
        // The null default lets DefaultFoldersManager tell an unset folder from a configured one.
        return get(GlobalSetting.defaultAutosyncFolder, null);
    }


    public static void setAutoSyncHomeFolder(String folder) {
        set(GlobalSetting.defaultAutosyncFolder, folder);
    }


    public static boolean getSavePreviews() {
        return getBoolean(GlobalSetting.savePreviews, true);
    }


    public static void setSavePreviews(boolean savePreviews) {
        set(GlobalSetting.savePreviews, Boolean.toString(savePreviews));
    }


    public static String getSavePreviewsFolder() {
        return get(GlobalSetting.defaultPreviewsFolder, null);
    }


    public static void setSavePreviewsFolder(String folder) {
        set(GlobalSetting.defaultPreviewsFolder, folder);
    }


    public static String getCatalogsFolder() {
        return get(GlobalSetting.catalogsFolder, null);
    }


    public static void setCatalogsFolder(String folder) {
        set(GlobalSetting.catalogsFolder, folder);
    }


    /**
     * A missing or blank setting falls back to the default work folder. With createFolder true, a
     * missing folder is created, and null is returned if it still does not exist; with false, the
     * path is returned unchecked.
     */
    public static String getWorkFolder(boolean createFolder) {
        String path = get(GlobalSetting.workFolder, null);
        if (null == path || path.trim().equals("")) {
            path = DefaultFoldersManager.getDefaultWorkFolder();
        }

        if (createFolder) {
            File f = new File(path);
            if (!f.exists()) {
                f.mkdirs();
            }
            
            // Checked again after mkdirs because mkdirs can fail, so callers that pass true must
            // handle null.
            if (!f.exists()) {
                return null;
            }
        }
        return path;
    }


    public static void setWorkFolder(String folder) {
        set(GlobalSetting.workFolder, folder);
    }


    public static String getWorkFolderTransitional() {
        return get(GlobalSetting.workFolderTransitional, null);
    }


    public static void setWorkFolderTransitional(String folder) {
        set(GlobalSetting.workFolderTransitional, folder);
    }


    public static void removeWorkFolderTransitional() {
        // DefaultFoldersManager calls this after copying the value into workFolder, so the copy
        // happens only once.
        preferences.removeDefaultPreference(GlobalSetting.workFolderTransitional.getName());
    }


    /**
     * Reads any key, including ones not in GlobalSetting; a missing key gives null.
     */
    public static String getValue(String name) {
        return preferences.getDefaultPreference(name, null);
    }


    public static void setValue(String name, String value) {
        preferences.addDefaultPreference(name, value);
    }


    public static int getVideoPriority() {
        String value = get(GlobalSetting.videoPriority, "25");
        // "25" is used only when the key is missing; a stored non-numeric value makes parseInt
        // throw NumberFormatException.
        return Integer.parseInt(value);
    }


    /**
     * A null priority fails with NullPointerException when it is unboxed.
     */
    public static void setVideoPriority(Integer priority) {
        set(GlobalSetting.videoPriority, Integer.toString(priority));
    }


    public static void cleanupWorkFolder() {
        // getWorkFolder(false) never creates the folder and never returns null, so only an
        // existing folder is cleared.
        File workFolder = new File(getWorkFolder(false));
        if (workFolder.exists()) {
            FileUtils.deleteFolderStructure(workFolder, false);
        }
    }

    /**
     * Loop flag for the checker threads; shutdown sets it false, and each thread exits after its
     * current pass and sleep.
     */
    private static boolean workFolderCheckerShouldRun = true;


    public static void shutdownWorkFolderCheckerThread() {
        workFolderCheckerShouldRun = false;
    }


    /**
     * Each call starts a new thread, and all of them share one flag. Nothing here sets the flag
     * back to true, so a thread started after shutdown exits at once.
     */
    public static void startWorkFolderCheckerThread() {
        Thread thread = new Thread() {

            @Override
            public void run() {
                while (workFolderCheckerShouldRun) {
                    String workFolder = GlobalSettingsManager.getWorkFolder(false);

                    if (workFolder != null && new File(workFolder).isDirectory()) {
                        // A dot plus a random UUID gives each pass a distinct probe name apart
                        // from the real work files.
                        File tmpFile = new File(workFolder + File.separator + "." + UUID.randomUUID().toString());
                        try (OutputStream os = new FileOutputStream(tmpFile)) {
                            os.write(new byte[]{1, 2, 3});
                        } catch (Exception e) {
                            PortfolioLog.error("UNABLE TO WRITE TO WORK FOLDER '" + workFolder + "'. SERVER CANNOT FUNCTION PROPERLY.");
                        }

                        // listFiles returns null on an I/O error; an empty result means even the
                        // probe just written cannot be seen.
                        File[] files = new File(workFolder).listFiles();
                        if (files == null || files.length == 0) {
                            PortfolioLog.error("UNABLE TO READ FROM WORK FOLDER '" + workFolder + "'. SERVER CANNOT FUNCTION PROPERTY.");
                        }

                        // The probe is deleted on every pass, even after a failed write, so probe
                        // files do not pile up.
                        tmpFile.delete();
                    } else {
                        PortfolioLog.error("WORK FOLDER DOES NOT EXIST OR IS NOT A DIRECTORY. SERVER CANNOT FUNCTION PROPERLY. "
                            + "PLEASE CORRECT THIS IN PORTFOLIO ADMINISTRATION. '" + workFolder + "'");
                    }

                    try {
                        // Waits two seconds between checks; an interrupt is swallowed, so only the
                        // flag ends the loop.
                        sleep(2000);
                    } catch (Exception e) {}
                }
                PortfolioLog.info("exiting work folder checker thread.");
            }
        };
        thread.start();
    }


    public static void setDefaultUploadFolder(String folder) {
        set(GlobalSetting.defaultUploadFolder, folder);
    }


    public static String getDefaultUploadFolder() {
        return get(GlobalSetting.defaultUploadFolder, null);
    }


    public static void setMobileUploadsEnabled(boolean enabled) {
        set(GlobalSetting.mobileUploadsEnabled, Boolean.toString(enabled));
    }


    public static boolean getMobileUploadsEnabled() {
        return getBoolean(GlobalSetting.mobileUploadsEnabled, false);
    }


    public static void setMobileUploadsCatalog(String guid) {
        set(GlobalSetting.mobileUploadsCatalog, guid);
    }


    public static String getMobileUploadsCatalog() {
        return get(GlobalSetting.mobileUploadsCatalog, null);
    }


    public static void setSsoPrincipal(String principal) {
        // An empty string becomes null, so set() removes the key instead of storing "".
        if ("".equals(principal))
            principal = null;

        set(GlobalSetting.ssoPrincipal, principal);
    }


    public static String getSsoPrincipal() {
        String result = get(GlobalSetting.ssoPrincipal, null);
        // A stored empty value also reads as null, so callers only ever see null or a non-empty
        // principal.
        if (result != null && result.isEmpty())
            result = null;
        
        return result;
    }


    public static void setSsoSecretKey(String secretKey) {
        // Same empty-to-null handling as for the principal.
        if ("".equals(secretKey))
            secretKey = null;

        set(GlobalSetting.ssoSecretKey, secretKey);
    }


    public static String getSsoSecretKey() {
        String result = get(GlobalSetting.ssoSecretKey, null);
        // Same empty-to-null handling on read as getSsoPrincipal.
        if (result != null && result.isEmpty())
            result = null;
        
        return result;
    }


    /**
     * Null removes the key, so later get() calls return their own default.
     */
    private static void set(GlobalSetting setting, String value) {
        if (value == null) {
            preferences.removeDefaultPreference(setting.getName());
        } else {
            preferences.addDefaultPreference(setting.getName(), value);
        }
    }


    private static String get(GlobalSetting setting, String defaultValue) {
        return preferences.getDefaultPreference(setting.getName(), defaultValue);
    }


    private static void setBoolean(GlobalSetting setting, boolean value) {
        set(setting, Boolean.valueOf(value).toString());
    }


    private static boolean getBoolean(GlobalSetting setting, boolean defaultValue) {
        // Only the exact text "true" reads as true; any other stored text, e.g. "TRUE" or "yes",
        // reads as false, whatever the default.
        return Boolean.TRUE.toString().equals(get(setting, Boolean.valueOf(defaultValue).toString()));
    }
}
