/*
 * Registers the XML element names of an admin web-service interface with JAXB and builds the
 * objects that carry them. Static QName constants hold one qualified name per top-level element.
 * No-argument create methods return new payload objects. @XmlElementDecl methods wrap a payload in
 * a JAXBElement under the matching QName so it can be marshalled as a root element. When a JAXB
 * context is built over this package, the runtime reads this registry to learn which element name
 * maps to which class, and unmarshalling uses the same table in reverse. The class keeps no
 * mutable state, so its instances are interchangeable.
 */
package dalveza.service.admin;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlElementDecl;
import javax.xml.bind.annotation.XmlRegistry;
import javax.xml.namespace.QName;

@XmlRegistry
public class ObjectFactory
{
	private final static QName _Login_QNAME = new QName(
	        "http://dalveza/service/admin", "login");
	
	private final static QName _GetAdminLogResponse_QNAME = new QName(
	        "http://dalveza/service/admin", "getAdminLogResponse");
	
	private final static QName _LogoutResponse_QNAME = new QName(
	        "http://dalveza/service/admin", "logoutResponse");
	
	private final static QName _GetGlobalServerSettingsResponse_QNAME = new QName(
	        "http://dalveza/service/admin", "getGlobalServerSettingsResponse");
	
	private final static QName _GetPorts_QNAME = new QName(
	        "http://dalveza/service/admin", "getPorts");
	
	private final static QName _CancelBackupResponse_QNAME = new QName(
	        "http://dalveza/service/admin", "cancelBackupResponse");
	
	private final static QName _AddSerialNumber_QNAME = new QName(
	        "http://dalveza/service/admin", "addSerialNumber");
	
	private final static QName _ListLicenses_QNAME = new QName(
	        "http://dalveza/service/admin", "listLicenses");
	
	private final static QName _SetPorts_QNAME = new QName(
	        "http://dalveza/service/admin", "setPorts");
	
	/**
	 * The declaration is split across lines only for width. The local name is still the single
	 * string setGlobalServerSettingsResponse, and QName compares it case-sensitively.
	 */
	private final static QName _SetGlobalServerSettingsResponse_QNAME = new QName(
	        "http://dalveza/service/admin",
	        "setGlobalServerSettingsResponse");
	
	private final static QName _SetBrandingSettings_QNAME = new QName(
	        "http://dalveza/service/admin", "setBrandingSettings");
	
	private final static QName _GetServerStatusResponse_QNAME = new QName(
	        "http://dalveza/service/admin", "getServerStatusResponse");
	
	private final static QName _GetAdminLog_QNAME = new QName(
	        "http://dalveza/service/admin", "getAdminLog");
	
	private final static QName _RestoreFromBackup_QNAME = new QName(
	        "http://dalveza/service/admin", "restoreFromBackup");
	
	private final static QName _ListLicensesResponse_QNAME = new QName(
	        "http://dalveza/service/admin", "listLicensesResponse");
	
	private final static QName _StartServerResponse_QNAME = new QName(
	        "http://dalveza/service/admin", "startServerResponse");
	
	private final static QName _GetBrandingSettings_QNAME = new QName(
	        "http://dalveza/service/admin", "getBrandingSettings");
	
	private final static QName _SetGlobalServerSettings_QNAME = new QName(
	        "http://dalveza/service/admin", "setGlobalServerSettings");
	
	private final static QName _StopServer_QNAME = new QName(
	        "http://dalveza/service/admin", "stopServer");
	
	private final static QName _GetLoggingConfigurationResponse_QNAME = new QName(
	        "http://dalveza/service/admin",
	        "getLoggingConfigurationResponse");
	
	private final static QName _UpdateLoggingConfigurationResponse_QNAME = new QName(
	        "http://dalveza/service/admin",
	        "updateLoggingConfigurationResponse");
	
	private final static QName _GetLoggingConfiguration_QNAME = new QName(
	        "http://dalveza/service/admin", "getLoggingConfiguration");
	
	private final static QName _DeleteSerialNumber_QNAME = new QName(
	        "http://dalveza/service/admin", "deleteSerialNumber");
	
	/**
	 * Unlike the other local names, this one begins with an upper-case letter. XML names match
	 * case-sensitively, so changing it to portfolioAdminFault here would have to be mirrored in
	 * the annotation on createPortfolioAdminFault(PortfolioAdminFault), or the fault element would
	 * stop binding.
	 */
	private final static QName _PortfolioAdminFault_QNAME = new QName(
	        "http://dalveza/service/admin", "PortfolioAdminFault");
	
	private final static QName _StopServerResponse_QNAME = new QName(
	        "http://dalveza/service/admin", "stopServerResponse");
	
