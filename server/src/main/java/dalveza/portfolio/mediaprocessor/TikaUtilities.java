/*
 * Scans a document once and returns its facts as a string map. PDFs yield dimensions, page count,
 * dominant colorspace, XMP and text; other files yield every Tika metadata field and their text.
 * getDocumentInfo picks the route by file extension: .pdf and .ai go through PDFBox via openPdf,
 * and everything else goes through Tika's auto-detecting parser. The kInfo_ constants are the map
 * keys that callers such as TikaFacility read back. Exceptions are logged, not thrown, and the map
 * always carries a page count, 1 when none was found.
 */
package dalveza.portfolio.mediaprocessor;

import dalveza.portfolio.domain.DamConstants;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import org.apache.log4j.Logger;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentCatalog;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDMetadata;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.graphics.color.PDColorSpace;
import org.apache.pdfbox.util.PDFTextStripper;
import org.apache.tika.io.TikaInputStream;
import org.apache.tika.metadata.Metadata;
import org.apache.tika.metadata.Office;
import org.apache.tika.parser.AutoDetectParser;
import org.apache.tika.parser.ParseContext;
import org.apache.tika.parser.Parser;
import org.apache.tika.sax.BodyContentHandler;
import org.xml.sax.ContentHandler;

public class TikaUtilities 
{
	public static final String kInfo_Width = "Width";
	public static final String kInfo_Height = "Height";
	public static final String kInfo_Colorspace = "colorspace";
	public static final String kInfo_PageCount = "pagecount";
	public static final String kInfo_DocText = "doctext";
	public static final String kInfo_XMP = "XMP";
	
	
	/**
	 * Loads the PDF at path and, if it is encrypted, calls decrypt before returning it; load
	 * failures propagate, and the caller owns the document and must close it.
	 */
	public static PDDocument openPdf(String path) throws Exception
	{
		PDDocument document = null;
		 		
		document = PDDocument.load( path, true );
		if (document.isEncrypted())
		{
			document.decrypt( null );
		}
		
		return document;
	}
	
	/**
	 * The colorspace reported when no page resource lists an RGB, CMYK or gray colorspace.
	 */
	private static final String DEFAULT_COLOR_SPACE = DamConstants.ColorMode.RGB.toString();
	
