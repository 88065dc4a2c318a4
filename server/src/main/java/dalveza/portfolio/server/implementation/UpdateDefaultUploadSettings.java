/*
 * Checks and stores the global mobile upload settings, and prepares everything they need when
 * uploads are being enabled. invoke verifies the session and license, makes sure the upload folder
 * exists and saves it. If a catalog is requested, it then reuses the stored uploads catalog or
 * creates and configures a new one: cataloging options, admin user, view settings and disk
 * previews. After that it ensures a watch folder covers the upload folder. The enabled flag is
 * written last, so a failure in any earlier step throws before the flag changes, although settings
 * already saved by then, such as the upload folder, stay saved.
 */
package dalveza.portfolio.server.implementation;

import dalveza.esp.license.ProductId;
import dalveza.portfolio.domain.GlobalSettingsManager;
import dalveza.portfolio.server.autosync.WatchFolderManager;
import dalveza.portfolio.server.db.DB;
import dalveza.portfolio.server.dto.Attribute;
import dalveza.portfolio.server.dto.Catalog;
import dalveza.portfolio.server.dto.CatalogDetail;
import dalveza.portfolio.server.dto.CatalogingOptions;
import dalveza.portfolio.server.dto.DiskPreviewInfo;
import dalveza.portfolio.server.dto.FaultCode;
import dalveza.portfolio.server.dto.SyncOptions;
import dalveza.portfolio.server.dto.UploadSettings;
import dalveza.portfolio.server.dto.WatchFolder;
import dalveza.portfolio.server.manager.IdentityManager;
import dalveza.portfolio.server.manager.ManagerUtils;
import dalveza.portfolio.server.manager.TemporaryCacheManager;
import dalveza.portfolio.server.service.ServiceUtils;
import dalveza.portfolio.session.SessionFactory;
import dalveza.portfolio.util.DamEspException;
import dalveza.portfolio.util.Invocable;
import dalveza.portfolio.util.PortfolioLog;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Set;

/**
 * Web service for updating the global mobile upload preference settings.
 *
 */
