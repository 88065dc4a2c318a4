/*
 * Keeps long-running exiftool processes that read their arguments from stdin, and hands each to
 * one caller at a time. The static idle list is both the pool and the lock: all holds every live
 * instance and idle holds the ones not in use. acquire takes from idle or starts a new process,
 * release puts an instance back, and shutdown tells each process to exit and then destroys it.
 * executeFile writes one argument block ending in a numbered -execute and copies stdout to the
 * caller until the matching ready marker arrives.
 */
package dalveza.portfolio.mediaprocessor;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.SystemUtils;
import org.apache.log4j.Logger;

/**
 * A pool of exiftool processes started with -stay_open, so each request does not pay for
 * starting Perl. One instance serves one caller between acquire and release.
 */
public class ExifTool
{
    private static final Logger log = Logger.getLogger(BaseClassServlet.class);

    private static final List<ExifTool> idle = new ArrayList<ExifTool>();
    private static final List<ExifTool> all = new ArrayList<ExifTool>();

    private final Process process;
    private final Writer commands;
    private final InputStream output;
    /**
     * Counts the requests sent to this process so each -execute tag and ready marker is distinct;
     * for example the third call waits for {ready3}.
     */
    private int executeId = 0;

    private ExifTool() throws IOException
    {
        List<String> command = new ArrayList<String>();
        command.add(SystemUtils.IS_OS_WINDOWS ? "exiftool.exe" : "exiftool");
        command.add("-stay_open");
        command.add("True");
        command.add("-@");
        command.add("-");
        // "-@ -" makes exiftool read arguments from stdin, one per line, and "-stay_open True"
        // keeps it running between requests.
        process = new ProcessBuilder(command).start();
        commands = new OutputStreamWriter(process.getOutputStream(), "UTF-8");
        output = new BufferedInputStream(process.getInputStream());
        drain(process.getErrorStream());
    }

    // exiftool's warnings go to stderr; read them so the process never blocks on a full pipe
    private static void drain(final InputStream errors)
    {
        Thread t = new Thread("exiftool stderr")
        {
            @Override
            public void run()
            {
                try
                {
                    byte[] buf = new byte[4096];
                    while (errors.read(buf) >= 0)
                        ;
                }
                catch (IOException e)
                {
                }
            }
        };
        // A daemon thread, so the reader never keeps the JVM alive; it ends when the stream
        // closes.
        t.setDaemon(true);
        t.start();
    }

    public static ExifTool acquire() throws IOException
    {
        synchronized (idle)
        {
            // Takes from the end of idle, so the most recently released process is reused; dead
            // ones are destroyed and skipped.
            while (!idle.isEmpty())
            {
                ExifTool tool = idle.remove(idle.size() - 1);
                if (tool.isAlive())
                    return tool;
                tool.destroy();
            }
        }
        // Started outside the lock so that a slow process start does not block other acquire and
        // release calls.
        ExifTool tool = new ExifTool();
        synchronized (idle)
        {
            all.add(tool);
        }
        return tool;
    }

    /** Returns the instance to the pool; null is ignored. */
    public static void release(ExifTool tool)
    {
        if (tool == null)
            return;
        synchronized (idle)
        {
            // Only instances still in all go back to idle, so one destroyed after a failure or by
            // shutdown is dropped.
            if (all.contains(tool))
                idle.add(tool);
        }
    }

    /** Stops every pooled process. */
    public static void shutdown()
    {
        List<ExifTool> tools;
        synchronized (idle)
        {
            // Copied and cleared under the lock, then stopped outside it; each destroy's own
            // removal from all then finds nothing to remove.
            tools = new ArrayList<ExifTool>(all);
            all.clear();
            idle.clear();
        }
        for (ExifTool tool : tools)
        {
            try
            {
                // Asks exiftool to exit on its own before the process is destroyed; a failed write
                // is ignored.
                tool.commands.write("-stay_open\nFalse\n");
                tool.commands.flush();
            }
            catch (IOException e)
            {
            }
            tool.destroy();
        }
    }

    private boolean isAlive()
    {
        try
        {
            // exitValue throws while the process is still running, so the exception means the
            // process is alive.
            process.exitValue();
            return false;
        }
        catch (IllegalThreadStateException e)
        {
            return true;
        }
    }

    private void destroy()
    {
        synchronized (idle)
        {
            all.remove(this);
        }
        process.destroy();
    }

    /**
     * Runs exiftool with args on the file at path and writes what it prints to out. An I/O error
     * ends this instance, so release then drops it.
     */
    public void executeFile(String path, String[] args, OutputStream out) throws IOException
    {
        // Prefix increment, so ids start at 1.
        String id = String.valueOf(++executeId);
        try
        {
            StringBuilder sb = new StringBuilder();
            for (String arg : args)
                sb.append(arg).append('\n');
            sb.append(path).append('\n');
            sb.append("-execute").append(id).append('\n');
            commands.write(sb.toString());
            commands.flush();

            // the answer ends with "{ready<id>}" and a line end
            byte[] marker = ("{ready" + id + "}").getBytes("UTF-8");
            ByteArrayOutputStream pending = new ByteArrayOutputStream();
            int matched = 0;
            // Scans byte by byte and holds the bytes that match the marker so far in pending. On a
            // mismatch they are flushed to out and matching restarts, and the current byte is
            // checked as a new start; for example with {ready3}, the input "{re{ready3}" writes
            // "{re" and then matches.
            while (matched < marker.length)
            {
                int b = output.read();
                if (b < 0)
                    throw new IOException("exiftool ended unexpectedly");
                if (b == (marker[matched] & 0xff))
                {
                    pending.write(b);
                    matched++;
                    continue;
                }
                pending.writeTo(out);
                pending.reset();
                matched = 0;
                if (b == (marker[0] & 0xff))
                {
                    pending.write(b);
                    matched = 1;
                }
                else
                    out.write(b);
            }
            // Consumes the line end after the marker, either \n or \r\n, so the next request reads
            // only its own output.
            int b = output.read();
            if (b == '\r')
                output.read();
            out.flush();
        }
        catch (IOException e)
        {
            log.error("exiftool failed on " + path, e);
            // Removes the instance from all and kills the process before the error is rethrown.
            destroy();
            throw e;
        }
    }
}
