package dalveza.portfolio.util;

import dalveza.esp.util.Base64;
import dalveza.portfolio.service.asset.Asset;
import dalveza.portfolio.service.asset.AssetFault;
import dalveza.portfolio.service.asset.AssetQuery;
import dalveza.portfolio.service.asset.AssetQueryResultOptions;
import dalveza.portfolio.service.asset.AssetQueryResults;
import dalveza.portfolio.service.asset.AssetQueryTerm;
import dalveza.portfolio.service.asset.AssetSEI;
import dalveza.portfolio.service.asset.AssetSEIService;
import dalveza.portfolio.service.asset.Attribute;
import dalveza.portfolio.service.asset.Catalog;
import dalveza.portfolio.service.asset.CatalogChangeStatus;
import dalveza.portfolio.service.asset.CatalogPermissions;
import dalveza.portfolio.service.asset.CatalogType;
import dalveza.portfolio.service.asset.DiskPreviewInfo;
import dalveza.portfolio.service.asset.ExclusionInfo;
import dalveza.portfolio.service.asset.FieldDefinition;
import dalveza.portfolio.service.asset.FieldValuesChange;
import dalveza.portfolio.service.asset.Folder;
import dalveza.portfolio.service.asset.Gallery;
import dalveza.portfolio.service.asset.Job;
import dalveza.portfolio.service.asset.JobStatus;
import dalveza.portfolio.service.asset.KeySpecification;
import dalveza.portfolio.service.asset.LoggingConfig;
import dalveza.portfolio.service.asset.MediaEngine;
import dalveza.portfolio.service.asset.MultiValuedAttribute;
import dalveza.portfolio.service.asset.QueryOperator;
import dalveza.portfolio.service.asset.Role;
import dalveza.portfolio.service.asset.Task;
import dalveza.portfolio.service.asset.User;
import dalveza.portfolio.service.asset.UserCatalogInfo;
import dalveza.portfolio.service.asset.WatchFolder;
import dalveza.portfolio.service.identity.Entity;
import dalveza.portfolio.service.identity.IdentityMapping;
import dalveza.portfolio.service.identity.IdentitySEI;
import dalveza.portfolio.service.identity.IdentitySEIService;
import dalveza.portfolio.service.identity.IdentityServiceDescription;
import dalveza.portfolio.service.identity.IdentityServiceQueryResult;
import dalveza.service.admin.AdminSEI;
import dalveza.service.admin.AdminSEIService;
import dalveza.service.admin.License;
import dalveza.service.admin.LogFile;
import dalveza.service.admin.Port;
import dalveza.service.admin.PortfolioAdminFault;
import dalveza.service.admin.ServerStatus;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.SequenceInputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.RSAPublicKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.namespace.QName;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamReader;
import javax.xml.transform.sax.SAXSource;

import net.java.dev.jaxb.array.LongArray;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Helper utilities for working with the service.
 *
 */
public class ClientUtils {

  /**
   * Name of the IdentityService.
   */
  public static final String IDENTITY_SERVICE_NAME = "IdentityService";

  /**
   * Name of the IdentityServiceSEI.
   */
  public static final String IDENTITY_SERVICE_SEI_NAME = "IdentitySEIService";

  /**
   * Name of the AdminService.
   */
  public static final String ADMIN_SERVICE_NAME = "AdminService";

  /**
   * Name of the AdminSEI.
   */
  public static final String ADMIN_SERVICE_SEI_NAME = "AdminSEIService";

  /**
   * Name of the AssetService.
   */
  public static final String ASSET_SERVICE_NAME = "AssetService";

  /**
   * Name of the AssetServiceSEI.
   */
  public static final String ASSET_SERVICE_SEI_NAME = "AssetSEIService";

  /**
   * Latest supported service API version.
   */
  private static final String LATEST_API_VERSION = "default";

  /**
   * URL for web service path resolver servlet;
   */
  public static final String WS_URL_SERVLET = "/getwebserviceurl";

  /**
   * Response sent when client needs to supply service name.
   */
  private static final String SERVICE_NAME_REQUIRED = "ServiceNameRequired";

  /**
   * Response sent when supplied version isn't supported.
   */
  private static final String UNKNOWN_VERSION = "UnknownVersion";

  /**
   * Response sent when web service path resolver doesn't recognize supplied
   * service name.
   */
  private static final String UNKNOWN_SERVICE = "UnknownServiceName";

  /**
   * Result which indicates that something went wrong in the servlet itself.
   */
  private static final String INTERNAL_ERROR = "InternalError";

  private static Map<String, String> clientUrlMappingCache = new HashMap<String, String>();

  public static String UPLOAD_ACTION = "upload";
  public static String DEFAULT_UPLOAD_ACTION = "defaultUpload";

  /**
   * Current value for upload 'action' string.
   */
  private static String uploadAction = UPLOAD_ACTION;

  private static JAXBContext identityJaxbContext;
  private static JAXBContext adminJaxbContext;
  private static JAXBContext assetJaxbContext;
  private static JAXBContext netJavaDevJaxbArrayContext;


  /**
   * Set the action string sent with asset uploads.
   *
   * @param newUploadAction New string to use for upload action.
   */
  public static void setUploadAction(String newUploadAction) {
    // Takes effect for every upload started afterwards, process-wide; UPLOAD_ACTION is the value
    // before any call.
    uploadAction = newUploadAction;
  }


  /**
   * Get a reference to the live IdentityService.
   *
   * @param host Host to grab IdentityService from.
   * @param port Port number to contact web service servlet on.
   * @return A reference to the IdentityService.
   * @throws Exception If there's a problem with the service.
   */
  public static IdentitySEI getIdentityService(String host, String port) throws Exception {
    // The first call for a service name makes an HTTP request to the resolver. Constructing the
    // JAX-WS service then reads the WSDL from that URL, so the server must be reachable for both
    // steps. The QName must match the service element in that WSDL.
    URL serviceWsdlURL = new URL(makeServiceWsdlUrl(host, port, IDENTITY_SERVICE_NAME));
    QName serviceQName = new QName("http://portfolio.dalveza/service/identity", IDENTITY_SERVICE_SEI_NAME);
    IdentitySEIService idService = new IdentitySEIService(serviceWsdlURL, serviceQName);
    return idService.getIdentitySEIPort();
  }


  /**
   * Get a URL String pointing to an IdentityService. If you intend to create the service
   * endpoint using getIdentityService, don't use this method; use that one instead, if you'll
   * just immediately use the URL string to construct something like a SOAPClient.
   *
   * @param host Host to grab IdentityService from.
   * @param port Port number to contact web service servlet on.
   * @return A URL String to the IdentityService.
   */
  public static String getIdentityServiceURLString(String host, String port) {
    // Unlike the admin and asset variants, this returns the endpoint URL itself, without "?wsdl".
    return makeServiceUrl(host, port, IDENTITY_SERVICE_NAME);
  }


  /**
   * Get a reference to the live AdminService.
   *
   * @param host Host to grab AdminService from.
   * @param port Port number to contact web service servlet on.
   * @return A reference to the AdminService.
   * @throws Exception If there's a problem with the service.
   */
  public static AdminSEI getAdminService(String host, String port) throws Exception {
    URL serviceWsdlURL = new URL(makeServiceWsdlUrl(host, port, ADMIN_SERVICE_NAME));
    // This namespace differs in form from the identity and asset ones; it must match the service
    // element in the admin WSDL.
    QName serviceQName = new QName("http://dalveza/service/admin", ADMIN_SERVICE_SEI_NAME);
    AdminSEIService adminService = new AdminSEIService(serviceWsdlURL, serviceQName);
    return adminService.getAdminSEIPort();
  }


  /**
   * Get a URL String pointing to an AdminService. If you intend to create the service
   * endpoint using getAdminService, don't use this method; use that one instead, if you'll
   * just immediately use the URL string to construct something like a SOAPClient.
   *
   * @param host Host to grab AdminService from.
   * @param port Port number to contact web service servlet on.
   * @return A URL String to the AdminService WSDL.
   */
  public static String getAdminServiceURLString(String host, String port) {
    return makeServiceWsdlUrl(host, port, ADMIN_SERVICE_NAME);
  }


  /**
   * Get a reference to the live AssetService.
   *
   * @param host Host to grab AssetService from.
   * @param port Port number to contact web service servlet on.
   * @return A reference to the AssetService.
   * @throws Exception If there's a problem with the service.
   */
  public static AssetSEI getAssetService(String host, String port) throws Exception {
    URL serviceWsdlURL = new URL(makeServiceWsdlUrl(host, port, ASSET_SERVICE_NAME));
    // Namespace and local name must match the service element in the WSDL at serviceWsdlURL.
    QName serviceQName = new QName("http://portfolio.dalveza/service/asset", ASSET_SERVICE_SEI_NAME);
    AssetSEIService assetService = new AssetSEIService(serviceWsdlURL, serviceQName);
    return assetService.getAssetSEIPort();
  }


