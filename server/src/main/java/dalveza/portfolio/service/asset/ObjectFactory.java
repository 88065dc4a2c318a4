/*
 * Maps the payload classes of this package to qualified XML elements for a JAXB context built over
 * the package, which finds this registry through @XmlRegistry. The no-argument create methods
 * return fresh, empty payload objects. Most of those types also have an overload that takes the
 * object and wraps it in a JAXBElement, using a QName taken from one of the static fields at the
 * top. Each wrapper's @XmlElementDecl repeats the namespace and local name held in its field, and
 * JAXB needs the two to agree so it can map elements to types when it reads and when it writes.
 * The class holds only immutable static names and no instance state, so a single instance can be
 * reused. One declaration, arg4, is scoped to UploadFile and wraps a byte array.
 */
package dalveza.portfolio.service.asset;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlElementDecl;
import javax.xml.bind.annotation.XmlRegistry;
import javax.xml.namespace.QName;

/**
 * This object contains factory methods for each Java content interface and Java
 * element interface generated in the dalveza.portfolio.service.asset
 * package.
 * <p>
 * An ObjectFactory allows you to programmatically construct new instances of
 * the Java representation for XML content. The Java representation of XML
 * content can consist of schema derived interfaces and classes representing the
 * binding of schema type definitions, element declarations and model groups.
 * Factory methods for each of these are provided in this class.
 *
 */
@XmlRegistry
public class ObjectFactory {

	private final static QName _AddWatchFolderResponse_QNAME = new QName("http://portfolio.dalveza/service/asset", "addWatchFolderResponse");
    /**
     * Read only by createListTaskSettings(ListTaskSettings); its reply name is held in
     * _ListTaskSettingsResponse_QNAME.
     */
    private final static QName _ListTaskSettings_QNAME = new QName("http://portfolio.dalveza/service/asset", "listTaskSettings");
    /**
     * Read only by createGetDefaultViewSettingsResponse; the matching request name is in
     * _GetDefaultViewSettings_QNAME.
     */
    private final static QName _GetDefaultViewSettingsResponse_QNAME = new QName("http://portfolio.dalveza/service/asset", "getDefaultViewSettingsResponse");
    /**
     * Read only by createListWatermarkPosition(ListWatermarkPosition); paired with
     * _ListWatermarkPositionResponse_QNAME.
     */
    private final static QName _ListWatermarkPosition_QNAME = new QName("http://portfolio.dalveza/service/asset", "listWatermarkPosition");
    /**
     * Read only by createGetCatalogChangeStatusResponse; the request side is
     * _GetCatalogChangeStatus_QNAME.
     */
    private final static QName _GetCatalogChangeStatusResponse_QNAME = new QName("http://portfolio.dalveza/service/asset", "getCatalogChangeStatusResponse");
    /**
     * Read only by createMoveSubfolderResponse(MoveSubfolderResponse); pairs with
     * _MoveSubfolder_QNAME.
     */
    private final static QName _MoveSubfolderResponse_QNAME = new QName("http://portfolio.dalveza/service/asset", "moveSubfolderResponse");
    /**
     * Read only by createListOutputFileFormatResponse; the request name lives in
     * _ListOutputFileFormat_QNAME.
     */
    private final static QName _ListOutputFileFormatResponse_QNAME = new QName("http://portfolio.dalveza/service/asset", "listOutputFileFormatResponse");
    /**
     * Read only by createGetDetailsForWatchFolder; the reply counterpart is
     * _GetDetailsForWatchFolderResponse_QNAME.
     */
    private final static QName _GetDetailsForWatchFolder_QNAME = new QName("http://portfolio.dalveza/service/asset", "getDetailsForWatchFolder");
    /**
     * This is the only local name here that starts with a capital letter. XML names are
     * case-sensitive, so it must stay AssetFault, exactly as in the annotation on
     * createAssetFault(AssetFault), which is its only reader.
     */
    private final static QName _AssetFault_QNAME = new QName("http://portfolio.dalveza/service/asset", "AssetFault");
    /**
     * Read only by createGetServerSystemInformation; the reply name is
     * _GetServerSystemInformationResponse_QNAME.
     */
    private final static QName _GetServerSystemInformation_QNAME = new QName("http://portfolio.dalveza/service/asset", "getServerSystemInformation");
    /**
     * Read only by createGetAudioExtensions(GetAudioExtensions); pairs with
     * _GetAudioExtensionsResponse_QNAME.
     */
    private final static QName _GetAudioExtensions_QNAME = new QName("http://portfolio.dalveza/service/asset", "getAudioExtensions");
    /**
     * Read only by createRemoveWatchFolderResponse; the request name is in
     * _RemoveWatchFolder_QNAME.
     */
    private final static QName _RemoveWatchFolderResponse_QNAME = new QName("http://portfolio.dalveza/service/asset", "removeWatchFolderResponse");
    /**
     * Read only by createAddOrRemovePredefinedValuesResponse; pairs with
     * _AddOrRemovePredefinedValues_QNAME.
     */
    private final static QName _AddOrRemovePredefinedValuesResponse_QNAME = new QName("http://portfolio.dalveza/service/asset", "addOrRemovePredefinedValuesResponse");
    /**
     * Read only by createGetTaskPresets(GetTaskPresets); the reply counterpart is
     * _GetTaskPresetsResponse_QNAME.
     */
    private final static QName _GetTaskPresets_QNAME = new QName("http://portfolio.dalveza/service/asset", "getTaskPresets");
    /**
     * Read only by createGetServerFolderNames(GetServerFolderNames); pairs with
     * _GetServerFolderNamesResponse_QNAME.
     */
    private final static QName _GetServerFolderNames_QNAME = new QName("http://portfolio.dalveza/service/asset", "getServerFolderNames");
    /**
     * Read only by createGetFieldDefinitions(GetFieldDefinitions); the reply name is
     * _GetFieldDefinitionsResponse_QNAME.
     */
    private final static QName _GetFieldDefinitions_QNAME = new QName("http://portfolio.dalveza/service/asset", "getFieldDefinitions");
    /**
     * Read only by createDeleteGallery(DeleteGallery); its reply counterpart is
     * _DeleteGalleryResponse_QNAME.
     */
    private final static QName _DeleteGallery_QNAME = new QName("http://portfolio.dalveza/service/asset", "deleteGallery");
    /**
     * Read only by createGetUnmatchedFieldValuesFromBatchFind; pairs with the ...Response field of
     * the same stem.
     */
    private final static QName _GetUnmatchedFieldValuesFromBatchFind_QNAME = new QName("http://portfolio.dalveza/service/asset", "getUnmatchedFieldValuesFromBatchFind");
    /**
     * Read only by createSetUserPreferencesResponse; the request name is in
     * _SetUserPreferences_QNAME.
     */
    private final static QName _SetUserPreferencesResponse_QNAME = new QName("http://portfolio.dalveza/service/asset", "setUserPreferencesResponse");
    /**
     * Read only by createChangeNestedPredefinedValue; its reply is named by
     * _ChangeNestedPredefinedValueResponse_QNAME.
     */
    private final static QName _ChangeNestedPredefinedValue_QNAME = new QName("http://portfolio.dalveza/service/asset", "changeNestedPredefinedValue");
    /**
     * Spelled with DNG in capitals, unlike the listDng... names. Matching is case-sensitive, so
     * keep each spelling as it stands. Read only by createListDNGEmbedRawFileResponse.
     */
    private final static QName _ListDNGEmbedRawFileResponse_QNAME = new QName("http://portfolio.dalveza/service/asset", "listDNGEmbedRawFileResponse");
    /**
     * Read only by createRunJobResponse(RunJobResponse); pairs with _RunJob_QNAME.
     */
    private final static QName _RunJobResponse_QNAME = new QName("http://portfolio.dalveza/service/asset", "runJobResponse");
    /**
     * Read only by createGetFieldDefinitionsResponse; the request name is
     * _GetFieldDefinitions_QNAME.
     */
    private final static QName _GetFieldDefinitionsResponse_QNAME = new QName("http://portfolio.dalveza/service/asset", "getFieldDefinitionsResponse");
    /**
     * Read only by createListOutputDestinationResponse; pairs with _ListOutputDestination_QNAME.
     */
    private final static QName _ListOutputDestinationResponse_QNAME = new QName("http://portfolio.dalveza/service/asset", "listOutputDestinationResponse");
    /**
     * Read only by createUpdateAssetFieldValuesResponse; the request side is
     * _UpdateAssetFieldValues_QNAME.
     */
    private final static QName _UpdateAssetFieldValuesResponse_QNAME = new QName("http://portfolio.dalveza/service/asset", "updateAssetFieldValuesResponse");
    /**
     * Read only by createSetUserViewSettingsResponse; pairs with _SetUserViewSettings_QNAME.
     */
    private final static QName _SetUserViewSettingsResponse_QNAME = new QName("http://portfolio.dalveza/service/asset", "setUserViewSettingsResponse");
    /**
     * Read only by createSetDefaultViewSettingsResponse; the request side is
     * _SetDefaultViewSettings_QNAME.
     */
    private final static QName _SetDefaultViewSettingsResponse_QNAME = new QName("http://portfolio.dalveza/service/asset", "setDefaultViewSettingsResponse");
    /**
     * Read only by createGetIngestConfigResponse; pairs with _GetIngestConfig_QNAME.
     */
    private final static QName _GetIngestConfigResponse_QNAME = new QName("http://portfolio.dalveza/service/asset", "getIngestConfigResponse");
    /**
     * Read only by createPrimeAssetPreviews(PrimeAssetPreviews); the reply counterpart is
     * _PrimeAssetPreviewsResponse_QNAME.
     */
    private final static QName _PrimeAssetPreviews_QNAME = new QName("http://portfolio.dalveza/service/asset", "primeAssetPreviews");
    /**
     * Read only by createGetExclusionInfoForCatalog; pairs with
     * _GetExclusionInfoForCatalogResponse_QNAME.
     */
    private final static QName _GetExclusionInfoForCatalog_QNAME = new QName("http://portfolio.dalveza/service/asset", "getExclusionInfoForCatalog");
    /**
     * Read only by createCreateGalleryResponse; the request name is in _CreateGallery_QNAME.
     */
    private final static QName _CreateGalleryResponse_QNAME = new QName("http://portfolio.dalveza/service/asset", "createGalleryResponse");
    /**
     * Read only by createDeleteNestedPredefinedValuesResponse; pairs with
     * _DeleteNestedPredefinedValues_QNAME.
     */
    private final static QName _DeleteNestedPredefinedValuesResponse_QNAME = new QName("http://portfolio.dalveza/service/asset", "deleteNestedPredefinedValuesResponse");
    /**
     * Read only by createUpdateGalleryResponse; the request side is _UpdateGallery_QNAME.
     */
    private final static QName _UpdateGalleryResponse_QNAME = new QName("http://portfolio.dalveza/service/asset", "updateGalleryResponse");
    /**
     * Read only by createAddItemsToGalleryResponse; pairs with _AddItemsToGallery_QNAME.
     */
    private final static QName _AddItemsToGalleryResponse_QNAME = new QName("http://portfolio.dalveza/service/asset", "addItemsToGalleryResponse");
    /**
     * Read only by createListCompressionTypeResponse; the request side is
     * _ListCompressionType_QNAME.
     */
    private final static QName _ListCompressionTypeResponse_QNAME = new QName("http://portfolio.dalveza/service/asset", "listCompressionTypeResponse");
    /**
     * Read only by createGetFolderTreeForWatchFolder; the reply counterpart is
     * _GetFolderTreeForWatchFolderResponse_QNAME.
     */
    private final static QName _GetFolderTreeForWatchFolder_QNAME = new QName("http://portfolio.dalveza/service/asset", "getFolderTreeForWatchFolder");
    /**
     * Read only by createSetUserPreferences(SetUserPreferences); pairs with
     * _SetUserPreferencesResponse_QNAME.
     */
    private final static QName _SetUserPreferences_QNAME = new QName("http://portfolio.dalveza/service/asset", "setUserPreferences");
    /**
     * Read only by createSetPredefinedValuesResponse; the request side is
     * _SetPredefinedValues_QNAME.
     */
    private final static QName _SetPredefinedValuesResponse_QNAME = new QName("http://portfolio.dalveza/service/asset", "setPredefinedValuesResponse");
    /**
     * Read only by createSynchronizeFolderResponse; pairs with _SynchronizeFolder_QNAME.
     */
    private final static QName _SynchronizeFolderResponse_QNAME = new QName("http://portfolio.dalveza/service/asset", "synchronizeFolderResponse");
    /**
     * Read only by createGetRSAPublicEncryptionKeyResponse; the request side is
     * _GetRSAPublicEncryptionKey_QNAME.
     */
    private final static QName _GetRSAPublicEncryptionKeyResponse_QNAME = new QName("http://portfolio.dalveza/service/asset", "getRSAPublicEncryptionKeyResponse");
    /**
     * Read only by createDeleteSubfolder(DeleteSubfolder); pairs with
     * _DeleteSubfolderResponse_QNAME.
     */
    private final static QName _DeleteSubfolder_QNAME = new QName("http://portfolio.dalveza/service/asset", "deleteSubfolder");
    /**
     * Read only by createSetSessionInactivityTimeout; the reply name is
     * _SetSessionInactivityTimeoutResponse_QNAME.
     */
    private final static QName _SetSessionInactivityTimeout_QNAME = new QName("http://portfolio.dalveza/service/asset", "setSessionInactivityTimeout");
    /**
     * Read only by createRunJob(RunJob); its reply counterpart is _RunJobResponse_QNAME.
     */
    private final static QName _RunJob_QNAME = new QName("http://portfolio.dalveza/service/asset", "runJob");
    /**
     * Read only by createLogoutResponse(LogoutResponse); pairs with _Logout_QNAME.
     */
    private final static QName _LogoutResponse_QNAME = new QName("http://portfolio.dalveza/service/asset", "logoutResponse");
    /**
     * Read only by createGetErrorDetailsForJobResponse; the request side is
     * _GetErrorDetailsForJob_QNAME.
     */
    private final static QName _GetErrorDetailsForJobResponse_QNAME = new QName("http://portfolio.dalveza/service/asset", "getErrorDetailsForJobResponse");
    /**
     * Read only by createAddNestedPredefinedValues; pairs with
     * _AddNestedPredefinedValuesResponse_QNAME.
     */
    private final static QName _AddNestedPredefinedValues_QNAME = new QName("http://portfolio.dalveza/service/asset", "addNestedPredefinedValues");
    /**
     * Read only by createGetServerFeaturesResponse; the request side is _GetServerFeatures_QNAME.
     */
    private final static QName _GetServerFeaturesResponse_QNAME = new QName("http://portfolio.dalveza/service/asset", "getServerFeaturesResponse");
    /**
     * Read only by createLogin(Login); its reply counterpart is _LoginResponse_QNAME.
     */
    private final static QName _Login_QNAME = new QName("http://portfolio.dalveza/service/asset", "login");
    /**
     * Read only by createListUnitResponse(ListUnitResponse); pairs with _ListUnit_QNAME.
     */
    private final static QName _ListUnitResponse_QNAME = new QName("http://portfolio.dalveza/service/asset", "listUnitResponse");
    /**
     * Read only by createUpdateAssetFieldValues; the reply name is
     * _UpdateAssetFieldValuesResponse_QNAME.
     */
    private final static QName _UpdateAssetFieldValues_QNAME = new QName("http://portfolio.dalveza/service/asset", "updateAssetFieldValues");
    /**
     * Read only by createUploadFileResponse(UploadFileResponse); pairs with _UploadFile_QNAME.
     */
    private final static QName _UploadFileResponse_QNAME = new QName("http://portfolio.dalveza/service/asset", "uploadFileResponse");
    /**
     * Read only by createUploadFile(UploadFile). The arg4 declaration at the end of this block is
     * scoped to the UploadFile type.
     */
    private final static QName _UploadFile_QNAME = new QName("http://portfolio.dalveza/service/asset", "uploadFile");
    /**
     * Read only by createUpdateTaskPreset(UpdateTaskPreset); pairs with
     * _UpdateTaskPresetResponse_QNAME.
     */
    private final static QName _UpdateTaskPreset_QNAME = new QName("http://portfolio.dalveza/service/asset", "updateTaskPreset");
    /**
     * Read only by createGetGalleriesResponse; the request side is _GetGalleries_QNAME.
     */
    private final static QName _GetGalleriesResponse_QNAME = new QName("http://portfolio.dalveza/service/asset", "getGalleriesResponse");
    /**
     * Read only by createGetAssetsWithBatchOfValues; pairs with
     * _GetAssetsWithBatchOfValuesResponse_QNAME.
     */
    private final static QName _GetAssetsWithBatchOfValues_QNAME = new QName("http://portfolio.dalveza/service/asset", "getAssetsWithBatchOfValues");
    /**
     * Read only by createGetServerFeatures(GetServerFeatures); the reply name is
     * _GetServerFeaturesResponse_QNAME.
     */
    private final static QName _GetServerFeatures_QNAME = new QName("http://portfolio.dalveza/service/asset", "getServerFeatures");
    /**
     * Read only by createCompletion(Completion); pairs with _CompletionResponse_QNAME.
     */
    private final static QName _Completion_QNAME = new QName("http://portfolio.dalveza/service/asset", "completion");
    /**
     * Read only by createGetServerSystemInformationResponse; the request side is
     * _GetServerSystemInformation_QNAME.
     */
    private final static QName _GetServerSystemInformationResponse_QNAME = new QName("http://portfolio.dalveza/service/asset", "getServerSystemInformationResponse");
    /**
     * Read only by createSetDefaultViewSettings; pairs with _SetDefaultViewSettingsResponse_QNAME.
     */
    private final static QName _SetDefaultViewSettings_QNAME = new QName("http://portfolio.dalveza/service/asset", "setDefaultViewSettings");
    /**
     * Read only by createGetWatchFolders(GetWatchFolders). Note the plural; the singular
     * getWatchFolder is a separate element.
     */
    private final static QName _GetWatchFolders_QNAME = new QName("http://portfolio.dalveza/service/asset", "getWatchFolders");
    /**
     * Read only by createAddNestedPredefinedValuesResponse; the request side is
     * _AddNestedPredefinedValues_QNAME.
     */
    private final static QName _AddNestedPredefinedValuesResponse_QNAME = new QName("http://portfolio.dalveza/service/asset", "addNestedPredefinedValuesResponse");
    /**
     * Read only by createGetUnmatchedFieldValuesFromBatchFindResponse; pairs with the request
     * field without the Response suffix.
     */
    private final static QName _GetUnmatchedFieldValuesFromBatchFindResponse_QNAME = new QName("http://portfolio.dalveza/service/asset", "getUnmatchedFieldValuesFromBatchFindResponse");
    /**
     * Read only by createChangeNestedPredefinedValueResponse; the request side is
     * _ChangeNestedPredefinedValue_QNAME.
     */
    private final static QName _ChangeNestedPredefinedValueResponse_QNAME = new QName("http://portfolio.dalveza/service/asset", "changeNestedPredefinedValueResponse");
    /**
     * Read only by createMoveNestedPredefinedValueResponse; pairs with
     * _MoveNestedPredefinedValue_QNAME.
     */
    private final static QName _MoveNestedPredefinedValueResponse_QNAME = new QName("http://portfolio.dalveza/service/asset", "moveNestedPredefinedValueResponse");
    /**
     * Read only by createCompletionResponse(CompletionResponse); the request side is
     * _Completion_QNAME.
     */
    private final static QName _CompletionResponse_QNAME = new QName("http://portfolio.dalveza/service/asset", "completionResponse");
    /**
     * Read only by createGetAutomationScripts; pairs with _GetAutomationScriptsResponse_QNAME.
     */
    private final static QName _GetAutomationScripts_QNAME = new QName("http://portfolio.dalveza/service/asset", "getAutomationScripts");
    /**
     * Read only by createDeleteNestedPredefinedValues; the reply name is
     * _DeleteNestedPredefinedValuesResponse_QNAME.
     */
    private final static QName _DeleteNestedPredefinedValues_QNAME = new QName("http://portfolio.dalveza/service/asset", "deleteNestedPredefinedValues");
    /**
     * Read only by createGetJobIDsResponse(GetJobIDsResponse); pairs with _GetJobIDs_QNAME.
     */
    private final static QName _GetJobIDsResponse_QNAME = new QName("http://portfolio.dalveza/service/asset", "getJobIDsResponse");
    /**
     * Read only by createListRenameTypeResponse; the request side is _ListRenameType_QNAME.
     */
    private final static QName _ListRenameTypeResponse_QNAME = new QName("http://portfolio.dalveza/service/asset", "listRenameTypeResponse");
    /**
     * Read only by createSynchronizeFolder(SynchronizeFolder); pairs with
     * _SynchronizeFolderResponse_QNAME.
     */
    private final static QName _SynchronizeFolder_QNAME = new QName("http://portfolio.dalveza/service/asset", "synchronizeFolder");
    /**
     * Read only by createGetCatalogs(GetCatalogs); the reply name is _GetCatalogsResponse_QNAME.
     */
    private final static QName _GetCatalogs_QNAME = new QName("http://portfolio.dalveza/service/asset", "getCatalogs");
    /**
     * Read only by createListOutputFileFormat; pairs with _ListOutputFileFormatResponse_QNAME.
     */
    private final static QName _ListOutputFileFormat_QNAME = new QName("http://portfolio.dalveza/service/asset", "listOutputFileFormat");
    /**
     * Read only by createSetUserViewSettings; the reply name is
     * _SetUserViewSettingsResponse_QNAME.
     */
    private final static QName _SetUserViewSettings_QNAME = new QName("http://portfolio.dalveza/service/asset", "setUserViewSettings");
    /**
     * Read only by createGetGalleries(GetGalleries); pairs with _GetGalleriesResponse_QNAME.
     */
    private final static QName _GetGalleries_QNAME = new QName("http://portfolio.dalveza/service/asset", "getGalleries");
    /**
     * Read only by createGetVideoExtensions(GetVideoExtensions); the reply name is
     * _GetVideoExtensionsResponse_QNAME.
     */
    private final static QName _GetVideoExtensions_QNAME = new QName("http://portfolio.dalveza/service/asset", "getVideoExtensions");
    /**
     * Read only by createGetAutomationScriptsResponse; the request side is
     * _GetAutomationScripts_QNAME.
     */
    private final static QName _GetAutomationScriptsResponse_QNAME = new QName("http://portfolio.dalveza/service/asset", "getAutomationScriptsResponse");
    /**
     * Read only by createGetServerFolderNamesResponse; pairs with _GetServerFolderNames_QNAME.
     */
    private final static QName _GetServerFolderNamesResponse_QNAME = new QName("http://portfolio.dalveza/service/asset", "getServerFolderNamesResponse");
    /**
     * Read only by createGetRSAPublicEncryptionKey; the reply name is
     * _GetRSAPublicEncryptionKeyResponse_QNAME.
     */
    private final static QName _GetRSAPublicEncryptionKey_QNAME = new QName("http://portfolio.dalveza/service/asset", "getRSAPublicEncryptionKey");
    /**
     * Read only by createRemoveAssetsFromCatalog; pairs with
     * _RemoveAssetsFromCatalogResponse_QNAME.
     */
    private final static QName _RemoveAssetsFromCatalog_QNAME = new QName("http://portfolio.dalveza/service/asset", "removeAssetsFromCatalog");
    /**
     * Read only by createListCompressionType(ListCompressionType); the reply name is
     * _ListCompressionTypeResponse_QNAME.
     */
    private final static QName _ListCompressionType_QNAME = new QName("http://portfolio.dalveza/service/asset", "listCompressionType");
    /**
     * Read only by createAddOrRemovePredefinedValues; pairs with
     * _AddOrRemovePredefinedValuesResponse_QNAME.
     */
    private final static QName _AddOrRemovePredefinedValues_QNAME = new QName("http://portfolio.dalveza/service/asset", "addOrRemovePredefinedValues");
    /**
     * Read only by createCreateGallery(CreateGallery), which is distinct from the no-argument
     * createGallery() that returns a Gallery.
     */
    private final static QName _CreateGallery_QNAME = new QName("http://portfolio.dalveza/service/asset", "createGallery");
    /**
     * Read only by createGetAudioExtensionsResponse; the request side is
     * _GetAudioExtensions_QNAME.
     */
    private final static QName _GetAudioExtensionsResponse_QNAME = new QName("http://portfolio.dalveza/service/asset", "getAudioExtensionsResponse");
    /**
     * Read only by createListResizeTypeResponse; pairs with _ListResizeType_QNAME.
     */
    private final static QName _ListResizeTypeResponse_QNAME = new QName("http://portfolio.dalveza/service/asset", "listResizeTypeResponse");
    /**
     * Read only by createGetFolderTreeForWatchFolderResponse; the request side is
     * _GetFolderTreeForWatchFolder_QNAME.
     */
    private final static QName _GetFolderTreeForWatchFolderResponse_QNAME = new QName("http://portfolio.dalveza/service/asset", "getFolderTreeForWatchFolderResponse");
    /**
     * Read only by createGetAssetsResponse(GetAssetsResponse); pairs with _GetAssets_QNAME.
     */
    private final static QName _GetAssetsResponse_QNAME = new QName("http://portfolio.dalveza/service/asset", "getAssetsResponse");
    /**
     * Read only by createGetStatusForJobsResponse; the request side is _GetStatusForJobs_QNAME.
     */
    private final static QName _GetStatusForJobsResponse_QNAME = new QName("http://portfolio.dalveza/service/asset", "getStatusForJobsResponse");
    /**
     * Read only by createGetVideoExtensionsResponse; pairs with _GetVideoExtensions_QNAME.
     */
    private final static QName _GetVideoExtensionsResponse_QNAME = new QName("http://portfolio.dalveza/service/asset", "getVideoExtensionsResponse");
    /**
     * Read only by createGetTaskPresetsResponse; the request side is _GetTaskPresets_QNAME.
     */
    private final static QName _GetTaskPresetsResponse_QNAME = new QName("http://portfolio.dalveza/service/asset", "getTaskPresetsResponse");
    /**
     * Read only by createGetDefaultViewSettings; pairs with _GetDefaultViewSettingsResponse_QNAME.
     */
    private final static QName _GetDefaultViewSettings_QNAME = new QName("http://portfolio.dalveza/service/asset", "getDefaultViewSettings");
    /**
     * Read only by createGetExclusionInfoForCatalogResponse; the request side is
     * _GetExclusionInfoForCatalog_QNAME.
     */
    private final static QName _GetExclusionInfoForCatalogResponse_QNAME = new QName("http://portfolio.dalveza/service/asset", "getExclusionInfoForCatalogResponse");
    /**
     * Read only by createGetDetailsForWatchFolderResponse; pairs with
     * _GetDetailsForWatchFolder_QNAME.
     */
    private final static QName _GetDetailsForWatchFolderResponse_QNAME = new QName("http://portfolio.dalveza/service/asset", "getDetailsForWatchFolderResponse");
    /**
     * Spelled listDng... in mixed case, unlike listDNGEmbedRawFile; keep the casing exact. Read
     * only by createListDngCameraRawVersionResponse.
     */
    private final static QName _ListDngCameraRawVersionResponse_QNAME = new QName("http://portfolio.dalveza/service/asset", "listDngCameraRawVersionResponse");
    /**
     * Read only by createGetWatchFolder(GetWatchFolder). This is the singular form and differs
     * from getWatchFolders.
     */
    private final static QName _GetWatchFolder_QNAME = new QName("http://portfolio.dalveza/service/asset", "getWatchFolder");
    /**
     * Read only by createCancelJob(CancelJob); pairs with _CancelJobResponse_QNAME.
     */
    private final static QName _CancelJob_QNAME = new QName("http://portfolio.dalveza/service/asset", "cancelJob");
    /**
     * Read only by createListOutputDestination; the reply name is
     * _ListOutputDestinationResponse_QNAME.
     */
    private final static QName _ListOutputDestination_QNAME = new QName("http://portfolio.dalveza/service/asset", "listOutputDestination");
    /**
     * Read only by createListAddToCatalogResponse; pairs with _ListAddToCatalog_QNAME.
     */
    private final static QName _ListAddToCatalogResponse_QNAME = new QName("http://portfolio.dalveza/service/asset", "listAddToCatalogResponse");
    /**
     * Read only by createGetUserViewSettingsResponse; the request side is
     * _GetUserViewSettings_QNAME.
     */
    private final static QName _GetUserViewSettingsResponse_QNAME = new QName("http://portfolio.dalveza/service/asset", "getUserViewSettingsResponse");
    /**
     * Read only by createGetCatalogingOptionsResponse; pairs with _GetCatalogingOptions_QNAME.
     */
    private final static QName _GetCatalogingOptionsResponse_QNAME = new QName("http://portfolio.dalveza/service/asset", "getCatalogingOptionsResponse");
    /**
     * Read only by createGetAssets(GetAssets); the reply name is _GetAssetsResponse_QNAME.
     */
    private final static QName _GetAssets_QNAME = new QName("http://portfolio.dalveza/service/asset", "getAssets");
    /**
     * Read only by createGetCatalogPermissions; pairs with _GetCatalogPermissionsResponse_QNAME.
     */
    private final static QName _GetCatalogPermissions_QNAME = new QName("http://portfolio.dalveza/service/asset", "getCatalogPermissions");
    /**
     * Read only by createRemoveWatchFolder(RemoveWatchFolder); the reply name is
     * _RemoveWatchFolderResponse_QNAME.
     */
    private final static QName _RemoveWatchFolder_QNAME = new QName("http://portfolio.dalveza/service/asset", "removeWatchFolder");
    /**
     * Read only by createListResizeType(ListResizeType); pairs with _ListResizeTypeResponse_QNAME.
     */
    private final static QName _ListResizeType_QNAME = new QName("http://portfolio.dalveza/service/asset", "listResizeType");
    /**
     * Read only by createListDngCameraRawVersion; the reply counterpart is
     * _ListDngCameraRawVersionResponse_QNAME.
     */
    private final static QName _ListDngCameraRawVersion_QNAME = new QName("http://portfolio.dalveza/service/asset", "listDngCameraRawVersion");
    /**
     * Read only by createListDNGEmbedRawFile. The capitalised DNG is part of the exact element
     * name.
     */
    private final static QName _ListDNGEmbedRawFile_QNAME = new QName("http://portfolio.dalveza/service/asset", "listDNGEmbedRawFile");
    /**
     * Read only by createListRenameType(ListRenameType); pairs with _ListRenameTypeResponse_QNAME.
     */
    private final static QName _ListRenameType_QNAME = new QName("http://portfolio.dalveza/service/asset", "listRenameType");
    /**
     * Read only by createGetUserViewSettings; the reply name is
     * _GetUserViewSettingsResponse_QNAME.
     */
    private final static QName _GetUserViewSettings_QNAME = new QName("http://portfolio.dalveza/service/asset", "getUserViewSettings");
    /**
     * Read only by createDeleteSubfolderResponse; pairs with _DeleteSubfolder_QNAME.
     */
    private final static QName _DeleteSubfolderResponse_QNAME = new QName("http://portfolio.dalveza/service/asset", "deleteSubfolderResponse");
    /**
     * Read only by createGetCatalogingOptions; the reply name is
     * _GetCatalogingOptionsResponse_QNAME.
     */
    private final static QName _GetCatalogingOptions_QNAME = new QName("http://portfolio.dalveza/service/asset", "getCatalogingOptions");
    /**
     * Read only by createGetCatalogsResponse(GetCatalogsResponse); pairs with _GetCatalogs_QNAME.
     */
    private final static QName _GetCatalogsResponse_QNAME = new QName("http://portfolio.dalveza/service/asset", "getCatalogsResponse");
    /**
     * Read only by createMoveNestedPredefinedValue; the reply name is
     * _MoveNestedPredefinedValueResponse_QNAME.
     */
    private final static QName _MoveNestedPredefinedValue_QNAME = new QName("http://portfolio.dalveza/service/asset", "moveNestedPredefinedValue");
    /**
     * Read only by createListUnit(ListUnit); pairs with _ListUnitResponse_QNAME.
     */
    private final static QName _ListUnit_QNAME = new QName("http://portfolio.dalveza/service/asset", "listUnit");
    /**
     * Read only by createListWatermarkPositionResponse; the request side is
     * _ListWatermarkPosition_QNAME.
     */
    private final static QName _ListWatermarkPositionResponse_QNAME = new QName("http://portfolio.dalveza/service/asset", "listWatermarkPositionResponse");
    /**
     * Read only by createCancelJobResponse(CancelJobResponse); pairs with _CancelJob_QNAME.
     */
    private final static QName _CancelJobResponse_QNAME = new QName("http://portfolio.dalveza/service/asset", "cancelJobResponse");
    /**
     * Read only by createListColorMode(ListColorMode); the reply name is
     * _ListColorModeResponse_QNAME.
     */
    private final static QName _ListColorMode_QNAME = new QName("http://portfolio.dalveza/service/asset", "listColorMode");
    /**
     * Read only by createLogout(Logout); pairs with _LogoutResponse_QNAME.
     */
    private final static QName _Logout_QNAME = new QName("http://portfolio.dalveza/service/asset", "logout");
    /**
     * Read only by createGetWatchFoldersResponse; the request side is _GetWatchFolders_QNAME.
     */
    private final static QName _GetWatchFoldersResponse_QNAME = new QName("http://portfolio.dalveza/service/asset", "getWatchFoldersResponse");
    /**
     * Read only by createUpdateTaskPresetResponse; pairs with _UpdateTaskPreset_QNAME.
     */
    private final static QName _UpdateTaskPresetResponse_QNAME = new QName("http://portfolio.dalveza/service/asset", "updateTaskPresetResponse");
    /**
     * Read only by createAddItemsToGallery(AddItemsToGallery); the reply name is
     * _AddItemsToGalleryResponse_QNAME.
     */
    private final static QName _AddItemsToGallery_QNAME = new QName("http://portfolio.dalveza/service/asset", "addItemsToGallery");
    /**
     * Read only by createGetWatchFolderResponse; pairs with the singular _GetWatchFolder_QNAME.
     */
    private final static QName _GetWatchFolderResponse_QNAME = new QName("http://portfolio.dalveza/service/asset", "getWatchFolderResponse");
    /**
     * Read only by createAddWatchFolder(AddWatchFolder); the reply name is
     * _AddWatchFolderResponse_QNAME.
     */
    private final static QName _AddWatchFolder_QNAME = new QName("http://portfolio.dalveza/service/asset", "addWatchFolder");
    /**
     * Read only by createAddAssetsByPath(AddAssetsByPath); pairs with
     * _AddAssetsByPathResponse_QNAME.
     */
    private final static QName _AddAssetsByPath_QNAME = new QName("http://portfolio.dalveza/service/asset", "addAssetsByPath");
    /**
     * Read only by createGetAssetsWithBatchOfValuesResponse; the request side is
     * _GetAssetsWithBatchOfValues_QNAME.
     */
    private final static QName _GetAssetsWithBatchOfValuesResponse_QNAME = new QName("http://portfolio.dalveza/service/asset", "getAssetsWithBatchOfValuesResponse");
    /**
     * Read only by createCreateTaskPresetResponse; pairs with _CreateTaskPreset_QNAME.
     */
    private final static QName _CreateTaskPresetResponse_QNAME = new QName("http://portfolio.dalveza/service/asset", "createTaskPresetResponse");
    /**
     * Read only by createListWatermarkTypeResponse; the request side is _ListWatermarkType_QNAME.
     */
    private final static QName _ListWatermarkTypeResponse_QNAME = new QName("http://portfolio.dalveza/service/asset", "listWatermarkTypeResponse");
    /**
     * Read only by createUpdateWatchFolderResponse; pairs with _UpdateWatchFolder_QNAME.
     */
    private final static QName _UpdateWatchFolderResponse_QNAME = new QName("http://portfolio.dalveza/service/asset", "updateWatchFolderResponse");
    /**
     * Read only by createLoginResponse(LoginResponse); the request side is _Login_QNAME.
     */
    private final static QName _LoginResponse_QNAME = new QName("http://portfolio.dalveza/service/asset", "loginResponse");
    /**
     * Read only by createListWatermarkType(ListWatermarkType); pairs with
     * _ListWatermarkTypeResponse_QNAME.
     */
    private final static QName _ListWatermarkType_QNAME = new QName("http://portfolio.dalveza/service/asset", "listWatermarkType");
    /**
     * Read only by createSetSessionInactivityTimeoutResponse; the request side is
     * _SetSessionInactivityTimeout_QNAME.
     */
    private final static QName _SetSessionInactivityTimeoutResponse_QNAME = new QName("http://portfolio.dalveza/service/asset", "setSessionInactivityTimeoutResponse");
    /**
     * Read only by createGetCatalogPermissionsResponse; pairs with _GetCatalogPermissions_QNAME.
     */
    private final static QName _GetCatalogPermissionsResponse_QNAME = new QName("http://portfolio.dalveza/service/asset", "getCatalogPermissionsResponse");
    /**
     * Read only by createMoveSubfolder(MoveSubfolder); the reply name is
     * _MoveSubfolderResponse_QNAME.
     */
    private final static QName _MoveSubfolder_QNAME = new QName("http://portfolio.dalveza/service/asset", "moveSubfolder");
    /**
     * Read only by createListDngJpegPreviewTypeResponse; pairs with _ListDngJpegPreviewType_QNAME.
     */
    private final static QName _ListDngJpegPreviewTypeResponse_QNAME = new QName("http://portfolio.dalveza/service/asset", "listDngJpegPreviewTypeResponse");
    /**
     * Read only by createGetAssetPreviewResponse; the request side is _GetAssetPreview_QNAME.
     */
    private final static QName _GetAssetPreviewResponse_QNAME = new QName("http://portfolio.dalveza/service/asset", "getAssetPreviewResponse");
    /**
     * Read only by createDeleteTaskResponse(DeleteTaskResponse); pairs with _DeleteTask_QNAME.
     */
    private final static QName _DeleteTaskResponse_QNAME = new QName("http://portfolio.dalveza/service/asset", "deleteTaskResponse");
    /**
     * Read only by createGetCatalogChangeStatus; the reply name is
     * _GetCatalogChangeStatusResponse_QNAME.
     */
    private final static QName _GetCatalogChangeStatus_QNAME = new QName("http://portfolio.dalveza/service/asset", "getCatalogChangeStatus");
    /**
     * Read only by createCreateTaskPreset(CreateTaskPreset); pairs with
     * _CreateTaskPresetResponse_QNAME.
     */
    private final static QName _CreateTaskPreset_QNAME = new QName("http://portfolio.dalveza/service/asset", "createTaskPreset");
    /**
     * Read only by createGetAssetPreview(GetAssetPreview); the reply name is
     * _GetAssetPreviewResponse_QNAME.
     */
    private final static QName _GetAssetPreview_QNAME = new QName("http://portfolio.dalveza/service/asset", "getAssetPreview");
    /**
     * Read only by createUpdateGallery(UpdateGallery); pairs with _UpdateGalleryResponse_QNAME.
     */
    private final static QName _UpdateGallery_QNAME = new QName("http://portfolio.dalveza/service/asset", "updateGallery");
    /**
     * Read only by createSetPredefinedValues; the reply name is
     * _SetPredefinedValuesResponse_QNAME.
     */
    private final static QName _SetPredefinedValues_QNAME = new QName("http://portfolio.dalveza/service/asset", "setPredefinedValues");
    /**
     * Read only by createRemoveItemsFromGallery; pairs with _RemoveItemsFromGalleryResponse_QNAME.
     */
    private final static QName _RemoveItemsFromGallery_QNAME = new QName("http://portfolio.dalveza/service/asset", "removeItemsFromGallery");
    /**
     * Read only by createRemoveAssetsFromCatalogResponse; the request side is
     * _RemoveAssetsFromCatalog_QNAME.
     */
    private final static QName _RemoveAssetsFromCatalogResponse_QNAME = new QName("http://portfolio.dalveza/service/asset", "removeAssetsFromCatalogResponse");
    /**
     * Read only by createGetJobIDs(GetJobIDs); pairs with _GetJobIDsResponse_QNAME.
     */
    private final static QName _GetJobIDs_QNAME = new QName("http://portfolio.dalveza/service/asset", "getJobIDs");
    /**
     * Read only by createGetStatusForJobs(GetStatusForJobs); the reply name is
     * _GetStatusForJobsResponse_QNAME.
     */
    private final static QName _GetStatusForJobs_QNAME = new QName("http://portfolio.dalveza/service/asset", "getStatusForJobs");
    /**
     * Read only by createListAddToCatalog(ListAddToCatalog); pairs with
     * _ListAddToCatalogResponse_QNAME.
     */
    private final static QName _ListAddToCatalog_QNAME = new QName("http://portfolio.dalveza/service/asset", "listAddToCatalog");
    /**
     * Read only by createDeleteGalleryResponse; the request side is _DeleteGallery_QNAME.
     */
    private final static QName _DeleteGalleryResponse_QNAME = new QName("http://portfolio.dalveza/service/asset", "deleteGalleryResponse");
    /**
     * Read only by createGetIngestConfig(GetIngestConfig); pairs with
     * _GetIngestConfigResponse_QNAME.
     */
    private final static QName _GetIngestConfig_QNAME = new QName("http://portfolio.dalveza/service/asset", "getIngestConfig");
    /**
     * Read only by createAddAssetsByPathResponse; the request side is _AddAssetsByPath_QNAME.
     */
    private final static QName _AddAssetsByPathResponse_QNAME = new QName("http://portfolio.dalveza/service/asset", "addAssetsByPathResponse");
    /**
     * Read only by createCreateSubfolderResponse; pairs with _CreateSubfolder_QNAME.
     */
    private final static QName _CreateSubfolderResponse_QNAME = new QName("http://portfolio.dalveza/service/asset", "createSubfolderResponse");
    /**
     * Read only by createUpdateWatchFolder(UpdateWatchFolder); the reply name is
     * _UpdateWatchFolderResponse_QNAME.
     */
    private final static QName _UpdateWatchFolder_QNAME = new QName("http://portfolio.dalveza/service/asset", "updateWatchFolder");
    /**
     * Read only by createListDngJpegPreviewType; pairs with _ListDngJpegPreviewTypeResponse_QNAME.
     */
    private final static QName _ListDngJpegPreviewType_QNAME = new QName("http://portfolio.dalveza/service/asset", "listDngJpegPreviewType");
    /**
     * Read only by createListColorModeResponse; the request side is _ListColorMode_QNAME.
     */
    private final static QName _ListColorModeResponse_QNAME = new QName("http://portfolio.dalveza/service/asset", "listColorModeResponse");
    /**
     * Read only by createRemoveItemsFromGalleryResponse; pairs with _RemoveItemsFromGallery_QNAME.
     */
    private final static QName _RemoveItemsFromGalleryResponse_QNAME = new QName("http://portfolio.dalveza/service/asset", "removeItemsFromGalleryResponse");
    /**
     * Read only by createCreateSubfolder(CreateSubfolder); the reply name is
     * _CreateSubfolderResponse_QNAME.
     */
    private final static QName _CreateSubfolder_QNAME = new QName("http://portfolio.dalveza/service/asset", "createSubfolder");
    /**
     * Read only by createListTaskSettingsResponse; pairs with _ListTaskSettings_QNAME.
     */
    private final static QName _ListTaskSettingsResponse_QNAME = new QName("http://portfolio.dalveza/service/asset", "listTaskSettingsResponse");
    /**
     * Read only by createGetErrorDetailsForJob; the reply name is
     * _GetErrorDetailsForJobResponse_QNAME.
     */
    private final static QName _GetErrorDetailsForJob_QNAME = new QName("http://portfolio.dalveza/service/asset", "getErrorDetailsForJob");
    /**
     * Read only by createGetUserPreferences(GetUserPreferences); pairs with
     * _GetUserPreferencesResponse_QNAME.
     */
    private final static QName _GetUserPreferences_QNAME = new QName("http://portfolio.dalveza/service/asset", "getUserPreferences");
    /**
     * Read only by createDeleteTask(DeleteTask); the reply name is _DeleteTaskResponse_QNAME.
     */
    private final static QName _DeleteTask_QNAME = new QName("http://portfolio.dalveza/service/asset", "deleteTask");
    /**
     * Read only by createGetUserPreferencesResponse; the request side is
     * _GetUserPreferences_QNAME.
     */
    private final static QName _GetUserPreferencesResponse_QNAME = new QName("http://portfolio.dalveza/service/asset", "getUserPreferencesResponse");
    /**
     * Read only by createPrimeAssetPreviewsResponse; pairs with _PrimeAssetPreviews_QNAME.
     */
    private final static QName _PrimeAssetPreviewsResponse_QNAME = new QName("http://portfolio.dalveza/service/asset", "primeAssetPreviewsResponse");
    /**
     * Unlike every other field, this name is not placed in the service namespace. It must match
     * namespace = "" on createUploadFileArg4, its only reader, whose declaration is scoped to
     * UploadFile.
     */
    private final static QName _UploadFileArg4_QNAME = new QName("", "arg4");

