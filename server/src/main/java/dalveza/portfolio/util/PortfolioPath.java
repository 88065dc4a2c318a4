/*
 * Classifies a path string by its leading characters as internal network, HFS, Windows drive, UNC,
 * Posix or Invalid, and gives each valid kind its separator. The constructor decides the kind and
 * normalizes the text: doubled separators make a path Invalid, and one trailing separator is
 * dropped. Every derived path (parent, volume, appended, converted) is built as a new string and
 * passed back through the constructor. An empty string stands for no result and reads as Invalid.
 * move relocates a file on disk and falls back to a copy when a plain rename fails.
 */
package dalveza.portfolio.util;

import dalveza.esp.util.FileUtils;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.FileTime;

public class PortfolioPath
{
	public enum PathType {Internal_Network, HFS, Windows, UNC, Posix, Invalid};
	
	public static final char kInternalPathSeparator = ':';
	public static final char kWindowsPathSeparator = '\\';
	public static final char kPosixPathSeparator = '/';
	
	/**
	 * Stays Invalid unless a constructor branch sets it; null and empty input never enter one.
	 */
	PortfolioPath.PathType type_ = PathType.Invalid;
	String path_;
	
	public PortfolioPath(String sPath)
	{
		path_ = (sPath == null) ? "" : sPath;
		
		if (path_.length() > 0)
		{
			if (path_.charAt(0) == kInternalPathSeparator)
			{
				// Needs "::", then a non-colon, then a later colon that is neither last nor
				// doubled: "::srv:vol" finds the colon at 5 and becomes Internal_Network, while
				// "::srv" and "::srv:" stay Invalid.
				if ((path_.length() >= 5) &&
					 (path_.charAt(1) == kInternalPathSeparator) &&
					 (path_.charAt(2) != kInternalPathSeparator))
				{
					int pos = path_.indexOf(kInternalPathSeparator, 3);
					if (	(pos != -1) &&
							(pos != (path_.length() - 1)) &&
							(path_.charAt(pos + 1) != kInternalPathSeparator))
					{
						type_ = PathType.Internal_Network;
					}
				}
			}
			else if (path_.charAt(0) == kWindowsPathSeparator)
			{
				// Two backslashes followed by a non-backslash, as in \\srv\vol; a single leading
				// backslash stays Invalid.
				if (	(path_.length() >= 3) &&
						(path_.charAt(1) == kWindowsPathSeparator) &
						(path_.charAt(2) != kWindowsPathSeparator))
				{
					type_ = PathType.UNC;
				}
			}
			else if (path_.charAt(0) == kPosixPathSeparator)
			{
				// Any leading slash counts, including "/" on its own.
				type_ = PathType.Posix;
			}
			else if (
						(path_.length() >= 3) &&
						(
								(	(path_.charAt(0) >= 'A') && 
									(path_.charAt(0) <= 'Z')
								) ||
								(	(path_.charAt(0) >= 'a') && 
									(path_.charAt(0) <= 'z')
								)
						) &&
						(path_.charAt(1) == ':') &&
						(path_.charAt(2) == kWindowsPathSeparator)
					)
			{
				// Needs a drive letter, a colon and a backslash; "C:" or "C:dir" fall through to
				// HFS.
				type_ = PathType.Windows;
			}
			else
			{
				// Everything else lands here, including a bare name with no separator at all.
				type_ = PathType.HFS;
			}
		}
		
		if (type_ != PathType.Invalid)
		{
			// Is it a valid path?
			// This currently checks double separators and trailing separator
			char sep = getSeparator();
			String consecutiveSeparators = new String(new char[]{sep, sep});
			
			// skip the first two characters for internal and UNC paths
			int offset = ((type_ == PathType.Internal_Network) || (type_ == PathType.UNC)) ? 2 : 0;

			// if there are two consecutive separators, it's invalid
			if (path_.indexOf(consecutiveSeparators, offset) != -1)
			{
				// For example "/a//b" becomes Invalid, and path_ keeps the text as given.
				type_ = PathType.Invalid;
			}
			
			// strip trailing separator if there is one
			if (type_ != PathType.Invalid)
			{
				// The length check keeps the Posix root "/". "/a/b/" becomes "/a/b", and a drive
				// root C:\ is stored as "C:" while keeping type Windows.
				if (path_.length() > 1)
				{
					if (path_.charAt(path_.length() - 1) == sep)
					{
						path_ = path_.substring(0, path_.length() - 1);
					}
				}
			}
		}
	}
	
