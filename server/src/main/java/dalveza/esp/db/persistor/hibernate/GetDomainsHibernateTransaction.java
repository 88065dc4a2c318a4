/*
 * Fetches domain definitions by name within the HibernateTransaction template. doProcessInput
 * checks the name array and notes whether the wildcard '*' appears. doDatabaseTransaction then
 * asks the persistor for all domains when it does, and otherwise for exactly the named domains. It
 * stores the result as the transaction's return value.
 */
package dalveza.esp.db.persistor.hibernate;

import dalveza.esp.core.db.persistor.PersistorFactory;
import dalveza.esp.db.exception.DomainUndefinedException;
import dalveza.esp.db.exception.IllegalQuerySyntaxException;
import dalveza.esp.db.exception.PersistenceException;
import dalveza.esp.dto.Credentials;

import java.util.HashSet;
import java.util.Set;

import org.hibernate.Session;

public class GetDomainsHibernateTransaction extends HibernateTransaction {

	String[] domainNames;
	boolean getAllDomains = false;

	public GetDomainsHibernateTransaction(Credentials creds, boolean checkCredentials) {
		super(creds,checkCredentials);
	}

	@Override
	protected void doProcessInput(Object inputObject) throws PersistenceException {
	
		// A null or empty name rejects the whole request even when '*' is also present. For
		// example, {"*", ""} sets the flag on the first element and then throws
		// DomainUndefinedException on the second.
		domainNames = (String[])inputObject;

		if(domainNames == null || domainNames.length == 0) {
			throw new IllegalQuerySyntaxException();
		}
	
		for(int i = 0; i< domainNames.length; i++) {	
			String domainName = domainNames[i];
			if(domainName == null || domainName.equals("")) {
				throw new DomainUndefinedException();
			} else if(domainName.equals("*")) {
				getAllDomains = true;
			}
		}
	}

	@Override
	protected void doDatabaseTransaction(Session session) throws PersistenceException {
		if ( getAllDomains ) {
			returnObject = PersistorFactory.getPersistor().getDefsIF().getAllDomains(true,creds);
		} else {
			// Duplicate names collapse in the set before the lookup, so {"a", "a"} asks for one
			// domain.
			Set names = new HashSet();
			for(int i = 0; i< domainNames.length; i++) {
				names.add(domainNames[i]);
			}		
			returnObject = PersistorFactory.getPersistor().getDefsIF().getDomainsForNames(names,true,true,creds);
		}

	}

}
