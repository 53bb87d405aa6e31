package codec2;

/**
 * Static helpers shared across codecs and containers.
 */
public class BaseMath {

    // Ogg page lacing: the last element of sizes counts the sizes held before it.
    public static void recordSample(final int[] sizes, final int size) {
        sizes[sizes[sizes.length - 1]++] = size;
    }

    public static void clearSizes(final int[] sizes) {
        sizes[sizes.length - 1] = 0;
    }


    // Huffman trees (AAC books; the MPEG video tables use buildTree too)
    /** A binary tree holding each code at the leaf its bits (first bit highest) lead to. */
    public static TreeNode buildTree(final Code[] codes) {
        final TreeNode root = new TreeNode();
        for (final Code code : codes) {
            root.insert(code);
        }
        return root;
    }

    /**
     * A table for reading a tree four bits at a time: entry i is the node the bits of i lead to
     * from the root, or the leaf met before them; entry 16 is the root.
     */
    public static TreeNode[] buildLookup(final TreeNode root) {
        final TreeNode[] table = new TreeNode[17];
        for (int i = 0; i < 16; i++) {
            TreeNode node = root;
            for (int b = 3; b >= 0 && node != null && node.value == null; b--) {
                node = node.getChild((i >> b) & 1);
            }
            table[i] = node;
        }
        table[16] = root;
        return table;
    }

    // Vorbis: LSB-first reader, setup headers, codebook trees
    public static bitstream.BitReader createBitReader(final byte[] data, final int offset, final int length) {
        return new LsbBitReader(data, offset, length);
    }

