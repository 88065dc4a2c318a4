/*
 * Converts per-catalog settings into XML strings, taking them either as property-list style maps
 * or as settings DTOs, and converts one path exclusion attribute back into a plist map. Each XML
 * builder opens a root element named by kDefaultRootElement, appends child elements through the
 * private append helpers, then closes the root, so every result has the form <doc ...>...</doc>.
 * Element and attribute names come from the nested enums, whose constant names become the tag
 * text. Attribute values and element contents pass through Xmlwise.escapeXML, while element names
 * are appended unescaped.
 */
package dalveza.portfolio.util;

import dalveza.portfolio.server.dto.Attribute;
import dalveza.portfolio.server.dto.CatalogingOptions;
import dalveza.portfolio.server.dto.DiskPreviewInfo;
import dalveza.portfolio.server.dto.ExclusionInfo;
import dalveza.portfolio.server.dto.IngestConfig;
import dalveza.portfolio.server.dto.IngestField;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import xmlwise.Xmlwise;

/**
 * Functions that translate the "per-catalog settings" arrays stored in the
 * DamDatabase into the canonical XML format.
 */
public class CatalogSettingsUtils {

    /**
     * Name of the root element that wraps every XML document built here.
     */
    public static final String kDefaultRootElement = "doc";

    //settings keys
    public static final String kAllowedFileTypesKey = "allowed file types";
    public static final String kPathExclusionsKey = "path exclusions";
    public static final String kCatalogingOptionsKey = "cataloging options";
    public static final String kPreviewOptionsKey = "preview";
    public static final String kIngestConfigKey = "ingest config";
    public static final String kCollationKey = "collation";

    //xml tags for file type settings
    public enum FileTypeXml {
        /**
         * filetype names each child element and the other constants are its attributes, except
         * allowAllFileTypes, which goes on the root element.
         */
        filetype,
        extension,
        description,
        enabled,
        allowAllFileTypes
    }

    //xml tags for path exclusion settings
    public enum PathExclusionXml {
        exclusion,
        type,
        text
    }

    //enum values for the type of compare done when determining a path exclusion:
    // 0 = path starts with
    // 1 = path contains
    // 2 = path ends with
    public enum PathExclusionTypes {
        /**
         * The constant order matches the numeric plist codes, but the conversions below map by
         * explicit switch cases, not by ordinal.
         */
        startsWith,
        contains,
        endsWith
    }

    /**
     * Child element names for diskPreviewXml, one text element per constant.
     */
    public enum PreviewXml {
        diskPreviewsEnabled,
        diskPreviewPath,
        maxDimension,
        jpegCompression,
        audioVideoPreviewsEnabled,
        maxVideoResolution,
        limitVideoDurationEnabled,
        maxVideoDuration
    }

    /**
     * Child element names for catalogingOptionsXml. That method writes them in its own order,
     * which differs from this declaration order.
     */
    public enum CatalogingOptionsXml {
        language,
        parseKeywords,
        keywordsFromPathStyle,
        thumbnailSize,
        extractMetadata,
        indexDocumentText,
        useConstrainedIngest
    }

    /**
     * headerText and fields are children of the root, field elements sit inside fields, and
     * required and id are attributes of each field.
     */
    public enum IngestSettingsXml {
        headerText,
        fields,
        field,
        required,
        id
    }

    /**
     * Writes name="value" with a leading space so successive attributes stay separated; only the
     * value is escaped.
     */
    private static void appendAttribute(String attributeName, String value, StringBuilder sb) {
        sb.append(" ");
        sb.append(attributeName);
        sb.append("=\"");
        sb.append(Xmlwise.escapeXML(value));
        sb.append("\"");
    }

    /**
     * With leaveOpen false the tag closes itself, as in <filetype extension="jpg"/>. With true it
     * stays open, and the caller must later call appendCloseElement with the same name. A null
     * attribute list writes a bare tag.
     */
    private static void appendElement(String elementName, List<Attribute> attributes, StringBuilder sb, boolean leaveOpen) {
        sb.append("<");
        sb.append(elementName);
        if (attributes != null) {
            for (Attribute attribute : attributes) {
                appendAttribute(attribute.getName(), attribute.getValue(), sb);
            }
        }
        if (false == leaveOpen) {
            sb.append("/");
        }
        sb.append(">");
    }

    /**
     * Produces a fully closed element with escaped text, for example
     * <maxDimension>512</maxDimension>.
     */
    private static void appendElementWithContents(String elementName, List<Attribute> attributes, String contents, StringBuilder sb) {
        appendElement(elementName, attributes, sb, true);
        sb.append(Xmlwise.escapeXML(contents));
        appendCloseElement(elementName, sb);
    }

    private static void appendCloseElement(String elementName, StringBuilder sb) {
        sb.append("</");
        sb.append(elementName);
        sb.append(">");
    }

