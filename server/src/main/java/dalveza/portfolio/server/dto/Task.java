/*
 * Holds one task's name, catalog ID, task ID, type and a list of name/value settings, checks those
 * settings against per-type rules, and converts the task to and from the generic Entity form.
 * setSettings keeps a map keyed by TaskSetting in step with the list, and valueForSetting,
 * validate and createEntityFromTask read that map. The nested enums supply the spellings that
 * validate accepts for several settings. Settings should be installed through setSettings, because
 * that is the only place the map is rebuilt. createTaskFromEntity and createEntityFromTask rename
 * each setting between its enum name and its token() name, and carry the name and type as
 * "dam.task.name" and "dam.task.type" attributes.
 */
package dalveza.portfolio.server.dto;

import dalveza.esp.dto.Entity;
import dalveza.esp.dto.Relation;
import dalveza.esp.exception.EspException;
import dalveza.portfolio.domain.MediaTypes;
import dalveza.portfolio.server.manager.ManagerUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.bind.annotation.XmlElement;

/**
 * A task with its type and settings.
 */
public class Task implements Serializable {

    private static final long serialVersionUID = -4092615494086497427L;

    private String name;
    private String catalogId;
    private String taskId;

    private TaskType type;

    /**
     * Starts as an empty list, so validate and getSettings work on a task whose settings were
     * never set.
     */
    private List<Attribute> settings = new ArrayList<>();
    /**
     * Lookup view of settings, rebuilt wholesale by setSettings and written nowhere else, so
     * direct changes to the list are not seen here.
     */
    private Map<TaskSetting, String> settingsByName = new HashMap<>();

    /**
     * Returns the name
     *
     * @return the name
     */
    public String getName() {
        return name;
    }

    /**
     * Sets the name
     *
     * @param name the name
     */
    public void setName(final String name) {
        this.name = name;
    }

    /**
     * Returns the type
     *
     * @return the type
     */
    public TaskType getType() {
        return type;
    }

    /**
     * Sets the type
     *
     * @param type the type
     */
    public void setType(final TaskType type) {
        this.type = type;
    }

    /**
     * Returns the settings
     *
     * @return the settings
     */
    public Attribute[] getSettings() {
        // toArray builds a new array on each call, so a caller that rearranges the returned array
        // leaves the task's list unchanged; the Attribute objects themselves are shared.
        if (null == settings) {
            return null;
        }
        return settings.toArray(new Attribute[0]);
    }

    /**
     * Sets the settings
     *
     * @param settings the settings
     */
    public void setSettings(final Attribute[] settings) {
        // A null argument resets both the list and the map to empty rather than storing null, so
        // later lookups and validate's loop see no settings.
        if (null == settings) {
            this.settings = new ArrayList<>();
            this.settingsByName = new HashMap<>();
        } else {
            // Arrays.asList wraps the caller's array as a fixed-size list; writes into that array
            // later show up through getSettings but not in the map built below.
            this.settings = Arrays.asList(settings);
            // The list is assigned before the map is filled, so a bad name in the loop below
            // leaves the new list in place with only part of the map.
            settingsByName = new HashMap<>();
            for (Attribute a : settings) {
                // Enum valueOf throws IllegalArgumentException for a name that is not a
                // TaskSetting constant. If two attributes share a name, the later value wins in
                // the map while the list keeps both.
                this.settingsByName.put(TaskSetting.valueOf(a.getName()), a.getValue());
            }
        }
    }

    /**
     * Returns the catalog ID
     *
     * @return the catalog ID
     */
    public String getCatalogId() {
        return catalogId;
    }

    /**
     * Sets the catalog ID
     *
     * @param catalogId the catalog ID
     */
    public void setCatalogId(String catalogId) {
        this.catalogId = catalogId;
    }

    /**
     * Returns the task ID
     *
     * @return the task ID
     */
    @XmlElement(required = true, nillable = true)
    public String getTaskId() {
        return taskId;
    }

    /**
     * Sets the task ID
     *
     * @param taskId the task ID
     */
    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    /**
     * Returns the value stored for the setting, or null when the setting is absent or no settings
     * were given.
     */
    public String valueForSetting(TaskSetting setting) {
        return settingsByName.get(setting);
    }

    /**
     * True for every type except the four compared below; a null type also gives true, because
     * null matches none of them.
     */
    public boolean needsAssetContents() {
        final boolean isUpdateAssetPropertiesTask = TaskType.updateAssetProperties == this.getType();
        final boolean isContactSheetTask = TaskType.contactSheet == this.getType();
        final boolean isUpdatePathTask = TaskType.updatePath == this.getType();
        final boolean isExportDataTask = TaskType.exportData == this.getType();
        return false == isUpdateAssetPropertiesTask && false == isContactSheetTask && false == isUpdatePathTask && false == isExportDataTask;
    }