    /**
     * Reads the three Vorbis header packets from offset on, either Xiph-laced (a first byte of 2,
     * then the laced sizes of the first two packets) or simply one after another.
     */
    public static SetupHeader readSetupHeader(final byte[] data, final int offset) {
        int pos = offset;
        int idStart;
        int commentStart;
        int setupStart;
        if (data[pos] == 2) {
            pos++;
            final int[] sizes = new int[2];
            for (int i = 0; i < 2; i++) {
                int b;
                do {
                    b = data[pos++] & 0xFF;
                    sizes[i] += b;
                } while (b == 255);
            }
            idStart = pos;
            commentStart = idStart + sizes[0];
            setupStart = commentStart + sizes[1];
        } else {
            idStart = pos;
            commentStart = idStart + 30;
            int p = commentStart + 7;
            p += 4 + BinaryIo.readIntLE(data, p);
            final int comments = BinaryIo.readIntLE(data, p);
            p += 4;
            for (int i = 0; i < comments; i++) {
                p += 4 + BinaryIo.readIntLE(data, p);
            }
            setupStart = p + 1;
        }
        final codec.Header info = codec.readHeader(data, idStart + 7);
        final bitstream.BitReader r = createBitReader(data, setupStart + 7, data.length - setupStart - 7);

        final SetupHeader.SetupTables.Codebook[] books = new SetupHeader.SetupTables.Codebook[r.readBits(8) + 1];
        for (int b = 0; b < books.length; b++) {
            r.readBits(24); // sync pattern
            final int dimensions = r.readBits(16);
            final int entries = r.readBits(24);
            final byte[] lengths = new byte[entries];
            if (r.readBit() == 0) {
                final boolean sparse = r.readBit() == 1;
                for (int i = 0; i < entries; i++) {
                    if (!sparse || r.readBit() == 1) {
                        lengths[i] = (byte) (r.readBits(5) + 1);
                    }
                }
            } else {
                int current = 0;
                int length = r.readBits(5) + 1;
                while (current < entries) {
                    final int number = r.readBits(MathTables.ilog(entries - current));
                    for (int i = 0; i < number; i++) {
                        lengths[current++] = (byte) length;
                    }
                    length++;
                }
            }
            final int lookup = r.readBits(4);
            if (lookup == 0) {
                books[b] = new SetupHeader.SetupTables.Codebook(dimensions, lengths);
                continue;
            }
            final float minimum = unpackVorbisFloat(r.readBits(32));
            final float delta = unpackVorbisFloat(r.readBits(32));
            final int valueBits = r.readBits(4) + 1;
            final boolean sequence = r.readBit() == 1;
            int count;
            if (lookup == 1) {
                count = (int) Math.floor(Math.pow(entries, 1.0 / dimensions));
                while (Math.pow(count + 1, dimensions) <= entries) {
                    count++;
                }
                while (count > 0 && Math.pow(count, dimensions) > entries) {
                    count--;
                }
            } else {
                count = entries * dimensions;
            }
            final int[] multiplicands = new int[count];
            for (int i = 0; i < count; i++) {
                multiplicands[i] = r.readBits(valueBits);
            }
            final float[] values = new float[entries * dimensions];
            for (int e = 0; e < entries; e++) {
                float last = 0.0f;
                int divisor = 1;
                for (int d = 0; d < dimensions; d++) {
                    final int index = lookup == 1 ? (e / divisor) % count : e * dimensions + d;
                    final float v = multiplicands[index] * delta + minimum + last;
                    if (sequence) {
                        last = v;
                    }
                    values[e * dimensions + d] = v;
                    divisor *= count;
                }
            }
            books[b] = new SetupHeader.SetupTables.Codebook(dimensions, lengths, values);
        }

        final int transforms = r.readBits(6) + 1;
        r.skipBits(16 * transforms);

        final SetupHeader.SetupTables.Floor[] floors = new SetupHeader.SetupTables.Floor[r.readBits(6) + 1];
        for (int f = 0; f < floors.length; f++) {
            if (r.readBits(16) == 0) {
                final int order = r.readBits(8);
                final int rate = r.readBits(16);
                final int barkMapSize = r.readBits(16);
                final int amplitudeBits = r.readBits(6);
                final int amplitudeOffset = r.readBits(8);
                final byte[] floorBooks = new byte[r.readBits(4) + 1];
                for (int i = 0; i < floorBooks.length; i++) {
                    floorBooks[i] = (byte) r.readBits(8);
                }
                floors[f] = new SetupHeader.SetupTables.Floor0(order, rate, barkMapSize, amplitudeBits, amplitudeOffset, floorBooks);
                continue;
            }
            final int[] partitions = new int[r.readBits(5)];
            int maxClass = -1;
            for (int i = 0; i < partitions.length; i++) {
                partitions[i] = r.readBits(4);
                maxClass = Math.max(maxClass, partitions[i]);
            }
            final SetupHeader.SetupTables.Floor1.FloorClass[] classes = new SetupHeader.SetupTables.Floor1.FloorClass[maxClass + 1];
            for (int c = 0; c < classes.length; c++) {
                final int dimensions = r.readBits(3) + 1;
                final int subclassBits = r.readBits(2);
                final int master = subclassBits != 0 ? r.readBits(8) : 0;
                final byte[] subBooks = new byte[1 << subclassBits];
                for (int i = 0; i < subBooks.length; i++) {
                    subBooks[i] = (byte) r.readBits(8);
                }
                classes[c] = new SetupHeader.SetupTables.Floor1.FloorClass(dimensions, subclassBits, master, subBooks);
            }
            final int multiplier = r.readBits(2) + 1;
            final int rangeBits = r.readBits(4);
            int posts = 2;
            for (final int p : partitions) {
                posts += classes[p].dimensions;
            }
            final int[] xs = new int[posts];
            xs[1] = 1 << rangeBits;
            for (int i = 2; i < posts; i++) {
                xs[i] = r.readBits(rangeBits);
            }
            floors[f] = new SetupHeader.SetupTables.Floor1(partitions, classes, multiplier, xs);
        }

        final SetupHeader.SetupTables.Residue[] residues = new SetupHeader.SetupTables.Residue[r.readBits(6) + 1];
        for (int i = 0; i < residues.length; i++) {
            final int type = r.readBits(16);
            final int begin = r.readBits(24);
            final int end = r.readBits(24);
            final int partitionSize = r.readBits(24) + 1;
            final int classifications = r.readBits(6) + 1;
            final int classBook = r.readBits(8);
            final int[] cascade = new int[classifications];
            for (int c = 0; c < classifications; c++) {
                final int low = r.readBits(3);
                final int high = r.readBit() == 1 ? r.readBits(5) : 0;
                cascade[c] = high << 3 | low;
            }
            final int[] residueBooks = new int[classifications * 8];
            for (int c = 0; c < classifications; c++) {
                for (int pass = 0; pass < 8; pass++) {
                    residueBooks[c * 8 + pass] = (cascade[c] >> pass & 1) != 0 ? r.readBits(8) : -1;
                }
            }
            residues[i] = new SetupHeader.SetupTables.Residue(type, begin, end, partitionSize, classifications, classBook, residueBooks);
        }

        final int channels = info.blockCount;
        final SetupHeader.SetupTables.Mapping[] mappings = new SetupHeader.SetupTables.Mapping[r.readBits(6) + 1];
        for (int i = 0; i < mappings.length; i++) {
            r.readBits(16); // mapping type 0
            final int submaps = r.readBit() == 1 ? r.readBits(4) + 1 : 1;
            int[] steps = new int[0];
            if (r.readBit() == 1) {
                steps = new int[2 * (r.readBits(8) + 1)];
                final int bits = MathTables.ilog(channels - 1);
                for (int s = 0; s < steps.length; s++) {
                    steps[s] = r.readBits(bits);
                }
            }
            r.readBits(2); // reserved
            final int[] mux = new int[channels];
            if (submaps > 1) {
                for (int c = 0; c < channels; c++) {
                    mux[c] = r.readBits(4);
                }
            }
            final int[] index = new int[submaps];
            for (int s = 0; s < submaps; s++) {
                r.readBits(8); // time configuration
                final int floor = r.readBits(8);
                index[s] = floor << 8 | r.readBits(8);
            }
            mappings[i] = new SetupHeader.SetupTables.Mapping(index, mux, steps);
        }

        final SetupHeader.SetupTables.ChannelPair[] modes = new SetupHeader.SetupTables.ChannelPair[r.readBits(6) + 1];
        for (int i = 0; i < modes.length; i++) {
            final int blockFlag = r.readBit();
            r.readBits(32); // window and transform types
            modes[i] = new SetupHeader.SetupTables.ChannelPair(blockFlag, r.readBits(8));
        }
        return new SetupHeader(info, new SetupHeader.SetupTables(books, floors, residues, mappings, modes));
    }

