/*
 * Maps a numeric id to preview files on disk and moves them when ids change. The id is zero-padded
 * to ten digits, and its first eight digits form four two-character directory levels under the
 * base path. The file name is "p" plus the padded id, with ".jpg" for stills or ".mp4" for videos.
 * writeStaticVideoPreview fills a file with a placeholder movie bundled as a class resource, and
 * renameDiskPreviews relocates previews in two passes through "-tmp" names.
 */
package dalveza.portfolio.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class PreviewUtils
{
    public static File getPreviewDirectoryForRid(long rid, String previewBasePath)
    {
        String ridWithPadding = String.format("%010d", rid);
        File f = new File(previewBasePath);
        // Id 1234567 pads to "0001234567" and maps to base/00/01/23/45. The last two digits are
        // not used, so up to a hundred ids share a leaf directory.
        for (int i = 0; i < 4; ++i)
        {
            int pos = i * 2;
            f = new File(f, ridWithPadding.substring(pos, pos + 2));
        }

        return f;
    }

    public static String getVideoPreviewFilenameForRid(long rid)
    {
        return getPreviewFilenameForRid(rid, ".mp4");
    }

    public static String getStillPreviewFilenameForRid(long rid)
    {
        return getPreviewFilenameForRid(rid, ".jpg");
    }
    
    public static File getVideoPreviewFileForRid(long rid, String previewBasePath)
    {
        return new File(getPreviewDirectoryForRid(rid, previewBasePath), getVideoPreviewFilenameForRid(rid));
    }

    public static File getStillPreviewFileForRid(long rid, String previewBasePath)
    {
        return new File(getPreviewDirectoryForRid(rid, previewBasePath), getStillPreviewFilenameForRid(rid));
    }

    private static String getPreviewFilenameForRid(long rid, String ext)
    {
        // ext becomes part of the format string, so 1234567 with ".jpg" gives "p0001234567.jpg";
        // an ext containing '%' would be read as a format specifier.
        return String.format("p%010d" + ext, rid);
    }
	
	private static final String kStaticPreviewSource = "Movie-Not-Playable_720x480.mp4";
	public static void writeStaticVideoPreview(File preview) throws IOException
	{
		// A class-wide lock, so concurrent callers write placeholders one at a time.
		synchronized(PreviewUtils.class)
		{
			// The target is created or truncated before the resource is opened, and the finally
			// blocks close both streams even when copying fails.
			OutputStream os = new FileOutputStream(preview);
			try
			{
				InputStream in = PreviewUtils.class.getResourceAsStream(kStaticPreviewSource);
				try
				{
					byte[] buffer = new byte[128 * 1024];
					while (true)
					{
						int bytesRead = in.read(buffer);
						// Copies in 128 KB chunks until read reports the end of the stream.
						if (bytesRead <= 0)
						{
							break;
						}

						os.write(buffer, 0, bytesRead);
					}
				}
				finally
				{
					in.close();
				}
			}
			finally
			{
				os.close();
			}
		}
	}

    public static void renameDiskPreviews(String nativePreviewPath, Map<String, String> oldAssetIdsToNew)
    {
        List<String> previewIds = new ArrayList<String>();
        
        /*
         * The preview directory may already contain previews named for the new ids.
         * Renaming old -> new directly could collide with such an existing preview.
         * To avoid this, the old previews are first moved to temporary names at their new
         * locations by movePreviewToTemporaryLocation. Once this has been done for all ids,
         * the temporary previews are renamed to their permanent names.
         */
        for (Map.Entry<String, String> entry : oldAssetIdsToNew.entrySet())
        {
            // Only changed ids whose old still preview exists are collected; a non-numeric id
            // throws NumberFormatException out of this method.
            if (movePreviewToTemporaryLocation(nativePreviewPath, entry.getKey(), entry.getValue()))
            {
                previewIds.add(entry.getValue());
            }
        }
        movePreviewAtTemporaryLocationToPermanent(nativePreviewPath, previewIds);
    }

    private static File temporaryDiskPreviewFromPreview(File preview)
    {
        // Same directory with "-tmp" appended, as in "p0001234567.jpg-tmp".
        return new File(preview.getAbsolutePath() + "-tmp");
    }

    private static boolean movePreviewToTemporaryLocation(String nativePreviewPath, String sOldId, String sNewId)
    {
        boolean result = false;
        if ((nativePreviewPath != null) && (!sOldId.equals(sNewId)))
        {
            long oldId = Long.valueOf(sOldId), newId = Long.valueOf(sNewId);
            File preview = getStillPreviewFileForRid(oldId, nativePreviewPath);
            if (preview.exists())
            {
                // True once the old still exists, even if the renames below fail, so the second
                // pass still tries this id.
                result = true;
                
                try
                {
                    File newPreviewDir = getPreviewDirectoryForRid(newId, nativePreviewPath);
                    if (!newPreviewDir.exists())
                    {
                        if (!newPreviewDir.mkdirs())
                        {
                            throw new Exception("Unable to create new disk preview directory for id " + newId);
                        }
                    }

                    File newPreviewLocation = getStillPreviewFileForRid(newId, nativePreviewPath);
                    if (!preview.renameTo(temporaryDiskPreviewFromPreview(newPreviewLocation)))
                    {
                        PortfolioLog.error("Unable to relocate still preview for id " + oldId + " to new id " + newId + " in " + nativePreviewPath);
                    }
                    
                    // Videos are optional and moved only when present; a video whose id has no
                    // still preview is left in place.
                    File videoPreview = getVideoPreviewFileForRid(oldId, nativePreviewPath);
                    File newVideoPreviewLocation = getVideoPreviewFileForRid(newId, nativePreviewPath);
                    if (videoPreview.exists() && 
                        !videoPreview.renameTo(temporaryDiskPreviewFromPreview(newVideoPreviewLocation)))
                    {
                        PortfolioLog.error("Unable to relocate video preview for id " + oldId + " to new id " + newId + " in " + nativePreviewPath);
                    }            
                }
                catch (Exception e)
                {
                    PortfolioLog.error("Renaming disk preview failed: " + e.getMessage(), e);
                }
            }
        }
        
        return result;
    }

    /*
     * All previews are moved out of their temporary locations only after every old preview
     * has been moved to a temporary location, so that no rename overwrites a preview that
     * has not been moved yet.
     */
    private static void movePreviewAtTemporaryLocationToPermanent(String nativePreviewPath, List<String> previewIds)
    {
        if (nativePreviewPath != null)
        {
            for (String sId : previewIds)
            {
                Long id = Long.valueOf(sId);
                File preview = getStillPreviewFileForRid(id, nativePreviewPath);
                // Clears any existing preview at the new id, since File.renameTo need not replace
                // an existing file.
                preview.delete();
                if (!temporaryDiskPreviewFromPreview(preview).renameTo(preview))
                {
                    PortfolioLog.error("Unable to rename temporary still preview for id " + id);
                }

                File videoPreview = getVideoPreviewFileForRid(id, nativePreviewPath);
                // Runs even when the old id had no video, so an existing video at the new id is
                // removed with no replacement.
                videoPreview.delete();
                File temporaryVideoPreview = temporaryDiskPreviewFromPreview(videoPreview);
                if (temporaryVideoPreview.exists() && 
                    !temporaryVideoPreview.renameTo(videoPreview))
                {
                    PortfolioLog.error("Unable to rename temporary video preview for id " + id);
                }            
            }
        }
    }
}