    /**
     * Produces an XML doc for the given file type plist data.
     */
    public static String fileTypeSettingsXmlFromPlistData(List<Object> plist, boolean allowAll) {
        StringBuilder sb = new StringBuilder();
        List<Attribute> attributes = new ArrayList<>();
        // The allowAll flag goes on the root element rather than on a child, giving <doc
        // allowAllFileTypes="true">.
        attributes.add(new Attribute(FileTypeXml.allowAllFileTypes.toString(), String.valueOf(allowAll)));
        appendElement(kDefaultRootElement, attributes, sb, true);
        for (Object o : plist) {
            // Each plist entry is expected to be a map keyed by Extension, Description and
            // Enabled; an entry of another type causes a ClassCastException here.
            Map<String, Object> filetype = (Map<String, Object>) o;
            attributes = new ArrayList<>();
            // A missing Extension or Description key simply leaves that attribute out.
            Object extension = filetype.get("Extension");
            if (extension != null) {
                attributes.add(new Attribute(FileTypeXml.extension.toString(), extension.toString()));
            }
            Object description = filetype.get("Description");
            if (description != null) {
                attributes.add(new Attribute(FileTypeXml.description.toString(), description.toString()));
            }
            Object enabled = filetype.get("Enabled");
            // A missing Enabled key is written as enabled="false", so every filetype element
            // carries the attribute. Example: the entry {Extension: jpg, Enabled: true} becomes
            // <filetype extension="jpg" enabled="true"/>.
            if (enabled == null) {
                enabled = Boolean.FALSE;
            }
            attributes.add(new Attribute(FileTypeXml.enabled.toString(), enabled.toString()));
            appendElement(FileTypeXml.filetype.toString(), attributes, sb, false);
        }
        appendCloseElement(kDefaultRootElement, sb);
        return sb.toString();
    }

    /**
     * Reverses the exclusion mapping for one rule. The attribute name must be a PathExclusionTypes
     * constant name, since valueOf throws IllegalArgumentException for any other name, and the
     * value is the match text. Example: name "contains" with value "tmp" gives {Text: tmp, Match
     * Criteria: 1}.
     */
    public static Map<String, Object> pathExclusionAttributeToMapForPlist(Attribute exclusionAttr) {
        Map<String, Object> exclusionMap = new HashMap<>();
        String matchCriteria = exclusionAttr.getName();
        if (matchCriteria != null) {
            switch (PathExclusionTypes.valueOf(matchCriteria)) {
                case startsWith:
                    matchCriteria = "0";
                    break;
                case contains:
                    matchCriteria = "1";
                    break;
                case endsWith:
                    matchCriteria = "2";
                    break;
            }
        }
        exclusionMap.put("Text", exclusionAttr.getValue());
        // Match Criteria is stored as an Integer, parsed from the code string chosen by the
        // switch.
        exclusionMap.put("Match Criteria", Integer.valueOf(matchCriteria));
        return exclusionMap;
    }

    /**
     * Produces an XML doc for the given exclusion plist data.
     */
    public static String pathExclusionSettingsXmlFromPlistData(List<Object> plist) {
        StringBuilder sb = new StringBuilder();
        appendElement(kDefaultRootElement, null, sb, true);
        for (Object o : plist) {
            List<Attribute> attributes = new ArrayList<>();
            Map<String, Object> exclusion = (Map<String, Object>) o;
            Object matchCriteria = exclusion.get("Match Criteria");
            // Codes 0, 1 and 2 become startsWith, contains and endsWith. Any other value has no
            // case and is written as its own string. Example: {Match Criteria: 2, Text: .bak}
            // gives <exclusion type="endsWith" text=".bak"/>.
            if (matchCriteria != null) {
                switch (matchCriteria.toString()) {
                    case "0":
                        matchCriteria = PathExclusionTypes.startsWith;
                        break;
                    case "1":
                        matchCriteria = PathExclusionTypes.contains;
                        break;
                    case "2":
                        matchCriteria = PathExclusionTypes.endsWith;
                        break;
                }
                // The type attribute is left out only when the map has no Match Criteria key.
                attributes.add(new Attribute(PathExclusionXml.type.toString(), matchCriteria.toString()));
            }
            Object text = exclusion.get("Text");
            if (text != null) {
                attributes.add(new Attribute(PathExclusionXml.text.toString(), text.toString()));
            }
            appendElement(PathExclusionXml.exclusion.toString(), attributes, sb, false);
        }
        appendCloseElement(kDefaultRootElement, sb);
        return sb.toString();
    }

