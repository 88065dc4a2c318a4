/*
 * Contract for reaching the persistor's JDBC connection and Hibernate session, with threadInit
 * returning an opaque context of the type threadCleanup takes back.
 */
package dalveza.esp.core.db.persistor;

import java.sql.Connection;
import java.sql.SQLException;

import org.hibernate.Session;

/**
 * Hands out the persistor's JDBC connection and session, and per-thread contexts.
 */
public interface ConnectionProviderIF
{
	public Connection getConnection();

	public Session getSession();

	public Object threadInit()
		throws SQLException;

	public void threadCleanup(Object context)
		throws SQLException;
}
