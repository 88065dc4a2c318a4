/*
 * Keeps a pool of native-media-processor child processes and exchanges length-prefixed UTF-8 JSON
 * messages with them over their standard streams. initialize must run first. It launches one
 * process, asks it for the hardware thread count, grants that many semaphore permits and launches
 * that many processes in total. Callers go through sendNativeMediaProcessorRequest, which takes an
 * idle process, gives it a deadline, sends one request and hands the process back to
 * releaseProcessor. releaseProcessor probes it with a no-op and relaunches it if it fails or has
 * served kMaxRequests. A background thread kills processes that run past their deadline, and the
 * idle list and active set share the lock on processors.
 */
package dalveza.portfolio.mediaprocessor;

import dalveza.portfolio.util.PortfolioLog;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Semaphore;

import org.apache.commons.lang.SystemUtils;
import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NativeMediaProcessor 
{
  /**
   * Used only to build the non-Windows ImageMagick modules path.
   */
  private static final String IMAGEMAGICK_VERSION = "6.8.9";  
  
  private static final Logger log = Logger.getLogger(BaseClassServlet.class);

  public static final String kCommand_Noop = "noop";
  public static final String kCommand_GetMediaArtifacts = "get media artifacts";
  public static final String kCommand_GetHardwareInformation = "get hardware information";
  public static final String kCommand_GetShortPathName = "get short path name";  
  
  public static final String kRequestKey_Command = "command";
  public static final String kRequestKey_Parameters = "parameters";
  public static final String kRequestKey_Path = "path";
  public static final String kRequestKey_WorkFolder = "work folder";
  public static final String kRequestKey_ServerHome = "server-home";
  public static final String kRequestKey_ArtifactList = "artifact list";
  
  public static final String kResponseKey_NumberOfHardwareThreads = "number of hardware threads";
  
  /**
   * A process that has served this many requests is destroyed and relaunched in releaseProcessor,
   * even if it still answers.
   */
  private static final int kMaxRequests = 200;
  /**
   * Five minutes in milliseconds (5*60*1000 = 300000), the deadline window given to a process when
   * it is acquired.
   */
  private static final int kDefaultTimeLimit = 5*60*1000;

  /**
   * The child's standard output and standard input: replies are read from in and requests written
   * to out; both are null until connect and after disconnect.
   */
  private InputStream in;
  private OutputStream out;
  
  private Process process = null;
  
  /**
   * Counted up on each release and reset to zero by launch.
   */
  private int numberOfRequests = 0;
  /**
   * Absolute deadline in epoch milliseconds while the process is checked out; zero means no
   * deadline, and the enforcer skips it.
   */
  private long timeLimit = 0;
  
  /**
   * Idle processes, used as a stack; guarded by synchronizing on this list, which also guards
   * activeProcessors.
   */
  private static List<NativeMediaProcessor> processors = new ArrayList<NativeMediaProcessor>();
  /**
   * One permit per idle process, so acquireProcessor blocks until a process is free.
   */
  private static Semaphore processorSemaphore = null;
  
  private static String nativeMediaProcessorFolder = null;
  private static String nativeMediaProcessorPath = null;
  
  /**
   * Checked-out processes, scanned by the time limit enforcer.
   */
  private static Set<NativeMediaProcessor> activeProcessors = new HashSet<NativeMediaProcessor>();
  
  /**
   * Set by cleanup to stop the enforcer loop, which checks it after each sleep.
   */
  private static boolean isShuttingDown = false;
  
  /**
   * Needs a started process; launch calls it right after starting the child.
   */
  public void connect() throws IOException
  {
    in = process.getInputStream();
    out = process.getOutputStream();
  }

  /**
   * Close failures are only logged at debug level, so disconnect does not throw on them.
   */
  public void disconnect()
  {
    try {
      if (in != null)
        in.close();
    } catch (Exception e) {
      PortfolioLog.debug("exception closing input stream", e);
    }
    try {
      if (out != null)
        out.close();
    } catch (Exception e) {
      PortfolioLog.debug("exception closing output stream", e);
    }

    in = null;
    out = null;
  }
    
  /**
   * Reads the decimal length header one byte at a time into a 32-byte buffer, stopping at a
   * newline or space. Example: bytes '4', '2', '\n' leave totalBytes at 2 and give 42. The
   * terminator is tested before the byte count, so end of stream leaves the slot as it was, a zero
   * on the fresh buffer, and ends in the IOException.
   */
  private static int readResultLength(InputStream in) throws IOException
  {
    //Read bytes until newline or space
    int result = 0;
    
    final int kMaxResultLengthStringSize = 32;
    byte[] acc = new byte[kMaxResultLengthStringSize];
    int totalBytes = 0;
    while (true)
    {
      int bytesRead = in.read(acc, totalBytes, 1);
      
      byte b = acc[totalBytes];
      if (b == '\n' || b == ' ')
        break;
      
      if (bytesRead <= 0)
        throw new IOException("invalid result length");
      
      totalBytes += bytesRead;
    }
    
    String resultLengthString = new String(acc, 0, totalBytes, "UTF-8");
    result = Integer.valueOf(resultLengthString);
    
    return result;
  }
  
  /**
   * Writes the message's UTF-8 byte length and a newline, then the bytes, and reads a reply framed
   * the same way. Example: {"command":"noop"} is 18 bytes, so the header is 18 followed by a
   * newline.
   */
  public String sendRequestAndReceiveResponse(String message) throws IOException
  {
    log.debug("Sending message to native-media-processor: " + message);
    
    byte[] messageBytes = message.getBytes("UTF-8");
    
    //Default uses platform default encoding, which is not what we want
    String header = messageBytes.length + "\n";
    
    byte[] headerBytes = header.getBytes("UTF-8");
    
    //Send the size first
    out.write(headerBytes);
    out.write(messageBytes);
    // Flushes so the child has the whole request before this thread blocks reading the reply.
    out.flush();
    
    //Read header
    
    int resultLength = readResultLength(in);
    
    byte[] acc = new byte[0];
    
    //Read the response data
    
    int totalBytes = 0;
    
    // Zero, negative, or 100 MiB (104857600) and larger lengths leave acc empty, so the body is
    // not read and an empty string is returned.
    if (resultLength > 0 && resultLength < (100 * 1024 * 1024))
    {
      acc = new byte[resultLength];
      while (true)
      {
        // Loops until acc is full, when the remaining count is zero and read returns 0, or until
        // end of stream, in which case only the bytes received are decoded.
        int bytesRead = in.read(acc, totalBytes, resultLength - totalBytes);
        if (bytesRead <= 0)
          break;
        
        totalBytes += bytesRead;
      }
    }
    
    String response = new String(acc, 0, totalBytes, "UTF-8");
    
    log.debug("Received response: " + response);
    
    return response;
  }

  /**
   * Blocks on a permit, then under the pool lock pops the last idle process, stamps its deadline
   * and marks it active. Returns null if interrupted, or if the list is unexpectedly empty, in
   * which case the permit is given back.
   */
  public static NativeMediaProcessor acquireProcessor()
  {
    try {
      processorSemaphore.acquire();
    
      NativeMediaProcessor result;
      synchronized (processors) {
        if (processors.isEmpty()) {
          
          //This should never happen
          log.error("no more native media processors! Something is terribly wrong.");
          processorSemaphore.release();
          return null;
        }
        
        result = processors.remove(processors.size() - 1);
        
        result.timeLimit = new Date().getTime() + kDefaultTimeLimit;
        
        activeProcessors.add(result);
      }

      return result;
    }
    catch (InterruptedException e) {
      log.error("interrupted while acquiring processorSemaphore", e);
      return null;
    }
    
  }
  
  /**
   * The no-op probe runs under the pool lock, so releases happen one at a time. A process that
   * fails the probe or has reached kMaxRequests is destroyed and relaunched. Only a running
   * process goes back into the list and returns its permit, so a failed relaunch leaves the pool
   * one process and one permit smaller.
   */
  public static void releaseProcessor(NativeMediaProcessor processor)
  {
    boolean isProcessorRunning = false;
    boolean receivedError = false;

    //Ensure that only one thread can access the list of processors at a time
    synchronized (processors) {
      activeProcessors.remove(processor);
      
      // Clearing the deadline keeps the enforcer from killing a process that is going back to
      // idle.
      processor.timeLimit = 0;
      processor.numberOfRequests ++;
      
      try {
        processor.sendRequestAndReceiveResponse("{\"command\":\"noop\"}");
        isProcessorRunning = true;
      }
      catch (Exception e) {
        log.error("native-media-processor failed no-op request. Relaunching.");
        receivedError = true;
      } finally {
        if (receivedError || processor.numberOfRequests >= kMaxRequests) {
          try {
            // launch resets numberOfRequests, so counting starts over for the new child.
            processor.process.destroy();
            processor.launch();
            isProcessorRunning = true;
          }
          catch (Exception e2) {
            isProcessorRunning = false;
          }
        }
      }
      
      if (isProcessorRunning)
        processors.add(processor);
    }
    
    // The permit is released after the process is back in the list, so a waiting acquirer finds it
    // there.
    if (isProcessorRunning)
      processorSemaphore.release();
  }

  /**
   * Wakes every 10 seconds and destroys any active process past its deadline. The owner's pending
   * read then fails, and the no-op probe in releaseProcessor fails too and triggers a relaunch.
   */
  static private class TimeLimitEnforcer extends Thread 
  {
    public TimeLimitEnforcer() {
      super("Time Limit Enforcer");
    }
    
    public void run() 
    {
      while (!isShuttingDown)
      {
        try {
          Thread.sleep(10000);
        } catch (Exception e) {
          if (!isShuttingDown)
            PortfolioLog.error("Time Limit Enforcer thread got exception", e);
        }
        
        //Prevent other threads from modifying the pool while checking it
        synchronized (processors)
        {  
          // Removal is deferred to this list so activeProcessors is not modified while it is being
          // iterated.
          List<NativeMediaProcessor> toRemove = new ArrayList<NativeMediaProcessor>();

          long now = new Date().getTime();
          for (NativeMediaProcessor p : activeProcessors)
          {
            if (p.timeLimit != 0 && p.timeLimit < now) {
              PortfolioLog.error("NativeMediaProcessor has exceeded time limit, destroying.");
            
              p.process.destroy();
            
              //The process was destroyed in the middle of a request, so stop tracking it as active

              toRemove.add(p);
            } 
          }
          for (NativeMediaProcessor p : toRemove)
            activeProcessors.remove(p);
        }
      }
    }
  }
  
  /**
   * The process is released in finally whether or not the request succeeds; after an error it is
   * destroyed first, so the release probe fails and relaunches it.
   */
  public static JSONObject sendNativeMediaProcessorRequest(String request) throws Exception
  {
    NativeMediaProcessor processor = acquireProcessor();
    
    if (processor == null)
      throw new Exception("unable to get a media processor");
    
    try 
    {
      String tmp = processor.sendRequestAndReceiveResponse(request);
      return new JSONObject(tmp);
    } catch (Exception e) {
      
      //If we had an IO error with communicating with the NativeMediaProcessor, the process is likely 
      //hung, so destroy it
      
      processor.process.destroy();
      
      throw e;
    }
    finally {
      releaseProcessor(processor);
    }
  }
  
  /**
   * Builds an object with the command and an empty parameters object; callers fetch that
   * parameters object back and fill it in place.
   */
  public static JSONObject makeJsonRequestForNativeMediaProcessor(String command) throws JSONException
  {
    //Construct JSON request object
    
    JSONObject request = new JSONObject();
    request.put(kRequestKey_Command, command);
    
    JSONObject params = new JSONObject();
    request.put(kRequestKey_Parameters, params);
    
    return request;
  }
  
  /**
   * Sends the media path, server home, work folder and requested artifacts, and returns the reply
   * as parsed JSON.
   */
  public static JSONObject getMediaArtifacts(String path, String workFolder, JSONArray artifactList) throws Exception
  {
    JSONObject request = makeJsonRequestForNativeMediaProcessor(kCommand_GetMediaArtifacts);
    
    JSONObject params = request.getJSONObject(kRequestKey_Parameters);
    params.put(kRequestKey_Path, path);
    params.put(kRequestKey_ServerHome, Utilities.getServerHome().getAbsolutePath());
    params.put(kRequestKey_WorkFolder, workFolder);
    params.put(kRequestKey_ArtifactList, artifactList);
    
    return sendNativeMediaProcessorRequest(request.toString());
  }
  
  public static JSONObject getHardwareInformation() throws Exception
  {
    JSONObject request = makeJsonRequestForNativeMediaProcessor(kCommand_GetHardwareInformation);
    return sendNativeMediaProcessorRequest(request.toString());
  }
  
  /**
   * Talks to this instance directly, bypassing the pool and semaphore; initialize uses it before
   * any permits exist.
   */
  public int getNumberOfHardwareThreads() throws Exception
  {
    JSONObject request = makeJsonRequestForNativeMediaProcessor(kCommand_GetHardwareInformation);
    String response = sendRequestAndReceiveResponse(request.toString());
    JSONObject jsonResponse = new JSONObject(response);
    return (int)jsonResponse.getLong(kResponseKey_NumberOfHardwareThreads);
  }
  
  /**
   * The converted path comes back under the same path key that the request used.
   */
  public static String getWindowsShortPathName(String path) throws Exception
  {
    JSONObject request = makeJsonRequestForNativeMediaProcessor(kCommand_GetShortPathName);
    
    JSONObject params = request.getJSONObject(kRequestKey_Parameters);
    params.put(kRequestKey_Path, path);
    
    JSONObject jsonResponse = sendNativeMediaProcessorRequest(request.toString());
    return jsonResponse.getString(kRequestKey_Path);
  }
  
  /**
   * Starts the child in its own folder with ImageMagick environment variables set, waits for the
   * five bytes of ready, then checks that a no-op reply parses as JSON. On any failure it closes
   * the streams, destroys the child, sets process to null and rethrows.
   */
  private void launch() throws Exception
  {
    numberOfRequests = 0;

    ProcessBuilder pb = new ProcessBuilder();
    pb.directory(new File(nativeMediaProcessorFolder));
    pb.environment().put("MAGICK_HOME", Utilities.getImageMagickHome());
    pb.environment().put("MAGICK_CODER_MODULE_PATH", getImageMagickModulesPath() + File.separator + "coders");
    pb.environment().put("MAGICK_CODER_FILTER_PATH", getImageMagickModulesPath() + File.separator + "filters");
    
    List<String> command = new ArrayList<String>();
    command.add(nativeMediaProcessorPath);
    
    pb.command(command);

    process = pb.start();
    connect();
    
    try {

      byte[] readySignal = new byte["ready".length()];
      
      int totalBytes = 0;
      
      while (true)
      {
        // Reads until the five-byte buffer is full or the stream ends; a short read leaves zero
        // bytes behind, so the comparison with ready fails.
        int bytesRead = in.read(readySignal, totalBytes, readySignal.length - totalBytes);
        if (bytesRead <= 0)
          break;
        totalBytes += bytesRead;
      }

      boolean isReady = "ready".equals(new String(readySignal, "UTF-8"));
      if (false == isReady)
        throw new Exception("no ready signal");

      //Send a no-op to verify the processor responds
      
      String response = sendRequestAndReceiveResponse("{\"command\":\"noop\"}");
      // Parsing is the check: a reply that is not a JSON object throws and takes the failure path.
      JSONObject jsonResponse = new JSONObject(response);
    }
    catch (Exception e) {
      log.error("unable to start native media processor", e);
      disconnect();
      process.destroy();
      process = null;
      
      throw e;
    }
  }
  
  /**
   * On Windows the modules sit under the ImageMagick home; elsewhere a fixed directory named from
   * IMAGEMAGICK_VERSION is used.
   */
  private static String getImageMagickModulesPath() 
  {
    if (SystemUtils.IS_OS_WINDOWS) 
      return Utilities.getImageMagickHome() + File.separator + "modules";

    return "/opt/pfo" + File.separator + "lib" + File.separator + "ImageMagick-" + IMAGEMAGICK_VERSION + File.separator + "modules-Q16";
  }
  
  /**
   * Launching the first process must succeed, because its hardware thread count sets both the
   * number of permits and the number of processes. Example: a reply of 8 releases 8 permits, and
   * the loop goes on to launch processes 1 to 7.
   */
  public static void initialize() throws Exception 
  {
    nativeMediaProcessorFolder = Utilities.getMediaEnginePath() + File.separator + "Bin" + File.separator + "dalveza";
    nativeMediaProcessorPath = nativeMediaProcessorFolder + File.separator + ( SystemUtils.IS_OS_WINDOWS ? "native-media-processor.exe" : "native-media-processor" );
    
    //Create an initial NativeMediaProcessor to get the number of threads we should be configured for
    
    int numProcessors = 1;
    
    // The semaphore is fair, so callers waiting for a process are served in arrival order.
    processorSemaphore = new Semaphore(0, true);
    
    for (int i = 0; i < numProcessors; i ++)
    {
      NativeMediaProcessor processor = new NativeMediaProcessor();
      processor.launch();

      processors.add(processor);
      
      if (i == 0)
      {
        //Once we've got one NativeMediaProcessor, we can use that to get the number of hw threads
        
        numProcessors = processors.get(0).getNumberOfHardwareThreads();
        
        processorSemaphore.release(numProcessors);
      }
    }
    
    new TimeLimitEnforcer().start();
  }
  
  /**
   * Destroys every idle and active child under the pool lock; the enforcer thread stops at its
   * next wakeup.
   */
  public static void cleanup()
  {
    isShuttingDown = true;
    
    synchronized (processors)
    {
      for (NativeMediaProcessor p : processors)
        if (p.process != null)
          p.process.destroy();
    
      for (NativeMediaProcessor p : activeProcessors)
        if (p.process != null)
          p.process.destroy();
    }
  }
}
