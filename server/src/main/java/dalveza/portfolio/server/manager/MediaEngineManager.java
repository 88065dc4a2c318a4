/*
 * Keeps a process-wide cache of usable media engines and picks one engine for each request. The
 * cache is built on first use from the identity manager's engine list. Each engine's hardware is
 * queried to set its capacity and performance index, and only engines reporting capacity above
 * zero are kept; the summed capacity is pushed to the asset processing engine. Selection and
 * release change per-entry counters under the class lock.
 */
package dalveza.portfolio.server.manager;

import dalveza.esp.exception.EspException;
import dalveza.esp.exception.SerialNumberException;
import dalveza.esp.license.ProductId;
import dalveza.esp.util.ProductImplLookup;
import dalveza.portfolio.server.async.AssetProcessingEngine;
import dalveza.portfolio.server.dto.FaultCode;
import dalveza.portfolio.server.dto.MediaEngine;
import dalveza.portfolio.server.mediaprocessing.MediaProcessor;
import dalveza.portfolio.util.DamEspException;
import dalveza.portfolio.util.PortfolioLog;

import java.util.ArrayList;
import java.util.Date;
import java.util.Set;

public class MediaEngineManager {

	//Initialized flag used to limit number of retries on media engine ping
	private static volatile boolean initialized = false;
	private static final int NUMBER_OF_MEDIA_ENGINE_RETRIES = 4;
	private static final long RETRY_SLEEP_DURATION = 2000; //In milliseconds
	
	/**
	 * Per-engine selection state, changed by the synchronized selection and release methods.
	 */
	public static class MediaEngineEntry {
		public MediaEngineEntry(MediaEngine me) {
			this.engine = me;
		}

		public MediaEngine engine;
		/**
		 * Milliseconds since the epoch of the last selection; stays 0 until the first selection,
		 * so engines never used rank first as least recently used.
		 */
		public long lastUsed = 0;

		// select counter - number of selections in the current performance index cycle
		public long selectCounter = 0;

		// queuedUseCount - number of outstanding queued uses
		public long queuedUseCount = 0;
	}

	IdentityManager identityManager = new IdentityManager();
	/**
	 * Shared by all instances; null means the cache is not built yet or no engine qualified, and
	 * each access then tries a rebuild.
	 */
	static MediaEngineEntry meCache[] = null;
	static MediaEngineEntry builtInEngine = null;

	public static final double kDefaultNumberOfProcessors = 2.0;
	public static final float kDefaultClockSpeedInMegaHertz = 2000.0f;

	private static String getMediaEngineLogName(MediaEngine me) {
		if (null == me) {
			return "null";
		}
		return me.getAddress() + ":" + me.getPort();
	}

	private static void getMediaEngineCapacity(MediaEngine me) {

		final String mediaEngineLogName = getMediaEngineLogName(me);

		PortfolioLog.debug("getMediaEngineCapacity: " + mediaEngineLogName);

		// After the first successful query in the process, every later engine gets a single try;
		// before that, an engine gets up to four tries with 2-second sleeps between them.
		final int maxTries = initialized ? 1 : NUMBER_OF_MEDIA_ENGINE_RETRIES;
		// Retry querying the media engine until it answers or the tries run out
		for(int i = 0; i < maxTries; i++){
			try {
				double nProcessors = kDefaultNumberOfProcessors;
				float mhz = kDefaultClockSpeedInMegaHertz;

				MediaProcessor.HardwareInformation hi = MediaProcessor.getHardwareInformation(me);
				nProcessors = hi.numberOfHardwareThreads;
				mhz = hi.clockSpeedInMegaHertz;

				me.setCapacity((int) nProcessors);
				// Performance index = threads × MHz / 1000, rounded: 8 threads at 2400 MHz give
				// round(19.2) = 19.
				final int performanceIndex = (int)Math.round(nProcessors * mhz / 1000.0);
				me.setPerformanceIndex(performanceIndex);

				PortfolioLog.info(mediaEngineLogName + ": " + (int)nProcessors
						+ " processors, " + (int)mhz + " MHz, "
						+ "performance index " + performanceIndex);

			} catch (Exception e) {
				PortfolioLog.debug("Unable to query media engine, try #"+(i+1));
				
				if(maxTries == (i + 1)){
					PortfolioLog.error("Unable to query media engine at " +
							me.getAddress() + ":" + me.getPort() + " for number of cores", e);
				}else{
					try{
						Thread.sleep(RETRY_SLEEP_DURATION);
					} catch(Exception uie){}
				}
				// A failed try skips the success marker; if every try fails, the engine's capacity
				// and performance index keep their earlier values.
				continue;			}
				
		initialized = true;
		break;
		}
	}

