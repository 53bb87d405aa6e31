/*
 * Reads an ISO base media (MP4) file into per-track samples and serves sample data from the same
 * seekable stream. The constructor parses the box tree once. When moov holds an mvex box, each
 * kept trak becomes a FragmentedTrack whose samples are built up front from every top-level moof
 * in file order. Otherwise each becomes a SampleTableTrack that works out its samples from its
 * stbl tables while iterating. Every track info handed out is a TypedTrackInfo pointing back to
 * its track object, which getTrackSamples relies on to create iterators.
 */
package codec2;

import static codec2.IsoBoxes.*;

import com.quanoria.io.ByteArray;
import com.quanoria.uv.media.core.IMedia.ITrackSample;
import com.quanoria.uv.media.core.IMediaFileReader;
import com.quanoria.uv.media.core.MediaContainer;
import com.quanoria.uv.media.core.MediaTrackInfo;
import com.quanoria.uv.media.util.AbstractTrackSampleIterator;
import com.quanoria.uv.media.util.InterleavedTrackSamplesIterator;
import com.quanoria.uv.media.util.MediaTrackSamplesIterator;
import com.quanoria.uv.media.util.MediaUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class IsoMp4Reader extends AbstractMediaFileReader implements IMediaFileReader
{
	/**
	 * Owned by the reader: readTrackSample reads sample bytes from it and close closes it.
	 */
	private final SeekableInputStream source;
	private final AbstractMediaFileReader.TrackInfoHolder<IsoBoxes.Box[]> tracks;

	public IsoMp4Reader(String name, SeekableInputStream source) throws IOException
	{
		super(name, MediaContainer.ISO);

		this.source = source;

		Box[] mp4boxes;
		Box mvex;
		Box[] moovKids;

		// The top-level boxes give the moov children used by both branches below, and whether moov
		// holds an mvex box decides which branch runs.
		mp4boxes = readBoxes(source, new BoxFilter());
		moovKids = (Box[]) findBox(mp4boxes, 1836019574 /* moov */).payload;
		mvex = findBox(moovKids, 1836475768 /* mvex */);

		final AbstractMediaFileReader.TrackInfoHolder<IsoBoxes.Box[]> holder;
		if (mvex != null) {
			Box[] mvexChildren = (Box[]) mvex.payload;

			List<FragmentedTrack> tracksList = new ArrayList<FragmentedTrack>();
			// Only traks whose getObjectType is 0, 1 or 2 are kept, and others are skipped without
			// error. Each kept trak is paired with the trex found for its track id, so runs
			// lacking defaults can fall back to it.
			for (Box trak : moovKids) {
				if (trak.type == 1953653099 /* trak */) {
					Box[] children = (Box[]) trak.payload;
					Trex trackConfig = findSampleEntry(mvexChildren, getTrackId(children));
					switch (getObjectType(children)) {
					case 0:
					case 1:
					case 2:
						tracksList.add(new FragmentedTrack(children, trackConfig));
						break;
					}
				}
			}

			// moof boxes are visited in file order and each traf is appended to the track with the
			// matching id. The order matters because decodeTime and sample ids carry over from one
			// traf to the next. A traf whose id matches no kept track is dropped.
			for (Box moof : mp4boxes) {
				if (moof.type == 1836019558 /* moof */) {
					Box[] moofKids = (Box[]) moof.payload;
					for (Box traf : moofKids) {
						if (traf.type == 1953653094 /* traf */) {
							Box[] trafKids = (Box[]) traf.payload;
							for (FragmentedTrack track : tracksList) {
								if (track.trackHeader.trackId == getFragmentTrackId(trafKids)) {
									track.buildSamples(track.samples, trafKids);
									break;
								}
							}
						}
					}
				}
			}

			//fixup duration
			for (FragmentedTrack track : tracksList) {
				// The samples were built with no track, and the info held -1 placeholders for
				// duration and count, so both are replaced here. The duration is the last sample's
				// timestamp in ms, or 0 when the track got no samples, and setSamplesTrack links
				// the samples to the new info.
				long duration = track.samples.isEmpty()
					? 0
					: track.samples.get(track.samples.size() - 1).getTimestamp();
				track.track = new TypedTrackInfo<FragmentedTrack>(track.track.id,
						track.track.type, track.track.codec, track.track.codecConfig,
						0, duration, track.samples.size(), track);
				MediaUtils.setSamplesTrack(track.samples, track.track);
			}

			MediaTrackInfo[] tmp = new MediaTrackInfo[tracksList.size()];
			for (int i = 0; i < tmp.length; ++i)
				tmp[i] = tracksList.get(i).track;
			holder = new AbstractMediaFileReader.TrackInfoHolder<IsoBoxes.Box[]>(tmp);
		}
		else {
			List<MediaTrackInfo> tmp = new ArrayList<MediaTrackInfo>();
			for (Box trak : moovKids) {
				if (trak.type == 1953653099 /* trak */) {
					Box[] trakChildren = (Box[]) trak.payload;
					switch (getObjectType(trakChildren)) {
					case 0:
					case 1:
					case 2:
						tmp.add(new SampleTableTrack(trakChildren).track);
						break;
					}
				}
			}
			holder = new AbstractMediaFileReader.TrackInfoHolder<IsoBoxes.Box[]>(tmp.toArray(new MediaTrackInfo[tmp.size()]));
		}
		this.tracks = holder;
	}

	public MediaTrackInfo[] getTracksInfo()
	{
		return tracks.tracks;
	}

	/**
	 * A null track means all tracks: one iterator per track, each starting at time, merged by
	 * InterleavedTrackSamplesIterator. A non-null track must be an info produced by this reader,
	 * since it is cast to TypedTrackInfo to reach its track object.
	 */
	public Iterator<ITrackSample> getTrackSamples(MediaTrackInfo track, long time)
	{
		if (track == null) {
			Iterator<ITrackSample>[] samples = new Iterator[tracks.tracks.length];
			for (int i = 0; i < samples.length; ++i) {
				TypedTrackInfo<TrackBase> typedTrack = (TypedTrackInfo<TrackBase>) tracks.tracks[i];
				samples[i] = typedTrack.track.createIterator(time);
			}
			return new InterleavedTrackSamplesIterator(samples);
		}

		TypedTrackInfo<TrackBase> typedTrack = (TypedTrackInfo<TrackBase>) track;
		return typedTrack.track.createIterator(time);
	}

	public ByteArray readTrackSample(ITrackSample s, byte[] b, int r) throws IOException
	{
		return MediaUtils.readTrackSample(source, s, b, r);
	}

	public void close() throws IOException
	{
		source.close();
	}

	private static abstract class TrackBase
	{
		public abstract Iterator<ITrackSample> createIterator(long time);
	}

	/**
	 * Holds one fragmented track's samples, built before any iteration. decodeTime persists
	 * between buildSamples calls, so each traf continues the previous one's timeline.
	 */
	static final class FragmentedTrack extends TrackBase
	{
		private Trex sampleDescription = null;
		Tkhd  trackHeader = null;
		private Box[] trafChildren = null;
		private Mdhd  mediaHeader = null;
		private Box[] trunBoxes = null;
		private Box[] sampleTableBoxes = null;
		private Stsd  stsd = null;

		private final Object codecData;
		List<ITrackSample> samples = new ChunkedList<ITrackSample>();
		private long decodeTime = 0;

		TypedTrackInfo<FragmentedTrack> track = null;

		public FragmentedTrack(Box[] trakChildren, Trex sampleDescription) throws IOException
		{
			this.sampleDescription = sampleDescription;

			// trafChildren and trunBoxes hold the mdia and minf children here, as the box types
			// passed show. Only the first stsd entry sets the codec and its config.
			trackHeader = (Tkhd) findBoxValue(trakChildren, 1953196132 /* tkhd */);
			trafChildren = (Box[]) findBoxValue(trakChildren, 1835297121 /* mdia */);
			mediaHeader = (Mdhd) findBoxValue(trafChildren, 1835296868 /* mdhd */);
			trunBoxes = (Box[]) findBoxValue(trafChildren, 1835626086 /* minf */);
			sampleTableBoxes = (Box[]) findBoxValue(trunBoxes, 1937007212 /* stbl */);
			stsd = (Stsd) findBoxValue(sampleTableBoxes, 1937011556 /* stsd */);
			codecData = BaseMath.parseConfig(stsd.entries[0]);
			final int stsdFormat = stsd.entries[0].type;

			// Duration and sample count stay -1 until the IsoMp4Reader constructor has read all
			// fragments and replaces this info.
			track = new TypedTrackInfo<FragmentedTrack>(trackHeader.trackId, getObjectType(trakChildren),
					normalizeCodec(stsdFormat), getCodecConfig(stsdFormat, codecData), 0, -1, -1, this);
		}

		/**
		 * Appends one traf's samples to samples and returns the same list. tfhd defaults win over
		 * the trex ones only when tfhd flag 0x08 (duration) or 0x20 (flags) is set. Within a run,
		 * trun flags 0x100 and 0x400 make per-sample durations and flags win over those defaults.
		 */
		public List<ITrackSample> buildSamples(final List<ITrackSample> samples, Box[] trafKids)
		{
			Tfhd tfhd = (Tfhd) findBoxValue(trafKids, 1952868452 /* tfhd */);
			final int defaultSampleDuration = (tfhd.flags & 8) != 0 ? tfhd.defaultSampleDuration : sampleDescription.defaultSampleDuration;
			final int defaultSampleFlags = (tfhd.flags & 32) != 0 ? tfhd.defaultSampleFlags : sampleDescription.defaultSampleFlags;
			ITrackSample lastSample = (samples.isEmpty())
				? null
				: samples.get(samples.size() - 1);

			for (Box trun : trafKids) {
				if (trun.type == 1953658222 /* trun */) {
					Trun trafTrun = (Trun) trun.payload;
					if (trafTrun.samples.length == 0)
						continue;

					// Samples of a run are contiguous: the first starts at the base offset plus
					// the run's data offset, and each next one starts right after the previous
					// sample's size.
					long fileOffset = tfhd.baseDataOffset + trafTrun.dataOffset;
					Trun.TrunSample firstSample = trafTrun.samples[0];
					// The first sample's flags come from the run's first-sample-flags field
					// (0x004), then from its own flags (0x400), then from the default. Bit 16 is
					// the non-sync bit, so a clear bit marks a key frame.
					int firstSampleFlags = (trafTrun.flags & 0x000004) != 0
						? trafTrun.firstSampleFlags
						: (trafTrun.flags & 0x000400) != 0
							? firstSample.flags
							: defaultSampleFlags;
					boolean keyFrame = ((firstSampleFlags >> 16) & 1) == 0;

					// Each sample is decoded at the sum of the durations before it and presented
					// its composition offset (0x800) later. Multiplying before dividing keeps
					// precision: 45000 at timeScale 90000 gives 500 ms.
					final int compositionFlag = trafTrun.flags & 0x000800;
					long firstTimestamp = (decodeTime + (compositionFlag != 0 ? firstSample.compositionTimeOffset : 0)) * 1000 / mediaHeader.timeScale;
					// The very first sample of the track gets id 0.
					if (lastSample == null) {
						samples.add(lastSample = new MediaUtils.TrackSampleX(null, 0, 0,
							firstTimestamp,
							firstSample.size,
							keyFrame,
							fileOffset));
					} else {
						// Each later sample's duration is its timestamp minus the previous
						// sample's, cast to int. For example, at timeScale 90000 with 3000-unit
						// durations, the timestamps 0, 33 and 66 give durations of 33 and 33.
						samples.add(lastSample = new MediaUtils.TrackSampleX(null,
								(int) lastSample.getId() + 1,
								(int) (firstTimestamp - samples.get(samples.size() - 1).getTimestamp()),
								firstTimestamp, firstSample.size, keyFrame, fileOffset));
					}
					decodeTime += (trafTrun.flags & 0x000100) != 0
						? firstSample.duration
						: defaultSampleDuration;

					fileOffset += firstSample.size;
					for (int i = 1; i < trafTrun.samples.length; ++i) {
						Trun.TrunSample sample = trafTrun.samples[i];
						int sampleFlags = (trafTrun.flags & 0x000400) != 0
							? sample.flags
							: defaultSampleFlags;
						boolean keyframe = ((sampleFlags >> 16) & 1) == 0;

						long timestamp = (decodeTime + (compositionFlag != 0 ? sample.compositionTimeOffset : 0)) * 1000 / mediaHeader.timeScale;
						samples.add(lastSample = new MediaUtils.TrackSampleX(null,
								(int) lastSample.getId() + 1,
								(int) (timestamp - samples.get(samples.size() - 1).getTimestamp()),
								timestamp, sample.size, keyframe, fileOffset));
						decodeTime += (trafTrun.flags & 0x000100) != 0
							? sample.duration
							: defaultSampleDuration;
						fileOffset += sample.size;
					}
				}
			}

			return samples;
		}

		/**
		 * Iterates the prebuilt list from the position that MediaUtils.findTrackSample gives for
		 * time.
		 */
		@Override
		public Iterator<ITrackSample> createIterator(long time)
		{
			return new MediaTrackSamplesIterator(samples,
					MediaUtils.findTrackSample(samples, time));
		}
	}

	/**
	 * Describes a non-fragmented track by its stbl tables and stores no samples. Its iterators
	 * compute each sample's offset, size, time and key flag on the fly.
	 */
	static final class SampleTableTrack extends TrackBase
	{
		private Tkhd trackHeader = null;
		private Box[] mdiaBoxes = null;
		Mdhd mediaHeader = null;
		private Box[] minfBoxes = null;
		private Box[] stblBoxes = null;
		Stco chunkOffsets = null;
		Stsc sampleToChunk = null;
		private Stsd sampleDescriptions = null;
		private Stsz sampleSizes = null;
		private Stts timeToSample = null;
		Stss syncSampleTable = null;
		Ctts compositionOffsets = null;
		private final Object codecData;
		private final byte[] codecConfig;

		final TypedTrackInfo<SampleTableTrack> track;

		private int samplesPerFrame;
		private int bytesPerUnit;

		public SampleTableTrack(Box[] trakBoxes) throws IOException
		{
			trackHeader = (Tkhd) findBoxValue(trakBoxes, 1953196132 /* tkhd */);
			mdiaBoxes = (Box[]) findBoxValue(trakBoxes, 1835297121 /* mdia */);
			mediaHeader = (Mdhd) findBoxValue(mdiaBoxes, 1835296868 /* mdhd */);
			minfBoxes = (Box[]) findBoxValue(mdiaBoxes, 1835626086 /* minf */);
			stblBoxes = (Box[]) findBoxValue(minfBoxes, 1937007212 /* stbl */);
			chunkOffsets = (Stco) findMetadataBox(stblBoxes).payload;
			sampleToChunk = (Stsc) findBoxValue(stblBoxes, 1937011555 /* stsc */);
			sampleDescriptions = (Stsd) findBoxValue(stblBoxes, 1937011556 /* stsd */);
			sampleSizes = (Stsz) findBoxValue(stblBoxes, 1937011578 /* stsz */);
			timeToSample = (Stts) findBoxValue(stblBoxes, 1937011827 /* stts */);
			syncSampleTable = (Stss) findBoxValue(stblBoxes, 1937011571 /* stss */);
			compositionOffsets = (Ctts) findBoxValue(stblBoxes, 1668576371 /* ctts */);
			codecData = BaseMath.parseConfig(sampleDescriptions.entries[0]);
			final int stsdFormat = sampleDescriptions.entries[0].type;

			bytesPerUnit = 1;
			samplesPerFrame = 1;

			// A nonzero constant sample size (see isFragmented) means every size comes from one
			// value. For the sowt and twos formats, 480 units are grouped into each emitted
			// sample, at 4 bytes per unit.
			if (isFragmented()) {
				switch (stsdFormat) {
				case 1936684916: //sowt
				case 1953984371: //twos
					bytesPerUnit = 4;
					samplesPerFrame = 480;
					break;
				}
			}

			codecConfig = getCodecConfig(stsdFormat, codecData);

			int codec = normalizeCodec(stsdFormat);
			// The duration of sample 0 decides which of the two codec ids this format is reported
			// with.
			if (codec == 3210752
				&& (getSampleDuration(0) == 1152)) {
				codec = 3207552;
			}

			// The track duration is converted to ms: 900000 units at timeScale 90000 give 10000.
			track = new TypedTrackInfo<SampleTableTrack>(trackHeader.trackId, getObjectType(trakBoxes), codec,
					codecConfig, 0, mediaHeader.duration * 1000L / mediaHeader.timeScale,
					computeSampleCount(), this);
		}

		public long getChunkOffset(int index)
		{
			return chunkOffsets.offsets[index];
		}

		/**
		 * With a size table, the count is the table's length. Otherwise each stsc run covers the
		 * chunks up to the next run's first chunk, and the last run reaches the final chunk; the
		 * raw total is then divided by samplesPerFrame. For example, runs {1, 960} and {3, 480}
		 * over 4 chunks give 2*960 + 2*480 = 2880 units, or 6 frames at 480.
		 */
		private int computeSampleCount()
		{
			if (!isFragmented()) {
				return sampleSizes.sizeTable.length;
			}

			if (sampleToChunk.entries.length == 0 || chunkOffsets.offsets.length == 0)
				return 0;

			long result = 0;
			for (int i = 1; i < sampleToChunk.entries.length; ++i) {
				Stsc.StscEntry prev = sampleToChunk.entries[i - 1];
				result += (sampleToChunk.entries[i].firstChunk - (long) prev.firstChunk) * prev.samplesPerChunk;
			}

			Stsc.StscEntry last = sampleToChunk.entries[sampleToChunk.entries.length - 1];
			result += (chunkOffsets.offsets.length - last.firstChunk + 1L) * last.samplesPerChunk;

			return (int) Math.max(0, Math.min(result / samplesPerFrame, Integer.MAX_VALUE));
		}

		/**
		 * In the constant-size case the index is ignored and the size is scaled by bytesPerUnit.
		 * FragmentedIterator multiplies it again by samplesPerFrame to get a whole frame.
		 */
		public long getSampleSize(int index)
		{
			if (isFragmented()) {
				return sampleSizes.constantSize * bytesPerUnit;
			} else
				return sampleSizes.sizeTable[index];
		}

		/**
		 * Each stts entry packs a run's sample count in its high 32 bits and the run's duration in
		 * its low 32. Runs are scanned until one covers index. For example, runs (3, 1024) and (2,
		 * 512) give 512 for index 4, and any index past the last run gives 0.
		 */
		public long getSampleDuration(int index)
		{
			long length = 0;
			for (int i = 0; i < timeToSample.entries.length; ++i) {
				long e = timeToSample.entries[i];

				long count = (e >> 32) & 0xffffffffL;
				if (index < length + count)
					return e & 0xffffffffL;

				length += count;
			}

			return 0;
		}

		/**
		 * Uses the same run lookup over ctts, giving 0 when the table is absent or when index is
		 * past its runs.
		 */
		public long getCompositionOffset(int index)
		{
			if (compositionOffsets == null)
				return 0;

			long length = 0;
			for (int i = 0; i < compositionOffsets.entries.length; ++i) {
				long e = compositionOffsets.entries[i];

				long count = (e >> 32) & 0xffffffffL;
				if (index < length + count)
					return e & 0xffffffffL;

				length += count;
			}

			return 0;
		}

		public Stsc.StscEntry getChunkRun(int index)
		{
			return sampleToChunk.entries[index];
		}

		/**
		 * True when stsz has a nonzero constant size, whether or not the file has fragments. The
		 * result steers computeSampleCount, getSampleSize and the choice of iterator.
		 */
		private boolean isFragmented()
		{
			return sampleSizes.constantSize != 0;
		}

		@Override
		public Iterator<ITrackSample> createIterator(long time)
		{
			if (isFragmented())
				return new FragmentedIterator(track.frames, samplesPerFrame, time);
			else
				return new SampleTableIterator(track.frames, time);
		}

		/**
		 * Walks the chunks in order and emits one sample per samplesPerFrame units. Every sample
		 * is flagged as a key frame and placed at its chunk offset plus the bytes already emitted
		 * from that chunk.
		 */
		final class FragmentedIterator extends AbstractTrackSampleIterator
		{
			private final int sampleCount;
			private final int samplesPerFrame;
			private MediaUtils.TrackSampleX current = null;
			private boolean active = true;

			private int runIndex = 0;
			private int chunk = 0;
			private int inChunk = 0;
			private int bytesInChunk = 0;
			private long offset = 0;
			private long samplesInChunk = 0;
			private int index = -1;
			private long elapsed = 0;

			public FragmentedIterator(long frames, int samplesPerFrame, long ts)
			{
				this.sampleCount = (int) frames;
				this.samplesPerFrame = samplesPerFrame;

				// A positive ts in ms steps forward until the current sample's timestamp reaches
				// it, and hasNext has then already produced that sample.
				if (ts > 0) {
					while (hasNext()) {
						if (current.timestamp >= ts)
							break;
					}
				}
			}

			public boolean hasNext()
			{
				if (!active)
					return false;

				if (index == -1) {
					if (chunkOffsets.offsets.length == 0 || sampleToChunk.entries.length == 0) {
						current = null;
						active = false;
						return false;
					}
					offset = getChunkOffset(chunk);
					samplesInChunk = getChunkRun(runIndex).samplesPerChunk;
					index = 0;
					elapsed = 0;
				} else {
					++index;
					// elapsed is kept in units times 1000, so dividing it by timeScale below
					// yields ms.
					elapsed += 1000 * samplesPerFrame * getSampleDuration(index);
				}

				if (index >= sampleCount || chunk >= chunkOffsets.offsets.length) {
					current = null;
					active = false;
					return false;
				}

				long size = getSampleSize(index) * samplesPerFrame;

				long timestamp = elapsed / mediaHeader.timeScale;
				current = new MediaUtils.TrackSampleX(track, index,
						(int) (current == null ? 0 : timestamp - current.timestamp),
						timestamp, size, true,
						offset + bytesInChunk);

				bytesInChunk += size;

				// A chunk of 960 units with samplesPerFrame 480 yields two samples before the walk
				// moves to the next chunk.
				if (++inChunk * samplesPerFrame < samplesInChunk)
					return true;

				// Past the last chunk the offset becomes 0, and the next call stops at the chunk
				// bound check. chunk is 0-based while the stsc firstChunk is 1-based, hence chunk
				// + 1 in the run switch.
				offset = ++chunk < chunkOffsets.offsets.length
					? getChunkOffset(chunk)
					: 0;
				bytesInChunk = 0;
				inChunk = 0;

				if (runIndex + 1 < sampleToChunk.entries.length) {
					if (chunk + 1 == getChunkRun(runIndex + 1).firstChunk) {
						++runIndex;
						samplesInChunk = getChunkRun(runIndex).samplesPerChunk;
					}
				}

				return true;
			}

			/**
			 * Returns the sample produced by the last hasNext call; once the iterator is
			 * exhausted, the base class decides what happens.
			 */
			@Override
			public ITrackSample next()
			{
				if (active)
					return current;
				else
					return super.next();
			}
		}

		/**
		 * Walks chunks and samples like FragmentedIterator, but with per-sample sizes, stts
		 * durations, ctts offsets and stss key flags. advance does the stepping for both hasNext
		 * and seeking.
		 */
		final class SampleTableIterator extends AbstractTrackSampleIterator
		{
			private final int sampleCount;
			private MediaUtils.TrackSampleX current = null;
			private boolean active = true;

			private int runIndex = 0;
			private int chunk = 0;
			private int inChunk = 0;
			private int bytesInChunk = 0;
			private long offset = 0;
			private long samplesInChunk = 0;
			private long syncSample = 0;
			private int syncIndex = 0;
			private int index = -1;
			private long elapsed = 0;

			public SampleTableIterator(long frames, long ts)
			{
				this.sampleCount = (int) frames;

				// ts is in ms and is scaled by timeScale to compare with elapsed, which is kept in
				// units times 1000. For example, ts 2000 at timeScale 1000 with 40-unit samples
				// ends the scan after 50 samples.
				if (ts > 0) {
					if (syncSampleTable != null) {
						int seek = -1;
						long elapsed = 0;
						long syncIndex = 0;
						long syncSample = syncSampleTable.syncTable.length > 0
							? syncSampleTable.syncTable[0]
							: Integer.MAX_VALUE;

						long timeScale = mediaHeader.timeScale;
						long timestamp = ts * timeScale;

						// find the last sync sample before the target time
						for (long i = 0; i < frames; ++i) {
							// Each sync table entry reached before the target time updates seek,
							// so the last one met wins.
							if (i == syncSample) {
								seek = (int) i - 2;
								syncSample = ++syncIndex < syncSampleTable.syncTable.length
									? syncSampleTable.syncTable[(int) syncIndex]
									: Integer.MAX_VALUE;
							}

							elapsed += 1000 * (getSampleDuration((int) i));
							if (elapsed >= timestamp) {
								break;
							}
						}

						// Advances, discarding samples below seek, until the first sample that is
						// built. If seek stayed -1, the first hasNext gives sample 0.
						if (seek >= 0) for (;;) {
							if (!advance(seek))
								break;
							if (current == null)
								continue;
							break;
						}
					} else {
						// Without a sync table every sample is a key frame, so the iterator steps
						// forward until a timestamp reaches ts.
						while (hasNext()) {
							if (current.timestamp >= ts)
								break;
						}
					}
				}
			}

			public boolean hasNext()
			{
				return advance(-1);
			}

			@Override
			public ITrackSample next()
			{
				if (active)
					return current;
				else
					return super.next();
			}

			/**
			 * Moves to the next sample and builds it into current, or sets current to null when
			 * index is below beforeKeySample. Skipped samples still add their size to the chunk
			 * position, so later offsets stay right. Returns false once the samples or chunks run
			 * out.
			 */
			private boolean advance(int beforeKeySample)
			{
				if (!active)
					return false;

				long samplesElapsed = 0;
				if (index == -1) {
					if (chunkOffsets.offsets.length == 0 || sampleToChunk.entries.length == 0) {
						current = null;
						active = false;
						return false;
					}
					offset = getChunkOffset(chunk);
					samplesInChunk = getChunkRun(runIndex).samplesPerChunk;
					syncIndex = 0;
					syncSample = syncSampleTable == null
						? 0
						: syncIndex < syncSampleTable.syncTable.length
							? syncSampleTable.syncTable[syncIndex]
							: Integer.MAX_VALUE;
					index = 0;
					elapsed = 0;
				} else {
					++index;
					samplesElapsed = 1000 * getSampleDuration(index);
					elapsed += samplesElapsed;
				}

				if (index >= sampleCount || chunk >= chunkOffsets.offsets.length) {
					current = null;
					active = false;
					return false;
				}

				long size = getSampleSize(index);

				// The timestamp adds the ctts offset to the decode time, both scaled by 1000, so
				// the division below gives ms. The duration stored is the increment made at this
				// step, which is 0 for the first sample.
				long timestamp = elapsed + (compositionOffsets == null
						? 0
						: 1000 * getCompositionOffset(index));
				long timeScale = mediaHeader.timeScale;

				if (index < beforeKeySample) {
					current = null;
				} else {
					boolean keyFrame;
					// syncSample holds the next 1-based stss entry. With stss [1, 5], index 0 is a
					// key frame and moves syncSample to 5; indexes 1 to 3 are not key frames;
					// index 4 is a key frame and sets syncSample to Integer.MAX_VALUE.
					if (syncSampleTable == null) {
						keyFrame = true;
					} else if (index + 1 < syncSample) {
						keyFrame = false;
					} else {
						syncSample = ++syncIndex < syncSampleTable.syncTable.length
							? syncSampleTable.syncTable[syncIndex]
							: Integer.MAX_VALUE;
						keyFrame = true;
					}
					current = new MediaUtils.TrackSampleX(track, index,
							(int) (samplesElapsed / timeScale),
							timestamp / timeScale, size,
							keyFrame,
							offset + bytesInChunk);
				}

				bytesInChunk += size;

				if (++inChunk < samplesInChunk)
					return true;

				offset = ++chunk < chunkOffsets.offsets.length
					? getChunkOffset(chunk)
					: 0;
				bytesInChunk = 0;
				inChunk = 0;

				// chunk is 0-based while firstChunk is 1-based. With runs {1, 2} and {3, 1},
				// chunks 0 and 1 hold two samples each, and reaching chunk 2 switches to one
				// sample per chunk.
				if (runIndex + 1 < sampleToChunk.entries.length) {
					if (chunk + 1 == getChunkRun(runIndex + 1).firstChunk) {
						++runIndex;
						samplesInChunk = getChunkRun(runIndex).samplesPerChunk;
					}
				}

				return true;
			}
		}
	}
}