    /**
     * Create a new ObjectFactory that can be used to create new instances of
     * schema derived classes for package:
     * dalveza.portfolio.service.asset
     *
     */
    public ObjectFactory() {
    }
    
    /**
     * Create an instance of
     * {@link dalveza.portfolio.service.asset.DeleteGalleryResponse }
     *
     */
    public DeleteGalleryResponse createDeleteGalleryResponse() {
        // Each call builds a new, unwrapped object with nothing cached, so the caller owns it.
        // Pass it to createDeleteGalleryResponse(DeleteGalleryResponse) when it must carry the
        // deleteGalleryResponse element name.
        return new DeleteGalleryResponse();
    }

    /**
     * Create an instance of
     * {@link dalveza.portfolio.service.asset.AddAssetsByPathResponse }
     *
     */
    public AddAssetsByPathResponse createAddAssetsByPathResponse() {
        // Returns a fresh empty payload; createAddAssetsByPathResponse(AddAssetsByPathResponse)
        // wraps it under its element name.
        return new AddAssetsByPathResponse();
    }

    /**
     * Create an instance of
     * {@link dalveza.portfolio.service.asset.GetIngestConfig }
     *
     */
    public GetIngestConfig createGetIngestConfig() {
        // New GetIngestConfig on every call; the overload taking a GetIngestConfig wraps it as
        // getIngestConfig.
        return new GetIngestConfig();
    }

    /**
     * Create an instance of
     * {@link dalveza.portfolio.service.asset.GetStatusForJobs }
     *
     */
    public GetStatusForJobs createGetStatusForJobs() {
        // Fresh instance; to marshal it as a root element, wrap it with
        // createGetStatusForJobs(GetStatusForJobs).
        return new GetStatusForJobs();
    }

    /**
     * Create an instance of
     * {@link dalveza.portfolio.service.asset.GetJobIDs }
     *
     */
    public GetJobIDs createGetJobIDs() {
        // New payload per call; the overload createGetJobIDs(GetJobIDs) gives it the getJobIDs
        // name.
        return new GetJobIDs();
    }

    /**
     * Create an instance of
     * {@link dalveza.portfolio.service.asset.ListAddToCatalog }
     *
     */
    public ListAddToCatalog createListAddToCatalog() {
        // Fresh ListAddToCatalog; wrap it through the matching overload to send it as
        // listAddToCatalog.
        return new ListAddToCatalog();
    }

    /**
     * Create an instance of
     * {@link dalveza.portfolio.service.asset.RemoveAssetsFromCatalogResponse }
     *
     */
    public RemoveAssetsFromCatalogResponse createRemoveAssetsFromCatalogResponse() {
        // Returns a new object; createRemoveAssetsFromCatalogResponse with an argument adds the
        // element name.
        return new RemoveAssetsFromCatalogResponse();
    }

    /**
     * Create an instance of
     * {@link dalveza.portfolio.service.asset.RemoveItemsFromGallery }
     *
     */
    public RemoveItemsFromGallery createRemoveItemsFromGallery() {
        // Fresh RemoveItemsFromGallery; the one-argument overload wraps it for marshalling.
        return new RemoveItemsFromGallery();
    }

    /**
     * Create an instance of
     * {@link dalveza.portfolio.service.asset.UpdateGallery }
     *
     */
    public UpdateGallery createUpdateGallery() {
        // New UpdateGallery per call; see createUpdateGallery(UpdateGallery) for the JAXBElement
        // form.
        return new UpdateGallery();
    }

    /**
     * Create an instance of
     * {@link dalveza.portfolio.service.asset.GetAssetPreview }
     *
     */
    public GetAssetPreview createGetAssetPreview() {
        // Fresh GetAssetPreview; the overload taking one wraps it as getAssetPreview.
        return new GetAssetPreview();
    }

    /**
     * Create an instance of
     * {@link dalveza.portfolio.service.asset.SetPredefinedValues }
     *
     */
    public SetPredefinedValues createSetPredefinedValues() {
        // New SetPredefinedValues; wrap it with createSetPredefinedValues(SetPredefinedValues)
        // when a named element is needed.
        return new SetPredefinedValues();
    }

    /**
     * Create an instance of
     * {@link dalveza.portfolio.service.asset.GetCatalogChangeStatus }
     *
     */
    public GetCatalogChangeStatus createGetCatalogChangeStatus() {
        // Fresh GetCatalogChangeStatus; its JAXBElement form comes from the one-argument overload.
        return new GetCatalogChangeStatus();
    }

    /**
     * Create an instance of
     * {@link dalveza.portfolio.service.asset.CreateTaskPreset }
     *
     */
    public CreateTaskPreset createCreateTaskPreset() {
        // New CreateTaskPreset per call; createCreateTaskPreset(CreateTaskPreset) wraps it.
        return new CreateTaskPreset();
    }

    /**
     * Create an instance of
     * {@link dalveza.portfolio.service.asset.DeleteTaskResponse }
     *
     */
    public DeleteTaskResponse createDeleteTaskResponse() {
        // Fresh DeleteTaskResponse; the overload taking one attaches the deleteTaskResponse name.
        return new DeleteTaskResponse();
    }

    /**
     * Create an instance of
     * {@link dalveza.portfolio.service.asset.MoveSubfolder }
     *
     */
    public MoveSubfolder createMoveSubfolder() {
        // New MoveSubfolder; wrap it through createMoveSubfolder(MoveSubfolder).
        return new MoveSubfolder();
    }

    /**
     * Create an instance of
     * {@link dalveza.portfolio.service.asset.ListDngJpegPreviewTypeResponse }
     *
     */
    public ListDngJpegPreviewTypeResponse createListDngJpegPreviewTypeResponse() {
        // Fresh ListDngJpegPreviewTypeResponse; the one-argument overload gives it its element
        // name.
        return new ListDngJpegPreviewTypeResponse();
    }

    /**
     * Create an instance of
     * {@link dalveza.portfolio.service.asset.GetAssetPreviewResponse }
     *
     */
    public GetAssetPreviewResponse createGetAssetPreviewResponse() {
        // New GetAssetPreviewResponse per call;
        // createGetAssetPreviewResponse(GetAssetPreviewResponse) wraps it.
        return new GetAssetPreviewResponse();
    }

    /**
     * Create an instance of
     * {@link dalveza.portfolio.service.asset.PrimeAssetPreviewsResponse }
     *
     */
    public PrimeAssetPreviewsResponse createPrimeAssetPreviewsResponse() {
        // Fresh PrimeAssetPreviewsResponse; its wrapped form comes from the matching overload.
        return new PrimeAssetPreviewsResponse();
    }

    /**
     * Create an instance of
     * {@link dalveza.portfolio.service.asset.DeleteTask }
     *
     */
    public DeleteTask createDeleteTask() {
        // New DeleteTask; this is unrelated to createTask(), which builds a Task.
        return new DeleteTask();
    }

    /**
     * Create an instance of
     * {@link dalveza.portfolio.service.asset.GetUserPreferencesResponse }
     *
     */
    public GetUserPreferencesResponse createGetUserPreferencesResponse() {
        // Fresh GetUserPreferencesResponse; the one-argument overload wraps it.
        return new GetUserPreferencesResponse();
    }

