/*
 * Saves a catalog's disk-preview settings, optionally creating the preview directory first. invoke
 * checks the catalog and session, then requires server administrator status or
 * canAdministerCatalog. When doCreate is set it validates the path, requires its volume to exist
 * and creates the directory. It then stores the settings through a DB transaction, and only after
 * that updates the cached disk-preview info for the catalog.
 */
package dalveza.portfolio.server.implementation;

import dalveza.portfolio.server.db.DB;
import dalveza.portfolio.server.dto.DiskPreviewInfo;
import dalveza.portfolio.server.dto.FaultCode;
import dalveza.portfolio.server.dto.UserPermission;
import dalveza.portfolio.server.manager.TemporaryCacheManager;
import dalveza.portfolio.session.SessionFactory;
import dalveza.portfolio.util.DamEspException;
import dalveza.portfolio.util.Invocable;
import dalveza.portfolio.util.PortfolioPath;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Paths;

public class SetDiskPreviewInfo implements Invocable<Void> {

	String sessionId;
	String catalogId;
	DiskPreviewInfo dpi;
	boolean doCreate;

	public SetDiskPreviewInfo(
			String sessionId, 
			String catalogId,
			DiskPreviewInfo dpi,
			boolean doCreate)
	{
		this.sessionId = sessionId;
		this.catalogId = catalogId;
		this.dpi = dpi;
		this.doCreate = doCreate;
	}
	
	@Override
	public Void invoke() throws DamEspException {
		ImplementationUtils.checkValidCatalog(catalogId);

		SessionFactory.Session session = ImplementationUtils.checkSessionId(sessionId, catalogId);
		// Server administrators skip the per-catalog permission check.
		if (!ImplementationUtils.isServerAdministrator(session)) {
			ImplementationUtils.checkPermission(session, catalogId, UserPermission.canAdministerCatalog);
		}

		/*
		 * sanity check the path, create the path if doCreate == true
		 */
		if (doCreate) {
			PortfolioPath path = new PortfolioPath(dpi.getDiskPreviewPath());
			if (path.getType() == PortfolioPath.PathType.Invalid) {
				throw new DamEspException(FaultCode.InvalidPath, dpi.getDiskPreviewPath());
			}

			// Only directories beneath an existing volume are created. A path on a volume that is
			// not present therefore fails with FileNotFound instead of creating anything.
			PortfolioPath volume = path.getVolume();
			String sNativeVolume = ImplementationUtils.resolvePath(volume.toString());
			File fNativeVolume = new File(sNativeVolume);

			if ( ! fNativeVolume.exists() ) {
				throw new DamEspException(FaultCode.FileNotFound, "volume not found '"+fNativeVolume.toString()+"'");
			}

			String sNativePath = ImplementationUtils.resolvePath(path.toString());
			FaultCode faultCode = null;
			// createDirectories returns quietly when the directory already exists, and
			// FileAlreadyExistsException means a non-directory is in the way. Other IOExceptions
			// are only recorded, and the isDirectory check below gives the final word. Both
			// failure paths end in the same InsufficientPrivileges message.
			try {
				Files.createDirectories(Paths.get(sNativePath));
			} catch (FileAlreadyExistsException e) {
				throw new DamEspException(FaultCode.InvalidPath, "path points to file '"+path.toString()+"'");
			} catch (IOException e) {
				faultCode = FaultCode.InsufficientPrivileges;
			}
			if (!new File(sNativePath).isDirectory()) {
				faultCode = FaultCode.InsufficientPrivileges;
			}
			if (faultCode != null) {
				throw new DamEspException(faultCode, "unable to create directory '"+path.toString()+"'");
			}
		}

		try {
			TemporaryCacheManager.CatalogInfo info =
				TemporaryCacheManager.getCachedCatalogInfo(catalogId);
			// The cache update runs only after execute returns without throwing, so a failed save
			// leaves the cached disk-preview info untouched.
			new SaveDiskPreviewInfoTransaction(info.internalId, dpi).execute();
			TemporaryCacheManager.updateDiskPreviewInfo(info.catalogGuid);

		} catch (Exception e) {
			throw DamEspException.damEspExceptionForException(e);
		}

		return null;
	}


	/**
	 * Runs the single saveDiskPreviewInfo call inside a DB.Transaction. Its catalogId is the
	 * numeric internal id, not the outer class's string catalog id.
	 */
	private class SaveDiskPreviewInfoTransaction extends DB.Transaction<Void> {
		long catalogId;
		DiskPreviewInfo dpi;

		public SaveDiskPreviewInfoTransaction(long catalogId, DiskPreviewInfo dpi) {
			super(new DB());
			this.catalogId = catalogId;
			this.dpi = dpi;
		}

		@Override
		public Void runDatabaseCommands() throws Exception {
			db.saveDiskPreviewInfo(catalogId, dpi);
			return null;
		}
	}

}
