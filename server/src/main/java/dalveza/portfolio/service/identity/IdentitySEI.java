/*
 * Defines the SOAP contract of the identity web service as a JAX-WS service endpoint interface,
 * from which the runtime derives both server dispatch and client proxies. Each operation is
 * document/literal wrapped: its arguments travel as unqualified child elements named arg0, arg1
 * and so on inside a request wrapper bean of this package, and its result travels inside a
 * matching response wrapper. All operations except getRSAPublicEncryptionKey take a leading String
 * argument. Every operation declares PortfolioFault_Exception, mapped to its own WS-Addressing
 * fault action. The operations are grouped by name around sessions, users and roles, catalogs and
 * their settings, media engines and scripts, identity services and mappings, metadata, field and
 * XMP namespace definitions, predefined values, and fetch catalog import.
 */
package dalveza.portfolio.service.identity;

import dalveza.portfolio.service.asset.Catalog;
import dalveza.portfolio.service.asset.CatalogDetail;
import dalveza.portfolio.service.asset.CatalogType;
import dalveza.portfolio.service.asset.CatalogingOptions;
import dalveza.portfolio.service.asset.DiskPreviewInfo;
import dalveza.portfolio.service.asset.ExclusionInfo;
import dalveza.portfolio.service.asset.FieldDefinition;
import dalveza.portfolio.service.asset.FileSystemObject;
import dalveza.portfolio.service.asset.IngestConfig;
import dalveza.portfolio.service.asset.KeySpecification;
import dalveza.portfolio.service.asset.MediaEngine;
import dalveza.portfolio.service.asset.MetadataDefinition;
import dalveza.portfolio.service.asset.MetadataMapping;
import dalveza.portfolio.service.asset.NamespaceDefinition;
import dalveza.portfolio.service.asset.NestedValue;
import dalveza.portfolio.service.asset.Role;
import dalveza.portfolio.service.asset.UploadSettings;
import dalveza.portfolio.service.asset.User;
import dalveza.portfolio.service.asset.UserCatalogInfo;
import dalveza.portfolio.service.asset.UserPermission;
import dalveza.portfolio.service.asset.WatchFolder;

import java.util.List;

import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebResult;
import javax.jws.WebService;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.ws.Action;
import javax.xml.ws.FaultAction;
import javax.xml.ws.RequestWrapper;
import javax.xml.ws.ResponseWrapper;

@WebService(targetNamespace="http://portfolio.dalveza/service/identity", name="IdentitySEI")
@XmlSeeAlso( { dalveza.portfolio.service.asset.ObjectFactory.class, ObjectFactory.class })
public interface IdentitySEI
{
  // Takes two String arguments of the same type, so swapping them at a call site compiles without
  // complaint but sends each value under the other element name. The result is one String carried
  // as an unqualified return element. A PortfolioFault_Exception thrown on the server reaches the
  // client as a SOAP fault tagged with this operation's fault action, in place of a return value.
  @WebMethod
  @RequestWrapper(className="dalveza.portfolio.service.identity.Login", localName="login", targetNamespace="http://portfolio.dalveza/service/identity")
  @ResponseWrapper(className="dalveza.portfolio.service.identity.LoginResponse", localName="loginResponse", targetNamespace="http://portfolio.dalveza/service/identity")
  @WebResult(targetNamespace="")
  @Action(input="http://portfolio.dalveza/service/identity/IdentitySEI/loginRequest", output="http://portfolio.dalveza/service/identity/IdentitySEI/loginResponse", fault={@FaultAction(className=PortfolioFault_Exception.class, value="http://portfolio.dalveza/service/identity/IdentitySEI/login/Fault/PortfolioFault")})
  public abstract String login(@WebParam(targetNamespace="", name="arg0") String arg0, @WebParam(targetNamespace="", name="arg1") String arg1)
    throws PortfolioFault_Exception;

  // Sends only the leading String and receives a list of MediaEngine as repeated return elements.
  // JAXB writes an empty list and a null list the same way, as zero elements, so a client cannot
  // tell those two server answers apart.
  @WebMethod
  @RequestWrapper(className="dalveza.portfolio.service.identity.ListMediaEngines", localName="listMediaEngines", targetNamespace="http://portfolio.dalveza/service/identity")
  @ResponseWrapper(className="dalveza.portfolio.service.identity.ListMediaEnginesResponse", localName="listMediaEnginesResponse", targetNamespace="http://portfolio.dalveza/service/identity")
  @WebResult(targetNamespace="")
  @Action(input="http://portfolio.dalveza/service/identity/IdentitySEI/listMediaEnginesRequest", output="http://portfolio.dalveza/service/identity/IdentitySEI/listMediaEnginesResponse", fault={@FaultAction(className=PortfolioFault_Exception.class, value="http://portfolio.dalveza/service/identity/IdentitySEI/listMediaEngines/Fault/PortfolioFault")})
  public abstract List<MediaEngine> listMediaEngines(@WebParam(targetNamespace="", name="arg0") String arg0)
    throws PortfolioFault_Exception;

  // Sends a list of MediaEngine and receives a list of the same type. The argument is serialized,
  // not shared, so anything the server sets on the engines shows up only in the returned list. The
  // objects the caller passed stay exactly as they were on the client side.
  @WebMethod
  @RequestWrapper(className="dalveza.portfolio.service.identity.AddMediaEngines", localName="addMediaEngines", targetNamespace="http://portfolio.dalveza/service/identity")
  @ResponseWrapper(className="dalveza.portfolio.service.identity.AddMediaEnginesResponse", localName="addMediaEnginesResponse", targetNamespace="http://portfolio.dalveza/service/identity")
  @WebResult(targetNamespace="")
  @Action(input="http://portfolio.dalveza/service/identity/IdentitySEI/addMediaEnginesRequest", output="http://portfolio.dalveza/service/identity/IdentitySEI/addMediaEnginesResponse", fault={@FaultAction(className=PortfolioFault_Exception.class, value="http://portfolio.dalveza/service/identity/IdentitySEI/addMediaEngines/Fault/PortfolioFault")})
  public abstract List<MediaEngine> addMediaEngines(@WebParam(targetNamespace="", name="arg0") String arg0, @WebParam(targetNamespace="", name="arg1") List<MediaEngine> arg1)
    throws PortfolioFault_Exception;

  // Returns void, but without @Oneway it is still a request-response exchange. The caller blocks
  // until the empty response wrapper arrives, and a PortfolioFault can still be raised. The
  // targets are passed as whole MediaEngine objects rather than as String keys, unlike deleteUsers
  // or deleteIdentityMappings.
  @WebMethod
  @RequestWrapper(className="dalveza.portfolio.service.identity.DeleteMediaEngines", localName="deleteMediaEngines", targetNamespace="http://portfolio.dalveza/service/identity")
  @ResponseWrapper(className="dalveza.portfolio.service.identity.DeleteMediaEnginesResponse", localName="deleteMediaEnginesResponse", targetNamespace="http://portfolio.dalveza/service/identity")
  @Action(input="http://portfolio.dalveza/service/identity/IdentitySEI/deleteMediaEnginesRequest", output="http://portfolio.dalveza/service/identity/IdentitySEI/deleteMediaEnginesResponse", fault={@FaultAction(className=PortfolioFault_Exception.class, value="http://portfolio.dalveza/service/identity/IdentitySEI/deleteMediaEngines/Fault/PortfolioFault")})
  public abstract void deleteMediaEngines(@WebParam(targetNamespace="", name="arg0") String arg0, @WebParam(targetNamespace="", name="arg1") List<MediaEngine> arg1)
    throws PortfolioFault_Exception;

  // Has the same parameter shape as deleteMediaEngines, and the same argument types as
  // addMediaEngines. Only the wrapper element name and action URI tell these requests apart on the
  // wire. When one annotation block is copied to create another, the wrapper class names, local
  // names and all three action URIs must be changed together.
  @WebMethod
  @RequestWrapper(className="dalveza.portfolio.service.identity.UpdateMediaEngines", localName="updateMediaEngines", targetNamespace="http://portfolio.dalveza/service/identity")
  @ResponseWrapper(className="dalveza.portfolio.service.identity.UpdateMediaEnginesResponse", localName="updateMediaEnginesResponse", targetNamespace="http://portfolio.dalveza/service/identity")
  @Action(input="http://portfolio.dalveza/service/identity/IdentitySEI/updateMediaEnginesRequest", output="http://portfolio.dalveza/service/identity/IdentitySEI/updateMediaEnginesResponse", fault={@FaultAction(className=PortfolioFault_Exception.class, value="http://portfolio.dalveza/service/identity/IdentitySEI/updateMediaEngines/Fault/PortfolioFault")})
  public abstract void updateMediaEngines(@WebParam(targetNamespace="", name="arg0") String arg0, @WebParam(targetNamespace="", name="arg1") List<MediaEngine> arg1)
    throws PortfolioFault_Exception;

  // Returns a list of Role for the leading String alone. The contract carries no sort key, so the
  // list order is whatever the implementation produces. Role appears nowhere else as a parameter;
  // role changes go through updateRole, which identifies the role by String.
  @WebMethod
  @RequestWrapper(className="dalveza.portfolio.service.identity.ListRoles", localName="listRoles", targetNamespace="http://portfolio.dalveza/service/identity")
  @ResponseWrapper(className="dalveza.portfolio.service.identity.ListRolesResponse", localName="listRolesResponse", targetNamespace="http://portfolio.dalveza/service/identity")
  @WebResult(targetNamespace="")
  @Action(input="http://portfolio.dalveza/service/identity/IdentitySEI/listRolesRequest", output="http://portfolio.dalveza/service/identity/IdentitySEI/listRolesResponse", fault={@FaultAction(className=PortfolioFault_Exception.class, value="http://portfolio.dalveza/service/identity/IdentitySEI/listRoles/Fault/PortfolioFault")})
  public abstract List<Role> listRoles(@WebParam(targetNamespace="", name="arg0") String arg0)
    throws PortfolioFault_Exception;

  // Takes a String and then two lists of UserPermission. The two lists share a type and are told
  // apart only by position, arg2 versus arg3, so a caller that swaps them compiles cleanly while
  // sending each list under the other element. Either list may be empty, which marshals as no
  // elements.
  @WebMethod
  @RequestWrapper(className="dalveza.portfolio.service.identity.UpdateRole", localName="updateRole", targetNamespace="http://portfolio.dalveza/service/identity")
  @ResponseWrapper(className="dalveza.portfolio.service.identity.UpdateRoleResponse", localName="updateRoleResponse", targetNamespace="http://portfolio.dalveza/service/identity")
  @Action(input="http://portfolio.dalveza/service/identity/IdentitySEI/updateRoleRequest", output="http://portfolio.dalveza/service/identity/IdentitySEI/updateRoleResponse", fault={@FaultAction(className=PortfolioFault_Exception.class, value="http://portfolio.dalveza/service/identity/IdentitySEI/updateRole/Fault/PortfolioFault")})
  public abstract void updateRole(@WebParam(targetNamespace="", name="arg0") String arg0, @WebParam(targetNamespace="", name="arg1") String arg1, @WebParam(targetNamespace="", name="arg2") List<UserPermission> arg2, @WebParam(targetNamespace="", name="arg3") List<UserPermission> arg3)
    throws PortfolioFault_Exception;

  // Returns plain String entries rather than structured objects, so whatever each entry means is
  // carried in its text alone. The result is the same kind of list that
  // updateMediaScriptsForCatalogs accepts in its list arguments.
  @WebMethod
  @RequestWrapper(className="dalveza.portfolio.service.identity.ListMediaScripts", localName="listMediaScripts", targetNamespace="http://portfolio.dalveza/service/identity")
  @ResponseWrapper(className="dalveza.portfolio.service.identity.ListMediaScriptsResponse", localName="listMediaScriptsResponse", targetNamespace="http://portfolio.dalveza/service/identity")
  @WebResult(targetNamespace="")
  @Action(input="http://portfolio.dalveza/service/identity/IdentitySEI/listMediaScriptsRequest", output="http://portfolio.dalveza/service/identity/IdentitySEI/listMediaScriptsResponse", fault={@FaultAction(className=PortfolioFault_Exception.class, value="http://portfolio.dalveza/service/identity/IdentitySEI/listMediaScripts/Fault/PortfolioFault")})
  public abstract List<String> listMediaScripts(@WebParam(targetNamespace="", name="arg0") String arg0)
    throws PortfolioFault_Exception;

  // Returns the same String list type as listMediaScripts but takes an extra second String. The
  // two operations have separate wrapper classes and actions, so a change to one operation's wire
  // format leaves the other untouched.
  @WebMethod
  @RequestWrapper(className="dalveza.portfolio.service.identity.ListMediaScriptsForCatalog", localName="listMediaScriptsForCatalog", targetNamespace="http://portfolio.dalveza/service/identity")
  @ResponseWrapper(className="dalveza.portfolio.service.identity.ListMediaScriptsForCatalogResponse", localName="listMediaScriptsForCatalogResponse", targetNamespace="http://portfolio.dalveza/service/identity")
  @WebResult(targetNamespace="")
  @Action(input="http://portfolio.dalveza/service/identity/IdentitySEI/listMediaScriptsForCatalogRequest", output="http://portfolio.dalveza/service/identity/IdentitySEI/listMediaScriptsForCatalogResponse", fault={@FaultAction(className=PortfolioFault_Exception.class, value="http://portfolio.dalveza/service/identity/IdentitySEI/listMediaScriptsForCatalog/Fault/PortfolioFault")})
  public abstract List<String> listMediaScriptsForCatalog(@WebParam(targetNamespace="", name="arg0") String arg0, @WebParam(targetNamespace="", name="arg1") String arg1)
    throws PortfolioFault_Exception;

