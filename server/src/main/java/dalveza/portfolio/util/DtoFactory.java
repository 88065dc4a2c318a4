/*
 * Builds settings DTOs from XML strings: disk preview settings, path exclusions with allowed file
 * types, and cataloging options. Each builder parses with Xmlwise.createXml and reads values
 * through getElementValue or element attributes, using tag and attribute names taken from
 * CatalogSettingsUtils enum constants. Failures are logged with PortfolioLog rather than thrown.
 * diskPreviewInfoFromXml and catalogingOptionsFromXml return null on any failure, while
 * exclusionInfoFromXml always returns an object and leaves unset whichever part failed.
 */
package dalveza.portfolio.util;

import dalveza.portfolio.server.dto.Attribute;
import dalveza.portfolio.server.dto.CatalogingOptions;
import dalveza.portfolio.server.dto.DiskPreviewInfo;
import dalveza.portfolio.server.dto.ExclusionInfo;

import java.util.ArrayList;
import java.util.List;

import xmlwise.XmlElement;
import xmlwise.Xmlwise;

public class DtoFactory {

    /**
     * Reads only the first child element with this tag. Further elements with the same tag are
     * ignored, and the result is null when root.get gives null or an empty list.
     */
    public static String getElementValue(XmlElement root, String tag) {
        String result = null;

        List<XmlElement> elements = root.get(tag);

        if (null!=elements && !elements.isEmpty()) {

            XmlElement el = elements.get(0);
            result = el.getValue();

        }

        return result;
    }

    /**
     * Looks up by the enum constant's toString(), so constant names must match the XML tag names
     * exactly.
     */
    public static String getElementValue(XmlElement root, Enum<?> key) {
        return getElementValue(root, key.toString());
    }

    public static DiskPreviewInfo diskPreviewInfoFromXml(String xml) {

        DiskPreviewInfo result = null;

        try {

            DiskPreviewInfo dpi = new DiskPreviewInfo();

            XmlElement root = Xmlwise.createXml(xml);

            // A missing boolean element becomes false, because Boolean.valueOf(null) is false. A
            // missing or non-numeric integer element makes Integer.valueOf throw
            // NumberFormatException, which sends control to the catch below.
            dpi.setDiskPreviewsEnabled(Boolean.valueOf(getElementValue(root, CatalogSettingsUtils.PreviewXml.diskPreviewsEnabled)));
            dpi.setDiskPreviewPath(getElementValue(root, CatalogSettingsUtils.PreviewXml.diskPreviewPath));
            dpi.setMaxDimension(Integer.valueOf(getElementValue(root, CatalogSettingsUtils.PreviewXml.maxDimension)));
            dpi.setJpegCompression(Integer.valueOf(getElementValue(root, CatalogSettingsUtils.PreviewXml.jpegCompression)));
            dpi.setAudioVideoPreviewsEnabled(Boolean.valueOf(getElementValue(root, CatalogSettingsUtils.PreviewXml.audioVideoPreviewsEnabled)));
            dpi.setMaxVideoResolution(Integer.valueOf(getElementValue(root, CatalogSettingsUtils.PreviewXml.maxVideoResolution)));
            dpi.setLimitVideoDurationEnabled(Boolean.valueOf(getElementValue(root, CatalogSettingsUtils.PreviewXml.limitVideoDurationEnabled)));
            dpi.setMaxVideoDuration(Integer.valueOf(getElementValue(root, CatalogSettingsUtils.PreviewXml.maxVideoDuration)));

            // Assigned only after every setter has succeeded, so a partly filled dpi is never
            // returned; any failure leaves result null.
            result = dpi;

        } catch (Exception e) {
            PortfolioLog.error("couldn't parse diskpreview xml ["+xml+"]", e);
        }

        return result;
    }

    /**
     * Attribute names read from each path exclusion element, resolved once from the enum
     * constants.
     */
    private static final String kType = CatalogSettingsUtils.PathExclusionXml.type.toString();
    private static final String kText = CatalogSettingsUtils.PathExclusionXml.text.toString();