	/**
	 * Compares normalized path strings only, so "/a/" equals "/a"; a null or non-PortfolioPath
	 * argument throws inside the try and yields false.
	 */
	public boolean equals(Object o)
	{
		boolean result = false;
		
		try
		{
			PortfolioPath path = (PortfolioPath)o;
			
			if (path.getPath() == null)
			{
				result = (getPath() == null);
			}
			else
			{
				result = path.getPath().equals(getPath());
			}
		}
		catch (Exception e)
		{
		}
		
		return result;
	}
	
	public int hashCode()
	{
		return (getPath() == null) ? 0 : getPath().hashCode();
	}
	
	public PathType getType()
	{
		return type_;
	}
	
	public char getSeparator()
	{
		// Invalid paths get the char 0.
		char result = 0;
		
		switch (type_)
		{
		case Internal_Network:
		case HFS:
			result = kInternalPathSeparator;
			break;
			
		case Windows:
		case UNC:
			result = kWindowsPathSeparator;
			break;
			
		case Posix:
			result = kPosixPathSeparator;
			break;
			
		case Invalid:
		default:
			result = 0;
			break;
		}
		
		return result;
	}
	
	public String getPath()
	{
		return path_;
	}

	public String toString()
	{
		return getPath();
	}

	public String getName()
	{
		String result = path_;
		
		// A single-character path such as "/" is its own name. Otherwise the name is the text
		// after the last separator: "/a/b.txt" gives "b.txt" and "Vol:dir:f" gives "f". A path
		// with no separator is returned whole.
		if (result.length() > 1)
		{
			char sep = getSeparator();
			int pos = result.lastIndexOf(sep);
			if (pos != -1)
			{
				result = result.substring(pos + 1);
			}
		}
		
		return result;
	}
	
	public String getExtension()
	{
		// everything after the last '.' in the name is the extension
		String name = getName();
		
		// "a.tar.gz" gives "gz", "name." gives "" and ".hidden" gives "hidden".
		int pos = name.lastIndexOf('.');
		if (pos >= 0)
		{
			return name.substring(pos + 1);
		}
		else
		{
			return "";
		}
	}
	
	public PortfolioPath replaceOrAddExtension(String newExtension)
	{
		// A path whose parent is Invalid, such as a bare HFS name, gets an empty, Invalid result.
		if (getParent().getType() == PathType.Invalid)
		{
			return new PortfolioPath("");
		}
		
		String ext = getExtension();
		String name = getName();
		
		if (ext.length() > 0)
		{
			// Keeps the dot, so "a.txt" becomes "a." and "a" gains one; "/d/a.txt" with "jpg" ends
			// as "/d/a.jpg".
			name = name.substring(0, name.length() - ext.length());
		}
		
		if (name.length() > 0)
		{
			if (name.charAt(name.length() - 1) != '.')
			{
				name = name + ".";
			}
		}
		
		PortfolioPath result = getParent();
		
		return result.append(name + newExtension);
	}
	
	public PortfolioPath getParent()
	{
		if (type_ == PathType.Invalid)
		{
			return new PortfolioPath("");
		}

		if (	(type_ == PathType.Posix) &&
				(path_.length() == 1))
		{
			return new PortfolioPath("");
		}
		
		// A drive root, stored as "C:", has no parent.
		if (	(type_ == PathType.Windows) &&
				(path_.length() <= 3))
		{
			return new PortfolioPath("");
		}

		char sep = getSeparator();
		int pos = path_.lastIndexOf(sep);
		if (pos == -1)
		{
			// For example HFS "Vol" has no parent, so the result is Invalid.
			return new PortfolioPath("");
		}
		else
		{
			int parentEnd = pos;
			
			// slash on posix parents of the root directory should stay
			// include the separator in the parent path
			if (	((path_.length() > 1) && (type_ == PathType.Posix)) ||
					((path_.length() > 3) && (type_ == PathType.Windows)))
			{
				parentEnd += 1;
			}
			
			return new PortfolioPath(path_.substring(0, parentEnd));
		}
	}

