package dalveza.portfolio.server.netpublish;

import dalveza.esp.exception.SerialNumberException;
import dalveza.esp.license.ProductId;
import dalveza.esp.util.Base64;
import dalveza.esp.util.ProductImplLookup;
import dalveza.portfolio.server.db.DB;
import dalveza.portfolio.server.dto.AssetQuery;
import dalveza.portfolio.server.dto.FaultCode;
import dalveza.portfolio.server.dto.NetPublishSite;
import dalveza.portfolio.server.elasticsearch.ElasticSearchServer;
import dalveza.portfolio.server.implementation.ImplementationUtils;
import dalveza.portfolio.server.manager.NetPublishServer;
import dalveza.portfolio.server.manager.TemporaryCacheManager;
import dalveza.portfolio.util.DamEspException;
import dalveza.portfolio.util.DateUtils;
import dalveza.portfolio.util.PortfolioLog;

import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;

/**
 * Manages access to NetPublish sites (and their contents). Also does housekeeping on them
 * (instantiating sites once they become available and deleting them once their expiration date has passed)
 */
public class SiteManager
{
	public enum AccessType
	{
		unprotected, password, userBased;

		/**
		 * Returns null for a null or unknown name rather than throwing.
		 */
		public static AccessType fromString(String name)
		{
			AccessType result = null;
			if(null != name)
			{
				for(AccessType t : AccessType.values())
				{
					if(t.name().equals(name))
					{
						result = t;
						break;
					}
				}
			}
			return result;
		}
	}

	/**
	 * Returns the default banner image for the application, encoded as a Base64 string.
	 *
	 * @return The default banner image, encoded as a Base64 string.
	 * @throws IOException
	 */
	public static String getDefaultBannerForFile() throws IOException
	{
		return getBase64EncodedStringForFile("banner.png");
	}
	/**
	 * Returns the default favicon image for the application, encoded as a <code>Base64</code> string.
	 *
	 * @return The default favicon image, encoded as a <code>Base64<code> string.
	 * @throws IOException
	 */
	public static String getDefaultFaviconBase64Encoded() throws IOException
	{
		return getBase64EncodedStringForFile("icon_Portfolio_16x16.png");
	}
	/**
	 * Returns the given class resource, encoded as a <code>Base64</code> string.
	 *
	 * @return The encoded resource, or an empty string if it cannot be found.
	 * @throws IOException
	 */
	private static String getBase64EncodedStringForFile(String fileName) throws IOException
	{
		String result = "";
		byte[] byteArray = null;

		InputStream in = SiteManager.class.getResourceAsStream(fileName);
		if (in != null) {

			byte[] buffer = new byte[100000];
			int totalBytes = 0;
			int nbytes = 0;
			// Reads into a fixed 100,000-byte buffer. Once it is full, read is asked for 0 bytes,
			// returns 0 and the loop stops, so only the first 100,000 bytes of a larger resource
			// are encoded.
			while ( (nbytes = in.read(buffer, totalBytes, buffer.length - totalBytes)) > 0 )
				totalBytes += nbytes;

			byteArray = Arrays.copyOf(buffer, totalBytes);
			result = Base64.encodeBytes(byteArray);
		}
		else {
			PortfolioLog.debug("unable to locate the file: " + fileName);
		}

		return result;
	}

	private static class NetPublishSiteEntry
	{
		public NetPublishSite site;

		public NetPublishSiteEntry(NetPublishSite site)
		{
			this.site = site;
		}
	}

	// maps url names to site entries
	private Map<String, NetPublishSiteEntry> sites = null;

	private SiteManager()
	{}

	private static SiteManager inst = new SiteManager();

	public static SiteManager instance()
	{
		return inst;
	}

	public static boolean shouldShutdown = false;