    // -------------------------------------------------------------------------
    //
    // Setting enums
    //
    // -------------------------------------------------------------------------

    public enum Unit {
        /**
         * Matched by constant name: validate accepts any of these for resizeUnits through valueOf,
         * but only inches or centimeters for resolutionUnits.
         */
        pixels,
        inches,
        centimeters,
        millimeters
    };

    public enum ColorMode {
        /**
         * validate requires one of these exact, case-sensitive names as colorMode whenever the
         * output format is not a video extension.
         */
        RGB,
        CMYK,
        Grayscale
    };

    public enum OutputFileFormat {
        JPEG,
        TIFF,
        DNG,
        AVI,
        FLV,
        MOV,
        MP4,
        MPG,
    };

    public enum OutputDestination {
        /**
         * toString is the default constant name here, so a save-on-disk destination must read
         * exactly "sameFolder" or "replace"; for example, "SameFolder" is rejected.
         */
        sameFolder,
        replace
    };

    public enum RenameType {
        /**
         * validate compares each rename part's type against these three spellings written out as
         * literals.
         */
        filename,
        text,
        numberFrom
    };

    /**
     * Parallel to renameSettingValues: index i of each array names the type setting and value
     * setting for one rename part, 0 being front, 1 middle and 2 end.
     */
    public static final TaskSetting[] renameSettingTypes = {
        TaskSetting.frontRenameType,
        TaskSetting.middleRenameType,
        TaskSetting.endRenameType
    };

    public static final TaskSetting[] renameSettingValues = {
        TaskSetting.frontRenameValue,
        TaskSetting.middleRenameValue,
        TaskSetting.endRenameValue
    };

    public enum DNGEmbedRawFile {

        /**
         * toString returns the token, not the constant name, and validate checks the
         * dngEmbedRawFile value against the literals "true" and "false".
         */
        embedRawFile("true"),
        dontEmbedRawFile("false");
        String token;

        /**
         * Stores the token that toString returns.
         */
        DNGEmbedRawFile(final String value) {
            token = value;
        }

        @Override
        public String toString() {
            return token;
        }
    }

    /**
     * validate uses this as the loop bound over both rename arrays, so it must not exceed their
     * length of three.
     */
    public static final int kNumberOfRenameParts = 3;

    public enum WatermarkType {

        /**
         * toString returns the token, but validate checks watermarkType with valueOf, which
         * matches only constant names, so the stored value must be "text", "image" or "metadata".
         */
        text("true"),
        image("false"),
        metadata("false"
        );

        String token;

        WatermarkType(final String value) {
            token = value;
        }

        @Override
        public String toString() {
            return token;
        }
    }

    public enum WatermarkPosition {

        /**
         * As with WatermarkType, validate matches watermarkPosition by constant name ("topLeft"
         * and so on), not by the token that toString gives.
         */
        center("true"),
        fit("false"),
        topLeft("false"),
        topRight("false"),
        bottomLeft("false"),
        bottomRight("false");

        String token;

        WatermarkPosition(final String value) {
            token = value;
        }

        @Override
        public String toString() {
            return token;
        }
    };

    public enum AddToCatalog {

        /**
         * The tokens "true" and "false" are the two values that validate accepts for the
         * save-on-disk addToCatalog setting.
         */
        addToCatalog("true"),
        dontAddToCatalog("false");

        String token;

        AddToCatalog(final String value) {
            token = value;
        }

        @Override
        public String toString() {
            return token;
        }
    };

    public enum CompressionType {

        /**
         * validate checks a compressionType value with valueOf, so it must match one of these
         * names exactly.
         */
        None,
        Zip,
        JPEG,
        LZW
    };

    public enum DngJpegPreviewType {

        /**
         * Required by name as dngJpegPreview when the output format is "dng".
         */
        None,
        Medium,
        Large
    }    

    public enum DngCameraRawVersion {

        /**
         * validate uses valueOf on dngCameraRawVersion, so the stored value must be a constant
         * name such as FiveFourPlus, not the hyphenated token that toString returns.
         */
        FiveFourPlus("5-4-plus"),
        FourSixPlus("4-6-plus"),
        FourOnePlus("4-1-plus"),
        TwoFourPlus("2-4-plus");

        String token;

        DngCameraRawVersion(final String value) {
            token = value;
        }

        @Override
        public String toString() {
            return token;
        }

    };
    
    public enum ResizeType{
    	/**
    	 * validate maps resizeType by comparing each constant's toString, which here is the plain
    	 * name.
    	 */
    	percent,
    	fitWithin,
        expandCrop,
    }

