/*
 * Runs a request's tasks through the pooled native media processor and turns each returned
 * component into a Result, keyed by the component's name. A component with a path becomes a file
 * result, optionally carrying the source file's metadata. A component without one becomes a text
 * result, and general info for grayscale media has its colorspace replaced by ExifTool's. Any
 * exception is logged at debug level and the results built so far are returned, so the map can be
 * partial or empty.
 */
package dalveza.portfolio.mediaprocessor;

import dalveza.portfolio.server.mediaprocessing.GeneralInfo;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

public class NativeMediaProcessorFacility extends MediaProcessingFacility 
{
  private static final Logger log = Logger.getLogger(BaseClassServlet.class);
  
  private static NativeMediaProcessorFacility instance = new NativeMediaProcessorFacility();
  
  public static NativeMediaProcessorFacility instance() {
    return instance;
  }
  
  private NativeMediaProcessorFacility() {}

  public static String NATIVE_MEDIA_PROCESSOR_FACILITY_ID = "NATIVE_MEDIA_PROCESSOR";

  @Override
  public String facilityId() {
    return NATIVE_MEDIA_PROCESSOR_FACILITY_ID;
  }

  @Override
  public Map<String, Result> process(MediaProcessorRequest request) throws Exception 
  {
    checkProcessParameters(request);

    File file = request.getMediaFile();
    File workFolder = request.getWorkFolder();
    Map<String, Task> tasks = request.getTasks();    
    Map<String, Result> result = new HashMap<String, Result>();
    
    try 
    {
      //Construct JSON request object
      
      JSONArray jsonTasks = new JSONArray();
      
      // Each task is serialized together with its name by taskToJson, in the map's iteration
      // order.
      for (String name : tasks.keySet())
        jsonTasks.put(taskToJson(name, tasks.get(name)));
      
      JSONObject jsonResult = NativeMediaProcessor.getMediaArtifacts(file.getAbsolutePath(), workFolder.getAbsolutePath(), jsonTasks);
      
      JSONArray jsonComponents = jsonResult.getJSONArray("components");
      for (int i = 0; i < jsonComponents.length(); i++) 
      {
        JSONObject comp = jsonComponents.getJSONObject(i);
        
        String componentName = comp.getString("name");
        
        // A null default separates file components from text-only ones.
        String path = comp.optString("path", null);
        
        Result r = null;
        
        // The task is null for a component name that is not in the request; that component still
        // gets a result, without metadata handling.
        Task t = tasks.get(componentName);
        
        if (path != null) 
        {
          //If saveMetadata was specified, copy metadata from the original media file to the derivative
          
          if ((t != null) && t.saveMetadata)
          {
            // Read before the copy, so the value comes from the derivative rather than from the
            // source metadata copied in next.
            String derivativeProfile = Utilities.readMetadataExifTool(path, "ProfileDescription");
            
            Utilities.copyMetadataExifTool(file.getAbsolutePath(), path);
            
            if (!derivativeProfile.isEmpty()) {
              
              //Keep the derivative's own ICC profile name in the XMP
              Utilities.updateMetadataExifTool(path, "xmp:ICCProfileName", derivativeProfile);
            }
          }
          
          r = new Result(new File(path));
        }
        else 
        {
          // No file was produced, use the text results
          String textResults = comp.optString("text");

          // Only general info text is reparsed; other text results pass through unchanged.
          if ((t != null) && MediaProcessingFacility.TaskType.generalInfo == t.type)
          {
            //For grayscale images, take the colorspace from ExifTool instead
            
            GeneralInfo gi = new GeneralInfo();
            gi.fromXml(textResults);
          
            if (gi.colorspace.equals("Grayscale"))
            {
              try {
                GeneralInfo exifResults = ExifToolFacility.getGeneralInfo(workFolder, file.getAbsolutePath(), false);
              
                gi.colorspace = exifResults.colorspace;
                
                textResults = gi.toXml();
              }
              catch (Exception e) {
                // On an ExifTool failure the original Grayscale text is kept.
                log.error("unable to read colorspace using ExifTool for file: " + file.getAbsolutePath(), e);
              }
            }
          }
          
          r = new Result(textResults);
        }
        
        result.put(componentName, r);
      }
    } catch (Exception e) {
      // Because the exception is swallowed here, a failed native call yields an empty or partial
      // map rather than an error.
      log.debug(e);
    }
    
    return result;
 }

}
