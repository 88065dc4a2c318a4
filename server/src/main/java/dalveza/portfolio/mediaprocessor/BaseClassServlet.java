/*
 * Serves the media engine over HTTP. GET starts the native processors or runs a batch, PUT creates
 * a batch folder and uploads files into it, and POST takes a multipart request, saves its file to
 * a work folder for that request and streams back the results. Native start-up runs once, from
 * init or the startup call, guarded by the synchronized nativeProcessorsStarted flag. Batches live
 * in folders named batch-<id> under the work folder: one PUT creates the folder, further PUTs fill
 * it, and a GET renders it and then deletes it. A POST answer is a series of name, length and data
 * records ended by an empty line.
 */
package dalveza.portfolio.mediaprocessor;

import dalveza.portfolio.domain.GlobalSettingsManager;
import dalveza.portfolio.server.mediaprocessing.HttpConstants;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.fop.apps.Fop;
import org.apache.fop.apps.FopFactory;
import org.apache.fop.apps.MimeConstants;
import org.apache.log4j.Logger;
import org.json.JSONObject;

import xmlwise.XmlElement;
import xmlwise.Xmlwise;

/**
 * The media engine's dispatcher at /MediaProcessor/*, answering what
 * dalveza.portfolio.server.mediaprocessing.MediaProcessor sends: processFile and
 * getHardwareInformation as multipart posts, initializeForServerStartup, and the batch calls.
 */
public class BaseClassServlet extends HttpServlet
{
    private static final long serialVersionUID = 1L;
    private static final Logger log = Logger.getLogger(BaseClassServlet.class);

    /**
     * Set only after NativeMediaProcessor.initialize succeeds, so a failed start is tried again on
     * the next initializeForServerStartup call.
     */
    private boolean nativeProcessorsStarted = false;

    @Override
    public void init() throws ServletException
    {
        startNativeProcessors();
    }

    /**
     * Synchronized so that init and concurrent requests never initialize twice; returns whether
     * the processors are running.
     */
    private synchronized boolean startNativeProcessors()
    {
        if (!nativeProcessorsStarted)
        {
            try
            {
                NativeMediaProcessor.initialize();
                nativeProcessorsStarted = true;
            }
            catch (Exception e)
            {
                // The failure is logged, not thrown, so init still completes and the servlet stays
                // reachable.
                log.error("unable to start the native media processors", e);
            }
        }
        return nativeProcessorsStarted;
    }