    private static float unpackVorbisFloat(final int x) {
        final int mantissa = x & 0x1fffff;
        final int exponent = (x & 0x7fe00000) >>> 21;
        return (float) ((x < 0 ? -mantissa : mantissa) * Math.pow(2.0, exponent - 788));
    }

    /**
     * Decode trees for the codebooks (null for none): tree[node + bit] is the next node (above 0)
     * or a leaf holding the entry negated. A book of one entry decodes it from either bit.
     */
    public static int[][] buildDecodeTables(final SetupHeader.SetupTables.Codebook[] books) {
        final int[][] tables = new int[books.length][];
        for (int b = 0; b < books.length; b++) {
            final byte[] lengths = books[b].lengths;
            final int[] tree = new int[2 * lengths.length + 2];
            final boolean[] linked = new boolean[tree.length];
            int next = 2;
            final long[] available = new long[33];
            boolean first = true;
            for (int e = 0; e < lengths.length; e++) {
                final int length = lengths[e];
                if (length == 0) {
                    continue;
                }
                long code;
                if (first) {
                    first = false;
                    code = 0;
                    for (int i = 1; i <= length; i++) {
                        available[i] = 1L << (32 - i);
                    }
                } else {
                    int z = length;
                    while (z > 0 && available[z] == 0) {
                        z--;
                    }
                    if (z == 0) {
                        break;
                    }
                    code = available[z];
                    available[z] = 0;
                    for (int i = length; i > z; i--) {
                        available[i] = code + (1L << (32 - i));
                    }
                }
                int node = 0;
                for (int i = 1; i <= length; i++) {
                    final int slot = node + (int) ((code >>> (32 - i)) & 1);
                    if (i == length) {
                        tree[slot] = -e;
                        linked[slot] = true;
                    } else {
                        if (!linked[slot]) {
                            tree[slot] = next;
                            linked[slot] = true;
                            next += 2;
                        }
                        node = tree[slot];
                    }
                }
            }
            int used = 0;
            int only = 0;
            for (int e = 0; e < lengths.length; e++) {
                if (lengths[e] != 0) {
                    used++;
                    only = e;
                }
            }
            if (used == 1) {
                tree[0] = -only;
                tree[1] = -only;
            }
            tables[b] = tree;
        }
        return tables;
    }
}
