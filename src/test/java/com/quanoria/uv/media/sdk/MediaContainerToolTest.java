/*
 * Runs the container tool's printStructure on fixture files, captures its text in a UTF-8 byte
 * stream, and checks it for exact lines. Most checks wrap the expected text in newlines, so a
 * match must be a whole line at the right indentation depth. The last test also covers
 * printSamples and estimateOpenFileReader.
 */
package com.quanoria.uv.media.sdk;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quanoria.uv.media.core.MediaTrackInfo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

/**
 * The -container tool on the AVI, MP4 and Matroska fixtures. avi_rgb.avi:
 * ffmpeg -f lavfi -i testsrc=size=8x8:rate=1:duration=1 -c:v rawvideo -pix_fmt bgr24 -fflags +bitexact avi_rgb.avi
 */
class MediaContainerToolTest {

    /**
     * The path is relative to the working directory, so the tests must run from the module root or
     * every fixture will be missing.
     */
    private static File fixture(final String name) {
        return new File("src/test/resources/containers/" + name);
    }

    /**
     * When no names are given, null is passed instead of an empty array, so the no-argument call
     * and the skip call reach the tool differently.
     */
    private static String structure(final String name, final String... skip) throws Exception {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Autoflush is on, and the buffer is only read after printStructure returns, so all
        // printed text is in it.
        final PrintStream out = new PrintStream(bytes, true, "UTF-8");
        MediaContainerTool.printStructure(out, fixture(name), skip.length == 0 ? null : skip);
        return bytes.toString(StandardCharsets.UTF_8.name());
    }

    /**
     * Splitting with limit -1 keeps trailing empty pieces, so a match at the very end is still
     * counted: "a\nb\n" split on "\n" gives three pieces, which means two matches. Pattern.quote
     * makes part a literal.
     */
    private static int count(final String text, final String part) {
        return text.split(java.util.regex.Pattern.quote(part), -1).length - 1;
    }

    @Test
    void printsMp4Boxes() throws Exception {
        final String s = structure("iso.mp4");
        assertTrue(s.startsWith("ftyp=Iso.Ftyp[majorBrand=isom,minorVersion=512,compatibleBrands=[isom,iso2,avc1,mp41]]\n"), s);
        assertTrue(s.contains("\nmdat=3642 bytes starting from 48 offset position\n"), s);
        // Two-space indentation limits the count to trak boxes directly under moov.
        assertEquals(2, count(s, "\n  <trak>\n"));
        assertTrue(s.contains("\n          stsz=Iso.Stsz[sizeTable=[1162, 17, 62, 83, 78, 555, 33, 71, 51]]\n"), s);
        assertTrue(s.contains("\n      hdlr=Iso.Hdlr[type=soun,name=SoundHandler]\n"), s);
        // a skipped container is neither entered nor printed
        final String skipped = structure("iso.mp4", "moov");
        // Both the opening tag and any trak line are checked, so skipping moov must hide its
        // children as well as the moov box itself.
        assertFalse(skipped.contains("<moov>") || skipped.contains("trak"), skipped);
    }

    @Test
    void printsMatroskaElements() throws Exception {
        final String s = structure("mkv.mkv");
        assertTrue(s.startsWith("<EBML>\n  EBMLVersion=1\n"), s);
        assertTrue(s.contains("\n  DocType=matroska\n"), s);
        assertTrue(s.contains("\n      SeekID=Tracks\n"), s);
        assertTrue(s.contains("\n      CodecID=V_MPEG4/ISO/AVC\n"), s);
        // Blocks print as track_time_flags tokens on one line, ending with a space, right after
        // the Cluster's CRC-32 and Timecode elements.
        assertTrue(s.contains("\n  <Cluster>\n    CRC-32=0xdf9e15ec\n    Timecode=0\n    2_0_0x80 1_128_0x80 2_128_0x80 1_228_0x0 "), s);
        assertTrue(s.endsWith("</Segment>\n"), s);
    }

    /**
     * libopus writes its last packet as a BlockGroup (DiscardPadding); the blocks after it, here the
     * video key frame at 507 ms (ffprobe), still print in their Cluster, after the BlockGroup.
     */
    @Test
    void printsWebmBlocksAfterABlockGroupInTheirCluster() throws Exception {
        final String s = structure("webm.webm");
        // The block after the BlockGroup's closing tag keeps the Cluster's indentation, which
        // shows it is still printed inside that Cluster.
        assertTrue(s.contains("\n    </BlockGroup>\n    2_0_0x80 1_7_0x80 "), s);
        assertTrue(s.contains(" 2_501_0x0 1_507_0x80 \n  </Cluster>\n"), s);
    }

    @Test
    void printsAviChunks() throws Exception {
        final String s = structure("avi_mjpeg.avi");
        assertTrue(s.startsWith("<AVI >\n  <hdrl>\n    avih=AviMainHeader [microSecPerFrame=100000,"), s);
        assertEquals(2, count(s, "\n    <strl>\n"));
        assertTrue(s.contains("\n      strh=StreamHeader [type=vids,handler=MJPG,"), s);
        assertTrue(s.contains("\n      strf=WaveFormatEx [formatTag=0x1,channels=1,samplesPerSec=8000,avgBytesPerSec=16000,blockAlign=2,bitsPerSample=16]\n"), s);
        // movi prints its size and start offset instead of its child chunks.
        assertTrue(s.contains("\n  movi=12684 bytes starting from 9982 offset position\n"), s);
        assertTrue(s.contains("\n  idx1=[OldIndexEntry [00dc,flags=0x10,offset=4,size=770],OldIndexEntry [01wb,flags=0x10,offset=782,size=2048],"), s);
        assertTrue(s.endsWith("</AVI >\n"), s);
    }

    /** BI_RGB (ffprobe: rawvideo, codec_tag 0x0000) is no FourCC: the compression prints as a number. */
    @Test
    void printsAviCompressionThatIsNoFourCc() throws Exception {
        final String s = structure("avi_rgb.avi");
        assertTrue(s.contains("\n      strf=BitmapInfoHeader [width=8,height=-8,planes=1,bitCount=24,compression=0,sizeImage=192]\n"), s);
    }

    @Test
    void printsSamplesAndTimesAnOpen() throws Exception {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        MediaContainerTool.printSamples(new PrintStream(bytes, true, "UTF-8"), fixture("mkv.mkv"), MediaTrackInfo.AUDIO, 1, 1);
        final String[] lines = bytes.toString(StandardCharsets.UTF_8.name()).split("\n");
        // String.split drops the trailing empty string, so one printed sample means exactly one
        // line.
        assertEquals(1, lines.length);
        assertTrue(lines[0].startsWith("TrackSample [id=1,rtime=128,timestamp=128,size=225,key=true,"), lines[0]);
        // Only a positive estimate is required; the exact value is not checked.
        assertTrue(MediaContainerTool.estimateOpenFileReader(fixture("avi_h264.avi")) > 0);
    }
}
