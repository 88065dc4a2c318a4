/*
 * Runs queries for users, workgroups and identity mappings against the local entity store rather
 * than the directory. Each method builds QueryTerm trees and a return template, then passes them
 * to one of the persistor interfaces reached through the EntityManager: common queries, the
 * general query interface or the CRUD interface. Users are tied to an identity service by the
 * dam.user.identSvcUuid attribute, and workgroup membership is followed through the esp.group.user
 * relation. All methods are static and hold no state, and several of them rethrow
 * PersistenceException as EspException.
 */
package dalveza.esp.core.identity.query;

import dalveza.esp.core.identity.IdentityMapping;
import dalveza.esp.core.manager.EntityManager;
import dalveza.esp.db.exception.PersistenceException;
import dalveza.esp.db.exception.UnknownEntityException;
import dalveza.esp.dto.Attribute;
import dalveza.esp.dto.Credentials;
import dalveza.esp.dto.Entity;
import dalveza.esp.dto.QueryTerm;
import dalveza.esp.dto.Relation;
import dalveza.esp.exception.EspException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Set;

///////////////////////////////////////////
//                                       //
// Queries against the local database    //
// entities for identity service users   //
// and groups.                           //
//                                       //
///////////////////////////////////////////

public class IdentityServiceLocalQueries {

    /**
     * Return the esp.group entities for a set of worgroup GUIDs. Each result Entity object will have
     * esp.group.name and esp.group.user(s), but no other properties.
     *
     * @throws dalveza.esp.exception.EspException
     */
    public static Collection<Entity> queryForWorkgroupsByGuidsReturningNameAndUsers(EntityManager entityMgr, Credentials creds, Set<String> workgroupGuids)
            throws EspException
    {
        // Returns null, not an empty collection, when the GUID set is null or empty, so callers
        // must check for null.
        Collection<Entity> results = null;

        if ((workgroupGuids != null) && (workgroupGuids.size() > 0)) {
            Entity workgroupReturnTemplate = makeWorkgroupReturnTemplateWithNameAndUsers();

            // The template limits each returned group to its name attribute and its esp.group.user
            // relation.
            results = entityMgr.getPersistor().getCommonQueriesIF().getEntitiesForGuids(
                    "esp.group", workgroupGuids, workgroupReturnTemplate, false, creds);

        }

        return results;

    }


    /**
     * Builds a return template that names the properties to return. The empty value of
     * esp.group.name and the relation's unset targets only name what is wanted and match nothing.
     */
    private static Entity makeWorkgroupReturnTemplateWithNameAndUsers() {

        Entity template = new Entity();
        template.setEntityDef("esp.group");

        template.addAttribute(new Attribute("esp.group.name", ""));

        Relation relationTemplate = new Relation();
        relationTemplate.setName("esp.group.user");

        template.addRelation(relationTemplate);

        return template;

    }


    /**
     * Find the local esp.user entities for Identity Service users within a group (or set of groups).
     *
     * @param workgroupGuids    The GUIDs of one or more groups
     * @return                  Those esp.users that are Identity Service users in any of the specified groups
     */
    public static Entity[] queryForIdentityServiceUsersInGroups(EntityManager entityMgr, Credentials creds,
                                                                String identityServiceUuid, Collection<String> workgroupGuids)
            throws EspException
    {
        // Any null or empty argument throws EspException with the message IllegalArgument instead
        // of returning an empty result.
        Entity[] users = null;

        if ((entityMgr != null) && (creds != null) && (identityServiceUuid != null) && (identityServiceUuid.length() != 0)
                && (workgroupGuids != null) && (workgroupGuids.size() != 0))
        {

            // User has identity service UUID and is in one or more of these groups

            String[] idsvcUuidArray = new String[1];
            idsvcUuidArray[0] = identityServiceUuid;

            // Matches users whose dam.user.identSvcUuid equals the service UUID.
            QueryTerm matchIdentityServiceQueryTerm = new QueryTerm("query.criterion.attribute.value-eq",
                    "dam.user.identSvcUuid", "esp.user", idsvcUuidArray);

            // Matches users through esp.group.user relations whose sources are the given group
            // GUIDs; the collection is copied into a String array for the term.
            QueryTerm matchGroupRelationsTerm = new QueryTerm("query.criterion.relation.sources", "esp.group.user", "esp.user",
                    workgroupGuids.toArray(new String[0]));

            QueryTerm[] subqueries = new QueryTerm[2];
            subqueries[0] = matchIdentityServiceQueryTerm;
            subqueries[1] = matchGroupRelationsTerm;

            // Both terms are AND-ed, so for service UUID U and groups g1 and g2 a user needs UUID
            // U and a group-user relation from g1 or g2.
            QueryTerm matchGuidsAndIdSvcQuery = new QueryTerm("query.operator.AND", null, "esp.user", subqueries);

            // We want to return all of the user's attributes, relations, and subentities

            Entity returnTemplate = new Entity();
            returnTemplate.addAttribute(new Attribute("*", ""));

            users = entityMgr.getPersistor().getQueryIF().queryForEntities(matchGuidsAndIdSvcQuery, returnTemplate, null, creds);

            return users;

        }
        else {
            throw new EspException("IllegalArgument");
        }
    }