	private static Thread managerThread = new Thread("Site Manager Thread")
			{
				public void run()
				{
					// see if license state has changed in the last minute
					boolean isLicensed = false;
					try
					{
						isLicensed = ProductImplLookup.getLicenseManagerIF().isLicensed(ProductId.NetPublish);
					}
					catch(SerialNumberException e1)
					{
						e1.printStackTrace();
					}
					// Starting with wasLicensed equal to isLicensed means the first pass never
					// sees a license change.
					boolean wasLicensed = isLicensed;

					while(!shouldShutdown)
					{
						try
						{
							// Each pass runs once a minute (60,000 ms). shutdown() interrupts this
							// sleep, and an interrupt that arrives outside the sleep makes the
							// next sleep throw at once.
							Thread.sleep(1 * 60 * 1000); // sleep
							try
							{
								isLicensed = ProductImplLookup.getLicenseManagerIF().isLicensed(ProductId.NetPublish);
							}
							catch(SerialNumberException e1)
							{
								e1.printStackTrace();
							}
							boolean licenseStateChanged = isLicensed != wasLicensed;

							// Actions are collected first and applied after the loop, because
							// deleteSite removes entries from the sites map and would break the
							// entrySet iteration if called inside it.
							List<NetPublishSite> sitesToDeleteFromNetPublishServer = new ArrayList<NetPublishSite>();
							List<NetPublishSite> sitesToDeletePermanently = new ArrayList<NetPublishSite>();
							List<NetPublishSite> sitesToAddToNetPublishServer = new ArrayList<NetPublishSite>();
							List<NetPublishSite> sitesToMaintain = new ArrayList<NetPublishSite>();

							// add non-expired sites and remove expired ones
							synchronized (SiteManager.instance())
							{
								for (Map.Entry<String, NetPublishSiteEntry> entry : SiteManager.instance().sites.entrySet())
								{
									NetPublishSite site = entry.getValue().site;

									// Only the exact string "true" marks a preview. A site
									// matching several branches goes only to the first, so expired
									// previews are never merely soft-deleted.
									if(site.expired() && Boolean.TRUE.toString().equals(site.getSiteProperties().get("isPreview")))
									{
										sitesToDeletePermanently.add(site);
									}
									else if((site.expired() && !site.getIsSoftDeleted()) || (licenseStateChanged && !isLicensed))
									{
										// The soft-delete flag is set only after the server delete
										// succeeds, so an expired site whose delete failed is
										// tried again on the next pass. A delete caused only by
										// losing the license is not retried, because wasLicensed
										// is updated below and the change is not seen again.
										sitesToDeleteFromNetPublishServer.add(site);
									}
									else if(site.available() && licenseStateChanged && isLicensed)
									{
										sitesToAddToNetPublishServer.add(site);
									}
									else
									{
										sitesToMaintain.add(site);
									}
								}

								wasLicensed = isLicensed;

								// now apply the various actions
								for(NetPublishSite site : sitesToDeleteFromNetPublishServer)
								{
									try
									{
										NetPublishServer.instance().deleteSite(site.getUrlName());
										site.setIsSoftDeleted(true);
									}
									catch(Exception e)
									{
										// failed to delete on the server; log and go on with the next site
										PortfolioLog.debug("unable to delete site " + site.getUrlName(), e);
									}
								}

								for(NetPublishSite site : sitesToAddToNetPublishServer)
								{
									try
									{
										NetPublishServer.instance().createSite(site);
										site.setIsSoftDeleted(false);
									}
									catch(Exception e)
									{
										// failed to create; log and go on with the next site
										PortfolioLog.debug("unable to add site " + site.getUrlName(), e);
									}
								}

								//Clean up expired ES usage data if required.
								for(NetPublishSite site : sitesToMaintain){
									removeExpiredUsageData(site);
								}
							} // end synchronized section

							// perform actions that require access to the database NOT in a
							// synchronized section (to avoid deadlocks with running requests)
							for(NetPublishSite site : sitesToDeletePermanently)
							{
								try
								{
									site.setEnabled(false); // disabled sites are deleted even if the server fails
									instance().deleteSite(site);
								}
								catch(Exception e)
								{
									PortfolioLog.error("unable to delete site from database");
								}
							}
						}
						catch(InterruptedException e)
						{
							break;
						}
					}
				}
			};

