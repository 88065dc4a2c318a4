/*
 * Snapshot of a job's progress: ids, description, state, submit and completion times, a list of
 * name/value details and a list of asset records. Details are added by JobDetailType and read back
 * with detail() or detailAsInt(). copy() builds a detached status object, with or without the two
 * lists' contents.
 */
package dalveza.portfolio.server.dto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class JobStatus implements Serializable
{
  private static final long serialVersionUID = 3896453199333792916L;

  private String jobId;
  private String catalogId;
  private String description;
  private JobStatusType status;
  private String timeSubmitted;
  private String timeCompleted;
  private List<Attribute> jobDetails = new ArrayList<>();
  private List<Asset> assetData = new ArrayList<>();

  public String getJobId()
  {
    return jobId;
  }

  public void setJobId(String jobId)
  {
    this.jobId = jobId;
  }

  public JobStatusType getStatus()
  {
    return status;
  }

  public void setStatus(JobStatusType status)
  {
    this.status = status;
  }

  public String getTimeSubmitted()
  {
    return timeSubmitted;
  }

  public void setTimeSubmitted(String timeSubmitted)
  {
    this.timeSubmitted = timeSubmitted;
  }

  public String getTimeCompleted()
  {
    return timeCompleted;
  }

  public void setTimeCompleted(String timeCompleted)
  {
    this.timeCompleted = timeCompleted;
  }

  public String getCatalogId()
  {
    return catalogId;
  }

  public void setCatalogId(String catalogId)
  {
    this.catalogId = catalogId;
  }

  public String getDescription()
  {
    return description;
  }

  public void setDescription(String description)
  {
    this.description = description;
  }

  /**
   * Returns a new array each call, so callers cannot change the stored list through it; a null
   * list gives null.
   */
  public Attribute[] getJobDetails()
  {
    if ( null == jobDetails )
      return null;
    else
      return jobDetails.toArray(new Attribute[jobDetails.size()]);
  }

  /**
   * Copies the array into a growable ArrayList so addJobDetail can append afterwards; a null array
   * stores null.
   */
  public void setJobDetails(Attribute[] jobDetails)
  {
    if ( null == jobDetails )
      this.jobDetails = null;
    else
      this.jobDetails = new ArrayList<>(Arrays.asList(jobDetails));
  }

  /**
   * Keys the detail by the constant's name(), for example "currentIndex", which is what detail()
   * compares against.
   */
  public void addJobDetail(JobDetailType type, String value)
  {
    this.jobDetails.add( new Attribute(type.name(), value) );
  }

  /**
   * Returns the live list, not a copy, so callers add assets straight into this status.
   */
  public List<Asset> getAssetData() 
  {
    return assetData;
  }
 

  /**
   * Synchronized on this status while it reads the fields. The new object gets its own lists, but
   * the Attribute and Asset objects inside them are shared with the original. With includeDetails
   * false, both lists in the copy stay empty.
   */
  public synchronized JobStatus copy(boolean includeDetails)
  {
    JobStatus result = new JobStatus();
    result.setJobId(this.jobId);
    result.setStatus(this.status);
    result.setTimeCompleted(this.timeCompleted);
    result.setTimeSubmitted(this.timeSubmitted);
    result.setCatalogId(this.catalogId);
    result.setDescription(this.description);
    if ( includeDetails )
    {
      if ( this.jobDetails != null ) {
          result.setJobDetails(jobDetails.toArray(new Attribute[0]));
      }
      
      result.assetData.addAll(assetData);
    }
    return result;
  }

  /**
   * Linear scan over a fresh array; the first detail with a matching name wins, and null means no
   * such detail was added.
   */
  public String detail( JobDetailType type ) {
      for (Attribute a : getJobDetails() ) 
      {
          if ( type.name().equals(a.getName()) )
          {
            return a.getValue();
          }
      }
      return null;
   }

   /**
    * A missing detail passes null to parseInt, which throws NumberFormatException just as
    * non-numeric text does; "12" gives 12.
    */
   public int detailAsInt( JobDetailType type ) throws NumberFormatException {
     String detail = detail(type);
     return Integer.parseInt(detail);   // NumberFormatException
   }
}