    /**
     * Return the local esp.user entities for a set of user GUIDs, ignoring users whose Identity Service UUID
     * is not the one corresponding to the specified Identity Service.
     *
     * @throws dalveza.esp.exception.EspException
     */
    public static Entity[] queryForIdentityServiceUsersAmongUserGuids(EntityManager entityMgr, Credentials creds, String identityServiceUuid, Collection<String> userGuids)
            throws EspException
    {
        // Unlike the group variant, this method checks no arguments, so userGuids must not be null
        // and a null UUID goes into the criterion as it is.
        String[] idsvcUuidArray = new String[1];
        idsvcUuidArray[0] = identityServiceUuid;

        QueryTerm matchIdentityServiceQueryTerm = new QueryTerm("query.criterion.attribute.value-eq",
                "dam.user.identSvcUuid", "esp.user", idsvcUuidArray);

        // Restricts the query to the given user GUIDs; the AND below drops any of those users that
        // belong to a different identity service.
        QueryTerm matchUserGuidQueryTerm = new QueryTerm("query.criterion.entity.guids", "esp.user",
                "esp.user", userGuids.toArray(new String[0]));

        QueryTerm[] subqueries = new QueryTerm[2];
        subqueries[0] = matchUserGuidQueryTerm;
        subqueries[1] = matchIdentityServiceQueryTerm;

        QueryTerm matchGuidsAndIdSvcQuery = new QueryTerm("query.operator.AND", null, "esp.user", subqueries);

        // We want to return all of the user's attributes, relations, and subentities

        Entity returnTemplate = new Entity();
        returnTemplate.addAttribute(new Attribute("*", ""));

        Entity[] users = entityMgr.getPersistor().getQueryIF().queryForEntities(matchGuidsAndIdSvcQuery, returnTemplate, null, creds);

        return users;

    }


    /**
     * Get all of the local esp.user entities for a given Identity Service.
     */
    public static Entity[] queryForAllIdentityServiceUsers(EntityManager entityMgr, Credentials creds, String identityServiceUuid)
            throws EspException
    {
        // A single criterion with no AND, so every user carrying this service UUID is returned.
        String[] idsvcUuidArray = new String[1];
        idsvcUuidArray[0] = identityServiceUuid;

        QueryTerm matchIdentityServiceQueryTerm = new QueryTerm("query.criterion.attribute.value-eq",
                "dam.user.identSvcUuid", "esp.user", idsvcUuidArray);

        // We want to return all of the user's attributes, relations, and subentities

        Entity returnTemplate = new Entity();
        returnTemplate.addAttribute(new Attribute("*", ""));

        Entity[] users = entityMgr.getPersistor().getQueryIF().queryForEntities(matchIdentityServiceQueryTerm, returnTemplate, null, creds);

        return users;

    }



    /**
     * Looks up the single user whose dam.user.ldapSourceDN equals sourceDN, with all attributes,
     * and rethrows persistence failures as EspException.
     */
    public static Entity queryForUserEntityBySourceDN(EntityManager entityMgr, Credentials creds, String sourceDN)
            throws EspException
    {
        Entity user = null;

        try {
            Entity returnTemplate = new Entity();
            returnTemplate.addAttribute(new Attribute("*",""));

            // The null options argument means no case-insensitive flag is sent, unlike the
            // short-name lookups below.
            user = entityMgr.getPersistor().getCommonQueriesIF().getUniqueEntityWithUniqueAttribute("esp.user",
                                                                                                    "dam.user.ldapSourceDN",
                                                                                                    sourceDN,
                                                                                                    returnTemplate,
                                                                                                    null,
                                                                                                    creds);
            return user;
        }
        catch (PersistenceException e) {
            throw new EspException(e);
        }

    }   // queryForUserEntityBySourceDN()