	public static void initialize()
	{
		try
		{
			instance().ensureSiteMap();
			// The map is loaded before the thread starts, because the thread reads sites directly
			// without calling ensureSiteMap. If loading throws, the thread is never started.
			managerThread.start();
		}
		catch(Exception e)
		{
			PortfolioLog.error("unable to initialize SiteManager", e);
		}
	}

	public static void shutdown()
	{
		shouldShutdown = true;
		managerThread.interrupt();
	}

	private synchronized String getUniqueUrlName(String baseName)
	{
		// iterate through increasing url names until
		// we find a name that is not in use
		int i = 1;
		String candidate = baseName;
		// Suffixes start at _2, because i is pre-incremented. For example, if "photos" is taken
		// the result is "photos_2", then "photos_3". Callers must hold the SiteManager lock so the
		// answer stays valid until the name is put in the map.
		while(sites.containsKey(candidate))
			candidate = baseName + "_" + ++i;

		return candidate;
	}

	public synchronized NetPublishSite createSite(NetPublishSite site, Map<String, Boolean> userAccessChanges) throws DamEspException
	{
		ensureSiteMap();
		checkAccessTypeForCreate(site);
		long internalCatalogId = TemporaryCacheManager.getCachedCatalogInfo(site.getCatalogId()).internalId;
		String siteUrlName = ImplementationUtils.humanReadableNameToUrlName(site.getSiteName());

		if(site.getUrlName() == null)
			site.setUrlName(getUniqueUrlName(siteUrlName));
		else if(sites.get(site.getUrlName()) != null)
			throw new DamEspException(FaultCode.DuplicateItem, "Site url name " + site.getUrlName() + " already exists.");

		try
		{
			// A new random session is issued on creation. getSite rejects any request whose
			// session differs from it.
			site.setSiteSession(UUID.randomUUID().toString());
			site.getSiteProperties().put("creationDate", DateUtils.dateToString(new Date(), false));

			if(site.getAssetQuery() == null)
				site.setAssetQuery(new AssetQuery());

			if(null == site.getSiteProperties().get("favicon"))
			{
				site.getSiteProperties().put("favicon", getDefaultFaviconBase64Encoded());
			}

			// ensure the retainReportData property defaults properly
			if( null == site.getSiteProperties().get("retainReportData") )
			{
				site.getSiteProperties().put("retainReportData", Boolean.TRUE.toString());
			}

			String siteId = new CreateSiteTransaction(internalCatalogId, site, userAccessChanges).execute();
			site.setSiteId(siteId);
		}
		catch(Exception e)
		{
			throw DamEspException.damEspExceptionForException(e);
		}

		// The map is updated only after the transaction succeeds, so a failed create leaves no
		// entry behind.
		sites.put(site.getUrlName(), new NetPublishSiteEntry(site));

		return site;
	}

	public synchronized void deleteSite(NetPublishSite site) throws DamEspException
	{
		ensureSiteMap();

		long internalSiteId = 0;

		try
		{
			// The site id must parse as a long, otherwise InvalidParameters is thrown before
			// anything is deleted.
			internalSiteId = Long.valueOf(site.getSiteId());
		}
		catch(Exception e)
		{
			throw new DamEspException(FaultCode.InvalidParameters, "bad site id: " + site.getSiteId(), e);
		}

		try
		{
			new DeleteSiteTransaction(internalSiteId).execute();
		}
		catch(Exception e)
		{
			throw DamEspException.damEspExceptionForException(e);
		}

		// Removed from the map only after the transaction succeeds.
		sites.remove(site.getUrlName());
	}