	private final static QName _SetBrandingSettingsResponse_QNAME = new QName(
	        "http://dalveza/service/admin", "setBrandingSettingsResponse");
	
	private final static QName _GetBackupRestoreStatus_QNAME = new QName(
	        "http://dalveza/service/admin", "getBackupRestoreStatus");
	
	private final static QName _CancelBackup_QNAME = new QName(
	        "http://dalveza/service/admin", "cancelBackup");
	
	private final static QName _FindUnusedPortResponse_QNAME = new QName(
	        "http://dalveza/service/admin", "findUnusedPortResponse");
	
	private final static QName _SetBackupConfigResponse_QNAME = new QName(
	        "http://dalveza/service/admin", "setBackupConfigResponse");
	
	private final static QName _GetBrandingSettingsResponse_QNAME = new QName(
	        "http://dalveza/service/admin", "getBrandingSettingsResponse");
	
	private final static QName _GetBackupConfigResponse_QNAME = new QName(
	        "http://dalveza/service/admin", "getBackupConfigResponse");
	
	private final static QName _Backup_QNAME = new QName(
	        "http://dalveza/service/admin", "backup");
	
	private final static QName _RestartServer_QNAME = new QName(
	        "http://dalveza/service/admin", "restartServer");
	
	private final static QName _GetGlobalServerSettings_QNAME = new QName(
	        "http://dalveza/service/admin", "getGlobalServerSettings");
	
	private final static QName _SetPortsResponse_QNAME = new QName(
	        "http://dalveza/service/admin", "setPortsResponse");
	
	private final static QName _StartServer_QNAME = new QName(
	        "http://dalveza/service/admin", "startServer");
	
	private final static QName _RestoreFromBackupResponse_QNAME = new QName(
	        "http://dalveza/service/admin", "restoreFromBackupResponse");
	
	private final static QName _BackupResponse_QNAME = new QName(
	        "http://dalveza/service/admin", "backupResponse");
	
	private final static QName _SetBackupConfig_QNAME = new QName(
	        "http://dalveza/service/admin", "setBackupConfig");
	
	private final static QName _RestartServerResponse_QNAME = new QName(
	        "http://dalveza/service/admin", "restartServerResponse");
	
	private final static QName _GetBackupConfig_QNAME = new QName(
	        "http://dalveza/service/admin", "getBackupConfig");
	
	private final static QName _FindUnusedPort_QNAME = new QName(
	        "http://dalveza/service/admin", "findUnusedPort");
	
	private final static QName _GetPortsResponse_QNAME = new QName(
	        "http://dalveza/service/admin", "getPortsResponse");
	
	private final static QName _Logout_QNAME = new QName(
	        "http://dalveza/service/admin", "logout");
	
	private final static QName _UpdateLoggingConfiguration_QNAME = new QName(
	        "http://dalveza/service/admin",
	        "updateLoggingConfiguration");
	
	private final static QName _AddSerialNumberResponse_QNAME = new QName(
	        "http://dalveza/service/admin", "addSerialNumberResponse");
	
	private final static QName _GetBackupRestoreStatusResponse_QNAME = new QName(
	        "http://dalveza/service/admin",
	        "getBackupRestoreStatusResponse");
	
	private final static QName _GetServerStatus_QNAME = new QName(
	        "http://dalveza/service/admin", "getServerStatus");
	
	private final static QName _DeleteSerialNumberResponse_QNAME = new QName(
	        "http://dalveza/service/admin", "deleteSerialNumberResponse");
	
	/**
	 * Request and reply names come in pairs: each reply takes its request's local name with
	 * Response appended, as in login and loginResponse. Among these constants, only
	 * PortfolioAdminFault has no partner.
	 */
	private final static QName _LoginResponse_QNAME = new QName(
	        "http://dalveza/service/admin", "loginResponse");
	
	/**
	 * JAXB creates the registry reflectively, which requires this public no-argument constructor.
	 * There are no fields to set, so it does nothing, and every instance behaves identically.
	 */
	public ObjectFactory()
	{
	}
	
	/**
	 * Each no-argument creator returns a new payload built by that class's no-argument
	 * constructor. Two calls never return the same object, so each result can be filled and used
	 * independently of the others.
	 */
	public GetServerStatusResponse createGetServerStatusResponse()
	{
		return new GetServerStatusResponse();
	}
	
	public GetAdminLog createGetAdminLog()
	{
		return new GetAdminLog();
	}
	
	public BackupResponse createBackupResponse()
	{
		return new BackupResponse();
	}
	
	/**
	 * Creators for request types, reply types and nested types are interleaved in no particular
	 * order. JAXB and callers look them up by name and type, so placement has no effect.
	 */
	public SetBrandingSettings createSetBrandingSettings()
	{
		return new SetBrandingSettings();
	}
	