    /**
     * Looks up a user by short name without regard to case. A missing user yields null rather than
     * an exception, while other persistence failures become EspException.
     */
    public static Entity queryForUserEntityByShortName(EntityManager entityMgr, Credentials creds, String shortName)
            throws EspException
    {
        Entity user = null;

        try {
            Entity returnFormat = new Entity();
            returnFormat.addAttribute(new Attribute("*",""));

            // Sets the case-sensitive query option to false, so JDoe and jdoe select the same
            // user.
            Attribute[] caseInsensitiveAttr = new Attribute[] { new Attribute("query.option.case-sensitive", "false") };

            user = entityMgr.getPersistor().getCommonQueriesIF().getUniqueEntityWithUniqueAttribute(
                     "esp.user",
                     "esp.user.shortname",
                     shortName,
                     returnFormat,
                     caseInsensitiveAttr,
                     creds);
        }
        catch (UnknownEntityException ue) {
            // No matching user; null is returned
        }
        catch (PersistenceException e) {
            throw new EspException(e);
        }

        return user;

    }   // queryForUserEntityByShortName()


    /**
     * Returns null for a null or empty collection. One name is queried with a single equality
     * term. Several names become an OR of one equality term per name, so alice and bob give
     * OR(shortname = alice, shortname = bob). Both paths pass the case-insensitive option.
     */
    public static Entity[] queryForUserEntitiesByShortNames(EntityManager entityMgr, Credentials creds, Collection<String> shortNames)
            throws EspException
    {
        Entity[] users = null;

        if ((shortNames == null) || (shortNames.size() == 0)) {
            return users;
        }

        try {
            Entity returnFormat = new Entity();
            returnFormat.addAttribute(new Attribute("*",""));

            if (shortNames.size() == 1) {
                // A single name is queried directly, without OR-ed sub-queries
                String[] shortNameArray = shortNames.toArray(new String[1]);
                // With a size of one, toArray fills the supplied one-slot array with that single
                // name.
                QueryTerm qt = new QueryTerm("query.criterion.attribute.value-eq",
                                             "esp.user.shortname", "esp.user", shortNameArray);

                Attribute[] caseInsensitiveAttr = new Attribute[] { new Attribute("query.option.case-sensitive", "false") };

                users = entityMgr.getPersistor().getQueryIF().queryForEntities(qt, returnFormat, caseInsensitiveAttr, creds);

            }
            else {
                Collection<QueryTerm> subqueries = new ArrayList<QueryTerm>();

                // Each name gets its own one-element term, so a name that appears twice in the
                // collection produces two identical terms.
                for (String shortName : shortNames) {
                    String[] shortNameArray = new String[1];
                    shortNameArray[0] = shortName;

                    QueryTerm subquery = new QueryTerm("query.criterion.attribute.value-eq",
                                                       "esp.user.shortname",
                                                       "esp.user",
                                                       shortNameArray);

                    subqueries.add(subquery);
                }

                QueryTerm[] subqueriesArray = subqueries.toArray(new QueryTerm[subqueries.size()]);

                QueryTerm orQuery = new QueryTerm("query.operator.OR", "esp.user", "esp.user", subqueriesArray);

                Attribute[] caseInsensitiveAttr = new Attribute[] { new Attribute("query.option.case-sensitive", "false") };

                users = entityMgr.getPersistor().getQueryIF().queryForEntities(orQuery, returnFormat, caseInsensitiveAttr, creds);

            }

            return users;
        }
        catch (PersistenceException e) {
            throw new EspException(e);
        }

    }   // queryForUserEntitiesByShortNames()


    /**
     * Delegates straight to the CRUD interface to read every identity mapping stored for the
     * service UUID.
     */
    public static Collection<IdentityMapping> queryForAllMappingsForService(EntityManager entityMgr, Credentials creds, String serviceUuid)
            throws EspException {
        return (entityMgr.getPersistor().getCrudIF().readIdentityMappingsForService(serviceUuid, creds));
    }

}