  // Takes three List<String> arguments after the leading String. They all share one type and
  // differ only in position, arg1, arg2 and arg3. Reordering them at a call site still compiles
  // but changes what each list means to the implementation. A null list and an empty list are
  // indistinguishable once marshalled.
  @WebMethod
  @RequestWrapper(className="dalveza.portfolio.service.identity.UpdateMediaScriptsForCatalogs", localName="updateMediaScriptsForCatalogs", targetNamespace="http://portfolio.dalveza/service/identity")
  @ResponseWrapper(className="dalveza.portfolio.service.identity.UpdateMediaScriptsForCatalogsResponse", localName="updateMediaScriptsForCatalogsResponse", targetNamespace="http://portfolio.dalveza/service/identity")
  @WebResult(targetNamespace="")
  @Action(input="http://portfolio.dalveza/service/identity/IdentitySEI/updateMediaScriptsForCatalogsRequest", output="http://portfolio.dalveza/service/identity/IdentitySEI/updateMediaScriptsForCatalogsResponse", fault={@FaultAction(className=PortfolioFault_Exception.class, value="http://portfolio.dalveza/service/identity/IdentitySEI/updateMediaScriptsForCatalogs/Fault/PortfolioFault")})
  public abstract void updateMediaScriptsForCatalogs(@WebParam(targetNamespace="", name="arg0") String arg0, @WebParam(targetNamespace="", name="arg1") List<String> arg1, @WebParam(targetNamespace="", name="arg2") List<String> arg2, @WebParam(targetNamespace="", name="arg3") List<String> arg3)
    throws PortfolioFault_Exception;

  // Sends a Catalog and receives a Catalog. The returned instance is a freshly unmarshalled
  // object, so a caller that keeps only the instance it sent will not see any values the server
  // filled in.
  @WebMethod
  @RequestWrapper(className="dalveza.portfolio.service.identity.UpdateDatabase", localName="updateDatabase", targetNamespace="http://portfolio.dalveza/service/identity")
  @ResponseWrapper(className="dalveza.portfolio.service.identity.UpdateDatabaseResponse", localName="updateDatabaseResponse", targetNamespace="http://portfolio.dalveza/service/identity")
  @WebResult(targetNamespace="")
  @Action(input="http://portfolio.dalveza/service/identity/IdentitySEI/updateDatabaseRequest", output="http://portfolio.dalveza/service/identity/IdentitySEI/updateDatabaseResponse", fault={@FaultAction(className=PortfolioFault_Exception.class, value="http://portfolio.dalveza/service/identity/IdentitySEI/updateDatabase/Fault/PortfolioFault")})
  public abstract Catalog updateDatabase(@WebParam(targetNamespace="", name="arg0") String arg0, @WebParam(targetNamespace="", name="arg1") Catalog arg1)
    throws PortfolioFault_Exception;

  // Its two trailing flags are primitive booleans, so the wrapper bean cannot hold null for them.
  // A request whose arg2 or arg3 element is missing arrives as false. The answer comes back as a
  // single String rather than a boolean.
  @WebMethod
  @RequestWrapper(className="dalveza.portfolio.service.identity.VerifyFolder", localName="verifyFolder", targetNamespace="http://portfolio.dalveza/service/identity")
  @ResponseWrapper(className="dalveza.portfolio.service.identity.VerifyFolderResponse", localName="verifyFolderResponse", targetNamespace="http://portfolio.dalveza/service/identity")
  @WebResult(targetNamespace="")
  @Action(input="http://portfolio.dalveza/service/identity/IdentitySEI/verifyFolderRequest", output="http://portfolio.dalveza/service/identity/IdentitySEI/verifyFolderResponse", fault={@FaultAction(className=PortfolioFault_Exception.class, value="http://portfolio.dalveza/service/identity/IdentitySEI/verifyFolder/Fault/PortfolioFault")})
  public abstract String verifyFolder(@WebParam(targetNamespace="", name="arg0") String arg0, @WebParam(targetNamespace="", name="arg1") String arg1, @WebParam(targetNamespace="", name="arg2") boolean arg2, @WebParam(targetNamespace="", name="arg3") boolean arg3)
    throws PortfolioFault_Exception;

  // Single-object counterpart of createUsers, with one User going in and one User coming out. The
  // two operations have separate wrappers and action URIs, so their wire formats can change
  // independently of each other.
  @WebMethod
  @RequestWrapper(className="dalveza.portfolio.service.identity.CreateUser", localName="createUser", targetNamespace="http://portfolio.dalveza/service/identity")
  @ResponseWrapper(className="dalveza.portfolio.service.identity.CreateUserResponse", localName="createUserResponse", targetNamespace="http://portfolio.dalveza/service/identity")
  @WebResult(targetNamespace="")
  @Action(input="http://portfolio.dalveza/service/identity/IdentitySEI/createUserRequest", output="http://portfolio.dalveza/service/identity/IdentitySEI/createUserResponse", fault={@FaultAction(className=PortfolioFault_Exception.class, value="http://portfolio.dalveza/service/identity/IdentitySEI/createUser/Fault/PortfolioFault")})
  public abstract User createUser(@WebParam(targetNamespace="", name="arg0") String arg0, @WebParam(targetNamespace="", name="arg1") User arg1)
    throws PortfolioFault_Exception;

  // Batch form that takes and returns lists of User. The returned list is a separate object graph.
  // Nothing in the contract ties its length or order to the input list, so pairing results with
  // inputs by index relies on the implementation, not on this interface.
  @WebMethod
  @RequestWrapper(className="dalveza.portfolio.service.identity.CreateUsers", localName="createUsers", targetNamespace="http://portfolio.dalveza/service/identity")
  @ResponseWrapper(className="dalveza.portfolio.service.identity.CreateUsersResponse", localName="createUsersResponse", targetNamespace="http://portfolio.dalveza/service/identity")
  @WebResult(targetNamespace="")
  @Action(input="http://portfolio.dalveza/service/identity/IdentitySEI/createUsersRequest", output="http://portfolio.dalveza/service/identity/IdentitySEI/createUsersResponse", fault={@FaultAction(className=PortfolioFault_Exception.class, value="http://portfolio.dalveza/service/identity/IdentitySEI/createUsers/Fault/PortfolioFault")})
  public abstract List<User> createUsers(@WebParam(targetNamespace="", name="arg0") String arg0, @WebParam(targetNamespace="", name="arg1") List<User> arg1)
    throws PortfolioFault_Exception;

  // Takes two Strings and a list of Strings, and returns a list of User. An empty arg2 list and a
  // null one both marshal as zero arg2 elements, so the implementation receives the same request
  // in both cases.
  @WebMethod
  @RequestWrapper(className="dalveza.portfolio.service.identity.ListUsers", localName="listUsers", targetNamespace="http://portfolio.dalveza/service/identity")
  @ResponseWrapper(className="dalveza.portfolio.service.identity.ListUsersResponse", localName="listUsersResponse", targetNamespace="http://portfolio.dalveza/service/identity")
  @WebResult(targetNamespace="")
  @Action(input="http://portfolio.dalveza/service/identity/IdentitySEI/listUsersRequest", output="http://portfolio.dalveza/service/identity/IdentitySEI/listUsersResponse", fault={@FaultAction(className=PortfolioFault_Exception.class, value="http://portfolio.dalveza/service/identity/IdentitySEI/listUsers/Fault/PortfolioFault")})
  public abstract List<User> listUsers(@WebParam(targetNamespace="", name="arg0") String arg0, @WebParam(targetNamespace="", name="arg1") String arg1, @WebParam(targetNamespace="", name="arg2") List<String> arg2)
    throws PortfolioFault_Exception;

  // Identifies its targets by String values in two separate lists, arg1 and arg2. These share a
  // type and are distinguished only by position. When either list is empty or null, its element is
  // simply absent from the request.
  @WebMethod
  @RequestWrapper(className="dalveza.portfolio.service.identity.DeleteUsers", localName="deleteUsers", targetNamespace="http://portfolio.dalveza/service/identity")
  @ResponseWrapper(className="dalveza.portfolio.service.identity.DeleteUsersResponse", localName="deleteUsersResponse", targetNamespace="http://portfolio.dalveza/service/identity")
  @WebResult(targetNamespace="")
  @Action(input="http://portfolio.dalveza/service/identity/IdentitySEI/deleteUsersRequest", output="http://portfolio.dalveza/service/identity/IdentitySEI/deleteUsersResponse", fault={@FaultAction(className=PortfolioFault_Exception.class, value="http://portfolio.dalveza/service/identity/IdentitySEI/deleteUsers/Fault/PortfolioFault")})
  public abstract void deleteUsers(@WebParam(targetNamespace="", name="arg0") String arg0, @WebParam(targetNamespace="", name="arg1") List<String> arg1, @WebParam(targetNamespace="", name="arg2") List<String> arg2)
    throws PortfolioFault_Exception;

  // Returns Catalog objects for the leading String only. Catalog is the same type exchanged by
  // createCatalog, updateDatabase, getCatalogDetails and listFetchCatalogsForImport, so any change
  // to that type alters the wire format of all of these operations.
  @WebMethod
  @RequestWrapper(className="dalveza.portfolio.service.identity.ListCatalogs", localName="listCatalogs", targetNamespace="http://portfolio.dalveza/service/identity")
  @ResponseWrapper(className="dalveza.portfolio.service.identity.ListCatalogsResponse", localName="listCatalogsResponse", targetNamespace="http://portfolio.dalveza/service/identity")
  @WebResult(targetNamespace="")
  @Action(input="http://portfolio.dalveza/service/identity/IdentitySEI/listCatalogsRequest", output="http://portfolio.dalveza/service/identity/IdentitySEI/listCatalogsResponse", fault={@FaultAction(className=PortfolioFault_Exception.class, value="http://portfolio.dalveza/service/identity/IdentitySEI/listCatalogs/Fault/PortfolioFault")})
  public abstract List<Catalog> listCatalogs(@WebParam(targetNamespace="", name="arg0") String arg0)
    throws PortfolioFault_Exception;

  // Void, and takes only the leading String. Because it is not one-way, a client call returns only
  // after the server has sent the empty response. Any PortfolioFault thrown by the implementation
  // surfaces to the caller.
  @WebMethod
  @RequestWrapper(className="dalveza.portfolio.service.identity.Logout", localName="logout", targetNamespace="http://portfolio.dalveza/service/identity")
  @ResponseWrapper(className="dalveza.portfolio.service.identity.LogoutResponse", localName="logoutResponse", targetNamespace="http://portfolio.dalveza/service/identity")
  @Action(input="http://portfolio.dalveza/service/identity/IdentitySEI/logoutRequest", output="http://portfolio.dalveza/service/identity/IdentitySEI/logoutResponse", fault={@FaultAction(className=PortfolioFault_Exception.class, value="http://portfolio.dalveza/service/identity/IdentitySEI/logout/Fault/PortfolioFault")})
  public abstract void logout(@WebParam(targetNamespace="", name="arg0") String arg0)
    throws PortfolioFault_Exception;

  // Catalog in and Catalog out, with exactly the same Java signature as updateDatabase. Only the
  // wrapper element name and action URI separate the two requests on the wire, so copying one
  // block to define the other requires changing all of those together.
  @WebMethod
  @RequestWrapper(className="dalveza.portfolio.service.identity.CreateCatalog", localName="createCatalog", targetNamespace="http://portfolio.dalveza/service/identity")
  @ResponseWrapper(className="dalveza.portfolio.service.identity.CreateCatalogResponse", localName="createCatalogResponse", targetNamespace="http://portfolio.dalveza/service/identity")
  @WebResult(targetNamespace="")
  @Action(input="http://portfolio.dalveza/service/identity/IdentitySEI/createCatalogRequest", output="http://portfolio.dalveza/service/identity/IdentitySEI/createCatalogResponse", fault={@FaultAction(className=PortfolioFault_Exception.class, value="http://portfolio.dalveza/service/identity/IdentitySEI/createCatalog/Fault/PortfolioFault")})
  public abstract Catalog createCatalog(@WebParam(targetNamespace="", name="arg0") String arg0, @WebParam(targetNamespace="", name="arg1") Catalog arg1)
    throws PortfolioFault_Exception;

  // Identifies the catalog by a String rather than by a Catalog object, in contrast to
  // createCatalog. A caller holding a Catalog therefore has to supply the matching String value
  // itself. The operation is void but still request-response.
  @WebMethod
  @RequestWrapper(className="dalveza.portfolio.service.identity.DeleteCatalog", localName="deleteCatalog", targetNamespace="http://portfolio.dalveza/service/identity")
  @ResponseWrapper(className="dalveza.portfolio.service.identity.DeleteCatalogResponse", localName="deleteCatalogResponse", targetNamespace="http://portfolio.dalveza/service/identity")
  @Action(input="http://portfolio.dalveza/service/identity/IdentitySEI/deleteCatalogRequest", output="http://portfolio.dalveza/service/identity/IdentitySEI/deleteCatalogResponse", fault={@FaultAction(className=PortfolioFault_Exception.class, value="http://portfolio.dalveza/service/identity/IdentitySEI/deleteCatalog/Fault/PortfolioFault")})
  public abstract void deleteCatalog(@WebParam(targetNamespace="", name="arg0") String arg0, @WebParam(targetNamespace="", name="arg1") String arg1)
    throws PortfolioFault_Exception;

  // Returns a primitive int, so the response always carries a number and cannot express null. A
  // missing value has to be signalled either through the number itself or through a
  // PortfolioFault.
  @WebMethod
  @RequestWrapper(className="dalveza.portfolio.service.identity.GetAssetCount", localName="getAssetCount", targetNamespace="http://portfolio.dalveza/service/identity")
  @ResponseWrapper(className="dalveza.portfolio.service.identity.GetAssetCountResponse", localName="getAssetCountResponse", targetNamespace="http://portfolio.dalveza/service/identity")
  @WebResult(targetNamespace="")
  @Action(input="http://portfolio.dalveza/service/identity/IdentitySEI/getAssetCountRequest", output="http://portfolio.dalveza/service/identity/IdentitySEI/getAssetCountResponse", fault={@FaultAction(className=PortfolioFault_Exception.class, value="http://portfolio.dalveza/service/identity/IdentitySEI/getAssetCount/Fault/PortfolioFault")})
  public abstract int getAssetCount(@WebParam(targetNamespace="", name="arg0") String arg0, @WebParam(targetNamespace="", name="arg1") String arg1)
    throws PortfolioFault_Exception;