	public ListLicensesResponse createListLicensesResponse()
	{
		return new ListLicensesResponse();
	}
	
	public GetBackupConfig createGetBackupConfig()
	{
		return new GetBackupConfig();
	}
	
	public SetBackupConfig createSetBackupConfig()
	{
		return new SetBackupConfig();
	}
	
	public RestoreFromBackup createRestoreFromBackup()
	{
		return new RestoreFromBackup();
	}
	
	public RestartServerResponse createRestartServerResponse()
	{
		return new RestartServerResponse();
	}
	
	public RestoreFromBackupResponse createRestoreFromBackupResponse()
	{
		return new RestoreFromBackupResponse();
	}
	
	public SetPortsResponse createSetPortsResponse()
	{
		return new SetPortsResponse();
	}
	
	public SetGlobalServerSettingsResponse createSetGlobalServerSettingsResponse()
	{
		return new SetGlobalServerSettingsResponse();
	}
	
	public StartServer createStartServer()
	{
		return new StartServer();
	}
	
	public AddSerialNumber createAddSerialNumber()
	{
		return new AddSerialNumber();
	}
	
	public GetGlobalServerSettings createGetGlobalServerSettings()
	{
		return new GetGlobalServerSettings();
	}
	
	public ListLicenses createListLicenses()
	{
		return new ListLicenses();
	}
	
	public RestartServer createRestartServer()
	{
		return new RestartServer();
	}
	
	public CancelBackupResponse createCancelBackupResponse()
	{
		return new CancelBackupResponse();
	}
	
	public GetPorts createGetPorts()
	{
		return new GetPorts();
	}
	
	public SetPorts createSetPorts()
	{
		return new SetPorts();
	}
	
	public GetAdminLogResponse createGetAdminLogResponse()
	{
		return new GetAdminLogResponse();
	}
	
	/**
	 * createLogin() and the annotated createLogin(Login) share a name and differ only in their
	 * parameters. The first builds the payload, and the second wraps an existing payload as a
	 * login element. Each type named by a QName constant gets the same pair of overloads, so a
	 * call like createLogin(createLogin()) yields a login element ready to marshal.
	 */
	public Login createLogin()
	{
		return new Login();
	}
	
	public GetBrandingSettingsResponse createGetBrandingSettingsResponse()
	{
		return new GetBrandingSettingsResponse();
	}
	
	public GetGlobalServerSettingsResponse createGetGlobalServerSettingsResponse()
	{
		return new GetGlobalServerSettingsResponse();
	}
	
	public GetBackupConfigResponse createGetBackupConfigResponse()
	{
		return new GetBackupConfigResponse();
	}
	
	public LogoutResponse createLogoutResponse()
	{
		return new LogoutResponse();
	}
	
	public Backup createBackup()
	{
		return new Backup();
	}
	
	public FindUnusedPortResponse createFindUnusedPortResponse()
	{
		return new FindUnusedPortResponse();
	}
	
	public CancelBackup createCancelBackup()
	{
		return new CancelBackup();
	}
	
	public GetServerStatus createGetServerStatus()
	{
		return new GetServerStatus();
	}
	
	public DeleteSerialNumberResponse createDeleteSerialNumberResponse()
	{
		return new DeleteSerialNumberResponse();
	}
	
	public LoginResponse createLoginResponse()
	{
		return new LoginResponse();
	}
	
	public SetBackupConfigResponse createSetBackupConfigResponse()
	{
		return new SetBackupConfigResponse();
	}
	
	public StopServerResponse createStopServerResponse()
	{
		return new StopServerResponse();
	}
	
	public AddSerialNumberResponse createAddSerialNumberResponse()
	{
		return new AddSerialNumberResponse();
	}
	
	public UpdateLoggingConfiguration createUpdateLoggingConfiguration()
	{
		return new UpdateLoggingConfiguration();
	}
	
	public SetBrandingSettingsResponse createSetBrandingSettingsResponse()
	{
		return new SetBrandingSettingsResponse();
	}
	
	public GetBackupRestoreStatus createGetBackupRestoreStatus()
	{
		return new GetBackupRestoreStatus();
	}
	
	public GetBackupRestoreStatusResponse createGetBackupRestoreStatusResponse()
	{
		return new GetBackupRestoreStatusResponse();
	}
	
	public UpdateLoggingConfigurationResponse createUpdateLoggingConfigurationResponse()
	{
		return new UpdateLoggingConfigurationResponse();
	}
	
	public Logout createLogout()
	{
		return new Logout();
	}
	
	public GetLoggingConfigurationResponse createGetLoggingConfigurationResponse()
	{
		return new GetLoggingConfigurationResponse();
	}
	
