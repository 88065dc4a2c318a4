/*
 * Enumerates the setting keys for JAXB, each constant carrying the exact string used in XML. The
 * XmlEnumValue annotation and the constructor argument hold the same string: JAXB uses the
 * annotation, and value() and fromValue use the stored field. The constants are keys only, and
 * nothing here ties a key to a value type or to a particular task type.
 */
package dalveza.portfolio.service.asset;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "taskSetting")
@XmlEnum
public enum TaskSetting {

    /**
     * The strings must stay unique. Because fromValue returns the first match in declaration
     * order, a repeated string would leave the later constant unreachable through fromValue while
     * JAXB mapping became ambiguous.
     */
    @XmlEnumValue("scriptName")
    SCRIPT_NAME("scriptName"),
    @XmlEnumValue("propertyName")
    PROPERTY_NAME("propertyName"),
    @XmlEnumValue("action")
    ACTION("action"),
    @XmlEnumValue("existingValue")
    EXISTING_VALUE("existingValue"),
    @XmlEnumValue("newValue")
    NEW_VALUE("newValue"),
    @XmlEnumValue("embed")
    EMBED("embed"),
    @XmlEnumValue("outputFileFormat")
    OUTPUT_FILE_FORMAT("outputFileFormat"),
    @XmlEnumValue("colorMode")
    COLOR_MODE("colorMode"),
    @XmlEnumValue("colors")
    COLORS("colors"),
    @XmlEnumValue("retainTransparency")
    RETAIN_TRANSPARENCY("retainTransparency"),
    @XmlEnumValue("resolution")
    RESOLUTION("resolution"),
    @XmlEnumValue("resolutionUnits")
    RESOLUTION_UNITS("resolutionUnits"),
    @XmlEnumValue("resizeType")
    RESIZE_TYPE("resizeType"),
    @XmlEnumValue("resizeHeight")
    RESIZE_HEIGHT("resizeHeight"),
    @XmlEnumValue("resizeWidth")
    RESIZE_WIDTH("resizeWidth"),
    @XmlEnumValue("resizeUnits")
    RESIZE_UNITS("resizeUnits"),
    @XmlEnumValue("resizePercent")
    RESIZE_PERCENT("resizePercent"),
    @XmlEnumValue("compressionQuality")
    COMPRESSION_QUALITY("compressionQuality"),
    @XmlEnumValue("compressionType")
    COMPRESSION_TYPE("compressionType"),
    @XmlEnumValue("endian")
    ENDIAN("endian"),
    @XmlEnumValue("dngJpegPreview")
    DNG_JPEG_PREVIEW("dngJpegPreview"),
    @XmlEnumValue("dngEmbedRawFile")
    DNG_EMBED_RAW_FILE("dngEmbedRawFile"),
    @XmlEnumValue("dngCameraRawVersion")
    DNG_CAMERA_RAW_VERSION("dngCameraRawVersion"),
    @XmlEnumValue("watermark")
    WATERMARK("watermark"),
    @XmlEnumValue("watermarkType")
    WATERMARK_TYPE("watermarkType"),
    @XmlEnumValue("watermarkPosition")
    WATERMARK_POSITION("watermarkPosition"),
    @XmlEnumValue("watermarkFont")
    WATERMARK_FONT("watermarkFont"),
    @XmlEnumValue("watermarkFontStyle")
    WATERMARK_FONT_STYLE("watermarkFontStyle"),
    @XmlEnumValue("watermarkFontSize")
    WATERMARK_FONT_SIZE("watermarkFontSize"),
    @XmlEnumValue("watermarkTransparency")
    WATERMARK_TRANSPARENCY("watermarkTransparency"),
    @XmlEnumValue("watermarkColor")
    WATERMARK_COLOR("watermarkColor"),
    @XmlEnumValue("processImageFilesOnly")
    PROCESS_IMAGE_FILES_ONLY("processImageFilesOnly"),
    @XmlEnumValue("autoRename")
    AUTO_RENAME("autoRename"),
    @XmlEnumValue("frontRenameType")
    FRONT_RENAME_TYPE("frontRenameType"),
    @XmlEnumValue("frontRenameValue")
    FRONT_RENAME_VALUE("frontRenameValue"),
    @XmlEnumValue("middleRenameType")
    MIDDLE_RENAME_TYPE("middleRenameType"),
    @XmlEnumValue("middleRenameValue")
    MIDDLE_RENAME_VALUE("middleRenameValue"),
    @XmlEnumValue("endRenameType")
    END_RENAME_TYPE("endRenameType"),
    @XmlEnumValue("endRenameValue")
    END_RENAME_VALUE("endRenameValue"),
    @XmlEnumValue("destination")
    DESTINATION("destination"),
    @XmlEnumValue("destinationCatalog")
    DESTINATION_CATALOG("destinationCatalog"),
    @XmlEnumValue("addToCatalog")
    ADD_TO_CATALOG("addToCatalog"),
    @XmlEnumValue("pageHeight")
    PAGE_HEIGHT("pageHeight"),
    @XmlEnumValue("pageWidth")
    PAGE_WIDTH("pageWidth"),
    @XmlEnumValue("gridRows")
    GRID_ROWS("gridRows"),
    @XmlEnumValue("gridColumns")
    GRID_COLUMNS("gridColumns"),
    @XmlEnumValue("header")
    HEADER("header"),
    @XmlEnumValue("footer")
    FOOTER("footer"),
    /**
     * "fieldname", like "filename" below, is all lowercase, unlike the camelCase of most keys.
     * Matching is case-sensitive, so "fieldName" or "fileName" throws in fromValue.
     */
    @XmlEnumValue("fieldname")
    FIELDNAME("fieldname"),
    @XmlEnumValue("importFile")
    IMPORT_FILE("importFile"),
    @XmlEnumValue("itemCount")
    ITEM_COUNT("itemCount"),
    @XmlEnumValue("filename")
    FILENAME("filename"),
    @XmlEnumValue("originalOnly")
    ORIGINAL_ONLY("originalOnly"),
    @XmlEnumValue("oldRoot")
    OLD_ROOT("oldRoot"),
    @XmlEnumValue("newRoot")
    NEW_ROOT("newRoot");
    /**
     * Set once by the constructor and final, so the string of a constant cannot change at run
     * time.
     */
    private final String value;

    TaskSetting(String v) {
        value = v;
    }

    public String value() {
        return value;
    }

    /**
     * Performs a linear scan over every constant, so its cost grows with the length of the list.
     * For example, "outputFileFormat" returns OUTPUT_FILE_FORMAT. An unknown key or null throws
     * IllegalArgumentException, with the input as the message.
     */
    public static TaskSetting fromValue(String v) {
        for (TaskSetting c : TaskSetting.values()) {
            if (c.value.equals(v)) {
                return c;
            }
        }
        throw new IllegalArgumentException(v);
    }
}
