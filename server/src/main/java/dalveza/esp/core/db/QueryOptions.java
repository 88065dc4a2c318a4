/*
 * Holds the option names that query calls accept as Attribute entries, plus a ready-made option
 * array that asks for case-insensitive matching.
 */
package dalveza.esp.core.db;

import dalveza.esp.dto.Attribute;

public class QueryOptions
{
  public static final String sortGuidsOpt = "query.option.sort-guids";
  public static final String sortAttrAscOpt = "query.option.attrsort-ascending";
  public static final String sortAttrDesOpt = "query.option.attrsort-descending";
  public static final String pageOffsetOpt = "query.option.page-offset";
  public static final String pageSizeOpt = "query.option.page-size";
  public static final String caseSensitive = "query.option.case-sensitive";

  /**
   * Shared array carrying case-sensitive=false, suitable as the options argument of
   * getUniqueEntityWithUniqueAttribute; EspSessionBean builds the same attribute inline for its
   * user lookup.
   */
  public static final Attribute[] CASE_INSENSITIVE_OPTION =  {
    new Attribute(caseSensitive, "false")
  };

}