	/**
	 * Returns a map of document facts for file; wantDocText controls whether text is extracted. On
	 * any exception during the scan, the entries stored so far are returned along with the page
	 * count.
	 */
	public static Map<String,String> getDocumentInfo (final File file, final boolean generalInfo, final boolean wantDocText, final Logger log) {
		Map<String,String> infomap = new HashMap<String,String>();
		int pageCount = 1;
		int height=0, width=0;
		
		final String filename = file.getName();
		
		// The format is chosen by name only, case-insensitively: "Poster.AI" takes the PDF route
		// whatever its content.
		boolean isPDF = (filename.toLowerCase().endsWith(".pdf") ||
				filename.toLowerCase().endsWith(".ai"));
		try {

			if (isPDF) {
				PDDocument doc = null;
				try
				{
					// An IOException while loading is logged with the path and rethrown to the
					// outer handler, which logs it again and returns the map with only a page
					// count.
					doc = openPdf(file.getAbsolutePath());
				}
				catch (IOException e)
				{
					log.error("error loading file: "+file.getAbsolutePath());
					throw e;
				}
				// The finally below closes doc whatever happens during the scan.
				try {
				PDDocumentCatalog catalog = doc.getDocumentCatalog();
				List<PDPage> pages = catalog.getAllPages();
				
				// A document with no pages keeps pageCount 1 and stores no width, height or
				// colorspace.
				if (null != pages && 0 < pages.size()) {
					pageCount = pages.size();
						
					// assume the first page determines orientation.
					PDPage p = (PDPage)pages.get(0);
					PDRectangle cropBox = p.findCropBox();
					// Crop box sizes are in PDF points, and the cast truncates, so 612.9 becomes
					// 612.
					height = (int) cropBox.getHeight();
					width = (int) cropBox.getWidth();

					// Rotation is counted in quarter turns, and an odd count means the page is
					// shown sideways, so width and height swap. Example: a 612x792 crop box
					// rotated 90 gives 1 and is stored as width 792, height 612.
					int rotation = p.findRotation()/90;

					if (rotation%2 != 0) {
						int tmp = height;
						height = width;
						width = tmp;
					}
					
					infomap.put(kInfo_Width, String.valueOf(width));
					infomap.put(kInfo_Height, String.valueOf(height));
					
					// get the number of occurances of each color space.
					Map<String,Integer> colorSpaceCount = new HashMap<String,Integer>();
					
					// Each page adds one to the count of every colorspace in its resources, keyed
					// by the colorspace's name.
					for (PDPage page : pages) {
						
						if ( null != page.getResources() ) {
						
							Map<String,PDColorSpace> pageColors = page.getResources().getColorSpaces();
							
							if (null != pageColors) {
								Integer count = 0;
								PDColorSpace colorSpace = null;
								for (Iterator i = pageColors.values().iterator(); i.hasNext();) {
									colorSpace = (PDColorSpace) i.next();
									count = colorSpaceCount.get(colorSpace.getName());
									if (null == count) {
										colorSpaceCount.put(colorSpace.getName(), 1);
									} else {
										colorSpaceCount.put(colorSpace.getName(), count + 1);
									}
								}
							}
						}
					}

					/*
					 * return the color space with the most occurances.
					 */
					String colorSpace = DEFAULT_COLOR_SPACE;
					int maxCount = 0;
					
					// Only RGB, CMYK and gray names compete, and "RGB" and "DeviceRGB" are counted
					// separately, not summed. A name wins only with a strictly higher count, so a
					// tie keeps whichever came first in iteration order. Example: DeviceRGB 3 and
					// DeviceCMYK 5 gives CMYK.
					for (String c : colorSpaceCount.keySet()) {
						if ("RGB".equals(c) || "DeviceRGB".equals(c)) {
							if (colorSpaceCount.get(c) > maxCount ) {
								colorSpace = DamConstants.ColorMode.RGB.toString();
								maxCount = colorSpaceCount.get(c);
							}
						} else if ("CMYK".equals(c) || "DeviceCMYK".equals(c)) {
							if (colorSpaceCount.get(c) > maxCount ) {
								colorSpace = DamConstants.ColorMode.CMYK.toString();
								maxCount = colorSpaceCount.get(c);
							}
						} else if ("G".equals(c) || "DeviceGray".equals(c)) {
							if (colorSpaceCount.get(c) > maxCount ) {
								colorSpace = DamConstants.ColorMode.GRAYSCALE.toString();
								maxCount = colorSpaceCount.get(c);
							}
						} else {
							// for other colorspaces return the default.
						}
					}
					infomap.put(kInfo_Colorspace, colorSpace);

				}
				
				// metadata
				
				InputStream xmlInputStream = null;

				// XMP reading has its own catch, so a bad metadata stream is logged and the scan
				// still goes on to text extraction.
				try {
					PDMetadata metadata = catalog.getMetadata();
					if( metadata == null )
					{
						log.warn("No PDMetadata found.");
					}
					else
					{
						ByteArrayOutputStream acc = new ByteArrayOutputStream();
						xmlInputStream = metadata.createInputStream();
						byte[] buf = new byte[65536];
						int n;
						do
						{
							n = xmlInputStream.read(buf);
							if (n > 0) 
								acc.write(buf, 0, n);
						}
						while (n >= buf.length);
						xmlInputStream.close();
						// The collected bytes are decoded as UTF-8 and stored as the XMP entry.
						infomap.put(kInfo_XMP, acc.toString("UTF-8"));
					}
				} catch (Exception e) {
					log.error("unable to read metadata for " + file.getAbsolutePath(), e);
				} finally {
					if (xmlInputStream != null) {
						xmlInputStream.close();
					}
				}
				
				if (wantDocText)
				{
					// get the text.
					// Extract text from all pages of the PDF document.
					PDFTextStripper stripper = new PDFTextStripper();
					// Text comes from every page, ordered by position on the page, and passes
					// through Utilities.sanitizeDocText before being stored.
					stripper.setSortByPosition(true);
					StringWriter writer = new StringWriter();
					stripper.writeText(doc, writer);

					infomap.put(kInfo_DocText, Utilities.sanitizeDocText(writer.toString()));
				}
				} finally {
				
				try {					
					// doc is non-null here, because a failed load throws before this try is
					// entered.
					doc.close();
				} catch (IOException e) {
					log.warn("error closing document: " + file.getAbsolutePath());
				}
				}
						
					
			} else {
				log.warn("Opening document "+ file.getAbsolutePath()+" with parser interface.");
				final Parser parser = new AutoDetectParser();
		        // A limit of -1 lifts the handler's write limit, so long documents are kept whole.
		        BodyContentHandler handler = new BodyContentHandler(-1);
		        final Metadata metadata = new Metadata();
		        // Tika detects the type itself, but a name ending in "txt" first gets a text/plain
		        // hint; the check is case-sensitive and has no dot.
		        if (file.getName().endsWith("txt")) {
		        	metadata.set("Content-Type", "text/plain");
		        }
		        final ParseContext context = new ParseContext();
		        final InputStream parserInputStream = TikaInputStream.get(new File(file.getAbsolutePath()));
		        // FutureTask.run executes the parse on the current thread, and get then rethrows
		        // any parse failure wrapped in an ExecutionException, which the outer catch logs.
		        FutureTask t = new FutureTask(new Callable(){
		        	public Object call() throws Exception {
		        		try {
							parser.parse(parserInputStream, handler, metadata, context);
						} catch (Exception e) {
							log.warn("Error parsing file", e);
							throw e;
						} 
						return null;
					}
		        	
		        	});
		        try {
		        t.run();
		        t.get();
		        } finally {
		        	// The stream is closed whether or not parsing failed.
		        	parserInputStream.close();
		        }
		        log.warn("Done parsing document "+ file.getAbsolutePath());
		        log.debug("Document mime-type: " + metadata.get("Content-Type"));
		        // Slide count is preferred over page count, so a presentation reports its slides;
		        // a non-numeric value throws into the outer handler and leaves pageCount at 1.
		        String tmp = metadata.get(Office.SLIDE_COUNT);
		        if (tmp == null) {
		        	tmp = metadata.get(Office.PAGE_COUNT); 
		        }
		        if (tmp != null) {
		        	pageCount = Integer.valueOf(tmp);
		        }
		        
		        // Every Tika metadata name is copied as-is with its first value; TikaFacility
		        // later filters these for office tags.
		        String[] names = metadata.names();
		        for (String name : names) {
		        	infomap.put(name, metadata.get(name));
		        }
		        if (wantDocText) {
		        	String docText = Utilities.sanitizeDocText(handler.toString());

			        log.warn("retrieved document text of length "+docText.length());
		        	infomap.put(TikaUtilities.kInfo_DocText, docText);
		        }
			}
			
		} catch (FileNotFoundException e) {
			log.warn("File does not exist: "+ file.getAbsolutePath());
		} catch (Exception e) {
			log.error(file.getAbsolutePath(), e);
		}

		// Stored last and outside the try, so even a failed scan returns a page count; on the Tika
		// path it overwrites any "pagecount" key copied from the metadata.
		infomap.put("pagecount", String.valueOf(pageCount));
		return infomap;
	}
}
