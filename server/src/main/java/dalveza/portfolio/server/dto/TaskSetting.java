/*
 * Names the options a server task can carry and ties each constant to the token that identifies
 * it. A static map built once from all constants lets fromString turn an incoming token back into
 * its constant. shortToken gives the token without its "dam.task." prefix. TaskType uses these
 * constants to say which options each kind of task accepts.
 */
package dalveza.portfolio.server.dto;

import dalveza.portfolio.server.mediaprocessing.Parameter;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public enum TaskSetting implements Serializable
{
	// Scripting
	scriptName ("script-name"),
	propertyName ("property-name"),
	action ("action"),
	existingValue ("existing-value"),
	newValue ("new-value"),
	embed ("embed"),
	
	// General
	outputFileFormat ("dam.task.output-file-format"),
	colorMode ("dam.task.color-mode"),
	colors ("dam.task.colors"),
	retainTransparency ("dam.task.retain-transparency"),
	resolution ("dam.task.resolution"),
	resolutionUnits ("dam.task.resolution-unit"),
	resizeType ("dam.task.resize-type"),
	resizeHeight ("dam.task.resize-height"),
	resizeWidth ("dam.task.resize-width"),
	resizeUnits ("dam.task.resize-unit"),
	resizePercent ("dam.task.resize-percent"),
	compressionQuality ("dam.task.compression-quality"),
	compressionType ("dam.task.compression-type"),
	endian ("dam.task.endian"),
	
	// DNG
	dngJpegPreview ("dam.task.dng-jpeg-preview"),
	dngEmbedRawFile ("dam.task.dng-embed-raw"),
	dngCameraRawVersion ("dam.task.dng-camera-raw-version"),
	
	// Watermark
	watermark ("dam.task.watermark"),
	watermarkType ("dam.task.watermark-type"),
	watermarkPosition ("dam.task.watermark-position"),
	watermarkFont ("dam.task.watermark-font"),
	/**
	 * These three take their tokens from Parameter, so their text, and whether fromString finds
	 * them, depends on that enum.
	 */
	watermarkFontStyle (Parameter.WatermarkFontStyle.token()),
	watermarkFontSize ("dam.task.watermark-font-size"),
	watermarkTransparency (Parameter.WatermarkTransparency.token()),
	watermarkColor (Parameter.WatermarkColor.token()),
	processImageFilesOnly("processImageFilesOnly"),
	
	// Rename
	autoRename ("auto-rename"),
	frontRenameType ("front-rename-type"),
	frontRenameValue ("front-rename-value"),
	middleRenameType ("middle-rename-type"),
	middleRenameValue ("middle-rename-value"),
	endRenameType ("end-rename-type"),
	endRenameValue ("end-rename-value"),
	
	//SaveOnDisk
	destination ("destination"),
	destinationCatalog ("destinationCatalog"),
	addToCatalog ("add-to-catalog"),
	
	// Contact Sheet
	pageHeight ("page-height"),
	pageWidth ("page-width"),
	gridRows ("grid-rows"),
	gridColumns ("grid-columns"),
	header ("header"),
	footer ("footer"),
	fieldname ("fieldname"),
	
	//Import Export
	importFile ("importFile"),
	itemCount ("itemCount"),
	filename ("filename"),
	
	//General
	originalOnly("originalOnly"),
	
	//updatePath
	oldRoot ("old-root"),
	newRoot ("new-root");
	
	private static final Map<String, TaskSetting> nameToSetting = new HashMap<String, TaskSetting>();
	/**
	 * Enum constants are built before static initializers run, so values() is complete here. If
	 * two constants shared a token, the later one would overwrite the earlier in the map.
	 */
	static
	{
		for (TaskSetting s : values())
		{
			nameToSetting.put(s.token(), s);
		}
	}
	private String token;
	private static final String kPrefix = "dam.task.";
	TaskSetting (String token)
	{
		this.token = token;
	}
	public String token()
	{
		return token;
	}
	
	/**
	 * The prefix is stripped only at the start: "dam.task.color-mode" gives "color-mode", while
	 * "script-name" comes back unchanged.
	 */
	public String shortToken()
	{
		if (token.indexOf(kPrefix) == 0)
		{
			return token.substring(kPrefix.length());
		}
		return token;
	}
	
	/**
	 * Looks up by token, not constant name: "script-name" gives scriptName, but "scriptName", any
	 * unknown token or null gives null.
	 */
	public static TaskSetting fromString (String name)
	{
		return nameToSetting.get (name);
	}	
}