  /**
   * Get a URL String pointing to an AssetService. If you intend to create the service
   * endpoint using getAssetService, don't use this method; use that one instead, if you'll
   * just immediately use the URL string to construct something like a SOAPClient.
   *
   * @param host Host to grab Asset Service from.
   * @param port Port number to contact web service servlet on.
   * @return A URL String to the AssetService WSDL.
   */
  public static String getAssetServiceURLString(String host, String port) {
    return makeServiceWsdlUrl(host, port, ASSET_SERVICE_NAME);
  }


  /**
   * Use this method to encrypt a plain-text password string for authenticating
   * with a Portfolio web service.
   *
   * @param ksd     The KeySpecification to which to encrypt the password.
   * @param password Plain-text password to encrypt.
   * @return Base64-encoded representation of the encrypted password string.
   * @throws Exception On encryption failure.
   */
  public static String encryptPasswordForKeySpec(KeySpecification ksd, String password) throws Exception {
    // The modulus is parsed as base 16, but the exponent with BigInteger's default radix 10, so
    // 65537 must arrive as "65537", not "10001".
    RSAPublicKeySpec keySpec = new RSAPublicKeySpec(
        new BigInteger(ksd.getModulusBase16(), 16),
        new BigInteger(ksd.getExponent()));

    KeyFactory keyFactory = KeyFactory.getInstance("RSA");
    PublicKey pk = keyFactory.generatePublic(keySpec);
    // getBytes() uses the platform default charset, so a password containing non-ASCII characters
    // can encrypt to different bytes on different platforms.
    return Base64.encodeBytes(encrypt(pk, password.getBytes()));
  }


  /**
   * Encrypt bytes with an RSA public key.
   *
   * @param pk  RSA public key.
   * @param src Bytes to encrypt.
   * @return Encrypted bytes.
   */
  private static byte[] encrypt(PublicKey pk, byte[] src) {
    try {
      // "RSA" with no mode or padding takes the provider default, which for the standard provider
      // is PKCS#1 v1.5. With that padding, input may be at most the modulus length minus 11 bytes,
      // e.g. 117 bytes for a 1024-bit key. Any failure, an oversized input included, is rethrown
      // unchecked.
      Cipher cipher = Cipher.getInstance("RSA");
      cipher.init(Cipher.ENCRYPT_MODE, pk);
      return cipher.doFinal(src);
    } catch (Exception e) {
      throw new RuntimeException("error encrypting cipher data: ", e);
    }
  }


  /**
   * Get the JAXBContext for identity service data structures.
   *
   * @return The JAXBContext for identity service data structures.
   */
  public static JAXBContext getIdentityJaxbContext() {
    // On JAXBException the trace is printed and null returned, so the caller fails at
    // createUnmarshaller or createMarshaller with a NullPointerException, and the next call tries
    // again. Building from a package name requires that package to hold an ObjectFactory or a
    // jaxb.index.
    if (identityJaxbContext == null) {
      try {
        identityJaxbContext = JAXBContext.newInstance("dalveza.portfolio.service.identity");
      } catch (JAXBException e) {
        e.printStackTrace();
      }
    }
    return identityJaxbContext;
  }


  /**
   * Get the JAXBContext for admin service data structures.
   *
   * @return The JAXBContext for admin service data structures.
   */
  public static JAXBContext getAdminJaxbContext() {
    // Same lazy pattern as getIdentityJaxbContext: null on failure, retried on the next call.
    if (adminJaxbContext == null) {
      try {
        adminJaxbContext = JAXBContext.newInstance("dalveza.service.admin");
      } catch (JAXBException e) {
        e.printStackTrace();
      }
    }
    return adminJaxbContext;
  }


  /**
   * Get the JAXBContext for asset service data structures.
   *
   * @return The JAXBContext for asset service data structures.
   */
  public static JAXBContext getAssetJaxbContext() {
    // Same lazy pattern as getIdentityJaxbContext: null on failure, retried on the next call.
    if (assetJaxbContext == null) {
      try {
        assetJaxbContext = JAXBContext.newInstance("dalveza.portfolio.service.asset");
      } catch (JAXBException e) {
        e.printStackTrace();
      }
    }
    return assetJaxbContext;
  }


  public static AssetQuery parseAssetQueryFromXML(SAXSource source) throws Exception {
    JAXBContext jc = ClientUtils.getAssetJaxbContext();
    Unmarshaller um = jc.createUnmarshaller();
    JAXBElement<AssetQuery> el = um.unmarshal(source, AssetQuery.class);
    return el.getValue();
  }


  public static AssetQueryResultOptions parseAssetQueryResultOptionsFromXML(SAXSource source) throws Exception {
    JAXBContext jc = ClientUtils.getAssetJaxbContext();
    Unmarshaller um = jc.createUnmarshaller();
    JAXBElement<AssetQueryResultOptions> el = um.unmarshal(source, AssetQueryResultOptions.class);
    return el.getValue();
  }


  public static AssetQueryResults parseAssetQueryResultsFromXML(SAXSource source) throws Exception {
    JAXBContext jc = ClientUtils.getAssetJaxbContext();
    Unmarshaller um = jc.createUnmarshaller();
    JAXBElement<AssetQueryResults> el = um.unmarshal(source, AssetQueryResults.class);
    return el.getValue();
  }


  public static List<User> parseUserArrayFromXML(SAXSource source) throws Exception
  {
    JAXBContext jc = ClientUtils.getIdentityJaxbContext();
    Unmarshaller um = jc.createUnmarshaller();
    List<User> lu = new ArrayList<User>();

    // writeUserArrayToXML writes the users as a run of <user> fragments, so the source is read once,
    // inside a wrapping element, and each user element is unmarshalled in turn. Errors reach the
    // caller.
    InputStream in = new SequenceInputStream(Collections.enumeration(Arrays.asList(
        new ByteArrayInputStream("<users>".getBytes("UTF-8")), source.getInputSource().getByteStream(),
        new ByteArrayInputStream("</users>".getBytes("UTF-8")))));
    XMLStreamReader reader = XMLInputFactory.newInstance().createXMLStreamReader(in, "UTF-8");
    while (reader.hasNext()) {
      if (reader.isStartElement() && "user".equals(reader.getLocalName()))
        lu.add(um.unmarshal(reader, User.class).getValue());
      else
        reader.next();
    }

    return lu;
  }


  public static Task parseTaskFromXML(SAXSource source) throws Exception {
    JAXBContext jc = ClientUtils.getAssetJaxbContext();
    Unmarshaller um = jc.createUnmarshaller();
    JAXBElement<Task> taskElement = um.unmarshal(source, Task.class);
    return taskElement.getValue();
  }

  public static Job parseJobFromXML(SAXSource source) throws Exception {
    JAXBContext jc = ClientUtils.getAssetJaxbContext();
    Unmarshaller um = jc.createUnmarshaller();
    JAXBElement<Job> jobElement = um.unmarshal(source, Job.class);

    return jobElement.getValue();
  }

  public static List<FieldValuesChange> parseFieldValuesChangeArrayFromXML(SAXSource source) throws Exception
  {
    JAXBContext jc = ClientUtils.getAssetJaxbContext();
    Unmarshaller um = jc.createUnmarshaller();

    return null;
  }

  public static WatchFolder parseWatchFolderFromXML(SAXSource source) throws Exception {
    JAXBContext jc = ClientUtils.getIdentityJaxbContext();
    Unmarshaller um = jc.createUnmarshaller();
    JAXBElement<WatchFolder> rootFolderElement = um.unmarshal(source, WatchFolder.class);
    return rootFolderElement.getValue();
  }


  public static User parseUserFromXML(SAXSource source) throws Exception
  {
    JAXBContext jc = ClientUtils.getIdentityJaxbContext();
    Unmarshaller um = jc.createUnmarshaller();
    JAXBElement<User> userElement = um.unmarshal(source, User.class);
    return userElement.getValue();
  }


  public static Catalog parseCatalogFromXML(SAXSource source) throws Exception
  {
    JAXBContext jc = ClientUtils.getIdentityJaxbContext();
    Unmarshaller um = jc.createUnmarshaller();
    JAXBElement<Catalog> catalogElement = um.unmarshal(source, Catalog.class);
    return catalogElement.getValue();
  }


  public static Gallery parseGalleryFromXML(SAXSource source) throws Exception
  {
    JAXBContext jc = ClientUtils.getAssetJaxbContext();
    Unmarshaller um = jc.createUnmarshaller();
    JAXBElement<Gallery> galleryElement = um.unmarshal(source, Gallery.class);
    return galleryElement.getValue();
  }


