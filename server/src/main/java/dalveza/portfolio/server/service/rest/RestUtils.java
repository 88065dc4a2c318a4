/*
 * Helpers shared by the REST resources: streaming the result of a derivative job back to the
 * client, building task options, converting Jettison arrays, naming NetPublish report files and
 * reading fields from Jackson nodes. For derivatives, the method object is run through
 * InvocableMethodWrapper. Then either the job id is returned for async calls, or the produced file
 * is streamed and afterwards deleted. Site-name lookup uses a map owned by the caller as a cache
 * in front of SiteManager.
 */
package dalveza.portfolio.server.service.rest;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import dalveza.portfolio.server.dto.FaultCode;
import dalveza.portfolio.server.dto.NetPublishSite;
import dalveza.portfolio.server.dto.TaskSetting;
import dalveza.portfolio.server.implementation.GetAssetDerivatives;
import dalveza.portfolio.server.implementation.ImplementationUtils;
import dalveza.portfolio.server.netpublish.SiteManager;
import dalveza.portfolio.server.service.rest.v1.InvocableMethodWrapper;
import dalveza.portfolio.server.service.rest.v1.RestFault;
import dalveza.portfolio.server.service.rest.v1.mappers.IdentityMapper;
import dalveza.portfolio.util.DamEspException;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipInputStream;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.StreamingOutput;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

public class RestUtils {

	/**
	 * Async requests get the job id back as plain text. Otherwise the result file is treated as a
	 * zip. A single entry is unpacked and sent as an octet stream under its own name; any other
	 * entry count sends the whole file as archive.zip. A DamEspException while counting entries
	 * becomes a RestFault with the same fault code and message.
	 */
	public static Response invokeGetAssetDerivativesAndReturnResponse(GetAssetDerivatives method) {

		GetAssetDerivatives.Response derivativeResponse =
				(new InvocableMethodWrapper<GetAssetDerivatives.Response>()).execute(method, new IdentityMapper<GetAssetDerivatives.Response>());

		Response response = null;

		if (method.async) {
			response = Response.ok(derivativeResponse.jobId).type("text/plain").build();
		} else {
			final File f = derivativeResponse.file;

			// If this is a zip with just one entry, pull it out for better client
			// handling.
			int numberOfEntriesInArchive = 0;
			StringBuffer firstFilename = new StringBuffer();
			String contentType;
			try {
				// firstFilename is passed as a mutable buffer and read back as the entry name when
				// the count is 1. For example, one entry gives count 1 and
				// application/octet-stream, while three entries give archive.zip and
				// application/zip.
				numberOfEntriesInArchive = ImplementationUtils.numberOfFilesInArchive(f, firstFilename);
				contentType = (numberOfEntriesInArchive == 1) ? "application/octet-stream" : "application/zip";
            } catch (DamEspException dee) {
            	throw new RestFault(dee.getFaultCode(), dee.getMessage());
            }
			// These are copied into final locals so the anonymous StreamingOutput below can
			// capture them.
			final String mimeType = contentType;
			final String filename = (numberOfEntriesInArchive == 1) ? firstFilename.toString() : "archive.zip";
			final int finalNumberOfEntriesInArchive = numberOfEntriesInArchive;

			// write runs later, when the container sends the body, not when this method returns,
			// so the file must still exist until then.
			StreamingOutput stream = new StreamingOutput() {
				@Override
				public void write(OutputStream os) throws IOException,
						WebApplicationException {
					OutputStream out;
					try {
						// If we have a plain file or an archive with just one entry,
						// get the first entry for writing our response
						out = new BufferedOutputStream(os);
						try {
							if (finalNumberOfEntriesInArchive == 1) {
								ZipInputStream zis = new ZipInputStream (new BufferedInputStream(new FileInputStream(f)));
								try {
									// Just get the first entry and write the stream
									zis.getNextEntry();
									// A 128 KiB copy buffer; read returns -1 at the end of the
									// first entry, so only that entry's bytes are sent.
									byte[] buf = new byte[131072];
									int bytesRead = -1;
									while ((bytesRead = zis.read(buf)) >= 0) {
										os.write(buf, 0, bytesRead);
									}
								} finally {
									if (zis != null) {
										zis.close();
									}
								}
							} else {
								Files.copy(f.toPath(), out);
								out.flush();
							}
						} finally {
							if (out != null) {
								out.close();
							}
						}
					} finally {
						// Placed in the outermost finally, so the result file is deleted whether
						// streaming completed or threw.
						f.delete();
					}
				}
			};

			// The attachment Content-Disposition header makes clients save the body under the
			// chosen filename instead of displaying it.
			response = Response
					.ok(stream)
					.type(mimeType)
					.header("Content-Transfer-Encoding", "binary")
					.header("Content-Disposition",
							"attachment; filename=\"" + filename + "\"")
					.build();
		}
		return response;
	}

