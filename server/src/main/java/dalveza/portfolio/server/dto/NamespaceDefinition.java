/*
 * Holds a namespace string with its preferred abbreviation and checks definitions before they are
 * added. The single path requires both strings to be non-empty, clears the id, then compares
 * against the existing definitions. The list path runs the single check on each item with no
 * existing list, then compares the whole list once. Any failure throws DamEspException carrying
 * InvalidParameters or DuplicateItem, with the code's name as the message.
 */
package dalveza.portfolio.server.dto;

import dalveza.portfolio.util.DamEspException;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class NamespaceDefinition implements java.io.Serializable
{
    private String id;
    private String namespace;
    private String preferredAbbreviation;

    private static final long serialVersionUID = -2378968097981178913L;

    public NamespaceDefinition()
    {
    }

    public String getId()
    {
        return id;
    }

    public void setId(String id)
    {
        this.id = id;
    }

    public String getNamespace()
    {
        return namespace;
    }

    public void setNamespace(String namespace)
    {
        this.namespace = namespace;
    }

    public String getPreferredAbbreviation()
    {
        return preferredAbbreviation;
    }

    public void setPreferredAbbreviation(String abbreviation)
    {
        this.preferredAbbreviation = abbreviation;
    }

    /**
     * With no existing list the uniqueness check does nothing, so only the field checks apply.
     */
    public static void validateForAdd(NamespaceDefinition ns)
        throws DamEspException
    {
        NamespaceDefinition.validateForAdd(ns, null);
    }

    public static void validateForAdd(NamespaceDefinition ns, List<NamespaceDefinition> defsFromDb)
        throws DamEspException
    {
        if(null == ns)
        {
            throw new DamEspException(FaultCode.InvalidParameters, FaultCode.InvalidParameters.name());
        }

        if(null == ns.getNamespace() || "".equals(ns.getNamespace()))
        {
            throw new DamEspException(FaultCode.InvalidParameters, FaultCode.InvalidParameters.name());

        }

        if(null == ns.getPreferredAbbreviation() || "".equals(ns.getPreferredAbbreviation()))
        {
            throw new DamEspException(FaultCode.InvalidParameters, FaultCode.InvalidParameters.name());
        }

        // Changes the argument: any id the caller set is dropped, even if a duplicate is found
        // afterwards.
        ns.id = null;

        checkUniqueValue(ns, defsFromDb);
    }

    public static void validateForAdd(List<NamespaceDefinition> defs)
        throws DamEspException
    {
        NamespaceDefinition.validateForAdd(defs, null);
    }

    /**
     * A null or empty list is itself invalid. Passing null into each single check leaves all
     * duplicate comparison to one pass over the whole list.
     */
    public static void validateForAdd (List<NamespaceDefinition> defs, List<NamespaceDefinition> defsFromDb)
        throws DamEspException
    {
        if(null == defs || 0 == defs.size())
        {
            throw new DamEspException(FaultCode.InvalidParameters, FaultCode.InvalidParameters.name());
        }
        for(NamespaceDefinition def : defs)
        {
            validateForAdd (def, null);
        }
        checkUniqueValues(defs, defsFromDb);
    }

    /**
     * Wraps one definition in a list so that single and batch adds share checkUniqueValues.
     */
    private static void checkUniqueValue(NamespaceDefinition def, List<NamespaceDefinition> defsFromDb)
        throws DamEspException
    {
        List<NamespaceDefinition> list = new ArrayList<NamespaceDefinition>();
        list.add(def);
        checkUniqueValues(list, defsFromDb);
    }

    /**
     * A definition collides when either its namespace or its abbreviation is already among the
     * existing ones. With existing (ns1, a), a new (ns2, a) throws DuplicateItem. A null or empty
     * existing list means nothing is compared.
     */
    private static void checkUniqueValues(List<NamespaceDefinition> defs, List<NamespaceDefinition> defsFromDb)
        throws DamEspException
    {
        if(null != defsFromDb && 0 < defsFromDb.size())
        {
            Set<String> namespaces = new HashSet<String>();
            Set<String> abbrevs = new HashSet<String>();

            for(NamespaceDefinition defFromDb : defsFromDb)
            {
                namespaces.add(defFromDb.getNamespace());
                abbrevs.add(defFromDb.getPreferredAbbreviation());
            }

            if(null != defs && 0 < defs.size())
            {
                for(NamespaceDefinition ns : defs)
                {
                    if( namespaces.contains(ns.getNamespace()) ||
                        abbrevs.contains(ns.getPreferredAbbreviation()))
                    {
                        throw new DamEspException(FaultCode.DuplicateItem, FaultCode.DuplicateItem.name());
                    }
                }
            }
        }
    }
}