  // Produces the same int result as getAssetCount, but takes only the leading String. Both the
  // Java int and the XML Schema int stop at 2147483647, so this operation cannot report a total
  // larger than that.
  @WebMethod
  @RequestWrapper(className="dalveza.portfolio.service.identity.GetTotalAssetCount", localName="getTotalAssetCount", targetNamespace="http://portfolio.dalveza/service/identity")
  @ResponseWrapper(className="dalveza.portfolio.service.identity.GetTotalAssetCountResponse", localName="getTotalAssetCountResponse", targetNamespace="http://portfolio.dalveza/service/identity")
  @WebResult(targetNamespace="")
  @Action(input="http://portfolio.dalveza/service/identity/IdentitySEI/getTotalAssetCountRequest", output="http://portfolio.dalveza/service/identity/IdentitySEI/getTotalAssetCountResponse", fault={@FaultAction(className=PortfolioFault_Exception.class, value="http://portfolio.dalveza/service/identity/IdentitySEI/getTotalAssetCount/Fault/PortfolioFault")})
  public abstract int getTotalAssetCount(@WebParam(targetNamespace="", name="arg0") String arg0)
    throws PortfolioFault_Exception;

  // Takes a list of Strings and returns UserCatalogInfo entries. This is the same type that
  // addOrUpdateUserCatalogInfo accepts, so an entry read here can be passed to that operation
  // unchanged.
  @WebMethod
  @RequestWrapper(className="dalveza.portfolio.service.identity.GetUserCatalogInfoForCatalogs", localName="getUserCatalogInfoForCatalogs", targetNamespace="http://portfolio.dalveza/service/identity")
  @ResponseWrapper(className="dalveza.portfolio.service.identity.GetUserCatalogInfoForCatalogsResponse", localName="getUserCatalogInfoForCatalogsResponse", targetNamespace="http://portfolio.dalveza/service/identity")
  @WebResult(targetNamespace="")
  @Action(input="http://portfolio.dalveza/service/identity/IdentitySEI/getUserCatalogInfoForCatalogsRequest", output="http://portfolio.dalveza/service/identity/IdentitySEI/getUserCatalogInfoForCatalogsResponse", fault={@FaultAction(className=PortfolioFault_Exception.class, value="http://portfolio.dalveza/service/identity/IdentitySEI/getUserCatalogInfoForCatalogs/Fault/PortfolioFault")})
  public abstract List<UserCatalogInfo> getUserCatalogInfoForCatalogs(@WebParam(targetNamespace="", name="arg0") String arg0, @WebParam(targetNamespace="", name="arg1") List<String> arg1)
    throws PortfolioFault_Exception;

  // Takes a String plus a list of CatalogDetail values and returns a single Catalog. With an empty
  // or null list the request carries no arg2 elements at all, and the implementation receives both
  // cases the same way.
  @WebMethod
  @RequestWrapper(className="dalveza.portfolio.service.identity.GetCatalogDetails", localName="getCatalogDetails", targetNamespace="http://portfolio.dalveza/service/identity")
  @ResponseWrapper(className="dalveza.portfolio.service.identity.GetCatalogDetailsResponse", localName="getCatalogDetailsResponse", targetNamespace="http://portfolio.dalveza/service/identity")
  @WebResult(targetNamespace="")
  @Action(input="http://portfolio.dalveza/service/identity/IdentitySEI/getCatalogDetailsRequest", output="http://portfolio.dalveza/service/identity/IdentitySEI/getCatalogDetailsResponse", fault={@FaultAction(className=PortfolioFault_Exception.class, value="http://portfolio.dalveza/service/identity/IdentitySEI/getCatalogDetails/Fault/PortfolioFault")})
  public abstract Catalog getCatalogDetails(@WebParam(targetNamespace="", name="arg0") String arg0, @WebParam(targetNamespace="", name="arg1") String arg1, @WebParam(targetNamespace="", name="arg2") List<CatalogDetail> arg2)
    throws PortfolioFault_Exception;

  // Returns a DiskPreviewInfo for two String arguments. A value read here has exactly the type
  // that setDiskPreviewInfo takes as its third argument.
  @WebMethod
  @RequestWrapper(className="dalveza.portfolio.service.identity.GetDiskPreviewInfo", localName="getDiskPreviewInfo", targetNamespace="http://portfolio.dalveza/service/identity")
  @ResponseWrapper(className="dalveza.portfolio.service.identity.GetDiskPreviewInfoResponse", localName="getDiskPreviewInfoResponse", targetNamespace="http://portfolio.dalveza/service/identity")
  @WebResult(targetNamespace="")
  @Action(input="http://portfolio.dalveza/service/identity/IdentitySEI/getDiskPreviewInfoRequest", output="http://portfolio.dalveza/service/identity/IdentitySEI/getDiskPreviewInfoResponse", fault={@FaultAction(className=PortfolioFault_Exception.class, value="http://portfolio.dalveza/service/identity/IdentitySEI/getDiskPreviewInfo/Fault/PortfolioFault")})
  public abstract DiskPreviewInfo getDiskPreviewInfo(@WebParam(targetNamespace="", name="arg0") String arg0, @WebParam(targetNamespace="", name="arg1") String arg1)
    throws PortfolioFault_Exception;

  // The trailing primitive boolean becomes false when its element is absent, so a client that
  // omits it looks the same to the server as one that sends false. The DiskPreviewInfo argument is
  // sent as one nested arg2 element; a null object simply leaves that element out.
  @WebMethod
  @RequestWrapper(className="dalveza.portfolio.service.identity.SetDiskPreviewInfo", localName="setDiskPreviewInfo", targetNamespace="http://portfolio.dalveza/service/identity")
  @ResponseWrapper(className="dalveza.portfolio.service.identity.SetDiskPreviewInfoResponse", localName="setDiskPreviewInfoResponse", targetNamespace="http://portfolio.dalveza/service/identity")
  @Action(input="http://portfolio.dalveza/service/identity/IdentitySEI/setDiskPreviewInfoRequest", output="http://portfolio.dalveza/service/identity/IdentitySEI/setDiskPreviewInfoResponse", fault={@FaultAction(className=PortfolioFault_Exception.class, value="http://portfolio.dalveza/service/identity/IdentitySEI/setDiskPreviewInfo/Fault/PortfolioFault")})
  public abstract void setDiskPreviewInfo(@WebParam(targetNamespace="", name="arg0") String arg0, @WebParam(targetNamespace="", name="arg1") String arg1, @WebParam(targetNamespace="", name="arg2") DiskPreviewInfo arg2, @WebParam(targetNamespace="", name="arg3") boolean arg3)
    throws PortfolioFault_Exception;

  // Takes only the leading String and an UploadSettings object, with no second String as most
  // catalog-settings calls have. No operation in this interface returns UploadSettings, so current
  // values cannot be read back through this contract.
  @WebMethod
  @RequestWrapper(className="dalveza.portfolio.service.identity.UpdateDefaultUploadSettings", localName="updateDefaultUploadSettings", targetNamespace="http://portfolio.dalveza/service/identity")
  @ResponseWrapper(className="dalveza.portfolio.service.identity.UpdateDefaultUploadSettingsResponse", localName="updateDefaultUploadSettingsResponse", targetNamespace="http://portfolio.dalveza/service/identity")
  @Action(input="http://portfolio.dalveza/service/identity/IdentitySEI/updateDefaultUploadSettingsRequest", output="http://portfolio.dalveza/service/identity/IdentitySEI/updateDefaultUploadSettingsResponse", fault={@FaultAction(className=PortfolioFault_Exception.class, value="http://portfolio.dalveza/service/identity/IdentitySEI/updateDefaultUploadSettings/Fault/PortfolioFault")})
  public abstract void updateDefaultUploadSettings(@WebParam(targetNamespace="", name="arg0") String arg0, @WebParam(targetNamespace="", name="arg1") UploadSettings arg1)
    throws PortfolioFault_Exception;

  // Reads a CatalogingOptions for two Strings. updateCatalogingOptions takes the same two Strings
  // followed by this type, so a value read here can be modified and written back through it.
  @WebMethod
  @RequestWrapper(className="dalveza.portfolio.service.identity.GetCatalogingOptions", localName="getCatalogingOptions", targetNamespace="http://portfolio.dalveza/service/identity")
  @ResponseWrapper(className="dalveza.portfolio.service.identity.GetCatalogingOptionsResponse", localName="getCatalogingOptionsResponse", targetNamespace="http://portfolio.dalveza/service/identity")
  @WebResult(targetNamespace="")
  @Action(input="http://portfolio.dalveza/service/identity/IdentitySEI/getCatalogingOptionsRequest", output="http://portfolio.dalveza/service/identity/IdentitySEI/getCatalogingOptionsResponse", fault={@FaultAction(className=PortfolioFault_Exception.class, value="http://portfolio.dalveza/service/identity/IdentitySEI/getCatalogingOptions/Fault/PortfolioFault")})
  public abstract CatalogingOptions getCatalogingOptions(@WebParam(targetNamespace="", name="arg0") String arg0, @WebParam(targetNamespace="", name="arg1") String arg1)
    throws PortfolioFault_Exception;

  // Void. The CatalogingOptions argument travels as a single nested arg2 element. If the caller
  // passes null, that element is omitted and the implementation receives null.
  @WebMethod
  @RequestWrapper(className="dalveza.portfolio.service.identity.UpdateCatalogingOptions", localName="updateCatalogingOptions", targetNamespace="http://portfolio.dalveza/service/identity")
  @ResponseWrapper(className="dalveza.portfolio.service.identity.UpdateCatalogingOptionsResponse", localName="updateCatalogingOptionsResponse", targetNamespace="http://portfolio.dalveza/service/identity")
  @Action(input="http://portfolio.dalveza/service/identity/IdentitySEI/updateCatalogingOptionsRequest", output="http://portfolio.dalveza/service/identity/IdentitySEI/updateCatalogingOptionsResponse", fault={@FaultAction(className=PortfolioFault_Exception.class, value="http://portfolio.dalveza/service/identity/IdentitySEI/updateCatalogingOptions/Fault/PortfolioFault")})
  public abstract void updateCatalogingOptions(@WebParam(targetNamespace="", name="arg0") String arg0, @WebParam(targetNamespace="", name="arg1") String arg1, @WebParam(targetNamespace="", name="arg2") CatalogingOptions arg2)
    throws PortfolioFault_Exception;

  // Returns an ExclusionInfo for two Strings. This is the same type that setExclusionInfo accepts
  // as its third argument, which makes the two operations a read and write pair at the type level.
  @WebMethod
  @RequestWrapper(className="dalveza.portfolio.service.identity.GetExclusionInfo", localName="getExclusionInfo", targetNamespace="http://portfolio.dalveza/service/identity")
  @ResponseWrapper(className="dalveza.portfolio.service.identity.GetExclusionInfoResponse", localName="getExclusionInfoResponse", targetNamespace="http://portfolio.dalveza/service/identity")
  @WebResult(targetNamespace="")
  @Action(input="http://portfolio.dalveza/service/identity/IdentitySEI/getExclusionInfoRequest", output="http://portfolio.dalveza/service/identity/IdentitySEI/getExclusionInfoResponse", fault={@FaultAction(className=PortfolioFault_Exception.class, value="http://portfolio.dalveza/service/identity/IdentitySEI/getExclusionInfo/Fault/PortfolioFault")})
  public abstract ExclusionInfo getExclusionInfo(@WebParam(targetNamespace="", name="arg0") String arg0, @WebParam(targetNamespace="", name="arg1") String arg1)
    throws PortfolioFault_Exception;

  // Void, and takes the whole ExclusionInfo rather than individual changes. Whatever the caller's
  // object holds is what gets sent, so a client that updates only part of it should start from a
  // value read through getExclusionInfo.
  @WebMethod
  @RequestWrapper(className="dalveza.portfolio.service.identity.SetExclusionInfo", localName="setExclusionInfo", targetNamespace="http://portfolio.dalveza/service/identity")
  @ResponseWrapper(className="dalveza.portfolio.service.identity.SetExclusionInfoResponse", localName="setExclusionInfoResponse", targetNamespace="http://portfolio.dalveza/service/identity")
  @Action(input="http://portfolio.dalveza/service/identity/IdentitySEI/setExclusionInfoRequest", output="http://portfolio.dalveza/service/identity/IdentitySEI/setExclusionInfoResponse", fault={@FaultAction(className=PortfolioFault_Exception.class, value="http://portfolio.dalveza/service/identity/IdentitySEI/setExclusionInfo/Fault/PortfolioFault")})
  public abstract void setExclusionInfo(@WebParam(targetNamespace="", name="arg0") String arg0, @WebParam(targetNamespace="", name="arg1") String arg1, @WebParam(targetNamespace="", name="arg2") ExclusionInfo arg2)
    throws PortfolioFault_Exception;

  // Unlike the other getters, this one carries a primitive boolean as arg2. If that element is
  // missing from a request, the implementation sees false. The result is a single IngestConfig.
  @WebMethod
  @RequestWrapper(className="dalveza.portfolio.service.identity.GetIngestConfig", localName="getIngestConfig", targetNamespace="http://portfolio.dalveza/service/identity")
  @ResponseWrapper(className="dalveza.portfolio.service.identity.GetIngestConfigResponse", localName="getIngestConfigResponse", targetNamespace="http://portfolio.dalveza/service/identity")
  @WebResult(targetNamespace="")
  @Action(input="http://portfolio.dalveza/service/identity/IdentitySEI/getIngestConfigRequest", output="http://portfolio.dalveza/service/identity/IdentitySEI/getIngestConfigResponse", fault={@FaultAction(className=PortfolioFault_Exception.class, value="http://portfolio.dalveza/service/identity/IdentitySEI/getIngestConfig/Fault/PortfolioFault")})
  public abstract IngestConfig getIngestConfig(@WebParam(targetNamespace="", name="arg0") String arg0, @WebParam(targetNamespace="", name="arg1") String arg1, @WebParam(targetNamespace="", name="arg2") boolean arg2)
    throws PortfolioFault_Exception;

