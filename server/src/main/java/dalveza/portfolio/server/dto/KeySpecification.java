/*
 * Carries a key as two strings: a modulus that the field name marks as base-16 text, and an
 * exponent. Neither value is parsed or checked here.
 */
package dalveza.portfolio.server.dto;

import java.io.Serializable;

public class KeySpecification implements Serializable
{
  private static final long serialVersionUID = 2199528129451077265L;

  private String modulusBase16;
  private String exponent;

  public KeySpecification()
  {
  }

  /**
   * Stores both strings as given, with no format check.
   */
  public KeySpecification(String m, String e)
  {
    this.modulusBase16 = m;
    this.exponent = e;
  }

  public String getModulusBase16()
  {
    return this.modulusBase16;
  }

  public void setModulusBase16(String m)
  {
    this.modulusBase16 = m;
  }
  public String getExponent()
  {
    return this.exponent;
  }

  public void setExponent(String e)
  {
    this.exponent = e;
  }
}