	private static synchronized MediaEngineEntry[] getMediaEngineCache(
			MediaEngineManager mem) {

		boolean isLicensedForImagePro = false;
		try {
			isLicensedForImagePro = ProductImplLookup.getLicenseManagerIF().isLicensed(ProductId.PortfolioMediaEngine);
		} catch (SerialNumberException se) {
			throw new AssertionError(); // This really cant happen so we can use an assertion here
		}

		if (meCache == null) {

			int totalCapacity = 0;
			try {

				PortfolioLog.debug("Refreshing media engine cache.");
				Set<MediaEngine> mes = mem.identityManager.listMediaEnginesInternal();
				ArrayList<MediaEngineEntry> meea = new ArrayList<MediaEngineEntry>();
				for (MediaEngine me : mes) {
					// If the ME is not licensed, only add it if it is BuiltIn
					boolean addIt = me.getEnabled();
					// Without a media engine license, only BuiltIn-type engines are kept, whatever
					// their enabled flag; with the license, only enabled engines are kept.
					if (false == isLicensedForImagePro) {
						addIt = MediaEngine.eType.BuiltIn.toString().equals(me.getType());
					}
					if (addIt) {
						getMediaEngineCapacity(me);
						// An engine whose capacity is not above zero is dropped, so it is never
						// selected and adds nothing to the total.
						if (me.getCapacity() > 0) {
							meea.add(new MediaEngineEntry(me));
							totalCapacity += me.getCapacity();
						}
					}
				}
				// An empty list leaves meCache null, so the next call rebuilds it and queries the
				// engines again.
				if (false == meea.isEmpty()) {
					meCache = meea.toArray(new MediaEngineEntry[]{});
				}
			} catch (EspException e) {
				PortfolioLog.debug(e);
			} finally {
				PortfolioLog.debug("Done refreshing media engine cache.");
			}

			// Runs on every rebuild, including after an EspException, with the capacity summed so
			// far: two engines of 4 and 8 threads give 12.
			AssetProcessingEngine.instance().setCapacity(totalCapacity);
		}
		return meCache;
	}

	// Returns the engines in the cache, building the cache if needed
	private static synchronized MediaEngine[] getAllMediaEngines(
			MediaEngineManager mem) {

		MediaEngineEntry[] entries = getMediaEngineCache(mem);
		if (null == entries) {
			return null;
		}

		MediaEngine result[] = new MediaEngine[entries.length];
		for (int i = 0; i < result.length; i++) {
			result[i] = entries[i].engine;
		}
		return result;
	}

	public MediaEngine[] getAllMediaEngines() {
		return getAllMediaEngines(this);
	}

	private static boolean filterMediaEngine(String info, MediaEngine engine) {
		if (null == info) {
			info = "";
		}
		String filter = engine.getFilter();
		if (null == filter) {
			filter = "";
		}

		if (filter.endsWith("*")) {
			filter = filter.substring(0, filter.length() - 1);
		}

		return info.startsWith(filter);
	}