  // Void counterpart of getIngestConfig. It sends a full IngestConfig as arg2 and carries no
  // boolean flag, so the arg2 flag of the getter has no equivalent on the write side.
  @WebMethod
  @RequestWrapper(className="dalveza.portfolio.service.identity.SetIngestConfig", localName="setIngestConfig", targetNamespace="http://portfolio.dalveza/service/identity")
  @ResponseWrapper(className="dalveza.portfolio.service.identity.SetIngestConfigResponse", localName="setIngestConfigResponse", targetNamespace="http://portfolio.dalveza/service/identity")
  @Action(input="http://portfolio.dalveza/service/identity/IdentitySEI/setIngestConfigRequest", output="http://portfolio.dalveza/service/identity/IdentitySEI/setIngestConfigResponse", fault={@FaultAction(className=PortfolioFault_Exception.class, value="http://portfolio.dalveza/service/identity/IdentitySEI/setIngestConfig/Fault/PortfolioFault")})
  public abstract void setIngestConfig(@WebParam(targetNamespace="", name="arg0") String arg0, @WebParam(targetNamespace="", name="arg1") String arg1, @WebParam(targetNamespace="", name="arg2") IngestConfig arg2)
    throws PortfolioFault_Exception;

  // Takes two Strings and returns a list of CatalogType. As with every list result, a null list
  // and an empty list both reach the client as zero return elements.
  @WebMethod
  @RequestWrapper(className="dalveza.portfolio.service.identity.ListCatalogTypes", localName="listCatalogTypes", targetNamespace="http://portfolio.dalveza/service/identity")
  @ResponseWrapper(className="dalveza.portfolio.service.identity.ListCatalogTypesResponse", localName="listCatalogTypesResponse", targetNamespace="http://portfolio.dalveza/service/identity")
  @WebResult(targetNamespace="")
  @Action(input="http://portfolio.dalveza/service/identity/IdentitySEI/listCatalogTypesRequest", output="http://portfolio.dalveza/service/identity/IdentitySEI/listCatalogTypesResponse", fault={@FaultAction(className=PortfolioFault_Exception.class, value="http://portfolio.dalveza/service/identity/IdentitySEI/listCatalogTypes/Fault/PortfolioFault")})
  public abstract List<CatalogType> listCatalogTypes(@WebParam(targetNamespace="", name="arg0") String arg0, @WebParam(targetNamespace="", name="arg1") String arg1)
    throws PortfolioFault_Exception;

  // Has exactly the same two-String, void signature as unserveCatalog. Only the wrapper element
  // name and action URI route a request to one or the other, so those annotations must stay
  // distinct.
  @WebMethod
  @RequestWrapper(className="dalveza.portfolio.service.identity.ServeCatalog", localName="serveCatalog", targetNamespace="http://portfolio.dalveza/service/identity")
  @ResponseWrapper(className="dalveza.portfolio.service.identity.ServeCatalogResponse", localName="serveCatalogResponse", targetNamespace="http://portfolio.dalveza/service/identity")
  @Action(input="http://portfolio.dalveza/service/identity/IdentitySEI/serveCatalogRequest", output="http://portfolio.dalveza/service/identity/IdentitySEI/serveCatalogResponse", fault={@FaultAction(className=PortfolioFault_Exception.class, value="http://portfolio.dalveza/service/identity/IdentitySEI/serveCatalog/Fault/PortfolioFault")})
  public abstract void serveCatalog(@WebParam(targetNamespace="", name="arg0") String arg0, @WebParam(targetNamespace="", name="arg1") String arg1)
    throws PortfolioFault_Exception;

  // Mirror of serveCatalog in shape. Being request-response, the call returns only after the
  // server answers, which lets a caller rely on any fault being reported before it proceeds.
  @WebMethod
  @RequestWrapper(className="dalveza.portfolio.service.identity.UnserveCatalog", localName="unserveCatalog", targetNamespace="http://portfolio.dalveza/service/identity")
  @ResponseWrapper(className="dalveza.portfolio.service.identity.UnserveCatalogResponse", localName="unserveCatalogResponse", targetNamespace="http://portfolio.dalveza/service/identity")
  @Action(input="http://portfolio.dalveza/service/identity/IdentitySEI/unserveCatalogRequest", output="http://portfolio.dalveza/service/identity/IdentitySEI/unserveCatalogResponse", fault={@FaultAction(className=PortfolioFault_Exception.class, value="http://portfolio.dalveza/service/identity/IdentitySEI/unserveCatalog/Fault/PortfolioFault")})
  public abstract void unserveCatalog(@WebParam(targetNamespace="", name="arg0") String arg0, @WebParam(targetNamespace="", name="arg1") String arg1)
    throws PortfolioFault_Exception;

  // Takes a list of UserCatalogInfo and returns nothing. Nothing in the response tells the caller
  // which entries were added and which were updated; a later read through
  // getUserCatalogInfoForCatalogs is the only way to see the outcome.
  @WebMethod
  @RequestWrapper(className="dalveza.portfolio.service.identity.AddOrUpdateUserCatalogInfo", localName="addOrUpdateUserCatalogInfo", targetNamespace="http://portfolio.dalveza/service/identity")
  @ResponseWrapper(className="dalveza.portfolio.service.identity.AddOrUpdateUserCatalogInfoResponse", localName="addOrUpdateUserCatalogInfoResponse", targetNamespace="http://portfolio.dalveza/service/identity")
  @Action(input="http://portfolio.dalveza/service/identity/IdentitySEI/addOrUpdateUserCatalogInfoRequest", output="http://portfolio.dalveza/service/identity/IdentitySEI/addOrUpdateUserCatalogInfoResponse", fault={@FaultAction(className=PortfolioFault_Exception.class, value="http://portfolio.dalveza/service/identity/IdentitySEI/addOrUpdateUserCatalogInfo/Fault/PortfolioFault")})
  public abstract void addOrUpdateUserCatalogInfo(@WebParam(targetNamespace="", name="arg0") String arg0, @WebParam(targetNamespace="", name="arg1") List<UserCatalogInfo> arg1)
    throws PortfolioFault_Exception;

  // List of User in, list of User out, the same shape as createUsers but with its own wrapper and
  // action. The returned list is the only place where values assigned by the server become visible
  // to the client.
  @WebMethod
  @RequestWrapper(className="dalveza.portfolio.service.identity.UpdateUsers", localName="updateUsers", targetNamespace="http://portfolio.dalveza/service/identity")
  @ResponseWrapper(className="dalveza.portfolio.service.identity.UpdateUsersResponse", localName="updateUsersResponse", targetNamespace="http://portfolio.dalveza/service/identity")
  @WebResult(targetNamespace="")
  @Action(input="http://portfolio.dalveza/service/identity/IdentitySEI/updateUsersRequest", output="http://portfolio.dalveza/service/identity/IdentitySEI/updateUsersResponse", fault={@FaultAction(className=PortfolioFault_Exception.class, value="http://portfolio.dalveza/service/identity/IdentitySEI/updateUsers/Fault/PortfolioFault")})
  public abstract List<User> updateUsers(@WebParam(targetNamespace="", name="arg0") String arg0, @WebParam(targetNamespace="", name="arg1") List<User> arg1)
    throws PortfolioFault_Exception;

  // Returns String entries for the leading String alone. Each driver is described only by its
  // text.
  @WebMethod
  @RequestWrapper(className="dalveza.portfolio.service.identity.ListSqlDrivers", localName="listSqlDrivers", targetNamespace="http://portfolio.dalveza/service/identity")
  @ResponseWrapper(className="dalveza.portfolio.service.identity.ListSqlDriversResponse", localName="listSqlDriversResponse", targetNamespace="http://portfolio.dalveza/service/identity")
  @WebResult(targetNamespace="")
  @Action(input="http://portfolio.dalveza/service/identity/IdentitySEI/listSqlDriversRequest", output="http://portfolio.dalveza/service/identity/IdentitySEI/listSqlDriversResponse", fault={@FaultAction(className=PortfolioFault_Exception.class, value="http://portfolio.dalveza/service/identity/IdentitySEI/listSqlDrivers/Fault/PortfolioFault")})
  public abstract List<String> listSqlDrivers(@WebParam(targetNamespace="", name="arg0") String arg0)
    throws PortfolioFault_Exception;

  // Takes six arguments: five Strings and a primitive int in the arg3 position. The Strings are
  // told apart solely by position, so reordering them compiles but changes what the server
  // receives. A missing arg3 element unmarshals as 0, because the int cannot be null.
  @WebMethod
  @RequestWrapper(className="dalveza.portfolio.service.identity.ListSqlDatabases", localName="listSqlDatabases", targetNamespace="http://portfolio.dalveza/service/identity")
  @ResponseWrapper(className="dalveza.portfolio.service.identity.ListSqlDatabasesResponse", localName="listSqlDatabasesResponse", targetNamespace="http://portfolio.dalveza/service/identity")
  @WebResult(targetNamespace="")
  @Action(input="http://portfolio.dalveza/service/identity/IdentitySEI/listSqlDatabasesRequest", output="http://portfolio.dalveza/service/identity/IdentitySEI/listSqlDatabasesResponse", fault={@FaultAction(className=PortfolioFault_Exception.class, value="http://portfolio.dalveza/service/identity/IdentitySEI/listSqlDatabases/Fault/PortfolioFault")})
  public abstract List<String> listSqlDatabases(@WebParam(targetNamespace="", name="arg0") String arg0, @WebParam(targetNamespace="", name="arg1") String arg1, @WebParam(targetNamespace="", name="arg2") String arg2, @WebParam(targetNamespace="", name="arg3") int arg3, @WebParam(targetNamespace="", name="arg4") String arg4, @WebParam(targetNamespace="", name="arg5") String arg5)
    throws PortfolioFault_Exception;

  // Takes two Strings and a list of Strings, and returns void. When the list is empty or null, no
  // arg2 elements are sent, and the implementation receives the two cases identically.
  @WebMethod
  @RequestWrapper(className="dalveza.portfolio.service.identity.RemoveUsersFromCatalog", localName="removeUsersFromCatalog", targetNamespace="http://portfolio.dalveza/service/identity")
  @ResponseWrapper(className="dalveza.portfolio.service.identity.RemoveUsersFromCatalogResponse", localName="removeUsersFromCatalogResponse", targetNamespace="http://portfolio.dalveza/service/identity")
  @Action(input="http://portfolio.dalveza/service/identity/IdentitySEI/removeUsersFromCatalogRequest", output="http://portfolio.dalveza/service/identity/IdentitySEI/removeUsersFromCatalogResponse", fault={@FaultAction(className=PortfolioFault_Exception.class, value="http://portfolio.dalveza/service/identity/IdentitySEI/removeUsersFromCatalog/Fault/PortfolioFault")})
  public abstract void removeUsersFromCatalog(@WebParam(targetNamespace="", name="arg0") String arg0, @WebParam(targetNamespace="", name="arg1") String arg1, @WebParam(targetNamespace="", name="arg2") List<String> arg2)
    throws PortfolioFault_Exception;

  // Sends a full WatchFolder object plus a trailing primitive boolean. That flag becomes false
  // whenever its element is absent from the request.
  @WebMethod
  @RequestWrapper(className="dalveza.portfolio.service.identity.AddWatchFolder", localName="addWatchFolder", targetNamespace="http://portfolio.dalveza/service/identity")
  @ResponseWrapper(className="dalveza.portfolio.service.identity.AddWatchFolderResponse", localName="addWatchFolderResponse", targetNamespace="http://portfolio.dalveza/service/identity")
  @Action(input="http://portfolio.dalveza/service/identity/IdentitySEI/addWatchFolderRequest", output="http://portfolio.dalveza/service/identity/IdentitySEI/addWatchFolderResponse", fault={@FaultAction(className=PortfolioFault_Exception.class, value="http://portfolio.dalveza/service/identity/IdentitySEI/addWatchFolder/Fault/PortfolioFault")})
  public abstract void addWatchFolder(@WebParam(targetNamespace="", name="arg0") String arg0, @WebParam(targetNamespace="", name="arg1") String arg1, @WebParam(targetNamespace="", name="arg2") WatchFolder arg2, @WebParam(targetNamespace="", name="arg3") boolean arg3)
    throws PortfolioFault_Exception;

  // Identifies the watch folder by a third String rather than by a WatchFolder object, unlike
  // addWatchFolder. A caller must therefore supply that String value itself. All three arguments
  // share the String type and are distinguished only by their order.
  @WebMethod
  @RequestWrapper(className="dalveza.portfolio.service.identity.RemoveWatchFolder", localName="removeWatchFolder", targetNamespace="http://portfolio.dalveza/service/identity")
  @ResponseWrapper(className="dalveza.portfolio.service.identity.RemoveWatchFolderResponse", localName="removeWatchFolderResponse", targetNamespace="http://portfolio.dalveza/service/identity")
  @Action(input="http://portfolio.dalveza/service/identity/IdentitySEI/removeWatchFolderRequest", output="http://portfolio.dalveza/service/identity/IdentitySEI/removeWatchFolderResponse", fault={@FaultAction(className=PortfolioFault_Exception.class, value="http://portfolio.dalveza/service/identity/IdentitySEI/removeWatchFolder/Fault/PortfolioFault")})
  public abstract void removeWatchFolder(@WebParam(targetNamespace="", name="arg0") String arg0, @WebParam(targetNamespace="", name="arg1") String arg1, @WebParam(targetNamespace="", name="arg2") String arg2)
    throws PortfolioFault_Exception;

