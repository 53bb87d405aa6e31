/*
 * Wraps another MediaSink and paints a marker onto every decoded video frame before passing it on.
 * All calls and callbacks go straight through to the delegate and the listener except onData.
 * onData first fills a rectangle and then sets the single pixels listed in blockIndices, at an
 * offset that moves by one pixel in both directions per frame and wraps at the frame size. The
 * frame counter is shared across all writes, so the offset keeps moving even when listeners
 * change.
 */
package codec2;

import com.quanoria.io.ByteArray;

public final class OverlayDecoder implements MediaSink {

    /**
     * Each entry is a pixel position in a grid 190 pixels wide: dividing by 190 gives the row and
     * the remainder gives the column, both relative to the moving offset.
     */
    private static final int[] blockIndices = {1141, 1182, 1185, 1210, 1213, 1222, 1372, 1400, 1403, 1412, 1521, 1524, 1528, 1530, 1534, 1540, 1542, 1543, 1546, 1547, 1552, 1553, 1554, 1559, 1560, 1562, 1565, 1569, 1570, 1571, 1580, 1581, 1582, 1587, 1588, 1590, 1593, 1597, 1602, 1604, 1605, 1608, 1612, 1616, 1620, 1624, 1625, 1629, 1633, 1634, 1638, 1642, 1648, 1649, 1650, 1654, 1656, 1657, 1660, 1661, 1666, 1667, 1668, 1671, 1675, 1678, 1679, 1680, 1688, 1689, 1694, 1695, 1696, 1700, 1702, 1703, 1706, 1707, 1711, 1714, 1718, 1720, 1724, 1730, 1731, 1734, 1735, 1738, 1741, 1745, 1748, 1751, 1752, 1755, 1758, 1762, 1769, 1773, 1776, 1779, 1780, 1783, 1786, 1792, 1793, 1796, 1798, 1802, 1806, 1810, 1814, 1815, 1819, 1823, 1824, 1828, 1832, 1837, 1841, 1844, 1845, 1848, 1849, 1852, 1855, 1859, 1862, 1864, 1867, 1871, 1877, 1880, 1883, 1887, 1890, 1891, 1894, 1895, 1898, 1901, 1904, 1908, 1911, 1913, 1920, 1924, 1928, 1931, 1935, 1938, 1942, 1945, 1952, 1959, 1966, 1970, 1973, 1975, 1982, 1986, 1989, 1991, 1997, 1999, 2001, 2003, 2006, 2008, 2010, 2012, 2015, 2017, 2019, 2021, 2027, 2034, 2038, 2042, 2049, 2052, 2054, 2057, 2061, 2067, 2073, 2077, 2080, 2084, 2088, 2091, 2094, 2098, 2101, 2103, 2105, 2106, 2107, 2110, 2114, 2118, 2121, 2122, 2123, 2124, 2125, 2128, 2132, 2135, 2139, 2140, 2141, 2142, 2144, 2145, 2146, 2150, 2151, 2152, 2156, 2160, 2163, 2164, 2165, 2172, 2176, 2179, 2181, 2187, 2189, 2191, 2193, 2196, 2198, 2200, 2202, 2205, 2207, 2209, 2211, 2218, 2219, 2220, 2224, 2228, 2232, 2236, 2237, 2238, 2239, 2243, 2247, 2248, 2249, 2250, 2251, 2257, 2263, 2267, 2270, 2274, 2278, 2281, 2284, 2288, 2291, 2293, 2300, 2304, 2308, 2311, 2318, 2322, 2325, 2328, 2332, 2343, 2346, 2350, 2353, 2356, 2362, 2366, 2369, 2371, 2377, 2379, 2381, 2383, 2386, 2388, 2390, 2392, 2395, 2397, 2399, 2401, 2411, 2414, 2418, 2422, 2425, 2429, 2432, 2433, 2437, 2447, 2453, 2457, 2460, 2464, 2468, 2471, 2474, 2477, 2478, 2482, 2490, 2494, 2498, 2501, 2505, 2508, 2511, 2512, 2515, 2518, 2521, 2522, 2529, 2533, 2536, 2539, 2540, 2543, 2546, 2552, 2553, 2556, 2560, 2568, 2572, 2577, 2581, 2586, 2590, 2597, 2601, 2604, 2608, 2612, 2615, 2618, 2619, 2622, 2624, 2627, 2631, 2637, 2640, 2643, 2647, 2650, 2654, 2658, 2661, 2665, 2666, 2668, 2672, 2680, 2684, 2688, 2692, 2693, 2694, 2699, 2700, 2702, 2705, 2709, 2710, 2712, 2720, 2721, 2722, 2727, 2728, 2730, 2733, 2737, 2742, 2744, 2745, 2750, 2758, 2762, 2767, 2771, 2776, 2780, 2784, 2788, 2789, 2790, 2794, 2798, 2802, 2806, 2807, 2809, 2811, 2815, 2818, 2819, 2820, 2824, 2828, 2829, 2834, 2835, 2836, 2840, 2844, 2848, 2851, 2940, 3040, 3129};
    private final MediaSink delegate;
    private final OverlayCallback callback;
    /**
     * Starts at -1 so that the first frame, after the increment in onData, is number 0 and is
     * drawn at offset (0, 0).
     */
    private long frameCount = -1;

