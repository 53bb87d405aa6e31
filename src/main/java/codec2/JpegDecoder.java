package codec2;

import com.quanoria.io.ByteArray;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;

/**
 * Decodes one JPEG picture (an MJPEG frame) to ARGB through javax.imageio, whose reader also
 * takes frames without Huffman tables (AVI1 MJPEG) by using those of ITU T.81 Annex K.
 */
public final class JpegDecoder {

    private JpegDecoder() {
    }

    /** Decodes into reuse when it has the picture's size, else into a new array. */
    public static VideoFrame3 decode(final int[] reuse, final ByteArray data) throws IOException {
        final BufferedImage image = ImageIO.read(new ByteArrayInputStream(data.array, data.offset, data.length));
        if (image == null) {
            throw new IOException("No image reader recognises the JPEG frame");
        }
        final int width = image.getWidth();
        final int height = image.getHeight();
        final int[] pixels = reuse != null && reuse.length == width * height ? reuse : new int[width * height];
        image.getRGB(0, 0, width, height, pixels, 0, width);
        return new VideoFrame3(width, height, pixels);
    }
}