    /**
     * Create an instance of
     * {@link dalveza.portfolio.service.asset.ListTaskSettingsResponse }
     *
     */
    public ListTaskSettingsResponse createListTaskSettingsResponse() {
        // New ListTaskSettingsResponse per call; wrap it with the matching overload for a named
        // element.
        return new ListTaskSettingsResponse();
    }

    /**
     * Create an instance of
     * {@link dalveza.portfolio.service.asset.GetErrorDetailsForJob }
     *
     */
    public GetErrorDetailsForJob createGetErrorDetailsForJob() {
        // Fresh GetErrorDetailsForJob; createGetErrorDetailsForJob(GetErrorDetailsForJob) wraps
        // it.
        return new GetErrorDetailsForJob();
    }

    /**
     * Create an instance of
     * {@link dalveza.portfolio.service.asset.GetUserPreferences }
     *
     */
    public GetUserPreferences createGetUserPreferences() {
        // New GetUserPreferences; the overload taking one gives it the getUserPreferences name.
        return new GetUserPreferences();
    }

    /**
     * Create an instance of
     * {@link dalveza.portfolio.service.asset.CreateSubfolder }
     *
     */
    public CreateSubfolder createCreateSubfolder() {
        // Fresh CreateSubfolder; wrap it through createCreateSubfolder(CreateSubfolder).
        return new CreateSubfolder();
    }

    /**
     * Create an instance of
     * {@link dalveza.portfolio.service.asset.RemoveItemsFromGalleryResponse }
     *
     */
    public RemoveItemsFromGalleryResponse createRemoveItemsFromGalleryResponse() {
        // New RemoveItemsFromGalleryResponse per call; the one-argument overload wraps it.
        return new RemoveItemsFromGalleryResponse();
    }

    /**
     * Create an instance of
     * {@link dalveza.portfolio.service.asset.ListColorModeResponse }
     *
     */
    public ListColorModeResponse createListColorModeResponse() {
        // Fresh ListColorModeResponse; its JAXBElement form comes from the matching overload.
        return new ListColorModeResponse();
    }

    /**
     * Create an instance of
     * {@link dalveza.portfolio.service.asset.UpdateWatchFolder }
     *
     */
    public UpdateWatchFolder createUpdateWatchFolder() {
        // New UpdateWatchFolder, distinct from createWatchFolder(), which returns a WatchFolder.
        return new UpdateWatchFolder();
    }

    /**
     * Create an instance of
     * {@link dalveza.portfolio.service.asset.ListDngJpegPreviewType }
     *
     */
    public ListDngJpegPreviewType createListDngJpegPreviewType() {
        // Fresh ListDngJpegPreviewType; wrap it with
        // createListDngJpegPreviewType(ListDngJpegPreviewType).
        return new ListDngJpegPreviewType();
    }

    /**
     * Create an instance of
     * {@link dalveza.portfolio.service.asset.CreateSubfolderResponse }
     *
     */
    public CreateSubfolderResponse createCreateSubfolderResponse() {
        // New CreateSubfolderResponse per call; the overload taking one adds the element name.
        return new CreateSubfolderResponse();
    }

    /**
     * Create an instance of
     * {@link dalveza.portfolio.service.asset.ListRenameType }
     *
     */
    public ListRenameType createListRenameType() {
        // Fresh ListRenameType; createListRenameType(ListRenameType) wraps it.
        return new ListRenameType();
    }

    /**
     * Create an instance of
     * {@link dalveza.portfolio.service.asset.ListDNGEmbedRawFile }
     *
     */
    public ListDNGEmbedRawFile createListDNGEmbedRawFile() {
        // New ListDNGEmbedRawFile; the matching overload wraps it as listDNGEmbedRawFile.
        return new ListDNGEmbedRawFile();
    }

    /**
     * Create an instance of
     * {@link dalveza.portfolio.service.asset.GetUserViewSettings }
     *
     */
    public GetUserViewSettings createGetUserViewSettings() {
        // Fresh GetUserViewSettings; wrap it through the one-argument overload.
        return new GetUserViewSettings();
    }

    /**
     * Create an instance of
     * {@link dalveza.portfolio.service.asset.ListResizeType }
     *
     */
    public ListResizeType createListResizeType() {
        // New ListResizeType per call; createListResizeType(ListResizeType) wraps it.
        return new ListResizeType();
    }

    /**
     * Create an instance of
     * {@link dalveza.portfolio.service.asset.ListDngCameraRawVersion }
     *
     */
    public ListDngCameraRawVersion createListDngCameraRawVersion() {
        // Fresh ListDngCameraRawVersion; the overload taking one gives it its element name.
        return new ListDngCameraRawVersion();
    }

    /**
     * Create an instance of
     * {@link dalveza.portfolio.service.asset.GetCatalogPermissions }
     *
     */
    public GetCatalogPermissions createGetCatalogPermissions() {
        // New GetCatalogPermissions, distinct from createCatalogPermissions(), which builds a
        // CatalogPermissions.
        return new GetCatalogPermissions();
    }

    /**
     * Create an instance of
     * {@link dalveza.portfolio.service.asset.GetAssets }
     *
     */
    public GetAssets createGetAssets() {
        // Fresh GetAssets; wrap it with createGetAssets(GetAssets) to marshal it as getAssets.
        return new GetAssets();
    }

    /**
     * Create an instance of
     * {@link dalveza.portfolio.service.asset.RemoveWatchFolder }
     *
     */
    public RemoveWatchFolder createRemoveWatchFolder() {
        // New RemoveWatchFolder per call; the one-argument overload wraps it.
        return new RemoveWatchFolder();
    }

    /**
     * Create an instance of
     * {@link dalveza.portfolio.service.asset.GetCatalogingOptionsResponse }
     *
     */
    public GetCatalogingOptionsResponse createGetCatalogingOptionsResponse() {
        // Fresh GetCatalogingOptionsResponse; its wrapped form comes from the matching overload.
        return new GetCatalogingOptionsResponse();
    }

    /**
     * Create an instance of
     * {@link dalveza.portfolio.service.asset.GetUserViewSettingsResponse }
     *
     */
    public GetUserViewSettingsResponse createGetUserViewSettingsResponse() {
        // New GetUserViewSettingsResponse; createGetUserViewSettingsResponse with an argument
        // wraps it.
        return new GetUserViewSettingsResponse();
    }

    /**
     * Create an instance of
     * {@link dalveza.portfolio.service.asset.ListOutputDestination }
     *
     */
    public ListOutputDestination createListOutputDestination() {
        // Fresh ListOutputDestination; the overload taking one wraps it as listOutputDestination.
        return new ListOutputDestination();
    }

    /**
     * Create an instance of
     * {@link dalveza.portfolio.service.asset.CancelJob }
     *
     */
    public CancelJob createCancelJob() {
        // New CancelJob per call; wrap it through createCancelJob(CancelJob).
        return new CancelJob();
    }

    /**
     * Create an instance of
     * {@link dalveza.portfolio.service.asset.GetWatchFolder }
     *
     */
    public GetWatchFolder createGetWatchFolder() {
        // Fresh GetWatchFolder, distinct from both GetWatchFolders and WatchFolder.
        return new GetWatchFolder();
    }

    /**
     * Create an instance of
     * {@link dalveza.portfolio.service.asset.ListAddToCatalogResponse }
     *
     */
    public ListAddToCatalogResponse createListAddToCatalogResponse() {
        // New ListAddToCatalogResponse; the one-argument overload adds the element name.
        return new ListAddToCatalogResponse();
    }

    /**
     * Create an instance of
     * {@link dalveza.portfolio.service.asset.ListDngCameraRawVersionResponse }
     *
     */
    public ListDngCameraRawVersionResponse createListDngCameraRawVersionResponse() {
        // Fresh ListDngCameraRawVersionResponse; createListDngCameraRawVersionResponse with an
        // argument wraps it.
        return new ListDngCameraRawVersionResponse();
    }

    /**
     * Create an instance of
     * {@link dalveza.portfolio.service.asset.GetDefaultViewSettings }
     *
     */
    public GetDefaultViewSettings createGetDefaultViewSettings() {
        // New GetDefaultViewSettings per call; wrap it with the matching overload.
        return new GetDefaultViewSettings();
    }

    /**
     * Create an instance of
     * {@link dalveza.portfolio.service.asset.GetDetailsForWatchFolderResponse }
     *
     */
    public GetDetailsForWatchFolderResponse createGetDetailsForWatchFolderResponse() {
        // Fresh GetDetailsForWatchFolderResponse; its JAXBElement form comes from the overload
        // taking one.
        return new GetDetailsForWatchFolderResponse();
    }

    /**
     * Create an instance of
     * {@link dalveza.portfolio.service.asset.GetExclusionInfoForCatalogResponse }
     *
     */
    public GetExclusionInfoForCatalogResponse createGetExclusionInfoForCatalogResponse() {
        // New GetExclusionInfoForCatalogResponse, distinct from createExclusionInfo(), which
        // returns an ExclusionInfo.
        return new GetExclusionInfoForCatalogResponse();
    }

    /**
     * Create an instance of
     * {@link dalveza.portfolio.service.asset.GetTaskPresetsResponse }
     *
     */
    public GetTaskPresetsResponse createGetTaskPresetsResponse() {
        // Fresh GetTaskPresetsResponse; the one-argument overload wraps it.
        return new GetTaskPresetsResponse();
    }

    /**
     * Create an instance of
     * {@link dalveza.portfolio.service.asset.GetCatalogPermissionsResponse }
     *
     */
    public GetCatalogPermissionsResponse createGetCatalogPermissionsResponse() {
        // New GetCatalogPermissionsResponse per call; createGetCatalogPermissionsResponse with an
        // argument wraps it.
        return new GetCatalogPermissionsResponse();
    }

    /**
     * Create an instance of
     * {@link dalveza.portfolio.service.asset.UpdateWatchFolderResponse }
     *
     */
    public UpdateWatchFolderResponse createUpdateWatchFolderResponse() {
        // Fresh UpdateWatchFolderResponse; wrap it through the matching overload.
        return new UpdateWatchFolderResponse();
    }

    /**
     * Create an instance of
     * {@link dalveza.portfolio.service.asset.LoginResponse }
     *
     */
    public LoginResponse createLoginResponse() {
        // New LoginResponse; createLoginResponse(LoginResponse) wraps it as loginResponse.
        return new LoginResponse();
    }

    /**
     * Create an instance of
     * {@link dalveza.portfolio.service.asset.ListWatermarkType }
     *
     */
    public ListWatermarkType createListWatermarkType() {
        // Fresh ListWatermarkType; the overload taking one gives it its element name.
        return new ListWatermarkType();
    }

    /**
     * Create an instance of
     * {@link dalveza.portfolio.service.asset.SetSessionInactivityTimeoutResponse }
     *
     */
    public SetSessionInactivityTimeoutResponse createSetSessionInactivityTimeoutResponse() {
        // New SetSessionInactivityTimeoutResponse per call; the one-argument overload wraps it.
        return new SetSessionInactivityTimeoutResponse();
    }

    /**
     * Create an instance of
     * {@link dalveza.portfolio.service.asset.ListWatermarkTypeResponse }
     *
     */
    public ListWatermarkTypeResponse createListWatermarkTypeResponse() {
        // Fresh ListWatermarkTypeResponse; wrap it with
        // createListWatermarkTypeResponse(ListWatermarkTypeResponse).
        return new ListWatermarkTypeResponse();
    }

    /**
     * Create an instance of
     * {@link dalveza.portfolio.service.asset.GetAssetsWithBatchOfValuesResponse }
     *
     */
    public GetAssetsWithBatchOfValuesResponse createGetAssetsWithBatchOfValuesResponse() {
        // New GetAssetsWithBatchOfValuesResponse; its wrapped form comes from the matching
        // overload.
        return new GetAssetsWithBatchOfValuesResponse();
    }

    /**
     * Create an instance of
     * {@link dalveza.portfolio.service.asset.AddWatchFolder }
     *
     */
    public AddWatchFolder createAddWatchFolder() {
        // Fresh AddWatchFolder; createAddWatchFolder(AddWatchFolder) wraps it as addWatchFolder.
        return new AddWatchFolder();
    }

    /**
     * Create an instance of
     * {@link dalveza.portfolio.service.asset.AddAssetsByPath }
     *
     */
    public AddAssetsByPath createAddAssetsByPath() {
        // New AddAssetsByPath per call; the one-argument overload wraps it.
        return new AddAssetsByPath();
    }

    /**
     * Create an instance of
     * {@link dalveza.portfolio.service.asset.CreateTaskPresetResponse }
     *
     */
    public CreateTaskPresetResponse createCreateTaskPresetResponse() {
        // Fresh CreateTaskPresetResponse; wrap it through the matching overload.
        return new CreateTaskPresetResponse();
    }

    /**
     * Create an instance of
     * {@link dalveza.portfolio.service.asset.UpdateTaskPresetResponse }
     *
     */
    public UpdateTaskPresetResponse createUpdateTaskPresetResponse() {
        // New UpdateTaskPresetResponse; createUpdateTaskPresetResponse with an argument wraps it.
        return new UpdateTaskPresetResponse();
    }

    /**
     * Create an instance of
     * {@link dalveza.portfolio.service.asset.AddItemsToGallery }
     *
     */
    public AddItemsToGallery createAddItemsToGallery() {
        // Fresh AddItemsToGallery; the overload taking one gives it the addItemsToGallery name.
        return new AddItemsToGallery();
    }

    /**
     * Create an instance of
     * {@link dalveza.portfolio.service.asset.GetWatchFolderResponse }
     *
     */
    public GetWatchFolderResponse createGetWatchFolderResponse() {
        // New GetWatchFolderResponse per call; wrap it with the matching overload.
        return new GetWatchFolderResponse();
    }

    /**
     * Create an instance of
     * {@link dalveza.portfolio.service.asset.Logout }
     *
     */
    public Logout createLogout() {
        // Fresh Logout; createLogout(Logout) wraps it as logout.
        return new Logout();
    }

    /**
     * Create an instance of
     * {@link dalveza.portfolio.service.asset.GetWatchFoldersResponse }
     *
     */
    public GetWatchFoldersResponse createGetWatchFoldersResponse() {
        // New GetWatchFoldersResponse; the one-argument overload wraps it.
        return new GetWatchFoldersResponse();
    }

    /**
     * Create an instance of
     * {@link dalveza.portfolio.service.asset.ListWatermarkPositionResponse }
     *
     */
    public ListWatermarkPositionResponse createListWatermarkPositionResponse() {
        // Fresh ListWatermarkPositionResponse; its JAXBElement form comes from the matching
        // overload.
        return new ListWatermarkPositionResponse();
    }

    /**
     * Create an instance of
     * {@link dalveza.portfolio.service.asset.ListUnit }
     *
     */
    public ListUnit createListUnit() {
        // New ListUnit per call; createListUnit(ListUnit) wraps it.
        return new ListUnit();
    }

    /**
     * Create an instance of
     * {@link dalveza.portfolio.service.asset.CancelJobResponse }
     *
     */
    public CancelJobResponse createCancelJobResponse() {
        // Fresh CancelJobResponse; wrap it through the overload taking one.
        return new CancelJobResponse();
    }

    /**
     * Create an instance of
     * {@link dalveza.portfolio.service.asset.ListColorMode }
     *
     */
    public ListColorMode createListColorMode() {
        // New ListColorMode; the matching overload wraps it as listColorMode.
        return new ListColorMode();
    }

    /**
     * Create an instance of
     * {@link dalveza.portfolio.service.asset.GetCatalogsResponse }
     *
     */
    public GetCatalogsResponse createGetCatalogsResponse() {
        // Fresh GetCatalogsResponse, distinct from createCatalog(), which builds a single Catalog.
        return new GetCatalogsResponse();
    }

    /**
     * Create an instance of
     * {@link dalveza.portfolio.service.asset.GetCatalogingOptions }
     *
     */
    public GetCatalogingOptions createGetCatalogingOptions() {
        // New GetCatalogingOptions, distinct from createCatalogingOptions(), which builds a
        // CatalogingOptions.
        return new GetCatalogingOptions();
    }

    /**
     * Create an instance of
     * {@link dalveza.portfolio.service.asset.MoveNestedPredefinedValue }
     *
     */
    public MoveNestedPredefinedValue createMoveNestedPredefinedValue() {
        // Fresh MoveNestedPredefinedValue; createMoveNestedPredefinedValue with an argument wraps
        // it.
        return new MoveNestedPredefinedValue();
    }

    /**
     * Create an instance of
     * {@link dalveza.portfolio.service.asset.DeleteSubfolderResponse }
     *
     */
    public DeleteSubfolderResponse createDeleteSubfolderResponse() {
        // New DeleteSubfolderResponse per call; the one-argument overload wraps it.
        return new DeleteSubfolderResponse();
    }

    /**
     * Create an instance of
     * {@link dalveza.portfolio.service.asset.MoveNestedPredefinedValueResponse }
     *
     */
    public MoveNestedPredefinedValueResponse createMoveNestedPredefinedValueResponse() {
        // Fresh MoveNestedPredefinedValueResponse; wrap it through the matching overload.
        return new MoveNestedPredefinedValueResponse();
    }

    /**
     * Create an instance of
     * {@link dalveza.portfolio.service.asset.CompletionResponse }
     *
     */
    public CompletionResponse createCompletionResponse() {
        // New CompletionResponse; createCompletionResponse(CompletionResponse) wraps it.
        return new CompletionResponse();
    }

    /**
     * Create an instance of
     * {@link dalveza.portfolio.service.asset.GetAutomationScripts }
     *
     */
    public GetAutomationScripts createGetAutomationScripts() {
        // Fresh GetAutomationScripts; the overload taking one gives it its element name.
        return new GetAutomationScripts();
    }

    /**
     * Create an instance of
     * {@link dalveza.portfolio.service.asset.DeleteNestedPredefinedValues }
     *
     */
    public DeleteNestedPredefinedValues createDeleteNestedPredefinedValues() {
        // New DeleteNestedPredefinedValues per call; the matching overload wraps it.
        return new DeleteNestedPredefinedValues();
    }

    /**
     * Create an instance of
     * {@link dalveza.portfolio.service.asset.GetUnmatchedFieldValuesFromBatchFindResponse }
     *
     */
    public GetUnmatchedFieldValuesFromBatchFindResponse createGetUnmatchedFieldValuesFromBatchFindResponse() {
        // Fresh GetUnmatchedFieldValuesFromBatchFindResponse; its wrapped form comes from the
        // one-argument overload.
        return new GetUnmatchedFieldValuesFromBatchFindResponse();
    }

    /**
     * Create an instance of
     * {@link dalveza.portfolio.service.asset.ChangeNestedPredefinedValueResponse }
     *
     */
    public ChangeNestedPredefinedValueResponse createChangeNestedPredefinedValueResponse() {
        // New ChangeNestedPredefinedValueResponse; wrap it with the matching overload.
        return new ChangeNestedPredefinedValueResponse();
    }

    /**
     * Create an instance of
     * {@link dalveza.portfolio.service.asset.SetDefaultViewSettings }
     *
     */
    public SetDefaultViewSettings createSetDefaultViewSettings() {
        // Fresh SetDefaultViewSettings; createSetDefaultViewSettings with an argument wraps it.
        return new SetDefaultViewSettings();
    }

    /**
     * Create an instance of
     * {@link dalveza.portfolio.service.asset.GetWatchFolders }
     *
     */
    public GetWatchFolders createGetWatchFolders() {
        // New GetWatchFolders (plural) per call; the one-argument overload wraps it as
        // getWatchFolders.
        return new GetWatchFolders();
    }

    /**
     * Create an instance of
     * {@link dalveza.portfolio.service.asset.AddNestedPredefinedValuesResponse }
     *
     */
    public AddNestedPredefinedValuesResponse createAddNestedPredefinedValuesResponse() {
        // Fresh AddNestedPredefinedValuesResponse; wrap it through the matching overload.
        return new AddNestedPredefinedValuesResponse();
    }

    /**
     * Create an instance of
     * {@link dalveza.portfolio.service.asset.Completion }
     *
     */
    public Completion createCompletion() {
        // New Completion; createCompletion(Completion) wraps it as completion.
        return new Completion();
    }

    /**
     * Create an instance of
     * {@link dalveza.portfolio.service.asset.GetServerSystemInformationResponse }
     *
     */
    public GetServerSystemInformationResponse createGetServerSystemInformationResponse() {
        // Fresh GetServerSystemInformationResponse; the overload taking one wraps it.
        return new GetServerSystemInformationResponse();
    }

    /**
     * Create an instance of
     * {@link dalveza.portfolio.service.asset.UploadFileResponse }
     *
     */
    public UploadFileResponse createUploadFileResponse() {
        // New UploadFileResponse per call; its JAXBElement form comes from the matching overload.
        return new UploadFileResponse();
    }

    /**
     * Create an instance of
     * {@link dalveza.portfolio.service.asset.UploadFile }
     *
     */
    public UploadFile createUploadFile() {
        // Fresh UploadFile. Its arg4 content can be wrapped separately through
        // createUploadFileArg4(byte[]).
        return new UploadFile();
    }

    /**
     * Create an instance of
     * {@link dalveza.portfolio.service.asset.UpdateTaskPreset }
     *
     */
    public UpdateTaskPreset createUpdateTaskPreset() {
        // New UpdateTaskPreset; the one-argument overload wraps it.
        return new UpdateTaskPreset();
    }

    /**
     * Create an instance of
     * {@link dalveza.portfolio.service.asset.GetAssetsWithBatchOfValues }
     *
     */
    public GetAssetsWithBatchOfValues createGetAssetsWithBatchOfValues() {
        // Fresh GetAssetsWithBatchOfValues; createGetAssetsWithBatchOfValues with an argument
        // wraps it.
        return new GetAssetsWithBatchOfValues();
    }

    /**
     * Create an instance of
     * {@link dalveza.portfolio.service.asset.GetServerFeatures }
     *
     */
    public GetServerFeatures createGetServerFeatures() {
        // New GetServerFeatures per call; wrap it with the matching overload.
        return new GetServerFeatures();
    }

    /**
     * Create an instance of
     * {@link dalveza.portfolio.service.asset.GetGalleriesResponse }
     *
     */
    public GetGalleriesResponse createGetGalleriesResponse() {
        // Fresh GetGalleriesResponse; the overload taking one gives it its element name.
        return new GetGalleriesResponse();
    }

    /**
     * Create an instance of
     * {@link dalveza.portfolio.service.asset.ListUnitResponse }
     *
     */
    public ListUnitResponse createListUnitResponse() {
        // New ListUnitResponse; createListUnitResponse(ListUnitResponse) wraps it.
        return new ListUnitResponse();
    }

    /**
     * Create an instance of
     * {@link dalveza.portfolio.service.asset.UpdateAssetFieldValues }
     *
     */
    public UpdateAssetFieldValues createUpdateAssetFieldValues() {
        // Fresh UpdateAssetFieldValues, distinct from createFieldValuesChange(), which builds a
        // FieldValuesChange.
        return new UpdateAssetFieldValues();
    }

    /**
     * Create an instance of
     * {@link dalveza.portfolio.service.asset.GetServerFeaturesResponse }
     *
     */
    public GetServerFeaturesResponse createGetServerFeaturesResponse() {
        // New GetServerFeaturesResponse per call; the one-argument overload wraps it.
        return new GetServerFeaturesResponse();
    }

    /**
     * Create an instance of
     * {@link dalveza.portfolio.service.asset.AddNestedPredefinedValues }
     *
     */
    public AddNestedPredefinedValues createAddNestedPredefinedValues() {
        // Fresh AddNestedPredefinedValues; wrap it through the matching overload.
        return new AddNestedPredefinedValues();
    }

    /**
     * Create an instance of
     * {@link dalveza.portfolio.service.asset.Login }
     *
     */
    public Login createLogin() {
        // New Login; createLogin(Login) wraps it as login.
        return new Login();
    }

    /**
     * Create an instance of
     * {@link dalveza.portfolio.service.asset.RunJob }
     *
     */
    public RunJob createRunJob() {
        // Fresh RunJob, distinct from createJob(), which builds a Job.
        return new RunJob();
    }

    /**
     * Create an instance of
     * {@link dalveza.portfolio.service.asset.GetErrorDetailsForJobResponse }
     *
     */
    public GetErrorDetailsForJobResponse createGetErrorDetailsForJobResponse() {
        // New GetErrorDetailsForJobResponse per call; the one-argument overload wraps it.
        return new GetErrorDetailsForJobResponse();
    }

    /**
     * Create an instance of
     * {@link dalveza.portfolio.service.asset.LogoutResponse }
     *
     */
    public LogoutResponse createLogoutResponse() {
        // Fresh LogoutResponse; its wrapped form comes from the matching overload.
        return new LogoutResponse();
    }

    /**
     * Create an instance of
     * {@link dalveza.portfolio.service.asset.GetVideoExtensionsResponse }
     *
     */
    public GetVideoExtensionsResponse createGetVideoExtensionsResponse() {
        // New GetVideoExtensionsResponse; wrap it with the overload taking one.
        return new GetVideoExtensionsResponse();
    }

    /**
     * Create an instance of
     * {@link dalveza.portfolio.service.asset.GetStatusForJobsResponse }
     *
     */
    public GetStatusForJobsResponse createGetStatusForJobsResponse() {
        // Fresh GetStatusForJobsResponse, distinct from createJobStatus(), which builds a
        // JobStatus.
        return new GetStatusForJobsResponse();
    }

    /**
     * Create an instance of
     * {@link dalveza.portfolio.service.asset.GetAssetsResponse }
     *
     */
    public GetAssetsResponse createGetAssetsResponse() {
        // New GetAssetsResponse per call; createGetAssetsResponse(GetAssetsResponse) wraps it.
        return new GetAssetsResponse();
    }

    /**
     * Create an instance of
     * {@link dalveza.portfolio.service.asset.GetFolderTreeForWatchFolderResponse }
     *
     */
    public GetFolderTreeForWatchFolderResponse createGetFolderTreeForWatchFolderResponse() {
        // Fresh GetFolderTreeForWatchFolderResponse; the one-argument overload wraps it.
        return new GetFolderTreeForWatchFolderResponse();
    }

