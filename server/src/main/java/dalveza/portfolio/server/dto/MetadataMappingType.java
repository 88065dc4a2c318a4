package dalveza.portfolio.server.dto;

/**
 * makeKey uses these constant names, so renaming one changes existing keys.
 */
public enum MetadataMappingType implements java.io.Serializable
{
    extract, // Read from source
    embed    // Write to source
}