  public static IdentityMapping parseIdentityMappingFromXML(SAXSource source) throws Exception
  {
    JAXBContext jc = ClientUtils.getIdentityJaxbContext();
    Unmarshaller um = jc.createUnmarshaller();
    JAXBElement<IdentityMapping> ims = um.unmarshal(source, IdentityMapping.class);
    return ims.getValue();
  }


  public static List<IdentityMapping> parseIdentityMappingArrayFromXML(SAXSource source) throws Exception
  {
    JAXBContext jc = ClientUtils.getIdentityJaxbContext();
    Unmarshaller um = jc.createUnmarshaller();

    return null;
  }


  public static IdentityServiceDescription parseIdentityServiceDescriptionFromXML(SAXSource source) throws Exception
  {
    JAXBContext jc = ClientUtils.getIdentityJaxbContext();
    Unmarshaller um = jc.createUnmarshaller();
    JAXBElement<IdentityServiceDescription> isd = um.unmarshal(source, IdentityServiceDescription.class);
    return isd.getValue();
  }


  /**
   * Parse a DiskPreviewInfo structure from an XML source.
   *
   * @param source An XML source, in the format of a DiskPreviewInfo.
   * @return A DiskPreviewInfo, parsed from the XML source.
   * @throws Exception
   */
  public static DiskPreviewInfo parseDiskPreviewInfoFromXML(SAXSource source) throws Exception
  {
    JAXBContext jc = ClientUtils.getIdentityJaxbContext();
    Unmarshaller um = jc.createUnmarshaller();
    JAXBElement<DiskPreviewInfo> dpi = um.unmarshal(source, DiskPreviewInfo.class);
    return dpi.getValue();
  }


  public static List<MediaEngine> parseMediaEngineArrayFromXML(SAXSource source) throws Exception
  {
    JAXBContext jc = ClientUtils.getIdentityJaxbContext();
    Unmarshaller um = jc.createUnmarshaller();

    return null;
  }

  public static List<Port> parsePortArrayFromXML(SAXSource source) throws Exception
  {
    JAXBContext jc = ClientUtils.getAdminJaxbContext();
    Unmarshaller um = jc.createUnmarshaller();

    return null;
  }

  public static void writeAttributeArrayToXML(List<Attribute> aa, OutputStream out) throws Exception
  {
    JAXBContext jc = ClientUtils.getAssetJaxbContext();
    Marshaller ma = createMarshaller(jc);

    // Each item becomes an <attribute> element in no namespace; an empty list writes nothing.
    for (Attribute a : aa)
      ma.marshal(new JAXBElement<Attribute>(
          new QName("", "attribute"), Attribute.class, a), out);
  }


  public static void writeAdminAttributeArrayToXML(List<dalveza.service.admin.Attribute> aa, OutputStream out) throws Exception
  {
    JAXBContext jc = ClientUtils.getAdminJaxbContext();
    Marshaller ma = createMarshaller(jc);

    for (dalveza.service.admin.Attribute a : aa)
      ma.marshal(new JAXBElement<dalveza.service.admin.Attribute>(
          new QName("", "attribute"), dalveza.service.admin.Attribute.class, a), out);
  }


