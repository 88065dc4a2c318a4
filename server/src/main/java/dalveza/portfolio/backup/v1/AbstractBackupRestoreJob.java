/*
 * Provides the shared groundwork for Quartz backup and restore jobs that use the version 1 archive
 * layout. It fixes the entry names inside the archive and stops and restarts the server, recording
 * each stage on the shared BackupRestoreScheduler singleton. It also resolves data-directory files
 * and the configured backup directory, and sends HTTP requests to a local Elasticsearch.
 * Subclasses implement execute; restartServer's note assumes it runs right after a shutdown.
 * sendToElasticSearch opens the connection and hands writing and reading to a private
 * HttpURLConnectionWrapper subclass, then returns that helper's result string.
 */
package dalveza.portfolio.backup.v1;

import dalveza.esp.deployment.Manifest;
import dalveza.esp.exception.EspException;
import dalveza.esp.system.AdminException;
import dalveza.portfolio.backup.BackupRestoreScheduler;
import dalveza.portfolio.backup.BackupUtils;
import dalveza.portfolio.server.dto.BackupRestoreStatus;
import dalveza.portfolio.util.HttpURLConnectionWrapper;
import dalveza.portfolio.util.PortfolioLog;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.apache.commons.io.IOUtils;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

/**
 * This code supports version 1 of the server backup archive format.
 */
public abstract class AbstractBackupRestoreJob implements org.quartz.Job {

  /**
   * Constants are lowercase, and string concatenation puts them into log messages as written, so
   * logs read "backup" or "restore".
   */
  public enum Operation {backup, restore};

  /**
   * Names are paths inside the archive; those ending in "/" are prefixes under which many entries
   * sit.
   */
  protected static final String MANIFEST_ENTRY_NAME = "manifest.json";
  /**
   * A key inside the manifest entry, not an entry name.
   */
  protected static final String MANIFEST_KEY_NUM_ASSETS = "num-assets";
  protected static final String KEYSTORE_ENTRY_NAME = "data/keystore";
  protected static final String SYSTEM_FIELDS_ENTRY_NAME = "data/system-fields.xml";
  protected static final String PREFERENCES_ENTRY_NAME = "data/.preferences";
  protected static final String DATABASE_ENTRY_NAME = "db/dbdump.out";
  protected static final String CATALOG_SETTINGS_ENTRY_PREFIX = "data/catalog-settings/";
  protected static final String ELASTICSEARCH_ENTRY_PREFIX = "data/es/";

  protected static final String BRANDING_ENTRY_PREFIX = "data/branding/";
  protected static final String NETPUBLISH_SITES_ENTRY_PREFIX = "data/netpublish_sites/";

  /**
   * {@inheritDoc}
   *
   * @param jobExecutionContext
   * @throws org.quartz.JobExecutionException
   */
  @Override
  public abstract void execute(JobExecutionContext jobExecutionContext) throws JobExecutionException;

  /**
   * Shuts down the server; if that fails, tries to bring it back up.
   *
   * @param op
   * @return true if the method succeeds; false otherwise
   */
  protected boolean shutdownServer(Operation op) {
    // success starts true, so the finally block attempts a restart only after one of the three
    // caught exceptions. Any other exception passes through without a restart attempt.
    boolean success = true;
    BackupRestoreScheduler scheduler = BackupRestoreScheduler.getInstance();
    try {
      PortfolioLog.info("Shutting down portfolio server for " + op + ".");
      // The state is set before the blocking shutdown so anyone reading the scheduler sees the
      // stage while it runs.
      if (Operation.backup == op)
        scheduler.setState(BackupRestoreStatus.BackupRestoreState.BACKUP_SHUTTING_DOWN_SERVER);
      else
        scheduler.setState(BackupRestoreStatus.BackupRestoreState.RESTORE_SHUTTING_DOWN_SERVER);
      BackupUtils.shutdownServerIfNeeded();
      PortfolioLog.info("Shutdown of portfolio server for " + op + " complete.");
    } catch (AdminException|EspException|InterruptedException e) {
      success = false;
      PortfolioLog.error("Error shutting down server for " + op + ", aborting " + op + " job.", e);
      PortfolioLog.debug(e);
    } finally {
      if (!success) {
        // A failed restart is only logged; the method still returns false.
        try {
          BackupUtils.startupServerIfNeeded();
          PortfolioLog.info("Successfully restarted portfolio server after failed " + op + " attempt.");
        } catch (Exception e) {
          PortfolioLog.error("Unable to restart portfolio server after failed " + op + " attempt.");
        }
      }
    }
    return success;
  }

  /**
   * Note: This method ignores the current state, expected to have just completed
   * a shutdown call.
   *
   * @param op
   * @return true if the method succeeds; false otherwise
   */
  protected boolean restartServer(Operation op) {
    // Unlike shutdownServer, a failure here makes no recovery attempt and only reports false to
    // the caller.
    boolean success = true;
    BackupRestoreScheduler scheduler = BackupRestoreScheduler.getInstance();
    try {
      PortfolioLog.info("Restarting portfolio server for " + op + ".");
      if ( Operation.backup == op )
        scheduler.setState(BackupRestoreStatus.BackupRestoreState.BACKUP_RESTARTING_SERVER);
      else
        scheduler.setState(BackupRestoreStatus.BackupRestoreState.RESTORE_RESTARTING_SERVER);
      BackupUtils.startupServerIfNeeded();
      PortfolioLog.info("Restart of portfolio server for " + op + " complete.");
    } catch (AdminException|EspException|InterruptedException e) {
      success = false;
      PortfolioLog.error("Error restarting portfolio server for " + op + ", aborting " + op + " job.", e);
    }
    return success;
  }

