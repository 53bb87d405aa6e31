/*
 * Inspects media files in two ways: through a full file reader, either timed or used to print a
 * window of track samples, and by walking the raw container layout. The layout path reads the
 * first 32 bytes, seeks back, lets ContainerDetector pick the container kind, and then passes the
 * stream to an AVI chunk parser, an ISO box reader or a Matroska element parser. Each of these
 * gets a listener that prints an indented tag tree. Each listener keeps its own indent counter,
 * which goes up by two on every opening tag and down on the matching closing tag, so the parser
 * must pair open and close callbacks in nested order. Listeners reject any four-character code or
 * element name listed in skipTags.
 */
package com.quanoria.uv.media.sdk;

import com.quanoria.io.ByteArray;
import com.quanoria.uv.media.core.IMedia;
import com.quanoria.uv.media.core.IMediaFileReader;
import com.quanoria.uv.media.core.MediaContainer;
import com.quanoria.uv.media.core.MediaTrackInfo;
import com.quanoria.uv.media.util.IterableIterator;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Map;

import codec2.BaseMath;
import codec2.BinaryIo;
import codec2.ByteArrays;
import codec2.Chunk;
import codec2.ChunkListener;
import codec2.ContainerDetector;
import codec2.FileSeekableInputStream;
import codec2.IsoBoxes;
import codec2.IsoBoxes.Box;
import codec2.IsoBoxes.BoxFilter;
import codec2.MatroskaEbml;
import codec2.MatroskaEbml.ElementListener;
import codec2.MatroskaEbml.ElementType;
import codec2.MatroskaEbml.ElementValue;
import codec2.MatroskaIds;
import codec2.OldIndexEntry;
import codec2.SeekableInputStream;
import codec2.StreamChunk;
import codec2.StreamHeader;
import codec2.StringUtils;

public final class MediaContainerTool
{
    public static long estimateOpenFileReader(final String fileName) throws Exception 
    {
        return estimateOpenFileReader(new File(fileName));
    }

    /**
     * Returns the nanoseconds spent opening and then closing a reader. If opening throws, the
     * exception propagates and no time is returned.
     */
    public static long estimateOpenFileReader(final File file) throws Exception 
    {
        final long time = System.nanoTime();
        
        openReader(file).close();

        return System.nanoTime() - time;
    }

    /**
     * Prints the samples at zero-based positions index through index+count-1 of the first track of
     * mediaType. For example, index 3 and count 2 print samples 3 and 4. A count of zero or less
     * prints nothing.
     */
    public static void printSamples(final PrintStream out, final File file, final int mediaType, final int index, final int count) throws Exception 
    {
        final IMediaFileReader reader = openReader(file);

        try {

        final MediaTrackInfo trackInfo = MediaTrackInfo.findFirstTrack(reader.getTracksInfo(), mediaType);
        
        // Starts at -1 so that the pre-increment below gives the first sample position 0.
        int i = -1;
        
        for (final IMedia.ITrackSample sample : new IterableIterator<IMedia.ITrackSample>(reader.getTrackSamples(trackInfo, 0))) {

            if (++i < index) {
            
                continue;
            }

            // Breaks once the window has passed, so the rest of the track is not read.
            if (i >= index + count) {
                
                break;
            }
            
            out.println(sample);
        }
        
        } finally {

            // The reader is closed even when the track lookup or the iteration throws.
            reader.close();
        }
    }
    
    public static void printStructure(final PrintStream out, final String fileName) throws Exception 
    {
        // This passes EMPTY_STRINGS while the File overload passes null; both behave the same
        // because null is normalized further down.
        printStructure(out, new File(fileName), StringUtils.EMPTY_STRINGS);
    }

    public static void printStructure(final PrintStream out, final File file) throws Exception 
    {
        printStructure(out, file, null);
    }

    public static void printStructure(final PrintStream out, final File file, final String[] skipTags) throws Exception 
    {
        final SeekableInputStream in = new FileSeekableInputStream(file, (byte) 0);

        try {
            
            printStructure(out, in, skipTags);
            
        } finally {
            
            in.close();
        }
    }

    /**
     * Detects the container from 32 bytes read at the current position, not necessarily at the
     * file start.
     */
    public static void printStructure(final PrintStream out, final SeekableInputStream in, final String[] skipTags) throws Exception 
    {
        final long offset = in.position();
        
        final byte[] b32 = BinaryIo.readBytes(in, 32);
        
        // Rewinds so the chosen parser starts at the same offset; without this it would begin 32
        // bytes in and misread the first header.
        in.seek(offset);

        printStructure(out, ContainerDetector.detect(b32), in, skipTags);
    }