  public static void writeUserToXML(User user, OutputStream out) throws Exception
  {
    JAXBContext jc = ClientUtils.getIdentityJaxbContext();
    Marshaller ma = jc.createMarshaller();
    ma.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, new Boolean(true));
    ma.marshal(new JAXBElement<User>(
        new QName("", "user"), User.class, user), out);
  }


  public static UserCatalogInfo parseUserCatalogInfoFromXML(SAXSource source) throws Exception
  {
    JAXBContext jc = ClientUtils.getIdentityJaxbContext();
    Unmarshaller um = jc.createUnmarshaller();
    JAXBElement<UserCatalogInfo> userCatalogInfo = um.unmarshal(source, UserCatalogInfo.class);
    return userCatalogInfo.getValue();
  }


  public static List<UserCatalogInfo> parseUserCatalogInfoArrayFromXML(SAXSource source) throws Exception
  {
    JAXBContext jc = ClientUtils.getIdentityJaxbContext();
    Unmarshaller um = jc.createUnmarshaller();

    return null;
  }


  public static void writeAssetToXML(Asset asset, OutputStream out) throws Exception
  {
    JAXBContext jc = ClientUtils.getAssetJaxbContext();
    Marshaller ma = jc.createMarshaller();
    ma.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, new Boolean(true));
    // Without JAXB_FRAGMENT, each single-object writer emits an XML declaration ahead of its one
    // element.
    ma.marshal(new JAXBElement<Asset>(new QName("", "asset"), Asset.class, asset), out);
  }


  public static void writeAssetQueryResultsToXML(AssetQueryResults aqr, OutputStream out) throws Exception
  {
    JAXBContext jc = ClientUtils.getAssetJaxbContext();
    Marshaller ma = jc.createMarshaller();
    ma.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, new Boolean(true));
    ma.marshal(new JAXBElement<AssetQueryResults>(new QName("", "assetQueryResults"), AssetQueryResults.class, aqr),
        out);
  }


  public static void writeRoleArrayToXML(List<Role> ra, OutputStream out) throws Exception
  {
    JAXBContext jc = ClientUtils.getIdentityJaxbContext();
    Marshaller ma = createMarshaller(jc);

    for (Role r : ra)
      ma.marshal(new JAXBElement<Role>(new QName("", "role"), Role.class, r), out);
  }


  public static void writeUnusedPortToXML(int unusedPort, OutputStream out) throws Exception
  {
    JAXBContext jc = ClientUtils.getAdminJaxbContext();
    Marshaller ma = jc.createMarshaller();
    ma.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, new Boolean(true));
    // The int is boxed to Integer and written as <unusedPort>N</unusedPort>.
    ma.marshal(new JAXBElement<Integer>(new QName("", "unusedPort"), Integer.class, unusedPort), out);
  }


  private static Marshaller createMarshaller(JAXBContext jc) throws Exception
  {
    Marshaller ma = jc.createMarshaller();
    ma.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, new Boolean(true));
    // JAXB_FRAGMENT drops the XML declaration, so several elements can be marshalled one after
    // another into the same stream. The result has no single root: two roles give
    // <role>…</role><role>…</role>, which a reader must wrap before parsing it as one document.
    ma.setProperty(Marshaller.JAXB_FRAGMENT, true);

    return ma;
  }


  public static void writeUserCatalogInfoArrayToXML(List<UserCatalogInfo> userCatalogInfos, OutputStream out)
      throws Exception
  {
    JAXBContext jc = ClientUtils.getIdentityJaxbContext();
    Marshaller ma = createMarshaller(jc);

    for (UserCatalogInfo uci : userCatalogInfos)
      ma.marshal(new JAXBElement<UserCatalogInfo>(
          new QName("", "userCatalogInfo"), UserCatalogInfo.class, uci), out);
  }


  public static void writeTaskToXML(Task t, OutputStream out) throws Exception
  {
    JAXBContext jc = ClientUtils.getAssetJaxbContext();
    Marshaller ma = jc.createMarshaller();
    ma.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, new Boolean(true));
    ma.marshal(new JAXBElement<Task>(new QName("", "task"), Task.class, t), out);
  }


  public static void writeUserArrayToXML(List<User> users, OutputStream out) throws Exception
  {
    JAXBContext jc = ClientUtils.getIdentityJaxbContext();
    Marshaller ma = jc.createMarshaller();
    ma.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, new Boolean(true));
    // Same settings as createMarshaller.
    ma.setProperty(Marshaller.JAXB_FRAGMENT, true);

    for (User u : users)
      ma.marshal(new JAXBElement<User>(new QName("", "user"), User.class, u), out);
  }


  public static void writeLogFileToXML(LogFile log, OutputStream out) throws Exception
  {
    JAXBContext jc = ClientUtils.getAdminJaxbContext();
    Marshaller ma = jc.createMarshaller();
    ma.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, new Boolean(true));
    ma.marshal(new JAXBElement<LogFile>(new QName("", "logfile"), LogFile.class, log), out);
  }


  public static void writeCatalogToXML(Catalog cat, OutputStream out) throws Exception
  {
    JAXBContext jc = ClientUtils.getIdentityJaxbContext();
    Marshaller ma = jc.createMarshaller();
    ma.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, new Boolean(true));
    ma.marshal(new JAXBElement<Catalog>(new QName("", "catalog"), Catalog.class, cat), out);
  }


  public static void writeCatalogPermissionsArrayToXML(List<CatalogPermissions> cpa, OutputStream out) throws Exception
  {
    JAXBContext jc = ClientUtils.getAssetJaxbContext();
    Marshaller ma = createMarshaller(jc);

    for (CatalogPermissions cp : cpa)
      ma.marshal(new JAXBElement<CatalogPermissions>(
          new QName("", "catalogPermissions"), CatalogPermissions.class, cp), out);
  }


  public static void writeDiskPreviewInfoToXML(DiskPreviewInfo dpi, OutputStream out) throws Exception
  {
    JAXBContext jc = ClientUtils.getIdentityJaxbContext();
    Marshaller ma = jc.createMarshaller();
    ma.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, new Boolean(true));
    ma.marshal(new JAXBElement<DiskPreviewInfo>(
        new QName("", "diskPreviewInfo"), DiskPreviewInfo.class, dpi), out);
  }


  public static void writeCatalogArrayToXML(List<Catalog> catalogs, OutputStream out) throws Exception
  {
    JAXBContext jc = ClientUtils.getIdentityJaxbContext();
    Marshaller ma = createMarshaller(jc);

    for (Catalog c : catalogs)
      ma.marshal(new JAXBElement<Catalog>(new QName("", "catalog"), Catalog.class, c), out);
  }


  public static void writeAssetCatalogArrayToXML(List<Catalog> catalogs, OutputStream out)
      throws Exception {
    JAXBContext jc = ClientUtils.getAssetJaxbContext();

    Marshaller ma = createMarshaller(jc);

    for (Catalog c : catalogs) {
      ma.marshal(new JAXBElement<Catalog>(new QName("", "catalog"), Catalog.class, c), out);
    }
  }


  public static void writeCatalogChangeStatusArrayToXML(List<CatalogChangeStatus> stati, OutputStream out)
      throws Exception {
    JAXBContext jc = ClientUtils.getAssetJaxbContext();

    Marshaller ma = createMarshaller(jc);

    for (CatalogChangeStatus ccs : stati) {
      ma.marshal(new JAXBElement<CatalogChangeStatus>(new QName("", "catalogChangeStatus"),
          CatalogChangeStatus.class,
          ccs),
          out);
    }
  }


  public static void writeCatalogTypeArrayToXML(List<CatalogType> catalogTypes, OutputStream out)
      throws Exception
  {
    JAXBContext jc = ClientUtils.getIdentityJaxbContext();

    Marshaller ma = createMarshaller(jc);

    for (CatalogType ct : catalogTypes) {
      ma.marshal(new JAXBElement<CatalogType>(new QName("", "catalogType"), CatalogType.class, ct), out);
    }
  }


  public static void writePortArrayToXML(List<Port> ports, OutputStream out) throws Exception
  {
    JAXBContext jc = ClientUtils.getAdminJaxbContext();

    Marshaller ma = createMarshaller(jc);

    for (Port p : ports) {
      ma.marshal(new JAXBElement<Port>(new QName("", "port"), Port.class, p), out);
    }
  }


  public static void writeLicenseToXML(License lic, OutputStream out) throws Exception
  {
    JAXBContext jc = ClientUtils.getAdminJaxbContext();
    Marshaller ma = jc.createMarshaller();
    ma.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, new Boolean(true));
    ma.marshal(new JAXBElement<License>(new QName("", "license"), License.class, lic), out);
  }


  public static void writeLicenseArrayToXML(List<License> licenses, OutputStream out) throws Exception
  {
    JAXBContext jc = ClientUtils.getAdminJaxbContext();

    Marshaller ma = createMarshaller(jc);

    for (License l : licenses) {
      ma.marshal(new JAXBElement<License>(new QName("", "license"), License.class, l), out);
    }
  }


  public static void writeFolderToXML(Folder folder, OutputStream out) throws Exception {
    JAXBContext jc = ClientUtils.getAssetJaxbContext();
    Marshaller ma = jc.createMarshaller();
    ma.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, new Boolean(true));
    ma.marshal(new JAXBElement<Folder>(new QName("", "folder"), Folder.class, folder), out);
  }


  public static void writeFieldDefArrayToXML(List<FieldDefinition> fieldDefs, OutputStream out)
      throws Exception {
    JAXBContext jc = ClientUtils.getAssetJaxbContext();

    Marshaller ma = createMarshaller(jc);

    for (FieldDefinition fd : fieldDefs) {
      ma.marshal(new JAXBElement<FieldDefinition>(new QName("", "fieldDefinition"), FieldDefinition.class, fd), out);
    }
  }


  public static void writeTaskArrayToXML(List<Task> tasks, OutputStream out)
      throws Exception {
    JAXBContext jc = ClientUtils.getAssetJaxbContext();

    Marshaller ma = createMarshaller(jc);

    for (Task t : tasks) {
      ma.marshal(new JAXBElement<Task>(new QName("", "task"), Task.class, t), out);
    }
  }


  public static void writeJobStatusArrayToXML(List<JobStatus> stati, OutputStream out)
      throws Exception {
    JAXBContext jc = ClientUtils.getAssetJaxbContext();

    Marshaller ma = createMarshaller(jc);

    for (JobStatus status : stati) {
      ma.marshal(new JAXBElement<JobStatus>(new QName("", "jobStatus"), JobStatus.class, status), out);
    }
  }


  public static void writeGalleryToXML(Gallery gallery, OutputStream out) throws Exception {
    JAXBContext jc = ClientUtils.getAssetJaxbContext();
    Marshaller ma = jc.createMarshaller();
    ma.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, new Boolean(true));
    ma.marshal(new JAXBElement<Gallery>(new QName("", "gallery"), Gallery.class, gallery), out);
  }


  public static void writeGalleryArrayToXML(List<Gallery> galleries, OutputStream out)
      throws Exception {
    JAXBContext jc = ClientUtils.getAssetJaxbContext();

    Marshaller ma = createMarshaller(jc);

    for (Gallery g : galleries) {
      ma.marshal(new JAXBElement<Gallery>(new QName("", "gallery"), Gallery.class, g), out);
    }
  }


  public static void writeIdentityMappingArrayToXML(List<IdentityMapping> ims, OutputStream out)
      throws Exception
  {
    JAXBContext jc = ClientUtils.getIdentityJaxbContext();
    Marshaller ma = createMarshaller(jc);

    for (IdentityMapping mapping : ims) {
      ma.marshal(new JAXBElement<IdentityMapping>(
          new QName("", "identityMapping"), IdentityMapping.class, mapping), out);
    }
  }


  public static void writeIdentityServiceDescriptionToXML(IdentityServiceDescription isd, OutputStream out)
      throws Exception
  {
    JAXBContext jc = ClientUtils.getIdentityJaxbContext();
    Marshaller ma = jc.createMarshaller();
    ma.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, new Boolean(true));
    ma.marshal(new JAXBElement<IdentityServiceDescription>(
        new QName("", "identityServiceDescription"), IdentityServiceDescription.class, isd), out);
  }


  public static void writeIdentityServiceDescriptionArrayToXML(List<IdentityServiceDescription> isds, OutputStream out)
      throws Exception
  {
    JAXBContext jc = ClientUtils.getIdentityJaxbContext();
    Marshaller ma = createMarshaller(jc);

    for (IdentityServiceDescription isd : isds) {
      ma.marshal(new JAXBElement<IdentityServiceDescription>(new QName("", "identityServiceDescription"),
          IdentityServiceDescription.class,
          isd),
          out);
    }
  }


  public static void writeIdentityServiceQueryResultToXML(IdentityServiceQueryResult isqr, OutputStream out)
      throws Exception
  {
    JAXBContext jc = ClientUtils.getIdentityJaxbContext();
    Marshaller ma = jc.createMarshaller();
    ma.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, new Boolean(true));
    ma.marshal(new JAXBElement<IdentityServiceQueryResult>(new QName("", "identityServiceQueryResult"),
        IdentityServiceQueryResult.class,
        isqr),
        out);
  }


  public static void writeMediaEngineArrayToXML(List<MediaEngine> engines, OutputStream out)
      throws Exception
  {
    JAXBContext jc = ClientUtils.getIdentityJaxbContext();
    Marshaller ma = createMarshaller(jc);

    for (MediaEngine me : engines) {
      ma.marshal(new JAXBElement<MediaEngine>(new QName("", "mediaEngine"), MediaEngine.class, me), out);
    }
  }


  public static void writeWatchFolderToXML(WatchFolder rootFolder, OutputStream out) throws Exception {
    JAXBContext jc = ClientUtils.getAssetJaxbContext();
    Marshaller ma = jc.createMarshaller();
    ma.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, new Boolean(true));
    ma.marshal(new JAXBElement<WatchFolder>(new QName("", "watchFolder"), WatchFolder.class, rootFolder), out);
  }


  public static void writeWatchFolderArrayToXML(List<WatchFolder> galleries, OutputStream out)
      throws Exception {
    JAXBContext jc = ClientUtils.getAssetJaxbContext();

    Marshaller ma = createMarshaller(jc);

    for (WatchFolder rf : galleries) {
      ma.marshal(new JAXBElement<WatchFolder>(new QName("", "watchFolder"), WatchFolder.class, rf), out);
    }
  }


  public static void writeServerStatusToXML(ServerStatus ss, OutputStream out)
      throws Exception {
    JAXBContext jc = ClientUtils.getAdminJaxbContext();
    Marshaller ma = jc.createMarshaller();
    ma.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, new Boolean(true));
    ma.marshal(new JAXBElement<ServerStatus>(new QName("", "serverStatus"), ServerStatus.class, ss), out);
  }


  public static void writePortfolioAdminFaultToXML(PortfolioAdminFault f, OutputStream out)
      throws Exception
  {
    JAXBContext jc = ClientUtils.getAdminJaxbContext();
    Marshaller ma = jc.createMarshaller();
    ma.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, new Boolean(true));
    ma.marshal(new JAXBElement<PortfolioAdminFault>(new QName("", "PortfolioAdminFault"), PortfolioAdminFault.class, f),
        out);
  }


  public static void writeAssetFaultToXML(AssetFault f, OutputStream out) throws Exception
  {
    JAXBContext jc = ClientUtils.getAssetJaxbContext();
    Marshaller ma = jc.createMarshaller();
    ma.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, new Boolean(true));
    ma.marshal(new JAXBElement<AssetFault>(new QName("", "AssetFault"), AssetFault.class, f), out);
  }


  public static void writeEntityArrayToXML(List<Entity> el, OutputStream out) throws Exception
  {
    JAXBContext jc = ClientUtils.getAssetJaxbContext();
    Marshaller ma = createMarshaller(jc);

    for (Entity e : el)
      ma.marshal(new JAXBElement<Entity>(new QName("", "entity"), Entity.class, e), out);
  }


  public static void writeExclusionInfoToXML(ExclusionInfo ei, OutputStream out)
      throws Exception
  {
    JAXBContext jc = ClientUtils.getAssetJaxbContext();
    Marshaller ma = jc.createMarshaller();
    ma.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, new Boolean(true));
    ma.marshal(new JAXBElement<ExclusionInfo>(new QName("", "exclusionInfo"), ExclusionInfo.class, ei), out);
  }


  public static void writeLoggingConfigToXML(LoggingConfig config, OutputStream out)
      throws Exception {
    JAXBContext jc = ClientUtils.getAdminJaxbContext();
    Marshaller ma = jc.createMarshaller();
    ma.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, new Boolean(true));
    ma.marshal(new JAXBElement<LoggingConfig>(new QName("", "loggingConfig"), LoggingConfig.class, config), out);
  }


  public static JAXBContext getNetJavaDevJaxbArrayContext() {
    // Same lazy pattern as getIdentityJaxbContext: null on failure, retried on the next call.
    if (netJavaDevJaxbArrayContext == null) {
      try {
        netJavaDevJaxbArrayContext = JAXBContext.newInstance("net.java.dev.jaxb.array");
      }
      catch (JAXBException e) {
        e.printStackTrace();
      }
    }
    return netJavaDevJaxbArrayContext;
  }


  public static void writeStringArrayToXML(List<String> sa, OutputStream out) throws Exception {
    // ["a","b"] is written as "<list>\n   <string>a</string>\n   <string>b</string>\n</list>\n",
    // the shape parseStringArrayFromXML reads back.
    out.write("<list>\n".getBytes("UTF-8"));

    for (String s : sa) {
      out.write("   <string>".getBytes("UTF-8"));
      out.write(s.getBytes("UTF-8"));
      out.write("</string>\n".getBytes("UTF-8"));
    }

    out.write("</list>\n".getBytes("UTF-8"));
  }


  public static void writeLongArrayToXML(LongArray sa, OutputStream out) throws Exception {
    JAXBContext jc = ClientUtils.getNetJavaDevJaxbArrayContext();
    Marshaller ma = jc.createMarshaller();
    ma.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, new Boolean(true));
    ma.marshal(new JAXBElement<LongArray>(new QName("", "longArray"), LongArray.class, sa), out);
  }


  /**
   * Keeps the qualified names of the currently open elements. Its size is the depth of the element
   * being handled, 1 for the root.
   */
  static class ListHandler extends DefaultHandler {
    public List<String> strings = new ArrayList<String>();
    protected List<String> elementStack = new ArrayList<String>();

    @Override
    public void startElement(String uri, String localName, String qname, Attributes attributes)
        throws SAXException
    {
      elementStack.add(qname);
    }

    @Override
    public void endElement(String uri, String localName, String qname) throws SAXException {
      // Guards against an end event arriving with an empty stack.
      if (elementStack.size() > 0) {
        elementStack.remove(elementStack.size() - 1);
      }
    }
  }

  static class StringListHandler extends ListHandler {
    protected StringBuilder sb = new StringBuilder();

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
      if (elementStack.size() > 1) {
        sb.append(new String(ch, start, length));
      }
    }


    @Override
    public void endElement(String uri, String localName, String qname) throws SAXException {
      // Checked before super pops, so size still counts the closing element: 1 for the root, whose
      // text is not added, and 2 or more for elements below it. The buffer is cleared after each
      // add.
      if (elementStack.size() > 1) {
        strings.add(sb.toString());
        sb.setLength(0);
      }

      super.endElement(uri, localName, qname);
    }
  }

  /**
   * Collects second-level elements as attributes: the element's "name"
   * attribute gives the name, the text of its child element the value.
   */
  static class AttributeListHandler extends ListHandler {
    protected StringBuilder sb = new StringBuilder();
    public List<Attribute> attrs = new ArrayList<Attribute>();
    String name = null;

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
      // Only text inside third-level elements is kept. Text of several third-level children under
      // one element is joined into one value, and text at any other depth is dropped.
      if (elementStack.size() == 3) {
        sb.append(new String(ch, start, length));
      }
    }


    @Override
    public void startElement(String uri, String localName, String qname, Attributes attributes)
        throws SAXException
    {
      // super runs first, so the new element is already on the stack and size 2 means a direct
      // child of the root.
      super.startElement(uri, localName, qname, attributes);

      if (elementStack.size() == 2) {
        // A depth-2 element without a name attribute gives a null name.
        name = attributes.getValue("name");
      }
    }


    @Override
    public void endElement(String uri, String localName, String qname) throws SAXException {
      // size 2 means a child of the root is closing, since super has not popped yet. For
      // <r><attribute name="n"><value>v</value></attribute></r> this yields one Attribute with
      // name n and value v.
      if (elementStack.size() == 2) {
        Attribute a = new Attribute();
        a.setName(name);
        a.setValue(sb.toString());
        attrs.add(a);
        sb.setLength(0);
      }

      super.endElement(uri, localName, qname);
    }
  }

  public static List<String> parseStringArrayFromXML(SAXSource source) throws Exception {
    SAXParserFactory factory = SAXParserFactory.newInstance();
    // The Xerces feature rejects any document containing a DOCTYPE, so no DTD or entity
    // declarations are processed. setFeature and newSAXParser sit outside the try, so a parser
    // lacking the feature makes this method throw instead of returning an empty list.
    factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
    SAXParser parser = factory.newSAXParser();
    StringListHandler handler = new StringListHandler();
    List<String> result = new ArrayList<String>();

    try {
      // Only the InputSource of the SAXSource is used; any XMLReader set on it is ignored. Results
      // are copied only after a complete parse, so an error anywhere returns an empty list, even
      // if values were read before it.
      parser.parse(source.getInputSource(), handler);
      for (String s : handler.strings) {
        result.add(s);
      }
    } catch (Exception e) {
      // Ignore exceptions - empty array
    }

    return result;
  }


  public static List<Long> parseLongArrayFromXML(SAXSource source) throws Exception
  {
    JAXBContext jc = ClientUtils.getNetJavaDevJaxbArrayContext();
    Unmarshaller um = jc.createUnmarshaller();
    um.unmarshal(source, LongArray.class);

    return null;
  }


  /**
   * Create a URL for accessing a given service.
   *
   * @param host        Portfolio server host to connect to.
   * @param port        Port to use for connecting to servlet.
   * @param serviceName Name of service to access.
   * @return A URL String pointing to the named service.
   */
  public static String makeServiceUrl(String host, String port, String serviceName) {
    final String requestBase = "http://" + host + ":" + port;
    String url = clientUrlMappingCache.get(requestBase + "/" + serviceName);

    if (null == url) {
      try {
        URL serverUrl = new URL(requestBase + WS_URL_SERVLET + "?name=" + serviceName);
        URLConnection sc = serverUrl.openConnection();
        BufferedReader in = new BufferedReader(
            new InputStreamReader(sc.getInputStream()));
        StringBuffer sb = new StringBuffer();
        String inputLine;

        // Lines are joined with no separator, so a multi-line reply becomes one string.
        while ((inputLine = in.readLine()) != null)
          sb.append(inputLine);

        in.close();
        url = sb.toString();

        // The resolver reports errors as one of these four words in the body instead of a path,
        // compared after trimming. The RuntimeException thrown here is caught below and wrapped
        // again, so callers get a RuntimeException whose cause has the word as its message.
        if (SERVICE_NAME_REQUIRED.equals(url.trim())
            || UNKNOWN_SERVICE.equals(url.trim())
            || UNKNOWN_VERSION.equals(url.trim())
            || INTERNAL_ERROR.equals(url.trim())) {
          throw new RuntimeException(url);
        }

        // Here we prepend the service URL with host:port, since the web service servlet will
        // only give us the URL path, not including host and port.

        url = "http://" + host + ":" + port + url;
        clientUrlMappingCache.put(requestBase + "/" + serviceName, url);
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    }

    return url;
  }


  /**
   * Get the Service URL String and append '?wsdl' to it.
   *
   * @param host        Host to grab service from.
   * @param port        Port to use when notifying web service for URL resolution.
   * @param serviceName Name of service to create link to.
   * @return A WSDL URL String for the named service.
   */
  public static String makeServiceWsdlUrl(String host, String port, String serviceName) {
    // Goes through makeServiceUrl's cache, so only the first call for a host, port and service name
    // contacts the resolver servlet.
    return makeServiceUrl(host, port, serviceName) + "?wsdl";
  }


  private static String toHfsEncoding(String path, boolean convertBackslashes) {
    StringBuilder sb = new StringBuilder();

    for (int i = 0; i < path.length(); ++i) {
      char c = path.charAt(i);

      // '/' and ':' swap places: "/Users/a/b:c.jpg" becomes ":Users:a:b/c.jpg". With
      // convertBackslashes, "\\srv\dir" becomes "::srv:dir".
      if (c == '/') {
        c = ':';
      } else if (c == ':') {
        c = '/';
      } else if (convertBackslashes && (c == '\\')) {
        c = ':';
      }

      sb.append(c);
    }

    return sb.toString();
  }


  public static String localPathToGlobal(String  localPath) throws IOException {
    String volumeName = "";  // Default to root volume
    String rootVolumeName = "";
    String relativePath = localPath;
    // Mount matching is case-insensitive, using lowercased copies, while relativePath keeps the
    // original case for the result.
    localPath = localPath.toLowerCase();

    File volumes = new File("/Volumes");
    File [] mounts = volumes.listFiles();

    // No /Volumes directory on this system
    if (mounts == null) {
      mounts = new File[0];
    }

    for (File mount : mounts) {
      // getCanonicalPath can throw IOException, which propagates and ends the lookup.
      String path = mount.getCanonicalPath();

      if ((path != null) && (path.length() != 0)) {
        path = path.toLowerCase();

        // The /Volumes entry whose canonical path is "/" is the root volume. Its name labels any
        // path that matches no other mount.
        if ("/".equals(path)) {
          // We need to save off the name of the root volume
          rootVolumeName = mount.getName();
        } else if (localPath.equals(path) || localPath.startsWith(path + "/")) {
          volumeName = mount.getName();
          relativePath = relativePath.substring(path.length());
          break;
        }
      }
    }

    // If the volumeName is still empty and the file is located on the root drive, we can use
    // the name from that directory.

    if (volumeName.length() == 0) {
      volumeName = rootVolumeName;
    }

    // For "/Users/a/f.jpg" with a root entry named "Disk", the result is
    // "::localhost:Disk:Users:a:f.jpg". If no entry resolves to "/" and none matches, the volume
    // name is empty. Backslashes are converted only for paths starting with "\\".
    return "::localhost:" + volumeName + toHfsEncoding(relativePath, localPath.startsWith("\\\\"));
  }


  public static String nativeNetworkPathToGlobal(String mount, String hostAndShare, String nativePath) throws IOException {
    // nativePath must begin with mount, because the prefix is cut by length alone. For mount
    // "/mnt/share", hostAndShare "srv:share" and nativePath "/mnt/share/dir/f.txt", the rest
    // "/dir/f.txt" becomes ":dir:f.txt", giving "srv:share:dir:f.txt".
    String relativePath = nativePath.substring(mount.length());
    relativePath = toHfsEncoding(relativePath, nativePath.startsWith("\\\\"));
    return hostAndShare + relativePath;
  }


  private static void writeParameter(ByteArrayOutputStream os, String boundary, String name, String value) throws Exception
  {
    byte[] tmp = null;

    // Each part is "--" + boundary, CRLF, the Content-Disposition header, a blank line, then the
    // value and CRLF. The next part's delimiter follows directly. For name "catalogId" and value
    // "7": "--B\r\nContent-Disposition: form-data; name=\"catalogId\"\r\n\r\n7\r\n".
    tmp = ("--" + boundary + "\r\n").getBytes("UTF-8");
    os.write(tmp, 0, tmp.length);
    tmp = ("Content-Disposition: form-data; name=\"" + name + "\"" + "\r\n\r\n").getBytes("UTF-8");
    os.write(tmp, 0, tmp.length);
    tmp = (value + "\r\n").getBytes("UTF-8");
    os.write(tmp, 0, tmp.length);
  }


  private static String escapeForJson(String s) {
    StringBuilder sb = new StringBuilder();

    // Escapes quote, backslash and the five controls below; all other characters are copied
    // unchanged. For example, a"b followed by a newline becomes a\"b\n.
    for (char c : s.toCharArray()) {
      // TODO: UNICODE - need to handle unicode chars?

      if ((c == '"') || (c == '\\')) {
        sb.append('\\');
        sb.append(c);
      } else if (c == '\r') {
        sb.append("\\r");
      } else if (c == '\n') {
        sb.append("\\n");
      } else if (c == '\t') {
        sb.append("\\t");
      } else if (c == '\b') {
        sb.append("\\b");
      } else if (c == '\f') {
        sb.append("\\f");
      } else {
        sb.append(c);
      }
    }

    return sb.toString();
  }


  private static byte[] createRequestContents(String newName,
                                              String destination,
                                              String boundary,
                                              String catalogId,
                                              String sessionId,
                                              String jsonMetadata,
                                              String jsonProperties) throws Exception {
    ByteArrayOutputStream os = new ByteArrayOutputStream();
    byte[] tmp = null;

    // Parts are written in this fixed order. The two JSON parts are left out when null rather than
    // sent empty.
    writeParameter(os, boundary, "sessionId", sessionId);
    writeParameter(os, boundary, "destinationFolder", destination);
    writeParameter(os, boundary, "catalogId", catalogId);
    // uploadAction is static, so setUploadAction changes the action for every later upload in this
    // JVM, from any caller.
    writeParameter(os, boundary, "action", uploadAction);
    writeParameter(os, boundary, "filename", newName);

    if (jsonMetadata != null)
      writeParameter(os, boundary, "properties", jsonMetadata);

    if (jsonProperties != null)
      writeParameter(os, boundary, "ingestFields", jsonProperties);

    // The Filedata part must come last. Its header ends with a blank line, and uploadFile streams
    // the raw file bytes right after this prefix, followed by the closing delimiter.
    tmp = ("--" + boundary + "\r\n").getBytes("UTF-8");
    os.write(tmp, 0, tmp.length);
    tmp = ("Content-Disposition: form-data; name=\"Filedata\"; filename=\"" + newName + "\"" + "\r\n").getBytes("UTF-8");
    os.write(tmp, 0, tmp.length);
    tmp = ("Content-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8");
    os.write(tmp, 0, tmp.length);

    return os.toByteArray();
  }


  /**
   * Upload an asset to Portfolio.
   *
   * @param asset           File to upload.
   * @param newName         New name to give the asset once it's uploaded to the server.
   * @param host            Host to upload to.
   * @param catalog         Id of catalog to upload to.
   * @param destinationPath Path in catalog to upload to.
   * @param sessionId       Web session ID.
   * @return Server response to the upload, or null if the file doesn't exist.
   * @throws Exception If there's a problem with the service.
   */
  public static String uploadAsset(File asset,
                                   String newName,
                                   String host,
                                   String catalog,
                                   String destinationPath,
                                   String sessionId)
      throws Exception
  {
    return uploadAssetWithProperties(asset, newName, host, catalog, destinationPath, sessionId, null, null);
  }


  /**
   * Upload an asset to Portfolio, also sending asset properties as JSON strings.
   *
   * @param asset           File to upload.
   * @param newName         New name to give the asset once it's uploaded to the server.
   * @param host            Host to upload to.
   * @param catalog         Id of catalog to upload to.
   * @param destinationPath Path in catalog to upload to.
   * @param sessionId       Web session ID.
   * @param jsonMetadata    JSON Metadata field key/value pair.
   * @param jsonIngestProperties    JSON Ingest field key/value pair.
   * @return Server response to the upload, or null if the file doesn't exist.
   * @throws Exception If there's a problem with the service.
   */
  public static String uploadAssetWithProperties(File asset,
                                   String newName,
                                   String host,
                                   String catalog,
                                   String destinationPath,
                                   String sessionId,
                                   String jsonMetadata,
                                   String jsonIngestProperties)
      throws Exception
  {
    // A missing file returns null instead of throwing. asset.length() is sent as the data size, so
    // a file whose length changes before it is read makes uploadFile throw.
    if (!asset.exists()) {
      return null;
    }

    return uploadAsset(new FileInputStream(asset), asset.length(), newName, host, catalog, destinationPath, sessionId,
        jsonMetadata, jsonIngestProperties);
  }


  /**
   * Upload a custom preview.
   *
   * @param previewData     Input stream for preview data.
   * @param size            Size of data in stream.
   * @param host            Host to upload to.
   * @param sessionId       Asset service session Id.
   * @param catalogId       Catalog id to upload to.
   * @param filename        Custom preview filename.
   * @param assetIds        Asset ids for which to set custom preview.
   * @throws Exception
   */
  public static void uploadCustomPreview(InputStream previewData,
                                         long size,
                                         String host,
                                         String sessionId,
                                         String catalogId,
                                         String filename,
                                         String [] assetIds)
      throws Exception
  {
    // The boundary is "----" plus a UUID with its dashes removed: 4 + 32 = 36 ASCII characters.
    // Its character count is therefore its byte count in the Content-Length sum, and being random
    // it is unlikely to appear in the file data.
    String boundary = "----" + UUID.randomUUID().toString().replace("-", "");
    ByteArrayOutputStream os = new ByteArrayOutputStream();
    byte[] tmp = null;

    writeParameter(os, boundary, "sessionId", sessionId);
    writeParameter(os, boundary, "catalogId", catalogId);
    writeParameter(os, boundary, "action", "customPreview");
    writeParameter(os, boundary, "filename", filename);

    // Each id is its own part named "assetIds"; an empty array sends none.
    for (String id : assetIds) {
      writeParameter(os, boundary, "assetIds", id);
    }

    tmp = ("--" + boundary + "\r\n").getBytes("UTF-8");
    os.write(tmp, 0, tmp.length);
    tmp = ("Content-Disposition: form-data; name=\"Filedata\"; filename=\"" + filename + "\"" + "\r\n").getBytes("UTF-8");
    os.write(tmp, 0, tmp.length);
    tmp = ("Content-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8");
    os.write(tmp, 0, tmp.length);

    HttpURLConnection conn = uploadFile(previewData, size, host, os.toByteArray(), boundary);
    // getInputStream throws IOException for an HTTP error status, which is how a rejected upload
    // surfaces here; the response text itself is not kept.
    BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
    String textResult = "";
    String line = null;

    while ((line = in.readLine()) != null) {
      textResult += line;
    }

    in.close();
    conn.disconnect();
  }


  private static HttpURLConnection uploadFile(InputStream fileData,
                                              long size,
                                              String host,
                                              byte [] requestData,
                                              String boundary) throws Exception
  {
    // host goes straight into the URL with no separate port, so a non-default port must be passed
    // as "host:port".
    URL url = new URL("http://" + host + "/FileTransfer/upload");
    HttpURLConnection conn = (HttpURLConnection)url.openConnection();

    conn.setDoOutput(true);
    conn.setRequestMethod("POST");
    conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
    conn.setRequestProperty("Connection", "close");
    conn.setRequestProperty("Accept-Types", "text/*");
    conn.setRequestProperty("Content-Length",
        String.valueOf(requestData.length + size + 4 + boundary.length()));

    OutputStream os = conn.getOutputStream();

    // Write the form fields, and \r\n to start the beginning of the asset data.
    os.write(requestData);

    // Here we just grab the asset's data until we have it all.
    byte[] buf = new byte[128*1024];
    long totalRead = 0L;
    int nread = 0;

    // Reading stops at the first read that returns zero or less, not only at end of stream.
    while ((nread = fileData.read(buf)) > 0) {
      totalRead += (long)nread;
      os.write(buf, 0, nread);
    }

    // size goes into Content-Length before any data is sent, so a stream that yields more or fewer
    // bytes is only caught here, after the body has been written. Callers must pass the exact byte
    // count the stream will deliver.
    if (totalRead != size) {
      throw new IOException("expected amount of file data not read");
    }

    // Let's try and see if we can end it nicely with a matching boundary...
    os.write(("\r\n--" + boundary).getBytes("UTF-8"));
    os.close();

    return conn;
  }


  /**
   * Upload an asset to Portfolio.
   *
   * @param assetData       File to upload.
   * @param size            Size of asset data.
   * @param newName         New name to give the asset once it's uploaded to the server.
   * @param host            Host to upload to.
   * @param catalog         Id of catalog to upload to.
   * @param destinationPath Path in catalog to upload to.
   * @param sessionId       Web session ID.
   * @param jsonMetadata    JSON Metadata field key/value pair.
   * @param jsonProperties  JSON Ingest field key/value pair.
   * @return Trimmed server response to the upload.
   * @throws Exception If there's a problem with the service.
   */
  public static String uploadAsset(InputStream assetData,
                                   long size,
                                   String newName,
                                   String host,
                                   String catalog,
                                   String destinationPath,
                                   String sessionId,
                                   String jsonMetadata,
                                   String jsonProperties)
      throws Exception
  {
    // Same 36-character boundary as uploadCustomPreview; uploadFile relies on its length for
    // Content-Length.
    String boundary = "----" + UUID.randomUUID().toString().replace("-", "");
    byte [] data = createRequestContents(newName, destinationPath, boundary, catalog, sessionId, jsonMetadata, jsonProperties);
    HttpURLConnection conn = uploadFile(assetData, size, host, data, boundary);

    // getInputStream throws IOException for an HTTP error status. On success the lines are joined
    // without separators and trimmed.
    BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
    String textResult = "";
    String line = null;

    while ((line = in.readLine()) != null) {
      textResult += line;
    }

    in.close();
    conn.disconnect();

    return textResult.trim();
  }


  /**
   * Download the results of an asset edit job to local file.
   *
   * @param host            Server to download from.
   * @param jobId           Id of job from which to get result.
   * @param destinationPath Absolute path in local file system to store result.
   * @param sessionId       Asset service web session id.
   * @throws Exception If there's a problem with the service.
   */
  public static void downloadJobResult(String host, String jobId, String destinationPath, String sessionId) throws Exception
  {
    URL url = new URL("http://" + host + "/FileTransfer/download");
    HttpURLConnection conn = (HttpURLConnection) url.openConnection();

    conn.setDoOutput(true);
    conn.setDoInput(true);
    conn.setRequestMethod("POST");
    conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
    conn.setRequestProperty("Connection", "close");

    // String.valueOf turns a null id into the text "null", which is then sent as is.
    String data = "sessionId=" + URLEncoder.encode(String.valueOf(sessionId), "UTF-8")
        + "&jobId=" + URLEncoder.encode(String.valueOf(jobId), "UTF-8");

    // URLEncoder output is ASCII, so the character count equals the UTF-8 byte count written
    // below.
    conn.setRequestProperty("Content-Length", String.valueOf(data.length()));

    OutputStream os = conn.getOutputStream();
    os.write(data.getBytes("UTF-8"));
    os.flush();
    // getResponseCode sends the request and waits for the status. Any status of 300 or more that
    // comes back is thrown before the destination file is touched.
    int responseCode = conn.getResponseCode();
    Map<String, List<String>> headers = conn.getHeaderFields();
    Set<String> keys = headers.keySet();

    for (String key : keys) {
      List<String> values = headers.get(key);
    }

    if (responseCode >= 300) {
      throw new Exception("Got response code " + responseCode);
    }

    InputStream is = conn.getInputStream();
    // The destination is created or overwritten only after a successful status.
    OutputStream fileOs = new FileOutputStream(new File(destinationPath));

    byte[] buf = new byte[1024 * 1024];
    int nbytes = 0;

    // Copies in 1 MiB chunks until read returns zero or less.
    while ((nbytes = is.read(buf)) > 0) {
      fileOs.write(buf, 0, nbytes);
    }

    is.close();
    fileOs.flush();
    fileOs.close();
  }


  /**
   * Get an Attribute having a given name and value.
   *
   * @param name  Name of attribute to create.
   * @param value Value of attribute to create.
   * @return An attribute having the supplied name and value.
   */
  public static Attribute getAttribute(String name, String value)
  {
    Attribute a = new Attribute();
    a.setName(name);
    a.setValue(value);
    return a;
  }


  /**
   * Get an AssetQueryTerm for a set of asset IDs.
   *
   * @param assetIds Array of asset IDs.
   * @return An AssetQueryTerm for getting the asset IDs in assetIds.
   */
  public static AssetQueryTerm queryTermForAssetIdArray(String[] assetIds) {
    AssetQueryTerm qt = new AssetQueryTerm();
    qt.setOperator(QueryOperator.ASSETS_BY_ID);

    // Ids go into the term's value list. An empty array gives a term with no values, and a null
    // array throws NullPointerException.
    for (String assetId : assetIds) {
      qt.getValues().add(assetId);
    }

    return qt;
  }


  /**
   * Get an AssetQuery for an array of asset IDs.
   *
   * @param assetIds Array of IDs of assets to query for.
   * @return An AssetQuery for getting information about assets having the
   *         IDs supplied in assetIds.
   */
  public static AssetQuery queryForAssetIdArray(String[] assetIds) {
    AssetQuery result = new AssetQuery();
    result.setQueryTerm(queryTermForAssetIdArray(assetIds));
    return result;
  }


  /**
   * Get an AssetQuery for an asset having a given filename.
   *
   * @param name Name of asset(s) to find.
   * @return An AssetQuery for finding assets having the supplied filename, irrespective
   *         of their location in the catalog.
   */
  public static AssetQuery queryForAssetFilename(String name)
  {
    AssetQuery query = new AssetQuery();
    AssetQueryTerm qt = new AssetQueryTerm();
    qt.setOperator(QueryOperator.EQUAL_VALUE);
    // Matches on Filename only, so assets with this name in any directory are returned.
    qt.setFieldName("Filename");
    qt.getValues().add(name);
    query.setQueryTerm(qt);
    return query;
  }


  /**
   * Get an AssetQueryTerm for an asset at a specific path.
   *
   * @param path Path in catalog from which to return assets.
   * @return An AssetQueryTerm
   */
  public static AssetQueryTerm queryTermForAssetPath(String path) {
    AssetQueryTerm qt = new AssetQueryTerm();

    // Catalog paths use ':' as separator, and a trailing ':' marks a directory: "Vol:dir:" matches
    // on Directory Path alone.
    if (path.endsWith(":")) {
      qt.setOperator(QueryOperator.EQUAL_VALUE);
      qt.setFieldName("Directory Path");
      qt.getValues().add(path);
    } else {
      // The last ':' splits directory from file name, and the directory keeps its colon.
      // "Vol:dir:f.jpg" becomes Directory Path "Vol:dir:" AND Filename "f.jpg". With no colon,
      // e.g. "f.jpg", the whole string is matched against Path.
      int pos = path.lastIndexOf(':');
      if (pos != -1) {
        qt.setOperator(QueryOperator.OPERATOR_AND);
        AssetQueryTerm qt1 = new AssetQueryTerm();
        qt1.setOperator(QueryOperator.EQUAL_VALUE);
        qt1.setFieldName("Directory Path");
        qt1.getValues().add(path.substring(0, pos + 1));
        AssetQueryTerm qt2 = new AssetQueryTerm();
        qt2.setOperator(QueryOperator.EQUAL_VALUE);
        qt2.setFieldName("Filename");
        qt2.getValues().add(path.substring(pos + 1));
        qt.getSubqueries().add(qt1);
        qt.getSubqueries().add(qt2);
      } else {
        qt.setOperator(QueryOperator.EQUAL_VALUE);
        qt.setFieldName("Path");
        qt.getValues().add(path);
      }
    }

    return qt;
  }


  /**
   * Get an AssetQuery for an asset at a specific path.
   *
   * @param path Path in catalog from which to return assets.
   * @return An AssetQuery
   */
  public static AssetQuery queryForAssetPath(String path) {
    AssetQuery result = new AssetQuery();
    result.setQueryTerm(queryTermForAssetPath(path));
    return result;
  }


  public static List<dalveza.service.admin.Attribute> parseAdminAttributeArrayFromXML(SAXSource source) throws Exception
  {
    JAXBContext jc = ClientUtils.getAdminJaxbContext();
    Unmarshaller um = jc.createUnmarshaller();

    return null;
  }


  public static List<dalveza.portfolio.service.identity.Attribute> parseIdentityAttributeArrayFromXML(SAXSource source) throws Exception
  {
    SAXParserFactory factory = SAXParserFactory.newInstance();
    // Same parser setup and failure rules as parseStringArrayFromXML.
    factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
    SAXParser parser = factory.newSAXParser();
    AttributeListHandler handler = new AttributeListHandler();
    List<dalveza.portfolio.service.identity.Attribute> result = new ArrayList<dalveza.portfolio.service.identity.Attribute>();

    try {
      parser.parse(source.getInputSource(), handler);
      // The handler builds asset-package Attributes; each is copied into the identity-package type
      // the caller expects.
      for (Attribute a : handler.attrs) {
        dalveza.portfolio.service.identity.Attribute ia = new dalveza.portfolio.service.identity.Attribute();
        ia.setName(a.getName());
        ia.setValue(a.getValue());
        result.add(ia);
      }
    } catch (Exception e) {
      // Ignore exceptions - empty array
    }

    return result;
  }


  /**
   * Sort a list of assets by a named attribute. Note that the query performed
   * to produce the list of assets must contain the field used for sorting, else
   * results will be unpredictable.
   *
   * @param assets    List of assets to sort.
   * @param fieldName Name of field to use for sorting.
   * @throws Exception When an error is encountered sorting the assets.
   */
  public static void sortAssets(List<Asset> assets, String fieldName) throws Exception {
    // Assets are ordered first, keyed on the first value of fieldName as it stands, and only then
    // is each attribute's value list sorted below. Swapping these steps would change which value
    // serves as the key. All lists are sorted in place, so the assets passed in are modified.
    Collections.sort(assets, new AssetComparator(fieldName));

    for (Asset asset : assets) {
      Collections.sort(asset.getAttributes(), new AttributeComparator());
      for (MultiValuedAttribute attribute : asset.getAttributes()) {
        // Values are ordered case-insensitively, unlike the case-sensitive asset order above.
        Collections.sort(attribute.getValues(), String.CASE_INSENSITIVE_ORDER);
      }
    }
  }


  /**
  * Helper class for comparing assets by the first value of a named field.
  */
  private static class AssetComparator implements Comparator<Asset> {
    private String fieldName;
    AssetComparator(String fieldName) {
      this.fieldName = fieldName;
    }

    /**
    * Compare two assets for sorting.
    *
    * @param assetOne First asset to use for comparison.
    * @param assetTwo Second asset to use for comparison.
    * @return A negative number if assetOne is "less" than assetTwo, 0 if they're equal,
    * a positive number if assetOne is "greater" than assetTwo.
    */
    @Override
    public int compare(Asset assetOne, Asset assetTwo) throws RuntimeException
    {
      String valueOne = null;
      for (MultiValuedAttribute attribute : assetOne.getAttributes()) {
        if (attribute.getName().equals(fieldName)) {
          valueOne = attribute.getValues().get(0);
          break;
        }
      }

      String valueTwo = null;
      for (MultiValuedAttribute attribute : assetTwo.getAttributes()) {
        if (attribute.getName().equals(fieldName)) {
          valueTwo = attribute.getValues().get(0);
          break;
        }
      }

      // An asset lacking the field makes the whole sort fail with this RuntimeException. A field
      // that is present but has no values fails earlier, at get(0), with
      // IndexOutOfBoundsException.
      if ((valueOne == null) || (valueTwo == null)) {
        throw new RuntimeException();
      }

      // Case-sensitive: "Zeta" sorts before "alpha" because uppercase letters have lower code
      // points.
      return valueOne.compareTo(valueTwo);
    }
  }

  /**
  * Helper class for comparing attributes.
  */
  private static class AttributeComparator implements Comparator<MultiValuedAttribute> {

    /**
     * Compare two attributes.
     *
     * @param attribOne First attribute.
     * @param attribTwo Second attribute.
     * @return An integer indicating result of comparison.
     */
    @Override
    public int compare(MultiValuedAttribute attribOne, MultiValuedAttribute attribTwo) {
      // Path always comes first
      if (attribOne.getName().equals("Path")) {
        // An attribute named "Path" goes ahead of all others; the rest follow in case-sensitive
        // name order.
        return -1;
      } else if (attribTwo.getName().equals("Path")) {
        return 1;
      } else {
        return attribOne.getName().compareTo(attribTwo.getName());
      }
    }
  }
}
