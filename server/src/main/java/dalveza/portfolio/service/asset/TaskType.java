/*
 * Enumerates task kinds for JAXB, pairing each constant with its camelCase string in XML. value()
 * returns that string, and fromValue maps it back by exact match or throws.
 */
package dalveza.portfolio.service.asset;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "taskType")
@XmlEnum
public enum TaskType {

    /**
     * The annotation string and the constructor string must be kept identical. JAXB reads the
     * first, while value() and fromValue read the second.
     */
    @XmlEnumValue("runScript")
    RUN_SCRIPT("runScript"),
    @XmlEnumValue("convert")
    CONVERT("convert"),
    @XmlEnumValue("rename")
    RENAME("rename"),
    @XmlEnumValue("saveOnDisk")
    SAVE_ON_DISK("saveOnDisk"),
    @XmlEnumValue("download")
    DOWNLOAD("download"),
    @XmlEnumValue("regenerateThumbnail")
    REGENERATE_THUMBNAIL("regenerateThumbnail"),
    @XmlEnumValue("updateAssetProperties")
    UPDATE_ASSET_PROPERTIES("updateAssetProperties"),
    @XmlEnumValue("moveAssets")
    MOVE_ASSETS("moveAssets"),
    @XmlEnumValue("copyAssets")
    COPY_ASSETS("copyAssets"),
    @XmlEnumValue("contactSheet")
    CONTACT_SHEET("contactSheet"),
    @XmlEnumValue("importData")
    IMPORT_DATA("importData"),
    @XmlEnumValue("updatePath")
    UPDATE_PATH("updatePath"),
    @XmlEnumValue("exportData")
    EXPORT_DATA("exportData");
    private final String value;

    TaskType(String v) {
        value = v;
    }

    public String value() {
        return value;
    }

    /**
     * Matching is exact and case-sensitive. For example, "saveOnDisk" returns SAVE_ON_DISK, but
     * "SaveOnDisk" or "SAVE_ON_DISK" throws IllegalArgumentException carrying the input.
     */
    public static TaskType fromValue(String v) {
        for (TaskType c : TaskType.values()) {
            if (c.value.equals(v)) {
                return c;
            }
        }
        throw new IllegalArgumentException(v);
    }
}
