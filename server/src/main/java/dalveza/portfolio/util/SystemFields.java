/*
 * Defines the string keys of the built-in asset fields, plus two immutable sets built once when
 * the class initializes. systemFields holds every field key declared here except assetId, and
 * nonElasticSearchFields holds the four preview and thumbnail keys, a subset of systemFields.
 */
package dalveza.portfolio.util;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class SystemFields
{

	public static final String path = "Path";
	public static final String filename = "Filename";
    public static final String directoryPath = "Directory Path";
    public static final String extension = "Extension Win";
    public static final String volume = "Volume";
	public static final String keywords = "Keywords";
	public static final String created = "Created";
	public static final String modified = "Last Modified";
	public static final String filesize = "File Size";
	public static final String cataloged = "Cataloged";
	public static final String updated = "Last Updated";
	public static final String catalogedBy = "Cataloged By";
	public static final String updatedBy = "Updated By";
	public static final String corruptFile = "CorruptFile";
	/**
	 * The constant's name and its value differ: the key actually stored and looked up is
	 * "FullyCataloged".
	 */
	public static final String partiallyCataloged = "FullyCataloged";
	public static final String width = "Width";
	public static final String height = "Height";
	public static final String colormodel = "Color Mode";
	public static final String horizontalResolution = "Horizontal Resolution";
	public static final String verticalResolution = "Vertical Resolution";
	public static final String pageCount = "MultipageCount";
	public static final String placeholder = "PlaceHolder";
	public static final String thumbnailSize = "Thumbnail Size";
	public static final String documentText = "Document Text";
	public static final String description = "File Description";
    public static final String flags = "Flags";
    /**
     * An int bit value rather than a field key, so it is in neither set; 0x0008 has only bit 3 set
     * and can be combined with other bit values by OR.
     */
    public static final int kCustomPreviewFlag = 0x0008;
	public static final String thumbnail = "Thumbnail";
	/**
	 * Preview and status keys use a reverse-domain form, unlike the display-style names above.
	 */
	public static final String preview = "com.dalveza.portfolio.Preview";
	public static final String stillPreviewStatus = "com.dalveza.portfolio.stillPreviewStatus";

	public static final String avPreviewStatus = "com.dalveza.portfolio.AVPreviewStatus";
    
    /**
     * assetId is a declared key but is not added to systemFields.
     */
    public static final String assetId = "asset_id";
    public static final Set<String> nonElasticSearchFields;

    public static final String macAlias = "Mac Alias";
    public static final String rid = "RID";
    public static final String watermarked = "Watermarked";
    public static final Set<String> systemFields;

    static {
        // Each set is filled in a temporary HashSet and then wrapped with unmodifiableSet, so no
        // mutable reference escapes and add or remove calls on the public sets throw
        // UnsupportedOperationException.
        Set<String> tmp = new HashSet<>();
        tmp.add(stillPreviewStatus);
        tmp.add(avPreviewStatus);
        tmp.add(thumbnail);
        tmp.add(preview);
        nonElasticSearchFields = Collections.unmodifiableSet(tmp);

        // A new constant is not treated as a system field until it is also added here.
        Set<String> tmp1 = new HashSet<>();
        tmp1.add(stillPreviewStatus);
        tmp1.add(avPreviewStatus);
        tmp1.add(thumbnail);
        tmp1.add(preview);
        tmp1.add(path);
        tmp1.add(filename);
        tmp1.add(directoryPath);
        tmp1.add(extension);
        tmp1.add(volume);
        tmp1.add(keywords);
        tmp1.add(created);
        tmp1.add(modified);
        tmp1.add(filesize);
        tmp1.add(cataloged);
        tmp1.add(updated);
        tmp1.add(catalogedBy);
        tmp1.add(updatedBy);
        tmp1.add(corruptFile);
        tmp1.add(partiallyCataloged);
        tmp1.add(width);
        tmp1.add(height);
        tmp1.add(colormodel);
        tmp1.add(horizontalResolution);
        tmp1.add(verticalResolution);
        tmp1.add(pageCount);
        tmp1.add(placeholder);
        tmp1.add(thumbnailSize);
        tmp1.add(documentText);
        tmp1.add(description);
        tmp1.add(flags);
        tmp1.add(macAlias);
        tmp1.add(rid);
        tmp1.add(watermarked);
        systemFields = Collections.unmodifiableSet(tmp1);
    }
}
