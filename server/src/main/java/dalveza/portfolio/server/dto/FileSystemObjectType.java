/*
 * Tells whether a file system entry is a directory, a file or unknown.
 */
package dalveza.portfolio.server.dto;

import java.io.Serializable;

public enum FileSystemObjectType implements Serializable
{
	unknown,
	directory,
	file
}
