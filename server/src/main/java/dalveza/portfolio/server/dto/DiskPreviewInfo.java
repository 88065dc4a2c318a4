/*
 * Carries disk-preview settings and audio/video preview settings as one serializable object. The
 * settings are the enable flag, folder path, maximum dimension and JPEG compression for disk
 * previews, plus the enable flag, maximum resolution and optional duration limit for audio/video
 * previews. It is a plain value holder: every field is read and written only through its own
 * getter and setter, and no setting depends on another or on call order.
 */
package dalveza.portfolio.server.dto;

import java.io.Serializable;

public class DiskPreviewInfo implements Serializable {

	private static final long serialVersionUID = 7549641042209704740L;

	/**
	 * The three boolean flags start false, the int settings start at 0 and the path starts null,
	 * so a fresh instance reports every preview feature as off.
	 */
	private boolean diskPreviewsEnabled = false;
	private String diskPreviewPath;
	private int maxDimension;
	private int jpegCompression;

	private boolean audioVideoPreviewsEnabled = false;
	private int maxVideoResolution;
	private boolean limitVideoDurationEnabled = false;
	private int maxVideoDuration;

	public boolean isDiskPreviewsEnabled()
	{
		return diskPreviewsEnabled;
	}

	public void setDiskPreviewsEnabled(boolean diskPreviewsEnabled_)
	{
		diskPreviewsEnabled = diskPreviewsEnabled_;
	}

	public String getDiskPreviewPath()
	{
		return diskPreviewPath;
	}

	public void setDiskPreviewPath(String diskPreviewPath_)
	{
		diskPreviewPath = diskPreviewPath_;
	}

	public int getMaxDimension()
	{
		return maxDimension;
	}

	/**
	 * Setters store the value exactly as given, with no range check, so zero or negative
	 * dimensions, compression levels, resolutions or durations are kept unless callers reject them
	 * first.
	 */
	public void setMaxDimension(int maxDimension_)
	{
		maxDimension = maxDimension_;
	}

	public int getJpegCompression()
	{
		return jpegCompression;
	}

	public void setJpegCompression(int jpegCompression_)
	{
		jpegCompression = jpegCompression_;
	}

	public boolean isAudioVideoPreviewsEnabled()
	{
		return audioVideoPreviewsEnabled;
	}

	public void setAudioVideoPreviewsEnabled(boolean audioVideoPreviewsEnabled_)
	{
		audioVideoPreviewsEnabled = audioVideoPreviewsEnabled_;
	}

	public int getMaxVideoResolution()
	{
		return maxVideoResolution;
	}

	public void setMaxVideoResolution(int maxVideoResolution_)
	{
		maxVideoResolution = maxVideoResolution_;
	}

	public boolean isLimitVideoDurationEnabled()
	{
		return limitVideoDurationEnabled;
	}

	public void setLimitVideoDurationEnabled(boolean limitVideoDurationEnabled_)
	{
		limitVideoDurationEnabled = limitVideoDurationEnabled_;
	}

	public int getMaxVideoDuration()
	{
		return maxVideoDuration;
	}

	public void setMaxVideoDuration(int maxVideoDuration_)
	{
		maxVideoDuration = maxVideoDuration_;
	}
}
