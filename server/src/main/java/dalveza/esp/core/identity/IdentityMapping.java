/*
 * Holds one identity-service mapping: the uuid of the identity service, the guid of the target
 * group, and a set of entries that each name a directory source. The copy constructor rebuilds the
 * entry set from fresh entry copies. setEntries adopts a caller's collection and points every
 * entry back at this mapping. toString renders the mapping and its entries as XML-like text.
 */
package dalveza.esp.core.identity;

import dalveza.esp.dto.DTO;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;

public class IdentityMapping extends DTO
{
	private static final long serialVersionUID = 1L;
	
	// Pseudo workgroup GUIDs: "All Workgroups" and "Import Only".
	public static String kAllWorkgroupsWorkgroupGuid= "9ED0794C-5DA9-4dd4-8D9C-7BF6D954E8B0";
	public static String kImportOnlyWorkgroupGuid= "8B63F84B-5139-4a33-841B-5CAA6052743E";
	
	/**
	 * Checks if the passed string (containing a guid for a workgroup) is 
	 * either the All Workgroups or Import Only guid.
	 *  
	 * @param wgGuid guid for the workgroup to check.
	 * @return true if the guid is one of the pseudo workgroup guids.
	 */
	public static boolean isPseudoWorkgroup(String wgGuid){
		// Calling equals on the constants lets a null wgGuid return false instead of throwing.
		return kAllWorkgroupsWorkgroupGuid.equals(wgGuid) || kImportOnlyWorkgroupGuid.equals(wgGuid);
	}	

	
    String uuid;
    String targetGroupGuid;
    String identityServiceUuid;
    /**
     * A HashSet, so entries that are equal under IdentityMappingEntry.equals and hashCode are kept
     * once and iteration order is not fixed; no shown code sets this field to null.
     */
    Collection<IdentityMappingEntry> entries = new HashSet<IdentityMappingEntry>();
    
    public IdentityMapping()
    {
    }
    public IdentityMapping( IdentityMapping that )
    {
        super( that );
    	
        this.uuid = that.getUuid();
        this.targetGroupGuid = that.getTargetGroupGuid();
        this.identityServiceUuid = that.getIdentityServiceUuid();
        
        Collection<IdentityMappingEntry> thatEntries = that.getEntries();
        if( thatEntries != null )
        {
            for( IdentityMappingEntry entry : thatEntries )
            {
                // Each copy keeps the mapping reference of its source entry, since setMapping is
                // not called here.
                entries.add( new IdentityMappingEntry( entry ) );
            }
        }
    }

    public String getUuid()
    {
        return uuid;
    }
    public void setUuid( String uuid )
    {
        this.uuid = uuid;
    }

	public String getTargetGroupGuid()
    {
        return targetGroupGuid;
    }
    public void setTargetGroupGuid( String targetGroupGuid )
    {
        this.targetGroupGuid = targetGroupGuid;
    }

    public String getIdentityServiceUuid()
    {
        return identityServiceUuid;
    }
    public void setIdentityServiceUuid( String identityServiceUuid )
    {
        this.identityServiceUuid = identityServiceUuid;
    }

    public Collection<IdentityMappingEntry> getEntries()
    {
        return entries;
    }
    public List<IdentityMappingEntry> getEntriesAsList( )
    {
    	List<IdentityMappingEntry> list= new ArrayList<IdentityMappingEntry>( );
    	// The new list follows the iteration order of the collection, so callers that need a
    	// stable order have to sort it, for example with the entries' compareTo.
    	list.addAll( getEntries( ) );
        return list;
    }
    public void setEntries( Collection<IdentityMappingEntry> entries )
    {
        if( entries != null )
        {
            for( IdentityMappingEntry entry : entries )
            {
                entry.setMapping( this );
            }
            // The caller's collection is adopted as is, so later changes to it show through this
            // mapping, and the HashSet de-duplication no longer applies.
            this.entries= entries;
        }
        else{
        	// Null empties the current collection instead of storing null, which keeps getEntries
        	// non-null.
        	this.entries.clear( );
        }
    }

    

 @Override
 public String toString( )
 {
  StringBuffer buf = new StringBuffer();
  
  buf.append("<identityMapping\n");
  buf.append( "  targetGroupGuid=\""  + targetGroupGuid   + "\"\n" );
  buf.append( "  identityServiceUuid=\""  + identityServiceUuid   + "\">\n" );
  if( entries != null )
  {
   for( IdentityMappingEntry entry : entries  )
   {
    buf.append( "    <entry\n" );
    buf.append( "       sourceDN=\""             + entry.sourceDN                 + "\"\n" );
    // Requires a non-null sourceType on every entry, since toString is called on it; uuid and
    // mappingOrder are not rendered.
    buf.append( "       sourceType=\""           + entry.sourceType.toString()    + "\"\n" );
    if ( entry.roleOverrideGuid !=null ){
     buf.append( "       roleOverrideGuid=\""     + entry.roleOverrideGuid    + "\"\n" );
    }
    buf.append( "     />\n" );
   }
  }
  return buf.toString( );
 }
}
