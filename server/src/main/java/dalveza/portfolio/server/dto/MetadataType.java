/*
 * Metadata families; in MetadataDefinition, only XMP gets tag checks and embedding.
 */
package dalveza.portfolio.server.dto;

public enum MetadataType implements java.io.Serializable
{
    XMP,
    EXIF,
    IPTC,
    MSOffice,
    Movie,
    Unknown
}
