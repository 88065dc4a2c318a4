/*
 * Sends media-processing work to a media engine over HTTP and reads the results back. Single-file
 * requests are built in memory as multipart/form-data bodies by writeParameter and
 * writeBeginningOfFileContents. FormDataRequester subclasses then write that body, plus any file
 * or in-memory media, and parse the engine's reply of name, length and bytes into a
 * MediaProcessingResponse. sendRequest sends InDesign files through handleInDesign, which asks for
 * the document's XMP, decodes the embedded thumbnail JPEG and processes that image in place of the
 * document. sendRequestInner takes an engine from MediaEngineManager, releases it in a finally
 * block, and fills empty derivatives with file-type icons, while processBatch uses a separate
 * three-step exchange: create a batch, upload each file, fetch the result.
 */
package dalveza.portfolio.server.mediaprocessing;

import dalveza.esp.deployment.Manifest;
import dalveza.esp.util.Base64;
import dalveza.portfolio.domain.MediaTypes;
import dalveza.portfolio.preferences.PortfolioPreferencesInitializer;
import dalveza.portfolio.server.dto.MediaEngine;
import dalveza.portfolio.server.manager.MediaEngineManager;
import dalveza.portfolio.util.HttpURLConnectionWrapper;
import dalveza.portfolio.util.NativeAgent;
import dalveza.portfolio.util.PortfolioLog;
import dalveza.portfolio.util.PortfolioPath;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class MediaProcessor
{
	/**
	 * Hardware figures reported by a media engine; the values 2 and 2000 stay only until
	 * handleInput overwrites them from the engine's JSON reply.
	 */
	public static class HardwareInformation
	{
		public int numberOfHardwareThreads = 2;
		public int clockSpeedInMegaHertz = 2000;
	}

	/**
	 * Sends a form request with action=getHardwareInformation and parses the reply into hi; no
	 * file or media is passed, so the body is just the form field and the closing delimiter.
	 */
	private static class HardwareInformationRequester extends FormDataRequester
	{
		public HardwareInformation hi = new HardwareInformation();

		public HardwareInformationRequester(String host, byte[] requestContents, String boundary) throws Exception
		{
			super(getMediaProcessorConnection(host, boundary), requestContents, null, null, boundary);
		}

		@Override
		protected void handleInput() throws Exception
		{
			try
			{
				// Reply layout: a first line that is read and ignored, a line giving the decimal
				// byte length of the JSON, then exactly that many bytes of UTF-8 JSON;
				// readIntoMemory throws if fewer arrive, and Integer.valueOf throws
				// NumberFormatException on a non-numeric length.
				try (InputStream is = conn.getInputStream()) {
					MediaProcessor.readLine(is);
					int length = Integer.valueOf(MediaProcessor.readLine(is));
					byte[] bytes = MediaProcessor.readIntoMemory(is, length);
					JSONObject json = new JSONObject(new String(bytes, "UTF-8"));
					hi.numberOfHardwareThreads = json.getInt("number of hardware threads");
					hi.clockSpeedInMegaHertz = json.getInt("clock speed");
				}
			}
			catch(JSONException e)
			{
				PortfolioLog.error("error parsing json while retrieving hardware information from media engine", e);
				// Rethrown after logging, so the caller gets the exception rather than a
				// HardwareInformation holding the default figures.
				throw e;
			}
		}
	}

	/**
	 * The form body holds the single action field and is addressed to the engine's address:port;
	 * requester.hi holds the engine's figures only after sendHttpRequest has returned.
	 */
	public static HardwareInformation getHardwareInformation(MediaEngine me) throws Exception
	{
		String boundary = createNewBoundaryMarker();
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		writeParameter(baos, boundary, "action", "getHardwareInformation");
		HardwareInformationRequester requester = new HardwareInformationRequester(me.getAddress() + ":" + me.getPort(), baos.toByteArray(), boundary);
		requester.sendHttpRequest();
		return requester.hi;
	}

	/**
	 * Asks the engine on localhost at kDefaultMediaEnginePort to initialize with a plain GET on
	 * the processor URL plus "initializeForServerStartup"; any status of 400 or more becomes an
	 * exception, and the response body is not read.
	 */
	public static void initializeForServerStartup() throws Exception
	{
		String host = "localhost:" + kDefaultMediaEnginePort;
		String url = MediaProcessor.getMediaProcessorUrl(host) + "initializeForServerStartup";
		HttpURLConnection conn = (HttpURLConnection)new URL(url).openConnection();
		conn.setRequestMethod("GET");
		conn.connect();
		if (conn.getResponseCode() >= 400)
			throw new Exception("Unable to initialize builtin media engine. Response code " + conn.getResponseCode());
	}

	/**
	 * Writes the part delimiter "\r\n--" plus boundary with no trailing line break; callers follow
	 * it with the CRLF that starts a part's headers, or with "--" to close the body. With a
	 * 36-character boundary this is 40 bytes.
	 */
	private static void writeBoundary(OutputStream os, String boundary) throws IOException
	{
		byte[] tmp = ("\r\n--" + boundary).getBytes("UTF-8");
		os.write(tmp);
	}

	/**
	 * Each parameter becomes one part: delimiter, a Content-Disposition header naming the field, a
	 * blank line, then the UTF-8 value. No CRLF follows the value because the next delimiter
	 * begins with one.
	 */
	private static void writeParameter(OutputStream os, String boundary, String name, String value) throws IOException
	{
		byte[] tmp = null;

		writeBoundary(os, boundary);
		tmp = ("\r\nContent-Disposition: form-data; name=\"" + name + "\"\r\n\r\n").getBytes("UTF-8");
		os.write(tmp, 0, tmp.length);
		tmp = value.getBytes("UTF-8");
		os.write(tmp, 0, tmp.length);
	}

	/**
	 * The marker is "----" followed by the 32 hex digits of a random UUID with its hyphens
	 * removed, 36 characters in all; a new one is made for each request so it is unlikely to occur
	 * inside the content.
	 */
	private static String createNewBoundaryMarker()
	{
		return "----" + UUID.randomUUID().toString().replace("-", "");
	}

	/**
	 * Base for POST requests whose body is a prebuilt form prefix (data), optionally followed by a
	 * file's bytes or in-memory media, then the closing delimiter; subclasses read the reply in
	 * handleInput.
	 */
	private abstract static class FormDataRequester extends HttpURLConnectionWrapper
	{
		/**
		 * Form fields already encoded with the boundary; when a file or media follows, data must
		 * end with a part header such as the one written by writeBeginningOfFileContents.
		 */
		private byte[] data;
		private File file;
		private byte[] mediaContent;
		private String boundary;

		public FormDataRequester(HttpURLConnection conn, byte[] data, File file, byte[] mediaContent, String boundary)
		{
			super(conn);
			this.data = data;
			this.file = file;
			this.mediaContent = mediaContent;
			this.boundary = boundary;
		}

		@Override
		protected void handleOutput() throws IOException
		{
			// Content-Length must equal what is written below: data, then the content, then the
			// closing "\r\n--" plus boundary (4 plus boundary length) and "--" (2). Example: 500
			// bytes of data, a 36-character boundary and a 1000-byte file give 500 + 40 + 1000 + 2
			// = 1542.
			long contentLength = data.length + 4 + boundary.length();
			// The file takes precedence over mediaContent, as in the write branches below; its
			// length is taken before streaming, so the file must not change size while it is sent.
			if (file != null)
			{
				contentLength += file.length() + 2L;
			}
			else if (mediaContent != null)
			{
				contentLength += (long)(mediaContent.length + 2);
			}
			else
			{
				contentLength += 2L;
			}
			conn.setRequestProperty("Content-Length", String.valueOf(contentLength));

			OutputStream os = conn.getOutputStream();
			os.write(data);
			if (file != null)
			{
				// stream the file contents after the form fields
				InputStream assetData = new FileInputStream(file);
				try
				{
					// Copies in 128 KiB chunks until read reports end of file; the finally block
					// closes the file even if a write fails.
					byte[] buf = new byte[131072];
					while (true)
					{
						int nread = assetData.read(buf);
						if (nread <= 0)
						{
							break;
						}
						os.write(buf, 0, nread);
					}
				}
				finally
				{
					assetData.close();
				}
			}
			else if (mediaContent != null)
			{
				os.write(mediaContent);
			}
			// The closing delimiter "\r\n--boundary--" ends the multipart body.
			MediaProcessor.writeBoundary(os, boundary);
			os.write("--".getBytes("UTF-8"));
			os.flush();
		}
	}

	public static MediaProcessingResponse sendRequest(MediaProcessingRequest request) throws Exception
	{
		// InDesign documents and templates are handled separately: their embedded jpeg preview is
		// extracted from the xmp and processed in their place.
		String ext = new PortfolioPath(request.path).getExtension().toLowerCase();
		// Lowercasing makes the match case-insensitive, so a file ending in .INDD is also treated
		// as InDesign.
		if (!ext.equals("indd") && !ext.equals("indt"))
		{
			return sendRequestInner(request, null);
		}
		else
		{
			return handleInDesign(request);
		}
	}

	/**
	 * Takes an engine, processes the request by path or by in-memory content (withFileUpload is
	 * false here, so nothing is uploaded from disk), then puts icons in place of missing
	 * derivatives. The finally block releases the engine on success and failure alike; exceptions
	 * are logged and rethrown.
	 */
	private static MediaProcessingResponse sendRequestInner(MediaProcessingRequest mprequest, String forceFiletype) throws Exception
	{
		MediaProcessingResponse response = null;
		MediaEngine me = null;
		
		// Derivative components which are still empty after processing get the icon associated with the
		// file type instead.

		try
		{
			MediaEngineManager mm = new MediaEngineManager();
			me = mm.getAvailableMediaEngine("", true);

			// A request that carries only mediaContent may have no path, so no PortfolioPath is
			// built for it.
			response = processFile(mprequest, mprequest.path == null ? null : new PortfolioPath(mprequest.path), me, false);
			for (String componentName : mprequest.components.keySet())
			{
				MediaProcessingRequest.Component comp = mprequest.components.get(componentName);
				// check first to see if the Destination exists. If so, don't do icon extraction
				String dest = comp.getParameterStringValue(Parameter.Destination);
				PortfolioLog.debug("sendRequestInner processing component " + componentName + ", of type " + comp.getType().toString());
				
				// Only derivatives without an existing destination file are checked; a derivative
				// whose Destination file exists gets no icon even when the response holds no bytes
				// for it.
				if (comp.getType() == MediaProcessingRequest.eComponentType.Derivative && (dest == null || dest.length() == 0 || !new File(dest).exists()))
				{
					MediaProcessingResponse.Component responseComp = response.getComponent(componentName);
					if	(	responseComp == null
						||	responseComp.content == null
						||	responseComp.content.length == 0
						)
					{
						// no bytes were created so attempt to retrieve the icon image
						PortfolioLog.debug("sendRequestInner setting icon for component " + componentName);
						byte[] icon = IconManager.getIconForFile(mprequest.path);
						if (icon == null || icon.length == 0)
						{
							// Leaves the whole loop, not just this component: once no icon is
							// available for the file, no later derivative is checked either.
							break;
						}
						// Flags the response with setIconOnly(true), then stores the icon bytes
						// under the component's own name.
						response.setIconOnly(true);
						response.addComponent(componentName, icon);
					}
					else
					{
						PortfolioLog.debug("sendRequestInner found derivative in response content with length " + responseComp.content.length);
					}
				}
			}
		}
		catch (Exception e)
		{
			PortfolioLog.error("error processing file " + mprequest.path, e);
			throw e;
		}
		finally
		{
			MediaEngineManager.releaseMediaEngine(new MediaEngineManager(), me);
		}
		return response;
	}

	/**
	 * Processes an InDesign document. Requests that modify metadata, or that have no components, are sent
	 * to the media engine directly. Otherwise the xmp of the document is extracted, the embedded jpeg
	 * preview is decoded from it and the derivative and general information components are generated from
	 * that jpeg; the document's xmp is added to the result.
	 * 
	 * @param req
	 * @return
	 * @throws Exception
	 */
	private static MediaProcessingResponse handleInDesign(MediaProcessingRequest req) throws Exception
	{
		// With no components there is nothing to extract, so the request goes straight to the
		// engine.
		if(req.components.size() == 0)
		{
			return sendRequestInner(req, "");
		}
		
		// metadata modifications are applied to the document itself
		boolean isModifyingMetadata = false;
		// A single ModifyMetadata component is enough to send the whole request to the engine
		// unchanged, against the InDesign file itself.
		for (String key : req.components.keySet()) 
		{
			MediaProcessingRequest.Component component = req.components.get(key);
			if(component.getType().equals(MediaProcessingRequest.eComponentType.ModifyMetadata)) 
			{
				isModifyingMetadata = true;
				break;
			}
		}

		if(isModifyingMetadata)
		{
			return sendRequestInner(req, "");
		}

		// request the xmp of the document
		String kXmpCompName = "xmp";
		MediaProcessingResponse resp = null;
		// A fresh request for the same path with one Metadata component, named "xmp", asking for
		// XMP; none of the caller's components are sent in this first pass.
		MediaProcessingRequest inddReq = new MediaProcessingRequest(req.path);
		MediaProcessingRequest.Component comp = new MediaProcessingRequest.Component(MediaProcessingRequest.eComponentType.Metadata);
		inddReq.addComponent(kXmpCompName, comp);
		comp.setParameter(Parameter.MetadataType, MediaProcessingRequest.eMetadataType.XMP);

		resp = sendRequestInner(inddReq, "jpeg");
		// An error or a missing xmp component returns this first response as it is, so the caller
		// gets the result of the XMP request rather than of its own components.
		if(resp.getErrorCode() != 0)
		{
			return resp;
		}
		MediaProcessingResponse.Component respcomp = resp.getComponent(kXmpCompName);
		if(respcomp == null)
		{
			return resp;
		}
		String xmp = respcomp.text;
		String xmpCompName = "";

		long dataSize = 0;
		byte[] imageData = null;
		// getJpegImageData catches its own decoding failures, but the calls before its try block
		// are not covered; this catch also absorbs, for example, the NullPointerException raised
		// when the component has no text.
		try
		{
			imageData = getJpegImageData(xmp);
		}
		catch(Exception e)
		{
			// fall through to return
		}
		// Without an embedded thumbnail the XMP response is returned, so derivatives and general
		// information are missing from the result.
		if(imageData == null)
		{
			return resp;
		}
		// The decoded thumbnail becomes an in-memory request typed jpg, which processFile sends as
		// file content instead of a path.
		MediaProcessingRequest req2 = new MediaProcessingRequest(imageData, "jpg");
		// remember the name of the requested xmp component, pass derivative and general information components on
		for (String key : req.components.keySet())
		{
			MediaProcessingRequest.Component reqComp = req.components.get(key);
			if(reqComp.getType() == MediaProcessingRequest.eComponentType.Metadata)
			{
				Object metadataType = reqComp.getParameterValue(Parameter.MetadataType);
				if(MediaProcessingRequest.eMetadataType.XMP.equals(metadataType))
				{
					xmpCompName = key;
				}
			}
			else if(	reqComp.getType() == MediaProcessingRequest.eComponentType.Derivative 
					||	reqComp.getType() == MediaProcessingRequest.eComponentType.GeneralInformation
					)
			{
				req2.addComponent(key, reqComp);
			}
		}
		MediaProcessingResponse resp2 = sendRequestInner(req2, "");
		if(resp2.getErrorCode() != 0)
		{
			return resp2;
		}

		// Combines data from both passes: derivatives and general info come from the thumbnail,
		// the XMP text from the document. If several XMP components were requested, only the last
		// key seen gets the text.
		resp2.addComponent(xmpCompName, xmp);
		return resp2;
	}

	// decodes the base64 thumbnail image embedded in the xmp; returns null if there is none
	private static byte[] getJpegImageData(String xmp)
	{
		// The tags below must be built from whatever prefixes this document binds to the XMP basic
		// and image namespaces; if a prefix is not found, string concatenation inserts "null" and
		// the searches that use it find nothing.
		String kXmpNsAbbr = getNamespaceAbbreviation("http://ns.adobe.com/xap/1.0/", xmp);
		String kImageNsAbbr = getNamespaceAbbreviation("http://ns.adobe.com/xap/1.0/g/img/", xmp);

		String kThumbStart = "<" + kXmpNsAbbr + ":Thumbnails>";
		String kFormatStart = "<" + kImageNsAbbr + ":format>";
		String kFormatEnd = "</" + kImageNsAbbr + ":format>";
		String kImageStart = "<" + kImageNsAbbr + ":image>";
		String kImageStart2 = kImageNsAbbr + ":image=";
		String kImageEnd = "</" + kImageNsAbbr + ":image>";

		// The standard base64 alphabet; a character's index in it is its 6-bit value.
		String kBase64Table = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";

		int result = 0;
		long imgType = 0;
		byte[] imgData = null;
		long imgSize = 0;

		try
		{
			// Searching starts at the Thumbnails element when present, otherwise at the start of
			// the text; the first image element or attribute after that point is used.
			int thumbStart = xmp.indexOf(kThumbStart);
			if (thumbStart == -1)
			{
				thumbStart = 0;
			}

			int formatStart = xmp.indexOf(kFormatStart, thumbStart);
			int formatEnd = -1;
			if (formatStart != -1)
			{
				// format is found
				formatStart += kFormatStart.length();
				// move up ptr if whitespace is preceding
				while (formatStart < xmp.length())
				{
					char c = xmp.charAt(formatStart);
					if ((c != ' ') && (c != '\t'))
					{
						break;
					}
					formatStart++;
				}

				// found the start of the format string, now move backwards from kFormatEnd
				// to strip whitespace out.
				formatEnd = xmp.indexOf(kFormatEnd, formatStart);
				if (formatEnd != -1)
				{
					while (formatEnd > 0)
					{
						char c = xmp.charAt(formatEnd - 1);
						if ((c != ' ') && (c != '\t'))
						{
							break;
						}
						formatEnd--;
					}
				}
			}

			// now get the image
			int imageEnd = -1;
			// Element form: the value lies between <prefix:image> and </prefix:image>.
			int imageStart = xmp.indexOf(kImageStart, thumbStart);
			if (imageStart != -1)
			{
				// image is found according to start and end elements
				imageStart += kImageStart.length();
				imageEnd = xmp.indexOf(kImageEnd, imageStart);
			}
			else
			{
				// try to find the image attribute. The character following the '=' is the one
				// terminating the value.
				imageStart = xmp.indexOf(kImageStart2, thumbStart);
				if (imageStart != -1)
				{
					imageStart += kImageStart2.length();
					// Example: for prefix:image='QUJD' the delimiter is the single quote and
					// imageStart then points at Q, so values in single or double quotes are both
					// found.
					char searchChar = xmp.charAt(imageStart);
					imageStart++;
					imageEnd = xmp.indexOf(searchChar, imageStart);
				}
			}

			if ((imageStart != -1) && (imageEnd != -1))
			{
				// have images. decode Base64.

				// copy from imageStart to imageEnd to base64 decoder, ignoring
				// entity references and any characters that are not base64.
				// then decode the base64 to the binary image data
				int imgPtr = 0;
				// Upper bound on the output: every 4 base64 characters carry 3 bytes, and skipped
				// characters only lower the real count. Example: 8 characters allocate 6 bytes;
				// the array is trimmed to imgPtr at the end.
				int imgDataSize = 3 * (imageEnd - imageStart) / 4;
				imgData = new byte[imgDataSize];

				int bits = 0;
				int data = 0;
				boolean escape = false;
				while (imageStart < imageEnd)
				{
					char c = xmp.charAt(imageStart);
					imageStart++;
					// Characters from '&' through ';' form an XML entity reference, such as an
					// encoded line break, and are skipped along with both delimiters.
					if (c == '&')
					{
						escape = true;
						continue;
					}
					if (c == ';')
					{
						escape = false;
						continue;
					}
					if (escape)
					{
						continue;
					}

					// Characters outside the alphabet, including whitespace and '=' padding, add
					// no bits.
					int p = kBase64Table.indexOf(c);
					if (p == -1)
					{
						continue;
					}

					// Bits build up in data; once 8 or more are held, the top 8 are written and
					// cleared with XOR, leaving fewer than 8. Example: 'T' (19) then 'W' (22) give
					// data = 19*64+22 = 1238 with 12 bits; n = 1238 >> 4 = 77 is written, data
					// becomes 1238 ^ 1232 = 6 and 4 bits remain.
					data = (data << 6) + p;
					bits += 6;
					if (bits >= 8)
					{
						int n = data >> (bits - 8);
						imgData[imgPtr] = (byte)n;
						imgPtr++;
						data ^= (n << (bits - 8));
						bits -= 8;
					}
				}

				// Keeps only the bytes actually decoded; fewer than 8 leftover bits at the end are
				// dropped.
				imgData = Arrays.copyOf(imgData, imgPtr);
			}
			else
			{
				// A missing start or end marker throws here and is caught below, so the caller
				// gets null.
				throw new Exception("imageStart is " + imageStart + ", imageEnd is " + imageEnd);
			}
		}
		catch (Exception e)
		{
			return null;
		}

		return imgData;
	}

	private static String getNamespaceAbbreviation(String ns, String xmp)
	{
		String result = null;

		int pos = 0;
		while (true)
		{
			char c;

			// Requiring a quote right after the match rejects places where ns only begins a longer
			// URI; the XMP basic URI also begins the image namespace URI, but there it is followed
			// by 'g'.
			pos = xmp.indexOf(ns, pos);
			if (pos == -1)
			{
				break;
			}
			pos += ns.length();
			c = xmp.charAt(pos);
			if ((c == '\'') || (c == '"'))
			{
				break;
			}
		}

		if (pos != -1)
		{
			// scan backwards for = and :
			pos -= ns.length();
			final int kSearchLength = 50;
			int startPos = 0;

			if (pos > kSearchLength)
			{
				startPos = pos - kSearchLength;
			}

			int equalsPos = -1;
			// Scanning backward, equalsPos records each '=' seen; the first ':' found after one
			// ends the scan, and the text between them is the prefix.
			for (int i = pos; ; i--)
			{
				char c = xmp.charAt(i);
				if (c == '=')
				{
					equalsPos = i;
				}
				else if ((equalsPos != -1) && (c == ':'))
				{
					result = xmp.substring(i + 1, equalsPos);
					break;
				}
				if (i == startPos)
				{
					break;
				}
			}
		}

		return result;
	}

	private static String[] testComponents = {
			"<comp name=\"thumbnail\" type=\"derivative\" format=\"JPEG\" max-dimension-x=\"256\" max-dimension-y=\"256\" colorspace=\"RGB\"/>",
			"<comp name=\"thumbnail2\" type=\"derivative\" format=\"JPEG\" max-dimension-x=\"128\" max-dimension-y=\"128\" colorspace=\"RGB\"/>",
			"<comp name=\"preview\" type=\"derivative\" format=\"JPEG\" max-dimension-x=\"2000\" max-dimension-y=\"2000\" colorspace=\"RGB\"/>", 
			"<comp name=\"general info\" type=\"info\"/>",
	};

	/**
	 * Caps the buffer readIntoOutputStream allocates at 1 MiB, however large the component.
	 */
	private final static int kMaxBufferSize = 1048576;

	/**
	 * Reads exactly length bytes into a new array, looping because a single read may return fewer;
	 * an early end of stream throws "bad message". A length of 0 returns an empty array without
	 * reading.
	 */
	private static byte[] readIntoMemory(InputStream is, int length) throws IOException
	{
		byte[] buf = new byte[length];
		int totalBytesRead = 0;
		while (totalBytesRead < length)
		{
			int bytesRead = is.read(buf, totalBytesRead, length - totalBytesRead);
			if (bytesRead > 0)
			{
				totalBytesRead += bytesRead;
			}
			else
			{
				break;
			}
		}
		if (totalBytesRead != length)
		{
			throw new IOException("bad message");
		}
		return buf;
	}

	/**
	 * The file at path is created or truncated and closed even when reading fails, so a short
	 * stream can leave a partial file.
	 */
	private static void readIntoFile(InputStream is, long length, String path) throws IOException
	{
		try (OutputStream out = new FileOutputStream(path)) {
			readIntoOutputStream(is, length, out);
		}
	}	
	
	/**
	 * Copies exactly inputLength bytes, or discards them when out is null. Example: 3 MiB plus 10
	 * bytes is read as three 1 MiB chunks and a final 10-byte chunk, so nothing past the component
	 * is consumed and the next record stays in the stream.
	 */
	private static void readIntoOutputStream (InputStream is, long inputLength, OutputStream out) throws IOException
	{
		int kBufSize = (inputLength < kMaxBufferSize) ? (int)inputLength : kMaxBufferSize;
		byte[] buf = new byte[kBufSize];
		long bytesToRead = inputLength;
				
		while (bytesToRead > 0)
		{
			int chunkSize = (bytesToRead > kBufSize) ? kBufSize : (int)bytesToRead;
			int bytesRead = is.read(buf, 0, chunkSize);
			
			if (bytesRead > 0)
			{
				bytesToRead -= bytesRead;
				
				if (out != null)
					out.write(buf, 0, bytesRead);
			}
			else 
				break;
		}
	
		// A shortfall caused by end of stream throws instead of leaving a partial component.
		if (bytesToRead != 0)
		{
			throw new IOException("bad message");
		}	
	}

	
	private static void readAndDiscard(InputStream is, long length) throws IOException
	{
		readIntoOutputStream(is, length, null);
	}
	
	// reads a line terminated by '\n' or the end of the stream, ignoring '\r'
	public static String readLine(InputStream in) throws IOException
	{
		// Each byte becomes one char, so only single-byte text is read correctly; a zero byte ends
		// the line just as end of stream does.
		StringBuffer sb = new StringBuffer();
		while (true)
		{
			int b = in.read();
			if (b > 0)
			{
				char c = (char)b;
				if (c == '\r') continue;
				if (c == '\n') return sb.toString();
				sb.append(c);
			}
			else
			{
				return sb.toString();
			}
		}
	}

	// disconnects the request after a time limit unless it is disabled first; requests for video or audio
	// derivatives are not limited
	private static class TimeLimitEnforcer implements Runnable, AutoCloseable
	{
		/**
		 * Cleared by the reader once input arrives, or false from the start for audio and video;
		 * the watchdog thread checks it.
		 */
		private boolean enabled;
		private HttpURLConnection conn;

		/**
		 * True when any Derivative component's DerivativeFormat is a video or audio extension
		 * according to MediaTypes; other component types are ignored.
		 */
		private boolean containsVideoClip(MediaProcessingRequest request)
		{
			boolean result = false;
			for (Map.Entry<String, MediaProcessingRequest.Component> entry : request.components.entrySet())
			{
				MediaProcessingRequest.Component comp = entry.getValue();
				if (comp.getType() != MediaProcessingRequest.eComponentType.Derivative)
				{
					continue;
				}
				String format = comp.getParameterStringValue(Parameter.DerivativeFormat);
				if (MediaTypes.isVideoExtension(format) || MediaTypes.isAudioExtension(format))
				{
					result = true;
					break;
				}
			}
			return result;
		}

		public synchronized boolean isEnabled()
		{
			return enabled;
		}

		public synchronized void setEnabled(boolean value)
		{
			enabled = value;
		}

		@Override
		public void run()
		{
			// Sleeps in 1-second steps for up to kTimeLimit (300000 ms, so at most 300 steps) and
			// stops early once enabled is cleared; the connection is disconnected only if still
			// enabled afterwards.
			int timeRemaining = kTimeLimit;
			int kWaitIncrement = 1000;
			try
			{
				for (; timeRemaining > 0 && enabled; timeRemaining -= kWaitIncrement)
				{
					Thread.sleep(kWaitIncrement);
				}
				if (isEnabled())
				{
					PortfolioLog.warn("Time limit reached, interrupting media processing thread.");
					conn.disconnect();
				}
			}
			catch (Exception e)
			{
			}
		}

		/**
		 * Disabling on close stops the watchdog from disconnecting once the try-with-resources
		 * block ends; the thread itself finishes its current sleep.
		 */
		@Override
		public void close()
		{
			setEnabled(false);
		}

		private static int kTimeLimit = 300000;

		/**
		 * The thread starts in the constructor, so the timer runs from the moment the enforcer is
		 * created, which FileProcessor does before asking for the input stream.
		 */
		public TimeLimitEnforcer(MediaProcessingRequest request, HttpURLConnection conn)
		{
			enabled = !containsVideoClip(request);
			this.conn = conn;
			new Thread(this).start();
		}
	}

	/**
	 * Sends a processFile form request and reads the engine's reply, one record per component,
	 * into mpresponse.
	 */
	private static class FileProcessor extends FormDataRequester
	{
		private MediaProcessingRequest mprequest;
		private MediaProcessingResponse mpresponse;
		
		public FileProcessor(String host, String boundary, byte[] data, File file, MediaProcessingRequest mprequest, MediaProcessingResponse mpresponse) throws Exception
		{
			super(getMediaProcessorConnection(host, boundary), data, file, mprequest.mediaContent, boundary);
			this.mprequest = mprequest;
			this.mpresponse = mpresponse;
		}

		@Override
		protected void handleInput() throws IOException
		{
			// The enforcer limits how long getInputStream may wait; closing it at the end of the
			// block disables it.
			try(TimeLimitEnforcer timeLimitEnforcer = new TimeLimitEnforcer(mprequest, conn))
			{
				try(InputStream is = conn.getInputStream()) 
				{
					// input is arriving, so the time limit no longer applies
					timeLimitEnforcer.setEnabled(false);

					// The reply is a sequence of records: a component name line, a decimal length
					// line, then that many raw bytes. At most one record per requested component
					// is read; an empty name line or a length that cannot be parsed ends the
					// reply.
					for (int i=0; i<mprequest.components.size(); i++)
					{
						String componentName = MediaProcessor.readLine(is);
						if (componentName.isEmpty()) break;
						long componentLength = 0;
						{
							String sLength = MediaProcessor.readLine(is);
							try
							{
								componentLength = Long.valueOf(sLength);
							}
							catch (Exception ex)
							{
								PortfolioLog.error("unable to parse component length (" + sLength + ")", ex);
								break;
							}
						}
						// A length of 0 or less adds nothing to the response for that name.
						if (componentLength > 0)
						{
							MediaProcessingRequest.Component requestComponent = mprequest.components.get(componentName);
							if	(requestComponent == null)
							{
								PortfolioLog.error("unrecognized component '" + componentName + "' returned by media processor");
								// The bytes of an unknown component must still be consumed so the
								// next name line is read from the right position.
								MediaProcessor.readAndDiscard(is, componentLength);
							}
							else
							{
								// With ClientDestinationPath the bytes go straight to that file
								// and the response gets a File instead of bytes.
								String destinationPath = requestComponent.getParameterStringValue(Parameter.ClientDestinationPath);
								if (destinationPath != null)
								{
									MediaProcessor.readIntoFile(is, componentLength, destinationPath);
									mpresponse.addComponent(componentName, new File(destinationPath));
								}
								else
								{
		
									// Byte arrays are indexed by int, so a component over
									// Integer.MAX_VALUE bytes is discarded and left out of the
									// response.
									if (componentLength > Integer.MAX_VALUE)
									{
										PortfolioLog.error("returned component size for '" + componentName + "' is too big to read into memory.");
										MediaProcessor.readAndDiscard(is, componentLength);
										continue;
									}
									byte[] buf = MediaProcessor.readIntoMemory(is, (int)componentLength);
			
									// Derivatives stay raw bytes; every other type, such as
									// metadata or general info, is decoded as UTF-8 text.
									if (requestComponent.getType() == MediaProcessingRequest.eComponentType.Derivative)
									{
										mpresponse.addComponent(componentName, buf);
									}
									else if (buf != null)
									{
										mpresponse.addComponent(componentName, new String(buf, "UTF-8"));
									}
								}
							}
						}
					}
				}
			}
		}
	}
	
	/**
	 * Writes the filename field, then opens the Filedata part with its headers and blank line; the
	 * body writer appends the content right after, so this must come last in the form prefix.
	 */
	private static void writeBeginningOfFileContents(String filename, String boundary, OutputStream out) throws IOException
	{
		writeParameter(out, boundary, "filename", filename);
		
		byte[] tmp = ("\r\n--" + boundary).getBytes("UTF-8");
		out.write(tmp, 0, tmp.length);
		tmp = ("\r\nContent-Disposition: form-data; name=\"Filedata\"; filename=\"" + filename + "\"").getBytes("UTF-8");
		out.write(tmp, 0, tmp.length);

		tmp = ("\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8");
		out.write(tmp, 0, tmp.length);
	}

	/**
	 * Three exchanges on one engine: a PUT on "batch" returns JSON with an id, each file is PUT to
	 * batch/id/<encoded name>, and a GET on batch/id with the base64 of jsonInput as query string
	 * streams the result into destination. A status of 400 or more on the create or upload steps
	 * throws; the engine is released in finally.
	 */
	public static void processBatch(List<File> files, String jsonInput, OutputStream destination) throws Exception {
		MediaEngineManager mm = new MediaEngineManager();
		MediaEngine me = mm.getAvailableMediaEngine("", true);
		try {
		String host = me.getAddress() + ":" + me.getPort();
		
		String baseUrl = getMediaProcessorUrl(host);
		HttpURLConnection conn = (HttpURLConnection)new URL(baseUrl + "batch").openConnection();
		conn.setRequestMethod("PUT");
		conn.setRequestProperty("Accept-Types", "text/*");
	    conn.connect();
	    if (conn.getResponseCode() >= 400) {
	    	throw new Exception(conn.getResponseCode() + ": " + conn.getResponseMessage());
	    }
		JSONObject json = new JSONObject(readContentAsString(conn));
		String batchId = json.getString("id");
	    conn.disconnect();
	    
	    String kBatchURL = baseUrl + "batch" + "/" + batchId;
	    for (File f : files) {
		    conn = (HttpURLConnection)new URL(kBatchURL + "/" + URLEncoder.encode(f.getName(), "UTF-8")).openConnection();
		    conn.setRequestMethod("PUT");
		    // Each upload is labelled image/jpeg whatever the file; fixed-length streaming sends
		    // f.length() bytes without buffering the whole file.
		    conn.setRequestProperty("Content-Type", "image/jpeg");
		    conn.setDoOutput(true);
		    conn.setFixedLengthStreamingMode(f.length());
		    conn.connect();
		    try (OutputStream out = conn.getOutputStream()) {
				writeFileToOutputStream(f, out);
				out.flush();
			}
		    if (conn.getResponseCode() >= 400) {
		    	throw new Exception(conn.getResponseCode() + ": " + conn.getResponseMessage());
		    }
	    }
	    
	    // No status check follows this GET; HttpURLConnection.getInputStream throws an IOException
	    // for error statuses itself.
	    conn = (HttpURLConnection)new URL(kBatchURL + "?" + Base64.encodeBytes(jsonInput.getBytes("UTF-8"))).openConnection();
	    conn.setRequestMethod("GET");
	    conn.connect();
	    try (InputStream in = conn.getInputStream()) {
	    	// getContentLengthLong returns -1 when the length is unknown, and the copy then runs
	    	// to end of stream.
	    	long resultLength = conn.getContentLengthLong();
	    	writeInputStreamToOutputStream(in, resultLength, destination);
	    }
		}
		finally
		{
			MediaEngineManager.releaseMediaEngine(new MediaEngineManager(), me);
		}
	}
	
	private static String readContentAsString(HttpURLConnection conn) throws IOException {
		try (ByteArrayOutputStream baos = new ByteArrayOutputStream()) {
			readContent(conn, baos);
			return new String(baos.toByteArray(), "UTF-8");
		}
	}
	
	private static void readContent(HttpURLConnection conn, OutputStream os) throws IOException {
		int length = conn.getContentLength();
		try (InputStream is = conn.getInputStream()) {
			writeInputStreamToOutputStream(is, length, os);
		}
	}
	
	/**
	 * Copies until end of stream or until the count reaches inputStreamLength; 0 copies nothing
	 * and -1 never matches, so the whole stream is copied. Unlike readIntoOutputStream, a short
	 * stream is not an error.
	 */
	private static void writeInputStreamToOutputStream(InputStream in, long inputStreamLength, OutputStream destination) throws IOException {
		if (inputStreamLength == 0) return;
		
		byte[] buffer = new byte[32 * 1024];
		long totalBytesRead = 0;
		for (;;) {
			int nBytes = in.read(buffer);
			if (nBytes <= 0) break;
			totalBytesRead += nBytes;
			destination.write(buffer, 0, nBytes);
			if (totalBytesRead == inputStreamLength) break;
		}
	}
	
	private static void writeFileToOutputStream(File f, OutputStream out) throws IOException {
		byte[] buffer = new byte[32 * 1024];
	    try (InputStream is = new FileInputStream(f)) {
	    	for (;;) {
	    		int nBytes = is.read(buffer);
	    		if (nBytes <= 0) break;
	    		out.write(buffer, 0, nBytes);
	    	}

	    }
	}

	/**
	 * Port of the engine on localhost used by initializeForServerStartup and the test runners.
	 */
	public static int kDefaultMediaEnginePort = 40372;

	/**
	 * The trailing slash lets callers append "batch" or "initializeForServerStartup" to the same
	 * base that the form POSTs use.
	 */
	private static String getMediaProcessorUrl(String host)
	{
		return "http://" + host + "/portfolio-media-processor/MediaProcessor/";
	}
	
	/**
	 * POST with output enabled; Content-Length is set later in handleOutput, and Connection: close
	 * keeps the connection from being reused after the reply.
	 */
	private static HttpURLConnection getMediaProcessorConnection(String host, String boundary) throws Exception
	{
		URL url = new URL(getMediaProcessorUrl(host));
		HttpURLConnection conn = (HttpURLConnection)url.openConnection();
		conn.setDoOutput(true);
		conn.setRequestMethod("POST");
		conn.setRequestProperty("Content-Type", "multipart/form-data; charset=utf-8; boundary=" + boundary);
		conn.setRequestProperty("Connection", "close");
		conn.setRequestProperty("Accept-Types", "text/*");
		return conn;
	}

	/**
	 * Form fields are action, server-home and the request's components as XML, followed by one of
	 * three content modes: upload of the resolved file, in-memory media named "tmp." plus
	 * streamType, or a path parameter for the engine to open itself. FileProcessor fills the
	 * response as it reads the reply.
	 */
	public static MediaProcessingResponse processFile(MediaProcessingRequest mprequest, PortfolioPath filePath, MediaEngine me, boolean withFileUpload) throws Exception
	{
		String boundary = createNewBoundaryMarker();
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		writeParameter(baos, boundary, "action", "processFile");
		writeParameter(baos, boundary, "server-home", Manifest.getServerHome().getAbsolutePath());

		writeParameter(baos, boundary, "components", mprequest.toXml());
		if (withFileUpload)
		{
			writeBeginningOfFileContents(filePath.getName(), boundary, baos);
		}
		else if(mprequest.mediaContent != null) {
			String filename = "tmp." + mprequest.streamType;
			writeBeginningOfFileContents(filename, boundary, baos);
		}
		else
		{
			writeParameter(baos, boundary, "path", filePath.toString());
		}

		MediaProcessingResponse response = new MediaProcessingResponse();
		String host = me.getAddress() + ":" + me.getPort();

		File fileToUpload = null;
		// Only the upload mode passes a File; otherwise FormDataRequester writes mediaContent when
		// present, matching the part header chosen above.
		if (withFileUpload)
		{
			fileToUpload = new File(NativeAgent.resolvePath(filePath.toString()));
		}

		FileProcessor fp = new FileProcessor(host, boundary, baos.toByteArray(), fileToUpload, mprequest, response);
		
		fp.sendHttpRequest();
		return response;
	}
	
	/**
	 * Prints the hardware figures of the engine on localhost at the default port.
	 */
	private static void runGetHardwareInformation() throws Exception
	{
		MediaEngine me = new MediaEngine();
		me.setAddress("localhost");
		me.setPort(kDefaultMediaEnginePort);
		HardwareInformation hi = getHardwareInformation(me);
		System.out.println(hi.numberOfHardwareThreads);
		System.out.println(hi.clockSpeedInMegaHertz);
	}

	/**
	 * Builds a test request: a 256-pixel JPEG thumbnail, a preview (MP4 when the extension can be
	 * transcoded, else JPEG; 4000 pixels for stills, 1280 pixels and a duration of 180 for video),
	 * general info, and XMP, EXIF and movie metadata; it sends the request to the local engine and
	 * prints the results.
	 */
	private static void runProcessFile(String path, boolean streamContents) throws Exception
	{
		final int kTestThumbnailSize = 256, kTestPreviewSize = 4000;
		final int kTestVideoSize = 1280;
		final int kTestVideoDuration = 180;
		
		MediaProcessingRequest request = new MediaProcessingRequest(path);
		MediaProcessingRequest.Component rcomp = null; 

		rcomp = new MediaProcessingRequest.Component(MediaProcessingRequest.eComponentType.Derivative);
		request.addComponent("thumbnail", rcomp);
		rcomp.setParameter(Parameter.DerivativeFormat, "JPEG");
		rcomp.setParameter(Parameter.Colorspace, "RGB");
		rcomp.setParameter(Parameter.MaxDimensionX, String.valueOf(kTestThumbnailSize));
		rcomp.setParameter(Parameter.MaxDimensionY, String.valueOf(kTestThumbnailSize));

		rcomp = new MediaProcessingRequest.Component(MediaProcessingRequest.eComponentType.Derivative);
		request.addComponent("preview", rcomp);
		final String ext = new PortfolioPath(path).getExtension().toLowerCase();
		
		if (MediaTypes.isExtensionSupportedForTranscode(ext))
				rcomp.setParameter(Parameter.DerivativeFormat, "MP4");
		else
			rcomp.setParameter(Parameter.DerivativeFormat, "JPEG");
		
		rcomp.setParameter(Parameter.Colorspace, "RGB");
		rcomp.setParameter(Parameter.MaxDimensionX, String.valueOf(kTestPreviewSize));
		rcomp.setParameter(Parameter.MaxDimensionY, String.valueOf(kTestPreviewSize));
		rcomp.setParameter(Parameter.MaxVideoDimensionX, String.valueOf(kTestVideoSize));
		rcomp.setParameter(Parameter.MaxVideoDimensionY, String.valueOf(kTestVideoSize));
		rcomp.setParameter(Parameter.MaxDuration, String.valueOf(kTestVideoDuration));

		rcomp = new MediaProcessingRequest.Component(MediaProcessingRequest.eComponentType.GeneralInformation);
		request.addComponent("general info", rcomp);

		rcomp = new MediaProcessingRequest.Component(MediaProcessingRequest.eComponentType.Metadata);
		request.addComponent("xmp", rcomp);
		rcomp.setParameter(Parameter.MetadataType, MediaProcessingRequest.eMetadataType.XMP);

		rcomp = new MediaProcessingRequest.Component(MediaProcessingRequest.eComponentType.Metadata);
		request.addComponent("exif", rcomp);
		rcomp.setParameter(Parameter.MetadataType, MediaProcessingRequest.eMetadataType.EXIF);
		
		rcomp = new MediaProcessingRequest.Component(MediaProcessingRequest.eComponentType.Metadata);
		request.addComponent("movie-metadata", rcomp);
		rcomp.setParameter(Parameter.MetadataType, MediaProcessingRequest.eMetadataType.Movie);

		MediaEngine me = new MediaEngine();
		me.setAddress("localhost");
		me.setPort(kDefaultMediaEnginePort);
		MediaProcessingResponse response = null;
		
		response = processFile(request, new PortfolioPath(request.path), me, streamContents);
		
		MediaProcessingResponse.Component thumbnail = response.getComponent("thumbnail");
		System.out.println("thumbnail length: " + thumbnail.content.length);

		MediaProcessingResponse.Component preview = response.getComponent("preview");
		System.out.println("preview length: " + preview.content.length);

		MediaProcessingResponse.Component info = response.getComponent("general info");
		System.out.println("general info: " + info.text);
		
		MediaProcessingResponse.Component xmp = response.getComponent("xmp");
		if (xmp != null)
			System.out.println("xmp: " + xmp.text);

		MediaProcessingResponse.Component exif = response.getComponent("exif");
		if (exif != null)
			System.out.println("exif: " + exif.text);

		MediaProcessingResponse.Component movie = response.getComponent("movie-metadata");
		if (movie != null)
			System.out.println("movie:" + movie.text);	
		
	}
	
	/**
	 * Initializes preferences, then runs runProcessFile on a fixed local file with upload of the
	 * file contents enabled.
	 */
	public static void main(String[] args) throws Exception
	{
		PortfolioPreferencesInitializer.init();
		
		boolean streamContent = true;

		runProcessFile("/Users/testuser/Documents/Original.tif", streamContent);
		
	}
}