	public GetLoggingConfiguration createGetLoggingConfiguration()
	{
		return new GetLoggingConfiguration();
	}
	
	public DeleteSerialNumber createDeleteSerialNumber()
	{
		return new DeleteSerialNumber();
	}
	
	/**
	 * From this registry's side, nothing marks PortfolioAdminFault as an error. It is created and
	 * wrapped exactly like a request or reply, and only its element name sets it apart.
	 */
	public PortfolioAdminFault createPortfolioAdminFault()
	{
		return new PortfolioAdminFault();
	}
	
	public StartServerResponse createStartServerResponse()
	{
		return new StartServerResponse();
	}
	
	public FindUnusedPort createFindUnusedPort()
	{
		return new FindUnusedPort();
	}
	
	public StopServer createStopServer()
	{
		return new StopServer();
	}
	
	public SetGlobalServerSettings createSetGlobalServerSettings()
	{
		return new SetGlobalServerSettings();
	}
	
	public GetPortsResponse createGetPortsResponse()
	{
		return new GetPortsResponse();
	}
	
	public GetBrandingSettings createGetBrandingSettings()
	{
		return new GetBrandingSettings();
	}
	
	public LogFile createLogFile()
	{
		return new LogFile();
	}
	
	public Port createPort()
	{
		return new Port();
	}
	
	public Attribute createAttribute()
	{
		return new Attribute();
	}
	
	public Version createVersion()
	{
		return new Version();
	}
	
	public License createLicense()
	{
		return new License();
	}
	
	public ServerStatus createServerStatus()
	{
		return new ServerStatus();
	}
	
	/**
	 * Each annotated wrapper builds a JAXBElement from four parts: the element's QName, the
	 * declared payload class, a null scope and the given value. A null scope marks the element as
	 * global, so it may appear as a document root rather than only inside another type. The
	 * annotation's namespace and name are what the runtime binds on unmarshal, and they must equal
	 * the QName constant passed to the constructor.
	 */
	@XmlElementDecl(namespace = "http://dalveza/service/admin", name = "login")
	public JAXBElement<Login> createLogin(final Login value)
	{
		// For example, createLogin(payload) returns an element whose getName() has local part
		// login, whose getDeclaredType() is Login.class and whose isGlobalScope() is true.
		// Marshalling it writes a login element in the service namespace around the payload's
		// content. A null value is accepted and gives an element whose isNil() returns true.
		return new JAXBElement<Login>(_Login_QNAME, Login.class, null, value);
	}
	
	/**
	 * The declared type is fixed to GetAdminLogResponse.class whatever runtime class the value
	 * has. If a subclass instance is passed, the marshaller sees that the two differ and adds an
	 * xsi:type attribute naming the subclass.
	 */
	@XmlElementDecl(namespace = "http://dalveza/service/admin", name = "getAdminLogResponse")
	public JAXBElement<GetAdminLogResponse> createGetAdminLogResponse(
	        final GetAdminLogResponse value)
	{
		return new JAXBElement<GetAdminLogResponse>(
		        _GetAdminLogResponse_QNAME, GetAdminLogResponse.class, null,
		        value);
	}
	
	@XmlElementDecl(namespace = "http://dalveza/service/admin", name = "logoutResponse")
	public JAXBElement<LogoutResponse> createLogoutResponse(
	        final LogoutResponse value)
	{
		return new JAXBElement<LogoutResponse>(_LogoutResponse_QNAME,
		        LogoutResponse.class, null, value);
	}
	
	@XmlElementDecl(namespace = "http://dalveza/service/admin", name = "getGlobalServerSettingsResponse")
	public JAXBElement<GetGlobalServerSettingsResponse> createGetGlobalServerSettingsResponse(
	        final GetGlobalServerSettingsResponse value)
	{
		return new JAXBElement<GetGlobalServerSettingsResponse>(
		        _GetGlobalServerSettingsResponse_QNAME,
		        GetGlobalServerSettingsResponse.class, null, value);
	}
	
	/**
	 * The wrappers read only static immutable QNames and touch no mutable state of the factory.
	 * Several threads can therefore call them on one shared instance.
	 */
	@XmlElementDecl(namespace = "http://dalveza/service/admin", name = "getPorts")
	public JAXBElement<GetPorts> createGetPorts(final GetPorts value)
	{
		return new JAXBElement<GetPorts>(_GetPorts_QNAME, GetPorts.class,
		        null, value);
	}
	
	@XmlElementDecl(namespace = "http://dalveza/service/admin", name = "cancelBackupResponse")
	public JAXBElement<CancelBackupResponse> createCancelBackupResponse(
	        final CancelBackupResponse value)
	{
		return new JAXBElement<CancelBackupResponse>(
		        _CancelBackupResponse_QNAME, CancelBackupResponse.class,
		        null, value);
	}
	
