/*
 * Maps each setting to the key it is stored under in the preferences, and finds a setting from
 * that key.
 */
package dalveza.portfolio.domain;

public enum GlobalSetting {

  defaultUploadFolder("default.upload.folder"),
  mobileUploadsEnabled("mobile.uploads.enabled"),
  mobileUploadsCatalog("mobile.uploads.catalog"),
  useMediaRichMediaEngine("server.use.shipping.media.engine"),

  createAutosyncFolder("server.create.autosync.folder"),
  defaultAutosyncFolder("server.default.autosync.folder"),
  savePreviews("server.save.previews"),
  defaultPreviewsFolder("server.default.previews.folder"),
  defaultDefaultPreviewsFolder("server.default.default.previews.folder"),
  addNewUsersToAllCatalogs("client.add.new.users.to.catalogs"),
  defaultUserAccessLevel("client.default.user.access.level"),
  catalogsFolder("server.catalogs.folder"),

  workFolder("server.work.folder"),
  workFolderDefault("server.default.work.folder"),
  workFolderTransitional("server.work.folder.transitional"),

  defaultLogginDir("server.default.logging.dir"),
  videoPriority("server.media.video.priority"),

  // Single-sign on properties.
  ssoPrincipal("server.sso.principal"),
  ssoSecretKey("server.sso.key"),

  commonCredentials("common.credentials");

  private String name;

  private GlobalSetting(String name) {
    this.name = name;
  }

  public String getName() {
    return name;
  }

  /**
   * Linear scan comparing the stored keys, not the enum constant names. For example,
   * "server.work.folder" gives workFolder, while "workFolder" or null gives null.
   */
  public static GlobalSetting valueForProperty(String property) {
    GlobalSetting setting = null;

    for (GlobalSetting gs : values()) {
      if (gs.getName().equals(property)) {
        setting = gs;
        break;
      }
    }

    return setting;
  }

  /**
   * True only when the string is one of the keys above, so unknown or null names give false.
   */
  public static boolean isValidType(String propertyName) {
    try {
      return GlobalSetting.valueForProperty(propertyName) != null;
    } catch (IllegalArgumentException e) {
      return false;
    }

  }
}
