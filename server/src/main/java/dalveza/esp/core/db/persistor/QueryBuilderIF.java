/*
 * Binds a builder to the Hibernate session it works on.
 */
package dalveza.esp.core.db.persistor;

import org.hibernate.Session;

/**
 * Builds database queries from QueryTerms on the session it is bound to.
 */
public interface QueryBuilderIF
{
	public void setSession(Session session);
}