	@XmlElementDecl(namespace = "http://dalveza/service/admin", name = "addSerialNumber")
	public JAXBElement<AddSerialNumber> createAddSerialNumber(
	        final AddSerialNumber value)
	{
		return new JAXBElement<AddSerialNumber>(_AddSerialNumber_QNAME,
		        AddSerialNumber.class, null, value);
	}
	
	@XmlElementDecl(namespace = "http://dalveza/service/admin", name = "listLicenses")
	public JAXBElement<ListLicenses> createListLicenses(
	        final ListLicenses value)
	{
		return new JAXBElement<ListLicenses>(_ListLicenses_QNAME,
		        ListLicenses.class, null, value);
	}
	
	/**
	 * The element name is chosen by the method, not by the value. A SetPorts payload wrapped here
	 * always carries the name setPorts, and it would become setPortsResponse only if wrapped by
	 * createSetPortsResponse, which the generic parameter types prevent.
	 */
	@XmlElementDecl(namespace = "http://dalveza/service/admin", name = "setPorts")
	public JAXBElement<SetPorts> createSetPorts(final SetPorts value)
	{
		return new JAXBElement<SetPorts>(_SetPorts_QNAME, SetPorts.class,
		        null, value);
	}
	
	@XmlElementDecl(namespace = "http://dalveza/service/admin", name = "setGlobalServerSettingsResponse")
	public JAXBElement<SetGlobalServerSettingsResponse> createSetGlobalServerSettingsResponse(
	        final SetGlobalServerSettingsResponse value)
	{
		return new JAXBElement<SetGlobalServerSettingsResponse>(
		        _SetGlobalServerSettingsResponse_QNAME,
		        SetGlobalServerSettingsResponse.class, null, value);
	}
	
	@XmlElementDecl(namespace = "http://dalveza/service/admin", name = "setBrandingSettings")
	public JAXBElement<SetBrandingSettings> createSetBrandingSettings(
	        final SetBrandingSettings value)
	{
		return new JAXBElement<SetBrandingSettings>(_SetBrandingSettings_QNAME,
		        SetBrandingSettings.class, null, value);
	}
	
	@XmlElementDecl(namespace = "http://dalveza/service/admin", name = "getServerStatusResponse")
	public JAXBElement<GetServerStatusResponse> createGetServerStatusResponse(
	        final GetServerStatusResponse value)
	{
		return new JAXBElement<GetServerStatusResponse>(
		        _GetServerStatusResponse_QNAME,
		        GetServerStatusResponse.class, null, value);
	}
	
	/**
	 * The generic type ties the parameter to GetAdminLog. Passing a payload of another element
	 * type therefore fails at compile time, rather than producing an element whose name and
	 * content disagree.
	 */
	@XmlElementDecl(namespace = "http://dalveza/service/admin", name = "getAdminLog")
	public JAXBElement<GetAdminLog> createGetAdminLog(
	        final GetAdminLog value)
	{
		return new JAXBElement<GetAdminLog>(_GetAdminLog_QNAME,
		        GetAdminLog.class, null, value);
	}
	
	@XmlElementDecl(namespace = "http://dalveza/service/admin", name = "restoreFromBackup")
	public JAXBElement<RestoreFromBackup> createRestoreFromBackup(
	        final RestoreFromBackup value)
	{
		return new JAXBElement<RestoreFromBackup>(_RestoreFromBackup_QNAME,
		        RestoreFromBackup.class, null, value);
	}
	
	@XmlElementDecl(namespace = "http://dalveza/service/admin", name = "listLicensesResponse")
	public JAXBElement<ListLicensesResponse> createListLicensesResponse(
	        final ListLicensesResponse value)
	{
		return new JAXBElement<ListLicensesResponse>(
		        _ListLicensesResponse_QNAME, ListLicensesResponse.class,
		        null, value);
	}
	
	@XmlElementDecl(namespace = "http://dalveza/service/admin", name = "startServerResponse")
	public JAXBElement<StartServerResponse> createStartServerResponse(
	        final StartServerResponse value)
	{
		return new JAXBElement<StartServerResponse>(_StartServerResponse_QNAME,
		        StartServerResponse.class, null, value);
	}
	
	@XmlElementDecl(namespace = "http://dalveza/service/admin", name = "getBrandingSettings")
	public JAXBElement<GetBrandingSettings> createGetBrandingSettings(
	        final GetBrandingSettings value)
	{
		return new JAXBElement<GetBrandingSettings>(_GetBrandingSettings_QNAME,
		        GetBrandingSettings.class, null, value);
	}
	
