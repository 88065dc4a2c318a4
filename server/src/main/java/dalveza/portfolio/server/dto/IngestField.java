/*
 * Pairs one FieldDefinition with a required flag; IngestConfig keeps an ordered list of these
 * entries.
 */
package dalveza.portfolio.server.dto;

import java.io.Serializable;

public class IngestField implements Serializable
{
	private static final long serialVersionUID = -3237580472381245431L;
  private FieldDefinition fieldDefinition;  // the field
  private boolean required;

  /**
   * Leaves the definition null and the flag false until the setters are called.
   */
  public IngestField()
  {
  }

  /**
   * Stores the given definition by reference, with no null check.
   */
  public IngestField(FieldDefinition fieldDefinition, boolean required)
  {
    this.fieldDefinition = fieldDefinition;
    this.required = required;
  }

  /**
   * Get the fieldDefinition 
   */
  public FieldDefinition getFieldDefinition()
  {
    return fieldDefinition;
  }
  
  /**
   * Set the fieldDefinition for this field
   * 
   */
  public void setFieldDefinition(FieldDefinition fieldDefinition)
  {
    this.fieldDefinition = fieldDefinition;
  }
  
	public boolean isRequired()
	{
		return required;
	}

	public void setRequired(boolean required)
	{
		this.required = required;
	}
  
}
