/*
 * Stores uploaded bytes as a new file in a resolved folder and reports the outcome as an HTTP
 * status code instead of throwing. uploadFile checks the arguments, the asset cap and the file
 * name, then resolves the folder through NativeAgent. It writes the bytes to a hidden staging file
 * and renames that to the requested name or the first free numbered variant. Any failure along the
 * way changes the status, and later steps test that status to decide whether to keep or discard
 * the staged file.
 */
package dalveza.portfolio.util;

import dalveza.portfolio.license.LicenseUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.UUID;

import javax.servlet.http.HttpServletResponse;

/**
 *
 * A utils function for File Upload
 *
 */
public class UploadUtils {

    /**
     * A utils function used to write a file into file system with a proper status code to respond.
     * @param catalogName the catalog name
     * @param folderName the folder name
     * @param fileName the file name
     * @param upload the bytes from the request
     * @return a status code
     */
    public static int uploadFile(String catalogName, String folderName, String fileName, byte[] upload) {
        long startTime = System.currentTimeMillis();
        int status = HttpServletResponse.SC_OK;

        // Missing arguments return 400 at once, before any check or file access.
        if (folderName == null || fileName == null || catalogName == null || upload == null) {
            status = HttpServletResponse.SC_BAD_REQUEST;
            return status;
        }

        try {
            // Reaching the cap sets 403 but does not return; later steps see a non-OK status and
            // skip writing.
            if (LicenseUtils.isAssetCapReached()) {
                status = HttpServletResponse.SC_FORBIDDEN;
                PortfolioLog.info("Asset upload not allowed due to asset cap");
            }

        } catch (Exception e) {
            PortfolioLog.error(e);
            status = HttpServletResponse.SC_INTERNAL_SERVER_ERROR;
        }

        String resolvedFolderPath = null;

        // Sanitize fileName.  Do whatever to get it as a name without a path...
        fileName = fileName.replace('/', ':');
        // The name check runs only while the status is still 200, so an earlier 403 or 500 is not
        // replaced by 400.
        if (status == HttpServletResponse.SC_OK && !isPlainFileName(fileName)) {
            status = HttpServletResponse.SC_BAD_REQUEST;
        }

        // The folder is resolved even after an earlier check failed; a failure here overrides the
        // status with 500.
        try {
            /*
             * Resolve the folder to a writable filesystem path.
             */
            resolvedFolderPath = NativeAgent.resolvePath(folderName);
        } catch (Exception e) {
            PortfolioLog.error(e);
            status = HttpServletResponse.SC_INTERNAL_SERVER_ERROR;
        }

        if (status == HttpServletResponse.SC_OK) {
            if (PortfolioLog.isInfoEnabled())
                PortfolioLog.info("Asset Upload Servlet: POST with params: catalog: " + catalogName + " writing to path: " + resolvedFolderPath + " filename: " + fileName);

            /*
             * 1.  Write file to a non-conflicting name
             * 2.  If the folder already has that name, first try -1 extension, then -2, and so on
             */
            File tempfile = new File(resolvedFolderPath + File.separator + "." + UUID.randomUUID().toString()); // Staging to this path

            // The staging name is a dot followed by a random UUID in the target folder, so the
            // final rename stays within one folder and the partly written file never carries the
            // requested name.
            BufferedOutputStream bos = null;
            try {
                FileOutputStream fos = new FileOutputStream(tempfile);
                bos = new BufferedOutputStream(fos);
                bos.write(upload);

            } catch (Exception e) {
                PortfolioLog.error(e);
                status = HttpServletResponse.SC_INTERNAL_SERVER_ERROR;
            } finally {
                if (null != bos) {
                    try {
                        // A failed flush means buffered bytes never reached the file, so it counts
                        // as a failed upload; a failed close after that is only logged.
                        bos.flush();
                    } catch (IOException ioe) {
                        PortfolioLog.debug(ioe);
                        status = HttpServletResponse.SC_INTERNAL_SERVER_ERROR;
                    } finally {
                        try {
                            bos.close();
                        } catch (IOException ioe) {
                            PortfolioLog.debug(ioe);
                        }
                    }
                }
            }
            File file = new File(resolvedFolderPath + File.separator + fileName); // Target file location, also target file has to not exist here.
            // Go looking for a non-conflicting name.
            String extension = extension(fileName);
            // Example: for photo.jpg the extension is jpg and the base is photo; if photo.jpg
            // exists the loop tries photo-1.jpg, then photo-2.jpg, until a name is free.
            String baseFilename = fileName;
            if (extension.length() > 0)
                baseFilename = fileName.substring(0, fileName.length() - (extension.length() + 1));

            int i = 0;
            while (file.exists()) {
                i++;
                file = new File(resolvedFolderPath + File.separator + baseFilename + "-" + i + "." + extension);
            }
            // Only a 200 keeps the staged file, which then takes the free name; any other status
            // deletes it.
            if (status == HttpServletResponse.SC_OK)
                tempfile.renameTo(file);
            else
                tempfile.delete();

            if (PortfolioLog.isDebugEnabled())
                PortfolioLog.debug("path=" + file.getAbsolutePath());
        }

        long endTime = System.currentTimeMillis();
        if (HttpServletResponse.SC_OK == status && PortfolioLog.isDebugEnabled()) {
            PortfolioLog.debug("UPLOAD TIME: " + ((endTime - startTime) / 1000.0) + " seconds");
        }
        return status;
    }


    /**
     * Checks that a file name names an entry directly inside its folder.
     */
    private static boolean isPlainFileName(String name) {
        // Rejects an empty name, any separator, and the names . and .., which would refer to the
        // folder itself or its parent.
        return name.length() > 0
                && name.indexOf(File.separatorChar) < 0
                && name.indexOf('/') < 0
                && !".".equals(name)
                && !"..".equals(name);
    }

    /**
     * Gets the extension of a filename.
     *
     * @return extention, never <code>null</code>.
     */
    public static String extension(String filename) {
        // Example: archive.tar.gz gives gz; .profile gives an empty string because its only dot is
        // at index 0; a name with no dot also gives an empty string.
        int pos = filename.lastIndexOf('.');
        if (pos == -1 || pos == 0 /* handle hidden files on MacOSX */)
            return "";
        return filename.substring(pos + 1);
    }
}