public class UpdateDefaultUploadSettings
    implements Invocable<Void>
{
    /**
     * Both fields are set once by the constructor and only read by invoke; settings must be
     * non-null, which invoke checks right after the session.
     */
    String sessionId;
    UploadSettings settings;

    public UpdateDefaultUploadSettings(String sessionId, UploadSettings settings) {
        this.sessionId = sessionId;
        this.settings = settings;
    }

    /**
     * @return null
     */
    @Override
    public Void invoke() throws DamEspException {
        // A null catalog id checks the session alone; the returned session is kept because its
        // user is later made admin of a newly created catalog.
        final SessionFactory.Session session = ImplementationUtils.checkSessionId(sessionId, null);
        ImplementationUtils.checkNullParameter(settings, "uploadSettings");

        // When uploads are being disabled, all of this is skipped and only the enabled flag at the
        // end is written, so the stored folder and catalog settings are left as they were.
        if (settings.getUploadsEnabled()) {
            // sanity checks for enabled mobile uploads

            Set<String> productCodes = IdentityManager.getLicensedProductCodes();

            // Any one of the three licensed product codes is enough; the NotSerialized fault is
            // raised only when none of them is present.
            if (!productCodes.contains(ProductId.PortfolioMobile.productIdCode()) &&
                !productCodes.contains(ProductId.PortfolioEnterprise.productIdCode()) &&
                !productCodes.contains(ProductId.PortfolioProfessional.productIdCode()))
            {
                StringBuilder errorMsg = new StringBuilder("Mobile uploads cannot be enabled without a ").append(ProductId.PortfolioMobile.productIdCode())
                    .append(" serial number or a ").append(ProductId.PortfolioEnterprise.productIdCode())
                    .append(" or a ").append(ProductId.PortfolioProfessional.productIdCode()).append(" serial number.");

                throw new DamEspException(FaultCode.NotSerialized, errorMsg.toString());
            }

            String uploadFolder = settings.getUploadFolder();

            // Null and the empty string both fall back to the stored default, and this resolved
            // value, not the caller's, is what gets saved and watched below.
            if (null == uploadFolder || uploadFolder.isEmpty()) {
                // no upload folder specified, fall back to the default upload folder
                uploadFolder = GlobalSettingsManager.getDefaultUploadFolder();
            }

            Path uploadFolderPath = Paths.get(uploadFolder);

            // createDirectories also creates missing parent folders; if the path cannot be
            // created, for example because a regular file is in the way, the IOException becomes
            // an InvalidParameters fault naming the path.
            if (!Files.isDirectory(uploadFolderPath)) { // create directory as needed
                try {
                    Files.createDirectories(uploadFolderPath);
                }
                catch (IOException ioe) {
                    StringBuilder errorMsg = new StringBuilder("Unable to locate or create a mobile uploads directory at ").append(uploadFolderPath);
                    throw new DamEspException(FaultCode.InvalidParameters, errorMsg.toString());
                }
            }

            // push upload folder is valid, update the setting
            GlobalSettingsManager.setDefaultUploadFolder(uploadFolder);

            // With createCatalog false the folder is saved, but no catalog or watch folder work is
            // done.
            if (settings.getCreateCatalog()) {

                // ensure catalog exists, or update existing catalog
                String catalogId = GlobalSettingsManager.getMobileUploadsCatalog();

                // if a catalog has been previously set, ensure the catalog still exists
                if (null != catalogId && !catalogId.isEmpty()) {
                    // Any failure while listing catalogs aborts the whole update before anything
                    // about the catalog is changed.
                    List<Catalog> catalogs = null;
                    try {
                        catalogs = new DB().listCatalogs();
                    }
                    catch (Exception e) {
                        throw DamEspException.damEspExceptionForException(e);
                    }
                    boolean found = false;
                    // This is a linear search by catalog id; the stored id counts as valid only if
                    // it matches a catalog that is still listed.
                    for (Catalog cat : catalogs) {
                        if (catalogId.equals(cat.getCatalogId())) {
                            found = true;
                            break;
                        }
                    }
                    // Clearing both the stored id and the local variable makes the next block
                    // treat this exactly like a catalog that was never set.
                    if (!found) {
                        // if the specified catalog no longer exists, set the mobile uploads catalog to the empty string
                        GlobalSettingsManager.setMobileUploadsCatalog("");
                        catalogId = null;
                    }
                }

                if (null == catalogId || catalogId.isEmpty()) {
                    // either catalog hasn't been previously set or it no longer exists,
                    // so create a new one
                    String catalogName = settings.getCatalogName();

                    // A name is needed only when a new catalog must be created; an existing
                    // catalog is reused without looking at the supplied name.
                    if (null == catalogName || catalogName.isEmpty()) {
                        throw new DamEspException(FaultCode.InvalidParameters, "catalog name is null or empty");
                    }

                    // create a catalog with the specified name
                    Catalog newCat = new Catalog();
                    newCat.setName(catalogName);

                    // The same locale value from the settings is used for both the collation and
                    // the catalog type locale.
                    Attribute catalogType = new Attribute(CatalogDetail.catalogType.name(), "General Use");
                    Attribute collation = new Attribute(CatalogDetail.collation.name(), settings.getLocale());
                    Attribute locale = new Attribute(CatalogDetail.catalogTypeLocale.name(), settings.getLocale());

                    newCat.setDetails(new Attribute[] { catalogType, collation, locale });

                    String viewSettings;

                    try {
                        // create the catalog
                        newCat = ServiceUtils.getIdentityFacade().createCatalog(newCat, sessionId);

                        catalogId = newCat.getCatalogId();

                        // turn off automatic keywording for the new catalog
                        TemporaryCacheManager.CatalogInfo catalogInfo = TemporaryCacheManager.getCachedCatalogInfo(catalogId);

                        DB.clearHandle();

                        DB db = new DB();

                        // The cached catalog info supplies the internal numeric id that both the
                        // options read and the save transaction are keyed by.
                        CatalogingOptions options = db.getCatalogingOptions(catalogInfo.internalId);
                        options.setKeywordsFromPathStyle(0l);

                        // Only the keyword setting changes; the rest of the options read just
                        // above are written back unchanged.
                        new SaveCatalogingOptionsTransaction(catalogInfo.internalId, options).execute();

                        // set logged in user as catalog admin
                        ServiceUtils.getIdentityFacade().setUserAsCatalogAdmin(sessionId, catalogId, session.getUsernameLowerCase());

                        // Starting from null means that if building the view settings below
                        // throws, the null check skips applying them instead of failing the
                        // update.
                        viewSettings = null;
                    }
                    catch (Exception e) {
                        throw DamEspException.damEspExceptionForException(e);
                    }

                    // view settings are nice but not essential, so encaspulate these calls
                    // and printing an error message to the log is OK
                    try {
                        // default view settings for mobile uploads catalog
                        viewSettings = defaultViewSettingsForMobileUploadCatalog(settings.getLocale());
                    }
                    catch (Exception e) {
                        PortfolioLog.error("exception getting view settings for mobile upload catalog", e);
                    }

                    try {
                        if (viewSettings != null) {
                            ServiceUtils.getAssetFacade().setDefaultViewSettings(sessionId, catalogId, viewSettings);
                        }
                    }
                    catch (Exception e) {
                        PortfolioLog.error("exception setting default view settings for mobile upload catalog", e);
                    }

                    // update the catalog setting
                    GlobalSettingsManager.setMobileUploadsCatalog(catalogId);
                    DB.clearHandle();

                    // create default options for push uploaded content
                    DiskPreviewInfo dpi = new DiskPreviewInfo();

                    // The preview folder is derived from the catalog name, and the other values
                    // are fixed defaults applied to every newly created uploads catalog; a catalog
                    // that already existed keeps its own preview settings.
                    dpi.setDiskPreviewPath(IdentityManager.createDiskPreviewFolderPath(catalogName));
                    dpi.setDiskPreviewsEnabled(true);
                    dpi.setMaxDimension(1600);
                    dpi.setJpegCompression(100);
                    dpi.setAudioVideoPreviewsEnabled(true);
                    dpi.setLimitVideoDurationEnabled(true);
                    dpi.setMaxVideoDuration(3);
                    dpi.setMaxVideoResolution(480);

                    // This runs synchronously; any DamEspException it throws ends the update
                    // before the watch folder and the enabled flag are handled.
                    new SetDiskPreviewInfo(sessionId, catalogId, dpi, true).invoke();
                }
                
                // Runs for reused and newly created catalogs alike, so an existing uploads catalog
                // also gets a watch folder when the upload folder has changed.
                ensureWatchFolder(catalogId, uploadFolder);
            }
        }

        GlobalSettingsManager.setMobileUploadsEnabled(settings.getUploadsEnabled());

        return null;
    }

    // Transactional helper classes
    private class SaveCatalogingOptionsTransaction
        extends DB.Transaction<Void>
    {
        /**
         * This is the internal numeric catalog id taken from the cached catalog info, not the
         * string catalog id.
         */
        long catalogId;
        CatalogingOptions options;

        public SaveCatalogingOptionsTransaction(long catalogId, CatalogingOptions options) {
            super(new DB());
            this.catalogId = catalogId;
            this.options = options;
        }

        @Override
        public Void runDatabaseCommands() throws Exception
        {
            // db is the DB instance passed to the superclass constructor.
            db.saveCatalogingOptions(this.catalogId, this.options);
            return null;
        }
    }

    // helper that makes sure the required watch folder exists
    private void ensureWatchFolder(String catalogId, String folderPath)
        throws DamEspException
    {
        // verifyFolder returns the internal form of the path, and that form is what gets compared
        // against existing watch folders and stored in a new one.
        String internalPath = ImplementationUtils.verifyFolder(folderPath, false, true);
        List<WatchFolder> watchFolders = null;
        
        try {
            // A failure here is logged with its cause and rethrown as an UnexpectedError that
            // names only the catalog id.
            watchFolders = WatchFolderManager.instance().folderManagerForCatalog(catalogId).getFolders();
        }
        catch (Exception e)
        {
            String errorMsg = "unable to retrieve watch folders for catalog id " + catalogId;
            PortfolioLog.error(errorMsg, e);
            throw new DamEspException(FaultCode.UnexpectedError, errorMsg);
        }
        
        boolean found = false;
        
        // For example, a watch folder at /Shared/Uploads covers an internal path
        // /shared/uploads/mobile, so no new folder is added for it.
        for (WatchFolder watchFolder : watchFolders) 
        {
            // case-insensitive prefix comparison
            if (internalPath.toLowerCase().startsWith(watchFolder.getPath().toLowerCase())) 
            { 
                found = true;
                break;
            }
        }
        
        // A folder is created only when no existing one covers the path, so repeated calls with
        // the same upload folder do not add duplicates.
        if (!found) 
        {
            // no existing watch folder to handle push uploads, create a default one
            WatchFolder newFolder = new WatchFolder();
            newFolder.setPath(internalPath);
            newFolder.setRemoveMissingItems(true);
            newFolder.setScanContinuouslyForChanges(true);
            newFolder.setSynchronize(SyncOptions.whenChangesAreFound);
            newFolder.setCatalogingOptionsId("0");
            
            try {
                WatchFolderManager.instance().folderManagerForCatalog(catalogId).addWatchFolder(newFolder, true, false); 
            }
            catch (Exception e) {
                // The original exception is logged before being converted, so the log keeps the
                // cause while the caller gets the translated fault.
                PortfolioLog.error("Failed to add watch folder", e);
                throw DamEspException.damEspExceptionForException(e);
            }
        }
    }

    /**
     * Builds a fixed XML view layout for the uploads catalog: a grid of 50 items per page, sorted
     * by Cataloged descending, with set list, filter and preview fields. Only three filter field
     * names vary; they are looked up in the translation maps under the locale's language.
     */
    private static String defaultViewSettingsForMobileUploadCatalog(String locale)
        throws Exception
    {
        // A null locale defaults to en_US, and any locale longer than two characters is cut to its
        // first two, so fr_FR becomes fr and en_US becomes en, while de stays de.
        if (locale == null) {
            locale = "en_US";
        }

        if (locale.length() > 2) {
            locale = locale.substring(0, 2);
        }

        return new StringBuilder()
        .append("<viewsettings>")
        .append("<galleryviewtype>GRID_VIEW</galleryviewtype>")
        .append("<gallerypagesize>50</gallerypagesize>")
        .append("<gridsettings>")
        .append("<mode>1</mode>")
        .append("<fields><field>Filename</field></fields>")
        .append("</gridsettings>")
        .append("<listsettings>")
        .append("<fields>")
            .append("<field width=\"0\">Filename</field>")
            .append("<field width=\"0\">Last Modified</field>")
            .append("<field width=\"0\">Directory Path</field>")
        .append("</fields>")
        .append("</listsettings>")
        .append("<sortfield>Cataloged</sortfield>")
        .append("<sortascending>false</sortascending>")
        .append("<showallsortables>false</showallsortables>")
        .append("<filteredfields>")
        .append("<fields>")
            .append("<field>Filename</field>")
            .append("<field>File Size</field>")
            .append("<field>Created</field>")
            .append("<field>Last Modified</field>")
            .append("<field>Cataloged</field>")
            .append("<field>").append(ManagerUtils.nonSystemFieldTranslations.get("IPTC - Title").get(locale)).append("</field>")
            .append("<field>").append(ManagerUtils.nonSystemFieldTranslations.get("IPTC - Instructions").get(locale)).append("</field>")
            .append("<field>").append(ManagerUtils.nonSystemFieldTranslations.get("IPTC - Event").get(locale)).append("</field>")
            .append("<field>File Description</field>")
            .append("<field>Keywords</field>")
            .append("<field>Directory Path</field>")
        .append("</fields>")
        .append("</filteredfields>")
        .append("<previewfields>")
        .append("<fields>")
            .append("<field>Directory Path</field>")
            .append("<field>Height</field>")
            .append("<field>Width</field>")
            .append("<field>Created</field>")
            .append("<field>Last Modified</field>")
            .append("<field>Keywords</field>")
            .append("<field>File Description</field>")
        .append("</fields>")
        .append("</previewfields>")
        .append("<favoriteorganizers/>")
        .append("</viewsettings>")
        .toString();

    }
}
