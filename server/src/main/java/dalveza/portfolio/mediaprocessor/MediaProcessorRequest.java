/*
 * Holds the state of one processing request: an id, the thread it was created on, a property map
 * that carries the tasks, media file and work folder, its creation time, and a stack of
 * subrequests. Ids come from a JVM-wide counter, and subrequests get the parent id plus a
 * per-parent number. popSubrequest removes the newest subrequest and passes it to Monitor to log
 * its elapsed time. Property and subrequest access is synchronized on the request instance.
 */
package dalveza.portfolio.mediaprocessor;

import dalveza.portfolio.server.mediaprocessing.HttpConstants;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public class MediaProcessorRequest
{
    public String id;                       // unique id assigned to this request
    public Thread thread;                   // The thread to which this request is assigned

    /* Counters for assigning request and subrequest ids. */
    public static AtomicLong requestIdCounter = new AtomicLong (0);
    /**
     * Each request has its own counter, so subrequest numbers start at 1 for each parent: request
     * "7" gives "7(1)", then "7(2)".
     */
    public AtomicInteger subrequestIdCounter = new AtomicInteger (0);


    /**
     * A TreeMap keeps the keys sorted, so toString lists properties in alphabetical order.
     */
    private Map<String, Object> properties = new TreeMap ();
    /**
     * Milliseconds since the epoch at construction, used by getElapsedTime.
     */
    private long createTime = new Date().getTime ();

    public String description = null;        // Human-readable description of the request
    private List<MediaProcessorRequest> subrequests = new ArrayList ();

    public MediaProcessorRequest ()
    {
        // The first request gets id "1"; the atomic counter keeps ids unique across threads.
        id = String.valueOf (requestIdCounter.incrementAndGet ());
        thread = Thread.currentThread ();
    }

    /**
     * The copy shares the id, thread and subrequest objects but gets its own map and list, and a
     * new subrequest counter starting at zero.
     */
    public MediaProcessorRequest (MediaProcessorRequest other)
    {
        this.id = other.id;
        this.thread = other.thread;
        this.properties.putAll (other.properties);
        this.createTime = other.createTime;
        this.description = other.description;
        this.subrequests.addAll (other.subrequests);
    }

    /**
     * Used only for subrequests: the shared counter is not advanced and thread stays null.
     */
    private MediaProcessorRequest (String id)
    {
        this.id = id;
    }

    /**
     * Create a subrequest for a subtask. Its id uses this request's id as prefix.
     * @return the new subrequest
     */
    public MediaProcessorRequest createSubrequest ()
    {
        // The counter is atomic, so the id is built outside the lock and only the list change is
        // synchronized.
        String newId = id + "(" + subrequestIdCounter.incrementAndGet() + ")";
        MediaProcessorRequest result = new MediaProcessorRequest (newId);
        synchronized (this)
        {
            subrequests.add (result);
        }
        return result;
    }

    /**
     * Subrequests are removed last in, first out; with none left this does nothing.
     */
    public synchronized void popSubrequest ()
    {
        if (subrequests.size() > 0)
        {
            MediaProcessorRequest subrequest =
                    subrequests.remove (subrequests.size() - 1);
            Monitor.logElapsedTime (subrequest);
        }
    }

    public synchronized void addProperty (String key, Object value)
    {
        // A null value is ignored here, unlike setProperty, which stores it.
        if (key == null)
        {
            throw new RuntimeException ("null key argument to Monitor.Request.addProperties");
        }
        else if (value != null)
        {
            properties.put (key, value);
        }
    }

    public void addProperty (HttpConstants.Property key, Object value)
    {
        if (key == null)
        {
            throw new RuntimeException ("null key enum argument to Monitor.Request.addProperties");
        }
        else if (value != null)
        {
            addProperty (key.toString(), value);
        }
    }

    /**
     * Add a list of key value pairs to the request object
     * @param keyValuePairs String array of key value pairs.
     * For value of null, the key is not added
     */
    public synchronized void addProperties (String[] keyValuePairs)
    {
        if (keyValuePairs == null)
        {
            throw new RuntimeException ("null argument to Monitor.Request.addProperties");
        }
        else
        {
            // Keys and values alternate; a trailing key without a value is ignored, so
            // {"a","1","b",null} stores only a.
            for (int i=0; i<keyValuePairs.length-1; i += 2)
            {
                String value = keyValuePairs[i+1];
                if (value != null)
                {
                    properties.put (keyValuePairs[i], value);
                }
            }
        }
    }

    public synchronized Object getProperty (String key)
    {
        Object result = null;
        if (key == null)
        {
            throw new RuntimeException ("null key argument to MediaProcessorRequest.getProperty");
        }
        else
        {
            result = properties.get (key);
        }

        return result;
    }

    public synchronized void setProperty (String key, Object property)
    {
        if (key == null)
        {
            throw new RuntimeException ("null key argument to MediaProcessorRequest.setProperty");
        }
        else
        {
            properties.put (key, property);
        }
    }

    public Object getProperty (HttpConstants.Property key)
    {
        if (key == null)
        {
            throw new RuntimeException ("null key enum argument to MediaProcessorRequest.getProperty");
        }

        // This delegates to the synchronized string-key version, so both overloads share the same
        // lock.
        return getProperty (key.toString());
    }

    public void addTasks (Map<String, MediaProcessingFacility.Task> tasks)
    {
        addProperty (HttpConstants.Property.tasks.toString(), tasks);
    }

    public Map<String, MediaProcessingFacility.Task> getTasks ()
    {
        // Returns null until addTasks has been called with a non-null map.
        return (Map<String, MediaProcessingFacility.Task>) getProperty (HttpConstants.Property.tasks.toString());
    }

    public File getMediaFile ()
    {
        return (File) getProperty (HttpConstants.Property.mediaFile.toString());
    }

    public void setMediaFile (File file)
    {
        setProperty (HttpConstants.Property.mediaFile.toString(), file);
    }

    public File getWorkFolder ()
    {
        return (File) getProperty (HttpConstants.Property.workFolder.toString());
    }


    public long getElapsedTime ()
    {
        // Time in milliseconds since this object was created.
        return new Date ().getTime () - createTime;
    }

    /**
     * Get the request string to use in logging statements.
     * Format is "Request id <id>", followed by ", <description>" if a description is set
     */
    public String getLoggingPrefix ()
    {
        // For request 12 with description "resize", this gives "Request id 12, resize".
        StringBuilder sb = new StringBuilder ("Request id " + id);
        if (description != null)
        {
            sb.append (", ");
            sb.append (description);
        }

        return sb.toString ();
    }
    
    /**
     * For debugging, a human-readable string representation of the request,
     * its properties and its subrequests.
     */
    @Override
    public synchronized String toString ()
    {
        StringBuilder sb = new StringBuilder (getLoggingPrefix());
        for (Map.Entry<String, Object> entry : properties.entrySet())
        {
            sb.append (", ");
            sb.append (entry.getKey());
            sb.append ("=");
            sb.append (entry.getValue());
        }

        // Subrequests are printed recursively in braces after the parent's properties.
        for (MediaProcessorRequest sub : subrequests)
        {
            sb.append (" {");
            sb.append (sub.toString());
            sb.append ("}");
        }
        return sb.toString ();
    }
    
    
}
