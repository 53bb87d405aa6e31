/*
 * Listens to Matroska element events, turning track entries into MatroskaTrackBuilders and block
 * data into their samples. While a Cluster is open, a ClusterHandler receives the child checks,
 * values and skipped elements, and the end of the Cluster drops it. Blocks are matched to tracks
 * by number, so Tracks must end before any cluster whose blocks should be kept.
 */
package codec2;

import static codec2.MatroskaEbml.*;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public final class MatroskaDemuxer extends ElementListener
{
	/**
	 * Empty until the Tracks element ends, when it is replaced as a whole.
	 */
	public MatroskaTrackBuilder[] tracks = new MatroskaTrackBuilder[0];

	private ElementListener clusterHandler = null;

	@Override
	public boolean shouldParseChild(ElementType parentType, ElementType type)
	{
		return clusterHandler != null
			? clusterHandler.shouldParseChild(parentType, type)
			: true;
	}

	@Override
	public void onElementValue(ElementType parentType, ElementValue value)
	{
		if (clusterHandler != null)
			clusterHandler.onElementValue(parentType, value);

		ElementType seekId = MatroskaIds.SeekID;
	}

	@Override
	public boolean shouldParse(ElementType type)
	{
		if (type == MatroskaIds.Cluster)
			clusterHandler = new ClusterHandler();

		return true;
	}

	@Override
	public void onElementParsed(ElementValue value)
	{
		// The end of a BlockGroup settles the key flag of its Block.
		if (value.type == MatroskaIds.BlockGroup && clusterHandler != null)
			clusterHandler.onElementParsed(value);

		if (value.type == MatroskaIds.Cluster) {
			clusterHandler = null;
			return;
		}

		// Only entries holding an Audio or Video element become builders; all other entries are
		// left out.
		if (value.type == MatroskaIds.Tracks) {
			List<MatroskaTrackBuilder> tmp = new ArrayList<MatroskaTrackBuilder>(
					((ElementValue[]) value.value).length);
			for (ElementValue e : (ElementValue[]) value.value) {
				// 0 for audio tracks, 1 for video tracks
				if (findElement(e, MatroskaIds.Audio) != null) {
					tmp.add(new MatroskaTrackBuilder(e, 0));
				} else if (findElement(e, MatroskaIds.Video) != null) {
					tmp.add(new MatroskaTrackBuilder(e, 1));
				}
			}
			tracks = tmp.toArray(new MatroskaTrackBuilder[tmp.size()]);
		}
	}

	@Override
	public void onSkipped(SeekableInputStream source) throws IOException
	{
		if (clusterHandler != null)
			clusterHandler.onSkipped(source);
	}

	/**
	 * Keeps the cluster's base timecode and turns each block it is handed as skipped bytes into
	 * samples of the matching track.
	 */
	final class ClusterHandler extends ElementListener
	{
		private int timecode = 0;
		/**
		 * A Block of a BlockGroup has no key flag: it is a key frame unless the group holds a
		 * ReferenceBlock, so its samples wait for the end of the group.
		 */
		private boolean inGroup, groupKey = true;
		private final List<Object[]> groupSamples = new ArrayList<Object[]>();

		@Override
		public boolean shouldParseChild(ElementType parentType, ElementType type)
		{
			// Called for each child, so inGroup reflects the parent of the latest child. addSample
			// uses it to decide whether to hold samples until the group ends.
			inGroup = parentType == MatroskaIds.BlockGroup;
			return true;
		}

		@Override
		public void onElementValue(ElementType parentType, ElementValue value)
		{
			if (value.type == MatroskaIds.Timecode)
				timecode = getIntValue(value, 0);
			if (value.type == MatroskaIds.ReferenceBlock)
				groupKey = false;
		}

		@Override
		public void onElementParsed(ElementValue value)
		{
			for (Object[] s : groupSamples)
				((MatroskaTrackBuilder) s[0]).addSample((Long) s[1], groupKey, (Long) s[2], (Long) s[3]);
			groupSamples.clear();
			groupKey = true;
		}

		private void addSample(MatroskaTrackBuilder t, long pts, boolean key, long pos, long size)
		{
			if (!inGroup) {
				t.addSample(pts, key, pos, size);
				return;
			}
			groupSamples.add(new Object[] {t, pts, pos, size});
		}

		@Override
		public void onSkipped(SeekableInputStream source) throws IOException
		{
			// The block header is the track number as a vint, then a signed 16-bit timecode
			// relative to the cluster, then a flags byte whose top bit is the key flag and whose
			// bits 1 and 2 hold the lacing mode.
			final int trackIndex = (int) readVint(source);

			MatroskaTrackBuilder t = null;
			for (MatroskaTrackBuilder tmp : tracks) {
				if (tmp.trackNumber == trackIndex) {
					t = tmp;
					break;
				}
			}
			// Blocks whose track number matches no builder are dropped.
			if (t == null)
				return;

			final short sampleTc = (short) BinaryIo.readShortBE(source);
			final int aex = source.read();
			final boolean key = (aex & 0x80) != 0;
			final int lacing = (aex >> 1) & 3;

			if (lacing == 0) {
				addSample(t, timecode + sampleTc, key,
						SliceInputStream.lengthOf(source),
						source.available());
				return;
			}

			final long stepUs = t.defaultDuration; // per frame
			// The count byte of the lace header holds the number of frames minus one.
			int[] sizes = new int[source.read() + 1];
			final long nsc = (timecode + sampleTc);

			if (lacing == 2) {
				// Mode 2 splits the remaining bytes equally: 3 frames over 3000 bytes give 1000
				// bytes each.
				int size = source.available() / sizes.length;
				for (int i = 0; i < sizes.length; ++i) {
					sizes[i] = size;
				}
			} else {
				sizes = lacing == 1
					? readFixedLacing(sizes, source)
					: readEbmlLacing(sizes, source);

				int consumed = 0;
				for (int i = 0; i < sizes.length - 1; ++i) {
					consumed += sizes[i];
				}
				// The last frame takes whatever is left after the listed sizes.
				sizes[sizes.length - 1] = source.available() - consumed;
			}

			long offset = SliceInputStream.lengthOf(source);
			for (int i = 0; i < sizes.length; ++i) {
				int size = sizes[i];
				// Frame i is stepped by i default durations divided by 1000000: with nsc 1000 and
				// a default duration of 20000000, the frames get 1000, 1020 and 1040.
				addSample(t, nsc + (i * stepUs / 1000000L), key,
						offset, size);
				offset += size;
			}
		}
	}
}