    /**
     * Validates the task
     */
    public void validate() throws EspException {
        // Checks run in order: a type must be set, then every setting must be allowed for that
        // type, then the type-specific rules below. The first failure throws EspException with a
        // message, and nothing later is checked.
        if (null == type) {
            throw new EspException("Task type cannot be empty or null.");
        }

        for (Attribute a : settings) {
            // TaskType.isValidSettings decides which settings each type allows. A name that is not
            // a TaskSetting constant makes valueOf throw IllegalArgumentException instead of
            // EspException.
            if (!type.isValidSettings(TaskSetting.valueOf(a.getName()))) {
                throw new EspException("the setting " + a.getName() + " is not a valid setting for tasks of type " + type.name());
            }
        }

        String value;
        switch (type) {
            case updateAssetProperties:
                // The change list is derived from this task by ManagerUtils; a task that produces
                // no changes is rejected.
                FieldValuesChange[] changes = ManagerUtils.updateAssetPropertiesTaskToFieldValuesChanges(this);
                if (changes.length == 0) {
                    throw new EspException("update-asset-properties task with no changes");
                }
                break;

            case moveAssets:
            case copyAssets:
                // Move and copy share one rule: the destination must contain some non-whitespace
                // text, so "   " is rejected just like a missing value.
                value = settingsByName.get(TaskSetting.destination);
                if (null == value || "".equals(value.trim())) {
                    throw new EspException("move/copy assets tasks must contain a destination.");
                }
                break;

            case runScript:
                value = settingsByName.get(TaskSetting.scriptName);
                if (null == value || "".equals(value.trim())) {
                    throw new EspException("run-script tasks must contain a script-name setting.");
                }
                break;

            case saveOnDisk:
                // addToCatalog must be present and read "true" or "false", the tokens of the
                // AddToCatalog enum.
                value = settingsByName.get(TaskSetting.addToCatalog);
                if (null == value || "".equals(value.trim())) {
                    throw new EspException("save-on-disk tasks must contain a add-to-catalog setting.");
                }
                if (!value.equalsIgnoreCase(Boolean.FALSE.toString()) && !value.equals(Boolean.TRUE.toString())) {
                    throw new EspException("Invalid value for add-to-catalog setting.");
                }

                // The destination must equal an OutputDestination name exactly; no path is
                // accepted here.
                value = settingsByName.get(TaskSetting.destination);
                if (null == value || "".equals(value.trim())) {
                    throw new EspException("save-on-disk tasks must contain a destination setting.");
                }
                if (false == value.equals(OutputDestination.replace.toString())
                        && false == value.equals(OutputDestination.sameFolder.toString())) {
                    throw new EspException("Invalid value for destination setting.");
                }
                break;

            case rename:
                // Each of the three parts counts only when its type setting is present; a value
                // without a type is ignored. For example, front type "numberFrom" with value "5"
                // passes, value "a5" fails, and three absent types fail with the at-least-one-part
                // message.
                boolean hasAtLeastOnePart = false;
                String[] renameTypes = new String[kNumberOfRenameParts];
                String[] renameValues = new String[kNumberOfRenameParts];
                for (int i = 0; i < kNumberOfRenameParts; ++i) {
                    final String renameType = settingsByName.get(renameSettingTypes[i]);
                    final String renameValue = settingsByName.get(renameSettingValues[i]);
                    renameTypes[i] = renameType;
                    renameValues[i] = renameValue;

                    if (null != renameType) {
                        if (RenameType.numberFrom.toString().equals(renameType)) {
                            try {
                                // Integer.parseInt throws NumberFormatException for null as well,
                                // so a numberFrom part with no value is rejected through the same
                                // catch.
                                int start = Integer.parseInt(renameValue);
                            } catch (Exception e) {
                                throw new EspException("numberFrom rename type must have corresponding integer value.");
                            }
                        } else if ("text".equals(renameType)) {
                            if (null == renameValue) {
                                throw new EspException("text rename type must have corresponding value.");
                            }
                        } else if (!"filename".equals(renameType)) {
                            throw new EspException("invalid rename type: " + renameType);
                        }
                        hasAtLeastOnePart = true;
                    }
                }

                if (!hasAtLeastOnePart) {
                    throw new EspException("rename task must have at least one part.");
                }
                break;

            case convert:
                String outputFileFormat = settingsByName.get(TaskSetting.outputFileFormat);
                String colorMode = settingsByName.get(TaskSetting.colorMode);
                String resolution = settingsByName.get(TaskSetting.resolution);
                String resolutionUnits = settingsByName.get(TaskSetting.resolutionUnits);

                String sResizeType = settingsByName.get(TaskSetting.resizeType);
                String resizeHeight = settingsByName.get(TaskSetting.resizeHeight);
                String resizeWidth = settingsByName.get(TaskSetting.resizeWidth);
                String resizePercent = settingsByName.get(TaskSetting.resizePercent);
                String resizeUnits = settingsByName.get(TaskSetting.resizeUnits);
                String compressionQuality = settingsByName.get(TaskSetting.compressionQuality);
                String compressionType = settingsByName.get(TaskSetting.compressionType);
                String endian = settingsByName.get(TaskSetting.endian);
                String dngJpegPreview = settingsByName.get(TaskSetting.dngJpegPreview);
                String dngCameraRawVersion = settingsByName.get(TaskSetting.dngCameraRawVersion);
                String dngEmbedRawFile = settingsByName.get(TaskSetting.dngEmbedRawFile);
                String watermarkType = settingsByName.get(TaskSetting.watermarkType);
                String watermark = settingsByName.get(TaskSetting.watermark);
                String watermarkPosition = settingsByName.get(TaskSetting.watermarkPosition);
                String watermarkFont = settingsByName.get(TaskSetting.watermarkFont);
                String watermarkFontSize = settingsByName.get(TaskSetting.watermarkFontSize);

                // Only outputFileFormat is required for convert; every other setting is checked
                // only when present or when another setting calls for it.
                if (null == outputFileFormat) {
                    throw new EspException("output-file-format setting cannot be empty or null.");
                }

                // Formats that MediaTypes classes as video skip the color-mode requirement; any
                // other format needs a valid ColorMode name.
                if (!MediaTypes.isVideoExtension(outputFileFormat)) {
                    if (null == colorMode) {
                        throw new EspException("color-mode setting cannot be empty or null.");
                    }

                    try {
                        ColorMode.valueOf(colorMode);
                    } catch (Exception e) {
                        throw new EspException("color-mode setting is invalid.");
                    }
                }

                // A resolution needs units of "inches" or "centimeters" and must parse as a
                // double. For example, "300" with "inches" passes, while "300" with "pixels" fails
                // even though pixels is a Unit.
                if (null != resolution) {
                    if (resolutionUnits == null) {
                        throw new EspException(TaskSetting.resolutionUnits.name() + " must be specified if resolution is specified");
                    } else if (!Unit.inches.toString().equals(resolutionUnits)
                            && !Unit.centimeters.toString().equals(resolutionUnits)) {
                        throw new EspException("Invalid value for " + TaskSetting.resolutionUnits.name());
                    }
                    try {
                        double res = Double.parseDouble(resolution);
                    } catch (NumberFormatException e) {
                        throw new EspException("resolution setting is invalid.");
                    }
                }
                
                // resizeUnits is checked here only when a resizeType is also given; without one,
                // any units string passes.
                if (sResizeType != null && resizeUnits != null) {
                    try {
                        Unit.valueOf(resizeUnits);
                    } catch (Exception e) {
                        throw new EspException(TaskSetting.resizeUnits.name() + " is invalid");
                    }
                }
                
                ResizeType resizeType = null;
                // Turns the string into a ResizeType by comparing names; a string that matches
                // none is rejected.
                if(sResizeType != null){
                	for (ResizeType rt : ResizeType.values()) {
                        if (rt.toString().equals(sResizeType)) {
                        	resizeType = rt;
                        }
                	}
                	if(resizeType == null) {
                		throw new EspException(TaskSetting.resizeType.name() + " is invalid");
                	}
                } 
                
                // Percent resizing needs a value that parses as a positive float. A missing value
                // makes parseFloat throw NullPointerException, which the catch also turns into
                // EspException; "50" passes, while "0" and "-10" fail.
                if(ResizeType.percent.equals(resizeType)) {
                	try {
                        float p = Float.parseFloat(resizePercent);
                        if (p <= 0) {
                            throw new EspException(TaskSetting.resizePercent.name() + " is out of range.");
                        }
                    } catch (Exception e) {
                        throw new EspException(TaskSetting.resizePercent.name() + " is invalid.");
                    }                	
                } else if(ResizeType.fitWithin.equals(resizeType) || ResizeType.expandCrop.equals(resizeType)){
                    // fitWithin and expandCrop both need units plus a width and height, and both
                    // numbers must parse as positive floats; "800" by "600" passes, while a height
                    // of "0" fails.
                    if (resizeUnits == null) {
                        throw new EspException(TaskSetting.resizeUnits.name() + " may not be null for "
                                + TaskSetting.resizeType.name() + " "
                    			+ ResizeType.fitWithin.toString() 
                    			+ " or " + ResizeType.expandCrop.toString());
                    }
                	
                    if (null == resizeHeight || null == resizeWidth) {
                        throw new EspException(TaskSetting.resizeHeight.name() + " and " 
                        		+ TaskSetting.resizeWidth.name() + " must be specified if "
                                + TaskSetting.resizeType.name() + " is "
                    			+ ResizeType.fitWithin.toString());
                    }

                    try {
                        float w = Float.parseFloat(resizeWidth);
                        float h = Float.parseFloat(resizeHeight);
                        if (w <= 0 || h <= 0) {
                            throw new EspException(TaskSetting.resizeWidth.name() 
                            		+ " or " + TaskSetting.resizeHeight.name() + " is out of range.");
                        }
                    } catch (Exception e) {
                        throw new EspException(TaskSetting.resizeWidth.name() 
                        		+ " or " + TaskSetting.resizeHeight.name() + " is out of invalid.");
                    }
                }

                // Optional; when present, it must match a CompressionType name.
                if (compressionType != null) {
                    try {
                        CompressionType.valueOf(compressionType);
                    } catch (Exception e) {
                        throw new EspException(TaskSetting.compressionType.name() + " is invalid.");
                    }
                }

                // Runs only when outputFileFormat is exactly the lowercase "dng". valueOf(null)
                // throws NullPointerException, which is caught, so all three DNG settings are
                // required here.
                if (outputFileFormat.equals("dng")) {
                    try {
                        DngJpegPreviewType.valueOf(dngJpegPreview);
                    } catch (Exception e) {
                        throw new EspException(TaskSetting.dngJpegPreview.name() + " is invalid.");
                    }

                    try {
                        DngCameraRawVersion.valueOf(dngCameraRawVersion);
                    } catch (Exception e) {
                        throw new EspException(TaskSetting.dngCameraRawVersion.name() + " is invalid.");
                    }

                    if (!"true".equals(dngEmbedRawFile) && !"false".equals(dngEmbedRawFile)) {
                        throw new EspException("dngEmbedRawFile is invalid.");
                    }
                }

                
                // Watermark checks run only when watermark text is set. The type is then required
                // and must be a WatermarkType name; the font size and position are optional, but
                // must be valid when present. watermarkFont is never checked.
                if (null != watermark) {
                    if (watermarkType != null) {
                        try {
                            WatermarkType.valueOf(watermarkType);
                        } catch (Exception e) {
                            throw new EspException(TaskSetting.watermarkType.name() + " is invalid.");
                        }

                        if (null != watermarkFontSize) {
                            try {
                                float p = Float.parseFloat(watermarkFontSize);
                                if (p <= 0) {
                                    throw new EspException(TaskSetting.watermarkFontSize.name() 
                                    		+ " is out of range.");
                                }
                            } catch (Exception e) {
                                throw new EspException(TaskSetting.watermarkFontSize.name() + " is invalid.");
                            }
                        }

                        if (watermarkPosition != null) {
                            try {
                                WatermarkPosition.valueOf(watermarkPosition);
                            } catch (Exception e) {
                                throw new EspException(TaskSetting.watermarkPosition.name() + " is invalid.");
                            }
                        }
                    } else {
                        throw new EspException(TaskSetting.watermarkType.name() + " is invalid");
                    }
                }
                break;

            case contactSheet:
                // A contact sheet needs the page height and width as positive floats and the grid
                // rows and columns as positive integers; "3" rows passes, while "2.5" fails
                // parseInt. The header and footer are optional but may not be blank.
                String pageHeight = settingsByName.get(TaskSetting.pageHeight);
                String pageWidth = settingsByName.get(TaskSetting.pageWidth);
                String gridRows = settingsByName.get(TaskSetting.gridRows);
                String gridColumns = settingsByName.get(TaskSetting.gridColumns);
                final String header = settingsByName.get(TaskSetting.header);
                final String footer = settingsByName.get(TaskSetting.footer);

                if (null == pageHeight) {
                    throw new EspException(TaskSetting.pageHeight.name() + " setting cannot be empty or null.");
                }

                if (null == pageWidth) {
                    throw new EspException(TaskSetting.pageWidth.name() + " setting cannot be empty or null.");
                }

                try {
                    final float h = Float.parseFloat(pageHeight);
                    final float w = Float.parseFloat(pageWidth);
                    if (h <= 0 || w <= 0) {
                        throw new EspException(TaskSetting.pageHeight.name() + " or " + TaskSetting.pageWidth.name() + " is out of range.");
                    }
                } catch (Exception e) {
                    throw new EspException(TaskSetting.pageHeight.name() + " or "
                            + TaskSetting.pageWidth.name() + " is invalid.");
                }

                if (null == gridRows) {
                    throw new EspException(TaskSetting.gridRows.name() + " setting cannot be empty or null.");
                }

                if (null == gridColumns) {
                    throw new EspException(TaskSetting.gridColumns.name() + " setting cannot be empty or null.");
                }

                try {
                    final int rows = Integer.parseInt(gridRows);
                    final int columns = Integer.parseInt(gridColumns);
                    if (rows <= 0 || columns <= 0) {
                        throw new EspException(TaskSetting.gridRows.name() + " or " 
                        		+ TaskSetting.gridColumns.name() + " is out of range.");
                    }
                } catch (Exception e) {
                    throw new EspException(TaskSetting.gridRows.name() + " or " 
                    		+ TaskSetting.gridColumns.name() + " must have an integer value.");
                }

                if (null != header && "".equals(header.trim())) {
                    throw new EspException(TaskSetting.header.name() + " cannot be empty.");
                }

                if (null != footer && "".equals(footer.trim())) {
                    throw new EspException(TaskSetting.footer.name() + " cannot be empty.");
                }
                break;

            case updatePath:
                // An update-path task needs both roots to be present, but an empty string passes
                // because only null is tested.
                final String oldRoot = settingsByName.get(TaskSetting.oldRoot);
                final String newRoot = settingsByName.get(TaskSetting.newRoot);

                if (null == oldRoot) {
                    throw new EspException(TaskSetting.oldRoot.name() + " setting cannot be empty or null.");
                }

                if (null == newRoot) {
                    throw new EspException(TaskSetting.newRoot.name() + " setting cannot be empty or null.");
                }
                break;

            // Other types get no checks beyond the allowed-settings test above.
            default:
                break;
        }
    }

