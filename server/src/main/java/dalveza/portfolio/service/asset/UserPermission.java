/*
 * Enumerates user permissions for JAXB, each constant carrying its camelCase XML string. value()
 * returns that string and fromValue maps it back. The enum holds no grants itself: it only names
 * each permission and converts it to and from its string.
 */
package dalveza.portfolio.service.asset;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "userPermission")
@XmlEnum
public enum UserPermission {

    /**
     * The XmlEnumValue string and the constructor string must match. JAXB uses the former, while
     * value() and fromValue use the latter, so changing only one breaks the round trip.
     */
    @XmlEnumValue("canAdministerCatalog")
    CAN_ADMINISTER_CATALOG("canAdministerCatalog"),
    @XmlEnumValue("addAsset")
    ADD_ASSET("addAsset"),
    @XmlEnumValue("modifyAssetProperties")
    MODIFY_ASSET_PROPERTIES("modifyAssetProperties"),
    @XmlEnumValue("deleteAssetContents")
    DELETE_ASSET_CONTENTS("deleteAssetContents"),
    @XmlEnumValue("modifyAssetContents")
    MODIFY_ASSET_CONTENTS("modifyAssetContents"),
    @XmlEnumValue("downloadPreviews")
    DOWNLOAD_PREVIEWS("downloadPreviews"),
    @XmlEnumValue("accessOriginals")
    ACCESS_ORIGINALS("accessOriginals"),
    @XmlEnumValue("saveOutputSetting")
    SAVE_OUTPUT_SETTING("saveOutputSetting"),
    @XmlEnumValue("useCustomPresets")
    USE_CUSTOM_PRESETS("useCustomPresets"),
    @XmlEnumValue("deleteAssetFromCatalog")
    DELETE_ASSET_FROM_CATALOG("deleteAssetFromCatalog"),
    @XmlEnumValue("canModifyFolderStructure")
    CAN_MODIFY_FOLDER_STRUCTURE("canModifyFolderStructure"),
    @XmlEnumValue("canMoveAssets")
    CAN_MOVE_ASSETS("canMoveAssets"),
    @XmlEnumValue("canEmbedMetadata")
    CAN_EMBED_METADATA("canEmbedMetadata"),
    @XmlEnumValue("canImportMetadata")
    CAN_IMPORT_METADATA("canImportMetadata"),
    @XmlEnumValue("canManagePublicGallery")
    CAN_MANAGE_PUBLIC_GALLERY("canManagePublicGallery"),
    @XmlEnumValue("createContactSheet")
    CREATE_CONTACT_SHEET("createContactSheet"),
    @XmlEnumValue("synchronizeAutoSyncFolder")
    SYNCHRONIZE_AUTO_SYNC_FOLDER("synchronizeAutoSyncFolder");
    /**
     * Final and set only by the constructor, so each constant keeps one fixed string.
     */
    private final String value;

    UserPermission(String v) {
        value = v;
    }

    public String value() {
        return value;
    }

    /**
     * Exact, case-sensitive lookup. Prefixes vary, since some strings start with "can" and others
     * do not. For example, "addAsset" gives ADD_ASSET, but "canAddAsset" throws
     * IllegalArgumentException. A null argument also throws, because equals(null) is false for
     * every constant.
     */
    public static UserPermission fromValue(String v) {
        for (UserPermission c : UserPermission.values()) {
            if (c.value.equals(v)) {
                return c;
            }
        }
        throw new IllegalArgumentException(v);
    }
}
