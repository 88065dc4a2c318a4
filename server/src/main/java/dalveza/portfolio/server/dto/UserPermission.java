/*
 * Lists the permissions that can be granted to users, each tied to a "dam.permissions." token. A
 * static map from token to constant is filled once from values(). fromToken uses it to turn a
 * stored token back into its permission.
 */
package dalveza.portfolio.server.dto;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Describes a permission typically bestowed to users of this system.
 *
 */
public enum UserPermission implements Serializable
{
	canAdministerCatalog ("dam.permissions.can-administer-catalog"),
	addAsset ("dam.permissions.add-asset"),
	modifyAssetProperties ("dam.permissions.modify-asset-properties"),
	deleteAssetContents ("dam.permissions.delete-asset-contents"),
	modifyAssetContents ("dam.permissions.modify-asset-contents"),
	downloadPreviews ("dam.permissions.download-previews"),
	accessOriginals ("dam.permissions.access-originals"),
	saveOutputSetting ("dam.permissions.save-output-setting"),
	useCustomPresets ("dam.permissions.use-custom-presets"),
	deleteAssetFromCatalog ("dam.permissions.delete-asset-from-catalog"),
	canModifyFolderStructure ("dam.permissions.can-modify-folder-structure"),
	canMoveAssets ("dam.permissions.can-move-assets"),
	canEmbedMetadata ("dam.permissions.can-embed-metadata"),
	canImportMetadata ("dam.permissions.can-import-metadata"),
	canManagePublicGallery ("dam.permissions.can-manage-public-gallery"),
	createContactSheet ("dam.permissions.create-contact-sheet"),
	synchronizeAutoSyncFolder ("dam.permissions.synchronize-autosync-folder"),
	;

	private static Map<String, UserPermission> tokenToName = new HashMap<String, UserPermission>();
	/**
	 * Runs after every constant exists, so each token is in the map before any fromToken call.
	 */
	static
	{
		for (UserPermission p : values())
		{
			tokenToName.put (p.token(), p);
		}
	}
	private String token;
	UserPermission (String token)
	{
		this.token = token;
	}
	public String token()
	{
		return token;
	}
	/**
	 * Skips the lookup for null and returns null for null or unknown tokens. Matching is exact and
	 * by token: "dam.permissions.add-asset" gives addAsset, while "addAsset" gives null.
	 */
	public static UserPermission fromToken (String token)
	{
		UserPermission perm = null;
		if (null != token)
		{
			perm = tokenToName.get(token);
		}
		return perm;
	}
}
