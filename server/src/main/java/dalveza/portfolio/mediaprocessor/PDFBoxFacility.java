/*
 * Embeds XMP packets into PDF files in place. process looks at each task in the request, and for
 * each metadata task with embed set it opens the PDF, replaces the catalog's metadata stream with
 * the task text and saves the result to a hidden temp file beside the original. It then deletes
 * the original and renames the temp file over it. A fair static semaphore with two permits, shared
 * by every caller of the singleton, limits how many calls do this work at once, and it is released
 * however the call ends. Only tasks that succeed get an entry in the returned map, and any failure
 * aborts the whole call.
 */
package dalveza.portfolio.mediaprocessor;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Semaphore;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.log4j.Logger;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentCatalog;
import org.apache.pdfbox.pdmodel.common.PDMetadata;
import org.w3c.dom.Document;

public class PDFBoxFacility extends MediaProcessingFacility {
	/**
	 * Identifier returned by facilityId.
	 */
	public static String PDFBOX_FACILITY_ID = "PDFBOX_FACILITY";

	/**
	 * Size in bytes of the buffer that the saved PDF is written through.
	 */
	private static final int OUTPUT_BUFFER_SIZE = 32768;
	private static final Logger log = Logger.getLogger(PDFBoxFacility.class);

	// Only allow 2 PDF metadata operations to occur concurrently.
	private static Semaphore sem = new Semaphore(2, true);

	/**
	 * The class is a singleton, so every caller shares the one instance and the one semaphore.
	 */
	private PDFBoxFacility() {
	};
	private static final PDFBoxFacility instance = new PDFBoxFacility();
	public static PDFBoxFacility instance() {
		return instance;
	}

	@Override
    public Map<String, Result> process(final MediaProcessorRequest request) throws Exception {
		checkProcessParameters(request);
		final File file = request.getMediaFile();
		final Map<String, Task> tasks = request.getTasks();
		final Map<String, Result> results = new HashMap<>();
		try {
			// Blocks until one of the two permits is free; the outer finally returns it even when
			// a task throws.
			sem.acquire();
		    getDocumentBuilderFactory();
			PDDocument document = null;
			Document xmpDoc = null;
            File tempFile = null;
			// Process the task list
			for (String name : tasks.keySet()) {
				final Task t = tasks.get(name);
				// Null entries and every task that is not an embeddable metadata task are skipped
				// silently and get no result.
				if (null != t && TaskType.metadata == t.type && t.embed) {
                    // The temp file is created in the original's own folder, so the later renameTo
                    // stays inside one directory. Its name is a dot and a random UUID, and the
                    // null suffix gives the default ".tmp".
                    tempFile = File.createTempFile("." + UUID.randomUUID().toString(), null, file.getParentFile());

                    try {
                        document = TikaUtilities.openPdf(file.getAbsolutePath());
                        // An encrypted document is refused before anything is written.
                        if (document.isEncrypted()) {
                            log.error("PDF embedding failed:  Document is encrypted.");
                            throw new Exception("Document is encrypted");
                        }
                        PDDocumentCatalog cat = document.getDocumentCatalog();
                        PDMetadata metadata = new PDMetadata(document);
                        // The task text is encoded as UTF-8 and imported as a new metadata stream,
                        // and setMetadata replaces whatever the catalog held before.
                        metadata.importXMPMetadata(t.text.getBytes("UTF-8"));
                        cat.setMetadata(metadata);

                        final FileOutputStream fos = new FileOutputStream(tempFile);
                        final BufferedOutputStream bos = new BufferedOutputStream(fos, OUTPUT_BUFFER_SIZE);
                        // The whole document is saved to the temp file first, so the original is
                        // touched only after a complete save.
                        document.save(bos);
                        // If the original cannot be deleted, the temp copy is removed and the
                        // original stays as it was.
                        if (!file.delete()) {
                            tempFile.delete();
                            log.error("PDF embedding failed:  Could not delete original.");
                            throw new Exception("Could not delete temp file");
                        }
                        // By this point the original is already gone, so on failure the temp file
                        // is kept and its path is logged as the only copy of the content.
                        if (!tempFile.renameTo(file)) {
                            log.error("PDF embedding failed:  Could not rename temp file, new content kept in " + tempFile.getAbsolutePath());
                            throw new Exception("Could not rename temp file");
                        }
                        results.put(name, new Result());
                    } catch (Exception e) {
                        log.error("PDF Embedding has failed: " + file.getAbsolutePath(), e);
                        // Every failure, including the two thrown above, is rethrown as one
                        // generic exception, so the details are only in the log.
                        throw new Exception("PDF Embedding has failed");
                    } finally {
                        if (document != null) {
                            try {
                                document.close();
                            } catch (IOException e) {
                                log.info("PDFembed:  Could not close the document.");
                            }
                        }
                        // The temp file is deleted only while the original still exists. After a
                        // successful rename the temp path no longer exists, and after a failed
                        // rename the temp file is the only copy.
                        if (tempFile.exists() && file.exists()) {
                            tempFile.delete();
                        }
                    }
				}
			}
		} finally {
			sem.release();
		}
		return results;
	}

	private static DocumentBuilderFactory getDocumentBuilderFactory() {
		final DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
		f.setExpandEntityReferences(true);
		f.setIgnoringComments(true);
		f.setIgnoringElementContentWhitespace(true);
		f.setValidating(false);
		f.setCoalescing(true);
		f.setNamespaceAware(true);
		return f;
	}

	@Override
    public String facilityId() {
		return PDFBOX_FACILITY_ID;
	}

}