    public OverlayDecoder(final MediaSink delegate) {
        this.delegate = delegate;
        this.callback = new OverlayCallback();
    }

    public Object invoke(final String methodName, final Object... params) throws Exception {
        return this.delegate.invoke(methodName, params);
    }

    public int getTrackCount() {
        return this.delegate.getTrackCount();
    }

    public void writeAsync(final Object tag, final ByteArray data, final MediaSink.Listener callback) {
        // The listener is swapped on every write, so frames delivered after a later write reach
        // that later listener.
        this.callback.callback = callback;
        this.delegate.writeAsync(tag, data, this.callback);
    }

    public void getReader() {
        this.delegate.getReader();
    }

    /**
     * Non-static so that it can advance the enclosing decoder's frameCount.
     */
    final class OverlayCallback implements MediaSink.Listener {

        MediaSink.Listener callback;

        public void onProgress(final int trackCount, final int arraySize, final int[] compositionTimes) {
            callback.onProgress(trackCount, arraySize, compositionTimes);
        }

        public void onReady(final Object tag) {
            callback.onReady(tag);
        }

        public void onFrames(final Object tag, final int trackCount, final int arraySize, final byte[][] packets) {
            callback.onFrames(tag, trackCount, arraySize, packets);
        }

        public void onData(final VideoFrame3 frame) {

            ++frameCount;
            final int[] rgb = frame.pixels;
            // Both coordinates come from the same count, taken modulo width and modulo height; for
            // a 320 by 240 frame, frame 250 is drawn at x 250 and y 10.
            final int x = (int) (frameCount % frame.width);
            final int y = (int) (frameCount % frame.height);
            final int w = frame.width;

            // Paints a blue bar with a white pixel pattern at a position that moves with every frame;
            // pixels outside the image end the drawing early.
            try {
                // The fill spans 22 rows and the 224 columns from x minus 16 to x plus 207,
                // setting each to 0xff0000ff; each index is row times width plus column.
                for (int i = 0; i < 22; ++i) {
                    for (int j = -16; j < 208; ++j) {
                        rgb[(y + i) * w + x + j] = 0xff0000ff;
                    }
                }
                for (int i = 0; i < blockIndices.length; ++i) {
                    final int val = blockIndices[i];
                    // For an entry of 385, line is 2 and column is 5, so the pixel at (x + 5, y +
                    // 2) becomes 0xffffffff.
                    final int line = val / 190;
                    final int column = val - line * 190;
                    rgb[(y + line) * w + x + column] = 0xffffffff;
                }
            } catch (final Exception ex) {}
            callback.onData(frame);
        }

        public void onError(final Object tag, final Exception ex) {
            callback.onError(tag, ex);
        }

    }

}
