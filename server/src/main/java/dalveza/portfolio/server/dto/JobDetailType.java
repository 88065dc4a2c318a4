/*
 * Names the progress values a job can report, each with a hyphenated token. JobStatus stores and
 * matches details by the constant's name(), such as totalFiles, not by this token.
 */
package dalveza.portfolio.server.dto;

import java.io.Serializable;

public enum JobDetailType implements Serializable
{
  totalFiles("total-files"),
  currentIndex("current-index"),
  filesWithErrors("files-with-errors"),
  downloadLocation("download-location"),
  downloadFilename("download-filename"),
  numberOfDownloads("number-of-downloads");


  JobDetailType(String token)
  {
    this.token = token;
  }
  String token = null;
  /**
   * Returns the hyphenated form, for example "total-files" for totalFiles.
   */
  public String token()
  {
    return this.token;
  }

}