	public PortfolioPath append(String component)
	{
		String newPath = path_;
		char c = getSeparator();
		
		// remove the trailing slash if present.
		if ((newPath.length() > 0) && (newPath.indexOf(c) == (newPath.length() - 1)) )
		{
			newPath = newPath.substring(0, newPath.length() - 1);
		}

		// Make sure we add the separator between the parent path and new component
		// unless component starts with separator already
		if (component.indexOf(c) != 0)
		{
			newPath += c;
		}
		
		newPath += component;
		
		return new PortfolioPath(newPath);
	}

	public PortfolioPath appendSingleComponent(String component)
	{
		// Swaps in the other system's separator so the name stays one component: on Posix "a/b"
		// becomes "a:b", and on HFS and internal paths "a:b" becomes "a/b". Windows and UNC names
		// are left unchanged.
		if (type_ == PathType.Posix)
		{
			component = component.replace('/', ':');
		}
		else if ((type_ == PathType.HFS) || (type_ == PathType.Internal_Network))
		{
			component = component.replace(':', '/');
		}
		
		return append(component);
	}
	
	public PortfolioPath getVolume()
	{
		int pos = 0;
		char separator = getSeparator();
		String volumePath = "";

		switch (type_)
		{
		case Internal_Network:
			// "::srv:vol:dir" finds colons at 5 and 9 and yields "::srv:vol"; with no second
			// colon, the whole path is the volume.
			pos = path_.indexOf(separator, 2); // first separator
			if (pos != -1)
			{
				pos = path_.indexOf(separator, pos + 1); // second separator
				volumePath = path_;
				if (pos != -1)
				{
					volumePath = path_.substring(0, pos);
				}
			}
			break;
		case HFS:
			// Takes the text before the first colon, so "Vol:dir" gives "Vol".
			pos = path_.indexOf(separator); // first separator
			volumePath = path_;
			if (pos != -1)
			{
				volumePath = path_.substring(0, pos);
			}
			break;
		case Windows:
			// C:\x gives C:\, which the constructor stores as "C:".
			volumePath = path_.substring(0, 2) + '\\';
			break;
		case UNC:
	        if (path_.indexOf("\\\\") == 0)
	        {
	        	// Path:
	        	// \\server\volume\parent\source.ext
				pos =  path_.indexOf(separator, 2); // first separator (\)
				if (pos != -1)
				{
					pos = path_.indexOf(separator, pos + 1); // second separator (\)
					volumePath = path_;
					if (pos != -1)
					{
						volumePath = path_.substring(0, pos);
					}
				}
	        }
			break;
		case Posix:
	        // /volumes/server/volume/parent/source.ext
	        // /volume/parent/source.ext
	        String kVolumeRoot = "/volumes/";
	        // The prefix test ignores case, but the result keeps the original case.
	        // "/Volumes/Data/x" gives "/Volumes/Data", and "/Volumes/Data" is its own volume.
	        // Every other Posix path, including "/Volumes" alone, gives "/".
	        String lcPath = path_.toLowerCase();
			volumePath = "/";
	        if (lcPath.indexOf(kVolumeRoot) == 0)
	        {
				pos =  path_.indexOf(separator, kVolumeRoot.length()); // first separator (/)
				if (pos != -1)
				{
					volumePath = path_.substring(0, pos);
				} 
				else
				{
					if (path_.length() > kVolumeRoot.length())
					{
						volumePath = path_;
					}
				}
	       }
	       break;
		default:
			break;
		}
		
		return new PortfolioPath(volumePath);
	}

	public String getServer()
	{
		// Null for other types and for paths of three characters or fewer; \\srv\vol gives "srv",
		// and "::srv:vol" gives "srv".
		String result = null;
		
		if (	(	getType() == PathType.Internal_Network || 
					getType() == PathType.UNC) && 
				(path_.length() > 3))
		{
			result = path_.substring(2);
			int pos = result.indexOf(getSeparator());
			if (pos >= 0)
			{
				result = result.substring(0, pos);
			}
		}
		
		return result;
	}
	
