/*
 * Lists the three access levels a gallery can carry: public, private and locked.
 */
package dalveza.portfolio.server.dto;

import java.io.Serializable;

public enum GalleryAccessType implements Serializable
{
  publicAccess,
  privateAccess,
  lockedAccess
}