	// algorithm
	// 1) if queuing media request, choose media engine with greatest capacity
	// 2) choose least recently used media engine
	// 3) if least recently used media engine has performance index set, cycle
	// through media engines based on performance index
	private static synchronized MediaEngine getAvailableMediaEngineStatic(
			MediaEngineManager mem, String clientInformation,
			boolean forQueue) throws EspException {

		MediaEngineEntry mees[] = getMediaEngineCache(mem);
		if (null == mees) {
			return null;
		}

		MediaEngineEntry leastRecentlyUsed = null;
		MediaEngineEntry leastRecentlyUsedWithPerformanceIndex = null;

		MediaEngineEntry entryWithGreatestCapacity = null;
		long greatestCapacity = -2000000000;

		for (MediaEngineEntry mee : mees) {
			if (false == filterMediaEngine(clientInformation, mee.engine)) {
				continue;
			}
			if (null == entryWithGreatestCapacity) {
				entryWithGreatestCapacity = mee;
				// Spare capacity is capacity minus outstanding queued uses. Capacity 4 with 3
				// queued gives 1, which loses to capacity 2 with none queued; on a tie the earlier
				// engine stays.
				greatestCapacity = mee.engine.getCapacity() - mee.queuedUseCount;
			} else {
				long spareCapacity = mee.engine.getCapacity()
						- mee.queuedUseCount;
				if (spareCapacity > greatestCapacity) {
					entryWithGreatestCapacity = mee;
					greatestCapacity = spareCapacity;
				}
			}

			if (null == leastRecentlyUsed) {
				leastRecentlyUsed = mee;
			} else if (mee.lastUsed < leastRecentlyUsed.lastUsed) {
				leastRecentlyUsed = mee;
			}

			// Recorded whenever the current least-recently-used entry still has selections left in
			// its performance-index cycle. The last such candidate seen during the scan is kept,
			// even if a later entry became least recently used.
			if (null != leastRecentlyUsed
					&& leastRecentlyUsed.selectCounter < leastRecentlyUsed.engine
							.getPerformanceIndex()) {
				leastRecentlyUsedWithPerformanceIndex = leastRecentlyUsed;
			}

		}

		MediaEngineEntry selected = null;
		// Queued requests take the engine with the most spare capacity and reserve one unit, which
		// releaseMediaEngine gives back. Other requests take the least recently used engine that
		// has cycle selections left, or else the plain least recently used one.
		if (forQueue) {
			selected = entryWithGreatestCapacity;
			if (null != selected) {
				selected.queuedUseCount++;
			}
		} else {
			selected = leastRecentlyUsedWithPerformanceIndex;
			if (null == selected) {
				selected = leastRecentlyUsed;
			}
		}

		if (null != selected) {

			selected.lastUsed = new Date().getTime();
			// The counter cycles through 1..performance index: with index 3 it runs 1, 2, 3 and
			// then wraps back to 1.
			selected.selectCounter++;
			if (selected.selectCounter > selected.engine.getPerformanceIndex()) {
				selected.selectCounter = 1;
			}

			PortfolioLog.debug("using media engine "
					+ getMediaEngineLogName(selected.engine));

			return selected.engine;
		}

		return null;
	}

	/**
	 * Undoes the queued-use reservation of a forQueue selection by finding the cached entry with
	 * the same address and port. Null arguments, an empty cache or no match change nothing.
	 */
	public synchronized static void releaseMediaEngine(MediaEngineManager mem,
			MediaEngine me) throws EspException {

		if (null == mem || null == me) {
			return;
		}

		MediaEngineEntry mees[] = getMediaEngineCache(mem);
		if (null == mees) {
			return;
		}

		for (MediaEngineEntry mee : mees) {
			if (mee.engine.getAddress().equals(me.getAddress())
					&& mee.engine.getPort() == me.getPort()) {
				mee.queuedUseCount--;
				break;
			}
		}
	}

	public MediaEngine getAvailableMediaEngine(String clientInformation,
			boolean forQueue) throws EspException {

		MediaEngine me = getAvailableMediaEngineStatic(this, clientInformation,
				forQueue);

		// A null result, from an empty cache or from no engine passing the filter, becomes an
		// UnexpectedError fault.
		if (null == me) {
			String msg = "No Media Engine found for IP address ["
					+ clientInformation + "]";
			PortfolioLog.error(msg);
			throw new DamEspException(FaultCode.UnexpectedError, msg);
		}

		return me;
	}

	private static synchronized void invalidateMediaEngineCacheInternal() {
		meCache = null;
		builtInEngine = null;
	}

	/**
	 * Rebuilds the cache at once with a new manager instance. This re-queries every engine's
	 * hardware and starts all selection counters and queued-use counts again from zero.
	 */
	public static void invalidateMediaEngineCache() {
		invalidateMediaEngineCacheInternal();
		getAllMediaEngines(new MediaEngineManager());
	}
}