  // Returns a primitive int for the leading String, so the response always contains a number and
  // never null.
  @WebMethod
  @RequestWrapper(className="dalveza.portfolio.service.identity.GetSeatCount", localName="getSeatCount", targetNamespace="http://portfolio.dalveza/service/identity")
  @ResponseWrapper(className="dalveza.portfolio.service.identity.GetSeatCountResponse", localName="getSeatCountResponse", targetNamespace="http://portfolio.dalveza/service/identity")
  @WebResult(targetNamespace="")
  @Action(input="http://portfolio.dalveza/service/identity/IdentitySEI/getSeatCountRequest", output="http://portfolio.dalveza/service/identity/IdentitySEI/getSeatCountResponse", fault={@FaultAction(className=PortfolioFault_Exception.class, value="http://portfolio.dalveza/service/identity/IdentitySEI/getSeatCount/Fault/PortfolioFault")})
  public abstract int getSeatCount(@WebParam(targetNamespace="", name="arg0") String arg0)
    throws PortfolioFault_Exception;

  // IdentityMapping is a type of this package rather than the asset package; it is bound through
  // the ObjectFactory of this package listed in @XmlSeeAlso. The operation sends a list of
  // mappings and returns a separately unmarshalled list of the same type.
  @WebMethod
  @RequestWrapper(className="dalveza.portfolio.service.identity.CreateIdentityMappings", localName="createIdentityMappings", targetNamespace="http://portfolio.dalveza/service/identity")
  @ResponseWrapper(className="dalveza.portfolio.service.identity.CreateIdentityMappingsResponse", localName="createIdentityMappingsResponse", targetNamespace="http://portfolio.dalveza/service/identity")
  @WebResult(targetNamespace="")
  @Action(input="http://portfolio.dalveza/service/identity/IdentitySEI/createIdentityMappingsRequest", output="http://portfolio.dalveza/service/identity/IdentitySEI/createIdentityMappingsResponse", fault={@FaultAction(className=PortfolioFault_Exception.class, value="http://portfolio.dalveza/service/identity/IdentitySEI/createIdentityMappings/Fault/PortfolioFault")})
  public abstract List<IdentityMapping> createIdentityMappings(@WebParam(targetNamespace="", name="arg0") String arg0, @WebParam(targetNamespace="", name="arg1") List<IdentityMapping> arg1)
    throws PortfolioFault_Exception;

  // IdentityServiceDescription in and out. The same type also serves as the query argument of
  // queryIdentityService and the input of updateWorkgroupsFromMappings, so any change to it alters
  // all of those operations on the wire.
  @WebMethod
  @RequestWrapper(className="dalveza.portfolio.service.identity.CreateIdentityService", localName="createIdentityService", targetNamespace="http://portfolio.dalveza/service/identity")
  @ResponseWrapper(className="dalveza.portfolio.service.identity.CreateIdentityServiceResponse", localName="createIdentityServiceResponse", targetNamespace="http://portfolio.dalveza/service/identity")
  @WebResult(targetNamespace="")
  @Action(input="http://portfolio.dalveza/service/identity/IdentitySEI/createIdentityServiceRequest", output="http://portfolio.dalveza/service/identity/IdentitySEI/createIdentityServiceResponse", fault={@FaultAction(className=PortfolioFault_Exception.class, value="http://portfolio.dalveza/service/identity/IdentitySEI/createIdentityService/Fault/PortfolioFault")})
  public abstract IdentityServiceDescription createIdentityService(@WebParam(targetNamespace="", name="arg0") String arg0, @WebParam(targetNamespace="", name="arg1") IdentityServiceDescription arg1)
    throws PortfolioFault_Exception;

  // Removes by a list of String values rather than by IdentityMapping objects, even though
  // createIdentityMappings works with objects. An empty or null list is sent as no arg1 elements.
  @WebMethod
  @RequestWrapper(className="dalveza.portfolio.service.identity.DeleteIdentityMappings", localName="deleteIdentityMappings", targetNamespace="http://portfolio.dalveza/service/identity")
  @ResponseWrapper(className="dalveza.portfolio.service.identity.DeleteIdentityMappingsResponse", localName="deleteIdentityMappingsResponse", targetNamespace="http://portfolio.dalveza/service/identity")
  @Action(input="http://portfolio.dalveza/service/identity/IdentitySEI/deleteIdentityMappingsRequest", output="http://portfolio.dalveza/service/identity/IdentitySEI/deleteIdentityMappingsResponse", fault={@FaultAction(className=PortfolioFault_Exception.class, value="http://portfolio.dalveza/service/identity/IdentitySEI/deleteIdentityMappings/Fault/PortfolioFault")})
  public abstract void deleteIdentityMappings(@WebParam(targetNamespace="", name="arg0") String arg0, @WebParam(targetNamespace="", name="arg1") List<String> arg1)
    throws PortfolioFault_Exception;

  // Takes two Strings and returns void. The second String identifies the target here, whereas
  // updateIdentityService and createIdentityService carry a full IdentityServiceDescription.
  @WebMethod
  @RequestWrapper(className="dalveza.portfolio.service.identity.DeleteIdentityService", localName="deleteIdentityService", targetNamespace="http://portfolio.dalveza/service/identity")
  @ResponseWrapper(className="dalveza.portfolio.service.identity.DeleteIdentityServiceResponse", localName="deleteIdentityServiceResponse", targetNamespace="http://portfolio.dalveza/service/identity")
  @Action(input="http://portfolio.dalveza/service/identity/IdentitySEI/deleteIdentityServiceRequest", output="http://portfolio.dalveza/service/identity/IdentitySEI/deleteIdentityServiceResponse", fault={@FaultAction(className=PortfolioFault_Exception.class, value="http://portfolio.dalveza/service/identity/IdentitySEI/deleteIdentityService/Fault/PortfolioFault")})
  public abstract void deleteIdentityService(@WebParam(targetNamespace="", name="arg0") String arg0, @WebParam(targetNamespace="", name="arg1") String arg1)
    throws PortfolioFault_Exception;

  // Takes two Strings and returns a list of IdentityMapping, the same element type that
  // updateIdentityMapping accepts one at a time.
  @WebMethod
  @RequestWrapper(className="dalveza.portfolio.service.identity.GetIdentityMappingsForService", localName="getIdentityMappingsForService", targetNamespace="http://portfolio.dalveza/service/identity")
  @ResponseWrapper(className="dalveza.portfolio.service.identity.GetIdentityMappingsForServiceResponse", localName="getIdentityMappingsForServiceResponse", targetNamespace="http://portfolio.dalveza/service/identity")
  @WebResult(targetNamespace="")
  @Action(input="http://portfolio.dalveza/service/identity/IdentitySEI/getIdentityMappingsForServiceRequest", output="http://portfolio.dalveza/service/identity/IdentitySEI/getIdentityMappingsForServiceResponse", fault={@FaultAction(className=PortfolioFault_Exception.class, value="http://portfolio.dalveza/service/identity/IdentitySEI/getIdentityMappingsForService/Fault/PortfolioFault")})
  public abstract List<IdentityMapping> getIdentityMappingsForService(@WebParam(targetNamespace="", name="arg0") String arg0, @WebParam(targetNamespace="", name="arg1") String arg1)
    throws PortfolioFault_Exception;

  // Despite the singular name, the result is a list of IdentityServiceDescription, and it takes
  // only the leading String. Callers have to handle zero, one or several entries.
  @WebMethod
  @RequestWrapper(className="dalveza.portfolio.service.identity.GetIdentityServiceDescription", localName="getIdentityServiceDescription", targetNamespace="http://portfolio.dalveza/service/identity")
  @ResponseWrapper(className="dalveza.portfolio.service.identity.GetIdentityServiceDescriptionResponse", localName="getIdentityServiceDescriptionResponse", targetNamespace="http://portfolio.dalveza/service/identity")
  @WebResult(targetNamespace="")
  @Action(input="http://portfolio.dalveza/service/identity/IdentitySEI/getIdentityServiceDescriptionRequest", output="http://portfolio.dalveza/service/identity/IdentitySEI/getIdentityServiceDescriptionResponse", fault={@FaultAction(className=PortfolioFault_Exception.class, value="http://portfolio.dalveza/service/identity/IdentitySEI/getIdentityServiceDescription/Fault/PortfolioFault")})
  public abstract List<IdentityServiceDescription> getIdentityServiceDescription(@WebParam(targetNamespace="", name="arg0") String arg0)
    throws PortfolioFault_Exception;

  // Combines an IdentityServiceDescription, a list of Attribute and a list of Strings into one
  // request, and returns an IdentityServiceQueryResult. Attribute is the same type that
  // getServerSystemInformation returns. The two lists are of different types, so, unlike several
  // other operations, they cannot be swapped by mistake at compile time.
  @WebMethod
  @RequestWrapper(className="dalveza.portfolio.service.identity.QueryIdentityService", localName="queryIdentityService", targetNamespace="http://portfolio.dalveza/service/identity")
  @ResponseWrapper(className="dalveza.portfolio.service.identity.QueryIdentityServiceResponse", localName="queryIdentityServiceResponse", targetNamespace="http://portfolio.dalveza/service/identity")
  @WebResult(targetNamespace="")
  @Action(input="http://portfolio.dalveza/service/identity/IdentitySEI/queryIdentityServiceRequest", output="http://portfolio.dalveza/service/identity/IdentitySEI/queryIdentityServiceResponse", fault={@FaultAction(className=PortfolioFault_Exception.class, value="http://portfolio.dalveza/service/identity/IdentitySEI/queryIdentityService/Fault/PortfolioFault")})
  public abstract IdentityServiceQueryResult queryIdentityService(@WebParam(targetNamespace="", name="arg0") String arg0, @WebParam(targetNamespace="", name="arg1") IdentityServiceDescription arg1, @WebParam(targetNamespace="", name="arg2") List<Attribute> arg2, @WebParam(targetNamespace="", name="arg3") List<String> arg3)
    throws PortfolioFault_Exception;

  // Updates a single IdentityMapping rather than a list, unlike the batch create and delete
  // operations for mappings. Updating several mappings therefore takes one request-response round
  // trip each.
  @WebMethod
  @RequestWrapper(className="dalveza.portfolio.service.identity.UpdateIdentityMapping", localName="updateIdentityMapping", targetNamespace="http://portfolio.dalveza/service/identity")
  @ResponseWrapper(className="dalveza.portfolio.service.identity.UpdateIdentityMappingResponse", localName="updateIdentityMappingResponse", targetNamespace="http://portfolio.dalveza/service/identity")
  @Action(input="http://portfolio.dalveza/service/identity/IdentitySEI/updateIdentityMappingRequest", output="http://portfolio.dalveza/service/identity/IdentitySEI/updateIdentityMappingResponse", fault={@FaultAction(className=PortfolioFault_Exception.class, value="http://portfolio.dalveza/service/identity/IdentitySEI/updateIdentityMapping/Fault/PortfolioFault")})
  public abstract void updateIdentityMapping(@WebParam(targetNamespace="", name="arg0") String arg0, @WebParam(targetNamespace="", name="arg1") IdentityMapping arg1)
    throws PortfolioFault_Exception;

  // Void. It sends a full IdentityServiceDescription, so the server receives the entire object and
  // not a list of changed fields.
  @WebMethod
  @RequestWrapper(className="dalveza.portfolio.service.identity.UpdateIdentityService", localName="updateIdentityService", targetNamespace="http://portfolio.dalveza/service/identity")
  @ResponseWrapper(className="dalveza.portfolio.service.identity.UpdateIdentityServiceResponse", localName="updateIdentityServiceResponse", targetNamespace="http://portfolio.dalveza/service/identity")
  @Action(input="http://portfolio.dalveza/service/identity/IdentitySEI/updateIdentityServiceRequest", output="http://portfolio.dalveza/service/identity/IdentitySEI/updateIdentityServiceResponse", fault={@FaultAction(className=PortfolioFault_Exception.class, value="http://portfolio.dalveza/service/identity/IdentitySEI/updateIdentityService/Fault/PortfolioFault")})
  public abstract void updateIdentityService(@WebParam(targetNamespace="", name="arg0") String arg0, @WebParam(targetNamespace="", name="arg1") IdentityServiceDescription arg1)
    throws PortfolioFault_Exception;

  // Takes an IdentityServiceDescription and returns a list of Entity, a type of this package bound
  // through its ObjectFactory. Entity appears in no other signature in this interface.
  @WebMethod
  @RequestWrapper(className="dalveza.portfolio.service.identity.UpdateWorkgroupsFromMappings", localName="updateWorkgroupsFromMappings", targetNamespace="http://portfolio.dalveza/service/identity")
  @ResponseWrapper(className="dalveza.portfolio.service.identity.UpdateWorkgroupsFromMappingsResponse", localName="updateWorkgroupsFromMappingsResponse", targetNamespace="http://portfolio.dalveza/service/identity")
  @WebResult(targetNamespace="")
  @Action(input="http://portfolio.dalveza/service/identity/IdentitySEI/updateWorkgroupsFromMappingsRequest", output="http://portfolio.dalveza/service/identity/IdentitySEI/updateWorkgroupsFromMappingsResponse", fault={@FaultAction(className=PortfolioFault_Exception.class, value="http://portfolio.dalveza/service/identity/IdentitySEI/updateWorkgroupsFromMappings/Fault/PortfolioFault")})
  public abstract List<Entity> updateWorkgroupsFromMappings(@WebParam(targetNamespace="", name="arg0") String arg0, @WebParam(targetNamespace="", name="arg1") IdentityServiceDescription arg1)
    throws PortfolioFault_Exception;

