/*
 * Builds per-stream sample indexes from parsed AVI chunks delivered through onChunk. The 'hdrl'
 * list supplies the main header, copied into headerMetadata, and one AviTrack per 'strl' list. The
 * RIFF 'AVI ' chunk then supplies sample locations, from the 'idx1' index when present or else by
 * walking the chunks inside 'movi'. Tracks must exist before the RIFF chunk is handled, because
 * each sample chunk is matched to a track by the two-digit stream number in its id, and numbers
 * outside the tracks array are dropped.
 */
package codec2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class AviDemuxer extends ChunkListener {

    /**
     * Set to a map of 'avih' fields under 'avi.header.*' keys once the header list is seen; null
     * before that.
     */
    public Object headerMetadata = null;

    public Map<String,Object> chunkMetadata = new HashMap<>();

    /**
     * Empty until 'hdrl' is handled, so an index processed earlier attaches no samples.
     */
    public AviTrack[] tracks = new AviTrack[0];

    @Override
    public final void onChunk(Chunk chunk) {

        switch (chunk.chunkId) {

            // LIST 'hdrl'
            case 1819436136: {

                AviMainHeader mainHeader
                    = (AviMainHeader) ArrayOps.findChild(chunk, 1751742049).data; // 'avih'

                List<Chunk> streamLists
                    = ArrayOps.findChildren(new ArrayList<>(), chunk, 1819440243); // 'strl'

                Map<String, Object> header = new LinearMap<>(16);
                header.put("avi.header.microSecPerFrame", mainHeader.microSecPerFrame);
                header.put("avi.header.maxBytesPerSec", mainHeader.maxBytesPerSec);
                header.put("avi.header.paddingGranularity", mainHeader.paddingGranularity);
                header.put("avi.header.flags", mainHeader.flags);
                header.put("avi.header.totalFrames", mainHeader.totalFrames);
                header.put("avi.header.initialFrames", mainHeader.initialFrames);
                header.put("avi.header.streams", mainHeader.streams);
                header.put("avi.header.suggestedBufferSize", mainHeader.suggestedBufferSize);
                header.put("avi.header.width", mainHeader.width);
                header.put("avi.header.height", mainHeader.height);
                header.put("avi.header.scale", mainHeader.scale);
                header.put("avi.header.rate", mainHeader.rate);
                header.put("avi.header.start", mainHeader.start);
                header.put("avi.header.length", mainHeader.length);
                headerMetadata = header;

                // Track i is built from the i-th 'strl' list, so the stream number in a sample
                // chunk id indexes this array directly.
                tracks = new AviTrack[streamLists.size()];

                for (int i = 0; i < tracks.length; i++) {
                    tracks[i] = new AviTrack(i, streamLists.get(i));
                }

                break;
            }

            // RIFF 'AVI '
            case 541677121: {

                Chunk movi = ArrayOps.findChild(chunk, 1769369453); // 'movi'

                Chunk indx = ArrayOps.findChild(chunk, 829973609); // 'idx1'

                StreamChunk dataChunk = (StreamChunk) movi.data;

                if (indx != null) {

                    // if offsets are absolute, use zero as base
                    OldIndexEntry[] entries = (OldIndexEntry[]) indx.data;
                    // The index may hold file offsets or offsets relative to 'movi'. If the first
                    // entry lies past the 'movi' data start, all entries are taken as absolute; an
                    // empty index counts as relative.
                    boolean absoluteOffsets = entries.length > 0 && entries[0].offset > dataChunk.offset;
                    long baseOffset = absoluteOffsets ? 0 : dataChunk.offset;

                    for (OldIndexEntry entry : entries) {

                        // index entries that point outside the known tracks are ignored
                        int track = ((entry.chunkId >> 0) & 0xFF) - '0';
                        track *= 10;
                        track += ((entry.chunkId >> 8) & 0xFF) - '0';
                        if (track < 0 || track >= tracks.length) {
                            continue;
                        }

                        // 0x10 is the AVI index key-frame flag.
                        boolean keyFrame = (entry.flags & 0x10) == 0x10;

                        tracks[track].addSample(
                            keyFrame,
                            baseOffset + entry.offset + 4,
                            entry.size
                        );
                    }

                } else {

                    // Without an index, the chunks in 'movi' are walked in order, and every chunk
                    // is recorded as a key frame since no flags are available.
                    long end = dataChunk.offset + dataChunk.length;

                    SeekableInputStream stream = dataChunk.stream;

                    byte[] tmp = new byte[8];

                    try {

                        long offset = dataChunk.offset;

                        for (;;) {

                            stream.seek(offset);
                            stream.read(tmp);
                            // Each chunk has an eight-byte header: a four-byte id, then a
                            // little-endian length at byte 4.
                            int chunkLength = BinaryIo.readIntLE(tmp, 4);

                            // note: align to word
                            int paddedLength = chunkLength;
                            // Chunk bodies are padded to an even size; e.g. a length of 5 is
                            // followed by one pad byte, so the next header is at offset + 8 + 6.
                            if ((chunkLength & 1) != 0) {
                                paddedLength++;
                            }

                            int track = ((tmp[0] & 0xFF) - '0') * 10 + ((tmp[1] & 0xFF) - '0');

                            // The walk ends at the first chunk whose id does not name a known
                            // stream, or silently when a read inside the try fails.
                            if (track < 0 || track >= tracks.length) {
                                break;
                            }

                            tracks[track].addSample(
                                true,
                                offset + 8,
                                chunkLength
                            );

                            offset += 8 + paddedLength;

                            if (offset >= end) {
                                break;
                            }
                        }

                    } catch (Exception ex) {

                    }
                }

                List<Chunk> pcmChunks = ArrayOps.children(chunk);

                // keep the raw bytes of data chunks as metadata, apart from the samples in 'movi'
                for (Chunk pcmChunk : pcmChunks) {
                    // Every other child of the RIFF chunk whose data is a stream chunk is stored
                    // as raw bytes under 'avi.chunk.' plus its four-character code. A later chunk
                    // with the same code replaces an earlier one, and a chunk that fails to read
                    // is left out.
                    if (pcmChunk.data instanceof StreamChunk && pcmChunk.chunkId != 1769369453) {
                        try {
                            chunkMetadata.put(
                                "avi.chunk." + BaseMath.toFourCc(pcmChunk.chunkId),
                                StreamChunk.readChunkBytes((StreamChunk)pcmChunk.data)
                            );
                        } catch (Exception ex) {

                        }

                    }
                }

                return;

            }
        }

    }

}