  /**
   * The file name is resolved directly under the data directory, e.g. a data directory of
   * /srv/data gives /srv/data/system-fields.xml.
   */
  protected Path getSystemFieldsFile() {
    return Paths.get(Manifest.getDataDirectory().toPath().toString(),  "system-fields.xml");
  }

  protected Path getKeystoreFile() {
    return Paths.get(Manifest.getDataDirectory().toPath().toString(),  "keystore");
  }

  /**
   * Static and shared by every job instance in the JVM.
   */
  private static int kElasticSearchPort = 9200;

  /**
   * Sends a request to the Elastic Search server on localhost using the port number held in
   * kElasticSearchPort.
   *
   * @param method HTTP request method
   * @param uri ElasticSearch URI to which to send the content
   * @param content a JSON-formatted content block that elastic search can decipher
   * @param contentStream content to send when no content string is given
   * @param outputContentLength length of the content in contentStream
   * @return the content of the response message
   * @throws Exception if the request fails
   */
  protected static String sendToElasticSearch(String method, String uri, String content, InputStream contentStream, long outputContentLength) throws Exception {
    // && binds tighter than ||, so output exists when content is non-empty, or when a stream is
    // given with a nonzero length. With content "" and no stream, no Content-Type or streaming
    // mode is set.
    boolean haveOutput = content != null && !content.isEmpty() || contentStream != null && outputContentLength != 0;
    byte[] contentBytes = null;
    // A non-null content string wins: its UTF-8 byte count replaces the passed length (e.g. "{}"
    // gives 2). handleOutput also checks contentBytes first, so any stream is then ignored.
    if (content != null) {
      contentBytes = content.getBytes("UTF-8");
      outputContentLength = contentBytes.length;
    }

    try {
      URL url = new URL("http://localhost:" + kElasticSearchPort + uri);
      HttpURLConnection conn = (HttpURLConnection) url.openConnection();
      conn.setRequestMethod(method);
      conn.setRequestProperty("Accept-Charset", "UTF-8");
      if (haveOutput) {
        conn.setRequestProperty("Content-Type", "text/json;charset=utf-8");
        conn.setDoOutput(true);
        // Fixed-length mode requires exactly outputContentLength bytes to be written, so a stream
        // must supply that many.
        conn.setFixedLengthStreamingMode(outputContentLength);
      }

      conn.connect();

      ElasticSearchHttpURLRequester requester = new ElasticSearchHttpURLRequester(conn, contentBytes, contentStream, outputContentLength) ;
      // The helper stores the response body in result.
      requester.sendHttpRequest() ;
      return requester.result;

    } catch (Exception e) {
      // The content string is logged in full before the same exception is rethrown to the caller.
      PortfolioLog.error("method=" + method + ", uri=" + uri + ", content=" + content, e);
      throw e;
    }
  }

  private static class ElasticSearchHttpURLRequester extends HttpURLConnectionWrapper
  {
    byte[] contentBytes;
    InputStream contentStream;
    long outputContentLength;
    /**
     * Starts empty, so a response with no positive Content-Length returns "".
     */
    String result = "";

    public ElasticSearchHttpURLRequester(HttpURLConnection conn, byte[] contentBytes, InputStream contentStream, long outputContentLength) {
      super(conn);
      this.contentBytes = contentBytes;
      this.contentStream = contentStream;
      this.outputContentLength = outputContentLength;
    }

    @Override
    protected void handleOutput() throws IOException {
      // Guarded by the length rather than haveOutput, so empty content writes nothing and the
      // output stream is never opened.
      if (outputContentLength > 0) {
        OutputStream out = conn.getOutputStream();
        if (contentBytes != null)
          IOUtils.write(contentBytes, out);
        else if (contentStream != null)
          IOUtils.copy(contentStream, out);
        out.flush();
      }
    }

    @Override
    protected void handleInput() throws Exception {
      int resultCode = conn.getResponseCode();
      // Any status of 400 or more becomes an exception, and the response body is not read.
      if (resultCode >= 400)
        throw new Exception("got http result " + resultCode + " from elasticsearch");
      // HttpURLConnection reports -1 when the Content-Length header is absent, so a response sent
      // without that header yields an empty result.
      int resultContentLength = conn.getContentLength();
      if (resultContentLength > 0)
        result = IOUtils.toString(conn.getInputStream(), "UTF-8") ;
    }
  }

  protected Path getBackupDir() throws EspException {
    // The scheduler's static setting; null is turned into an EspException so callers never get a
    // null path.
    String backupDir = BackupRestoreScheduler.getBackupDir();
    if (null == backupDir)
      throw new EspException("No configured backup directory.");
    return Paths.get(backupDir);
  }

}