    /**
     * Create an instance of
     * {@link dalveza.portfolio.service.asset.ListResizeTypeResponse }
     *
     */
    public ListResizeTypeResponse createListResizeTypeResponse() {
        // New ListResizeTypeResponse; wrap it through the matching overload.
        return new ListResizeTypeResponse();
    }

    /**
     * Create an instance of
     * {@link dalveza.portfolio.service.asset.GetAudioExtensionsResponse }
     *
     */
    public GetAudioExtensionsResponse createGetAudioExtensionsResponse() {
        // Fresh GetAudioExtensionsResponse; the overload taking one gives it its element name.
        return new GetAudioExtensionsResponse();
    }

    /**
     * Create an instance of
     * {@link dalveza.portfolio.service.asset.CreateGallery }
     *
     */
    public CreateGallery createCreateGallery() {
        // New CreateGallery per call, distinct from createGallery(), which returns a Gallery.
        return new CreateGallery();
    }

    /**
     * Create an instance of
     * {@link dalveza.portfolio.service.asset.GetRSAPublicEncryptionKey }
     *
     */
    public GetRSAPublicEncryptionKey createGetRSAPublicEncryptionKey() {
        // Fresh GetRSAPublicEncryptionKey; createGetRSAPublicEncryptionKey with an argument wraps
        // it.
        return new GetRSAPublicEncryptionKey();
    }

    /**
     * Create an instance of
     * {@link dalveza.portfolio.service.asset.GetServerFolderNamesResponse }
     *
     */
    public GetServerFolderNamesResponse createGetServerFolderNamesResponse() {
        // New GetServerFolderNamesResponse; the matching overload wraps it.
        return new GetServerFolderNamesResponse();
    }

    /**
     * Create an instance of
     * {@link dalveza.portfolio.service.asset.AddOrRemovePredefinedValues }
     *
     */
    public AddOrRemovePredefinedValues createAddOrRemovePredefinedValues() {
        // Fresh AddOrRemovePredefinedValues; wrap it with the one-argument overload.
        return new AddOrRemovePredefinedValues();
    }

    /**
     * Create an instance of
     * {@link dalveza.portfolio.service.asset.ListCompressionType }
     *
     */
    public ListCompressionType createListCompressionType() {
        // New ListCompressionType per call; its JAXBElement form comes from the matching overload.
        return new ListCompressionType();
    }

    /**
     * Create an instance of
     * {@link dalveza.portfolio.service.asset.RemoveAssetsFromCatalog }
     *
     */
    public RemoveAssetsFromCatalog createRemoveAssetsFromCatalog() {
        // Fresh RemoveAssetsFromCatalog; createRemoveAssetsFromCatalog(RemoveAssetsFromCatalog)
        // wraps it.
        return new RemoveAssetsFromCatalog();
    }

    /**
     * Create an instance of
     * {@link dalveza.portfolio.service.asset.SetUserViewSettings }
     *
     */
    public SetUserViewSettings createSetUserViewSettings() {
        // New SetUserViewSettings; the overload taking one wraps it.
        return new SetUserViewSettings();
    }

    /**
     * Create an instance of
     * {@link dalveza.portfolio.service.asset.ListOutputFileFormat }
     *
     */
    public ListOutputFileFormat createListOutputFileFormat() {
        // Fresh ListOutputFileFormat; wrap it through the matching overload.
        return new ListOutputFileFormat();
    }

    /**
     * Create an instance of
     * {@link dalveza.portfolio.service.asset.GetCatalogs }
     *
     */
    public GetCatalogs createGetCatalogs() {
        // New GetCatalogs per call; createGetCatalogs(GetCatalogs) wraps it as getCatalogs.
        return new GetCatalogs();
    }

    /**
     * Create an instance of
     * {@link dalveza.portfolio.service.asset.GetAutomationScriptsResponse }
     *
     */
    public GetAutomationScriptsResponse createGetAutomationScriptsResponse() {
        // Fresh GetAutomationScriptsResponse; the one-argument overload wraps it.
        return new GetAutomationScriptsResponse();
    }

    /**
     * Create an instance of
     * {@link dalveza.portfolio.service.asset.GetVideoExtensions }
     *
     */
    public GetVideoExtensions createGetVideoExtensions() {
        // New GetVideoExtensions; its wrapped form comes from the matching overload.
        return new GetVideoExtensions();
    }

    /**
     * Create an instance of
     * {@link dalveza.portfolio.service.asset.GetGalleries }
     *
     */
    public GetGalleries createGetGalleries() {
        // Fresh GetGalleries; wrap it with createGetGalleries(GetGalleries).
        return new GetGalleries();
    }

    /**
     * Create an instance of
     * {@link dalveza.portfolio.service.asset.GetJobIDsResponse }
     *
     */
    public GetJobIDsResponse createGetJobIDsResponse() {
        // New GetJobIDsResponse per call; the overload taking one gives it its element name.
        return new GetJobIDsResponse();
    }

    /**
     * Create an instance of
     * {@link dalveza.portfolio.service.asset.SynchronizeFolder }
     *
     */
    public SynchronizeFolder createSynchronizeFolder() {
        // Fresh SynchronizeFolder; createSynchronizeFolder with an argument wraps it.
        return new SynchronizeFolder();
    }

    /**
     * Create an instance of
     * {@link dalveza.portfolio.service.asset.ListRenameTypeResponse }
     *
     */
    public ListRenameTypeResponse createListRenameTypeResponse() {
        // New ListRenameTypeResponse; the matching overload wraps it.
        return new ListRenameTypeResponse();
    }

    /**
     * Create an instance of
     * {@link dalveza.portfolio.service.asset.RunJobResponse }
     *
     */
    public RunJobResponse createRunJobResponse() {
        // Fresh RunJobResponse; wrap it through createRunJobResponse(RunJobResponse).
        return new RunJobResponse();
    }

    /**
     * Create an instance of
     * {@link dalveza.portfolio.service.asset.ListDNGEmbedRawFileResponse }
     *
     */
    public ListDNGEmbedRawFileResponse createListDNGEmbedRawFileResponse() {
        // New ListDNGEmbedRawFileResponse per call; the one-argument overload wraps it.
        return new ListDNGEmbedRawFileResponse();
    }

    /**
     * Create an instance of
     * {@link dalveza.portfolio.service.asset.SetUserPreferencesResponse }
     *
     */
    public SetUserPreferencesResponse createSetUserPreferencesResponse() {
        // Fresh SetUserPreferencesResponse; its JAXBElement form comes from the matching overload.
        return new SetUserPreferencesResponse();
    }

    /**
     * Create an instance of
     * {@link dalveza.portfolio.service.asset.GetUnmatchedFieldValuesFromBatchFind }
     *
     */
    public GetUnmatchedFieldValuesFromBatchFind createGetUnmatchedFieldValuesFromBatchFind() {
        // New GetUnmatchedFieldValuesFromBatchFind; the overload taking one wraps it.
        return new GetUnmatchedFieldValuesFromBatchFind();
    }

    /**
     * Create an instance of
     * {@link dalveza.portfolio.service.asset.ChangeNestedPredefinedValue }
     *
     */
    public ChangeNestedPredefinedValue createChangeNestedPredefinedValue() {
        // Fresh ChangeNestedPredefinedValue, distinct from createNestedValue(), which builds a
        // NestedValue.
        return new ChangeNestedPredefinedValue();
    }

    /**
     * Create an instance of
     * {@link dalveza.portfolio.service.asset.DeleteGallery }
     *
     */
    public DeleteGallery createDeleteGallery() {
        // New DeleteGallery per call; createDeleteGallery(DeleteGallery) wraps it.
        return new DeleteGallery();
    }

    /**
     * Create an instance of
     * {@link dalveza.portfolio.service.asset.GetFieldDefinitions }
     *
     */
    public GetFieldDefinitions createGetFieldDefinitions() {
        // Fresh GetFieldDefinitions, distinct from createFieldDefinition(), which builds a single
        // FieldDefinition.
        return new GetFieldDefinitions();
    }

    /**
     * Create an instance of
     * {@link dalveza.portfolio.service.asset.AddOrRemovePredefinedValuesResponse }
     *
     */
    public AddOrRemovePredefinedValuesResponse createAddOrRemovePredefinedValuesResponse() {
        // New AddOrRemovePredefinedValuesResponse; the matching overload wraps it.
        return new AddOrRemovePredefinedValuesResponse();
    }

    /**
     * Create an instance of
     * {@link dalveza.portfolio.service.asset.RemoveWatchFolderResponse }
     *
     */
    public RemoveWatchFolderResponse createRemoveWatchFolderResponse() {
        // Fresh RemoveWatchFolderResponse; wrap it with the one-argument overload.
        return new RemoveWatchFolderResponse();
    }

    /**
     * Create an instance of
     * {@link dalveza.portfolio.service.asset.GetServerFolderNames }
     *
     */
    public GetServerFolderNames createGetServerFolderNames() {
        // New GetServerFolderNames per call; its wrapped form comes from the matching overload.
        return new GetServerFolderNames();
    }

    /**
     * Create an instance of
     * {@link dalveza.portfolio.service.asset.GetTaskPresets }
     *
     */
    public GetTaskPresets createGetTaskPresets() {
        // Fresh GetTaskPresets; createGetTaskPresets(GetTaskPresets) wraps it.
        return new GetTaskPresets();
    }

    /**
     * Create an instance of
     * {@link dalveza.portfolio.service.asset.AssetFault }
     *
     */
    public AssetFault createAssetFault() {
        // New AssetFault. The overload taking one wraps it under the capitalised AssetFault
        // element name.
        return new AssetFault();
    }

    /**
     * Create an instance of
     * {@link dalveza.portfolio.service.asset.GetDetailsForWatchFolder }
     *
     */
    public GetDetailsForWatchFolder createGetDetailsForWatchFolder() {
        // Fresh GetDetailsForWatchFolder; the one-argument overload wraps it.
        return new GetDetailsForWatchFolder();
    }

    /**
     * Create an instance of
     * {@link dalveza.portfolio.service.asset.GetAudioExtensions }
     *
     */
    public GetAudioExtensions createGetAudioExtensions() {
        // New GetAudioExtensions per call; wrap it through the matching overload.
        return new GetAudioExtensions();
    }

    /**
     * Create an instance of
     * {@link dalveza.portfolio.service.asset.GetServerSystemInformation }
     *
     */
    public GetServerSystemInformation createGetServerSystemInformation() {
        // Fresh GetServerSystemInformation; createGetServerSystemInformation with an argument
        // wraps it.
        return new GetServerSystemInformation();
    }

    /**
     * Create an instance of
     * {@link dalveza.portfolio.service.asset.ListWatermarkPosition }
     *
     */
    public ListWatermarkPosition createListWatermarkPosition() {
        // New ListWatermarkPosition; the overload taking one gives it its element name.
        return new ListWatermarkPosition();
    }

    /**
     * Create an instance of
     * {@link dalveza.portfolio.service.asset.GetDefaultViewSettingsResponse }
     *
     */
    public GetDefaultViewSettingsResponse createGetDefaultViewSettingsResponse() {
        // Fresh GetDefaultViewSettingsResponse; its JAXBElement form comes from the matching
        // overload.
        return new GetDefaultViewSettingsResponse();
    }

    /**
     * Create an instance of
     * {@link dalveza.portfolio.service.asset.ListTaskSettings }
     *
     */
    public ListTaskSettings createListTaskSettings() {
        // New ListTaskSettings per call; createListTaskSettings(ListTaskSettings) wraps it.
        return new ListTaskSettings();
    }

    /**
     * Create an instance of
     * {@link dalveza.portfolio.service.asset.AddWatchFolderResponse }
     *
     */
    public AddWatchFolderResponse createAddWatchFolderResponse() {
        // Fresh AddWatchFolderResponse; wrap it with the one-argument overload.
        return new AddWatchFolderResponse();
    }

    /**
     * Create an instance of
     * {@link dalveza.portfolio.service.asset.ListOutputFileFormatResponse }
     *
     */
    public ListOutputFileFormatResponse createListOutputFileFormatResponse() {
        // New ListOutputFileFormatResponse; the matching overload wraps it.
        return new ListOutputFileFormatResponse();
    }

    /**
     * Create an instance of
     * {@link dalveza.portfolio.service.asset.MoveSubfolderResponse }
     *
     */
    public MoveSubfolderResponse createMoveSubfolderResponse() {
        // Fresh MoveSubfolderResponse; createMoveSubfolderResponse(MoveSubfolderResponse) wraps
        // it.
        return new MoveSubfolderResponse();
    }

    /**
     * Create an instance of
     * {@link dalveza.portfolio.service.asset.GetCatalogChangeStatusResponse }
     *
     */
    public GetCatalogChangeStatusResponse createGetCatalogChangeStatusResponse() {
        // New GetCatalogChangeStatusResponse, distinct from createCatalogChangeStatus(), which
        // builds a CatalogChangeStatus.
        return new GetCatalogChangeStatusResponse();
    }

    /**
     * Create an instance of
     * {@link dalveza.portfolio.service.asset.SetSessionInactivityTimeout }
     *
     */
    public SetSessionInactivityTimeout createSetSessionInactivityTimeout() {
        // Fresh SetSessionInactivityTimeout; the overload taking one wraps it.
        return new SetSessionInactivityTimeout();
    }

    /**
     * Create an instance of
     * {@link dalveza.portfolio.service.asset.DeleteSubfolder }
     *
     */
    public DeleteSubfolder createDeleteSubfolder() {
        // New DeleteSubfolder per call; wrap it through createDeleteSubfolder(DeleteSubfolder).
        return new DeleteSubfolder();
    }

    /**
     * Create an instance of
     * {@link dalveza.portfolio.service.asset.SynchronizeFolderResponse }
     *
     */
    public SynchronizeFolderResponse createSynchronizeFolderResponse() {
        // Fresh SynchronizeFolderResponse; its wrapped form comes from the matching overload.
        return new SynchronizeFolderResponse();
    }

    /**
     * Create an instance of
     * {@link dalveza.portfolio.service.asset.SetPredefinedValuesResponse }
     *
     */
    public SetPredefinedValuesResponse createSetPredefinedValuesResponse() {
        // New SetPredefinedValuesResponse; the one-argument overload wraps it.
        return new SetPredefinedValuesResponse();
    }

    /**
     * Create an instance of
     * {@link dalveza.portfolio.service.asset.GetRSAPublicEncryptionKeyResponse }
     *
     */
    public GetRSAPublicEncryptionKeyResponse createGetRSAPublicEncryptionKeyResponse() {
        // Fresh GetRSAPublicEncryptionKeyResponse; wrap it with the matching overload.
        return new GetRSAPublicEncryptionKeyResponse();
    }

    /**
     * Create an instance of
     * {@link dalveza.portfolio.service.asset.AddItemsToGalleryResponse }
     *
     */
    public AddItemsToGalleryResponse createAddItemsToGalleryResponse() {
        // New AddItemsToGalleryResponse per call; createAddItemsToGalleryResponse with an argument
        // wraps it.
        return new AddItemsToGalleryResponse();
    }

    /**
     * Create an instance of
     * {@link dalveza.portfolio.service.asset.UpdateGalleryResponse }
     *
     */
    public UpdateGalleryResponse createUpdateGalleryResponse() {
        // Fresh UpdateGalleryResponse; the overload taking one gives it its element name.
        return new UpdateGalleryResponse();
    }

    /**
     * Create an instance of
     * {@link dalveza.portfolio.service.asset.DeleteNestedPredefinedValuesResponse }
     *
     */
    public DeleteNestedPredefinedValuesResponse createDeleteNestedPredefinedValuesResponse() {
        // New DeleteNestedPredefinedValuesResponse; the matching overload wraps it.
        return new DeleteNestedPredefinedValuesResponse();
    }

    /**
     * Create an instance of
     * {@link dalveza.portfolio.service.asset.SetUserPreferences }
     *
     */
    public SetUserPreferences createSetUserPreferences() {
        // Fresh SetUserPreferences; createSetUserPreferences(SetUserPreferences) wraps it.
        return new SetUserPreferences();
    }

    /**
     * Create an instance of
     * {@link dalveza.portfolio.service.asset.GetFolderTreeForWatchFolder }
     *
     */
    public GetFolderTreeForWatchFolder createGetFolderTreeForWatchFolder() {
        // New GetFolderTreeForWatchFolder per call; the one-argument overload wraps it.
        return new GetFolderTreeForWatchFolder();
    }

    /**
     * Create an instance of
     * {@link dalveza.portfolio.service.asset.ListCompressionTypeResponse }
     *
     */
    public ListCompressionTypeResponse createListCompressionTypeResponse() {
        // Fresh ListCompressionTypeResponse; its JAXBElement form comes from the matching
        // overload.
        return new ListCompressionTypeResponse();
    }

    /**
     * Create an instance of
     * {@link dalveza.portfolio.service.asset.CreateGalleryResponse }
     *
     */
    public CreateGalleryResponse createCreateGalleryResponse() {
        // New CreateGalleryResponse; wrap it through
        // createCreateGalleryResponse(CreateGalleryResponse).
        return new CreateGalleryResponse();
    }

    /**
     * Create an instance of
     * {@link dalveza.portfolio.service.asset.GetExclusionInfoForCatalog }
     *
     */
    public GetExclusionInfoForCatalog createGetExclusionInfoForCatalog() {
        // Fresh GetExclusionInfoForCatalog; the overload taking one wraps it.
        return new GetExclusionInfoForCatalog();
    }

    /**
     * Create an instance of
     * {@link dalveza.portfolio.service.asset.PrimeAssetPreviews }
     *
     */
    public PrimeAssetPreviews createPrimeAssetPreviews() {
        // New PrimeAssetPreviews per call; createPrimeAssetPreviews(PrimeAssetPreviews) wraps it.
        return new PrimeAssetPreviews();
    }

    /**
     * Create an instance of
     * {@link dalveza.portfolio.service.asset.GetIngestConfigResponse }
     *
     */
    public GetIngestConfigResponse createGetIngestConfigResponse() {
        // Fresh GetIngestConfigResponse, distinct from createIngestConfig(), which builds an
        // IngestConfig.
        return new GetIngestConfigResponse();
    }

    /**
     * Create an instance of
     * {@link dalveza.portfolio.service.asset.SetUserViewSettingsResponse }
     *
     */
    public SetUserViewSettingsResponse createSetUserViewSettingsResponse() {
        // New SetUserViewSettingsResponse; the one-argument overload wraps it.
        return new SetUserViewSettingsResponse();
    }

    /**
     * Create an instance of
     * {@link dalveza.portfolio.service.asset.SetDefaultViewSettingsResponse }
     *
     */
    public SetDefaultViewSettingsResponse createSetDefaultViewSettingsResponse() {
        // Fresh SetDefaultViewSettingsResponse; wrap it with the matching overload.
        return new SetDefaultViewSettingsResponse();
    }

    /**
     * Create an instance of
     * {@link dalveza.portfolio.service.asset.UpdateAssetFieldValuesResponse }
     *
     */
    public UpdateAssetFieldValuesResponse createUpdateAssetFieldValuesResponse() {
        // New UpdateAssetFieldValuesResponse per call; its wrapped form comes from the overload
        // taking one.
        return new UpdateAssetFieldValuesResponse();
    }

    /**
     * Create an instance of
     * {@link dalveza.portfolio.service.asset.ListOutputDestinationResponse }
     *
     */
    public ListOutputDestinationResponse createListOutputDestinationResponse() {
        // Fresh ListOutputDestinationResponse; createListOutputDestinationResponse with an
        // argument wraps it.
        return new ListOutputDestinationResponse();
    }

    /**
     * Create an instance of
     * {@link dalveza.portfolio.service.asset.GetFieldDefinitionsResponse }
     *
     */
    public GetFieldDefinitionsResponse createGetFieldDefinitionsResponse() {
        // New GetFieldDefinitionsResponse. This is the last type here that also has a JAXBElement
        // overload; the types created after it have none.
        return new GetFieldDefinitionsResponse();
    }

    /**
     * Create an instance of
     * {@link dalveza.portfolio.service.asset.FieldDefinition }
     *
     */
    public FieldDefinition createFieldDefinition() {
        // This class declares no element name for FieldDefinition, so it cannot be wrapped here as
        // a top-level JAXBElement; it is only built as a plain object.
        return new FieldDefinition();
    }

    /**
     * Create an instance of
     * {@link dalveza.portfolio.service.asset.Asset }
     *
     */
    public Asset createAsset() {
        // Fresh Asset. There is no QName or wrapper overload for it in this registry.
        return new Asset();
    }

    /**
     * Create an instance of
     * {@link dalveza.portfolio.service.asset.Catalog }
     *
     */
    public Catalog createCatalog() {
        // New Catalog per call. This class gives it no element declaration of its own.
        return new Catalog();
    }

    /**
     * Create an instance of
     * {@link dalveza.portfolio.service.asset.CatalogingOptions }
     *
     */
    public CatalogingOptions createCatalogingOptions() {
        // Fresh CatalogingOptions. It has no wrapper here, unlike GetCatalogingOptions.
        return new CatalogingOptions();
    }

    /**
     * Create an instance of
     * {@link dalveza.portfolio.service.asset.CatalogChangeStatus }
     *
     */
    public CatalogChangeStatus createCatalogChangeStatus() {
        // New CatalogChangeStatus. It has no element name in this class, unlike
        // GetCatalogChangeStatus.
        return new CatalogChangeStatus();
    }

    /**
     * Create an instance of
     * {@link dalveza.portfolio.service.asset.SortOptions }
     *
     */
    public SortOptions createSortOptions() {
        // Fresh SortOptions. This registry declares no top-level element for it.
        return new SortOptions();
    }

    /**
     * Create an instance of
     * {@link dalveza.portfolio.service.asset.CatalogPermissions }
     *
     */
    public CatalogPermissions createCatalogPermissions() {
        // New CatalogPermissions per call. There is no wrapper overload, unlike
        // GetCatalogPermissions.
        return new CatalogPermissions();
    }

    /**
     * Create an instance of
     * {@link dalveza.portfolio.service.asset.AssetQueryResults }
     *
     */
    public AssetQueryResults createAssetQueryResults() {
        // Fresh AssetQueryResults. There is no QName for it in this class.
        return new AssetQueryResults();
    }

    /**
     * Create an instance of
     * {@link dalveza.portfolio.service.asset.WatchFolder }
     *
     */
    public WatchFolder createWatchFolder() {
        // New WatchFolder. It has no element declaration here, unlike the getWatchFolder and
        // addWatchFolder elements.
        return new WatchFolder();
    }

    /**
     * Create an instance of
     * {@link dalveza.portfolio.service.asset.KeySpecification }
     *
     */
    public KeySpecification createKeySpecification() {
        // Fresh KeySpecification. This class declares no element name for it.
        return new KeySpecification();
    }

    /**
     * Create an instance of
     * {@link dalveza.portfolio.service.asset.AssetQueryResultOptions }
     *
     */
    public AssetQueryResultOptions createAssetQueryResultOptions() {
        // New AssetQueryResultOptions per call. There is no wrapper overload here.
        return new AssetQueryResultOptions();
    }

    /**
     * Create an instance of
     * {@link dalveza.portfolio.service.asset.ExclusionInfo }
     *
     */
    public ExclusionInfo createExclusionInfo() {
        // Fresh ExclusionInfo. It has no element declaration, unlike GetExclusionInfoForCatalog.
        return new ExclusionInfo();
    }

    /**
     * Create an instance of
     * {@link dalveza.portfolio.service.asset.AssetQuery }
     *
     */
    public AssetQuery createAssetQuery() {
        // New AssetQuery. This registry gives it no top-level element name.
        return new AssetQuery();
    }

    /**
     * Create an instance of
     * {@link dalveza.portfolio.service.asset.Job }
     *
     */
    public Job createJob() {
        // Fresh Job. It has no wrapper here, unlike RunJob or CancelJob.
        return new Job();
    }

    /**
     * Create an instance of
     * {@link dalveza.portfolio.service.asset.FieldValuesChange }
     *
     */
    public FieldValuesChange createFieldValuesChange() {
        // New FieldValuesChange per call. There is no QName for it in this class.
        return new FieldValuesChange();
    }

    /**
     * Create an instance of
     * {@link dalveza.portfolio.service.asset.JobStatus }
     *
     */
    public JobStatus createJobStatus() {
        // Fresh JobStatus. It has no element declaration here, unlike GetStatusForJobs.
        return new JobStatus();
    }

    /**
     * Create an instance of
     * {@link dalveza.portfolio.service.asset.MultiValuedAttribute }
     *
     */
    public MultiValuedAttribute createMultiValuedAttribute() {
        // New MultiValuedAttribute. This class declares no element name for it.
        return new MultiValuedAttribute();
    }

    /**
     * Create an instance of
     * {@link dalveza.portfolio.service.asset.Gallery }
     *
     */
    public Gallery createGallery() {
        // Fresh Gallery, not a CreateGallery. There is no wrapper overload for it.
        return new Gallery();
    }

    /**
     * Create an instance of
     * {@link dalveza.portfolio.service.asset.Semaphore }
     *
     */
    public Semaphore createSemaphore() {
        // New instance of this package's Semaphore class, which the unqualified name resolves to;
        // it has no element declaration here.
        return new Semaphore();
    }

    /**
     * Create an instance of
     * {@link dalveza.portfolio.service.asset.Folder }
     *
     */
    public Folder createFolder() {
        // Fresh Folder. This registry gives it no top-level element name.
        return new Folder();
    }

    /**
     * Create an instance of
     * {@link dalveza.portfolio.service.asset.IngestConfig }
     *
     */
    public IngestConfig createIngestConfig() {
        // New IngestConfig per call. It has no wrapper here, unlike GetIngestConfig.
        return new IngestConfig();
    }

    /**
     * Create an instance of
     * {@link dalveza.portfolio.service.asset.Attribute }
     *
     */
    public Attribute createAttribute() {
        // Fresh Attribute. There is no QName for it in this class.
        return new Attribute();
    }

    /**
     * Create an instance of
     * {@link dalveza.portfolio.service.asset.NestedValue }
     *
     */
    public NestedValue createNestedValue() {
        // New NestedValue. This class declares no element name for it.
        return new NestedValue();
    }