	/**
	 * Builds a task option object with TaskSetting.originalOnly's string form as its key, set to
	 * true. The catch only maps the checked JSONException that put declares into a RestFault.
	 */
	public static JSONObject getOriginalOnlyOptions() {
		JSONObject result = new JSONObject();
		try {
			result.put(TaskSetting.originalOnly.toString(), true);
		} catch (JSONException e) {
			throw new RestFault(FaultCode.UnexpectedError, "huh? couldn't set original-only option??");
		}

		return result;
	}

	/**
	 * Null input yields null rather than an empty list, so callers can tell an absent array from
	 * an empty one. Entries are read with optString, which does not throw for non-string values.
	 */
	public static List<String> jsonArrayOfStringsToList(JSONArray a) {
		List<String> result = null;
		if (a != null) {
			result = new ArrayList<String>();
			for (int i = 0; i < a.length(); i++) {
				String name = a.optString(i);
				if (name != null) {
					result.add(name);
				}
			}
		}
		return result;
	}


	/**
	 * The timestamp prefix has minute precision, so two reports of the same kind made in the same
	 * minute get the same name.
	 */
	public static String getNetPublishDownloadFrequencyReportFilename() {
		String filename = getReportFilenameDateFragment();
		filename += "_NetPublish_Download_Report.tsv";
		return filename;
	}

	public static String getNetPublishUsageReportFilename() {
		String filename = getReportFilenameDateFragment();
		filename += "_NetPublish_Usage_Report.tsv";
		return filename;
	}

	/**
	 * A new formatter is created on each call because SimpleDateFormat is not thread-safe; it uses
	 * the server's default time zone.
	 */
	private static String getReportFilenameDateFragment() {
		Date now = new Date();
		String fragment = new SimpleDateFormat("yyyy.MM.dd.HH.mm").format(now);
		return fragment;
	}

	/**
	 * Returns null only when the key is absent. Jackson's asText gives the text "null" for a JSON
	 * null and an empty string for objects or arrays.
	 */
	public static String getTextValueForNodeKey(ObjectNode objectNode, String key) {
		JsonNode n = objectNode.get(key);
		return (n == null) ? null : n.asText();
	}

	/**
	 * Resolves site_id to a site name and fills siteIdToName along the way, so repeated ids cost
	 * one SiteManager lookup. Returns null when the node has no site_id or no site has that id.
	 * Unknown ids are not cached, so they are looked up again on each call.
	 */
	public static String getSiteName(ObjectNode n, Map<String,String> siteIdToName) throws DamEspException {
        String siteName = null;
        String siteId = getTextValueForNodeKey(n, "site_id");
        if (siteId != null) {
            siteName = siteIdToName.get(siteId);
            if (siteName == null) {
                NetPublishSite site = SiteManager.instance().getSiteById(siteId);
                if (site != null) {
                    siteName = site.getSiteName();
                    siteIdToName.put(siteId, siteName);
                } else {
            		siteName = null;
                }
            }
        }
		return siteName;
	}



}