    /**
     * Produce an XML version of the given CatalogingOptions.
     */
    public static String catalogingOptionsXml(CatalogingOptions options) {
        StringBuilder sb = new StringBuilder();
        appendElement(kDefaultRootElement, null, sb, true);
        // Each option becomes a text element. Booleans and the thumbnail size are turned into text
        // with String.valueOf, and the locale string is written as it is under the language tag.
        appendElementWithContents(CatalogingOptionsXml.language.toString(), null, options.getLocale(), sb);
        appendElementWithContents(CatalogingOptionsXml.extractMetadata.toString(), null, String.valueOf(options.getExtractMetadata()), sb);
        appendElementWithContents(CatalogingOptionsXml.indexDocumentText.toString(), null, String.valueOf(options.getIndexDocumentText()), sb);
        appendElementWithContents(CatalogingOptionsXml.keywordsFromPathStyle.toString(), null, String.valueOf(options.getKeywordsFromPathStyle()), sb);
        appendElementWithContents(CatalogingOptionsXml.parseKeywords.toString(), null, String.valueOf(options.getParseKeywords()), sb);
        appendElementWithContents(CatalogingOptionsXml.thumbnailSize.toString(), null, String.valueOf(options.getThumbnailSize()), sb);
        appendElementWithContents(CatalogingOptionsXml.useConstrainedIngest.toString(), null, String.valueOf(options.getUseConstrainedIngest()), sb);
        appendCloseElement(kDefaultRootElement, sb);
        return sb.toString();
    }

    /**
     * Represent DiskPreviewInfo as XML.
     */
    public static String diskPreviewXml(DiskPreviewInfo dpi) {
        StringBuilder sb = new StringBuilder();
        appendElement(kDefaultRootElement, null, sb, true);
        // Every preview setting is written as a child text element, in enum order, with numeric
        // and boolean getters converted by String.valueOf.
        appendElementWithContents(PreviewXml.diskPreviewsEnabled.toString(), null, String.valueOf(dpi.isDiskPreviewsEnabled()), sb);
        appendElementWithContents(PreviewXml.diskPreviewPath.toString(), null, dpi.getDiskPreviewPath(), sb);
        appendElementWithContents(PreviewXml.maxDimension.toString(), null, String.valueOf(dpi.getMaxDimension()), sb);
        appendElementWithContents(PreviewXml.jpegCompression.toString(), null, String.valueOf(dpi.getJpegCompression()), sb);
        appendElementWithContents(PreviewXml.audioVideoPreviewsEnabled.toString(), null, String.valueOf(dpi.isAudioVideoPreviewsEnabled()), sb);
        appendElementWithContents(PreviewXml.maxVideoResolution.toString(), null, String.valueOf(dpi.getMaxVideoResolution()), sb);
        appendElementWithContents(PreviewXml.limitVideoDurationEnabled.toString(), null, String.valueOf(dpi.isLimitVideoDurationEnabled()), sb);
        appendElementWithContents(PreviewXml.maxVideoDuration.toString(), null, String.valueOf(dpi.getMaxVideoDuration()), sb);
        appendCloseElement(kDefaultRootElement, sb);

        return sb.toString();
    }

    /**
     * Represent IngestConfig as XML.
     */
    public static String ingestConfigXml(IngestConfig config) {
        // A null header is replaced by an empty string, so the output still contains an empty
        // headerText element.
        String headerText = (config.getHeaderText() == null) ? "" : config.getHeaderText();
        StringBuilder sb = new StringBuilder();
        appendElement(kDefaultRootElement, null, sb, true);
        appendElementWithContents(IngestSettingsXml.headerText.toString(), null, headerText, sb);
        // fields is opened and left open so that the per-field elements nest inside it; it has to
        // be closed before the root.
        appendElement(IngestSettingsXml.fields.toString(), null, sb, true);
        for (IngestField field : config.getFields()) {
            List<Attribute> attributes = new ArrayList<>();
            attributes.add(new Attribute(IngestSettingsXml.required.toString(), String.valueOf(field.isRequired())));
            // Each field is written with only its definition's id and its required flag, for
            // example <field required="true" id="42"/>.
            attributes.add(new Attribute(IngestSettingsXml.id.toString(), String.valueOf(field.getFieldDefinition().getId())));
            appendElement(IngestSettingsXml.field.toString(), attributes, sb, false);
        }
        // Elements close in reverse order of opening, fields first and then the root, so the XML
        // stays well formed.
        appendCloseElement(IngestSettingsXml.fields.toString(), sb);
        appendCloseElement(kDefaultRootElement, sb);
        return sb.toString();
    }

    /**
     * Represent path exclusion info as XML.
     */
    public static String pathExclusionXml(ExclusionInfo exclusionInfo) {
        StringBuilder sb = new StringBuilder();
        appendElement(kDefaultRootElement, null, sb, true);
        // Each Attribute's name is copied into type and its value into text, without the numeric
        // code translation used for plist data.
        Attribute[] attributes = exclusionInfo.getPathExclusions();
        // A null exclusion array yields only an empty root, <doc></doc>.
        if (attributes != null) {
            for (Attribute attribute : attributes) {
                List<Attribute> attributeList = new ArrayList<>();
                attributeList.add(new Attribute(PathExclusionXml.type.toString(), attribute.getName()));
                attributeList.add(new Attribute(PathExclusionXml.text.toString(), attribute.getValue()));
                appendElement(PathExclusionXml.exclusion.toString(), attributeList, sb, false);
            }
        }
        appendCloseElement(kDefaultRootElement, sb);
        return sb.toString();
    }

}