    /**
     * Create an instance of
     * {@link dalveza.portfolio.service.asset.IngestField }
     *
     */
    public IngestField createIngestField() {
        // Fresh IngestField. There is no wrapper overload here.
        return new IngestField();
    }

    /**
     * Create an instance of
     * {@link dalveza.portfolio.service.asset.Task }
     *
     */
    public Task createTask() {
        // New Task, distinct from DeleteTask. This class gives it no element declaration.
        return new Task();
    }

    /**
     * Create an instance of
     * {@link dalveza.portfolio.service.asset.AssetQueryTerm }
     *
     */
    public AssetQueryTerm createAssetQueryTerm() {
        // Fresh AssetQueryTerm. It is the last plain factory, and it too has no element name here.
        return new AssetQueryTerm();
    }

    /**
     * Create an instance of
     * {@link javax.xml.bind.JAXBElement}{@code <}{@link dalveza.portfolio.service.asset.AddWatchFolderResponse
     * }{@code >}
     *
     */
    @XmlElementDecl(namespace = "http://portfolio.dalveza/service/asset", name = "addWatchFolderResponse")
    public JAXBElement<AddWatchFolderResponse> createAddWatchFolderResponse(AddWatchFolderResponse value) {
        // The null third argument sets global scope, matching the annotation above, which declares
        // no scope. JAXBElement.isNil reports true when value is null, so a null argument is still
        // accepted.
        return new JAXBElement<>(_AddWatchFolderResponse_QNAME, AddWatchFolderResponse.class, null, value);
    }

    /**
     * Create an instance of
     * {@link javax.xml.bind.JAXBElement}{@code <}{@link dalveza.portfolio.service.asset.ListTaskSettings
     * }{@code >}
     *
     */
    @XmlElementDecl(namespace = "http://portfolio.dalveza/service/asset", name = "listTaskSettings")
    public JAXBElement<ListTaskSettings> createListTaskSettings(ListTaskSettings value) {
        // Wraps value under the QName from the field; AddWatchFolderResponse.class-style declared
        // types, here ListTaskSettings.class, tell JAXB which binding to marshal with.
        return new JAXBElement<>(_ListTaskSettings_QNAME, ListTaskSettings.class, null, value);
    }

    /**
     * Create an instance of
     * {@link javax.xml.bind.JAXBElement}{@code <}{@link dalveza.portfolio.service.asset.GetDefaultViewSettingsResponse
     * }{@code >}
     *
     */
    @XmlElementDecl(namespace = "http://portfolio.dalveza/service/asset", name = "getDefaultViewSettingsResponse")
    public JAXBElement<GetDefaultViewSettingsResponse> createGetDefaultViewSettingsResponse(GetDefaultViewSettingsResponse value) {
        // Same global-scope wrapping; the QName field and the annotation must keep identical
        // strings for this reply element.
        return new JAXBElement<>(_GetDefaultViewSettingsResponse_QNAME, GetDefaultViewSettingsResponse.class, null, value);
    }

    /**
     * Create an instance of
     * {@link javax.xml.bind.JAXBElement}{@code <}{@link dalveza.portfolio.service.asset.ListWatermarkPosition
     * }{@code >}
     *
     */
    @XmlElementDecl(namespace = "http://portfolio.dalveza/service/asset", name = "listWatermarkPosition")
    public JAXBElement<ListWatermarkPosition> createListWatermarkPosition(ListWatermarkPosition value) {
        // Wraps the given ListWatermarkPosition without inspecting it; content checks are left to
        // JAXB when marshalling.
        return new JAXBElement<>(_ListWatermarkPosition_QNAME, ListWatermarkPosition.class, null, value);
    }

    /**
     * Create an instance of
     * {@link javax.xml.bind.JAXBElement}{@code <}{@link dalveza.portfolio.service.asset.GetCatalogChangeStatusResponse
     * }{@code >}
     *
     */
    @XmlElementDecl(namespace = "http://portfolio.dalveza/service/asset", name = "getCatalogChangeStatusResponse")
    public JAXBElement<GetCatalogChangeStatusResponse> createGetCatalogChangeStatusResponse(GetCatalogChangeStatusResponse value) {
        // Global-scope element for GetCatalogChangeStatusResponse; the declared type fixes the
        // binding even if a subclass instance is passed.
        return new JAXBElement<>(_GetCatalogChangeStatusResponse_QNAME, GetCatalogChangeStatusResponse.class, null, value);
    }

    /**
     * Create an instance of
     * {@link javax.xml.bind.JAXBElement}{@code <}{@link dalveza.portfolio.service.asset.MoveSubfolderResponse
     * }{@code >}
     *
     */
    @XmlElementDecl(namespace = "http://portfolio.dalveza/service/asset", name = "moveSubfolderResponse")
    public JAXBElement<MoveSubfolderResponse> createMoveSubfolderResponse(MoveSubfolderResponse value) {
        // Pairs the moveSubfolderResponse name with value; null scope means a global element, as
        // in the annotation.
        return new JAXBElement<>(_MoveSubfolderResponse_QNAME, MoveSubfolderResponse.class, null, value);
    }

    /**
     * Create an instance of
     * {@link javax.xml.bind.JAXBElement}{@code <}{@link dalveza.portfolio.service.asset.ListOutputFileFormatResponse
     * }{@code >}
     *
     */
    @XmlElementDecl(namespace = "http://portfolio.dalveza/service/asset", name = "listOutputFileFormatResponse")
    public JAXBElement<ListOutputFileFormatResponse> createListOutputFileFormatResponse(ListOutputFileFormatResponse value) {
        // Wraps value for marshalling as a root element; a null value yields an element that isNil
        // reports as nil.
        return new JAXBElement<>(_ListOutputFileFormatResponse_QNAME, ListOutputFileFormatResponse.class, null, value);
    }

    /**
     * Create an instance of
     * {@link javax.xml.bind.JAXBElement}{@code <}{@link dalveza.portfolio.service.asset.GetDetailsForWatchFolder
     * }{@code >}
     *
     */
    @XmlElementDecl(namespace = "http://portfolio.dalveza/service/asset", name = "getDetailsForWatchFolder")
    public JAXBElement<GetDetailsForWatchFolder> createGetDetailsForWatchFolder(GetDetailsForWatchFolder value) {
        // Global wrapper for GetDetailsForWatchFolder; keep its QName field and annotation in
        // step.
        return new JAXBElement<>(_GetDetailsForWatchFolder_QNAME, GetDetailsForWatchFolder.class, null, value);
    }

    /**
     * Create an instance of
     * {@link javax.xml.bind.JAXBElement}{@code <}{@link dalveza.portfolio.service.asset.AssetFault
     * }{@code >}
     *
     */
    @XmlElementDecl(namespace = "http://portfolio.dalveza/service/asset", name = "AssetFault")
    public JAXBElement<AssetFault> createAssetFault(AssetFault value) {
        // Overloads the no-argument createAssetFault(). This version wraps an existing AssetFault
        // under the capitalised name instead of creating one.
        return new JAXBElement<>(_AssetFault_QNAME, AssetFault.class, null, value);
    }

    /**
     * Create an instance of
     * {@link javax.xml.bind.JAXBElement}{@code <}{@link dalveza.portfolio.service.asset.GetServerSystemInformation
     * }{@code >}
     *
     */
    @XmlElementDecl(namespace = "http://portfolio.dalveza/service/asset", name = "getServerSystemInformation")
    public JAXBElement<GetServerSystemInformation> createGetServerSystemInformation(GetServerSystemInformation value) {
        // Wraps value as getServerSystemInformation with global scope; the object is used as
        // passed in.
        return new JAXBElement<>(_GetServerSystemInformation_QNAME, GetServerSystemInformation.class, null, value);
    }

    /**
     * Create an instance of
     * {@link javax.xml.bind.JAXBElement}{@code <}{@link dalveza.portfolio.service.asset.GetAudioExtensions
     * }{@code >}
     *
     */
    @XmlElementDecl(namespace = "http://portfolio.dalveza/service/asset", name = "getAudioExtensions")
    public JAXBElement<GetAudioExtensions> createGetAudioExtensions(GetAudioExtensions value) {
        // Declared type GetAudioExtensions.class plus null scope gives a global element matching
        // the annotation.
        return new JAXBElement<>(_GetAudioExtensions_QNAME, GetAudioExtensions.class, null, value);
    }

    /**
     * Create an instance of
     * {@link javax.xml.bind.JAXBElement}{@code <}{@link dalveza.portfolio.service.asset.RemoveWatchFolderResponse
     * }{@code >}
     *
     */
    @XmlElementDecl(namespace = "http://portfolio.dalveza/service/asset", name = "removeWatchFolderResponse")
    public JAXBElement<RemoveWatchFolderResponse> createRemoveWatchFolderResponse(RemoveWatchFolderResponse value) {
        // Global wrapper for the removeWatchFolderResponse element; a null value gives an element
        // that isNil reports as nil.
        return new JAXBElement<>(_RemoveWatchFolderResponse_QNAME, RemoveWatchFolderResponse.class, null, value);
    }

    /**
     * Create an instance of
     * {@link javax.xml.bind.JAXBElement}{@code <}{@link dalveza.portfolio.service.asset.AddOrRemovePredefinedValuesResponse
     * }{@code >}
     *
     */
    @XmlElementDecl(namespace = "http://portfolio.dalveza/service/asset", name = "addOrRemovePredefinedValuesResponse")
    public JAXBElement<AddOrRemovePredefinedValuesResponse> createAddOrRemovePredefinedValuesResponse(AddOrRemovePredefinedValuesResponse value) {
        // Wraps value as addOrRemovePredefinedValuesResponse in the service namespace with global
        // scope.
        return new JAXBElement<>(_AddOrRemovePredefinedValuesResponse_QNAME, AddOrRemovePredefinedValuesResponse.class, null, value);
    }

    /**
     * Create an instance of
     * {@link javax.xml.bind.JAXBElement}{@code <}{@link dalveza.portfolio.service.asset.GetTaskPresets
     * }{@code >}
     *
     */
    @XmlElementDecl(namespace = "http://portfolio.dalveza/service/asset", name = "getTaskPresets")
    public JAXBElement<GetTaskPresets> createGetTaskPresets(GetTaskPresets value) {
        // Global-scope JAXBElement for GetTaskPresets; pair it with the no-argument factory to
        // build and wrap a request.
        return new JAXBElement<>(_GetTaskPresets_QNAME, GetTaskPresets.class, null, value);
    }

    /**
     * Create an instance of
     * {@link javax.xml.bind.JAXBElement}{@code <}{@link dalveza.portfolio.service.asset.GetServerFolderNames
     * }{@code >}
     *
     */
    @XmlElementDecl(namespace = "http://portfolio.dalveza/service/asset", name = "getServerFolderNames")
    public JAXBElement<GetServerFolderNames> createGetServerFolderNames(GetServerFolderNames value) {
        // Wraps value as getServerFolderNames; the QName comes from the static field, not from the
        // annotation at run time.
        return new JAXBElement<>(_GetServerFolderNames_QNAME, GetServerFolderNames.class, null, value);
    }

    /**
     * Create an instance of
     * {@link javax.xml.bind.JAXBElement}{@code <}{@link dalveza.portfolio.service.asset.GetFieldDefinitions
     * }{@code >}
     *
     */
    @XmlElementDecl(namespace = "http://portfolio.dalveza/service/asset", name = "getFieldDefinitions")
    public JAXBElement<GetFieldDefinitions> createGetFieldDefinitions(GetFieldDefinitions value) {
        // Global wrapper for GetFieldDefinitions; the declared class fixes how JAXB marshals the
        // value.
        return new JAXBElement<>(_GetFieldDefinitions_QNAME, GetFieldDefinitions.class, null, value);
    }

    /**
     * Create an instance of
     * {@link javax.xml.bind.JAXBElement}{@code <}{@link dalveza.portfolio.service.asset.DeleteGallery
     * }{@code >}
     *
     */
    @XmlElementDecl(namespace = "http://portfolio.dalveza/service/asset", name = "deleteGallery")
    public JAXBElement<DeleteGallery> createDeleteGallery(DeleteGallery value) {
        // Wraps value as deleteGallery with null scope, matching the unscoped annotation.
        return new JAXBElement<>(_DeleteGallery_QNAME, DeleteGallery.class, null, value);
    }

    /**
     * Create an instance of
     * {@link javax.xml.bind.JAXBElement}{@code <}{@link dalveza.portfolio.service.asset.GetUnmatchedFieldValuesFromBatchFind
     * }{@code >}
     *
     */
    @XmlElementDecl(namespace = "http://portfolio.dalveza/service/asset", name = "getUnmatchedFieldValuesFromBatchFind")
    public JAXBElement<GetUnmatchedFieldValuesFromBatchFind> createGetUnmatchedFieldValuesFromBatchFind(GetUnmatchedFieldValuesFromBatchFind value) {
        // Global-scope element for GetUnmatchedFieldValuesFromBatchFind; the value is taken as
        // passed.
        return new JAXBElement<>(_GetUnmatchedFieldValuesFromBatchFind_QNAME, GetUnmatchedFieldValuesFromBatchFind.class, null, value);
    }

    /**
     * Create an instance of
     * {@link javax.xml.bind.JAXBElement}{@code <}{@link dalveza.portfolio.service.asset.SetUserPreferencesResponse
     * }{@code >}
     *
     */
    @XmlElementDecl(namespace = "http://portfolio.dalveza/service/asset", name = "setUserPreferencesResponse")
    public JAXBElement<SetUserPreferencesResponse> createSetUserPreferencesResponse(SetUserPreferencesResponse value) {
        // Wraps value as setUserPreferencesResponse; a null value is accepted and reported as nil.
        return new JAXBElement<>(_SetUserPreferencesResponse_QNAME, SetUserPreferencesResponse.class, null, value);
    }

    /**
     * Create an instance of
     * {@link javax.xml.bind.JAXBElement}{@code <}{@link dalveza.portfolio.service.asset.ChangeNestedPredefinedValue
     * }{@code >}
     *
     */
    @XmlElementDecl(namespace = "http://portfolio.dalveza/service/asset", name = "changeNestedPredefinedValue")
    public JAXBElement<ChangeNestedPredefinedValue> createChangeNestedPredefinedValue(ChangeNestedPredefinedValue value) {
        // Global wrapper for ChangeNestedPredefinedValue; the QName field and annotation must stay
        // equal.
        return new JAXBElement<>(_ChangeNestedPredefinedValue_QNAME, ChangeNestedPredefinedValue.class, null, value);
    }

    /**
     * Create an instance of
     * {@link javax.xml.bind.JAXBElement}{@code <}{@link dalveza.portfolio.service.asset.ListDNGEmbedRawFileResponse
     * }{@code >}
     *
     */
    @XmlElementDecl(namespace = "http://portfolio.dalveza/service/asset", name = "listDNGEmbedRawFileResponse")
    public JAXBElement<ListDNGEmbedRawFileResponse> createListDNGEmbedRawFileResponse(ListDNGEmbedRawFileResponse value) {
        // Wraps value as listDNGEmbedRawFileResponse with the exact capitalised spelling from its
        // field.
        return new JAXBElement<>(_ListDNGEmbedRawFileResponse_QNAME, ListDNGEmbedRawFileResponse.class, null, value);
    }

    /**
     * Create an instance of
     * {@link javax.xml.bind.JAXBElement}{@code <}{@link dalveza.portfolio.service.asset.RunJobResponse
     * }{@code >}
     *
     */
    @XmlElementDecl(namespace = "http://portfolio.dalveza/service/asset", name = "runJobResponse")
    public JAXBElement<RunJobResponse> createRunJobResponse(RunJobResponse value) {
        // Global-scope element for RunJobResponse; the declared type is RunJobResponse.class.
        return new JAXBElement<>(_RunJobResponse_QNAME, RunJobResponse.class, null, value);
    }

    /**
     * Create an instance of
     * {@link javax.xml.bind.JAXBElement}{@code <}{@link dalveza.portfolio.service.asset.GetFieldDefinitionsResponse
     * }{@code >}
     *
     */
    @XmlElementDecl(namespace = "http://portfolio.dalveza/service/asset", name = "getFieldDefinitionsResponse")
    public JAXBElement<GetFieldDefinitionsResponse> createGetFieldDefinitionsResponse(GetFieldDefinitionsResponse value) {
        // Wraps value as getFieldDefinitionsResponse; null scope mirrors the unscoped annotation.
        return new JAXBElement<>(_GetFieldDefinitionsResponse_QNAME, GetFieldDefinitionsResponse.class, null, value);
    }

    /**
     * Create an instance of
     * {@link javax.xml.bind.JAXBElement}{@code <}{@link dalveza.portfolio.service.asset.ListOutputDestinationResponse
     * }{@code >}
     *
     */
    @XmlElementDecl(namespace = "http://portfolio.dalveza/service/asset", name = "listOutputDestinationResponse")
    public JAXBElement<ListOutputDestinationResponse> createListOutputDestinationResponse(ListOutputDestinationResponse value) {
        // Global wrapper for ListOutputDestinationResponse; the value is used as given.
        return new JAXBElement<>(_ListOutputDestinationResponse_QNAME, ListOutputDestinationResponse.class, null, value);
    }

    /**
     * Create an instance of
     * {@link javax.xml.bind.JAXBElement}{@code <}{@link dalveza.portfolio.service.asset.UpdateAssetFieldValuesResponse
     * }{@code >}
     *
     */
    @XmlElementDecl(namespace = "http://portfolio.dalveza/service/asset", name = "updateAssetFieldValuesResponse")
    public JAXBElement<UpdateAssetFieldValuesResponse> createUpdateAssetFieldValuesResponse(UpdateAssetFieldValuesResponse value) {
        // Wraps value as updateAssetFieldValuesResponse in the service namespace.
        return new JAXBElement<>(_UpdateAssetFieldValuesResponse_QNAME, UpdateAssetFieldValuesResponse.class, null, value);
    }

    /**
     * Create an instance of
     * {@link javax.xml.bind.JAXBElement}{@code <}{@link dalveza.portfolio.service.asset.SetUserViewSettingsResponse
     * }{@code >}
     *
     */
    @XmlElementDecl(namespace = "http://portfolio.dalveza/service/asset", name = "setUserViewSettingsResponse")
    public JAXBElement<SetUserViewSettingsResponse> createSetUserViewSettingsResponse(SetUserViewSettingsResponse value) {
        // Global-scope element for SetUserViewSettingsResponse; a null value yields a nil element.
        return new JAXBElement<>(_SetUserViewSettingsResponse_QNAME, SetUserViewSettingsResponse.class, null, value);
    }

    /**
     * Create an instance of
     * {@link javax.xml.bind.JAXBElement}{@code <}{@link dalveza.portfolio.service.asset.SetDefaultViewSettingsResponse
     * }{@code >}
     *
     */
    @XmlElementDecl(namespace = "http://portfolio.dalveza/service/asset", name = "setDefaultViewSettingsResponse")
    public JAXBElement<SetDefaultViewSettingsResponse> createSetDefaultViewSettingsResponse(SetDefaultViewSettingsResponse value) {
        // Wraps value as setDefaultViewSettingsResponse with the declared type fixing the binding.
        return new JAXBElement<>(_SetDefaultViewSettingsResponse_QNAME, SetDefaultViewSettingsResponse.class, null, value);
    }

    /**
     * Create an instance of
     * {@link javax.xml.bind.JAXBElement}{@code <}{@link dalveza.portfolio.service.asset.GetIngestConfigResponse
     * }{@code >}
     *
     */
    @XmlElementDecl(namespace = "http://portfolio.dalveza/service/asset", name = "getIngestConfigResponse")
    public JAXBElement<GetIngestConfigResponse> createGetIngestConfigResponse(GetIngestConfigResponse value) {
        // Global wrapper for GetIngestConfigResponse; keep its QName field and annotation in step.
        return new JAXBElement<>(_GetIngestConfigResponse_QNAME, GetIngestConfigResponse.class, null, value);
    }

    /**
     * Create an instance of
     * {@link javax.xml.bind.JAXBElement}{@code <}{@link dalveza.portfolio.service.asset.PrimeAssetPreviews
     * }{@code >}
     *
     */
    @XmlElementDecl(namespace = "http://portfolio.dalveza/service/asset", name = "primeAssetPreviews")
    public JAXBElement<PrimeAssetPreviews> createPrimeAssetPreviews(PrimeAssetPreviews value) {
        // Wraps value as primeAssetPreviews; null scope means a global element.
        return new JAXBElement<>(_PrimeAssetPreviews_QNAME, PrimeAssetPreviews.class, null, value);
    }

    /**
     * Create an instance of
     * {@link javax.xml.bind.JAXBElement}{@code <}{@link dalveza.portfolio.service.asset.GetExclusionInfoForCatalog
     * }{@code >}
     *
     */
    @XmlElementDecl(namespace = "http://portfolio.dalveza/service/asset", name = "getExclusionInfoForCatalog")
    public JAXBElement<GetExclusionInfoForCatalog> createGetExclusionInfoForCatalog(GetExclusionInfoForCatalog value) {
        // Global-scope element for GetExclusionInfoForCatalog; the value is not inspected here.
        return new JAXBElement<>(_GetExclusionInfoForCatalog_QNAME, GetExclusionInfoForCatalog.class, null, value);
    }

    /**
     * Create an instance of
     * {@link javax.xml.bind.JAXBElement}{@code <}{@link dalveza.portfolio.service.asset.CreateGalleryResponse
     * }{@code >}
     *
     */
    @XmlElementDecl(namespace = "http://portfolio.dalveza/service/asset", name = "createGalleryResponse")
    public JAXBElement<CreateGalleryResponse> createCreateGalleryResponse(CreateGalleryResponse value) {
        // Wraps value as createGalleryResponse. The doubled create prefix comes from the type name
        // CreateGalleryResponse.
        return new JAXBElement<>(_CreateGalleryResponse_QNAME, CreateGalleryResponse.class, null, value);
    }

    /**
     * Create an instance of
     * {@link javax.xml.bind.JAXBElement}{@code <}{@link dalveza.portfolio.service.asset.DeleteNestedPredefinedValuesResponse
     * }{@code >}
     *
     */
    @XmlElementDecl(namespace = "http://portfolio.dalveza/service/asset", name = "deleteNestedPredefinedValuesResponse")
    public JAXBElement<DeleteNestedPredefinedValuesResponse> createDeleteNestedPredefinedValuesResponse(DeleteNestedPredefinedValuesResponse value) {
        // Global wrapper for DeleteNestedPredefinedValuesResponse; the declared type is its own
        // class.
        return new JAXBElement<>(_DeleteNestedPredefinedValuesResponse_QNAME, DeleteNestedPredefinedValuesResponse.class, null, value);
    }

    /**
     * Create an instance of
     * {@link javax.xml.bind.JAXBElement}{@code <}{@link dalveza.portfolio.service.asset.UpdateGalleryResponse
     * }{@code >}
     *
     */
    @XmlElementDecl(namespace = "http://portfolio.dalveza/service/asset", name = "updateGalleryResponse")
    public JAXBElement<UpdateGalleryResponse> createUpdateGalleryResponse(UpdateGalleryResponse value) {
        // Wraps value as updateGalleryResponse with null scope, as in the annotation.
        return new JAXBElement<>(_UpdateGalleryResponse_QNAME, UpdateGalleryResponse.class, null, value);
    }

    /**
     * Create an instance of
     * {@link javax.xml.bind.JAXBElement}{@code <}{@link dalveza.portfolio.service.asset.AddItemsToGalleryResponse
     * }{@code >}
     *
     */
    @XmlElementDecl(namespace = "http://portfolio.dalveza/service/asset", name = "addItemsToGalleryResponse")
    public JAXBElement<AddItemsToGalleryResponse> createAddItemsToGalleryResponse(AddItemsToGalleryResponse value) {
        // Global-scope element for AddItemsToGalleryResponse; a null value is reported as nil.
        return new JAXBElement<>(_AddItemsToGalleryResponse_QNAME, AddItemsToGalleryResponse.class, null, value);
    }

    /**
     * Create an instance of
     * {@link javax.xml.bind.JAXBElement}{@code <}{@link dalveza.portfolio.service.asset.ListCompressionTypeResponse
     * }{@code >}
     *
     */
    @XmlElementDecl(namespace = "http://portfolio.dalveza/service/asset", name = "listCompressionTypeResponse")
    public JAXBElement<ListCompressionTypeResponse> createListCompressionTypeResponse(ListCompressionTypeResponse value) {
        // Wraps value as listCompressionTypeResponse; the QName field supplies the name.
        return new JAXBElement<>(_ListCompressionTypeResponse_QNAME, ListCompressionTypeResponse.class, null, value);
    }

    /**
     * Create an instance of
     * {@link javax.xml.bind.JAXBElement}{@code <}{@link dalveza.portfolio.service.asset.GetFolderTreeForWatchFolder
     * }{@code >}
     *
     */
    @XmlElementDecl(namespace = "http://portfolio.dalveza/service/asset", name = "getFolderTreeForWatchFolder")
    public JAXBElement<GetFolderTreeForWatchFolder> createGetFolderTreeForWatchFolder(GetFolderTreeForWatchFolder value) {
        // Global wrapper for GetFolderTreeForWatchFolder; the value is taken as passed.
        return new JAXBElement<>(_GetFolderTreeForWatchFolder_QNAME, GetFolderTreeForWatchFolder.class, null, value);
    }

    /**
     * Create an instance of
     * {@link javax.xml.bind.JAXBElement}{@code <}{@link dalveza.portfolio.service.asset.SetUserPreferences
     * }{@code >}
     *
     */
    @XmlElementDecl(namespace = "http://portfolio.dalveza/service/asset", name = "setUserPreferences")
    public JAXBElement<SetUserPreferences> createSetUserPreferences(SetUserPreferences value) {
        // Wraps value as setUserPreferences in the service namespace with global scope.
        return new JAXBElement<>(_SetUserPreferences_QNAME, SetUserPreferences.class, null, value);
    }