  // Returns a primitive boolean and takes only the leading String, with no
  // IdentityServiceDescription argument. The request therefore cannot tie its answer to one
  // particular description.
  @WebMethod
  @RequestWrapper(className="dalveza.portfolio.service.identity.IsUpdateWorkgroupsFromMappingsInProgress", localName="isUpdateWorkgroupsFromMappingsInProgress", targetNamespace="http://portfolio.dalveza/service/identity")
  @ResponseWrapper(className="dalveza.portfolio.service.identity.IsUpdateWorkgroupsFromMappingsInProgressResponse", localName="isUpdateWorkgroupsFromMappingsInProgressResponse", targetNamespace="http://portfolio.dalveza/service/identity")
  @WebResult(targetNamespace="")
  @Action(input="http://portfolio.dalveza/service/identity/IdentitySEI/isUpdateWorkgroupsFromMappingsInProgressRequest", output="http://portfolio.dalveza/service/identity/IdentitySEI/isUpdateWorkgroupsFromMappingsInProgressResponse", fault={@FaultAction(className=PortfolioFault_Exception.class, value="http://portfolio.dalveza/service/identity/IdentitySEI/isUpdateWorkgroupsFromMappingsInProgress/Fault/PortfolioFault")})
  public abstract boolean isUpdateWorkgroupsFromMappingsInProgress(@WebParam(targetNamespace="", name="arg0") String arg0)
    throws PortfolioFault_Exception;

  // Returns a list of MetadataDefinition for the leading String alone. This is the same element
  // type that addMetadataDefinitions and updateMetadataDefinitions accept.
  @WebMethod
  @RequestWrapper(className="dalveza.portfolio.service.identity.GetMetadataDefinitions", localName="getMetadataDefinitions", targetNamespace="http://portfolio.dalveza/service/identity")
  @ResponseWrapper(className="dalveza.portfolio.service.identity.GetMetadataDefinitionsResponse", localName="getMetadataDefinitionsResponse", targetNamespace="http://portfolio.dalveza/service/identity")
  @WebResult(targetNamespace="")
  @Action(input="http://portfolio.dalveza/service/identity/IdentitySEI/getMetadataDefinitionsRequest", output="http://portfolio.dalveza/service/identity/IdentitySEI/getMetadataDefinitionsResponse", fault={@FaultAction(className=PortfolioFault_Exception.class, value="http://portfolio.dalveza/service/identity/IdentitySEI/getMetadataDefinitions/Fault/PortfolioFault")})
  public abstract List<MetadataDefinition> getMetadataDefinitions(@WebParam(targetNamespace="", name="arg0") String arg0)
    throws PortfolioFault_Exception;

  // Sends a list of MetadataDefinition and gets a list back. The returned instances are the only
  // ones carrying anything the server sets; the argument list on the client side is left as it
  // was.
  @WebMethod
  @RequestWrapper(className="dalveza.portfolio.service.identity.AddMetadataDefinitions", localName="addMetadataDefinitions", targetNamespace="http://portfolio.dalveza/service/identity")
  @ResponseWrapper(className="dalveza.portfolio.service.identity.AddMetadataDefinitionsResponse", localName="addMetadataDefinitionsResponse", targetNamespace="http://portfolio.dalveza/service/identity")
  @WebResult(targetNamespace="")
  @Action(input="http://portfolio.dalveza/service/identity/IdentitySEI/addMetadataDefinitionsRequest", output="http://portfolio.dalveza/service/identity/IdentitySEI/addMetadataDefinitionsResponse", fault={@FaultAction(className=PortfolioFault_Exception.class, value="http://portfolio.dalveza/service/identity/IdentitySEI/addMetadataDefinitions/Fault/PortfolioFault")})
  public abstract List<MetadataDefinition> addMetadataDefinitions(@WebParam(targetNamespace="", name="arg0") String arg0, @WebParam(targetNamespace="", name="arg1") List<MetadataDefinition> arg1)
    throws PortfolioFault_Exception;

  // Removes by String values, not by MetadataDefinition objects. A null or empty list marshals to
  // zero arg1 elements.
  @WebMethod
  @RequestWrapper(className="dalveza.portfolio.service.identity.RemoveMetadataDefinitions", localName="removeMetadataDefinitions", targetNamespace="http://portfolio.dalveza/service/identity")
  @ResponseWrapper(className="dalveza.portfolio.service.identity.RemoveMetadataDefinitionsResponse", localName="removeMetadataDefinitionsResponse", targetNamespace="http://portfolio.dalveza/service/identity")
  @Action(input="http://portfolio.dalveza/service/identity/IdentitySEI/removeMetadataDefinitionsRequest", output="http://portfolio.dalveza/service/identity/IdentitySEI/removeMetadataDefinitionsResponse", fault={@FaultAction(className=PortfolioFault_Exception.class, value="http://portfolio.dalveza/service/identity/IdentitySEI/removeMetadataDefinitions/Fault/PortfolioFault")})
  public abstract void removeMetadataDefinitions(@WebParam(targetNamespace="", name="arg0") String arg0, @WebParam(targetNamespace="", name="arg1") List<String> arg1)
    throws PortfolioFault_Exception;

  // Void update taking whole MetadataDefinition objects. Because nothing is returned, a caller
  // that needs the stored state has to read it again through getMetadataDefinitions.
  @WebMethod
  @RequestWrapper(className="dalveza.portfolio.service.identity.UpdateMetadataDefinitions", localName="updateMetadataDefinitions", targetNamespace="http://portfolio.dalveza/service/identity")
  @ResponseWrapper(className="dalveza.portfolio.service.identity.UpdateMetadataDefinitionsResponse", localName="updateMetadataDefinitionsResponse", targetNamespace="http://portfolio.dalveza/service/identity")
  @Action(input="http://portfolio.dalveza/service/identity/IdentitySEI/updateMetadataDefinitionsRequest", output="http://portfolio.dalveza/service/identity/IdentitySEI/updateMetadataDefinitionsResponse", fault={@FaultAction(className=PortfolioFault_Exception.class, value="http://portfolio.dalveza/service/identity/IdentitySEI/updateMetadataDefinitions/Fault/PortfolioFault")})
  public abstract void updateMetadataDefinitions(@WebParam(targetNamespace="", name="arg0") String arg0, @WebParam(targetNamespace="", name="arg1") List<MetadataDefinition> arg1)
    throws PortfolioFault_Exception;

  // Takes two Strings and returns folder names as plain String entries rather than
  // FileSystemObject values. Those richer values come only from getServerFolderContents.
  @WebMethod
  @RequestWrapper(className="dalveza.portfolio.service.identity.GetServerFolderNames", localName="getServerFolderNames", targetNamespace="http://portfolio.dalveza/service/identity")
  @ResponseWrapper(className="dalveza.portfolio.service.identity.GetServerFolderNamesResponse", localName="getServerFolderNamesResponse", targetNamespace="http://portfolio.dalveza/service/identity")
  @WebResult(targetNamespace="")
  @Action(input="http://portfolio.dalveza/service/identity/IdentitySEI/getServerFolderNamesRequest", output="http://portfolio.dalveza/service/identity/IdentitySEI/getServerFolderNamesResponse", fault={@FaultAction(className=PortfolioFault_Exception.class, value="http://portfolio.dalveza/service/identity/IdentitySEI/getServerFolderNames/Fault/PortfolioFault")})
  public abstract List<String> getServerFolderNames(@WebParam(targetNamespace="", name="arg0") String arg0, @WebParam(targetNamespace="", name="arg1") String arg1)
    throws PortfolioFault_Exception;

  // The third argument is a boxed Boolean, so the implementation can receive true, false or null.
  // Null arrives when the element is omitted. The trailing list of Strings behaves the same
  // whether it is empty or null, and the result is a list of FileSystemObject.
  @WebMethod
  @RequestWrapper(className="dalveza.portfolio.service.identity.GetServerFolderContents", localName="getServerFolderContents", targetNamespace="http://portfolio.dalveza/service/identity")
  @ResponseWrapper(className="dalveza.portfolio.service.identity.GetServerFolderContentsResponse", localName="getServerFolderContentsResponse", targetNamespace="http://portfolio.dalveza/service/identity")
  @WebResult(targetNamespace="")
  @Action(input="http://portfolio.dalveza/service/identity/IdentitySEI/getServerFolderContentsRequest", output="http://portfolio.dalveza/service/identity/IdentitySEI/getServerFolderContentsResponse", fault={@FaultAction(className=PortfolioFault_Exception.class, value="http://portfolio.dalveza/service/identity/IdentitySEI/getServerFolderContents/Fault/PortfolioFault")})
  public abstract List<FileSystemObject> getServerFolderContents(@WebParam(targetNamespace="", name="arg0") String arg0, @WebParam(targetNamespace="", name="arg1") String arg1, @WebParam(targetNamespace="", name="arg2") Boolean arg2, @WebParam(targetNamespace="", name="arg3") List<String> arg3)
    throws PortfolioFault_Exception;

  // Its single parameter is published under the element name sessionId rather than arg0, unlike
  // every other operation here. A hand-built request must use that name. The result is a list of
  // Attribute, the same type that queryIdentityService takes.
  @WebMethod
  @RequestWrapper(className="dalveza.portfolio.service.identity.GetServerSystemInformation", localName="getServerSystemInformation", targetNamespace="http://portfolio.dalveza/service/identity")
  @ResponseWrapper(className="dalveza.portfolio.service.identity.GetServerSystemInformationResponse", localName="getServerSystemInformationResponse", targetNamespace="http://portfolio.dalveza/service/identity")
  @WebResult(targetNamespace="")
  @Action(input="http://portfolio.dalveza/service/identity/IdentitySEI/getServerSystemInformationRequest", output="http://portfolio.dalveza/service/identity/IdentitySEI/getServerSystemInformationResponse", fault={@FaultAction(className=PortfolioFault_Exception.class, value="http://portfolio.dalveza/service/identity/IdentitySEI/getServerSystemInformation/Fault/PortfolioFault")})
  public abstract List<Attribute> getServerSystemInformation(@WebParam(targetNamespace="", name="sessionId") String sessionId)
    throws PortfolioFault_Exception;
  // Declared as public without abstract and with the annotation attributes in a different order.
  // Interface methods are implicitly public and abstract, and annotation attribute order carries
  // no meaning, so the contract follows the same rules as the operations above. It takes two
  // Strings and returns a list of MetadataMapping.
  @WebMethod
  @RequestWrapper(localName = "getMetadataMappings", targetNamespace = "http://portfolio.dalveza/service/identity", className = "dalveza.portfolio.service.identity.GetMetadataMappings")
  @ResponseWrapper(localName = "getMetadataMappingsResponse", targetNamespace = "http://portfolio.dalveza/service/identity", className = "dalveza.portfolio.service.identity.GetMetadataMappingsResponse")
  @WebResult(targetNamespace = "")
  @Action(input = "http://portfolio.dalveza/service/identity/IdentitySEI/getMetadataMappingsRequest", output = "http://portfolio.dalveza/service/identity/IdentitySEI/getMetadataMappingsResponse", fault = {
      @FaultAction(className = PortfolioFault_Exception.class, value = "http://portfolio.dalveza/service/identity/IdentitySEI/getMetadataMappings/Fault/PortfolioFault")
  })
  public List<MetadataMapping> getMetadataMappings(
      @WebParam(targetNamespace = "", name = "arg0")
      String arg0, 
      @WebParam(targetNamespace = "", name = "arg1")
      String arg1)
      throws PortfolioFault_Exception
  ;

  // Void, and takes two Strings plus a list of MetadataMapping. As with
  // addOrUpdateUserCatalogInfo, the response does not say which mappings were inserted and which
  // replaced.
  @WebMethod
  @RequestWrapper(localName = "addOrUpdateMetadataMappings", targetNamespace = "http://portfolio.dalveza/service/identity", className = "dalveza.portfolio.service.identity.AddOrUpdateMetadataMappings")
  @ResponseWrapper(localName = "addOrUpdateMetadataMappingsResponse", targetNamespace = "http://portfolio.dalveza/service/identity", className = "dalveza.portfolio.service.identity.AddOrUpdateMetadataMappingsResponse")
  @Action(input = "http://portfolio.dalveza/service/identity/IdentitySEI/addOrUpdateMetadataMappingsRequest", output = "http://portfolio.dalveza/service/identity/IdentitySEI/addOrUpdateMetadataMappingsResponse", fault = {
      @FaultAction(className = PortfolioFault_Exception.class, value = "http://portfolio.dalveza/service/identity/IdentitySEI/addOrUpdateMetadataMappings/Fault/PortfolioFault")
  })
  public void addOrUpdateMetadataMappings(
      @WebParam(targetNamespace = "", name = "arg0")
      String arg0, 
      @WebParam(targetNamespace = "", name = "arg1")
      String arg1, 
      @WebParam(targetNamespace = "", name = "arg2")
      List<MetadataMapping> arg2)
      throws PortfolioFault_Exception
  ;

  // Removes by full MetadataMapping objects rather than by String keys, in contrast to
  // removeMetadataDefinitions. Each object is serialized completely into the request.
  @WebMethod
  @RequestWrapper(localName = "removeMetadataMappings", targetNamespace = "http://portfolio.dalveza/service/identity", className = "dalveza.portfolio.service.identity.RemoveMetadataMappings")
  @ResponseWrapper(localName = "removeMetadataMappingsResponse", targetNamespace = "http://portfolio.dalveza/service/identity", className = "dalveza.portfolio.service.identity.RemoveMetadataMappingsResponse")
  @Action(input = "http://portfolio.dalveza/service/identity/IdentitySEI/removeMetadataMappingsRequest", output = "http://portfolio.dalveza/service/identity/IdentitySEI/removeMetadataMappingsResponse", fault = {
      @FaultAction(className = PortfolioFault_Exception.class, value = "http://portfolio.dalveza/service/identity/IdentitySEI/removeMetadataMappings/Fault/PortfolioFault")
  })
  public void removeMetadataMappings(
      @WebParam(targetNamespace = "", name = "arg0")
      String arg0, 
      @WebParam(targetNamespace = "", name = "arg1")
      String arg1, 
      @WebParam(targetNamespace = "", name = "arg2")
      List<MetadataMapping> arg2)
      throws PortfolioFault_Exception
  ;