	@XmlElementDecl(namespace = "http://dalveza/service/admin", name = "setGlobalServerSettings")
	public JAXBElement<SetGlobalServerSettings> createSetGlobalServerSettings(
	        final SetGlobalServerSettings value)
	{
		return new JAXBElement<SetGlobalServerSettings>(
		        _SetGlobalServerSettings_QNAME,
		        SetGlobalServerSettings.class, null, value);
	}
	
	@XmlElementDecl(namespace = "http://dalveza/service/admin", name = "stopServer")
	public JAXBElement<StopServer> createStopServer(final StopServer value)
	{
		return new JAXBElement<StopServer>(_StopServer_QNAME,
		        StopServer.class, null, value);
	}
	
	/**
	 * The annotation's name is a long string literal that must stay character-for-character equal
	 * to the constant's local name. A typo in either still compiles and shows up only when JAXB
	 * binds or reads the element.
	 */
	@XmlElementDecl(namespace = "http://dalveza/service/admin", name = "getLoggingConfigurationResponse")
	public JAXBElement<GetLoggingConfigurationResponse> createGetLoggingConfigurationResponse(
	        final GetLoggingConfigurationResponse value)
	{
		return new JAXBElement<GetLoggingConfigurationResponse>(
		        _GetLoggingConfigurationResponse_QNAME,
		        GetLoggingConfigurationResponse.class, null, value);
	}
	
	@XmlElementDecl(namespace = "http://dalveza/service/admin", name = "updateLoggingConfigurationResponse")
	public JAXBElement<UpdateLoggingConfigurationResponse> createUpdateLoggingConfigurationResponse(
	        final UpdateLoggingConfigurationResponse value)
	{
		return new JAXBElement<UpdateLoggingConfigurationResponse>(
		        _UpdateLoggingConfigurationResponse_QNAME,
		        UpdateLoggingConfigurationResponse.class, null, value);
	}
	
	@XmlElementDecl(namespace = "http://dalveza/service/admin", name = "getLoggingConfiguration")
	public JAXBElement<GetLoggingConfiguration> createGetLoggingConfiguration(
	        final GetLoggingConfiguration value)
	{
		return new JAXBElement<GetLoggingConfiguration>(
		        _GetLoggingConfiguration_QNAME,
		        GetLoggingConfiguration.class, null, value);
	}
	
	@XmlElementDecl(namespace = "http://dalveza/service/admin", name = "deleteSerialNumber")
	public JAXBElement<DeleteSerialNumber> createDeleteSerialNumber(
	        final DeleteSerialNumber value)
	{
		return new JAXBElement<DeleteSerialNumber>(_DeleteSerialNumber_QNAME,
		        DeleteSerialNumber.class, null, value);
	}
	
	/**
	 * The wrapper uses the same null scope and namespace as the request and reply wrappers. Only
	 * the capitalised local name taken from its constant distinguishes the fault element.
	 */
	@XmlElementDecl(namespace = "http://dalveza/service/admin", name = "PortfolioAdminFault")
	public JAXBElement<PortfolioAdminFault> createPortfolioAdminFault(
	        final PortfolioAdminFault value)
	{
		return new JAXBElement<PortfolioAdminFault>(
		        _PortfolioAdminFault_QNAME, PortfolioAdminFault.class, null,
		        value);
	}
	
	@XmlElementDecl(namespace = "http://dalveza/service/admin", name = "stopServerResponse")
	public JAXBElement<StopServerResponse> createStopServerResponse(
	        final StopServerResponse value)
	{
		return new JAXBElement<StopServerResponse>(_StopServerResponse_QNAME,
		        StopServerResponse.class, null, value);
	}
	
	@XmlElementDecl(namespace = "http://dalveza/service/admin", name = "setBrandingSettingsResponse")
	public JAXBElement<SetBrandingSettingsResponse> createSetBrandingSettingsResponse(
	        final SetBrandingSettingsResponse value)
	{
		return new JAXBElement<SetBrandingSettingsResponse>(
		        _SetBrandingSettingsResponse_QNAME,
		        SetBrandingSettingsResponse.class, null, value);
	}
	
	@XmlElementDecl(namespace = "http://dalveza/service/admin", name = "getBackupRestoreStatus")
	public JAXBElement<GetBackupRestoreStatus> createGetBackupRestoreStatus(
	        final GetBackupRestoreStatus value)
	{
		return new JAXBElement<GetBackupRestoreStatus>(
		        _GetBackupRestoreStatus_QNAME,
		        GetBackupRestoreStatus.class, null, value);
	}
	
	@XmlElementDecl(namespace = "http://dalveza/service/admin", name = "cancelBackup")
	public JAXBElement<CancelBackup> createCancelBackup(
	        final CancelBackup value)
	{
		return new JAXBElement<CancelBackup>(_CancelBackup_QNAME,
		        CancelBackup.class, null, value);
	}
	