    /**
     * Create an instance of
     * {@link javax.xml.bind.JAXBElement}{@code <}{@link dalveza.portfolio.service.asset.SetPredefinedValuesResponse
     * }{@code >}
     *
     */
    @XmlElementDecl(namespace = "http://portfolio.dalveza/service/asset", name = "setPredefinedValuesResponse")
    public JAXBElement<SetPredefinedValuesResponse> createSetPredefinedValuesResponse(SetPredefinedValuesResponse value) {
        // Global-scope element for SetPredefinedValuesResponse; the declared class fixes the
        // binding.
        return new JAXBElement<>(_SetPredefinedValuesResponse_QNAME, SetPredefinedValuesResponse.class, null, value);
    }

    /**
     * Create an instance of
     * {@link javax.xml.bind.JAXBElement}{@code <}{@link dalveza.portfolio.service.asset.SynchronizeFolderResponse
     * }{@code >}
     *
     */
    @XmlElementDecl(namespace = "http://portfolio.dalveza/service/asset", name = "synchronizeFolderResponse")
    public JAXBElement<SynchronizeFolderResponse> createSynchronizeFolderResponse(SynchronizeFolderResponse value) {
        // Wraps value as synchronizeFolderResponse; null scope matches the unscoped declaration.
        return new JAXBElement<>(_SynchronizeFolderResponse_QNAME, SynchronizeFolderResponse.class, null, value);
    }

    /**
     * Create an instance of
     * {@link javax.xml.bind.JAXBElement}{@code <}{@link dalveza.portfolio.service.asset.GetRSAPublicEncryptionKeyResponse
     * }{@code >}
     *
     */
    @XmlElementDecl(namespace = "http://portfolio.dalveza/service/asset", name = "getRSAPublicEncryptionKeyResponse")
    public JAXBElement<GetRSAPublicEncryptionKeyResponse> createGetRSAPublicEncryptionKeyResponse(GetRSAPublicEncryptionKeyResponse value) {
        // Global wrapper for GetRSAPublicEncryptionKeyResponse; the QName field and annotation
        // must agree.
        return new JAXBElement<>(_GetRSAPublicEncryptionKeyResponse_QNAME, GetRSAPublicEncryptionKeyResponse.class, null, value);
    }

    /**
     * Create an instance of
     * {@link javax.xml.bind.JAXBElement}{@code <}{@link dalveza.portfolio.service.asset.DeleteSubfolder
     * }{@code >}
     *
     */
    @XmlElementDecl(namespace = "http://portfolio.dalveza/service/asset", name = "deleteSubfolder")
    public JAXBElement<DeleteSubfolder> createDeleteSubfolder(DeleteSubfolder value) {
        // Wraps value as deleteSubfolder; a null value is accepted and reported as nil.
        return new JAXBElement<>(_DeleteSubfolder_QNAME, DeleteSubfolder.class, null, value);
    }

    /**
     * Create an instance of
     * {@link javax.xml.bind.JAXBElement}{@code <}{@link dalveza.portfolio.service.asset.SetSessionInactivityTimeout
     * }{@code >}
     *
     */
    @XmlElementDecl(namespace = "http://portfolio.dalveza/service/asset", name = "setSessionInactivityTimeout")
    public JAXBElement<SetSessionInactivityTimeout> createSetSessionInactivityTimeout(SetSessionInactivityTimeout value) {
        // Global-scope element for SetSessionInactivityTimeout; the value is used as given.
        return new JAXBElement<>(_SetSessionInactivityTimeout_QNAME, SetSessionInactivityTimeout.class, null, value);
    }

    /**
     * Create an instance of
     * {@link javax.xml.bind.JAXBElement}{@code <}{@link dalveza.portfolio.service.asset.RunJob }{@code >}
     *
     */
    @XmlElementDecl(namespace = "http://portfolio.dalveza/service/asset", name = "runJob")
    public JAXBElement<RunJob> createRunJob(RunJob value) {
        // Wraps value as runJob with global scope; its reply is wrapped by createRunJobResponse.
        return new JAXBElement<>(_RunJob_QNAME, RunJob.class, null, value);
    }

    /**
     * Create an instance of
     * {@link javax.xml.bind.JAXBElement}{@code <}{@link dalveza.portfolio.service.asset.LogoutResponse
     * }{@code >}
     *
     */
    @XmlElementDecl(namespace = "http://portfolio.dalveza/service/asset", name = "logoutResponse")
    public JAXBElement<LogoutResponse> createLogoutResponse(LogoutResponse value) {
        // Global wrapper for LogoutResponse; the declared type is LogoutResponse.class.
        return new JAXBElement<>(_LogoutResponse_QNAME, LogoutResponse.class, null, value);
    }

    /**
     * Create an instance of
     * {@link javax.xml.bind.JAXBElement}{@code <}{@link dalveza.portfolio.service.asset.GetErrorDetailsForJobResponse
     * }{@code >}
     *
     */
    @XmlElementDecl(namespace = "http://portfolio.dalveza/service/asset", name = "getErrorDetailsForJobResponse")
    public JAXBElement<GetErrorDetailsForJobResponse> createGetErrorDetailsForJobResponse(GetErrorDetailsForJobResponse value) {
        // Wraps value as getErrorDetailsForJobResponse in the service namespace.
        return new JAXBElement<>(_GetErrorDetailsForJobResponse_QNAME, GetErrorDetailsForJobResponse.class, null, value);
    }

    /**
     * Create an instance of
     * {@link javax.xml.bind.JAXBElement}{@code <}{@link dalveza.portfolio.service.asset.AddNestedPredefinedValues
     * }{@code >}
     *
     */
    @XmlElementDecl(namespace = "http://portfolio.dalveza/service/asset", name = "addNestedPredefinedValues")
    public JAXBElement<AddNestedPredefinedValues> createAddNestedPredefinedValues(AddNestedPredefinedValues value) {
        // Global-scope element for AddNestedPredefinedValues; keep its QName field and annotation
        // in step.
        return new JAXBElement<>(_AddNestedPredefinedValues_QNAME, AddNestedPredefinedValues.class, null, value);
    }

    /**
     * Create an instance of
     * {@link javax.xml.bind.JAXBElement}{@code <}{@link dalveza.portfolio.service.asset.GetServerFeaturesResponse
     * }{@code >}
     *
     */
    @XmlElementDecl(namespace = "http://portfolio.dalveza/service/asset", name = "getServerFeaturesResponse")
    public JAXBElement<GetServerFeaturesResponse> createGetServerFeaturesResponse(GetServerFeaturesResponse value) {
        // Wraps value as getServerFeaturesResponse; null scope mirrors the annotation.
        return new JAXBElement<>(_GetServerFeaturesResponse_QNAME, GetServerFeaturesResponse.class, null, value);
    }

    /**
     * Create an instance of
     * {@link javax.xml.bind.JAXBElement}{@code <}{@link dalveza.portfolio.service.asset.Login }{@code >}
     *
     */
    @XmlElementDecl(namespace = "http://portfolio.dalveza/service/asset", name = "login")
    public JAXBElement<Login> createLogin(Login value) {
        // Wraps value as login with global scope; the reply goes through createLoginResponse.
        return new JAXBElement<>(_Login_QNAME, Login.class, null, value);
    }

    /**
     * Create an instance of
     * {@link javax.xml.bind.JAXBElement}{@code <}{@link dalveza.portfolio.service.asset.ListUnitResponse
     * }{@code >}
     *
     */
    @XmlElementDecl(namespace = "http://portfolio.dalveza/service/asset", name = "listUnitResponse")
    public JAXBElement<ListUnitResponse> createListUnitResponse(ListUnitResponse value) {
        // Global wrapper for ListUnitResponse; a null value yields a nil element.
        return new JAXBElement<>(_ListUnitResponse_QNAME, ListUnitResponse.class, null, value);
    }

    /**
     * Create an instance of
     * {@link javax.xml.bind.JAXBElement}{@code <}{@link dalveza.portfolio.service.asset.UpdateAssetFieldValues
     * }{@code >}
     *
     */
    @XmlElementDecl(namespace = "http://portfolio.dalveza/service/asset", name = "updateAssetFieldValues")
    public JAXBElement<UpdateAssetFieldValues> createUpdateAssetFieldValues(UpdateAssetFieldValues value) {
        // Wraps value as updateAssetFieldValues; the declared class fixes how it is marshalled.
        return new JAXBElement<>(_UpdateAssetFieldValues_QNAME, UpdateAssetFieldValues.class, null, value);
    }

    /**
     * Create an instance of
     * {@link javax.xml.bind.JAXBElement}{@code <}{@link dalveza.portfolio.service.asset.UploadFileResponse
     * }{@code >}
     *
     */
    @XmlElementDecl(namespace = "http://portfolio.dalveza/service/asset", name = "uploadFileResponse")
    public JAXBElement<UploadFileResponse> createUploadFileResponse(UploadFileResponse value) {
        // Global-scope element for UploadFileResponse; the value is taken as passed.
        return new JAXBElement<>(_UploadFileResponse_QNAME, UploadFileResponse.class, null, value);
    }

    /**
     * Create an instance of
     * {@link javax.xml.bind.JAXBElement}{@code <}{@link dalveza.portfolio.service.asset.UploadFile
     * }{@code >}
     *
     */
    @XmlElementDecl(namespace = "http://portfolio.dalveza/service/asset", name = "uploadFile")
    public JAXBElement<UploadFile> createUploadFile(UploadFile value) {
        // Wraps the whole UploadFile as uploadFile. Its arg4 child has its own scoped declaration,
        // createUploadFileArg4.
        return new JAXBElement<>(_UploadFile_QNAME, UploadFile.class, null, value);
    }

    /**
     * Create an instance of
     * {@link javax.xml.bind.JAXBElement}{@code <}{@link dalveza.portfolio.service.asset.UpdateTaskPreset
     * }{@code >}
     *
     */
    @XmlElementDecl(namespace = "http://portfolio.dalveza/service/asset", name = "updateTaskPreset")
    public JAXBElement<UpdateTaskPreset> createUpdateTaskPreset(UpdateTaskPreset value) {
        // Global wrapper for UpdateTaskPreset; the QName field and annotation must stay equal.
        return new JAXBElement<>(_UpdateTaskPreset_QNAME, UpdateTaskPreset.class, null, value);
    }

    /**
     * Create an instance of
     * {@link javax.xml.bind.JAXBElement}{@code <}{@link dalveza.portfolio.service.asset.GetGalleriesResponse
     * }{@code >}
     *
     */
    @XmlElementDecl(namespace = "http://portfolio.dalveza/service/asset", name = "getGalleriesResponse")
    public JAXBElement<GetGalleriesResponse> createGetGalleriesResponse(GetGalleriesResponse value) {
        // Wraps value as getGalleriesResponse with null scope.
        return new JAXBElement<>(_GetGalleriesResponse_QNAME, GetGalleriesResponse.class, null, value);
    }

    /**
     * Create an instance of
     * {@link javax.xml.bind.JAXBElement}{@code <}{@link dalveza.portfolio.service.asset.GetAssetsWithBatchOfValues
     * }{@code >}
     *
     */
    @XmlElementDecl(namespace = "http://portfolio.dalveza/service/asset", name = "getAssetsWithBatchOfValues")
    public JAXBElement<GetAssetsWithBatchOfValues> createGetAssetsWithBatchOfValues(GetAssetsWithBatchOfValues value) {
        // Global-scope element for GetAssetsWithBatchOfValues; the value is not inspected here.
        return new JAXBElement<>(_GetAssetsWithBatchOfValues_QNAME, GetAssetsWithBatchOfValues.class, null, value);
    }

    /**
     * Create an instance of
     * {@link javax.xml.bind.JAXBElement}{@code <}{@link dalveza.portfolio.service.asset.GetServerFeatures
     * }{@code >}
     *
     */
    @XmlElementDecl(namespace = "http://portfolio.dalveza/service/asset", name = "getServerFeatures")
    public JAXBElement<GetServerFeatures> createGetServerFeatures(GetServerFeatures value) {
        // Wraps value as getServerFeatures; the declared type is GetServerFeatures.class.
        return new JAXBElement<>(_GetServerFeatures_QNAME, GetServerFeatures.class, null, value);
    }

    /**
     * Create an instance of
     * {@link javax.xml.bind.JAXBElement}{@code <}{@link dalveza.portfolio.service.asset.Completion
     * }{@code >}
     *
     */
    @XmlElementDecl(namespace = "http://portfolio.dalveza/service/asset", name = "completion")
    public JAXBElement<Completion> createCompletion(Completion value) {
        // Global wrapper for Completion; a null value is reported as nil.
        return new JAXBElement<>(_Completion_QNAME, Completion.class, null, value);
    }

    /**
     * Create an instance of
     * {@link javax.xml.bind.JAXBElement}{@code <}{@link dalveza.portfolio.service.asset.GetServerSystemInformationResponse
     * }{@code >}
     *
     */
    @XmlElementDecl(namespace = "http://portfolio.dalveza/service/asset", name = "getServerSystemInformationResponse")
    public JAXBElement<GetServerSystemInformationResponse> createGetServerSystemInformationResponse(GetServerSystemInformationResponse value) {
        // Wraps value as getServerSystemInformationResponse in the service namespace.
        return new JAXBElement<>(_GetServerSystemInformationResponse_QNAME, GetServerSystemInformationResponse.class, null, value);
    }

    /**
     * Create an instance of
     * {@link javax.xml.bind.JAXBElement}{@code <}{@link dalveza.portfolio.service.asset.SetDefaultViewSettings
     * }{@code >}
     *
     */
    @XmlElementDecl(namespace = "http://portfolio.dalveza/service/asset", name = "setDefaultViewSettings")
    public JAXBElement<SetDefaultViewSettings> createSetDefaultViewSettings(SetDefaultViewSettings value) {
        // Global-scope element for SetDefaultViewSettings; the value is used as given.
        return new JAXBElement<>(_SetDefaultViewSettings_QNAME, SetDefaultViewSettings.class, null, value);
    }

    /**
     * Create an instance of
     * {@link javax.xml.bind.JAXBElement}{@code <}{@link dalveza.portfolio.service.asset.GetWatchFolders
     * }{@code >}
     *
     */
    @XmlElementDecl(namespace = "http://portfolio.dalveza/service/asset", name = "getWatchFolders")
    public JAXBElement<GetWatchFolders> createGetWatchFolders(GetWatchFolders value) {
        // Wraps value as getWatchFolders (plural) with global scope.
        return new JAXBElement<>(_GetWatchFolders_QNAME, GetWatchFolders.class, null, value);
    }

    /**
     * Create an instance of
     * {@link javax.xml.bind.JAXBElement}{@code <}{@link dalveza.portfolio.service.asset.AddNestedPredefinedValuesResponse
     * }{@code >}
     *
     */
    @XmlElementDecl(namespace = "http://portfolio.dalveza/service/asset", name = "addNestedPredefinedValuesResponse")
    public JAXBElement<AddNestedPredefinedValuesResponse> createAddNestedPredefinedValuesResponse(AddNestedPredefinedValuesResponse value) {
        // Global wrapper for AddNestedPredefinedValuesResponse; keep its QName field and
        // annotation in step.
        return new JAXBElement<>(_AddNestedPredefinedValuesResponse_QNAME, AddNestedPredefinedValuesResponse.class, null, value);
    }

    /**
     * Create an instance of
     * {@link javax.xml.bind.JAXBElement}{@code <}{@link dalveza.portfolio.service.asset.GetUnmatchedFieldValuesFromBatchFindResponse
     * }{@code >}
     *
     */
    @XmlElementDecl(namespace = "http://portfolio.dalveza/service/asset", name = "getUnmatchedFieldValuesFromBatchFindResponse")
    public JAXBElement<GetUnmatchedFieldValuesFromBatchFindResponse> createGetUnmatchedFieldValuesFromBatchFindResponse(GetUnmatchedFieldValuesFromBatchFindResponse value) {
        // Wraps value as getUnmatchedFieldValuesFromBatchFindResponse; null scope matches the
        // annotation.
        return new JAXBElement<>(_GetUnmatchedFieldValuesFromBatchFindResponse_QNAME, GetUnmatchedFieldValuesFromBatchFindResponse.class, null, value);
    }

    /**
     * Create an instance of
     * {@link javax.xml.bind.JAXBElement}{@code <}{@link dalveza.portfolio.service.asset.ChangeNestedPredefinedValueResponse
     * }{@code >}
     *
     */
    @XmlElementDecl(namespace = "http://portfolio.dalveza/service/asset", name = "changeNestedPredefinedValueResponse")
    public JAXBElement<ChangeNestedPredefinedValueResponse> createChangeNestedPredefinedValueResponse(ChangeNestedPredefinedValueResponse value) {
        // Global-scope element for ChangeNestedPredefinedValueResponse; the declared class fixes
        // the binding.
        return new JAXBElement<>(_ChangeNestedPredefinedValueResponse_QNAME, ChangeNestedPredefinedValueResponse.class, null, value);
    }

    /**
     * Create an instance of
     * {@link javax.xml.bind.JAXBElement}{@code <}{@link dalveza.portfolio.service.asset.MoveNestedPredefinedValueResponse
     * }{@code >}
     *
     */
    @XmlElementDecl(namespace = "http://portfolio.dalveza/service/asset", name = "moveNestedPredefinedValueResponse")
    public JAXBElement<MoveNestedPredefinedValueResponse> createMoveNestedPredefinedValueResponse(MoveNestedPredefinedValueResponse value) {
        // Wraps value as moveNestedPredefinedValueResponse; a null value yields a nil element.
        return new JAXBElement<>(_MoveNestedPredefinedValueResponse_QNAME, MoveNestedPredefinedValueResponse.class, null, value);
    }

    /**
     * Create an instance of
     * {@link javax.xml.bind.JAXBElement}{@code <}{@link dalveza.portfolio.service.asset.CompletionResponse
     * }{@code >}
     *
     */
    @XmlElementDecl(namespace = "http://portfolio.dalveza/service/asset", name = "completionResponse")
    public JAXBElement<CompletionResponse> createCompletionResponse(CompletionResponse value) {
        // Global wrapper for CompletionResponse; the value is taken as passed.
        return new JAXBElement<>(_CompletionResponse_QNAME, CompletionResponse.class, null, value);
    }

    /**
     * Create an instance of
     * {@link javax.xml.bind.JAXBElement}{@code <}{@link dalveza.portfolio.service.asset.GetAutomationScripts
     * }{@code >}
     *
     */
    @XmlElementDecl(namespace = "http://portfolio.dalveza/service/asset", name = "getAutomationScripts")
    public JAXBElement<GetAutomationScripts> createGetAutomationScripts(GetAutomationScripts value) {
        // Wraps value as getAutomationScripts in the service namespace.
        return new JAXBElement<>(_GetAutomationScripts_QNAME, GetAutomationScripts.class, null, value);
    }

    /**
     * Create an instance of
     * {@link javax.xml.bind.JAXBElement}{@code <}{@link dalveza.portfolio.service.asset.DeleteNestedPredefinedValues
     * }{@code >}
     *
     */
    @XmlElementDecl(namespace = "http://portfolio.dalveza/service/asset", name = "deleteNestedPredefinedValues")
    public JAXBElement<DeleteNestedPredefinedValues> createDeleteNestedPredefinedValues(DeleteNestedPredefinedValues value) {
        // Global-scope element for DeleteNestedPredefinedValues; the QName field supplies the
        // name.
        return new JAXBElement<>(_DeleteNestedPredefinedValues_QNAME, DeleteNestedPredefinedValues.class, null, value);
    }

    /**
     * Create an instance of
     * {@link javax.xml.bind.JAXBElement}{@code <}{@link dalveza.portfolio.service.asset.GetJobIDsResponse
     * }{@code >}
     *
     */
    @XmlElementDecl(namespace = "http://portfolio.dalveza/service/asset", name = "getJobIDsResponse")
    public JAXBElement<GetJobIDsResponse> createGetJobIDsResponse(GetJobIDsResponse value) {
        // Wraps value as getJobIDsResponse with null scope.
        return new JAXBElement<>(_GetJobIDsResponse_QNAME, GetJobIDsResponse.class, null, value);
    }

    /**
     * Create an instance of
     * {@link javax.xml.bind.JAXBElement}{@code <}{@link dalveza.portfolio.service.asset.ListRenameTypeResponse
     * }{@code >}
     *
     */
    @XmlElementDecl(namespace = "http://portfolio.dalveza/service/asset", name = "listRenameTypeResponse")
    public JAXBElement<ListRenameTypeResponse> createListRenameTypeResponse(ListRenameTypeResponse value) {
        // Global wrapper for ListRenameTypeResponse; the declared type is
        // ListRenameTypeResponse.class.
        return new JAXBElement<>(_ListRenameTypeResponse_QNAME, ListRenameTypeResponse.class, null, value);
    }

    /**
     * Create an instance of
     * {@link javax.xml.bind.JAXBElement}{@code <}{@link dalveza.portfolio.service.asset.SynchronizeFolder
     * }{@code >}
     *
     */
    @XmlElementDecl(namespace = "http://portfolio.dalveza/service/asset", name = "synchronizeFolder")
    public JAXBElement<SynchronizeFolder> createSynchronizeFolder(SynchronizeFolder value) {
        // Wraps value as synchronizeFolder; a null value is reported as nil.
        return new JAXBElement<>(_SynchronizeFolder_QNAME, SynchronizeFolder.class, null, value);
    }

    /**
     * Create an instance of
     * {@link javax.xml.bind.JAXBElement}{@code <}{@link dalveza.portfolio.service.asset.GetCatalogs
     * }{@code >}
     *
     */
    @XmlElementDecl(namespace = "http://portfolio.dalveza/service/asset", name = "getCatalogs")
    public JAXBElement<GetCatalogs> createGetCatalogs(GetCatalogs value) {
        // Global-scope element for GetCatalogs; keep its QName field and annotation in step.
        return new JAXBElement<>(_GetCatalogs_QNAME, GetCatalogs.class, null, value);
    }

    /**
     * Create an instance of
     * {@link javax.xml.bind.JAXBElement}{@code <}{@link dalveza.portfolio.service.asset.ListOutputFileFormat
     * }{@code >}
     *
     */
    @XmlElementDecl(namespace = "http://portfolio.dalveza/service/asset", name = "listOutputFileFormat")
    public JAXBElement<ListOutputFileFormat> createListOutputFileFormat(ListOutputFileFormat value) {
        // Wraps value as listOutputFileFormat with global scope.
        return new JAXBElement<>(_ListOutputFileFormat_QNAME, ListOutputFileFormat.class, null, value);
    }

    /**
     * Create an instance of
     * {@link javax.xml.bind.JAXBElement}{@code <}{@link dalveza.portfolio.service.asset.SetUserViewSettings
     * }{@code >}
     *
     */
    @XmlElementDecl(namespace = "http://portfolio.dalveza/service/asset", name = "setUserViewSettings")
    public JAXBElement<SetUserViewSettings> createSetUserViewSettings(SetUserViewSettings value) {
        // Global wrapper for SetUserViewSettings; the value is used as given.
        return new JAXBElement<>(_SetUserViewSettings_QNAME, SetUserViewSettings.class, null, value);
    }

    /**
     * Create an instance of
     * {@link javax.xml.bind.JAXBElement}{@code <}{@link dalveza.portfolio.service.asset.GetGalleries
     * }{@code >}
     *
     */
    @XmlElementDecl(namespace = "http://portfolio.dalveza/service/asset", name = "getGalleries")
    public JAXBElement<GetGalleries> createGetGalleries(GetGalleries value) {
        // Wraps value as getGalleries; the declared class fixes the binding.
        return new JAXBElement<>(_GetGalleries_QNAME, GetGalleries.class, null, value);
    }

    /**
     * Create an instance of
     * {@link javax.xml.bind.JAXBElement}{@code <}{@link dalveza.portfolio.service.asset.GetVideoExtensions
     * }{@code >}
     *
     */
    @XmlElementDecl(namespace = "http://portfolio.dalveza/service/asset", name = "getVideoExtensions")
    public JAXBElement<GetVideoExtensions> createGetVideoExtensions(GetVideoExtensions value) {
        // Global-scope element for GetVideoExtensions; null scope mirrors the annotation.
        return new JAXBElement<>(_GetVideoExtensions_QNAME, GetVideoExtensions.class, null, value);
    }

    /**
     * Create an instance of
     * {@link javax.xml.bind.JAXBElement}{@code <}{@link dalveza.portfolio.service.asset.GetAutomationScriptsResponse
     * }{@code >}
     *
     */
    @XmlElementDecl(namespace = "http://portfolio.dalveza/service/asset", name = "getAutomationScriptsResponse")
    public JAXBElement<GetAutomationScriptsResponse> createGetAutomationScriptsResponse(GetAutomationScriptsResponse value) {
        // Wraps value as getAutomationScriptsResponse in the service namespace.
        return new JAXBElement<>(_GetAutomationScriptsResponse_QNAME, GetAutomationScriptsResponse.class, null, value);
    }

    /**
     * Create an instance of
     * {@link javax.xml.bind.JAXBElement}{@code <}{@link dalveza.portfolio.service.asset.GetServerFolderNamesResponse
     * }{@code >}
     *
     */
    @XmlElementDecl(namespace = "http://portfolio.dalveza/service/asset", name = "getServerFolderNamesResponse")
    public JAXBElement<GetServerFolderNamesResponse> createGetServerFolderNamesResponse(GetServerFolderNamesResponse value) {
        // Global wrapper for GetServerFolderNamesResponse; a null value yields a nil element.
        return new JAXBElement<>(_GetServerFolderNamesResponse_QNAME, GetServerFolderNamesResponse.class, null, value);
    }

    /**
     * Create an instance of
     * {@link javax.xml.bind.JAXBElement}{@code <}{@link dalveza.portfolio.service.asset.GetRSAPublicEncryptionKey
     * }{@code >}
     *
     */
    @XmlElementDecl(namespace = "http://portfolio.dalveza/service/asset", name = "getRSAPublicEncryptionKey")
    public JAXBElement<GetRSAPublicEncryptionKey> createGetRSAPublicEncryptionKey(GetRSAPublicEncryptionKey value) {
        // Wraps value as getRSAPublicEncryptionKey; the value is taken as passed.
        return new JAXBElement<>(_GetRSAPublicEncryptionKey_QNAME, GetRSAPublicEncryptionKey.class, null, value);
    }

