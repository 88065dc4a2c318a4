/*
 * Uses mp4parser to load an MP4 file, optionally crops every track to begin near a requested time,
 * and rebuilds the movie into its top-level boxes, each wrapped as a DataBlob together with the
 * file source. The cut point comes from the first track that has sync samples, so all tracks are
 * cut at the same key-frame time. The source is passed to every blob and is closed here only when
 * building fails.
 */
package dalveza.portfolio.util;

import com.coremedia.iso.boxes.Box;
import com.coremedia.iso.boxes.Container;
import com.googlecode.mp4parser.FileDataSourceImpl;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.googlecode.mp4parser.authoring.tracks.CroppedTrack;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Rewrites an MP4 movie so that it starts at a given time, as a list of boxes to stream.
 */
public class StreamVideo {

	public static List<DataBlob> getMovieAsBlobs(String path, double startTime) throws IOException {
		FileDataSourceImpl source = new FileDataSourceImpl(path);
		try {
			Movie movie = MovieCreator.build(source);
			// A start time of 0 or less skips cropping and streams the whole movie; if no track
			// has sync samples, the requested time itself is used as the cut point.
			if (startTime > 0) {
				// start at the key frame at or before the start time
				double start = startTime;
				for (Track track : movie.getTracks()) {
					if (track.getSyncSamples() != null && track.getSyncSamples().length > 0) {
						start = keyFrameTime(track, startTime);
						break;
					}
				}
				List<Track> tracks = new ArrayList<Track>();
				for (Track track : movie.getTracks()) {
					// Each track is cropped from its own first sample at or after the cut point to
					// its end; a cut point past the last sample leaves that track empty.
					tracks.add(new CroppedTrack(track, sampleAt(track, start), track.getSamples().size()));
				}
				movie.setTracks(tracks);
			}
			Container container = new DefaultMp4Builder().build(movie);
			List<DataBlob> blobs = new ArrayList<DataBlob>();
			for (Box box : container.getBoxes()) {
				blobs.add(new DataBlob(box, source));
			}
			return blobs;
		} catch (IOException e) {
			source.close();
			throw e;
		} catch (RuntimeException e) {
			source.close();
			throw e;
		}
	}

	// index of the first sample at or after time (seconds)
	private static long sampleAt(Track track, double time) {
		long[] durations = track.getSampleDurations();
		double timescale = track.getTrackMetaData().getTimescale();
		double t = 0;
		for (int i = 0; i < durations.length; i++) {
			// Example: durations 1000, 1000, 1000 at timescale 1000 and time 1.5 give sample start
			// times 0, 1 and 2 s, so index 2 is returned.
			if (t >= time)
				return i;
			t += durations[i] / timescale;
		}
		return durations.length;
	}

	// time of the last sync sample at or before time
	private static double keyFrameTime(Track track, double time) {
		long[] sync = track.getSyncSamples();
		long[] durations = track.getSampleDurations();
		double timescale = track.getTrackMetaData().getTimescale();
		double t = 0;
		double result = 0;
		int s = 0;
		for (int i = 0; i < durations.length && t <= time; i++) {
			// Sync sample numbers are 1-based, so index i matches number i + 1, and the single
			// cursor s only moves forward, which takes them in rising order. Example: sync samples
			// 1 and 3, each sample 1 s long, time 2.5: sample 3 starts at 2 s, not past 2.5, so
			// 2.0 is returned.
			if (s < sync.length && sync[s] == i + 1) {
				result = t;
				s++;
			}
			t += durations[i] / timescale;
		}
		return result;
	}
}
