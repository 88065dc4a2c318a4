/*
 * Lists the seven language-region codes a job can carry; this is the project's own enum, not
 * java.util.Locale.
 */
package dalveza.portfolio.server.dto;

import java.io.Serializable;

public enum Locale implements Serializable
{
  en_US,
  en_GB,
  en_ES,
  de_DE,
  fr_FR,
  it_IT,
  ja_JP
}
