/*
 * Built once per run from the arguments: the constructor reads the XML configuration, turns its
 * elements into one commons-cli Options, parses the arguments and fills the map and the ordered
 * list. The dispatcher then reads toolName, options and given, and calls configResource again to
 * load the command catalog.
 */
package dalveza.esp.cli;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.chain.impl.ContextBase;
import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Chain context built from the command line. The options are single-dash words defined in the
 * XML resource named by the system property estensis.esp.cli.config-file: every "option" and
 * every "command" element is one option (attributes name, hasArg, description). Each option
 * given is put under its name, with its argument, or "true" for a flag.
 */
public class CommonsCLIContext extends ContextBase
{
	private static final long serialVersionUID = 1L;

	public static final String CONFIG_FILE_PROPERTY = "estensis.esp.cli.config-file";

	/**
	 * force tests only this key, so it is true when the configuration defines a force option and
	 * the command line gives it.
	 */
	public static final String FORCE_OPTION = "force";

	/** The tool's name from the config's root element, for the usage text. */
	String toolName;

	final Options options = new Options();

	/** The options given, in command-line order. */
	final List<String> given = new ArrayList<String>();

	public CommonsCLIContext( String[] args )
	{
		Document config = parseConfig();
		toolName = config.getDocumentElement().getAttribute( "name" );
		addOptions( config.getElementsByTagName( "option" ) );
		// Commands are options here too; the dispatcher later finds which given names are commands
		// through the catalog.
		addOptions( config.getElementsByTagName( "command" ) );

		try {
			CommandLine line = new DefaultParser().parse( options, args );
			for( Option o : line.getOptions() ) {
				given.add( o.getOpt() );
				// The key is the option's short name: a given -force is stored as force mapped to
				// the text true.
				put( o.getOpt(), o.hasArg() ? o.getValue() : "true" );
			}
		} catch( ParseException pe ) {
			// Nothing is given, so the dispatcher prints the usage.
			System.err.println( pe.getMessage() );
			given.clear();
			clear();
		}
	}

	public boolean force()
	{
		return containsKey( FORCE_OPTION );
	}

	static URL configResource()
	{
		String name = System.getProperty( CONFIG_FILE_PROPERTY );
		// A name starting with a slash, like the admin tool's, is looked up from the classpath
		// root; otherwise relative to this class's package.
		URL url = name == null ? null : CommonsCLIContext.class.getResource( name );
		if( url == null ) {
			throw new IllegalStateException( "CLI configuration not found: " + name );
		}
		return url;
	}

	private static Document parseConfig()
	{
		try {
			return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse( configResource().toString() );
		} catch( Exception e ) {
			// Any parser or I/O failure becomes unchecked, so the constructor declares no
			// exceptions.
			throw new IllegalStateException( "Cannot read the CLI configuration: " + e.getMessage(), e );
		}
	}

	private void addOptions( NodeList elements )
	{
		for( int i = 0; i < elements.getLength(); i++ ) {
			Element e = (Element) elements.item( i );
			// hasArg must be exactly the text true; a missing attribute or any other text gives an
			// option without argument.
			options.addOption( new Option( e.getAttribute( "name" ),
				"true".equals( e.getAttribute( "hasArg" ) ), e.getAttribute( "description" ) ) );
		}
	}
}