	public synchronized String updateSite(NetPublishSite site, Set<String> propertiesToRemove,
			Map<String, Boolean> userAccessChanges) throws DamEspException
	{
		ensureSiteMap();
		checkAccessTypeForUpdate(site);

		DB db = new DB();
		NetPublishSite existing = db.getSite(Long.valueOf(site.getSiteId()));
		if(existing == null)
			throw new DamEspException(FaultCode.ItemNotFound, "site id " + site.getSiteId() + " not found.");

		// verify that the id has not changed
		if(!existing.getSiteId().equals(site.getSiteId()))
		{
			throw new DamEspException(FaultCode.NotAllowed, "changing the site id is not allowed");
		}

		if(site.getSiteName() == null)
			site.setSiteName(existing.getSiteName());

		// handle default url name; if the name was provided, use it (but make sure it does not match
		// something other than the site (because it will be removed from the sites map.
		if(site.getUrlName() == null)
		{
			String siteUrlName = ImplementationUtils.humanReadableNameToUrlName(site.getSiteName());
			if(siteUrlName.equals(existing.getUrlName()))
				site.setUrlName(siteUrlName);
			else
				// site name has changed -- use the next site name
				site.setUrlName(getUniqueUrlName(siteUrlName));
		}

		if(site.getAssetQuery() == null)
			site.setAssetQuery(existing.getAssetQuery());

		// passwordUpdate is true when the client sends a password or the site leaves password
		// access. In either case the stored password is dropped from the merged properties.
		boolean passwordUpdate = site.getSiteProperties().containsKey("password");
		String existingAccessType = (String)(existing.getSiteProperties().get("accessType"));
		String newAccessType = (String)(site.getSiteProperties().get("accessType"));

		// Special-case code to detect when the site access type is changed from
		// password-protected to something else, so that the password can be removed
		// from the database
		if(AccessType.password.toString().equals(existingAccessType) &&
				!existingAccessType.equals(newAccessType) )
		{
			passwordUpdate = true;
		}

		// When staying on password access without a new password, the stored password must be
		// non-empty.
		if(AccessType.password.toString().equals(newAccessType) && !passwordUpdate)
		{
			String existingPassword = (String)(existing.getSiteProperties().get("password"));
			ImplementationUtils.checkNullOrEmptyParameter(existingPassword, "site.password");
		}

		// session may not be updated
		site.setSiteSession(existing.getSiteSession());

		// determine if the site has changed from available to non-available, which
		// means it must be deleted from the underlying server
		boolean isChangingAvailability = existing.available() != site.available();

		// detect if url name is changed: It must not be null and it must not be equal to
		// the existing url name
		String oldUrlName = null;
		if(site.getUrlName() != null && !site.getUrlName().equals(existing.getUrlName()))
		{
			// check to see if the url name already exists
			if(sites.get(site.getUrlName()) != null)
			{
				throw new DamEspException(FaultCode.DuplicateItem, "Site url name " + site.getUrlName() + " already exists.");
			}

			// it's a change, so we must delete the current site and create another (with the new
			// url name).
			oldUrlName = existing.getUrlName();
		}

		if(site.getAssetQuery() == null)
			site.setAssetQuery(existing.getAssetQuery());

		// combine site properties with existing -- this is necessary because not all properties are
		// browsable, so the client does not have a way of seeing all properties
		Map<String, String> existingProperties = existing.cloneSiteProperties();

		// remove properties that have been flagged for deletion
		if(propertiesToRemove != null)
		{
			for(String propName : propertiesToRemove)
				existingProperties.remove(propName);
		}

		// drop the existing password if it is being set or no longer applies; otherwise,
		// we will keep the original password ("password")
		if(passwordUpdate)
		{
			existingProperties.remove("password");
		}

		// take properties specified by client and replace the same properties in the
		// existing site properties
		existingProperties.putAll(site.getSiteProperties());
		site.getSiteProperties().putAll(existingProperties);

		try
		{
			new UpdateSiteTransaction(site, isChangingAvailability, oldUrlName, userAccessChanges).execute();
		}
		catch(Exception e)
		{
			throw DamEspException.damEspExceptionForException(e);
		}

		// Removing the old key before the put also covers an unchanged url name, since both use
		// the same key.
		sites.remove(existing.getUrlName());
		sites.put(site.getUrlName(), new NetPublishSiteEntry(site));

		return site.getUrlName();
	}

	public synchronized NetPublishSite getSite(String urlName, String session) throws DamEspException
	{
		ensureSiteMap();
		NetPublishSiteEntry entry = sites.get(urlName);
		if(entry == null)
			throw new DamEspException(FaultCode.ItemNotFound, "site " + urlName + " not found.");
		if(!session.equals(entry.site.getSiteSession()))
			throw new DamEspException(FaultCode.InvalidCredentials, "session id is invalid for site " + urlName + ".");

		return entry.site;
	}