	public PortfolioPath uncToInternalNetwork()
	{
		if(getType() != PortfolioPath.PathType.UNC) return new PortfolioPath("");
		
		StringBuilder sb = new StringBuilder();
		// Swaps backslash and colon both ways, so \\srv\vol becomes "::srv:vol" and a colon inside
		// a name turns into a backslash instead of splitting it.
		for(int i=0; i<path_.length(); i++)
		{
			char c = path_.charAt(i);
			if(c == '\\') c = ':';
			else if(c == ':') c = '\\';
			sb.append(c);
		}
		return new PortfolioPath(sb.toString());
	}
	
	public static boolean isValid(String strPath) {
		PortfolioPath portPath = new PortfolioPath(strPath);
		return portPath.getType() != PathType.Invalid;
	}
	/**
	 * Returns the last component via getName, not the directory: "/a/b" gives "b"; an invalid path
	 * throws.
	 */
	public static String dirName(String path)
	{
		PortfolioPath portPath = new PortfolioPath(path);
		if (portPath.getType() == PathType.Invalid)
		{
			throw new IllegalArgumentException(path + " is not a valid portfolio path.");
		}
		return portPath.getName();
	}
	public static String parentPath(String path)
	{
		PortfolioPath portPath = new PortfolioPath(path);
		if (portPath.getType() == PathType.Invalid)
		{
			throw new IllegalArgumentException(path + " is not a valid portfolio path.");
		}
		// Null when there is no parent, as for "/" or "Vol".
		portPath = portPath.getParent();
		if (portPath.getType() == PathType.Invalid) {
			return null;
		}
		return portPath.path_;
	}
	
	// Returns true if this path contains inPath. 
	// Does NOT return true if this path and inPath are the same path
	public boolean isContainingFolderOf(String inPath) {

		// Check for parameters
		boolean result = false;
		if (inPath == null || getType() == PathType.Invalid)
		{
			return result;	
		}
		
		// Check for same path type
		PortfolioPath inPortfolioPath = new PortfolioPath(inPath);
		if (inPortfolioPath.getType() == getType())
		{
			// prepare a string containing current path
			String tmpPath = getPath().toLowerCase();
			char sep = getSeparator();
			// The added separator keeps "/a" from containing "/ab". "/a" with "/a/b" is true; with
			// "/a/" it is false, since that is not longer than "/a/".
			if (!tmpPath.endsWith(new String(new char[]{sep})))
			{
				tmpPath += sep;
			}		
			
			// does inPath start with current path and is longer?
			if (inPath.length() > tmpPath.length())
			{
				result = inPath.toLowerCase().startsWith(tmpPath);
			}
		}
		return result;
	}
	
	public static String relativePathHfsToPosix(String relativePath) {
		StringBuilder result = new StringBuilder();
		for(int i=0; i<relativePath.length(); i++)
		{
			char c = relativePath.charAt(i);
			// Swaps both ways, so "dir:a/b" becomes "dir/a:b".
			if(c == '/') c = ':';
			else if(c == ':') c = '/';
			result.append(c);
		}
		return result.toString();
	}

	public static String appendSeparator(String path, char c) {
		if (false == path.endsWith(new String(new char[]{c})))
		{
			path += c;
		}
		return path;
	}

    public static void move(PortfolioPath source, PortfolioPath destination) throws Exception
    {
        Path sourceFilePath = Paths.get(source.toString());
        Path destinationFilePath = Paths.get(destination.toString());
        // Rename is tried first. If it fails, the file is copied to a temporary name in the
        // destination's directory, its time is set and it is renamed into place. The source is
        // deleted only after that rename succeeds.
        if (!sourceFilePath.toFile().renameTo(destinationFilePath.toFile())) 
        {
            Path temporaryDestinationFilePath = destinationFilePath.getParent().resolve(FileUtils.makeTempFilename("."));            
            FileTime lastModifiedTime = Files.getLastModifiedTime(sourceFilePath);
            Path targetPath = Files.copy(sourceFilePath, temporaryDestinationFilePath, StandardCopyOption.COPY_ATTRIBUTES);
            // COPY_ATTRIBUTES copies only what the file stores support, so the source's
            // modification time is set explicitly.
            Files.setLastModifiedTime(targetPath, lastModifiedTime);
            if(!targetPath.toFile().renameTo(destinationFilePath.toFile()))
                throw new Exception("unable to rename '" + targetPath + "' to '" + destinationFilePath + "'");
            Files.delete(sourceFilePath);
        }
    }
}
