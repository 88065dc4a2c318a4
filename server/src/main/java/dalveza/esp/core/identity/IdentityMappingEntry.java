/*
 * Describes one source of an identity mapping: a directory DN, a source type code from the
 * constants below, an optional role override guid and a mapping order. Equality and hashing use
 * those four fields and treat a null string like an empty one and a null number like zero. The
 * back-reference to the owning mapping is left out of both, and out of serialization. compareTo
 * puts user entries first, then orders by mappingOrder and then by DN.
 */
package dalveza.esp.core.identity;

import dalveza.esp.dto.DTO;

import javax.xml.bind.annotation.XmlTransient;

public class IdentityMappingEntry extends DTO implements Comparable<Object>
{    
	private static final long serialVersionUID = 1L;
	
    /**
     * Codes stored in sourceType; an unset entry starts at SOURCE_TYPE_UNKNOWN.
     */
    public static final int SOURCE_TYPE_UNKNOWN         = 0;
    public static final int SOURCE_TYPE_OU              = 1;
    public static final int SOURCE_TYPE_GROUP           = 2;
    public static final int SOURCE_TYPE_USER            = 3;
    public static final int SOURCE_TYPE_USER_EXCLUSION  = 4;

    String         sourceDN;
    Integer        sourceType= 0;
    String  		 roleOverrideGuid; 
    Integer		 mappingOrder = 0;
    
    private transient IdentityMapping mapping;
    
    public IdentityMappingEntry( )
    {
    }
    public IdentityMappingEntry( IdentityMappingEntry that )
    {
        super( that );

        this.sourceDN = that.getSourceDN();
        this.sourceType = that.getSourceType();
        this.roleOverrideGuid= that.getRoleOverrideGuid();
        this.mappingOrder = that.getMappingOrder();
        
        // Shares the owning mapping rather than copying it.
        this.mapping = that.getMapping();
    }

    public String getSourceDN()
    {
        return sourceDN;
    }
    public void setSourceDN( String sourceDN )
    {
        this.sourceDN = sourceDN;
    }
    
    public Integer getSourceType()
    {
        return sourceType;
    }
    public void setSourceType( Integer sourceType )
    {
        this.sourceType = sourceType;
    }
    public Integer getMappingOrder() {
		return mappingOrder;
	}
	public void setMappingOrder(Integer mappingOrder) {
		this.mappingOrder = mappingOrder;
	}
    public String getRoleOverrideGuid() 
    {
		return roleOverrideGuid;
	}
	public void setRoleOverrideGuid(String roleOverrideGuid) 
	{
		if ( roleOverrideGuid != null ){
			// Stored trimmed, so " x " and "x" give equal entries; null is kept as null.
			this.roleOverrideGuid = roleOverrideGuid.trim();
		}
		else
			this.roleOverrideGuid = roleOverrideGuid;
	}
	@XmlTransient
    public IdentityMapping getMapping()
    {
        return mapping;
    }
    public void setMapping( IdentityMapping mapping )
    {
        this.mapping = mapping;
    }

    @Override
    public boolean equals( Object obj )
    {
        // Any argument that is not an IdentityMappingEntry raises ClassCastException; null reaches
        // the typed overload and gives false.
        return equals( (IdentityMappingEntry)obj );
    }

    /**
     * Consistent with equals: a null String hashes like "" and a null Integer hashes like 0.
     */
    @Override
    public int hashCode( )
    {
        int result= ( sourceDN == null ) ? 0 : sourceDN.hashCode( );
        result= 31 * result + ( ( sourceType == null ) ? 0 : sourceType.intValue( ) );
        result= 31 * result + ( ( roleOverrideGuid == null ) ? 0 : roleOverrideGuid.hashCode( ) );
        result= 31 * result + ( ( mappingOrder == null ) ? 0 : mappingOrder.intValue( ) );
        return result;
    }

    /**
     * Compares sourceDN, sourceType, roleOverrideGuid and mappingOrder in that order and returns
     * false at the first mismatch. A null field here matches null, empty or zero on the other
     * side, while a non-null field needs an equal non-null value there.
     */
    public boolean equals( IdentityMappingEntry other )
    {
    	boolean match= true;
    	if( match )
    	{
    		if( other == null )
    		{
    			match= false;
    		}
    		else
    		{
    			if( sourceDN == null )
    			{
    				if( other.getSourceDN( ) != null && 0 != other.getSourceDN( ).length( ) )
    					match= false;
    			}
    			else
    			{
    				match= ( other.getSourceDN( ) != null && sourceDN.equals( other.getSourceDN( ) ) );
    			}
    			if( !match )
    				return match;
    			
    			if( sourceType == null )
    			{
    				if( other.getSourceType( ) != null && 0 != ( other.getSourceType( ).intValue( ) ) )
    					match= false;
    			}
    			else
    			{
    				match= ( other.getSourceType( ) != null && ( sourceType.equals( other.getSourceType( ) ) ) );
    			}
    			if( !match )
    				return match;
    			
    			if( roleOverrideGuid == null )
    			{
    				if( other.getRoleOverrideGuid( ) != null && 0 != other.getRoleOverrideGuid( ).length( ) )
    					match= false;
    			}
    			else
    			{
    				match= (other.getRoleOverrideGuid( ) != null && roleOverrideGuid.equals( other.getRoleOverrideGuid( ) ));
    			}
    			if( !match )
    				return match;
    			
    			if( mappingOrder == null )
    			{
    				if( other.getMappingOrder( ) != null && 0 != other.getMappingOrder( ).intValue( ) ) 
    					match= false;
    				
    			}
    			else
    			{
    				match= ( other.getMappingOrder( )!= null && (mappingOrder.equals( other.getMappingOrder( )) ));
    			}
    		}
    	}
    	return match;
    }

    @Override
    public int compareTo( Object o )
    {
      IdentityMappingEntry other= (IdentityMappingEntry)o;
      
      int comparison = 0;
      
    // Entries that are equal under equals compare as 0, matching equals.
    if( ! equals(other) )
    {
        // User entries sort before all other source types.
        if( (sourceType != null) && (sourceType != other.getSourceType( )) )
        {
            // Example: a user entry (type 3) against a group entry (type 2) returns -1, and the
            // reverse returns 1. Two different non-user types fall through to the order check.
            if( SOURCE_TYPE_USER == sourceType )
            {
            	comparison= -1;
            	return comparison;
            }
            else if( SOURCE_TYPE_USER == other.getSourceType( ) )
            {
            	comparison= 1;
            	return comparison;
            }
        }
        // With orders 2 and 5 this gives -1. When this order is null or both orders match, the DNs
        // decide by String.compareTo, which needs a non-null sourceDN here.
        if( (mappingOrder != null) && !mappingOrder.equals( other.getMappingOrder( ) ) )
        {
        	if( mappingOrder < other.getMappingOrder( ) )
        		comparison= -1;
        	else
        		comparison= 1;
        }
        else
        {
    		comparison= ( sourceDN.compareTo( other.getSourceDN( ) ) );
        }
    }
    return comparison;
    }
}