    /**
     * Only convert tasks can give true. The loop scans the settings list for the first
     * outputFileFormat entry, and the result is true unless that value is exactly "JPEG", "TIFF"
     * or "DNG" (case-sensitive). "PNG" gives true, and a missing format, left as null, also gives
     * true.
     */
    public boolean requiresImagePro() {
        boolean result = false;
        if (getType() == TaskType.convert) {
            String outputFormat = null;
            Attribute[] attributes = getSettings();
            for (Attribute a : attributes) {
                if (TaskSetting.outputFileFormat.name().equals(a.getName())) {
                    outputFormat = a.getValue();
                    break;
                }
            }

            result = false == "JPEG".equals(outputFormat)
                    && false == "TIFF".equals(outputFormat)
                    && false == "DNG".equals(outputFormat);
        }

        return result;
    }
    
    /**
     * Builds a Task from an entity by taking its GUID as the task ID and defaulting the type to
     * convert, which a "dam.task.type" attribute then overrides. Each recognised token() name
     * becomes an Attribute under the enum name, and attributes with any other name are dropped. A
     * null entity gives null.
     */
    public static Task createTaskFromEntity(Entity e, String catId) {
        if (null == e) {
            return null;
        }
        
        Task t = new Task();
        t.setTaskId(e.getGUID());
        t.setType(TaskType.convert);
        
        dalveza.esp.dto.Attribute attrs[] = e.getAttributes();
        if(null != attrs && 0 != attrs.length) {
            // Gathered in a HashSet, so the settings array does not keep the entity's attribute
            // order.
            Set<Attribute> settings = new HashSet<Attribute>();
            for(dalveza.esp.dto.Attribute a : attrs) {
                if(TaskSetting.outputFileFormat.token().equals(a.getName())) {
                    settings.add(new Attribute(TaskSetting.outputFileFormat.name(), a.getValue()));
                } else if(TaskSetting.colorMode.token().equals(a.getName())) {
                    settings.add(new Attribute(TaskSetting.colorMode.name(), a.getValue()));
                } else if(TaskSetting.colors.token().equals(a.getName())) {
                    settings.add(new Attribute(TaskSetting.colors.name(), a.getValue()));
                } else if(TaskSetting.retainTransparency.token().equals(a.getName())) {
                    settings.add(new Attribute(TaskSetting.retainTransparency.name(), a.getValue()));
                } else if(TaskSetting.resolution.token().equals(a.getName())) {
                    settings.add(new Attribute(TaskSetting.resolution.name(), a.getValue()));
                } else if(TaskSetting.resolutionUnits.token().equals(a.getName())) {
                    settings.add(new Attribute(TaskSetting.resolutionUnits.name(), a.getValue()));
                } else if(TaskSetting.resizeType.token().equals(a.getName())) {
                    settings.add(new Attribute(TaskSetting.resizeType.name(), a.getValue()));
                } else if(TaskSetting.resizeHeight.token().equals(a.getName())) {
                    settings.add(new Attribute(TaskSetting.resizeHeight.name(), a.getValue()));
                } else if(TaskSetting.resizeWidth.token().equals(a.getName())) {
                    settings.add(new Attribute(TaskSetting.resizeWidth.name(), a.getValue()));
                } else if(TaskSetting.resizePercent.token().equals(a.getName())) {
                    settings.add(new Attribute(TaskSetting.resizePercent.name(), a.getValue()));
                } else if(TaskSetting.resizeUnits.token().equals(a.getName())) {
                    settings.add(new Attribute(TaskSetting.resizeUnits.name(), a.getValue()));
                } else if(TaskSetting.compressionQuality.token().equals(a.getName())) {
                    settings.add(new Attribute(TaskSetting.compressionQuality.name(), a.getValue()));
                } else if(TaskSetting.compressionType.token().equals(a.getName())) {
                    settings.add(new Attribute(TaskSetting.compressionType.name(), a.getValue()));
                } else if(TaskSetting.endian.token().equals(a.getName())) {
                    settings.add(new Attribute(TaskSetting.endian.name(), a.getValue()));
                } else if(TaskSetting.dngCameraRawVersion.token().equals(a.getName())) {
                    settings.add(new Attribute(TaskSetting.dngCameraRawVersion.name(), a.getValue()));
                } else if(TaskSetting.dngEmbedRawFile.token().equals(a.getName())) {
                    settings.add(new Attribute(TaskSetting.dngEmbedRawFile.name(), a.getValue()));
                } else if(TaskSetting.dngJpegPreview.token().equals(a.getName())) {
                    settings.add(new Attribute(TaskSetting.dngJpegPreview.name(), a.getValue()));
                } else if(TaskSetting.watermarkType.token().equals(a.getName())) {
                    settings.add(new Attribute(TaskSetting.watermarkType.name(), a.getValue()));
                } else if(TaskSetting.watermark.token().equals(a.getName())) {
                    settings.add(new Attribute(TaskSetting.watermark.name(), a.getValue()));
                } else if(TaskSetting.watermarkPosition.token().equals(a.getName())) {
                    settings.add(new Attribute(TaskSetting.watermarkPosition.name(), a.getValue()));
                } else if(TaskSetting.watermarkFont.token().equals(a.getName())) {
                    settings.add(new Attribute(TaskSetting.watermarkFont.name(), a.getValue()));
                } else if(TaskSetting.watermarkFontSize.token().equals(a.getName())) {
                    settings.add(new Attribute(TaskSetting.watermarkFontSize.name(), a.getValue()));
                } else if ("dam.task.name".equals(a.getName())) {
                    t.setName(a.getValue());
                } else if ("dam.task.type".equals(a.getName())) {
                    t.setType(TaskType.fromString(a.getValue()));
                }
            }
            
            // The catalog ID and settings are set only inside this branch, so an entity with no
            // attributes gives a task with a null catalog ID and empty settings.
            t.setCatalogId(catId);
            // Going through setSettings rebuilds the lookup map, so valueForSetting and validate
            // work on the returned task.
            t.setSettings(settings.toArray(new Attribute[0]));
        }
        
        return t;        
    }
    