    @Override
    public void destroy()
    {
        NativeMediaProcessor.cleanup();
        ExifTool.shutdown();
    }

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException
    {
        String[] path = getPath(request);
        // Routes by segment count: one segment starts the processors, two run batch path[1], and
        // anything else gets 404.
        if (path.length == 1 && HttpConstants.URL_initializeForServerStartup.equals(path[0]))
        {
            // On success nothing is written, which leaves an empty 200 answer.
            if (!startNativeProcessors())
                response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "native media processors did not start");
        }
        else if (path.length == 2 && HttpConstants.URL_batch.equals(path[0]))
            runBatch(getBatchFolder(path[1]), request.getQueryString(), response);
        else
            response.sendError(HttpServletResponse.SC_NOT_FOUND);
    }

    @Override
    protected void doPut(HttpServletRequest request, HttpServletResponse response) throws IOException
    {
        String[] path = getPath(request);
        if (path.length == 1 && HttpConstants.URL_batch.equals(path[0]))
        {
            // a new batch is an empty folder that the following calls fill
            String id = UUID.randomUUID().toString();
            getBatchFolder(id).mkdirs();
            response.setContentType("text/plain");
            // Answers JSON such as {"id": "..."} with a text/plain type; that id is the path
            // segment the later PUT and GET calls use.
            response.getOutputStream().write(new JSONObject().put("id", id).toString().getBytes("UTF-8"));
        }
        else if (path.length == 3 && HttpConstants.URL_batch.equals(path[0]) && getBatchFolder(path[1]).isDirectory())
        {
            try (OutputStream out = new FileOutputStream(new File(getBatchFolder(path[1]), new File(path[2]).getName())))
            {
                IOUtils.copyLarge(request.getInputStream(), out);
            }
        }
        else
            response.sendError(HttpServletResponse.SC_NOT_FOUND);
    }

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException
    {
        // Each request gets its own UUID-named folder under the work folder; the finally block
        // removes it, together with the uploads and derivatives written there.
        File workFolder = new File(GlobalSettingsManager.getWorkFolder(true), UUID.randomUUID().toString());
        workFolder.mkdirs();
        try
        {
            Map<String, String> fields = new HashMap<String, String>();
            File mediaFile = null;
            // Items up to 1 << 20 bytes (1 MiB) stay in memory, and larger ones spill to temporary
            // files in workFolder.
            ServletFileUpload upload = new ServletFileUpload(new DiskFileItemFactory(1 << 20, workFolder));
            upload.setHeaderEncoding("UTF-8");
            // A repeated field name keeps its last value; each file part is written under its base
            // name, and when there are several file parts only the last one becomes mediaFile.
            for (FileItem item : upload.parseRequest(request))
            {
                if (item.isFormField())
                    fields.put(item.getFieldName(), item.getString("UTF-8"));
                else
                {
                    mediaFile = new File(workFolder, new File(item.getName()).getName());
                    item.write(mediaFile);
                }
            }

            OutputStream out = response.getOutputStream();
            // Hardware information is answered as a single record in the same name, length and
            // bytes layout, but without the closing empty line that processFile writes.
            if (HttpConstants.Action.getHardwareInformation.toString().equals(fields.get(HttpConstants.Property.action.toString())))
            {
                byte[] json = NativeMediaProcessor.getHardwareInformation().toString().getBytes("UTF-8");
                out.write(("hardwareInformation\n" + json.length + "\n").getBytes("UTF-8"));
                out.write(json);
                return;
            }

            // With no uploaded file, the path field names a file that is read where it lies.
            if (mediaFile == null)
                mediaFile = new File(fields.get(HttpConstants.Property.path.toString()));
            processFile(mediaFile, workFolder, fields.get(HttpConstants.Property.components.toString()), out);
        }
        catch (IOException e)
        {
            // I/O errors go back to the container; other failures become a 500 only if nothing has
            // been sent yet, because once the response is committed its status can no longer
            // change.
            throw e;
        }
        catch (Exception e)
        {
            log.error("media engine request failed", e);
            if (!response.isCommitted())
                response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e.getMessage());
        }
        finally
        {
            FileUtils.deleteQuietly(workFolder);
        }
    }

    /**
     * Runs the requested components through the handler for the file and answers each result as
     * a name line, a length line and the bytes; an empty line ends the answer.
     */
    private static void processFile(File mediaFile, File workFolder, String componentsXml, OutputStream out) throws Exception
    {
        // LinkedHashMap keeps the component order of the XML, and that order is the order in which
        // results are written.
        Map<String, MediaProcessingFacility.Task> tasks = new LinkedHashMap<String, MediaProcessingFacility.Task>();
        XmlElement components = Xmlwise.createXml(componentsXml);
        for (XmlElement component : components)
        {
            MediaProcessingFacility.Task task = MediaProcessingFacility.xmlComponentToTask(component);
            // Components without a task type, or not allowed for this file, are dropped and get no
            // record in the answer.
            if (task.type != null && task.isAllowedForFile(mediaFile))
                tasks.put(component.getAttribute("name"), task);
        }

        MediaProcessorRequest request = new MediaProcessorRequest();
        request.description = mediaFile.getName();
        request.addProperty(HttpConstants.Property.mediaFile, mediaFile);
        request.addProperty(HttpConstants.Property.workFolder, workFolder);
        request.addTasks(tasks);

        Map<String, MediaProcessingFacility.Result> results;
        try
        {
            // The handler is chosen by the file, and the elapsed time is logged even when handling
            // throws.
            results = MediaHandler.getInstanceForFile(mediaFile).handleMedia(request);
        }
        finally
        {
            Monitor.logElapsedTime(request);
        }

        // Walks the tasks rather than the results, so records follow the request order, results
        // under other names are ignored and a task without a result writes nothing.
        for (String name : tasks.keySet())
        {
            MediaProcessingFacility.Result result = results.get(name);
            if (result == null)
                continue;
            // A result file takes priority over data or text; for example a 2048-byte file named
            // thumb sends "thumb\n2048\n" and then its bytes.
            if (result.getFile() != null && result.getFile().exists())
            {
                out.write((name + "\n" + result.getFile().length() + "\n").getBytes("UTF-8"));
                try (InputStream in = new FileInputStream(result.getFile()))
                {
                    IOUtils.copyLarge(in, out);
                }
                continue;
            }
            // Otherwise raw data is sent, then UTF-8 text, and failing both a record of length 0.
            byte[] bytes = result.getData() != null ? result.getData()
                : result.getText() != null ? result.getText().getBytes("UTF-8") : new byte[0];
            out.write((name + "\n" + bytes.length + "\n").getBytes("UTF-8"));
            out.write(bytes);
        }
        // A lone newline where the next name line would start ends the answer.
        out.write('\n');
        out.flush();
    }

    /**
     * Runs the batch task given base64 JSON in the query; makePDF renders the XSL-FO file "fo"
     * with the batch's images into a PDF. The batch folder is removed afterwards.
     */
    private static void runBatch(File batchFolder, String query, HttpServletResponse response) throws IOException
    {
        try
        {
            // A missing folder or query gives 404, and the finally block still deletes the folder
            // path.
            if (!batchFolder.isDirectory() || query == null)
            {
                response.sendError(HttpServletResponse.SC_NOT_FOUND);
                return;
            }
            // The whole query string is base64 text that decodes to UTF-8 JSON, for example
            // {"task":"makePDF","fo":"page.fo"}.
            JSONObject json = new JSONObject(new String(java.util.Base64.getDecoder().decode(query), "UTF-8"));
            if (!"makePDF".equals(json.optString("task")))
            {
                response.sendError(HttpServletResponse.SC_BAD_REQUEST, "unknown batch task");
                return;
            }
            // Only the base name of fo is used, so the XSL-FO file is looked up in the batch
            // folder itself.
            File fo = new File(batchFolder, new File(json.getString("fo")).getName());
            File pdf = new File(batchFolder, UUID.randomUUID().toString() + ".pdf");
            // Using the batch folder's URI as FOP's base lets relative image references resolve
            // inside the batch.
            FopFactory fopFactory = FopFactory.newInstance(batchFolder.toURI());
            try (OutputStream out = new FileOutputStream(pdf))
            {
                Fop fop = fopFactory.newFop(MimeConstants.MIME_PDF, out);
                Transformer transformer = TransformerFactory.newInstance().newTransformer();
                // image sources in the XSL-FO name the batch folder as "<{{base}}>"
                String foText = FileUtils.readFileToString(fo, "UTF-8").replace("<{{base}}>", batchFolder.toURI().toString());
                // An identity transform feeds the XSL-FO text into FOP's SAX handler, and the PDF
                // is complete once the try block closes the file stream.
                transformer.transform(new StreamSource(new java.io.StringReader(foText)), new SAXResult(fop.getDefaultHandler()));
            }
            // Sent only after the file stream is closed, so the whole PDF is on disk before it is
            // copied out.
            response.setContentType(MimeConstants.MIME_PDF);
            response.setContentLength((int)pdf.length());
            FileUtils.copyFile(pdf, response.getOutputStream());
        }
        catch (IOException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            log.error("batch " + batchFolder.getName() + " failed", e);
            response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e.getMessage());
        }
        finally
        {
            // Runs on every path, so a batch can be rendered only once.
            FileUtils.deleteQuietly(batchFolder);
        }
    }

    private static File getBatchFolder(String id)
    {
        // Only the last name component of id is used, so every batch folder sits directly in the
        // work folder under the batch- prefix.
        return new File(GlobalSettingsManager.getWorkFolder(true), "batch-" + new File(id).getName());
    }

    // the path below /MediaProcessor, split at "/"
    private static String[] getPath(HttpServletRequest request)
    {
        // For example "/batch/abc/img.jpg" becomes {"batch", "abc", "img.jpg"}; null or "/" gives
        // an empty array, which no route accepts.
        String path = request.getPathInfo();
        if (path == null || path.equals("/"))
            return new String[0];
        return path.substring(1).split("/");
    }
}