	public String getSiteCatalogId(String siteId)
			throws DamEspException
	{
		// Try to get the site and pluck out the catalog Id
		NetPublishSite site = getSiteById(siteId);
		return (null == site) ? null : site.getCatalogId();
	}

	public synchronized NetPublishSite getSiteById(String siteId) throws DamEspException
	{
			ensureSiteMap();
			for ( Map.Entry<String, NetPublishSiteEntry> entry : sites.entrySet() )
			{
				// Linear scan over all sites. A null id always yields null.
				if ( null != siteId && siteId.equals(entry.getValue().site.getSiteId()) )
				{
					return entry.getValue().site;
				}
			}

		return null;
	}

	private synchronized boolean ensureSiteMap() throws DamEspException
	{
		boolean result = false;
		if(sites == null)
		{
			try
			{
				DB db = new DB();
				List<Long> ids = db.listSiteIds();
				// The map is assigned only after listSiteIds succeeds, so a failure there leaves
				// it null and the next call tries again. Returns true only for the call that
				// loaded it.
				sites = new HashMap<String, NetPublishSiteEntry>();
				result = true;
				for(Long id : ids)
				{
					NetPublishSite site = db.getSite(id);
					sites.put(site.getUrlName(), new NetPublishSiteEntry(site));
				}
			}
			finally
			{
				DB.clearHandle();
			}
		}

		return result;
	}

	private static void removeExpiredUsageData(NetPublishSite site){

		String reportDurationStr =(String) site.getSiteProperties().get("reportDuration");
		if(reportDurationStr != null) {
			try {
				Integer reportDuration = Integer.parseInt(reportDurationStr);

				// The long literals keep the product in long arithmetic. For example, 30 days
				// gives 2,592,000,000 ms, which is more than an int can hold.
				Long durMs= reportDuration*24L*60L*60L*1000L;
				Long today=new Date().getTime();
				Date limit = new Date(today-durMs);
				// The cutoff is formatted as ISO-8601 in GMT, so the offset is written as "Z". For
				// example: 2020-01-01T00:00:00Z.
				DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX");
				formatter.setTimeZone(TimeZone.getTimeZone("GMT"));
				String limitDate = formatter.format(limit);
				ElasticSearchServer.removeLogEvents(site.getSiteId(),limitDate);
			}
			catch (Exception e){
				PortfolioLog.error("Failed to remove expired Netpublish site data for site "+site.getSiteName());
			}
		}
	}

	private static class CreateSiteTransaction extends DB.Transaction<String>
	{
		long catalogId;
		NetPublishSite site;
		Map<String, Boolean> userAccessChanges;

		public CreateSiteTransaction(long catalogId, NetPublishSite site, Map<String, Boolean> userAccessChanges)
		{
			super(new DB());
			this.catalogId = catalogId;
			this.site = site;
			this.userAccessChanges = userAccessChanges;
		}

		@Override
		public String runDatabaseCommands() throws Exception {
			// Order matters: the database row supplies the id that enableSiteAccess needs. A
			// failure on the NetPublish server propagates out, so createSite never adds the site
			// to the map.
			String result = db.createSite(catalogId, site);

			// apply the requested user access changes to the new site
			enableSiteAccess(db, result, userAccessChanges);

			// create site on NetPublish server
			NetPublishServer.instance().createSite(site);

			return result;
		}
	}

	public static class DeleteSiteTransaction extends DB.Transaction<Void>
	{
		private long siteId;

		public DeleteSiteTransaction(long siteId)
		{
			super(new DB());
			this.siteId = siteId;
		}

