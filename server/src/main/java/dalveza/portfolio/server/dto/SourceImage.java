/*
 * Selects the original or the preview image. fromString matches the exact constant name and
 * returns null for anything else, where valueOf would throw.
 */
package dalveza.portfolio.server.dto;

import java.util.HashMap;
import java.util.Map;

public enum SourceImage implements java.io.Serializable
{
	original,
	preview;

    private final static Map<String, SourceImage> nameToSource;

	static
    {
        nameToSource = new HashMap<String, SourceImage>();
        for (SourceImage source : SourceImage.values())
        {
            nameToSource.put(source.name(), source);
        }
    }

    public static SourceImage fromString(String name)
    {
        return(nameToSource.get(name));
    }
}
