package dalveza.portfolio.server.dto;

import dalveza.portfolio.util.DamEspException;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlElement;

/**
 * This class represents a Gallery data structure.
 */
public class Gallery implements Serializable
{
  private static final long serialVersionUID = -2892914679648786535L;

  /*
   * GALLERY_[??]_MAX_LENGTH - maximum length for gallery field '[??]'
   */
  private static final int GALLERY_NAME_MAX_LENGTH = 249;


  /**
   * The name must be non-empty and at most GALLERY_NAME_MAX_LENGTH characters for validate() to
   * pass.
   */
  protected String name;  // name of gallery
  protected GalleryType type;
  protected String owner;
  private String galleryId;
  private AssetQueryTerm savedFind;
  /**
   * Defaults to public, so a gallery built without setting an access type counts as public.
   */
  protected GalleryAccessType accessType = GalleryAccessType.publicAccess;
  
  public String getName()
  {
    return name;
  }

  public void setName(String name)
  {
    this.name = name;
  }

  /**
   * Get the GalleryType of this gallery
   * @return GalleryType
   */
  public GalleryType getType()
  {
    return type;
  }
  
  /**
   * Set the GalleryType of this gallery
   * @param type
   */
  public void setType(GalleryType type)
  {
    this.type = type;
  }
  
  /**
   * Get the Gallery owner
   */
  public String getOwner()
  {
    return owner;
  }

  /**
   * Set the Gallery owner
   */
  public void setOwner(String owner)
  {
    this.owner = owner;
  }


  /**
   * Get the access type of this Gallery
   * @return GalleryAccessType
   */
  public GalleryAccessType getAccessType()
  {
    return accessType;
  }

  /**
   * Set the access type of this Gallery
   * @param t
   */
  public void setAccessType(GalleryAccessType t)
  {
    this.accessType = t;
  }

  public boolean isPrivate()
  {
    return this.accessType == GalleryAccessType.privateAccess;
  }

  public boolean isPublic()
  {
    return this.accessType == GalleryAccessType.publicAccess;
  }

  public boolean isLocked()
  {
    return this.accessType == GalleryAccessType.lockedAccess;
  }
  
  /**
   * Gets gallery id
   * returns String
   */
  public String getGalleryId()
  {
    return galleryId;
  }

  /**
   * Sets gallery id
   */
  public void setGalleryId(String galleryId)
  {
    this.galleryId = galleryId;
  }
  
  /**
   * Gets saved find
   * returns AssetQueryTerm
   */
  @XmlElement( nillable = true, required = true )
  public AssetQueryTerm getSavedFind()
  {
    return savedFind;
  }

  /**
   * Sets saved find
   */
  public void setSavedFind(AssetQueryTerm savedFind)
  {
    this.savedFind = savedFind;
  }
  
  public static long convertIdToRid( String galleryId )
  {
    // Null, empty and non-numeric ids all map to 0, so a result of 0 can't be told apart from the
    // id "0". For example, "42" gives 42.
    if ( galleryId == null || galleryId.equals("") ) return 0;
    try {
      return Long.parseLong(galleryId);  
    }
    catch (NumberFormatException ex) {
      return 0;  
    }
  }
  
  public static String convertRidToId( long rid )
  {
    return Long.toString( rid );
  }
  
  /**
   * validate for update
   *
   * @param gallery
   * @throws DamEspException
   */
  public static void validateForUpdate( Gallery gallery )
  throws DamEspException
  {
    // Updates skip the owner check and only require a valid type and name.
    validate( gallery, false );  
  }

  /**
   * validate for insert
   *
   * @param gallery
   * @throws DamEspException
   */
  public static void validateForCreate( Gallery gallery )
  throws DamEspException
  {
    // Creation also requires a non-empty owner.
    validate( gallery, true );  
  }

  /**
   * Checks run in a fixed order: null gallery, then type, then owner, then name. Only the first
   * failure is reported.
   */
  private static void validate( Gallery gallery, boolean checkOwner )
  throws DamEspException
  {
    if ( null == gallery ) {
      throw new DamEspException(FaultCode.InvalidParameters, "gallery cannot be null");
    }

    // This relies on each GalleryType ordinal equalling its key in the type map. With saved=0 and
    // smart=1 the lookup always succeeds for a non-null type.
    if ( gallery.type == null || GalleryType.typeForId(gallery.type.ordinal()) == null ) {
      throw new DamEspException(FaultCode.InvalidParameters, "gallery must have a valid type");
    }
    if ( checkOwner ) {
      if ( null == gallery.getOwner() || "".equals(gallery.getOwner()) ) {
        throw new DamEspException(FaultCode.InvalidParameters, "gallery owner cannot be null");
      }  
    }


    String name = gallery.getName();
    if ( null == name || "".equals(name) ) {
      throw new DamEspException(FaultCode.InvalidParameters, "gallery name cannot be null");
    } else if ( GALLERY_NAME_MAX_LENGTH < name.length() ) {
      throw new DamEspException(FaultCode.InvalidParameters, "gallery name cannot be longer than " + GALLERY_NAME_MAX_LENGTH + " characters");  
    }

  }
}
