package codec2;

import com.quanoria.io.ByteArray;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.plugins.jpeg.JPEGHuffmanTable;
import javax.imageio.plugins.jpeg.JPEGImageReadParam;
import javax.imageio.plugins.jpeg.JPEGQTable;
import javax.imageio.stream.ImageInputStream;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;

/**
 * Decodes one JPEG picture (an MJPEG frame) to ARGB through javax.imageio. A frame without
 * Huffman tables (AVI1 MJPEG) is read with the tables of ITU T.81 Annex K.
 */
public final class JpegDecoder {

    private JpegDecoder() {
    }

    /** Decodes into reuse when it has the picture's size, else into a new array. */
    public static VideoFrame3 decode(final int[] reuse, final ByteArray data) throws IOException {
        final ImageReader reader = ImageIO.getImageReadersByFormatName("jpeg").next();
        try (ImageInputStream in = ImageIO.createImageInputStream(new ByteArrayInputStream(data.array, data.offset, data.length))) {
            reader.setInput(in);
            final JPEGImageReadParam param = new JPEGImageReadParam();
            param.setDecodeTables(new JPEGQTable[]{JPEGQTable.K1Luminance, JPEGQTable.K2Chrominance},
                    new JPEGHuffmanTable[]{JPEGHuffmanTable.StdDCLuminance, JPEGHuffmanTable.StdDCChrominance},
                    new JPEGHuffmanTable[]{JPEGHuffmanTable.StdACLuminance, JPEGHuffmanTable.StdACChrominance});
            final BufferedImage image = reader.read(0, param);
            final int width = image.getWidth();
            final int height = image.getHeight();
            final int[] pixels = reuse != null && reuse.length == width * height ? reuse : new int[width * height];
            image.getRGB(0, 0, width, height, pixels, 0, width);
            return new VideoFrame3(width, height, pixels);
        } finally {
            reader.dispose();
        }
    }
}