	@XmlElementDecl(namespace = "http://dalveza/service/admin", name = "findUnusedPortResponse")
	public JAXBElement<FindUnusedPortResponse> createFindUnusedPortResponse(
	        final FindUnusedPortResponse value)
	{
		return new JAXBElement<FindUnusedPortResponse>(
		        _FindUnusedPortResponse_QNAME,
		        FindUnusedPortResponse.class, null, value);
	}
	
	@XmlElementDecl(namespace = "http://dalveza/service/admin", name = "setBackupConfigResponse")
	public JAXBElement<SetBackupConfigResponse> createSetBackupConfigResponse(
	        final SetBackupConfigResponse value)
	{
		return new JAXBElement<SetBackupConfigResponse>(
		        _SetBackupConfigResponse_QNAME,
		        SetBackupConfigResponse.class, null, value);
	}
	
	@XmlElementDecl(namespace = "http://dalveza/service/admin", name = "getBrandingSettingsResponse")
	public JAXBElement<GetBrandingSettingsResponse> createGetBrandingSettingsResponse(
	        final GetBrandingSettingsResponse value)
	{
		return new JAXBElement<GetBrandingSettingsResponse>(
		        _GetBrandingSettingsResponse_QNAME,
		        GetBrandingSettingsResponse.class, null, value);
	}
	
	@XmlElementDecl(namespace = "http://dalveza/service/admin", name = "getBackupConfigResponse")
	public JAXBElement<GetBackupConfigResponse> createGetBackupConfigResponse(
	        final GetBackupConfigResponse value)
	{
		return new JAXBElement<GetBackupConfigResponse>(
		        _GetBackupConfigResponse_QNAME,
		        GetBackupConfigResponse.class, null, value);
	}
	
	/**
	 * This call fits on one line only because the names are short. Every wrapper passes the four
	 * constructor arguments in the same order: name, declared type, scope, value.
	 */
	@XmlElementDecl(namespace = "http://dalveza/service/admin", name = "backup")
	public JAXBElement<Backup> createBackup(final Backup value)
	{
		return new JAXBElement<Backup>(_Backup_QNAME, Backup.class, null, value);
	}
	
	@XmlElementDecl(namespace = "http://dalveza/service/admin", name = "restartServer")
	public JAXBElement<RestartServer> createRestartServer(
	        final RestartServer value)
	{
		return new JAXBElement<RestartServer>(_RestartServer_QNAME,
		        RestartServer.class, null, value);
	}
	
	@XmlElementDecl(namespace = "http://dalveza/service/admin", name = "getGlobalServerSettings")
	public JAXBElement<GetGlobalServerSettings> createGetGlobalServerSettings(
	        final GetGlobalServerSettings value)
	{
		return new JAXBElement<GetGlobalServerSettings>(
		        _GetGlobalServerSettings_QNAME,
		        GetGlobalServerSettings.class, null, value);
	}
	
	@XmlElementDecl(namespace = "http://dalveza/service/admin", name = "setPortsResponse")
	public JAXBElement<SetPortsResponse> createSetPortsResponse(
	        final SetPortsResponse value)
	{
		return new JAXBElement<SetPortsResponse>(_SetPortsResponse_QNAME,
		        SetPortsResponse.class, null, value);
	}
	
	@XmlElementDecl(namespace = "http://dalveza/service/admin", name = "startServer")
	public JAXBElement<StartServer> createStartServer(
	        final StartServer value)
	{
		return new JAXBElement<StartServer>(_StartServer_QNAME,
		        StartServer.class, null, value);
	}
	
	@XmlElementDecl(namespace = "http://dalveza/service/admin", name = "restoreFromBackupResponse")
	public JAXBElement<RestoreFromBackupResponse> createRestoreFromBackupResponse(
	        final RestoreFromBackupResponse value)
	{
		return new JAXBElement<RestoreFromBackupResponse>(
		        _RestoreFromBackupResponse_QNAME,
		        RestoreFromBackupResponse.class, null, value);
	}
	
	@XmlElementDecl(namespace = "http://dalveza/service/admin", name = "backupResponse")
	public JAXBElement<BackupResponse> createBackupResponse(
	        final BackupResponse value)
	{
		return new JAXBElement<BackupResponse>(_BackupResponse_QNAME,
		        BackupResponse.class, null, value);
	}
	
	@XmlElementDecl(namespace = "http://dalveza/service/admin", name = "setBackupConfig")
	public JAXBElement<SetBackupConfig> createSetBackupConfig(
	        final SetBackupConfig value)
	{
		return new JAXBElement<SetBackupConfig>(_SetBackupConfig_QNAME,
		        SetBackupConfig.class, null, value);
	}
	