		@Override
		public Void runDatabaseCommands() throws Exception
		{
			// The site is read before the row is deleted, because its url name is still needed to
			// delete it on the server.
			NetPublishSite site = db.getSite(siteId);
			db.deleteSite(siteId);

			try
			{
				// delete site on NetPublish server
				NetPublishServer.instance().deleteSite(site.getUrlName());
			}
			catch(Exception e)
			{
				if(site.getEnabled())
				{
					// an enabled site must also be removed from the server
					throw e;
				}
				else
				{
					// the site is disabled, so just report the error
					PortfolioLog.debug("unable to delete site on netpublish server", e);
				}
			}

			return null;
		}
	}

	public static class UpdateSiteTransaction extends DB.Transaction<Void>
	{
		private NetPublishSite site;
		private boolean isChangingEnabledStatus;
		private String oldUrlName;
		private Map<String, Boolean> userAccessChanges;

		public UpdateSiteTransaction(NetPublishSite site,
				boolean isChangingEnabledStatus,
				String oldUrlName,
				Map<String, Boolean> userAccessChanges)
		{
			super(new DB());
			this.site = site;
			this.isChangingEnabledStatus = isChangingEnabledStatus;
			this.oldUrlName = oldUrlName;
			this.userAccessChanges = userAccessChanges;
		}

		@Override
		public Void runDatabaseCommands() throws Exception
		{
			db.updateSite(site);

			// handle requested change of user access
			enableSiteAccess(db, site.getSiteId(), userAccessChanges);

			// send changes to NetPublish server
			if(isChangingEnabledStatus)
			{
				if(site.available())
					NetPublishServer.instance().createSite(site);
				else
					NetPublishServer.instance().deleteSite(oldUrlName == null ? site.getUrlName() : oldUrlName);
			}
			else
			{
				if(site.available())
				{
					// A rename of an available site is done as a delete and a create on the
					// server. An unavailable site with no availability change is not touched
					// there.
					if(oldUrlName != null)
					{
						NetPublishServer.instance().deleteSite(oldUrlName);
						NetPublishServer.instance().createSite(site);
					}
					else
					{
						NetPublishServer.instance().updateSite(site);
					}
				}
			}

			return null;
		}
	}

	/**
	 * Ensures that the password property is set only when necessary; removes it otherwise.
	 * NOTE: Currently only {@see AccessType.password} requires the password property,
	 * but when this changes, this logic could be made less verbose.
	 *
	 * @param site The site to verify.
	 * @throws DamEspException
	 */
	public void checkAccessTypeForCreate(NetPublishSite site) throws DamEspException
	{
		 checkAccessType(site, true);
	}
	public void checkAccessTypeForUpdate(NetPublishSite site) throws DamEspException
	{
		 checkAccessType(site, false);
	}
	private void checkAccessType(NetPublishSite site, boolean passwordRequired) throws DamEspException
	{
		// make sure there's an access type
		AccessType type=AccessType.fromString((String)site.getSiteProperties().get("accessType"));
		if(null == type)
		{
			type=AccessType.unprotected;
			site.getSiteProperties().put("accessType", type.toString());
		}

		// ensure that the password is set properly per access type
		if(AccessType.password == type)
		{
			String sitePassword = site.getSiteProperties().get("password");
			boolean containsPassword = site.getSiteProperties().containsKey("password");
			// Creation always needs a non-empty password. An update checks one only when it is
			// supplied, otherwise the stored one is kept.
			if( passwordRequired )
			{
				ImplementationUtils.checkNullOrEmptyParameter(sitePassword, "site.password");
			}
			else if ( containsPassword )
			{
				// password is not required; however if password exists, it should not be NULL or empty. 
				ImplementationUtils.checkNullOrEmptyParameter(sitePassword, "site.password");
			}
		}
		else
		{
			// purge the password (in case it was set previously)
			site.getSiteProperties().remove("password");
		}
	}

	private static void enableSiteAccess(DB db, String siteId, Map<String, Boolean> accessChanges) throws Exception
	{
		// A null or empty map is a no-op. Otherwise siteId must parse as a long.
		if(accessChanges == null || accessChanges.isEmpty())
			return;

		long internalSiteId = Long.valueOf(siteId);

		for(Map.Entry<String, Boolean> entry : accessChanges.entrySet())
		{
			db.enableSiteAccess(internalSiteId, entry.getKey(), entry.getValue());
		}
	}
}
