/*
 * Holds helpers for the deployer: EPrefToken names the preference keys for the server ports, and
 * unjar unpacks a jar archive into a folder.
 */
package dalveza.esp.deployer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

public class Utils
{
	public enum EPrefToken
	{
		/**
		 * Each constant carries its preference key, which toString returns, so a constant can be
		 * used wherever the key string is expected.
		 */
		espPortAdminWebApp("esp.port.admin-web-app"),
		espPortAdminWebAppSsl("esp.port.admin-web-app-ssl"),
		espPortJndi("esp.port.jndi"),
		espPortManagement("esp.port.cli.management"),
		espPortHttp("esp.port.http"),
		espPortHttps("esp.port.https"),
		espPortRemoting("esp.port.remoting");

		String token;
		private EPrefToken(String token)
		{
			this.token = token;
		}

		public String toString()
		{
			return token;
		}
	}

	public static void unjar( File sourceFile, File destinationFolder ) throws Exception
	{
		try(JarFile jar = new JarFile( sourceFile )) {
			Enumeration<JarEntry> enumEntries = jar.entries();
			String destinationPath = destinationFolder.getCanonicalPath();
			while( enumEntries.hasMoreElements() ) {
				JarEntry file = enumEntries.nextElement();
				File f = new File( destinationFolder.getAbsolutePath() + File.separator + file.getName() );
				String filePath = f.getCanonicalPath();
				// An entry whose canonical path falls outside the destination, such as ../x, stops
				// the unpack with an exception.
				if( !filePath.equals( destinationPath ) && !filePath.startsWith( destinationPath + File.separator ) ) {
					throw new Exception( "Archive entry is outside the target directory: " + file.getName() );
				}
				if( file.isDirectory() ) {
					f.mkdirs();
					continue;
				} else {
					f.getParentFile().mkdirs();
				}

				try(InputStream is = jar.getInputStream( file )) {
					try(FileOutputStream fos = new FileOutputStream( f )) {
						// Copies one byte per read while the stream reports bytes available;
						// try-with-resources closes both streams and the jar even on failure.
						while( is.available() > 0 ) {
							fos.write( is.read() );
						}
					}
				}
			}
		}
	}
}
