/*
 * Handles office documents with the Office service profile and copies Tika's page or slide count
 * into the general info result. Before the Tika facility runs, it adds an extra general info task;
 * afterwards it removes that task's result and keeps the parsed info. For other facilities it
 * remembers the name of the caller's general info task. handleMedia then writes Tika's nimages
 * into that task's XML after the base handling.
 */
package dalveza.portfolio.mediaprocessor;

import dalveza.portfolio.mediaprocessor.MediaProcessingFacility.Result;
import dalveza.portfolio.mediaprocessor.MediaProcessingFacility.Task;
import dalveza.portfolio.mediaprocessor.MediaProcessingFacility.TaskType;
import dalveza.portfolio.server.mediaprocessing.GeneralInfo;

import java.util.Map;

class OfficeMediaHandler extends DefaultMediaHandler 
{

  public OfficeMediaHandler() 
  {
    super(ServiceProfile.OfficeProfile);
  }

  @Override
  public Map<String, Result> handleMedia(MediaProcessorRequest request) throws Exception 
  {
    Map<String, Result> results = super.handleMedia(request);
    
    // All three must hold: Tika info was parsed, a general info task was seen, and that task has a
    // result; otherwise the results come back untouched.
    if ((tikaInfo != null) && (generalInfoTaskName != null) && (results.get(generalInfoTaskName) != null))
    {
      Result infoResult = results.get(generalInfoTaskName);
      
      GeneralInfo info = new GeneralInfo();
      info.fromXml(infoResult.getText());
      
      // Only nimages is taken from Tika; every other field keeps the value from the result being
      // patched.
      info.nimages = tikaInfo.nimages;
      
      infoResult.setText(info.toXml());
    }
    
    return results;
  }   
  
  @Override
  protected void preprocessFacilityTasks(MediaProcessingFacility facility, Map<String, Task> tasks)
  {
    if (facility.facilityId().equals(TikaFacility.TIKA_FACILITY_ID))
    {
      //We need to query Tika for the number of pages/slides
      
      Task generalInfoTask = new Task();
      generalInfoTask.type = TaskType.generalInfo;

      // Added to the tasks map passed in, under kTikaInfoTaskName.
      tasks.put(kTikaInfoTaskName, generalInfoTask);
    }
    else 
    {
      //Default behavior for all other facilities
      
      for (Map.Entry<String, Task> entry : tasks.entrySet())
      {
        // With several general info tasks, the last one iterated wins.
        if (entry.getValue().type == TaskType.generalInfo)
          generalInfoTaskName = entry.getKey();
      }
    }
  }

  @Override
  protected void postprocessFacilityTasks(MediaProcessingFacility facility, Map<String, Task> tasks, Map<String, Result> results) 
  {    
    if (facility.facilityId().equals(TikaFacility.TIKA_FACILITY_ID))
    {
      //Temporarily store info from tika, added information will be added to GeneralInfo
      
      Result r = results.remove(kTikaInfoTaskName);
      // The extra task's result is taken out of the results map; if it is null, tikaInfo stays as
      // it was.
      if (r != null)
      {
        GeneralInfo gi = new GeneralInfo();
        try {
          gi.fromXml(r.getText());
          tikaInfo = gi;
        }
        catch (Exception e) {
          // On a parse failure tikaInfo is left as it was.
          Utilities.getLogger().error("unable to parse general info from Tika facility", e);
        }
      }
    }
    
  }
  
  /**
   * Key of the extra Tika task in both the task and result maps.
   */
  private final String kTikaInfoTaskName = "generalInfo2";
  
  /**
   * These carry state on this handler instance from the hooks to handleMedia.
   */
  private GeneralInfo tikaInfo;
  private String generalInfoTaskName;
}
