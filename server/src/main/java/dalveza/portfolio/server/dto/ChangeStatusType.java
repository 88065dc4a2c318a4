package dalveza.portfolio.server.dto;

import java.io.Serializable;

/**
 * Lists change categories, each with a string token returned by token(). The constants up to
 * fieldDefsModified have hyphenated lower-case tokens. The last four use their own camel-case
 * names as tokens.
 */
public enum ChangeStatusType implements Serializable {
	
	itemsAdded("items-added"),
	itemsDeleted("items-deleted"),
	itemsModified("items-modified"),
	galleriesAdded("galleries-added"),
	galleriesDeleted("galleries-deleted"),
	galleriesModified("galleries-modified"),
	rootfoldersAdded("rootfolders-added"),
	rootfoldersDeleted("rootfolders-deleted"),
	rootfoldersModified("rootfolders-modified"),
	rootfolderStructure("rootfolder-structure"),
	permissionsModified("permissions-modified"),
	fieldDefsModified("field-defs-modified"),
	catalogingOptionsModified("catalogingOptionsModified"),
	pathExclusionsModified("pathExclusionsModified"),
	metadataMappingsModified("metadataMappingsModified"),
	diskPreviewInfoModified("diskPreviewInfoModified"),
	;
	
	String token;

	ChangeStatusType(String token) {
		this.token = token;
	}
	
	public String token() {
		return this.token;
	}
}
