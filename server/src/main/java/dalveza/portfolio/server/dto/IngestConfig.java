/*
 * Carries the settings for an ingest step: a header text and an ordered list of IngestField
 * entries. Every constructor leaves both fields non-null, but the setters store whatever they are
 * given, null included.
 */
package dalveza.portfolio.server.dto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class IngestConfig implements Serializable
{

	private static final long serialVersionUID = -8135217084585195592L;
  private String headerText;
  private List<IngestField> fields;

  public IngestConfig()
  {
    headerText = "";
    fields = new ArrayList<>();
  }
  public IngestConfig(String catalogId)
  {
    headerText = "";
    fields = new ArrayList<>();
  }

  /**
   * Null arguments fall back to an empty header and a new empty list; a non-null list is stored by
   * reference, so later changes the caller makes to it show through here.
   */
  public IngestConfig(String catalogId, String headerText, List<IngestField> fields)
  {
    this.headerText = (headerText != null) ? headerText : "";
    this.fields = (fields != null) ? fields : new ArrayList<>();
  }

  public String getHeaderText()
  {
    return headerText;
  }

  public void setHeaderText(String headerText)
  {
    this.headerText = headerText;
  }

  public List<IngestField> getFields()
  {
    return fields;
  }

  public void setFields(List<IngestField> fields)
  {
    this.fields = fields;
  }
}