    /**
     * Create an instance of
     * {@link javax.xml.bind.JAXBElement}{@code <}{@link dalveza.portfolio.service.asset.RemoveAssetsFromCatalog
     * }{@code >}
     *
     */
    @XmlElementDecl(namespace = "http://portfolio.dalveza/service/asset", name = "removeAssetsFromCatalog")
    public JAXBElement<RemoveAssetsFromCatalog> createRemoveAssetsFromCatalog(RemoveAssetsFromCatalog value) {
        // Global-scope element for RemoveAssetsFromCatalog; the QName field and annotation must
        // agree.
        return new JAXBElement<>(_RemoveAssetsFromCatalog_QNAME, RemoveAssetsFromCatalog.class, null, value);
    }

    /**
     * Create an instance of
     * {@link javax.xml.bind.JAXBElement}{@code <}{@link dalveza.portfolio.service.asset.ListCompressionType
     * }{@code >}
     *
     */
    @XmlElementDecl(namespace = "http://portfolio.dalveza/service/asset", name = "listCompressionType")
    public JAXBElement<ListCompressionType> createListCompressionType(ListCompressionType value) {
        // Wraps value as listCompressionType with null scope.
        return new JAXBElement<>(_ListCompressionType_QNAME, ListCompressionType.class, null, value);
    }

    /**
     * Create an instance of
     * {@link javax.xml.bind.JAXBElement}{@code <}{@link dalveza.portfolio.service.asset.AddOrRemovePredefinedValues
     * }{@code >}
     *
     */
    @XmlElementDecl(namespace = "http://portfolio.dalveza/service/asset", name = "addOrRemovePredefinedValues")
    public JAXBElement<AddOrRemovePredefinedValues> createAddOrRemovePredefinedValues(AddOrRemovePredefinedValues value) {
        // Global wrapper for AddOrRemovePredefinedValues; the declared type is its own class.
        return new JAXBElement<>(_AddOrRemovePredefinedValues_QNAME, AddOrRemovePredefinedValues.class, null, value);
    }

    /**
     * Create an instance of
     * {@link javax.xml.bind.JAXBElement}{@code <}{@link dalveza.portfolio.service.asset.CreateGallery
     * }{@code >}
     *
     */
    @XmlElementDecl(namespace = "http://portfolio.dalveza/service/asset", name = "createGallery")
    public JAXBElement<CreateGallery> createCreateGallery(CreateGallery value) {
        // Wraps value as createGallery. This one-argument overload differs from
        // createCreateGallery(), which creates the object.
        return new JAXBElement<>(_CreateGallery_QNAME, CreateGallery.class, null, value);
    }

    /**
     * Create an instance of
     * {@link javax.xml.bind.JAXBElement}{@code <}{@link dalveza.portfolio.service.asset.GetAudioExtensionsResponse
     * }{@code >}
     *
     */
    @XmlElementDecl(namespace = "http://portfolio.dalveza/service/asset", name = "getAudioExtensionsResponse")
    public JAXBElement<GetAudioExtensionsResponse> createGetAudioExtensionsResponse(GetAudioExtensionsResponse value) {
        // Global-scope element for GetAudioExtensionsResponse; a null value is reported as nil.
        return new JAXBElement<>(_GetAudioExtensionsResponse_QNAME, GetAudioExtensionsResponse.class, null, value);
    }

    /**
     * Create an instance of
     * {@link javax.xml.bind.JAXBElement}{@code <}{@link dalveza.portfolio.service.asset.ListResizeTypeResponse
     * }{@code >}
     *
     */
    @XmlElementDecl(namespace = "http://portfolio.dalveza/service/asset", name = "listResizeTypeResponse")
    public JAXBElement<ListResizeTypeResponse> createListResizeTypeResponse(ListResizeTypeResponse value) {
        // Wraps value as listResizeTypeResponse in the service namespace.
        return new JAXBElement<>(_ListResizeTypeResponse_QNAME, ListResizeTypeResponse.class, null, value);
    }

    /**
     * Create an instance of
     * {@link javax.xml.bind.JAXBElement}{@code <}{@link dalveza.portfolio.service.asset.GetFolderTreeForWatchFolderResponse
     * }{@code >}
     *
     */
    @XmlElementDecl(namespace = "http://portfolio.dalveza/service/asset", name = "getFolderTreeForWatchFolderResponse")
    public JAXBElement<GetFolderTreeForWatchFolderResponse> createGetFolderTreeForWatchFolderResponse(GetFolderTreeForWatchFolderResponse value) {
        // Global wrapper for GetFolderTreeForWatchFolderResponse; the value is used as given.
        return new JAXBElement<>(_GetFolderTreeForWatchFolderResponse_QNAME, GetFolderTreeForWatchFolderResponse.class, null, value);
    }

    /**
     * Create an instance of
     * {@link javax.xml.bind.JAXBElement}{@code <}{@link dalveza.portfolio.service.asset.GetAssetsResponse
     * }{@code >}
     *
     */
    @XmlElementDecl(namespace = "http://portfolio.dalveza/service/asset", name = "getAssetsResponse")
    public JAXBElement<GetAssetsResponse> createGetAssetsResponse(GetAssetsResponse value) {
        // Wraps value as getAssetsResponse with global scope.
        return new JAXBElement<>(_GetAssetsResponse_QNAME, GetAssetsResponse.class, null, value);
    }

    /**
     * Create an instance of
     * {@link javax.xml.bind.JAXBElement}{@code <}{@link dalveza.portfolio.service.asset.GetStatusForJobsResponse
     * }{@code >}
     *
     */
    @XmlElementDecl(namespace = "http://portfolio.dalveza/service/asset", name = "getStatusForJobsResponse")
    public JAXBElement<GetStatusForJobsResponse> createGetStatusForJobsResponse(GetStatusForJobsResponse value) {
        // Global-scope element for GetStatusForJobsResponse; keep its QName field and annotation
        // in step.
        return new JAXBElement<>(_GetStatusForJobsResponse_QNAME, GetStatusForJobsResponse.class, null, value);
    }

    /**
     * Create an instance of
     * {@link javax.xml.bind.JAXBElement}{@code <}{@link dalveza.portfolio.service.asset.GetVideoExtensionsResponse
     * }{@code >}
     *
     */
    @XmlElementDecl(namespace = "http://portfolio.dalveza/service/asset", name = "getVideoExtensionsResponse")
    public JAXBElement<GetVideoExtensionsResponse> createGetVideoExtensionsResponse(GetVideoExtensionsResponse value) {
        // Wraps value as getVideoExtensionsResponse; the declared class fixes the binding.
        return new JAXBElement<>(_GetVideoExtensionsResponse_QNAME, GetVideoExtensionsResponse.class, null, value);
    }

    /**
     * Create an instance of
     * {@link javax.xml.bind.JAXBElement}{@code <}{@link dalveza.portfolio.service.asset.GetTaskPresetsResponse
     * }{@code >}
     *
     */
    @XmlElementDecl(namespace = "http://portfolio.dalveza/service/asset", name = "getTaskPresetsResponse")
    public JAXBElement<GetTaskPresetsResponse> createGetTaskPresetsResponse(GetTaskPresetsResponse value) {
        // Global wrapper for GetTaskPresetsResponse; null scope matches the annotation.
        return new JAXBElement<>(_GetTaskPresetsResponse_QNAME, GetTaskPresetsResponse.class, null, value);
    }

    /**
     * Create an instance of
     * {@link javax.xml.bind.JAXBElement}{@code <}{@link dalveza.portfolio.service.asset.GetDefaultViewSettings
     * }{@code >}
     *
     */
    @XmlElementDecl(namespace = "http://portfolio.dalveza/service/asset", name = "getDefaultViewSettings")
    public JAXBElement<GetDefaultViewSettings> createGetDefaultViewSettings(GetDefaultViewSettings value) {
        // Wraps value as getDefaultViewSettings; a null value yields a nil element.
        return new JAXBElement<>(_GetDefaultViewSettings_QNAME, GetDefaultViewSettings.class, null, value);
    }

    /**
     * Create an instance of
     * {@link javax.xml.bind.JAXBElement}{@code <}{@link dalveza.portfolio.service.asset.GetExclusionInfoForCatalogResponse
     * }{@code >}
     *
     */
    @XmlElementDecl(namespace = "http://portfolio.dalveza/service/asset", name = "getExclusionInfoForCatalogResponse")
    public JAXBElement<GetExclusionInfoForCatalogResponse> createGetExclusionInfoForCatalogResponse(GetExclusionInfoForCatalogResponse value) {
        // Global-scope element for GetExclusionInfoForCatalogResponse; the value is taken as
        // passed.
        return new JAXBElement<>(_GetExclusionInfoForCatalogResponse_QNAME, GetExclusionInfoForCatalogResponse.class, null, value);
    }

    /**
     * Create an instance of
     * {@link javax.xml.bind.JAXBElement}{@code <}{@link dalveza.portfolio.service.asset.GetDetailsForWatchFolderResponse
     * }{@code >}
     *
     */
    @XmlElementDecl(namespace = "http://portfolio.dalveza/service/asset", name = "getDetailsForWatchFolderResponse")
    public JAXBElement<GetDetailsForWatchFolderResponse> createGetDetailsForWatchFolderResponse(GetDetailsForWatchFolderResponse value) {
        // Wraps value as getDetailsForWatchFolderResponse in the service namespace.
        return new JAXBElement<>(_GetDetailsForWatchFolderResponse_QNAME, GetDetailsForWatchFolderResponse.class, null, value);
    }

    /**
     * Create an instance of
     * {@link javax.xml.bind.JAXBElement}{@code <}{@link dalveza.portfolio.service.asset.ListDngCameraRawVersionResponse
     * }{@code >}
     *
     */
    @XmlElementDecl(namespace = "http://portfolio.dalveza/service/asset", name = "listDngCameraRawVersionResponse")
    public JAXBElement<ListDngCameraRawVersionResponse> createListDngCameraRawVersionResponse(ListDngCameraRawVersionResponse value) {
        // Global wrapper for ListDngCameraRawVersionResponse, using the mixed-case Dng spelling
        // from its field.
        return new JAXBElement<>(_ListDngCameraRawVersionResponse_QNAME, ListDngCameraRawVersionResponse.class, null, value);
    }

    /**
     * Create an instance of
     * {@link javax.xml.bind.JAXBElement}{@code <}{@link dalveza.portfolio.service.asset.GetWatchFolder
     * }{@code >}
     *
     */
    @XmlElementDecl(namespace = "http://portfolio.dalveza/service/asset", name = "getWatchFolder")
    public JAXBElement<GetWatchFolder> createGetWatchFolder(GetWatchFolder value) {
        // Wraps value as getWatchFolder (singular) with global scope.
        return new JAXBElement<>(_GetWatchFolder_QNAME, GetWatchFolder.class, null, value);
    }

    /**
     * Create an instance of
     * {@link javax.xml.bind.JAXBElement}{@code <}{@link dalveza.portfolio.service.asset.CancelJob
     * }{@code >}
     *
     */
    @XmlElementDecl(namespace = "http://portfolio.dalveza/service/asset", name = "cancelJob")
    public JAXBElement<CancelJob> createCancelJob(CancelJob value) {
        // Global-scope element for CancelJob; the reply is wrapped by createCancelJobResponse.
        return new JAXBElement<>(_CancelJob_QNAME, CancelJob.class, null, value);
    }

    /**
     * Create an instance of
     * {@link javax.xml.bind.JAXBElement}{@code <}{@link dalveza.portfolio.service.asset.ListOutputDestination
     * }{@code >}
     *
     */
    @XmlElementDecl(namespace = "http://portfolio.dalveza/service/asset", name = "listOutputDestination")
    public JAXBElement<ListOutputDestination> createListOutputDestination(ListOutputDestination value) {
        // Wraps value as listOutputDestination; the QName field supplies the name.
        return new JAXBElement<>(_ListOutputDestination_QNAME, ListOutputDestination.class, null, value);
    }

    /**
     * Create an instance of
     * {@link javax.xml.bind.JAXBElement}{@code <}{@link dalveza.portfolio.service.asset.ListAddToCatalogResponse
     * }{@code >}
     *
     */
    @XmlElementDecl(namespace = "http://portfolio.dalveza/service/asset", name = "listAddToCatalogResponse")
    public JAXBElement<ListAddToCatalogResponse> createListAddToCatalogResponse(ListAddToCatalogResponse value) {
        // Global wrapper for ListAddToCatalogResponse; a null value is reported as nil.
        return new JAXBElement<>(_ListAddToCatalogResponse_QNAME, ListAddToCatalogResponse.class, null, value);
    }

    /**
     * Create an instance of
     * {@link javax.xml.bind.JAXBElement}{@code <}{@link dalveza.portfolio.service.asset.GetUserViewSettingsResponse
     * }{@code >}
     *
     */
    @XmlElementDecl(namespace = "http://portfolio.dalveza/service/asset", name = "getUserViewSettingsResponse")
    public JAXBElement<GetUserViewSettingsResponse> createGetUserViewSettingsResponse(GetUserViewSettingsResponse value) {
        // Wraps value as getUserViewSettingsResponse with null scope.
        return new JAXBElement<>(_GetUserViewSettingsResponse_QNAME, GetUserViewSettingsResponse.class, null, value);
    }

    /**
     * Create an instance of
     * {@link javax.xml.bind.JAXBElement}{@code <}{@link dalveza.portfolio.service.asset.GetCatalogingOptionsResponse
     * }{@code >}
     *
     */
    @XmlElementDecl(namespace = "http://portfolio.dalveza/service/asset", name = "getCatalogingOptionsResponse")
    public JAXBElement<GetCatalogingOptionsResponse> createGetCatalogingOptionsResponse(GetCatalogingOptionsResponse value) {
        // Global-scope element for GetCatalogingOptionsResponse; the declared class fixes the
        // binding.
        return new JAXBElement<>(_GetCatalogingOptionsResponse_QNAME, GetCatalogingOptionsResponse.class, null, value);
    }

    /**
     * Create an instance of
     * {@link javax.xml.bind.JAXBElement}{@code <}{@link dalveza.portfolio.service.asset.GetAssets
     * }{@code >}
     *
     */
    @XmlElementDecl(namespace = "http://portfolio.dalveza/service/asset", name = "getAssets")
    public JAXBElement<GetAssets> createGetAssets(GetAssets value) {
        // Wraps value as getAssets; the value is used as given.
        return new JAXBElement<>(_GetAssets_QNAME, GetAssets.class, null, value);
    }

    /**
     * Create an instance of
     * {@link javax.xml.bind.JAXBElement}{@code <}{@link dalveza.portfolio.service.asset.GetCatalogPermissions
     * }{@code >}
     *
     */
    @XmlElementDecl(namespace = "http://portfolio.dalveza/service/asset", name = "getCatalogPermissions")
    public JAXBElement<GetCatalogPermissions> createGetCatalogPermissions(GetCatalogPermissions value) {
        // Global wrapper for GetCatalogPermissions; keep its QName field and annotation in step.
        return new JAXBElement<>(_GetCatalogPermissions_QNAME, GetCatalogPermissions.class, null, value);
    }

    /**
     * Create an instance of
     * {@link javax.xml.bind.JAXBElement}{@code <}{@link dalveza.portfolio.service.asset.RemoveWatchFolder
     * }{@code >}
     *
     */
    @XmlElementDecl(namespace = "http://portfolio.dalveza/service/asset", name = "removeWatchFolder")
    public JAXBElement<RemoveWatchFolder> createRemoveWatchFolder(RemoveWatchFolder value) {
        // Wraps value as removeWatchFolder in the service namespace.
        return new JAXBElement<>(_RemoveWatchFolder_QNAME, RemoveWatchFolder.class, null, value);
    }

    /**
     * Create an instance of
     * {@link javax.xml.bind.JAXBElement}{@code <}{@link dalveza.portfolio.service.asset.ListResizeType
     * }{@code >}
     *
     */
    @XmlElementDecl(namespace = "http://portfolio.dalveza/service/asset", name = "listResizeType")
    public JAXBElement<ListResizeType> createListResizeType(ListResizeType value) {
        // Global-scope element for ListResizeType; a null value yields a nil element.
        return new JAXBElement<>(_ListResizeType_QNAME, ListResizeType.class, null, value);
    }

    /**
     * Create an instance of
     * {@link javax.xml.bind.JAXBElement}{@code <}{@link dalveza.portfolio.service.asset.ListDngCameraRawVersion
     * }{@code >}
     *
     */
    @XmlElementDecl(namespace = "http://portfolio.dalveza/service/asset", name = "listDngCameraRawVersion")
    public JAXBElement<ListDngCameraRawVersion> createListDngCameraRawVersion(ListDngCameraRawVersion value) {
        // Wraps value as listDngCameraRawVersion with the mixed-case spelling kept exact.
        return new JAXBElement<>(_ListDngCameraRawVersion_QNAME, ListDngCameraRawVersion.class, null, value);
    }

    /**
     * Create an instance of
     * {@link javax.xml.bind.JAXBElement}{@code <}{@link dalveza.portfolio.service.asset.ListDNGEmbedRawFile
     * }{@code >}
     *
     */
    @XmlElementDecl(namespace = "http://portfolio.dalveza/service/asset", name = "listDNGEmbedRawFile")
    public JAXBElement<ListDNGEmbedRawFile> createListDNGEmbedRawFile(ListDNGEmbedRawFile value) {
        // Global wrapper for ListDNGEmbedRawFile with the capitalised DNG name.
        return new JAXBElement<>(_ListDNGEmbedRawFile_QNAME, ListDNGEmbedRawFile.class, null, value);
    }

    /**
     * Create an instance of
     * {@link javax.xml.bind.JAXBElement}{@code <}{@link dalveza.portfolio.service.asset.ListRenameType
     * }{@code >}
     *
     */
    @XmlElementDecl(namespace = "http://portfolio.dalveza/service/asset", name = "listRenameType")
    public JAXBElement<ListRenameType> createListRenameType(ListRenameType value) {
        // Wraps value as listRenameType; null scope mirrors the annotation.
        return new JAXBElement<>(_ListRenameType_QNAME, ListRenameType.class, null, value);
    }

    /**
     * Create an instance of
     * {@link javax.xml.bind.JAXBElement}{@code <}{@link dalveza.portfolio.service.asset.GetUserViewSettings
     * }{@code >}
     *
     */
    @XmlElementDecl(namespace = "http://portfolio.dalveza/service/asset", name = "getUserViewSettings")
    public JAXBElement<GetUserViewSettings> createGetUserViewSettings(GetUserViewSettings value) {
        // Global-scope element for GetUserViewSettings; the value is taken as passed.
        return new JAXBElement<>(_GetUserViewSettings_QNAME, GetUserViewSettings.class, null, value);
    }

    /**
     * Create an instance of
     * {@link javax.xml.bind.JAXBElement}{@code <}{@link dalveza.portfolio.service.asset.DeleteSubfolderResponse
     * }{@code >}
     *
     */
    @XmlElementDecl(namespace = "http://portfolio.dalveza/service/asset", name = "deleteSubfolderResponse")
    public JAXBElement<DeleteSubfolderResponse> createDeleteSubfolderResponse(DeleteSubfolderResponse value) {
        // Wraps value as deleteSubfolderResponse; the declared type is its own class.
        return new JAXBElement<>(_DeleteSubfolderResponse_QNAME, DeleteSubfolderResponse.class, null, value);
    }

    /**
     * Create an instance of
     * {@link javax.xml.bind.JAXBElement}{@code <}{@link dalveza.portfolio.service.asset.GetCatalogingOptions
     * }{@code >}
     *
     */
    @XmlElementDecl(namespace = "http://portfolio.dalveza/service/asset", name = "getCatalogingOptions")
    public JAXBElement<GetCatalogingOptions> createGetCatalogingOptions(GetCatalogingOptions value) {
        // Global wrapper for GetCatalogingOptions; a null value is reported as nil.
        return new JAXBElement<>(_GetCatalogingOptions_QNAME, GetCatalogingOptions.class, null, value);
    }

    /**
     * Create an instance of
     * {@link javax.xml.bind.JAXBElement}{@code <}{@link dalveza.portfolio.service.asset.GetCatalogsResponse
     * }{@code >}
     *
     */
    @XmlElementDecl(namespace = "http://portfolio.dalveza/service/asset", name = "getCatalogsResponse")
    public JAXBElement<GetCatalogsResponse> createGetCatalogsResponse(GetCatalogsResponse value) {
        // Wraps value as getCatalogsResponse in the service namespace.
        return new JAXBElement<>(_GetCatalogsResponse_QNAME, GetCatalogsResponse.class, null, value);
    }

    /**
     * Create an instance of
     * {@link javax.xml.bind.JAXBElement}{@code <}{@link dalveza.portfolio.service.asset.MoveNestedPredefinedValue
     * }{@code >}
     *
     */
    @XmlElementDecl(namespace = "http://portfolio.dalveza/service/asset", name = "moveNestedPredefinedValue")
    public JAXBElement<MoveNestedPredefinedValue> createMoveNestedPredefinedValue(MoveNestedPredefinedValue value) {
        // Global-scope element for MoveNestedPredefinedValue; the QName field and annotation must
        // agree.
        return new JAXBElement<>(_MoveNestedPredefinedValue_QNAME, MoveNestedPredefinedValue.class, null, value);
    }

    /**
     * Create an instance of
     * {@link javax.xml.bind.JAXBElement}{@code <}{@link dalveza.portfolio.service.asset.ListUnit
     * }{@code >}
     *
     */
    @XmlElementDecl(namespace = "http://portfolio.dalveza/service/asset", name = "listUnit")
    public JAXBElement<ListUnit> createListUnit(ListUnit value) {
        // Wraps value as listUnit with global scope.
        return new JAXBElement<>(_ListUnit_QNAME, ListUnit.class, null, value);
    }

    /**
     * Create an instance of
     * {@link javax.xml.bind.JAXBElement}{@code <}{@link dalveza.portfolio.service.asset.ListWatermarkPositionResponse
     * }{@code >}
     *
     */
    @XmlElementDecl(namespace = "http://portfolio.dalveza/service/asset", name = "listWatermarkPositionResponse")
    public JAXBElement<ListWatermarkPositionResponse> createListWatermarkPositionResponse(ListWatermarkPositionResponse value) {
        // Global wrapper for ListWatermarkPositionResponse; the value is used as given.
        return new JAXBElement<>(_ListWatermarkPositionResponse_QNAME, ListWatermarkPositionResponse.class, null, value);
    }

    /**
     * Create an instance of
     * {@link javax.xml.bind.JAXBElement}{@code <}{@link dalveza.portfolio.service.asset.CancelJobResponse
     * }{@code >}
     *
     */
    @XmlElementDecl(namespace = "http://portfolio.dalveza/service/asset", name = "cancelJobResponse")
    public JAXBElement<CancelJobResponse> createCancelJobResponse(CancelJobResponse value) {
        // Wraps value as cancelJobResponse; the declared class fixes the binding.
        return new JAXBElement<>(_CancelJobResponse_QNAME, CancelJobResponse.class, null, value);
    }

    /**
     * Create an instance of
     * {@link javax.xml.bind.JAXBElement}{@code <}{@link dalveza.portfolio.service.asset.ListColorMode
     * }{@code >}
     *
     */
    @XmlElementDecl(namespace = "http://portfolio.dalveza/service/asset", name = "listColorMode")
    public JAXBElement<ListColorMode> createListColorMode(ListColorMode value) {
        // Global-scope element for ListColorMode; null scope matches the annotation.
        return new JAXBElement<>(_ListColorMode_QNAME, ListColorMode.class, null, value);
    }

    /**
     * Create an instance of
     * {@link javax.xml.bind.JAXBElement}{@code <}{@link dalveza.portfolio.service.asset.Logout
     * }{@code >}
     *
     */
    @XmlElementDecl(namespace = "http://portfolio.dalveza/service/asset", name = "logout")
    public JAXBElement<Logout> createLogout(Logout value) {
        // Wraps value as logout; a null value yields a nil element.
        return new JAXBElement<>(_Logout_QNAME, Logout.class, null, value);
    }

    /**
     * Create an instance of
     * {@link javax.xml.bind.JAXBElement}{@code <}{@link dalveza.portfolio.service.asset.GetWatchFoldersResponse
     * }{@code >}
     *
     */
    @XmlElementDecl(namespace = "http://portfolio.dalveza/service/asset", name = "getWatchFoldersResponse")
    public JAXBElement<GetWatchFoldersResponse> createGetWatchFoldersResponse(GetWatchFoldersResponse value) {
        // Global wrapper for GetWatchFoldersResponse; keep its QName field and annotation in step.
        return new JAXBElement<>(_GetWatchFoldersResponse_QNAME, GetWatchFoldersResponse.class, null, value);
    }

    /**
     * Create an instance of
     * {@link javax.xml.bind.JAXBElement}{@code <}{@link dalveza.portfolio.service.asset.UpdateTaskPresetResponse
     * }{@code >}
     *
     */
    @XmlElementDecl(namespace = "http://portfolio.dalveza/service/asset", name = "updateTaskPresetResponse")
    public JAXBElement<UpdateTaskPresetResponse> createUpdateTaskPresetResponse(UpdateTaskPresetResponse value) {
        // Wraps value as updateTaskPresetResponse in the service namespace.
        return new JAXBElement<>(_UpdateTaskPresetResponse_QNAME, UpdateTaskPresetResponse.class, null, value);
    }

    /**
     * Create an instance of
     * {@link javax.xml.bind.JAXBElement}{@code <}{@link dalveza.portfolio.service.asset.AddItemsToGallery
     * }{@code >}
     *
     */
    @XmlElementDecl(namespace = "http://portfolio.dalveza/service/asset", name = "addItemsToGallery")
    public JAXBElement<AddItemsToGallery> createAddItemsToGallery(AddItemsToGallery value) {
        // Global-scope element for AddItemsToGallery; the value is taken as passed.
        return new JAXBElement<>(_AddItemsToGallery_QNAME, AddItemsToGallery.class, null, value);
    }