  // Returns a list of NamespaceDefinition for the leading String alone. This is the same element
  // type returned by listKnownXmpNamespaces and accepted by addCustomXmpNamespaceDefinitions.
  @WebMethod
  @RequestWrapper(localName = "getCustomXmpNamespaceDefinitions", targetNamespace = "http://portfolio.dalveza/service/identity", className = "dalveza.portfolio.service.identity.GetCustomXmpNamespaceDefinitions")
  @ResponseWrapper(localName = "getCustomXmpNamespaceDefinitionsResponse", targetNamespace = "http://portfolio.dalveza/service/identity", className = "dalveza.portfolio.service.identity.GetCustomXmpNamespaceDefinitionsResponse")
  @WebResult(targetNamespace = "")
  @Action(input = "http://portfolio.dalveza/service/identity/IdentitySEI/getCustomXmpNamespaceDefinitionsRequest", output = "http://portfolio.dalveza/service/identity/IdentitySEI/getCustomXmpNamespaceDefinitionsResponse", fault = {
      @FaultAction(className = PortfolioFault_Exception.class, value = "http://portfolio.dalveza/service/identity/IdentitySEI/getCustomXmpNamespaceDefinitions/Fault/PortfolioFault")
  })
  public List<NamespaceDefinition> getCustomXmpNamespaceDefinitions(
      @WebParam(targetNamespace = "", name = "arg0")
      String arg0)
      throws PortfolioFault_Exception
  ;

  // Takes three Strings and returns void. All three values share one type and are distinguished
  // only by position, so a swapped pair compiles but is sent under the wrong element names.
  @WebMethod
  @RequestWrapper(localName = "setSingleSignonCredentials", targetNamespace = "http://portfolio.dalveza/service/identity", className = "dalveza.portfolio.service.identity.SetSingleSignonCredentials")
  @ResponseWrapper(localName = "setSingleSignonCredentialsResponse", targetNamespace = "http://portfolio.dalveza/service/identity", className = "dalveza.portfolio.service.identity.SetSingleSignonCredentialsResponse")
  @WebResult(targetNamespace = "")
  @Action(input = "http://portfolio.dalveza/service/identity/IdentitySEI/setSingleSignonCredentialsRequest", output = "http://portfolio.dalveza/service/identity/IdentitySEI/setSingleSignonCredentialsResponse", fault = {
      @FaultAction(className = PortfolioFault_Exception.class, value = "http://portfolio.dalveza/service/identity/IdentitySEI/setSingleSignonCredentials/Fault/PortfolioFault")
  })
  public void setSingleSignonCredentials(
      @WebParam(targetNamespace = "", name = "arg0")
      String arg0, 
      @WebParam(targetNamespace = "", name = "arg1")
      String arg1, 
      @WebParam(targetNamespace = "", name = "arg2")
      String arg2)
      throws PortfolioFault_Exception
  ;

  // Returns a single String for the leading String alone. A null result is written as an absent
  // return element, and the client receives null for it.
  @WebMethod
  @RequestWrapper(localName = "getSingleSignonAccountName", targetNamespace = "http://portfolio.dalveza/service/identity", className = "dalveza.portfolio.service.identity.GetSingleSignonAccountName")
  @ResponseWrapper(localName = "getSingleSignonAccountNameResponse", targetNamespace = "http://portfolio.dalveza/service/identity", className = "dalveza.portfolio.service.identity.GetSingleSignonAccountNameResponse")
  @WebResult(targetNamespace = "")
  @Action(input = "http://portfolio.dalveza/service/identity/IdentitySEI/getSingleSignonAccountNameRequest", output = "http://portfolio.dalveza/service/identity/IdentitySEI/getSingleSignonAccountNameResponse", fault = {
      @FaultAction(className = PortfolioFault_Exception.class, value = "http://portfolio.dalveza/service/identity/IdentitySEI/getSingleSignonAccountName/Fault/PortfolioFault")
  })
  public String getSingleSignonAccountName(
      @WebParam(targetNamespace = "", name = "arg0")
      String arg0)
      throws PortfolioFault_Exception
  ;

  // Sends a list of NamespaceDefinition and receives a list of the same type. Only the returned
  // list reflects what the server stored.
  @WebMethod
  @RequestWrapper(localName = "addCustomXmpNamespaceDefinitions", targetNamespace = "http://portfolio.dalveza/service/identity", className = "dalveza.portfolio.service.identity.AddCustomXmpNamespaceDefinitions")
  @ResponseWrapper(localName = "addCustomXmpNamespaceDefinitionsResponse", targetNamespace = "http://portfolio.dalveza/service/identity", className = "dalveza.portfolio.service.identity.AddCustomXmpNamespaceDefinitionsResponse")
  @WebResult(targetNamespace = "")
  @Action(input = "http://portfolio.dalveza/service/identity/IdentitySEI/addCustomXmpNamespaceDefinitionsRequest", output = "http://portfolio.dalveza/service/identity/IdentitySEI/addCustomXmpNamespaceDefinitionsResponse", fault = {
      @FaultAction(className = PortfolioFault_Exception.class, value = "http://portfolio.dalveza/service/identity/IdentitySEI/addCustomXmpNamespaceDefinitions/Fault/PortfolioFault")
  })
  public List<NamespaceDefinition> addCustomXmpNamespaceDefinitions(
      @WebParam(targetNamespace = "", name = "arg0")
      String arg0, 
      @WebParam(targetNamespace = "", name = "arg1")
      List<NamespaceDefinition> arg1)
      throws PortfolioFault_Exception
  ;

  // Removes by a list of Strings rather than by NamespaceDefinition objects. An empty or null list
  // results in no arg1 elements in the request.
  @WebMethod
  @RequestWrapper(localName = "removeCustomXmpNamespaceDefinitions", targetNamespace = "http://portfolio.dalveza/service/identity", className = "dalveza.portfolio.service.identity.RemoveCustomXmpNamespaceDefinitions")
  @ResponseWrapper(localName = "removeCustomXmpNamespaceDefinitionsResponse", targetNamespace = "http://portfolio.dalveza/service/identity", className = "dalveza.portfolio.service.identity.RemoveCustomXmpNamespaceDefinitionsResponse")
  @Action(input = "http://portfolio.dalveza/service/identity/IdentitySEI/removeCustomXmpNamespaceDefinitionsRequest", output = "http://portfolio.dalveza/service/identity/IdentitySEI/removeCustomXmpNamespaceDefinitionsResponse", fault = {
      @FaultAction(className = PortfolioFault_Exception.class, value = "http://portfolio.dalveza/service/identity/IdentitySEI/removeCustomXmpNamespaceDefinitions/Fault/PortfolioFault")
  })
  public void removeCustomXmpNamespaceDefinitions(
      @WebParam(targetNamespace = "", name = "arg0")
      String arg0, 
      @WebParam(targetNamespace = "", name = "arg1")
      List<String> arg1)
      throws PortfolioFault_Exception
  ;

  // Shares its signature shape and element type with getCustomXmpNamespaceDefinitions; only the
  // wrapper and action tell the two requests apart on the wire.
  @WebMethod
  @RequestWrapper(localName = "listKnownXmpNamespaces", targetNamespace = "http://portfolio.dalveza/service/identity", className = "dalveza.portfolio.service.identity.ListKnownXmpNamespaces")
  @ResponseWrapper(localName = "listKnownXmpNamespacesResponse", targetNamespace = "http://portfolio.dalveza/service/identity", className = "dalveza.portfolio.service.identity.ListKnownXmpNamespacesResponse")
  @WebResult(targetNamespace = "")
  @Action(input = "http://portfolio.dalveza/service/identity/IdentitySEI/listKnownXmpNamespacesRequest", output = "http://portfolio.dalveza/service/identity/IdentitySEI/listKnownXmpNamespacesResponse", fault = {
      @FaultAction(className = PortfolioFault_Exception.class, value = "http://portfolio.dalveza/service/identity/IdentitySEI/listKnownXmpNamespaces/Fault/PortfolioFault")
  })
  public List<NamespaceDefinition> listKnownXmpNamespaces(
      @WebParam(targetNamespace = "", name = "arg0")
      String arg0)
      throws PortfolioFault_Exception
  ;

  // The trailing argument is a boxed Boolean, so the implementation sees null whenever the arg3
  // element is omitted, as distinct from an explicit false. The list of Strings in arg2 cannot
  // distinguish empty from null.
  @WebMethod
  @RequestWrapper(localName = "getFieldDefinitions", targetNamespace = "http://portfolio.dalveza/service/identity", className = "dalveza.portfolio.service.identity.GetFieldDefinitions")
  @ResponseWrapper(localName = "getFieldDefinitionsResponse", targetNamespace = "http://portfolio.dalveza/service/identity", className = "dalveza.portfolio.service.identity.GetFieldDefinitionsResponse")
  @WebResult(targetNamespace = "")
  @Action(input = "http://portfolio.dalveza/service/identity/IdentitySEI/getFieldDefinitionsRequest", output = "http://portfolio.dalveza/service/identity/IdentitySEI/getFieldDefinitionsResponse", fault = {
      @FaultAction(className = PortfolioFault_Exception.class, value = "http://portfolio.dalveza/service/identity/IdentitySEI/getFieldDefinitions/Fault/PortfolioFault")
  })
  public List<FieldDefinition> getFieldDefinitions(
      @WebParam(targetNamespace = "", name = "arg0")
      String arg0, 
      @WebParam(targetNamespace = "", name = "arg1")
      String arg1, 
      @WebParam(targetNamespace = "", name = "arg2")
      List<String> arg2, 
      @WebParam(targetNamespace = "", name = "arg3")
      Boolean arg3)
      throws PortfolioFault_Exception
  ;

  // Takes two Strings and a list of FieldDefinition, and returns a list of the same type.
  // Server-assigned values reach the caller only through that returned list.
  @WebMethod
  @RequestWrapper(localName = "addFieldDefinitions", targetNamespace = "http://portfolio.dalveza/service/identity", className = "dalveza.portfolio.service.identity.AddFieldDefinitions")
  @ResponseWrapper(localName = "addFieldDefinitionsResponse", targetNamespace = "http://portfolio.dalveza/service/identity", className = "dalveza.portfolio.service.identity.AddFieldDefinitionsResponse")
  @WebResult(targetNamespace = "")
  @Action(input = "http://portfolio.dalveza/service/identity/IdentitySEI/addFieldDefinitionsRequest", output = "http://portfolio.dalveza/service/identity/IdentitySEI/addFieldDefinitionsResponse", fault = {
      @FaultAction(className = PortfolioFault_Exception.class, value = "http://portfolio.dalveza/service/identity/IdentitySEI/addFieldDefinitions/Fault/PortfolioFault")
  })
  public List<FieldDefinition> addFieldDefinitions(
      @WebParam(targetNamespace = "", name = "arg0")
      String arg0, 
      @WebParam(targetNamespace = "", name = "arg1")
      String arg1, 
      @WebParam(targetNamespace = "", name = "arg2")
      List<FieldDefinition> arg2)
      throws PortfolioFault_Exception
  ;

  // Removes by a list of Strings after two String arguments. It has the same Java shape as
  // removeAllPredefinedValues, so only the wrapper and action route a request to the right
  // operation.
  @WebMethod
  @RequestWrapper(localName = "removeFieldDefinitions", targetNamespace = "http://portfolio.dalveza/service/identity", className = "dalveza.portfolio.service.identity.RemoveFieldDefinitions")
  @ResponseWrapper(localName = "removeFieldDefinitionsResponse", targetNamespace = "http://portfolio.dalveza/service/identity", className = "dalveza.portfolio.service.identity.RemoveFieldDefinitionsResponse")
  @Action(input = "http://portfolio.dalveza/service/identity/IdentitySEI/removeFieldDefinitionsRequest", output = "http://portfolio.dalveza/service/identity/IdentitySEI/removeFieldDefinitionsResponse", fault = {
      @FaultAction(className = PortfolioFault_Exception.class, value = "http://portfolio.dalveza/service/identity/IdentitySEI/removeFieldDefinitions/Fault/PortfolioFault")
  })
  public void removeFieldDefinitions(
      @WebParam(targetNamespace = "", name = "arg0")
      String arg0, 
      @WebParam(targetNamespace = "", name = "arg1")
      String arg1, 
      @WebParam(targetNamespace = "", name = "arg2")
      List<String> arg2)
      throws PortfolioFault_Exception
  ;

  // Void update that takes whole FieldDefinition objects. The stored result is not echoed back, so
  // a caller needing it must read again through getFieldDefinitions.
  @WebMethod
  @RequestWrapper(localName = "updateFieldDefinitions", targetNamespace = "http://portfolio.dalveza/service/identity", className = "dalveza.portfolio.service.identity.UpdateFieldDefinitions")
  @ResponseWrapper(localName = "updateFieldDefinitionsResponse", targetNamespace = "http://portfolio.dalveza/service/identity", className = "dalveza.portfolio.service.identity.UpdateFieldDefinitionsResponse")
  @Action(input = "http://portfolio.dalveza/service/identity/IdentitySEI/updateFieldDefinitionsRequest", output = "http://portfolio.dalveza/service/identity/IdentitySEI/updateFieldDefinitionsResponse", fault = {
      @FaultAction(className = PortfolioFault_Exception.class, value = "http://portfolio.dalveza/service/identity/IdentitySEI/updateFieldDefinitions/Fault/PortfolioFault")
  })
  public void updateFieldDefinitions(
      @WebParam(targetNamespace = "", name = "arg0")
      String arg0, 
      @WebParam(targetNamespace = "", name = "arg1")
      String arg1, 
      @WebParam(targetNamespace = "", name = "arg2")
      List<FieldDefinition> arg2)
      throws PortfolioFault_Exception
  ;

