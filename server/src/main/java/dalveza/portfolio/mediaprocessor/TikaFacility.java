/*
 * Runs Tika-backed requests one at a time, turning the tasks of one request into named results
 * from a single document scan. process first records which task name asks for general info,
 * document text, XMP or office metadata. It then calls TikaUtilities.getDocumentInfo once, asking
 * for text only when a doc-text task exists, and builds each result from the returned key/value
 * map. A fair single-permit semaphore shared by all callers serializes the calls and is released
 * in finally.
 */
package dalveza.portfolio.mediaprocessor;

import dalveza.portfolio.server.mediaprocessing.GeneralInfo;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Semaphore;

import org.apache.log4j.Logger;

public class TikaFacility extends MediaProcessingFacility
{
	private static final Logger log = Logger.getLogger(BaseClassServlet.class);
	/**
	 * Created eagerly at class load; the private constructor leaves instance() as the only way to
	 * obtain it.
	 */
	private static TikaFacility instance = new TikaFacility();

	public static TikaFacility instance() { return instance; }

    /**
     * One permit with fairness on: callers queue in arrival order, and only one request is
     * processed at a time in the JVM.
     */
    private static final Semaphore sem = new Semaphore(1, true);


	private TikaFacility() { }
	public static String TIKA_FACILITY_ID = "TIKA_FACILITY";

	public String facilityId() { return TIKA_FACILITY_ID; }
	
	public Map<String, Result> process(MediaProcessorRequest request)
	throws Exception
	{
		// Keyed by the caller's task names; a task of a kind not recognised below gets no entry.
		Map<String, Result> results = new HashMap<String, Result>();
		// Tika requests are processed one at a time
		try
		{
            sem.acquire();
            checkProcessParameters(request);
	        File file = request.getMediaFile();
	        Map<String, MediaProcessingFacility.Task> tasks = request.getTasks();

	        //
	        // find which kinds of results are requested.
	        //
	        String generalInfoName = null;
	        String docTextName = null;
	        String xmpName = null;
	        String officeMetadataName = null;
	        // If several tasks share a kind, the last name seen in the map's iteration wins and
	        // only that name gets a result.
	        for (String name : tasks.keySet())
	        {
	        	MediaProcessingFacility.Task task = tasks.get(name);
	        	if (task.type == MediaProcessingFacility.TaskType.generalInfo)  { 
	        		generalInfoName = name;
	        	}else if (task.type  == MediaProcessingFacility.TaskType.metadata)  {
	        		if (task.metadataType == MediaProcessingFacility.MetadataType.docText)
	        			docTextName = name;
	        		else if (task.metadataType == MediaProcessingFacility.MetadataType.xmp)
	        			xmpName = name;
	        		else if (task.metadataType == MediaProcessingFacility.MetadataType.office)
	        			officeMetadataName = name;
	        	}
	        }

	        // One scan serves every task, and the doc-text flag lets TikaUtilities skip text
	        // extraction when no task asked for it.
	        Map<String, String> documentInfo =TikaUtilities.getDocumentInfo(file, 
	        		generalInfoName != null,
	        		docTextName != null,
	        		log);

	        if (generalInfoName != null) {
	        	GeneralInfo gi = new GeneralInfo();
	        	// A missing width or height key leaves the GeneralInfo field at its default, and a
	        	// non-numeric string makes parseInt throw out of process.
	        	String sWidth = documentInfo.get(TikaUtilities.kInfo_Width);
	        	if (sWidth != null ) {
	        		gi.width = Integer.parseInt(sWidth);
	        	}
	        	String sHeight = documentInfo.get(TikaUtilities.kInfo_Height);
	        	if (sHeight != null ) {
	        		gi.height = Integer.parseInt(sHeight);
	        	}
	        		
	        	String sNImages = documentInfo.get(TikaUtilities.kInfo_PageCount);
	        	// getDocumentInfo always stores this key, defaulting to "1", so nimages is always
	        	// set.
	        	if (sNImages != null)
	        		gi.nimages = Integer.parseInt(sNImages);
	 //FIXME: Need to get HRes, VRes, and format
	        			
	        	gi.colorspace = documentInfo.get(TikaUtilities.kInfo_Colorspace);
	        	// Resolution is fixed at 72 in both directions rather than read from the document.
	        	gi.hres = gi.vres = 72;
	        			
	        	Result r = new Result(gi.toXml());
	        	results.put(generalInfoName, r);
	        }
	        
	        if (docTextName != null) {
	        	// If no text was stored, documentInfo.get returns null and that null goes into the
	        	// Result.
	        	results.put(docTextName, new Result(documentInfo.get(TikaUtilities.kInfo_DocText)));
	        }
	        
	        if (xmpName != null)
	        	results.put(xmpName, new Result(documentInfo.get(TikaUtilities.kInfo_XMP)));
	        
	        if (officeMetadataName != null) {
	        	StringBuilder sb = new StringBuilder();
	        	sb.append ("<xml>");
	        	// Dots on both sides make contains match whole names: the key "Tit" becomes
	        	// ".Tit.", which is not found.
	        	String expectedOfficeKeys = ".Manager.Company.Title.Subject.Author.Keywords.Comment.Template.LastEditedBy.";
        		for (String key : documentInfo.keySet()) {
                	String value = documentInfo.get(key);
        			// Tika metadata names are renamed to the expected tags before the filter, for
        			// example "Last-Author" becomes LastEditedBy; any other key must already match
        			// exactly, case included.
        			if (key.equals("title"))
        				key = "Title";
        			else if (key.equals("Last-Author"))
        				key = "LastEditedBy";
        			else if (key.equals("Comments"))
        				key = "Comment";
        			else if (key.equals("meta:author"))
        				key = "Author";
        			else if (key.equals("extended-properties:Template"))
        				key = "Template";
        			// Keys that pass are written in the HashMap's iteration order, so tag order in
        			// the XML is not fixed.
        			if (expectedOfficeKeys.contains("."+key+"."))
                		Utilities.appendSimpleXmlTag(sb, key, value);
        		}
        		sb.append("</xml>");
	        	results.put(officeMetadataName, new Result(sb.toString()));
	        }
		}
		finally
		{
			sem.release();
		}
		
		return results;
	}
}