    /**
     * Create an instance of
     * {@link javax.xml.bind.JAXBElement}{@code <}{@link dalveza.portfolio.service.asset.GetWatchFolderResponse
     * }{@code >}
     *
     */
    @XmlElementDecl(namespace = "http://portfolio.dalveza/service/asset", name = "getWatchFolderResponse")
    public JAXBElement<GetWatchFolderResponse> createGetWatchFolderResponse(GetWatchFolderResponse value) {
        // Wraps value as getWatchFolderResponse with null scope.
        return new JAXBElement<>(_GetWatchFolderResponse_QNAME, GetWatchFolderResponse.class, null, value);
    }

    /**
     * Create an instance of
     * {@link javax.xml.bind.JAXBElement}{@code <}{@link dalveza.portfolio.service.asset.AddWatchFolder
     * }{@code >}
     *
     */
    @XmlElementDecl(namespace = "http://portfolio.dalveza/service/asset", name = "addWatchFolder")
    public JAXBElement<AddWatchFolder> createAddWatchFolder(AddWatchFolder value) {
        // Global wrapper for AddWatchFolder; its reply is wrapped by createAddWatchFolderResponse.
        return new JAXBElement<>(_AddWatchFolder_QNAME, AddWatchFolder.class, null, value);
    }

    /**
     * Create an instance of
     * {@link javax.xml.bind.JAXBElement}{@code <}{@link dalveza.portfolio.service.asset.AddAssetsByPath
     * }{@code >}
     *
     */
    @XmlElementDecl(namespace = "http://portfolio.dalveza/service/asset", name = "addAssetsByPath")
    public JAXBElement<AddAssetsByPath> createAddAssetsByPath(AddAssetsByPath value) {
        // Wraps value as addAssetsByPath; a null value is reported as nil.
        return new JAXBElement<>(_AddAssetsByPath_QNAME, AddAssetsByPath.class, null, value);
    }

    /**
     * Create an instance of
     * {@link javax.xml.bind.JAXBElement}{@code <}{@link dalveza.portfolio.service.asset.GetAssetsWithBatchOfValuesResponse
     * }{@code >}
     *
     */
    @XmlElementDecl(namespace = "http://portfolio.dalveza/service/asset", name = "getAssetsWithBatchOfValuesResponse")
    public JAXBElement<GetAssetsWithBatchOfValuesResponse> createGetAssetsWithBatchOfValuesResponse(GetAssetsWithBatchOfValuesResponse value) {
        // Global-scope element for GetAssetsWithBatchOfValuesResponse; the declared type is its
        // own class.
        return new JAXBElement<>(_GetAssetsWithBatchOfValuesResponse_QNAME, GetAssetsWithBatchOfValuesResponse.class, null, value);
    }

    /**
     * Create an instance of
     * {@link javax.xml.bind.JAXBElement}{@code <}{@link dalveza.portfolio.service.asset.CreateTaskPresetResponse
     * }{@code >}
     *
     */
    @XmlElementDecl(namespace = "http://portfolio.dalveza/service/asset", name = "createTaskPresetResponse")
    public JAXBElement<CreateTaskPresetResponse> createCreateTaskPresetResponse(CreateTaskPresetResponse value) {
        // Wraps value as createTaskPresetResponse in the service namespace.
        return new JAXBElement<>(_CreateTaskPresetResponse_QNAME, CreateTaskPresetResponse.class, null, value);
    }

    /**
     * Create an instance of
     * {@link javax.xml.bind.JAXBElement}{@code <}{@link dalveza.portfolio.service.asset.ListWatermarkTypeResponse
     * }{@code >}
     *
     */
    @XmlElementDecl(namespace = "http://portfolio.dalveza/service/asset", name = "listWatermarkTypeResponse")
    public JAXBElement<ListWatermarkTypeResponse> createListWatermarkTypeResponse(ListWatermarkTypeResponse value) {
        // Global wrapper for ListWatermarkTypeResponse; the value is used as given.
        return new JAXBElement<>(_ListWatermarkTypeResponse_QNAME, ListWatermarkTypeResponse.class, null, value);
    }

    /**
     * Create an instance of
     * {@link javax.xml.bind.JAXBElement}{@code <}{@link dalveza.portfolio.service.asset.UpdateWatchFolderResponse
     * }{@code >}
     *
     */
    @XmlElementDecl(namespace = "http://portfolio.dalveza/service/asset", name = "updateWatchFolderResponse")
    public JAXBElement<UpdateWatchFolderResponse> createUpdateWatchFolderResponse(UpdateWatchFolderResponse value) {
        // Wraps value as updateWatchFolderResponse with global scope.
        return new JAXBElement<>(_UpdateWatchFolderResponse_QNAME, UpdateWatchFolderResponse.class, null, value);
    }

    /**
     * Create an instance of
     * {@link javax.xml.bind.JAXBElement}{@code <}{@link dalveza.portfolio.service.asset.LoginResponse
     * }{@code >}
     *
     */
    @XmlElementDecl(namespace = "http://portfolio.dalveza/service/asset", name = "loginResponse")
    public JAXBElement<LoginResponse> createLoginResponse(LoginResponse value) {
        // Global-scope element for LoginResponse; keep its QName field and annotation in step.
        return new JAXBElement<>(_LoginResponse_QNAME, LoginResponse.class, null, value);
    }

    /**
     * Create an instance of
     * {@link javax.xml.bind.JAXBElement}{@code <}{@link dalveza.portfolio.service.asset.ListWatermarkType
     * }{@code >}
     *
     */
    @XmlElementDecl(namespace = "http://portfolio.dalveza/service/asset", name = "listWatermarkType")
    public JAXBElement<ListWatermarkType> createListWatermarkType(ListWatermarkType value) {
        // Wraps value as listWatermarkType; the declared class fixes the binding.
        return new JAXBElement<>(_ListWatermarkType_QNAME, ListWatermarkType.class, null, value);
    }

    /**
     * Create an instance of
     * {@link javax.xml.bind.JAXBElement}{@code <}{@link dalveza.portfolio.service.asset.SetSessionInactivityTimeoutResponse
     * }{@code >}
     *
     */
    @XmlElementDecl(namespace = "http://portfolio.dalveza/service/asset", name = "setSessionInactivityTimeoutResponse")
    public JAXBElement<SetSessionInactivityTimeoutResponse> createSetSessionInactivityTimeoutResponse(SetSessionInactivityTimeoutResponse value) {
        // Global wrapper for SetSessionInactivityTimeoutResponse; null scope mirrors the
        // annotation.
        return new JAXBElement<>(_SetSessionInactivityTimeoutResponse_QNAME, SetSessionInactivityTimeoutResponse.class, null, value);
    }

    /**
     * Create an instance of
     * {@link javax.xml.bind.JAXBElement}{@code <}{@link dalveza.portfolio.service.asset.GetCatalogPermissionsResponse
     * }{@code >}
     *
     */
    @XmlElementDecl(namespace = "http://portfolio.dalveza/service/asset", name = "getCatalogPermissionsResponse")
    public JAXBElement<GetCatalogPermissionsResponse> createGetCatalogPermissionsResponse(GetCatalogPermissionsResponse value) {
        // Wraps value as getCatalogPermissionsResponse; a null value yields a nil element.
        return new JAXBElement<>(_GetCatalogPermissionsResponse_QNAME, GetCatalogPermissionsResponse.class, null, value);
    }

    /**
     * Create an instance of
     * {@link javax.xml.bind.JAXBElement}{@code <}{@link dalveza.portfolio.service.asset.MoveSubfolder
     * }{@code >}
     *
     */
    @XmlElementDecl(namespace = "http://portfolio.dalveza/service/asset", name = "moveSubfolder")
    public JAXBElement<MoveSubfolder> createMoveSubfolder(MoveSubfolder value) {
        // Global-scope element for MoveSubfolder; the value is taken as passed.
        return new JAXBElement<>(_MoveSubfolder_QNAME, MoveSubfolder.class, null, value);
    }

    /**
     * Create an instance of
     * {@link javax.xml.bind.JAXBElement}{@code <}{@link dalveza.portfolio.service.asset.ListDngJpegPreviewTypeResponse
     * }{@code >}
     *
     */
    @XmlElementDecl(namespace = "http://portfolio.dalveza/service/asset", name = "listDngJpegPreviewTypeResponse")
    public JAXBElement<ListDngJpegPreviewTypeResponse> createListDngJpegPreviewTypeResponse(ListDngJpegPreviewTypeResponse value) {
        // Wraps value as listDngJpegPreviewTypeResponse in the service namespace.
        return new JAXBElement<>(_ListDngJpegPreviewTypeResponse_QNAME, ListDngJpegPreviewTypeResponse.class, null, value);
    }

    /**
     * Create an instance of
     * {@link javax.xml.bind.JAXBElement}{@code <}{@link dalveza.portfolio.service.asset.GetAssetPreviewResponse
     * }{@code >}
     *
     */
    @XmlElementDecl(namespace = "http://portfolio.dalveza/service/asset", name = "getAssetPreviewResponse")
    public JAXBElement<GetAssetPreviewResponse> createGetAssetPreviewResponse(GetAssetPreviewResponse value) {
        // Global wrapper for GetAssetPreviewResponse; the QName field supplies the name.
        return new JAXBElement<>(_GetAssetPreviewResponse_QNAME, GetAssetPreviewResponse.class, null, value);
    }

    /**
     * Create an instance of
     * {@link javax.xml.bind.JAXBElement}{@code <}{@link dalveza.portfolio.service.asset.DeleteTaskResponse
     * }{@code >}
     *
     */
    @XmlElementDecl(namespace = "http://portfolio.dalveza/service/asset", name = "deleteTaskResponse")
    public JAXBElement<DeleteTaskResponse> createDeleteTaskResponse(DeleteTaskResponse value) {
        // Wraps value as deleteTaskResponse with null scope.
        return new JAXBElement<>(_DeleteTaskResponse_QNAME, DeleteTaskResponse.class, null, value);
    }

    /**
     * Create an instance of
     * {@link javax.xml.bind.JAXBElement}{@code <}{@link dalveza.portfolio.service.asset.GetCatalogChangeStatus
     * }{@code >}
     *
     */
    @XmlElementDecl(namespace = "http://portfolio.dalveza/service/asset", name = "getCatalogChangeStatus")
    public JAXBElement<GetCatalogChangeStatus> createGetCatalogChangeStatus(GetCatalogChangeStatus value) {
        // Global-scope element for GetCatalogChangeStatus; a null value is reported as nil.
        return new JAXBElement<>(_GetCatalogChangeStatus_QNAME, GetCatalogChangeStatus.class, null, value);
    }

    /**
     * Create an instance of
     * {@link javax.xml.bind.JAXBElement}{@code <}{@link dalveza.portfolio.service.asset.CreateTaskPreset
     * }{@code >}
     *
     */
    @XmlElementDecl(namespace = "http://portfolio.dalveza/service/asset", name = "createTaskPreset")
    public JAXBElement<CreateTaskPreset> createCreateTaskPreset(CreateTaskPreset value) {
        // Wraps value as createTaskPreset; the declared type is CreateTaskPreset.class.
        return new JAXBElement<>(_CreateTaskPreset_QNAME, CreateTaskPreset.class, null, value);
    }

    /**
     * Create an instance of
     * {@link javax.xml.bind.JAXBElement}{@code <}{@link dalveza.portfolio.service.asset.GetAssetPreview
     * }{@code >}
     *
     */
    @XmlElementDecl(namespace = "http://portfolio.dalveza/service/asset", name = "getAssetPreview")
    public JAXBElement<GetAssetPreview> createGetAssetPreview(GetAssetPreview value) {
        // Global wrapper for GetAssetPreview; the value is used as given.
        return new JAXBElement<>(_GetAssetPreview_QNAME, GetAssetPreview.class, null, value);
    }

    /**
     * Create an instance of
     * {@link javax.xml.bind.JAXBElement}{@code <}{@link dalveza.portfolio.service.asset.UpdateGallery
     * }{@code >}
     *
     */
    @XmlElementDecl(namespace = "http://portfolio.dalveza/service/asset", name = "updateGallery")
    public JAXBElement<UpdateGallery> createUpdateGallery(UpdateGallery value) {
        // Wraps value as updateGallery in the service namespace.
        return new JAXBElement<>(_UpdateGallery_QNAME, UpdateGallery.class, null, value);
    }

    /**
     * Create an instance of
     * {@link javax.xml.bind.JAXBElement}{@code <}{@link dalveza.portfolio.service.asset.SetPredefinedValues
     * }{@code >}
     *
     */
    @XmlElementDecl(namespace = "http://portfolio.dalveza/service/asset", name = "setPredefinedValues")
    public JAXBElement<SetPredefinedValues> createSetPredefinedValues(SetPredefinedValues value) {
        // Global-scope element for SetPredefinedValues; keep its QName field and annotation in
        // step.
        return new JAXBElement<>(_SetPredefinedValues_QNAME, SetPredefinedValues.class, null, value);
    }

    /**
     * Create an instance of
     * {@link javax.xml.bind.JAXBElement}{@code <}{@link dalveza.portfolio.service.asset.RemoveItemsFromGallery
     * }{@code >}
     *
     */
    @XmlElementDecl(namespace = "http://portfolio.dalveza/service/asset", name = "removeItemsFromGallery")
    public JAXBElement<RemoveItemsFromGallery> createRemoveItemsFromGallery(RemoveItemsFromGallery value) {
        // Wraps value as removeItemsFromGallery with global scope.
        return new JAXBElement<>(_RemoveItemsFromGallery_QNAME, RemoveItemsFromGallery.class, null, value);
    }

    /**
     * Create an instance of
     * {@link javax.xml.bind.JAXBElement}{@code <}{@link dalveza.portfolio.service.asset.RemoveAssetsFromCatalogResponse
     * }{@code >}
     *
     */
    @XmlElementDecl(namespace = "http://portfolio.dalveza/service/asset", name = "removeAssetsFromCatalogResponse")
    public JAXBElement<RemoveAssetsFromCatalogResponse> createRemoveAssetsFromCatalogResponse(RemoveAssetsFromCatalogResponse value) {
        // Global wrapper for RemoveAssetsFromCatalogResponse; the declared class fixes the
        // binding.
        return new JAXBElement<>(_RemoveAssetsFromCatalogResponse_QNAME, RemoveAssetsFromCatalogResponse.class, null, value);
    }

    /**
     * Create an instance of
     * {@link javax.xml.bind.JAXBElement}{@code <}{@link dalveza.portfolio.service.asset.GetJobIDs
     * }{@code >}
     *
     */
    @XmlElementDecl(namespace = "http://portfolio.dalveza/service/asset", name = "getJobIDs")
    public JAXBElement<GetJobIDs> createGetJobIDs(GetJobIDs value) {
        // Wraps value as getJobIDs; a null value yields a nil element.
        return new JAXBElement<>(_GetJobIDs_QNAME, GetJobIDs.class, null, value);
    }

    /**
     * Create an instance of
     * {@link javax.xml.bind.JAXBElement}{@code <}{@link dalveza.portfolio.service.asset.GetStatusForJobs
     * }{@code >}
     *
     */
    @XmlElementDecl(namespace = "http://portfolio.dalveza/service/asset", name = "getStatusForJobs")
    public JAXBElement<GetStatusForJobs> createGetStatusForJobs(GetStatusForJobs value) {
        // Global-scope element for GetStatusForJobs; null scope matches the annotation.
        return new JAXBElement<>(_GetStatusForJobs_QNAME, GetStatusForJobs.class, null, value);
    }

    /**
     * Create an instance of
     * {@link javax.xml.bind.JAXBElement}{@code <}{@link dalveza.portfolio.service.asset.ListAddToCatalog
     * }{@code >}
     *
     */
    @XmlElementDecl(namespace = "http://portfolio.dalveza/service/asset", name = "listAddToCatalog")
    public JAXBElement<ListAddToCatalog> createListAddToCatalog(ListAddToCatalog value) {
        // Wraps value as listAddToCatalog; the value is taken as passed.
        return new JAXBElement<>(_ListAddToCatalog_QNAME, ListAddToCatalog.class, null, value);
    }

    /**
     * Create an instance of
     * {@link javax.xml.bind.JAXBElement}{@code <}{@link dalveza.portfolio.service.asset.DeleteGalleryResponse
     * }{@code >}
     *
     */
    @XmlElementDecl(namespace = "http://portfolio.dalveza/service/asset", name = "deleteGalleryResponse")
    public JAXBElement<DeleteGalleryResponse> createDeleteGalleryResponse(DeleteGalleryResponse value) {
        // Global wrapper for DeleteGalleryResponse; the QName field and annotation must agree.
        return new JAXBElement<>(_DeleteGalleryResponse_QNAME, DeleteGalleryResponse.class, null, value);
    }

    /**
     * Create an instance of
     * {@link javax.xml.bind.JAXBElement}{@code <}{@link dalveza.portfolio.service.asset.GetIngestConfig
     * }{@code >}
     *
     */
    @XmlElementDecl(namespace = "http://portfolio.dalveza/service/asset", name = "getIngestConfig")
    public JAXBElement<GetIngestConfig> createGetIngestConfig(GetIngestConfig value) {
        // Wraps value as getIngestConfig in the service namespace.
        return new JAXBElement<>(_GetIngestConfig_QNAME, GetIngestConfig.class, null, value);
    }

    /**
     * Create an instance of
     * {@link javax.xml.bind.JAXBElement}{@code <}{@link dalveza.portfolio.service.asset.AddAssetsByPathResponse
     * }{@code >}
     *
     */
    @XmlElementDecl(namespace = "http://portfolio.dalveza/service/asset", name = "addAssetsByPathResponse")
    public JAXBElement<AddAssetsByPathResponse> createAddAssetsByPathResponse(AddAssetsByPathResponse value) {
        // Global-scope element for AddAssetsByPathResponse; a null value is reported as nil.
        return new JAXBElement<>(_AddAssetsByPathResponse_QNAME, AddAssetsByPathResponse.class, null, value);
    }

    /**
     * Create an instance of
     * {@link javax.xml.bind.JAXBElement}{@code <}{@link dalveza.portfolio.service.asset.CreateSubfolderResponse
     * }{@code >}
     *
     */
    @XmlElementDecl(namespace = "http://portfolio.dalveza/service/asset", name = "createSubfolderResponse")
    public JAXBElement<CreateSubfolderResponse> createCreateSubfolderResponse(CreateSubfolderResponse value) {
        // Wraps value as createSubfolderResponse with null scope.
        return new JAXBElement<>(_CreateSubfolderResponse_QNAME, CreateSubfolderResponse.class, null, value);
    }

    /**
     * Create an instance of
     * {@link javax.xml.bind.JAXBElement}{@code <}{@link dalveza.portfolio.service.asset.UpdateWatchFolder
     * }{@code >}
     *
     */
    @XmlElementDecl(namespace = "http://portfolio.dalveza/service/asset", name = "updateWatchFolder")
    public JAXBElement<UpdateWatchFolder> createUpdateWatchFolder(UpdateWatchFolder value) {
        // Global wrapper for UpdateWatchFolder; the value is used as given.
        return new JAXBElement<>(_UpdateWatchFolder_QNAME, UpdateWatchFolder.class, null, value);
    }

    /**
     * Create an instance of
     * {@link javax.xml.bind.JAXBElement}{@code <}{@link dalveza.portfolio.service.asset.ListDngJpegPreviewType
     * }{@code >}
     *
     */
    @XmlElementDecl(namespace = "http://portfolio.dalveza/service/asset", name = "listDngJpegPreviewType")
    public JAXBElement<ListDngJpegPreviewType> createListDngJpegPreviewType(ListDngJpegPreviewType value) {
        // Wraps value as listDngJpegPreviewType; the declared type is its own class.
        return new JAXBElement<>(_ListDngJpegPreviewType_QNAME, ListDngJpegPreviewType.class, null, value);
    }

    /**
     * Create an instance of
     * {@link javax.xml.bind.JAXBElement}{@code <}{@link dalveza.portfolio.service.asset.ListColorModeResponse
     * }{@code >}
     *
     */
    @XmlElementDecl(namespace = "http://portfolio.dalveza/service/asset", name = "listColorModeResponse")
    public JAXBElement<ListColorModeResponse> createListColorModeResponse(ListColorModeResponse value) {
        // Global-scope element for ListColorModeResponse; keep its QName field and annotation in
        // step.
        return new JAXBElement<>(_ListColorModeResponse_QNAME, ListColorModeResponse.class, null, value);
    }

    /**
     * Create an instance of
     * {@link javax.xml.bind.JAXBElement}{@code <}{@link dalveza.portfolio.service.asset.RemoveItemsFromGalleryResponse
     * }{@code >}
     *
     */
    @XmlElementDecl(namespace = "http://portfolio.dalveza/service/asset", name = "removeItemsFromGalleryResponse")
    public JAXBElement<RemoveItemsFromGalleryResponse> createRemoveItemsFromGalleryResponse(RemoveItemsFromGalleryResponse value) {
        // Wraps value as removeItemsFromGalleryResponse in the service namespace.
        return new JAXBElement<>(_RemoveItemsFromGalleryResponse_QNAME, RemoveItemsFromGalleryResponse.class, null, value);
    }

    /**
     * Create an instance of
     * {@link javax.xml.bind.JAXBElement}{@code <}{@link dalveza.portfolio.service.asset.CreateSubfolder
     * }{@code >}
     *
     */
    @XmlElementDecl(namespace = "http://portfolio.dalveza/service/asset", name = "createSubfolder")
    public JAXBElement<CreateSubfolder> createCreateSubfolder(CreateSubfolder value) {
        // Global wrapper for CreateSubfolder; a null value yields a nil element.
        return new JAXBElement<>(_CreateSubfolder_QNAME, CreateSubfolder.class, null, value);
    }

    /**
     * Create an instance of
     * {@link javax.xml.bind.JAXBElement}{@code <}{@link dalveza.portfolio.service.asset.ListTaskSettingsResponse
     * }{@code >}
     *
     */
    @XmlElementDecl(namespace = "http://portfolio.dalveza/service/asset", name = "listTaskSettingsResponse")
    public JAXBElement<ListTaskSettingsResponse> createListTaskSettingsResponse(ListTaskSettingsResponse value) {
        // Wraps value as listTaskSettingsResponse with global scope.
        return new JAXBElement<>(_ListTaskSettingsResponse_QNAME, ListTaskSettingsResponse.class, null, value);
    }

    /**
     * Create an instance of
     * {@link javax.xml.bind.JAXBElement}{@code <}{@link dalveza.portfolio.service.asset.GetErrorDetailsForJob
     * }{@code >}
     *
     */
    @XmlElementDecl(namespace = "http://portfolio.dalveza/service/asset", name = "getErrorDetailsForJob")
    public JAXBElement<GetErrorDetailsForJob> createGetErrorDetailsForJob(GetErrorDetailsForJob value) {
        // Global-scope element for GetErrorDetailsForJob; the value is taken as passed.
        return new JAXBElement<>(_GetErrorDetailsForJob_QNAME, GetErrorDetailsForJob.class, null, value);
    }

    /**
     * Create an instance of
     * {@link javax.xml.bind.JAXBElement}{@code <}{@link dalveza.portfolio.service.asset.GetUserPreferences
     * }{@code >}
     *
     */
    @XmlElementDecl(namespace = "http://portfolio.dalveza/service/asset", name = "getUserPreferences")
    public JAXBElement<GetUserPreferences> createGetUserPreferences(GetUserPreferences value) {
        // Wraps value as getUserPreferences; the declared class fixes the binding.
        return new JAXBElement<>(_GetUserPreferences_QNAME, GetUserPreferences.class, null, value);
    }

    /**
     * Create an instance of
     * {@link javax.xml.bind.JAXBElement}{@code <}{@link dalveza.portfolio.service.asset.DeleteTask
     * }{@code >}
     *
     */
    @XmlElementDecl(namespace = "http://portfolio.dalveza/service/asset", name = "deleteTask")
    public JAXBElement<DeleteTask> createDeleteTask(DeleteTask value) {
        // Global wrapper for DeleteTask; null scope mirrors the annotation.
        return new JAXBElement<>(_DeleteTask_QNAME, DeleteTask.class, null, value);
    }

    /**
     * Create an instance of
     * {@link javax.xml.bind.JAXBElement}{@code <}{@link dalveza.portfolio.service.asset.GetUserPreferencesResponse
     * }{@code >}
     *
     */
    @XmlElementDecl(namespace = "http://portfolio.dalveza/service/asset", name = "getUserPreferencesResponse")
    public JAXBElement<GetUserPreferencesResponse> createGetUserPreferencesResponse(GetUserPreferencesResponse value) {
        // Wraps value as getUserPreferencesResponse; a null value is reported as nil.
        return new JAXBElement<>(_GetUserPreferencesResponse_QNAME, GetUserPreferencesResponse.class, null, value);
    }

    /**
     * Create an instance of
     * {@link javax.xml.bind.JAXBElement}{@code <}{@link dalveza.portfolio.service.asset.PrimeAssetPreviewsResponse
     * }{@code >}
     *
     */
    @XmlElementDecl(namespace = "http://portfolio.dalveza/service/asset", name = "primeAssetPreviewsResponse")
    public JAXBElement<PrimeAssetPreviewsResponse> createPrimeAssetPreviewsResponse(PrimeAssetPreviewsResponse value) {
        // Global-scope element for PrimeAssetPreviewsResponse; it is the last element in the
        // service namespace.
        return new JAXBElement<>(_PrimeAssetPreviewsResponse_QNAME, PrimeAssetPreviewsResponse.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link byte[]}{@code >}
     *
     */
    @XmlElementDecl(namespace = "", name = "arg4", scope = UploadFile.class)
    public JAXBElement<byte[]> createUploadFileArg4(byte[] value) {
        // Unlike the null passed by every other wrapper, the scope argument here is
        // UploadFile.class, matching scope = UploadFile.class in the annotation. JAXB therefore
        // applies this declaration only to an arg4 element inside UploadFile. The declared type
        // byte[].class maps by JAXB's default to base64Binary content. A null array gives an
        // element that isNil reports as nil.
        return new JAXBElement<>(_UploadFileArg4_QNAME, byte[].class, UploadFile.class, ((byte[]) value));
    }
}
