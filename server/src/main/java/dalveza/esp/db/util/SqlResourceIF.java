package dalveza.esp.db.util;

import dalveza.esp.exception.EspException;

import java.util.List;

/**
 * Names and loads the product's SQL scripts for a dialect (the simple name of its Hibernate
 * dialect class, e.g. PostgreSQLDialect).
 */
public interface SqlResourceIF
{
	public List<String> getListOfCreateSQLScripts(String dialect) throws EspException;

	public List<String> getListOfDeleteSQLScripts(String dialect) throws EspException;

	public List<String> getListOfInsertSQLScripts(String dialect) throws EspException;

	public StringBuffer loadSQLScriptFromResource(String scriptName) throws EspException;
}
