/*
 * HTTP endpoint that embeds an XMP packet into a PDF on the server's file system. The POST body
 * holds a path ending in CR LF, then a decimal byte count ending in CR LF, then exactly that many
 * bytes of XMP. doPost parses the first two with readLine and the packet with a read loop, wraps
 * the packet in a single metadata embed task and hands it to the media handler chosen for the
 * file. A work folder named after the task is removed afterwards, and an empty response body
 * signals success.
 */
package dalveza.portfolio.mediaprocessor;

import dalveza.portfolio.domain.GlobalSettingsManager;
import dalveza.portfolio.server.mediaprocessing.HttpConstants;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

// XMP Embedding in PDF

public class PDFxmpEmbedServlet extends HttpServlet {

    private static final long serialVersionUID = 10840653L;
    private static final Logger log = Logger.getLogger(PDFxmpEmbedServlet.class);

    @Override
    public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        InputStream in;
        File source;
        byte[] xmp;

        in = request.getInputStream();
        source = new File(readLine(in));
        log.warn("Processing " + source.getAbsolutePath());

        // The second line must be a plain decimal number; any other text makes Integer.valueOf
        // throw out of doPost.
        int length = Integer.valueOf(readLine(in).toString());
        xmp = new byte[length];
        int totalRead = 0;
        int bytesRead;
        // read may return fewer bytes than asked, so the loop gathers chunks until length is
        // reached: for length 100, reads of 60 and then 40 end with totalRead 100. If the stream
        // ends first, the loop stops early, and with length 0 the first read returns 0 and the
        // check below passes with an empty packet.
        do {
            if ((bytesRead = in.read(xmp, totalRead, length - totalRead)) <= 0) {
                break;
            }
            totalRead += bytesRead;
        } while (totalRead != length);
        // A body shorter than the declared length is rejected before any file is touched.
        if (totalRead != length) {
            throw new ServletException("bad xmp packet length");
        }

        Map<String, MediaProcessingFacility.Task> r = new HashMap<>();
        MediaProcessingFacility.Task t = new MediaProcessingFacility.Task();
        t.type = MediaProcessingFacility.TaskType.metadata;
        t.embed = true;
        t.metadataType = MediaProcessingFacility.MetadataType.xmp;
        // The bytes are decoded with the platform's default charset, and PDFBoxFacility later
        // encodes the text again as UTF-8.
        t.text = new String(xmp);
        // The random name is both the task key and the name of the per-request work folder.
        String name = UUID.randomUUID().toString();
        r.put(name, t);

        MediaHandler pdfHandler = MediaHandler.getInstanceForFile(source);

        File workFolder = new File(GlobalSettingsManager.getWorkFolder(false) + File.separator + name);

        final MediaProcessorRequest mprequest = new MediaProcessorRequest();
        mprequest.addProperty(HttpConstants.Property.mediaFile, source);
        mprequest.addProperty(HttpConstants.Property.workFolder, workFolder);
        mprequest.addTasks(r);
        try {
            pdfHandler.handleMedia(mprequest);
        } catch (Exception e) {
            log.error("Error embedding metadata.", e);
            throw new ServletException("Error embedding metadata: " + e.getMessage());
        } finally {
            // File.delete removes only an empty folder, and a failure here is only logged.
            if (null != workFolder && !workFolder.delete()) {
                log.warn("Could not delete work folder: " + workFolder.getAbsolutePath());
            }
        }

        // An empty body with the default status tells the client the embed succeeded; errors
        // instead surface as ServletException above.
        try (ServletOutputStream out = response.getOutputStream()) {
            out.print("");
            out.flush();
        } catch (IOException e) {
            log.error("IOException writing PDF embedding response: " + source.getAbsolutePath(), e);
            throw e;
        }

        log.warn("Done processing " + source.getAbsolutePath());

    }

    /**
     * Reads bytes up to a carriage return and casts each byte to a char, so only single-byte text
     * comes through unchanged. The byte after the CR is dropped without being checked, a lone LF
     * stays in the line, and end of stream returns whatever was read so far, possibly an empty
     * string.
     */
    private String readLine(InputStream in) throws IOException {
        StringBuilder line = new StringBuilder();
        for (;;) {
            int i = in.read();
            if (i < 0) {
                break;
            }
            char c = (char) i;
            if (c != '\r') {
                line.append(c);
            } else {
                in.read(); // discard \n
                break;
            }
        }
        return line.toString();
    }
}