    /**
     * Builds the exclusion info from the path exclusion xml and the allowed file types xml.
     * Parse failures are logged and leave the affected part unset.
     */
    public static ExclusionInfo exclusionInfoFromXml(String pathExclusionXml, String allowedFileTypesXml) {

        ExclusionInfo result = new ExclusionInfo();

        if(null!=pathExclusionXml){

            try{

                XmlElement root = Xmlwise.createXml(pathExclusionXml);

                List<Attribute> pathExclusions = new ArrayList<Attribute>();
                // Every child of the root becomes one Attribute, in document order, built from its
                // type and text attributes.
                for(XmlElement el : root){
                    String text = el.getAttribute(kText);
                    String type = el.getAttribute(kType);
                    pathExclusions.add(new Attribute(type, text));
                }
                // Reached only if the whole loop completed; on any exception pathExclusions stays
                // unset, while the allowed file types below are still processed.
                result.setPathExclusions(pathExclusions.toArray(new Attribute[0]));

            }catch(Exception e){
                PortfolioLog.error("couldn't parse path exclusion xml [" + pathExclusionXml + "]", e);
            }

        }

        if(null!=allowedFileTypesXml){

            try{

                XmlElement root = Xmlwise.createXml(allowedFileTypesXml);

                List<String> extensions = new ArrayList<String>();
                // True only when the attribute is exactly "true" (case-sensitive String.equals),
                // so a missing attribute or "TRUE" gives false. It is set before the loop, so it
                // is kept even if the loop throws and allowedExtensions stays unset.
                result.setAllowAllExtensions(Boolean.TRUE.toString().equals(root.getAttribute("allowAllFileTypes")));
                for(XmlElement el : root){
                    String extension = el.getAttribute("extension");
                    extensions.add(extension);
                }
                result.setAllowedExtensions(extensions.toArray(new String[0]));

            } catch (Exception e) {
                PortfolioLog.error("couldn't parse allowed file types xml ["+allowedFileTypesXml+"]", e);
            }

        } else {
            // default behavior if we don't get allowedFileTypesXml is to allow all
            // FYI we don't set allowedExtensions w/ anything?
            result.setAllowAllExtensions(true);
        }

        return result;
    }

    public static CatalogingOptions catalogingOptionsFromXml(String xml) {

        CatalogingOptions result = null;

        try {

            CatalogingOptions options = new CatalogingOptions();
            XmlElement root = Xmlwise.createXml(xml);

            // Unlike diskPreviewInfoFromXml, each option is set only when its element is present,
            // so absent elements keep whatever defaults CatalogingOptions has. A present but
            // non-numeric integer still throws and makes the whole result null.
            String value = null;

            value = getElementValue(root, CatalogSettingsUtils.CatalogingOptionsXml.language);
            if (null!=value) {
                options.setLocale(value);
            }

            value = getElementValue(root, CatalogSettingsUtils.CatalogingOptionsXml.parseKeywords);
            if (null!=value) {
                options.setParseKeywords(Boolean.valueOf(value));
            }

            value = getElementValue(root, CatalogSettingsUtils.CatalogingOptionsXml.extractMetadata);
            if (null!=value) {
                options.setExtractMetadata(Boolean.valueOf(value));
            }

            value = getElementValue(root, CatalogSettingsUtils.CatalogingOptionsXml.indexDocumentText);
            if (null!=value) {
                options.setIndexDocumentText(Boolean.valueOf(value));
            }

            value = getElementValue(root, CatalogSettingsUtils.CatalogingOptionsXml.keywordsFromPathStyle);
            if (null!=value) {
                // The value is unboxed to int; for example "2" is passed as 2.
                options.setKeywordsFromPathStyle(Integer.valueOf(value).intValue());
            }

            value = getElementValue(root, CatalogSettingsUtils.CatalogingOptionsXml.thumbnailSize);
            if (null!=value) {
                options.setThumbnailSize(Integer.valueOf(value));
            }

            value = getElementValue(root, CatalogSettingsUtils.CatalogingOptionsXml.useConstrainedIngest);
            if (null!=value) {
                options.setUseConstrainedIngest(Boolean.valueOf(value));
            }

            result = options;

        } catch (Exception e) {
            PortfolioLog.error("couldn't parse cataloging options xml ["+xml+"]", e);
        }

        return result;
    }

}