	@XmlElementDecl(namespace = "http://dalveza/service/admin", name = "restartServerResponse")
	public JAXBElement<RestartServerResponse> createRestartServerResponse(
	        final RestartServerResponse value)
	{
		return new JAXBElement<RestartServerResponse>(
		        _RestartServerResponse_QNAME,
		        RestartServerResponse.class, null, value);
	}
	
	@XmlElementDecl(namespace = "http://dalveza/service/admin", name = "getBackupConfig")
	public JAXBElement<GetBackupConfig> createGetBackupConfig(
	        final GetBackupConfig value)
	{
		return new JAXBElement<GetBackupConfig>(_GetBackupConfig_QNAME,
		        GetBackupConfig.class, null, value);
	}
	
	@XmlElementDecl(namespace = "http://dalveza/service/admin", name = "findUnusedPort")
	public JAXBElement<FindUnusedPort> createFindUnusedPort(
	        final FindUnusedPort value)
	{
		return new JAXBElement<FindUnusedPort>(_FindUnusedPort_QNAME,
		        FindUnusedPort.class, null, value);
	}
	
	@XmlElementDecl(namespace = "http://dalveza/service/admin", name = "getPortsResponse")
	public JAXBElement<GetPortsResponse> createGetPortsResponse(
	        final GetPortsResponse value)
	{
		return new JAXBElement<GetPortsResponse>(_GetPortsResponse_QNAME,
		        GetPortsResponse.class, null, value);
	}
	
	@XmlElementDecl(namespace = "http://dalveza/service/admin", name = "logout")
	public JAXBElement<Logout> createLogout(final Logout value)
	{
		return new JAXBElement<Logout>(_Logout_QNAME, Logout.class, null,
		        value);
	}
	
	@XmlElementDecl(namespace = "http://dalveza/service/admin", name = "updateLoggingConfiguration")
	public JAXBElement<UpdateLoggingConfiguration> createUpdateLoggingConfiguration(
	        final UpdateLoggingConfiguration value)
	{
		return new JAXBElement<UpdateLoggingConfiguration>(
		        _UpdateLoggingConfiguration_QNAME,
		        UpdateLoggingConfiguration.class, null, value);
	}
	
	/**
	 * The QName constants are private, so code elsewhere can learn an element's name only by
	 * calling getName() on the returned JAXBElement, not by reading it from this class.
	 */
	@XmlElementDecl(namespace = "http://dalveza/service/admin", name = "addSerialNumberResponse")
	public JAXBElement<AddSerialNumberResponse> createAddSerialNumberResponse(
	        final AddSerialNumberResponse value)
	{
		return new JAXBElement<AddSerialNumberResponse>(
		        _AddSerialNumberResponse_QNAME,
		        AddSerialNumberResponse.class, null, value);
	}
	
	@XmlElementDecl(namespace = "http://dalveza/service/admin", name = "getBackupRestoreStatusResponse")
	public JAXBElement<GetBackupRestoreStatusResponse> createGetBackupRestoreStatusResponse(
	        final GetBackupRestoreStatusResponse value)
	{
		return new JAXBElement<GetBackupRestoreStatusResponse>(
		        _GetBackupRestoreStatusResponse_QNAME,
		        GetBackupRestoreStatusResponse.class, null, value);
	}
	
	@XmlElementDecl(namespace = "http://dalveza/service/admin", name = "getServerStatus")
	public JAXBElement<GetServerStatus> createGetServerStatus(
	        final GetServerStatus value)
	{
		return new JAXBElement<GetServerStatus>(_GetServerStatus_QNAME,
		        GetServerStatus.class, null, value);
	}
	
	@XmlElementDecl(namespace = "http://dalveza/service/admin", name = "deleteSerialNumberResponse")
	public JAXBElement<DeleteSerialNumberResponse> createDeleteSerialNumberResponse(
	        final DeleteSerialNumberResponse value)
	{
		return new JAXBElement<DeleteSerialNumberResponse>(
		        _DeleteSerialNumberResponse_QNAME,
		        DeleteSerialNumberResponse.class, null, value);
	}
	
	/**
	 * This last wrapper follows the same pattern as the rest. Because each call uses new, wrapping
	 * the same LoginResponse twice gives two distinct JAXBElement objects with equal names and the
	 * same declared type.
	 */
	@XmlElementDecl(namespace = "http://dalveza/service/admin", name = "loginResponse")
	public JAXBElement<LoginResponse> createLoginResponse(
	        final LoginResponse value)
	{
		return new JAXBElement<LoginResponse>(_LoginResponse_QNAME,
		        LoginResponse.class, null, value);
	}
	
}
