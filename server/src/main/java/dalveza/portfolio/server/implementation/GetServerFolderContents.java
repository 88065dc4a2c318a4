/*
 * Lists the entries of a server folder for an administrator or the administrator of any catalog.
 * Each entry becomes a FileSystemObject whose type is directory, file or unknown. The name is the
 * full path when no parent folder is given, and only the last path component otherwise.
 * Directories are always kept. Other entries are kept only when they match one of the requested
 * suffixes, or when no suffixes are given.
 */
package dalveza.portfolio.server.implementation;

import dalveza.portfolio.server.dto.FileSystemObject;
import dalveza.portfolio.server.dto.FileSystemObjectType;
import dalveza.portfolio.util.DamEspException;
import dalveza.portfolio.util.Invocable;
import dalveza.portfolio.util.PortfolioPath;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

public class GetServerFolderContents implements Invocable<Set<FileSystemObject>> {
    private String sessionId;
    private String parentFolder;
    private boolean includeFiles;
    private String[] fileSuffixes;

    public GetServerFolderContents(String sessionId, String parentFolder, Boolean includeFiles, String[] fileSuffixes) {
        this.sessionId = sessionId;
        this.parentFolder = parentFolder;
        // A null includeFiles counts as false, so only an explicit TRUE asks for files.
        this.includeFiles = Boolean.TRUE.equals(includeFiles);
        this.fileSuffixes = fileSuffixes;
    }

    @Override
    public Set<FileSystemObject> invoke() throws DamEspException {
        // Check session ID is from admin or catalog admin on any catalog
        ImplementationUtils.checkIfAdminOrCatalogAdmin(sessionId);

        Set<FileSystemObject> result = new HashSet<>();

        // The same includeFiles and suffix arguments are passed to the listing helper; the loop
        // below applies the suffix test again on the returned names.
        File[] files = ImplementationUtils.getFilesInFolder(parentFolder, includeFiles, fileSuffixes);

        for (File f : files) {
            FileSystemObject fso = new FileSystemObject();

            // With no parent folder, full absolute paths are returned; otherwise only the final
            // name from the canonical path, so the parent path is not exposed.
            if (parentFolder == null || parentFolder.isEmpty()) {
                // No parent folder, so return the full path of each entry
                fso.setName(f.getAbsolutePath());
            } else {
                // don't return parent path portion to a web client
                String canonicalPath = ImplementationUtils.getCanonicalPath(f);
                // If no canonical path is available, the entry gets no name set here.
                if (canonicalPath != null) {
                    PortfolioPath pp = new PortfolioPath(canonicalPath);
                    fso.setName(pp.getName());
                }
            }
            // Stays unknown when the entry is neither a directory nor a regular file.
            fso.setType(FileSystemObjectType.unknown);

            if (f.isDirectory()) {
                fso.setType(FileSystemObjectType.directory);
                // Directories are added here before the suffix test, so a directory is returned
                // even when its name matches no suffix.
                result.add(fso);
            } else if (f.isFile()) {
                fso.setType(FileSystemObjectType.file);
            }

            // The name is lower-cased before matching, so the suffixes must already be lower case:
            // "Photo.JPG" matches ".jpg", but no name can match ".JPG".
            boolean doesSuffixMatch = (fileSuffixes == null || fileSuffixes.length == 0);
            if (!doesSuffixMatch) {
                for (String suffix : fileSuffixes) {
                    if (fso.getName().toLowerCase().endsWith(suffix)) {
                        doesSuffixMatch = true;
                        break;
                    }
                }
            }

            if (doesSuffixMatch) {
                result.add(fso);
            }
        }

        return result;
    }
}