    public static void printStructure(final PrintStream out, final MediaContainer container, final SeekableInputStream in, final String[] skipTags) throws Exception 
    {
        // Normalizes null so every containsItem call below gets an array.
        final String[] actualSkipTags = skipTags != null ? skipTags : StringUtils.EMPTY_STRINGS;
        
        // Container kinds without a case here print nothing.
        switch (container) {
        
            case AVI: BaseMath.parseChunks(in, new ChunkListener() {

                private int indent = 0;

                // Holds the most recent strh header so that a later strf can be decoded against
                // it; it stays null until the first strh arrives.
                private StreamHeader currentBox = null;

                @Override
                public final boolean acceptList(final int listId) 
                {
                    return !BaseMath.containsItem(actualSkipTags, BaseMath.toFourCc(listId));
                }
                
                @Override
                public final void onList(final Chunk chunk) 
                {
                    // Prints a single "code=value" line at the current depth; lists do not change
                    // the indent.
                    printIndent(indent);
                    
                    if (chunk.chunkId == 1752331379) { // strh
                        
                        currentBox = (StreamHeader) chunk.data;
                    }

                    // strf data arrives as raw bytes and is decoded with the cached stream header;
                    // data for every other chunk is formatted as it stands.
                    out.println(BaseMath.toFourCc(chunk.chunkId) + "=" + formatValue(chunk.chunkId, chunk.chunkId == 1718776947 /* strf */ ? BaseMath.parseStreamFormat((byte[]) chunk.data, currentBox) : chunk.data));
                }

                @Override
                public final boolean acceptChunk(final int fourCc) 
                {
                    // A skipped chunk prints nothing and leaves indent unchanged, so the indent
                    // stays balanced only if onChunk fires just for accepted chunks.
                    if (BaseMath.containsItem(actualSkipTags, BaseMath.toFourCc(fourCc))) {
                        
                        return false;
                    }
                    
                    printIndent(indent); out.println("<" + BaseMath.toFourCc(fourCc) + ">"); indent += 2;
                    
                    return true;
                }
                
                @Override
                public final void onChunk(final Chunk chunk) 
                {
                    // Decrements before printing so the closing tag lines up with its opening tag.
                    printIndent(indent -= 2); out.println("</" + BaseMath.toFourCc(chunk.chunkId) + ">");
                }
                    
                private void printIndent(final int indent) 
                {
                    for (int i = 0; i < indent; i++) {
                    
                        out.print(' ');
                    }
                }
                
                private String formatValue(final int chunkId, final Object value) 
                {
                    switch (chunkId) {
                    
                        // Joins index entries as "[a,b,...]" with no spaces. A value that is not
                        // an OldIndexEntry[] gives an empty string.
                        case 829973609: { // idx1
                        
                            final StringBuilder sb = new StringBuilder();
                            
                            if (value instanceof OldIndexEntry[]) {
                            
                                final OldIndexEntry[] oie = (OldIndexEntry[]) value; 
                                
                                sb.append("[");
                                
                                for (int i = 0; i < oie.length; i++) {
                                
                                    sb.append(oie[i]);
                                    
                                    if (i < oie.length - 1) {
                                    
                                        sb.append(",");
                                    }
                                }
                                
                                sb.append("]");
                            }
                            
                            return sb.toString();
                        }
                        
                        // A StreamChunk of 64 bytes or less is shown as hex, read without moving
                        // the stream position. A longer chunk, or one whose read fails, is
                        // summarized by its length and offset.
                        default: if (value instanceof StreamChunk) {
                            
                            final StreamChunk streamChunk = (StreamChunk) value;
                            
                            // Read errors are swallowed so that one unreadable chunk does not
                            // abort the whole dump.
                            try {
                                
                                if (streamChunk.length <= 64) {
                                    
                                    return "0x" + ByteArrays.toHex(StreamChunk.readPreservingPosition(streamChunk));
                                }
                                
                            } catch (final Exception e) {
                                // ignore
                            }
                            
                            return streamChunk.length + " bytes starting from " + streamChunk.offset + " offset position";
                        }
                        
                        return String.valueOf(value);
                    }
                }
            }, 0);
            break;
            
            case ISO: IsoBoxes.readBoxes(in, new BoxFilter() {
                
                private int indent = 0;
                
                @Override
                public final boolean isLeafType(final int type) 
                {
                    // Returns false only for types listed in skipTags.
                    return !BaseMath.containsItem(actualSkipTags, IsoBoxes.toFourCc(type));
                }
                
                @Override
                public final void addLeaf(final Box box) 
                {
                    printIndent(indent); out.println(IsoBoxes.toFourCc(box.type) + "=" + formatValue(box.type, box.payload));
                }
                
                @Override
                public final boolean isContainerType(final int containerType) 
                {
                    if (BaseMath.containsItem(actualSkipTags, IsoBoxes.toFourCc(containerType))) {
                        
                        return false;
                    }
                    
                    // Prints the opening tag and indents before accepting, mirroring acceptChunk
                    // in the AVI listener.
                    printIndent(indent); out.println("<" + IsoBoxes.toFourCc(containerType) + ">"); indent += 2;
                    
                    return true;
                }
                
                @Override
                public final void addContainer(final Box box) 
                {
                    // Decrements first so the closing tag aligns with its opening tag.
                    printIndent(indent -= 2); out.println("</" + IsoBoxes.toFourCc(box.type) + ">");
                }
                
                private void printIndent(final int indent) 
                {
                    for (int i = 0; i < indent; i++) {
                    
                        out.print(' ');
                    }
                }
                
                private String formatValue(final int type, final Object value) 
                {
                    if (value instanceof StreamChunk) {
                        
                        final StreamChunk streamChunk = (StreamChunk) value;
                        
                        try {
                            
                            switch (type) {
                            
                                // free and wide boxes break out before any read, so they always
                                // get the length-and-offset summary, even when they are 64 bytes
                                // or less.
                                case 1718773093: // free
                                case 2003395685: // wide
                                    break;

                                default: if (streamChunk.length <= 64) {
                                    
                                    return "0x" + ByteArrays.toHex(StreamChunk.readPreservingPosition(streamChunk));
                                }
                            }
                            
                        } catch (final Exception e) {
                            // ignore
                        }
                        
                        return streamChunk.length + " bytes starting from " + streamChunk.offset + " offset position";
                    }
                    
                    return String.valueOf(value);
                }
            });
            break;

            // MKV and WEBM share one EBML listener.
            case MKV: 
            case WEBM: MatroskaEbml.parseElements(in, new ElementListener() {
                
                private int indent = 0;
                
                // Collects the entries from onSkipped while inside a Cluster. They are printed
                // once, just before the Cluster's closing tag.
                private StringBuilder pendingHeader = null;

                @Override
                public final boolean shouldParseChild(final ElementType parent, final ElementType child) 
                {
                    return !BaseMath.containsItem(actualSkipTags, child.name);
                }

                @Override
                public final void onElementValue(final ElementType parent, final ElementValue elementValue) 
                {
                    printIndent(indent); out.println(elementValue.type.name + "=" + valueText(elementValue));
                }

                @Override
                public final boolean shouldParse(final ElementType type) 
                {
                    if (BaseMath.containsItem(actualSkipTags, type.name)) {
                        
                        return false;
                    }
                    
                    // Prints the opening tag and indents; for a Cluster it also starts a new
                    // buffer for onSkipped entries.
                    printIndent(indent); out.println("<" + type.name + ">"); indent += 2;

                    if (MatroskaIds.Cluster == type) {
                        
                        pendingHeader = new StringBuilder();
                    }
                    
                    return true;
                }

                @Override
                public final void onElementParsed(final ElementValue elementValue) 
                {
                    // Prints the buffered entries before the decrement, so they sit one level
                    // inside the Cluster. An empty buffer prints no line.
                    if (MatroskaIds.Cluster == elementValue.type && this.pendingHeader != null && this.pendingHeader.length() > 0) {
                        
                        printIndent(indent); out.println(pendingHeader); 
                        pendingHeader = null;
                    }
                    printIndent(indent -= 2); out.println("</" + elementValue.type.name + ">");
                }

                @Override
                public final void onSkipped(final SeekableInputStream in) throws IOException 
                {
                    // Reads an EBML variable-length id, a big-endian 16-bit value and one byte,
                    // then appends "id_val_0xLEN ". For example, id 163, value 5 and byte 128 give
                    // "163_5_0x80 ".
                    final int id = (int) MatroskaEbml.readVint(in);

                    // The short cast makes values above 32767 negative; for example, 0xFFFF prints
                    // as -1.
                    final short val = (short) BinaryIo.readShortBE(in);

                    // At end of stream read() returns -1, which is written as FFFFFFFF.
                    final int len = in.read();

                    this.pendingHeader.append(id).append("_").append(val).append("_0x").append(Integer.toHexString(len).toUpperCase()).append(" ");
                }

                private void printIndent(final int indent) 
                {
                    for (int i = 0; i < indent; i++) {
                    
                        out.print(' ');
                    }
                }

                // Non-byte values use toString. SeekID bytes are mapped to a known element name
                // when one matches, and all other byte values are written as hex.
                private String valueText(final ElementValue elementValue) 
                {
                    if (!(elementValue.value instanceof byte[])) { 
                        
                        return elementValue.value.toString(); 
                    }

                    if (MatroskaIds.SeekID == elementValue.type) { // seek id:
                        
                        // Both sides are wrapped in ByteArray for the comparison, since
                        // byte[].equals compares identity only.
                        final ByteArray idBytes = new ByteArray((byte[]) elementValue.value); 

                        // find predefined id name:

                        for (final Map.Entry<?, ? extends ElementType> entry : MatroskaIds.DEFAULT_ELEMENTS.entrySet()) { 
                            
                            // Scans every default element for each SeekID; the first entry whose
                            // id bytes match supplies the name.
                            if (idBytes.equals(new ByteArray(entry.getValue().idBytes))) { 
                                
                                return entry.getValue().name;
                            }
                        }
                    }

                    // fallback to plain byte representation:
                    
                    return "0x" + ByteArrays.toHex((byte[]) elementValue.value);
                }
            });
            break;
        }
    }

    private static IMediaFileReader openReader(final File file) throws Exception 
    {
        // Allocates a new 256 KiB buffer on each call; estimateOpenFileReader and printSamples
        // both open readers this way.
        return BaseMath.openFileReader(file, new byte[256 * 1024], 25F);
    }

    private MediaContainerTool() // prevent instantiation
    {
    }
}
