/*
 * Streams one catalog asset's video over HTTP and supports the Range header. invoke checks the
 * session and parameters. It then picks either the disk preview file or the original file named by
 * the asset's Path field. processRequest asks StreamVideo to split the movie into DataBlobs,
 * starting at the requested time. innerProcessRequest adds up the blob sizes and parses the Range
 * header against that total. It then chooses a 200, a single-range 206, a multipart 206 or a 416,
 * and returns a StreamingOutput that writes the bytes only when the container asks for the entity.
 * That StreamingOutput owns the blobs and closes them in its finally block.
 */
package dalveza.portfolio.server.implementation;

import dalveza.portfolio.server.dto.Asset;
import dalveza.portfolio.server.dto.DiskPreviewInfo;
import dalveza.portfolio.server.dto.SourceImage;
import dalveza.portfolio.server.ejb.AssetFacadeIF;
import dalveza.portfolio.server.service.ServiceUtils;
import dalveza.portfolio.server.service.rest.v1.RestFault;
import dalveza.portfolio.util.ByteRange;
import dalveza.portfolio.util.DamEspException;
import dalveza.portfolio.util.DataBlob;
import dalveza.portfolio.util.Invocable;
import dalveza.portfolio.util.PortfolioLog;
import dalveza.portfolio.util.PreviewUtils;
import dalveza.portfolio.util.StreamVideo;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.rmi.RemoteException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.StreamingOutput;

/**
 * Holds one request's raw string parameters. All parsing and checking is left to invoke, so the
 * constructor cannot fail on bad input.
 */
public class GetVideo implements Invocable<Response>
{
    private String sessionId;
    private String catalogId;
    private String assetId;
    /**
     * Name of the SourceImage to stream from. It is parsed by SourceImage.fromString in invoke,
     * and null or an unknown name falls back to the preview.
     */
    private String source;
    /**
     * Start time as text, parsed as a double. Null means 0.0, and the value is passed on to
     * StreamVideo.getMovieAsBlobs.
     */
    private String start;
    /**
     * Raw HTTP Range header value, or null when the whole file is wanted.
     */
    private String rangeHeader;

    /**
     * Content type for a whole-file reply, for a single-range reply, and for each part of a
     * multipart reply.
     */
    private static final String kContentType = "video/mp4";

    public GetVideo(String session, String catalogId, String assetId, String source, String start, String rangeHeader)
    {
        sessionId = session;
        this.catalogId = catalogId;
        this.assetId = assetId;
        this.source = source;
        this.start = start;
        this.rangeHeader = rangeHeader;
    }

