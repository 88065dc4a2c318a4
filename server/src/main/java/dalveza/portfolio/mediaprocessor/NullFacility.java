/*
 * A single shared facility whose process only logs the request's task keys at debug level and
 * returns a fresh empty map, so every task handed to it ends without a result.
 */
package dalveza.portfolio.mediaprocessor;

import java.util.HashMap;
import java.util.Map;

/**
 * Takes the tasks no facility of the profile can do, and gives no result for them.
 */
public class NullFacility extends MediaProcessingFacility
{
    /**
     * Made once when the class loads; the private constructor keeps it the only instance.
     */
    private static NullFacility instance = new NullFacility();

    public static NullFacility instance()
    {
        return instance;
    }

    private NullFacility()
    {
    }

    @Override
    public Map<String, Result> process(MediaProcessorRequest request)
    {
        Utilities.getLogger().debug(request.getLoggingPrefix() + ": no facility for tasks " + request.getTasks().keySet());
        return new HashMap<String, Result>();
    }

    @Override
    public String facilityId()
    {
        return "NULL_FACILITY";
    }
}
