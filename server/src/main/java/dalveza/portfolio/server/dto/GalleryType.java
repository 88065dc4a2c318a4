/*
 * Enumerates the two gallery kinds, each with a numeric id and a text token, and looks a kind up
 * by number through a static map filled once at class load.
 */
package dalveza.portfolio.server.dto;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public enum GalleryType implements Serializable
{
  saved( 0, "TYPE_SAVED" ),
  smart( 1, "TYPE_SMART" );

  private int id;
  private String token; 
  private static Map<Integer, GalleryType> typeMap;
  static {
    // init the id-to-type mapping
    typeMap = new HashMap<>();
    typeMap.put( 0, saved);
    typeMap.put( 1, smart);
  }

  GalleryType ( int id, String token )
  {
    this.id = id;
    this.token = token;
  }

  /**
   * Returns null for any number not put in the map, so only 0 gives saved and 1 gives smart; for
   * example 2 or -1 yields null.
   */
  public static GalleryType typeForId( int id )
  {
    return typeMap.get(id);
  }

}