    /**
     * Writes an entity of definition "dam.task" by copying, under their token() names, only the
     * settings listed below that have a value in the map; any other setting the task holds is not
     * written. A null task gives null.
     */
    public static Entity createEntityFromTask(Task t, String catalogGuid) {
        if (null == t) {
            return null;
        }
        
        Entity e = new Entity();
        e.setEntityDef("dam.task");
        if (null != t.valueForSetting(TaskSetting.outputFileFormat)) {
            e.addAttribute(new dalveza.esp.dto.Attribute(TaskSetting.outputFileFormat.token(), 
                    t.valueForSetting(TaskSetting.outputFileFormat)));
        }
        if (null != t.valueForSetting(TaskSetting.colorMode)) {
            e.addAttribute(new dalveza.esp.dto.Attribute(TaskSetting.colorMode.token(), 
                    t.valueForSetting(TaskSetting.colorMode)));
        }
        if (null != t.valueForSetting(TaskSetting.colors)) {
            e.addAttribute(new dalveza.esp.dto.Attribute(TaskSetting.colors.token(), 
                    t.valueForSetting(TaskSetting.colors)));
        }
        if (null != t.valueForSetting(TaskSetting.retainTransparency)) {
            e.addAttribute(new dalveza.esp.dto.Attribute(TaskSetting.retainTransparency.token(), 
                    t.valueForSetting(TaskSetting.retainTransparency)));
        }
        if (null != t.valueForSetting(TaskSetting.resolution)) {
            e.addAttribute(new dalveza.esp.dto.Attribute(TaskSetting.resolution.token(), 
                    t.valueForSetting(TaskSetting.resolution)));
        }
        if (null != t.valueForSetting(TaskSetting.resolutionUnits)) {
            e.addAttribute(new dalveza.esp.dto.Attribute(TaskSetting.resolutionUnits.token(), 
                    t.valueForSetting(TaskSetting.resolutionUnits)));
        }
        if (null != t.valueForSetting(TaskSetting.resizeType)) {
            e.addAttribute(new dalveza.esp.dto.Attribute(TaskSetting.resizeType.token(), 
                    t.valueForSetting(TaskSetting.resizeType)));
        }
        if (null != t.valueForSetting(TaskSetting.resizeUnits)) {
            e.addAttribute(new dalveza.esp.dto.Attribute(TaskSetting.resizeUnits.token(), 
                    t.valueForSetting(TaskSetting.resizeUnits)));
        }
        if (null != t.valueForSetting(TaskSetting.resizeHeight)) {
            e.addAttribute(new dalveza.esp.dto.Attribute(TaskSetting.resizeHeight.token(), 
                    t.valueForSetting(TaskSetting.resizeHeight)));
        }
        if (null != t.valueForSetting(TaskSetting.resizeWidth)) {
            e.addAttribute(new dalveza.esp.dto.Attribute(TaskSetting.resizeWidth.token(), 
                    t.valueForSetting(TaskSetting.resizeWidth)));
        }
        if (null != t.valueForSetting(TaskSetting.resizePercent)) {
            e.addAttribute(new dalveza.esp.dto.Attribute(TaskSetting.resizePercent.token(), 
                    t.valueForSetting(TaskSetting.resizePercent)));
        }
        if (null != t.valueForSetting(TaskSetting.compressionQuality)) {
            e.addAttribute(new dalveza.esp.dto.Attribute(TaskSetting.compressionQuality.token(), 
                    t.valueForSetting(TaskSetting.compressionQuality)));
        }
        if (null != t.valueForSetting(TaskSetting.compressionType)) {
            e.addAttribute(new dalveza.esp.dto.Attribute(TaskSetting.compressionType.token(), 
                    t.valueForSetting(TaskSetting.compressionType)));
        }
        if (null != t.valueForSetting(TaskSetting.endian)) {
            e.addAttribute(new dalveza.esp.dto.Attribute(TaskSetting.endian.token(), 
                    t.valueForSetting(TaskSetting.endian)));
        }
        if (null != t.valueForSetting(TaskSetting.dngJpegPreview)) {
            e.addAttribute(new dalveza.esp.dto.Attribute(TaskSetting.dngJpegPreview.token(), 
                    t.valueForSetting(TaskSetting.dngJpegPreview)));
        }
        if (null != t.valueForSetting(TaskSetting.dngEmbedRawFile)) {
            e.addAttribute(new dalveza.esp.dto.Attribute(TaskSetting.dngEmbedRawFile.token(), 
                    t.valueForSetting(TaskSetting.dngEmbedRawFile)));
        }
        if (null != t.valueForSetting(TaskSetting.dngCameraRawVersion)) {
            e.addAttribute(new dalveza.esp.dto.Attribute(TaskSetting.dngCameraRawVersion.token(), 
                    t.valueForSetting(TaskSetting.dngCameraRawVersion)));
        }
        if (null != t.valueForSetting(TaskSetting.watermarkType)) {
            e.addAttribute(new dalveza.esp.dto.Attribute(TaskSetting.watermarkType.token(), 
                    t.valueForSetting(TaskSetting.watermarkType)));
        }
        if (null != t.valueForSetting(TaskSetting.watermark)) {
            e.addAttribute(new dalveza.esp.dto.Attribute(TaskSetting.watermark.token(), 
                    t.valueForSetting(TaskSetting.watermark)));
        }
        if (null != t.valueForSetting(TaskSetting.watermarkPosition)) {
            e.addAttribute(new dalveza.esp.dto.Attribute(TaskSetting.watermarkPosition.token(), 
                    t.valueForSetting(TaskSetting.watermarkPosition)));
        }
        if (null != t.valueForSetting(TaskSetting.watermarkFont)) {
            e.addAttribute(new dalveza.esp.dto.Attribute(TaskSetting.watermarkFont.token(), 
                    t.valueForSetting(TaskSetting.watermarkFont)));
        }
        if (null != t.valueForSetting(TaskSetting.watermarkFontSize)) {
            e.addAttribute(new dalveza.esp.dto.Attribute(TaskSetting.watermarkFontSize.token(), 
                    t.valueForSetting(TaskSetting.watermarkFontSize)));
        }
        // The GUID is copied only when a task ID exists, so a task that has no ID leaves the
        // entity's GUID unset.
        if (null != t.getTaskId()) {
            e.setGUID(t.getTaskId());
        }
        
        if (null != t.getName()) {
            e.addAttribute(new dalveza.esp.dto.Attribute("dam.task.name", t.getName()));
        }
        
        if (null != t.getType()) {
            // The type is written through its token(), the form that createTaskFromEntity reads
            // back with TaskType.fromString.
            e.addAttribute(new dalveza.esp.dto.Attribute("dam.task.type", t.getType().token()));
        }
        
        // The catalog link comes from the catalogGuid parameter, not from the task's own
        // catalogId, and is added only when that parameter is non-null.
        if (null != catalogGuid) {
            Relation catalogRel = new Relation();
            catalogRel.setName("dam.task.catalog");
            catalogRel.setTargetEntityGuid(catalogGuid);
            e.addRelation(catalogRel);
        }
        
        e.setVersion(-1);
        
        return e;
    } 

}