    /**
     * Returns a Response in every handled case instead of throwing. DamEspException faults are
     * mapped through RestFault.faultCodeToHttpStatus, and a RemoteException from the facade
     * becomes 500.
     */
    public Response invoke() throws DamEspException
    {
        long id = 0;
        double startTime = 0;

        try {
            ImplementationUtils.checkNullOrEmptyParameter(sessionId, "sessionId");
            ImplementationUtils.checkSessionId(sessionId, catalogId);
            ImplementationUtils.checkNullOrEmptyParameter(catalogId, "catalogId");
            ImplementationUtils.checkNullOrEmptyParameter(assetId, "assetId");
            // Turns the asset id text into the numeric record id, which is used by both the
            // preview lookup and the asset fetch.
            id = ImplementationUtils.checkLongParameter(assetId, "assetId");
            // A start value that is present but not a number raises a DamEspException and is
            // answered by the catch below, like the other parameter faults.
            startTime = null != start ? ImplementationUtils.checkDoubleParameter(start, "start") : 0.0;
        }
        catch (DamEspException e)
        {
            // Parameter faults are answered with the mapped status only and are not logged, unlike
            // the catch further down.
            return Response.status(RestFault.faultCodeToHttpStatus(e.getFaultCode())).build();
        }

        SourceImage src = SourceImage.fromString(source);
        // default to the preview so the app doesn't need to specify a source
        if (null == src) {
            src = SourceImage.preview;
        }
        
        try 
        {
            AssetFacadeIF assetFacade = ServiceUtils.getAssetFacade();
            File sourceFile;
            // The preview file lives in the catalog's disk preview folder. If disk previews are
            // not enabled, the request is refused with 403.
            if (SourceImage.preview == src) {
            	DiskPreviewInfo dpi = assetFacade.getDiskPreviewInfo(catalogId);
                if (!dpi.isDiskPreviewsEnabled()) {
                	PortfolioLog.debug("Disk previews are not enableb so this operation is forbidden.");
                	return Response.status(Response.Status.FORBIDDEN).build();
                }        	
            	// The configured preview path goes through resolvePath before the preview file for
            	// this record id is found in it.
            	String previewFolderPath = ImplementationUtils.resolvePath(dpi.getDiskPreviewPath());
                sourceFile = PreviewUtils.getVideoPreviewFileForRid(id, previewFolderPath);
            }
            else {
                // Only the Path field is requested, because nothing else from the asset is used.
                Set<String> fieldNames = new HashSet<String>();
                fieldNames.add("Path");
    
                Asset asset = ImplementationUtils.getAssetById(catalogId, id, fieldNames);
                String path = asset.getSingleValueForName("Path");
                path = ImplementationUtils.resolvePath(path);
                sourceFile = new File(path);
            }
            
            // Failures while building the blobs are handled inside processRequest. DamEspException
            // and RemoteException from the lookups above reach the catches below.
            return processRequest(sourceFile, startTime, rangeHeader);
        }
        catch (DamEspException e)
        {
            PortfolioLog.debug(e);
            return Response.status(RestFault.faultCodeToHttpStatus(e.getFaultCode())).build();
        }
        catch (RemoteException e)
        {
            PortfolioLog.error(e);
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).build();
        }
    }

    /**
     * Any exception type thrown while producing the blobs becomes a 500 here, so it never
     * propagates out of invoke.
     */
    private Response processRequest(File sourceFile, double startTime, String rangeHeader)
    {
        List<DataBlob> blobs = null;
        try {
            blobs = StreamVideo.getMovieAsBlobs(sourceFile.getAbsolutePath(), startTime);
        }
        catch (final Exception e)
        {
            PortfolioLog.error("Unable to produce streamable video", e);
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).build();
        }
        return innerProcessRequest(blobs);
    }

    private Response innerProcessRequest(final List<DataBlob> blobs)
    {
        // Random boundary string that separates the parts of a multipart reply.
        final String partSeparator = UUID.randomUUID().toString();
        // Total byte size of all blobs. The Range header is checked against it, and it is shown as
        // the total in Content-Range. For blobs of 1000 and 500 bytes it is 1500.
        long contentLength = 0;
        for (DataBlob blob : blobs) {
            contentLength += blob.byteSize();
        }

        ByteRange[] ranges = null;
        if (null != rangeHeader) {
            try {
                ranges = ByteRange.parseRangeHeader(rangeHeader, contentLength);
            }
            catch (Exception e) {
                // An unparseable range header is ignored and all the content is returned.
                PortfolioLog.error("invalid range header [" + rangeHeader + "], returning all content");
                ranges = null;
            }
        }

        Response.ResponseBuilder builder;
        // One range gives a 206 with a Content-Range such as bytes 0-499/1500. Several ranges give
        // a multipart/byteranges body in which each part carries its own headers. A zero-length
        // array means no range fit and yields 416.
        if (null != ranges) {
            builder = Response.status(206);
            if (1 == ranges.length) {
                builder.type(kContentType);
                builder.header("Accept-Ranges", "bytes");
                builder.header("Content-Range", "bytes " + ranges[0].first() + "-" + ranges[0].last() + "/" +
                               ranges[0].total());
            }
            else if (1 < ranges.length) {
                builder.type("multipart/byteranges; boundary=" + partSeparator);
            }
            else  {
                // ranges parsed to zero length array; return 416 Requested Range Not Satisfiable
                return Response.status(416).build(); 
            }
        }
        else {
            // Reached with no Range header or an unparsable one: the full content is sent with
            // 200, and the reply still advertises that byte ranges are accepted.
            builder = Response.status(Response.Status.OK);
            builder.type(kContentType);
            builder.header("Accept-Ranges", "bytes");
        }

        // Final copy so the anonymous StreamingOutput can capture the chosen ranges.
        final ByteRange[] byteRanges = ranges;

        final StreamingOutput stream = new StreamingOutput()
        {

            @Override
            public void write(OutputStream os) throws IOException, WebApplicationException
            {
                // Try-with-resources closes the buffered stream, and closing a
                // BufferedOutputStream also closes the container's stream os.
                try (final BufferedOutputStream out = new BufferedOutputStream(os)) {
                    if (null == byteRanges) {
                        for (DataBlob blob : blobs) {
                            blob.write(out);
                        }
                    }
                    else if (byteRanges.length == 1) {
                        writeByteRange(byteRanges[0], blobs, out);
                    }
                    else if (byteRanges.length > 1) {
                        // Each part is its boundary and headers followed by that range's bytes.
                        // The closing boundary with trailing dashes follows the last part.
                        for (ByteRange range : byteRanges) {
                            String headers = makePartHeaders(range, partSeparator);
                            out.write(headers.getBytes("UTF-8"));
                            writeByteRange(range, blobs, out);
                        }
                        out.write(("--" + partSeparator + "--").getBytes("UTF-8"));
                    }
                    out.flush();
                } // end try-with-resources
                catch (final IOException e) {
                    String msg = "IOException returning video content in innerProcessRequest: ";

                    // A client abort is recognised by exception class name and logged only at
                    // debug level. Every IOException is rethrown either way.
                    if (e.getClass().getName().equals("org.apache.catalina.connector.ClientAbortException")) {
                        PortfolioLog.debug(msg, e);
                    }
                    else {
                        PortfolioLog.error(msg, e);
                    }
                    throw e;
                }
                catch (final Exception e) {
                    PortfolioLog.error("Exception returning video content: ", e);
                    throw new RuntimeException(e); // the client receives incomplete data
                }
                finally {
                    // Runs whether writing succeeded or failed. A blob that fails to close is only
                    // logged, so the remaining blobs are still closed.
                    for (DataBlob blob : blobs) {
                        try {
                            blob.close();
                        }
                        catch (IOException ioe) {
                            PortfolioLog.debug("Unable to close blob.", ioe);
                        }
                    }
                }
            }
        };

        return builder.entity(stream).build();
    }

    /**
     * Treats the blobs as one concatenated byte sequence. It finds the blob that contains
     * range.first() and writes from that offset, then writes the following blobs from their start
     * until range.last() is passed. Offsets given to DataBlob.write are relative to each blob.
     * Example: blobs of 1000 and 500 bytes and range 900-1099. The first blob is found at offset 0
     * and written with 900 and 1099. byteOffset then becomes 1000, and the second blob is written
     * with 0 and 99.
     */
    private static void writeByteRange(ByteRange range, List<DataBlob> blobs, OutputStream os)
            throws Exception
    {
        DataBlob firstBlob = null;

        int blobIndex;
        long byteOffset = 0;

        for (blobIndex = 0; blobIndex < blobs.size(); blobIndex++) {
            DataBlob blob = blobs.get(blobIndex);
            if (byteOffset <= range.first() &&
                    (blob.byteSize() + byteOffset) > range.first())
            {
                firstBlob = blob;
                break;
            }

            byteOffset += blob.byteSize();
        }

        // A range starting at or beyond the total length matches no blob. The exception ends the
        // stream through the generic catch in write.
        if (firstBlob == null) {
            throw new Exception("no bytes to write");
        }

        // write first blob
        firstBlob.write(os, (range.first() - byteOffset), (range.last() - byteOffset));
        byteOffset += firstBlob.byteSize();

        // write intermediates
        while (byteOffset <= range.last()) {
            blobIndex++;

            if (blobIndex >= blobs.size()) {
                break;
            }

            DataBlob blob = blobs.get(blobIndex);

            blob.write(os, 0, (range.last() - byteOffset));
            byteOffset += blob.byteSize();
        }
    }

    /**
     * Builds the header of one multipart part: the boundary line, a Content-Range such as bytes
     * 0-99/1500, the Content-Type, and the blank line that ends the headers.
     */
    private static String makePartHeaders(ByteRange range, String separator)
    {
        String result = "--" + separator + "\r\n" +
                "Content-Range: bytes " +
                range.first() + "-" + range.last() + "/" + range.total() + "\r\n";

        result += "Content-Type: " + kContentType + "\r\n\r\n";

        return result;
    }
}
