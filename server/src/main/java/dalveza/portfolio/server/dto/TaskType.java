/*
 * Lists the kinds of task the server runs, each with a token and the set of TaskSetting options it
 * accepts. The constructor copies the given array into a set for each constant. A static token map
 * supports fromString, and isValidSettings lets callers check an option against a task kind.
 */
package dalveza.portfolio.server.dto;

import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public enum TaskType implements Serializable
{
	runScript ("run-script", new TaskSetting[] {
			TaskSetting.scriptName
	}),
	convert ("convert", new TaskSetting[] {
			TaskSetting.outputFileFormat,
			TaskSetting.colorMode,
			TaskSetting.resolution,
			TaskSetting.resizeType,
			TaskSetting.resizeHeight,
			TaskSetting.resizeWidth,
			TaskSetting.resizePercent,
			TaskSetting.resizeUnits,
			TaskSetting.resolutionUnits,
			TaskSetting.compressionQuality,
			TaskSetting.compressionType,
			TaskSetting.endian,
			TaskSetting.dngJpegPreview,
			TaskSetting.dngEmbedRawFile,
			TaskSetting.dngCameraRawVersion,
			TaskSetting.watermarkType,
			TaskSetting.watermark,
			TaskSetting.watermarkPosition,
			TaskSetting.watermarkFont,
			TaskSetting.watermarkFontSize
	}),	
	rename ("rename", new TaskSetting[] {
			TaskSetting.frontRenameType,
			TaskSetting.frontRenameValue,
			TaskSetting.middleRenameType,
			TaskSetting.middleRenameValue,
			TaskSetting.endRenameType,
			TaskSetting.endRenameValue,		
			TaskSetting.autoRename
	}),
	saveOnDisk ("save-on-disk", new TaskSetting[] {
			TaskSetting.destination,
			TaskSetting.addToCatalog
	}),
	/**
	 * A null list gives an empty set, so download and regenerateThumbnail accept no settings, the
	 * same as exportData with its empty array.
	 */
	download ("download", null),
	regenerateThumbnail ("regenerate-thumbnail", null),	
	updateAssetProperties ("update-asset-properties", new TaskSetting[] {
			TaskSetting.propertyName,
			TaskSetting.action,
			TaskSetting.existingValue,
			TaskSetting.newValue,
			TaskSetting.embed
	}),
	moveAssets ("move-assets", new TaskSetting[] {
			TaskSetting.destination,
			TaskSetting.destinationCatalog
	}),
	copyAssets ("copy-assets", new TaskSetting[] {
			TaskSetting.destination,
			TaskSetting.destinationCatalog	
	}),
	contactSheet ("contact-sheet", new TaskSetting[] {
			TaskSetting.pageHeight,
			TaskSetting.pageWidth,
			TaskSetting.gridRows,
			TaskSetting.gridColumns,
			TaskSetting.header,
			TaskSetting.footer,
			TaskSetting.fieldname
	}),
	/**
	 * These tokens are camelCase ("importData", "updatePath"), unlike the hyphenated ones above,
	 * and fromString needs them exactly as written.
	 */
	importData ("importData", new TaskSetting[] {
			TaskSetting.importFile
	}),
	updatePath ("updatePath", new TaskSetting[] {
			TaskSetting.oldRoot,
			TaskSetting.newRoot
	}),
	exportData ("exportData", new TaskSetting[] {
	}),
	;
		
	
	private static final Map<String, TaskType> nameToType = new HashMap<String, TaskType>();
	static
	{
		for (TaskType t : values())
		{
			nameToType.put(t.token(), t);
		}
	}
	private String token;
	/**
	 * Filled only by the constructor; a setting listed twice is stored once.
	 */
	private Set<TaskSetting> validSettings = new HashSet<TaskSetting>();
	TaskType (String name, TaskSetting[] validSettings)
	{
		token = name;
		if (null != validSettings)
		{
			for (TaskSetting s : validSettings)
			{
				this.validSettings.add(s);
			}
		}
	}
	public String token()
	{
		return token;
	}
	/**
	 * Builds a new array on each call, so changing it leaves the type unchanged; the order follows
	 * the HashSet, not the declaration list.
	 */
	public TaskSetting[] getValidSettings()
	{
		return validSettings.toArray(new TaskSetting[0]);
	}
	/**
	 * Checks only this type's own list: convert accepts resizeWidth but rejects colors and
	 * watermarkColor, which are absent from its array.
	 */
	public boolean isValidSettings (TaskSetting setting)
	{
		return validSettings.contains(setting);
	}
	
	/**
	 * Gives null for null or unknown tokens.
	 */
	public static TaskType fromString (String name)
	{
		return nameToType.get(name);
	}
}
