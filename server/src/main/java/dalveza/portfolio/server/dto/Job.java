/*
 * Describes a processing job as a source image plus an ordered list of tasks, along with the
 * client's locale and time zone offset. validate() checks the job before it runs: it first lets
 * each task check itself, then uses getDestinationTask() to find the task that ends the job and
 * applies ordering and combination rules around it. A public semaphore with one permit rides along
 * with the job for callers to coordinate on.
 */
package dalveza.portfolio.server.dto;

import dalveza.esp.exception.EspException;
import dalveza.portfolio.util.DamEspException;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Semaphore;

public class Job implements Serializable
{

  private static final long serialVersionUID = 4949428081721388388L;

  private String jobId;
  private String description;
  private SourceImage sourceImage;
  private List<Task> tasks;
  private Locale clientLocale;
  private int clientTimeZoneOffset;

  public Job()
  {
    tasks = new ArrayList<>();
  }

  public String getJobId()
  {
    return jobId;
  }

  public void setJobId(String jobId)
  {
    this.jobId = jobId;
  }

  public String getDescription()
  {
    return description;
  }

  public void setDescription(String description)
  {
    this.description = description;
  }

  public SourceImage getSourceImage()
  {
    return sourceImage;
  }

  public void setSourceImage(SourceImage sourceImage)
  {
    this.sourceImage = sourceImage;
  }
  
  public Locale getClientLocale()
  {
    return clientLocale;
  }

  public void setClientLocale(Locale locale)
  {
    clientLocale = locale;
  }
  
  public int getClientTimeZoneOffset()
  {
    return clientTimeZoneOffset;
  }

  public void setClientTimeZoneOffset(int offset)
  {
    clientTimeZoneOffset = offset;
  }

  /**
   * Copies the list into a new array, so changes to the returned array do not alter the job's
   * tasks; a null list gives null.
   */
  public Task[] getTasks()
  {
    if ( null == tasks )
      return null;

    return tasks.toArray(new Task[0]);
  }

  /**
   * Arrays.asList wraps the caller's array: the list is fixed-size and writes through to that
   * array, so the job does not own a separate copy.
   */
  public void setTasks(Task[] tasks)
  {
    if ( null == tasks )
      this.tasks = null;
    else
      this.tasks = Arrays.asList(tasks);
  }


  /**
   * Scans tasks in order and returns the first whose type is one of the terminal kinds listed
   * below; types such as convert or rename fall to default and the scan goes on. Returns null when
   * no terminal task is present.
   */
  public Task getDestinationTask() {
    // Work out which task is going to cause the job to finish (if it gets there)
    for (Task task : getTasks()) {
      switch (task.getType()) {
        case download:
        case saveOnDisk:
        case runScript:
        case updateAssetProperties:
        case moveAssets:
        case copyAssets:
        case contactSheet:
        case regenerateThumbnail:
        case importData:
        case updatePath:
        case exportData:
          return task;
          
        default:
          break; // no-op call to default intentionally ignored
      }
    }
    return null;
  }

  /**
   * Checks run in a fixed order and the first failure throws. For example, [convert, saveOnDisk]
   * passes; [convert, download, rename] fails because download is found as the destination but is
   * not last; [runScript] passes while [rename, runScript] fails.
   */
  public void validate() throws EspException
  {
    if ( null == sourceImage ) {
      throw new DamEspException(FaultCode.InvalidParameters, "Job source cannot be empty or null.");
    }
    
    int nConvertTasks = 0;
    int nRenameTasks = 0;
  
    // First let the Tasks themselves do validation (each task type is different)
    for (Task t : tasks)
    {
      // Each task's own check runs before any job-level rule, so a bad task is reported ahead of
      // ordering problems.
      t.validate();
      if (t.getType() == TaskType.convert) ++nConvertTasks;
      if (t.getType() == TaskType.rename) ++nRenameTasks;
  
    }
  
    Task destinationTask = getDestinationTask();
    if (destinationTask == null) {
      throw new DamEspException(FaultCode.InvalidParameters, "No destination task was specified.");
    }

    // Compared by reference, so the task found first must be the very object at the end of the
    // list; a second terminal task placed later still fails here.
    if (destinationTask != tasks.get(tasks.size() - 1)) {
      throw new DamEspException(FaultCode.InvalidParameters, "Destination task must be last in task list.");
    }
    
    // These terminal kinds must stand alone: any list longer than one task is refused.
    if (destinationTask.getType() == TaskType.runScript && tasks.size() > 1) {
      throw new DamEspException(FaultCode.InvalidParameters, "Run script task cannot be combined with other task types.");
    }

    if (destinationTask.getType() == TaskType.updateAssetProperties && tasks.size() > 1) {
      throw new DamEspException(FaultCode.InvalidParameters, "Update asset properties task cannot be combined with other task types.");
    }

    if ((destinationTask.getType() == TaskType.moveAssets 
        || destinationTask.getType() == TaskType.copyAssets) && tasks.size() > 1) {
      throw new DamEspException(FaultCode.InvalidParameters, "Copy/Move assets task cannot be combined with other task types.");
    }
    
    if (destinationTask.getType() == TaskType.updatePath && tasks.size() > 1) {
      throw new DamEspException(FaultCode.InvalidParameters, "Update path task cannot be combined with other task types.");
    }
    
    if (destinationTask.getType() == TaskType.exportData && tasks.size() > 1) {
      throw new DamEspException(FaultCode.InvalidParameters, "Export data task cannot be combined with other task types.");
    }
    
    // Saving to disk needs something to save: at least one convert or rename before it.
    if (destinationTask.getType() == TaskType.saveOnDisk && (nConvertTasks+nRenameTasks) == 0) {
      throw new DamEspException(FaultCode.InvalidParameters, "Save on disk task must be combined with at least one of convert or rename.");
    }
    
    // Count limits are checked last, after the destination rules have passed.
    if (nConvertTasks > 1) {
      throw new DamEspException(FaultCode.InvalidParameters, "Only one convert task is allowed.");
    }

    if (nRenameTasks > 1) {
      throw new DamEspException(FaultCode.InvalidParameters, "Only one rename task is allowed.");
    }
  }
  
  /**
   * Starts with one permit; it is public and final, so callers acquire and release it directly,
   * and nothing in this class touches it.
   */
  public final Semaphore completionSemaphore = new Semaphore(1);

  
}
