/*
 * Holds one logical Ogg stream. It gathers header packets and an index of pages with granule-based
 * start times and durations, then builds a TypedTrackInfo for itself and opens sample iterators
 * over that page index. Codec-specific behaviour comes from the protected hooks, which here return
 * defaults: codec flags 0, no setup offset, a first granule of 0 and every sample time 0.
 * Subclasses override them.
 */
package codec2;

import com.quanoria.uv.media.core.IMedia;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;

public class OggStream {

    private int serialNumber;
    public final int trackId;
    public byte[] header = null;
    private String identification = null;
    private final List<OggUtil.OggPage> pageIndex;
    public TypedTrackInfo<OggStream> trackInfo = null;

    public OggStream(int serialNumber, int trackId, byte[] header) {
        this.serialNumber = serialNumber;
        this.trackId = trackId;
        this.header = header;
        pageIndex = new ChunkedList<>();
    }

    public final void appendHeader(byte[] data) throws IOException {
        this.header = ArrayUtil.concat(this.header, data);
        int offset;
        // Identification is read only once, from the first appended packet in which
        // findSetupOffset finds an offset.
        if (this.identification == null && (offset = findSetupOffset(data)) >= 0) {
            this.identification = BaseMath.readIdentification(data, offset);
        }
    }

    public final void addPage(OggUtil.OggPageHeader header, long offset) {
        long granulePosBefore;
        long granulePosAfter;
        // A page starts where the previous one ended, or at the first granule for the first page.
        if (pageIndex.isEmpty()) {
            granulePosBefore = getFirstGranule();
        } else {
            List<OggUtil.OggPage> pageIndex = this.pageIndex;
            granulePosBefore = pageIndex.get(pageIndex.size() - 1).getEndOffset();
        }
        // A granule of -1 gives 0 here, which also records the page with duration 0. Otherwise, a
        // previous end of 4800 and a granule mapping to 9600 record start 4800 and duration 4800.
        if (header.granule == -1) {
            granulePosAfter = 0;
        } else {
            granulePosAfter = toSampleTime(header.granule);
        }
        long granuleDiff = granulePosAfter - granulePosBefore;
        // Bit 0 of the header type, the Ogg continued-packet flag, is passed as the page's flag.
        pageIndex.add(new OggUtil.OggPage(offset, header.segmentSizes, granulePosBefore, (granulePosAfter == 0) ? 0 : (int) granuleDiff, (header.headerType & 1) == 1));
    }

    public final void initTrack() {
        int codecFlags = getCodecFlags();
        // The top byte of the codec flags becomes the media type. The start time is the first
        // granule, and duration and sample count are -1.
        trackInfo = new TypedTrackInfo<>(serialNumber, codecFlags >>> 24, codecFlags, getHeader(), getFirstGranule(), -1, -1, this);
    }

    public final Iterator<IMedia.ITrackSample> openSamples() {
        return new TrackSampleIterator(trackInfo, pageIndex);
    }

    protected int getCodecFlags() {
        return 0;
    }

    protected byte[] getHeader() {
        return header;
    }

    protected int findSetupOffset(byte[] data) {
        return -1;
    }

    protected long getFirstGranule() {
        return 0;
    }

    protected long toSampleTime(long numberGranule) {
        return 0;
    }
}
