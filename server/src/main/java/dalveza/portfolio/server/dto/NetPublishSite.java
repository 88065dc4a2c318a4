/*
 * Models one published site for a catalog: its ids and names, URLs, session, asset query,
 * soft-delete and enabled flags, and a free-form string property map. Availability comes from the
 * map: expired parses the siteExpirationDate entry, and available also needs the enabled flag. The
 * static tables list the recognised properties with their type and default. The updatable ones sit
 * in an array, and every known one sits in a map keyed by name.
 */
package dalveza.portfolio.server.dto;

import dalveza.portfolio.server.service.rest.v1.RestConstants;
import dalveza.portfolio.util.DateUtils;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class NetPublishSite
{
    public NetPublishSite()
    {
    }

    private String catalogId;
    private String siteName;
    private String siteId;
    private String urlName;
    private String previewUrl;

    public String getCatalogId()
    {
        return catalogId;
    }

    public void setCatalogId(String id)
    {
        catalogId = id;
    }

    public String getSiteName()
    {
        return siteName;
    }

    public void setSiteName(String name)
    {
        siteName = name;
    }

    public String getSiteId()
    {
        return siteId;
    }

    public void setSiteId(String id)
    {
        siteId = id;
    }

    public String getUrlName()
    {
        return urlName;
    }

    public void setUrlName(String url)
    {
        urlName = url;
    }

    public String getPreviewUrl()
    {
        return previewUrl;
    }

    public void setPreviewUrl(String url)
    {
        previewUrl = url;
    }

    /**
     * Defaults to false and is separate from enabled; expired and available do not read it.
     */
    private boolean isSoftDeleted = false;

    public boolean getIsSoftDeleted()
    {
        return isSoftDeleted;
    }

    public void setIsSoftDeleted(boolean val)
    {
        isSoftDeleted = val;
    }

    private String siteSession;

    public String getSiteSession()
    {
        return siteSession;
    }

    public void setSiteSession(String sessionId)
    {
        siteSession = sessionId;
    }

    private AssetQuery assetQuery;

    public AssetQuery getAssetQuery()
    {
        return assetQuery;
    }

    public void setAssetQuery(AssetQuery query)
    {
        assetQuery = query;
    }

    /**
     * The known names and their types are listed in knownSiteProperties, but the map itself
     * accepts any string key.
     */
    private Map<String, String> siteProperties = new HashMap<String, String>();

    /**
     * Returns the live map without locking. Writes made through it are ordered with
     * cloneSiteProperties and expired only if the writer also synchronizes on this site.
     */
    public Map<String, String> getSiteProperties()
    {
	    return siteProperties;
    }

    /**
     * return site properties as they exist at this time.
     * @return site properties
     */
    public synchronized Map<String, String> cloneSiteProperties()
    {
        // The copy is taken while holding the instance lock. Keys and values are Strings, so later
        // changes to the live map do not show in the result.
        Map<String, String> result  = new HashMap<String, String>();

        result.putAll(siteProperties);

        return result;
    }

    /**
     * A null input, or a string that DateUtils.stringToDate2 turns into null, counts as not
     * expired. Otherwise the result is true only once the current time is strictly after the
     * parsed date.
     */
    public static boolean staticExpired(String sExpirationDate)
    {
        boolean result = false;

        if (null != sExpirationDate)
        {
            Date expirationDate = DateUtils.stringToDate2(sExpirationDate);
            if (null != expirationDate && new Date().after(expirationDate))
            {
                result = true;
            }
        }

        return result;
    }

    public boolean expired()
    {
        String sExpirationDate = null;
	    // Only the map read is locked; parsing and the clock comparison run after the lock is
	    // released.
	    synchronized(this)
	    {
            sExpirationDate = siteProperties.get("siteExpirationDate");
	    }

        return staticExpired(sExpirationDate);
    }

    /**
     * A disabled site is unavailable even before its expiration date, and an expired one is
     * unavailable even when enabled.
     */
    public boolean available()
    {
        return !expired() && this.getEnabled();
    }

    /**
     * Sites start enabled, so until this is cleared available depends only on expiry.
     */
    private boolean enabled = true;

    public boolean getEnabled()
    {
        return enabled;
    }

    public void setEnabled(boolean enabled)
    {
        this.enabled = enabled;
    }

    /**
     * Describes one known property: its name, its value type, and a default held as a string, such
     * as "false" for boolean flags. A null default means there is none.
     */
    public static class Property
    {
        public static enum Type
            {
                typeBoolean,
                typeString,
                typeNumber,
                typeObject,
                typeArray
            }

        public String name;
        public Property.Type type;
        public String defaultValue;

        public Property(String name, Property.Type type, String defaultValue)
        {
            this.name = name;
            this.type = type;
            this.defaultValue = defaultValue;
        }
    }

    /**
     * Lists the updatable property names. Each entry is also copied into knownSiteProperties when
     * the class loads.
     */
    public final static Property[] knownUpdatableSiteProperties = new Property[]
        {
         new Property("accountRequests",      Property.Type.typeBoolean, Boolean.FALSE.toString()),
         new Property("accountRequestForm",   Property.Type.typeObject,  null),
         new Property("accessType",           Property.Type.typeString,  null),
         new Property("adminEmail",           Property.Type.typeString,  null),
         new Property("siteExpirationDate",   Property.Type.typeString,  null),
         new Property("password",             Property.Type.typeString,  null),
         new Property("allowDownloads",       Property.Type.typeBoolean, Boolean.FALSE.toString()),
         new Property("allowedDownloadType",  Property.Type.typeString,  RestConstants.allowedDownloadType.jpegOnly.toString()),
         new Property("bannerImage",          Property.Type.typeString,  null),
         new Property("bannerImageFilename",  Property.Type.typeString,  null),
         new Property("bannerImageLink",      Property.Type.typeString,  null),
         new Property("favicon",              Property.Type.typeString,  null),
         new Property("faviconFilename",      Property.Type.typeString,  null),
         new Property("watermark",            Property.Type.typeObject,  null),
         new Property("detailsMetadata",      Property.Type.typeArray,   null),
         new Property("defaultSortField",     Property.Type.typeString,  null),
         new Property("allowAdvancedSearch",  Property.Type.typeBoolean, Boolean.FALSE.toString()),
         new Property("advancedSearchFields", Property.Type.typeArray,   null),
         new Property("feedback",             Property.Type.typeBoolean, Boolean.FALSE.toString()),
         new Property("feedbackEmail",        Property.Type.typeString,  null),
         new Property("shareLinks",           Property.Type.typeBoolean, Boolean.FALSE.toString()),
         new Property("sortOrder",            Property.Type.typeString,  RestConstants.SortOrder.ascending.toString()),
         new Property("isPreview",            Property.Type.typeBoolean, Boolean.FALSE.toString()),
         new Property("retainReportData",     Property.Type.typeBoolean, Boolean.TRUE.toString()),
         new Property("reportDuration",       Property.Type.typeNumber,  null)
        };

    public final static Map<String, Property> knownSiteProperties = new HashMap<String, Property>();
    /**
     * Runs after the array initializer, so every updatable entry is present. The 25 array names
     * are distinct, so none overwrites another.
     */
    static
    {
        for (Property prop : knownUpdatableSiteProperties)
        {
            knownSiteProperties.put(prop.name, prop);
        }
        Property prop = null;

        // Three more names join the map but not the updatable array, which brings the map to 28
        // properties.
        prop = new Property("expired",         Property.Type.typeBoolean, Boolean.FALSE.toString());
        knownSiteProperties.put(prop.name, prop);
        prop = new Property("creationDate",    Property.Type.typeString,  null);
        knownSiteProperties.put(prop.name, prop);
        prop = new Property("lastVisitedDate", Property.Type.typeString,  null);
        knownSiteProperties.put(prop.name, prop);
    }
}