  // Its two trailing List<String> arguments, arg3 and arg4, share a type and are distinguished
  // only by position. Swapping them compiles silently. Either list may be empty, in which case its
  // elements are simply absent from the request.
  @WebMethod
  @RequestWrapper(localName = "addOrRemovePredefinedValues", targetNamespace = "http://portfolio.dalveza/service/identity", className = "dalveza.portfolio.service.identity.AddOrRemovePredefinedValues")
  @ResponseWrapper(localName = "addOrRemovePredefinedValuesResponse", targetNamespace = "http://portfolio.dalveza/service/identity", className = "dalveza.portfolio.service.identity.AddOrRemovePredefinedValuesResponse")
  @Action(input = "http://portfolio.dalveza/service/identity/IdentitySEI/addOrRemovePredefinedValuesRequest", output = "http://portfolio.dalveza/service/identity/IdentitySEI/addOrRemovePredefinedValuesResponse", fault = {
      @FaultAction(className = PortfolioFault_Exception.class, value = "http://portfolio.dalveza/service/identity/IdentitySEI/addOrRemovePredefinedValues/Fault/PortfolioFault")
  })
  public void addOrRemovePredefinedValues(
      @WebParam(targetNamespace = "", name = "arg0")
      String arg0, 
      @WebParam(targetNamespace = "", name = "arg1")
      String arg1, 
      @WebParam(targetNamespace = "", name = "arg2")
      String arg2, 
      @WebParam(targetNamespace = "", name = "arg3")
      List<String> arg3, 
      @WebParam(targetNamespace = "", name = "arg4")
      List<String> arg4)
      throws PortfolioFault_Exception
  ;

  // Takes two Strings and a list of Strings, and returns void. Its Java signature matches
  // removeFieldDefinitions, so editing one block's wrapper or action names by mistake could route
  // requests to the other operation.
  @WebMethod
  @RequestWrapper(localName = "removeAllPredefinedValues", targetNamespace = "http://portfolio.dalveza/service/identity", className = "dalveza.portfolio.service.identity.RemoveAllPredefinedValues")
  @ResponseWrapper(localName = "removeAllPredefinedValuesResponse", targetNamespace = "http://portfolio.dalveza/service/identity", className = "dalveza.portfolio.service.identity.RemoveAllPredefinedValuesResponse")
  @Action(input = "http://portfolio.dalveza/service/identity/IdentitySEI/removeAllPredefinedValuesRequest", output = "http://portfolio.dalveza/service/identity/IdentitySEI/removeAllPredefinedValuesResponse", fault = {
      @FaultAction(className = PortfolioFault_Exception.class, value = "http://portfolio.dalveza/service/identity/IdentitySEI/removeAllPredefinedValues/Fault/PortfolioFault")
  })
  public void removeAllPredefinedValues(
      @WebParam(targetNamespace = "", name = "arg0")
      String arg0, 
      @WebParam(targetNamespace = "", name = "arg1")
      String arg1, 
      @WebParam(targetNamespace = "", name = "arg2")
      List<String> arg2)
      throws PortfolioFault_Exception
  ;

  // Takes three Strings, then a list of NestedValue in arg3, then a trailing String in arg4. It
  // returns a list of NestedValue; that returned list is the only channel through which values set
  // by the server reach the client.
  @WebMethod
  @RequestWrapper(localName = "addNestedPredefinedValues", targetNamespace = "http://portfolio.dalveza/service/identity", className = "dalveza.portfolio.service.identity.AddNestedPredefinedValues")
  @ResponseWrapper(localName = "addNestedPredefinedValuesResponse", targetNamespace = "http://portfolio.dalveza/service/identity", className = "dalveza.portfolio.service.identity.AddNestedPredefinedValuesResponse")
  @WebResult(targetNamespace = "")
  @Action(input = "http://portfolio.dalveza/service/identity/IdentitySEI/addNestedPredefinedValuesRequest", output = "http://portfolio.dalveza/service/identity/IdentitySEI/addNestedPredefinedValuesResponse", fault = {
      @FaultAction(className = PortfolioFault_Exception.class, value = "http://portfolio.dalveza/service/identity/IdentitySEI/addNestedPredefinedValues/Fault/PortfolioFault")
  })
  public List<NestedValue> addNestedPredefinedValues(
      @WebParam(targetNamespace = "", name = "arg0")
      String arg0, 
      @WebParam(targetNamespace = "", name = "arg1")
      String arg1, 
      @WebParam(targetNamespace = "", name = "arg2")
      String arg2, 
      @WebParam(targetNamespace = "", name = "arg3")
      List<NestedValue> arg3, 
      @WebParam(targetNamespace = "", name = "arg4")
      String arg4)
      throws PortfolioFault_Exception
  ;

  // Takes five Strings and returns void. Every argument shares one type and is identified only by
  // position, arg0 to arg4, so the compiler cannot catch a misordered call.
  @WebMethod
  @RequestWrapper(localName = "changeNestedPredefinedValue", targetNamespace = "http://portfolio.dalveza/service/identity", className = "dalveza.portfolio.service.identity.ChangeNestedPredefinedValue")
  @ResponseWrapper(localName = "changeNestedPredefinedValueResponse", targetNamespace = "http://portfolio.dalveza/service/identity", className = "dalveza.portfolio.service.identity.ChangeNestedPredefinedValueResponse")
  @Action(input = "http://portfolio.dalveza/service/identity/IdentitySEI/changeNestedPredefinedValueRequest", output = "http://portfolio.dalveza/service/identity/IdentitySEI/changeNestedPredefinedValueResponse", fault = {
      @FaultAction(className = PortfolioFault_Exception.class, value = "http://portfolio.dalveza/service/identity/IdentitySEI/changeNestedPredefinedValue/Fault/PortfolioFault")
  })
  public void changeNestedPredefinedValue(
      @WebParam(targetNamespace = "", name = "arg0")
      String arg0, 
      @WebParam(targetNamespace = "", name = "arg1")
      String arg1, 
      @WebParam(targetNamespace = "", name = "arg2")
      String arg2, 
      @WebParam(targetNamespace = "", name = "arg3")
      String arg3, 
      @WebParam(targetNamespace = "", name = "arg4")
      String arg4)
      throws PortfolioFault_Exception
  ;

  // Same five-String, void signature as changeNestedPredefinedValue. On the wire, only the wrapper
  // element name and action URI separate the two operations.
  @WebMethod
  @RequestWrapper(localName = "moveNestedPredefinedValue", targetNamespace = "http://portfolio.dalveza/service/identity", className = "dalveza.portfolio.service.identity.MoveNestedPredefinedValue")
  @ResponseWrapper(localName = "moveNestedPredefinedValueResponse", targetNamespace = "http://portfolio.dalveza/service/identity", className = "dalveza.portfolio.service.identity.MoveNestedPredefinedValueResponse")
  @Action(input = "http://portfolio.dalveza/service/identity/IdentitySEI/moveNestedPredefinedValueRequest", output = "http://portfolio.dalveza/service/identity/IdentitySEI/moveNestedPredefinedValueResponse", fault = {
      @FaultAction(className = PortfolioFault_Exception.class, value = "http://portfolio.dalveza/service/identity/IdentitySEI/moveNestedPredefinedValue/Fault/PortfolioFault")
  })
  public void moveNestedPredefinedValue(
      @WebParam(targetNamespace = "", name = "arg0")
      String arg0, 
      @WebParam(targetNamespace = "", name = "arg1")
      String arg1, 
      @WebParam(targetNamespace = "", name = "arg2")
      String arg2, 
      @WebParam(targetNamespace = "", name = "arg3")
      String arg3, 
      @WebParam(targetNamespace = "", name = "arg4")
      String arg4)
      throws PortfolioFault_Exception
  ;

  // Takes three Strings and a list of Strings. A null or empty list produces no arg3 elements, and
  // the implementation receives both cases the same way.
  @WebMethod
  @RequestWrapper(localName = "deleteNestedPredefinedValues", targetNamespace = "http://portfolio.dalveza/service/identity", className = "dalveza.portfolio.service.identity.DeleteNestedPredefinedValues")
  @ResponseWrapper(localName = "deleteNestedPredefinedValuesResponse", targetNamespace = "http://portfolio.dalveza/service/identity", className = "dalveza.portfolio.service.identity.DeleteNestedPredefinedValuesResponse")
  @Action(input = "http://portfolio.dalveza/service/identity/IdentitySEI/deleteNestedPredefinedValuesRequest", output = "http://portfolio.dalveza/service/identity/IdentitySEI/deleteNestedPredefinedValuesResponse", fault = {
      @FaultAction(className = PortfolioFault_Exception.class, value = "http://portfolio.dalveza/service/identity/IdentitySEI/deleteNestedPredefinedValues/Fault/PortfolioFault")
  })
  public void deleteNestedPredefinedValues(
      @WebParam(targetNamespace = "", name = "arg0")
      String arg0, 
      @WebParam(targetNamespace = "", name = "arg1")
      String arg1, 
      @WebParam(targetNamespace = "", name = "arg2")
      String arg2, 
      @WebParam(targetNamespace = "", name = "arg3")
      List<String> arg3)
      throws PortfolioFault_Exception
  ;

  // The only operation without parameters, so its request wrapper is an empty element. It returns
  // a single KeySpecification; a null result would arrive at the client as null.
  @WebMethod
  @RequestWrapper(localName = "getRSAPublicEncryptionKey", targetNamespace = "http://portfolio.dalveza/service/identity", className = "dalveza.portfolio.service.identity.GetRSAPublicEncryptionKey")
  @ResponseWrapper(localName = "getRSAPublicEncryptionKeyResponse", targetNamespace = "http://portfolio.dalveza/service/identity", className = "dalveza.portfolio.service.identity.GetRSAPublicEncryptionKeyResponse")
  @WebResult(targetNamespace = "")
  @Action(input = "http://portfolio.dalveza/service/identity/IdentitySEI/getRSAPublicEncryptionKeyRequest", output = "http://portfolio.dalveza/service/identity/IdentitySEI/getRSAPublicEncryptionKeyResponse", fault = {
      @FaultAction(className = PortfolioFault_Exception.class, value = "http://portfolio.dalveza/service/identity/IdentitySEI/getRSAPublicEncryptionKey/Fault/PortfolioFault")
  })
  public KeySpecification getRSAPublicEncryptionKey()
      throws PortfolioFault_Exception
  ;

  // Takes two Strings and returns void. Being request-response, the call completes only when the
  // server replies, and a failure on the server side reaches the caller as a PortfolioFault.
  @WebMethod
  @RequestWrapper(localName = "importFetchCatalog", targetNamespace = "http://portfolio.dalveza/service/identity", className = "dalveza.portfolio.service.identity.ImportFetchCatalog")
  @ResponseWrapper(localName = "importFetchCatalogResponse", targetNamespace = "http://portfolio.dalveza/service/identity", className = "dalveza.portfolio.service.identity.ImportFetchCatalogResponse")
  @Action(input = "http://portfolio.dalveza/service/identity/IdentitySEI/importFetchCatalogRequest", output = "http://portfolio.dalveza/service/identity/IdentitySEI/importFetchCatalogResponse", fault = {
      @FaultAction(className = PortfolioFault_Exception.class, value = "http://portfolio.dalveza/service/identity/IdentitySEI/importFetchCatalog/Fault/PortfolioFault")
  })
  public void importFetchCatalog(
      @WebParam(targetNamespace = "", name = "arg0")
      String arg0, 
      @WebParam(targetNamespace = "", name = "arg1")
      String arg1)
      throws PortfolioFault_Exception
  ;

  // Returns Catalog objects, the same type that listCatalogs returns, so code that consumes one
  // result can consume the other.
  @WebMethod
  @RequestWrapper(localName = "listFetchCatalogsForImport", targetNamespace = "http://portfolio.dalveza/service/identity", className = "dalveza.portfolio.service.identity.ListFetchCatalogsForImport")
  @ResponseWrapper(localName = "listFetchCatalogsForImportResponse", targetNamespace = "http://portfolio.dalveza/service/identity", className = "dalveza.portfolio.service.identity.ListFetchCatalogsForImportResponse")
  @WebResult(targetNamespace = "")
  @Action(input = "http://portfolio.dalveza/service/identity/IdentitySEI/listFetchCatalogsForImportRequest", output = "http://portfolio.dalveza/service/identity/IdentitySEI/listFetchCatalogsForImportResponse", fault = {
      @FaultAction(className = PortfolioFault_Exception.class, value = "http://portfolio.dalveza/service/identity/IdentitySEI/listFetchCatalogsForImport/Fault/PortfolioFault")
  })
  public List<Catalog> listFetchCatalogsForImport(
      @WebParam(targetNamespace = "", name = "arg0")
      String arg0)
      throws PortfolioFault_Exception
  ;

  // Returns plain String entries for the leading String alone. Any status detail is carried only
  // in the text of those entries.
  @WebMethod
  @RequestWrapper(localName = "getFetchCatalogImportStatus", targetNamespace = "http://portfolio.dalveza/service/identity", className = "dalveza.portfolio.service.identity.GetFetchCatalogImportStatus")
  @ResponseWrapper(localName = "getFetchCatalogImportStatusResponse", targetNamespace = "http://portfolio.dalveza/service/identity", className = "dalveza.portfolio.service.identity.GetFetchCatalogImportStatusResponse")
  @WebResult(targetNamespace = "")
  @Action(input = "http://portfolio.dalveza/service/identity/IdentitySEI/getFetchCatalogImportStatusRequest", output = "http://portfolio.dalveza/service/identity/IdentitySEI/getFetchCatalogImportStatusResponse", fault = {
      @FaultAction(className = PortfolioFault_Exception.class, value = "http://portfolio.dalveza/service/identity/IdentitySEI/getFetchCatalogImportStatus/Fault/PortfolioFault")
  })
  public List<String> getFetchCatalogImportStatus(
      @WebParam(targetNamespace = "", name = "arg0")
      String arg0)
      throws PortfolioFault_Exception
  ;
}
