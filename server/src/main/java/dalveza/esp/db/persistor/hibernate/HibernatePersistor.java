/*
 * Assembles the Hibernate persistor by filling the inherited crud and session slots with parts
 * that keep a back-reference to this object.
 */
package dalveza.esp.db.persistor.hibernate;

import dalveza.esp.core.db.persistor.QueryBuilderIF;
import dalveza.esp.db.persistor.hibernate.common.HibernateCommon;
import dalveza.esp.db.persistor.hibernate.common.HibernateCrud;
import dalveza.esp.db.persistor.hibernate.common.HibernateQueryBuilder;

/**
 * The Hibernate persistor: the common parts plus the CRUD part and the session factory holder.
 */
public class HibernatePersistor extends HibernateCommon
{
	public HibernatePersistor()
	{
		crud = new HibernateCrud(this);
		session = new HibernatePersistorSession(this);
	}

	protected QueryBuilderIF getQueryBuilder()
	{
		// A new builder on every call, so no query state is shared between callers.
		return new HibernateQueryBuilder(this);
	}
}
