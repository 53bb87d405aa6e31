/*
 * Holds a parsed setup: a Header with stream information and SetupTables with codebooks, floors,
 * residues, mappings and modes. DecodeContext, ChannelState and FrameDecoder2 read these objects
 * while decoding. Every field is final except Floor0.cache, which FrameDecoder2 fills on first
 * use.
 */
package codec2;

import codec2.codec.Header;

public final class SetupHeader
{
    public final SetupTables setup;
    public final Header info;

    public SetupHeader(final Header information, final SetupTables tablesA) {
        this.info = information;
        this.setup = tablesA;
    }

    public static final class SetupTables
    {
        public final Floor[] floors;
        public final Codebook[] codebooks;
        /**
         * Indexed by the mode number read at the start of each audio packet.
         */
        public final ChannelPair[] submaps;
        public final Residue[] residues;
        public final Mapping[] mappings;

        public SetupTables(final Codebook[] books, final Floor[] floorA, final Residue[] residueA, final Mapping[] mapA, final ChannelPair[] pairs) {
            this.codebooks = books;
            this.floors = floorA;
            this.residues = residueA;
            this.mappings = mapA;
            this.submaps = pairs;
        }

        /**
         * One mode: the low bit of floor picks block-size buffers, and a nonzero floor adds the
         * two window bits to each packet; residue picks the Mapping.
         */
        public static final class ChannelPair
        {
            public final int floor;
            public final int residue;

            public ChannelPair(final int Floor, final int Residue) {
                this.floor = Floor;
                this.residue = Residue;
            }
        }

        public static final class Mapping
        {
            /**
             * One entry per submap, with the floor number in the high byte and the residue number
             * in the low byte.
             */
            public final int[] mapIndex;
            /**
             * Each channel's submap index; channels sharing a value are decoded together.
             */
            public final int[] magnitudes;
            public final int[] angles;

            /**
             * Returns bits 8 to 15 of n; e.g. 0x0302 gives 3.
             */
            public static int highByte(final int n) {
                return n >> 8 & 0xFF;
            }

            public Mapping(final int[] index, final int[] mags, final int[] angs) {
                this.angles = angs;
                this.magnitudes = mags;
                this.mapIndex = index;
            }
        }

        public static final class Residue
        {
            /**
             * Eight book numbers per class at class * 8 + pass; a negative number means no book
             * for that pass.
             */
            public final int[] books;
            public final int type;
            /**
             * Values per partition; partitions are counted as (end - begin) / partSize after
             * clamping, dropping any remainder.
             */
            public final int partSize;
            public final int classBook;
            public final int classCount;
            public final int begin;
            public final int end;

            /**
             * points sets begin and Points sets end; size is the partition size and count the
             * number of classes.
             */
            public Residue(final int Type, final int points, final int Points, final int size, final int count, final int classBook, final int[] books) {
                this.type = Type;
                this.begin = points;
                this.end = Points;
                this.partSize = size;
                this.classCount = count;
                this.classBook = classBook;
                this.books = books;
            }
        }

        public static final class Codebook
        {
            /**
             * Values per entry; an entry e has its components at values[e * dimension] onward.
             */
            public final int dimension;
            public final byte[] lengths;
            public final float[] values;

            /**
             * Leaves values null, so such a book can only supply entry numbers, as class, master
             * and floor1 books do.
             */
            public Codebook(final int entries, final byte[] lengths) {
                this.dimension = entries;
                this.lengths = lengths;
                this.values = null;
            }

            public Codebook(final int dimension, final byte[] lengths, final float[] values) {
                this.dimension = dimension;
                this.lengths = lengths;
                this.values = values;
            }
        }

        public static final class Floor0 extends Floor
        {
            public final int scale;
            public final int size;
            public final int halfSize;
            public final int entries;
            public final int bits;
            /**
             * Codebook numbers as unsigned bytes, indexed by a value read from the packet.
             */
            public final byte[] codeLengths;
            /**
             * Built lazily by FrameDecoder2 and reused for every later packet using this floor.
             */
            public int[] cache;

            /**
             * elements becomes size, the coefficient count per packet, and size becomes halfSize.
             */
            public Floor0(final int elements, final int size, final int entries, final int bits, final int scale, final byte[] arr) {
                super(0);
                this.cache = null;
                this.size = elements;
                this.halfSize = size;
                this.entries = entries;
                this.bits = bits;
                this.scale = scale;
                this.codeLengths = arr;
            }
        }

        public static final class Floor1 extends Floor
        {
            public final int[] posts;
            public final FloorClass[] classes;
            /**
             * Indexes ranges and rangeBits and scales each post value before lines are drawn.
             */
            public final int multiplier;
            public final int[] xList;
            public final short range;
            public final byte rangeBits;
            /**
             * Post indices in the order lines are drawn.
             */
            public final int[] sortedOrder;
            /**
             * Two neighbour post indices per post, packed into the low and next byte.
             */
            public final int[] neighbors;

            /**
             * range, rangeBits, sortedOrder and neighbors are derived here from mult and xs, so
             * they match the posts given.
             */
            public Floor1(final int[] a, final FloorClass[] b, final int mult, final int[] xs) {
                super(1);
                this.posts = a;
                this.classes = b;
                this.multiplier = mult;
                this.xList = xs;
                this.range = MathTables.ranges[mult];
                this.rangeBits = MathTables.rangeBits[mult];
                this.sortedOrder = MathTables.sortedOrder(xs);
                this.neighbors = MathTables.neighbors(xs);
            }

            public static final class FloorClass
            {
                public final int subclassBits;
                public final int dimensions;
                public final int masterBook;
                /**
                 * Codebook numbers plus one; a stored 0 means the post is not coded.
                 */
                public final byte[] subBooks;

                /**
                 * No subclass bits, so every post of this class uses subBooks[0].
                 */
                public FloorClass(final int Dimensions, final byte[] SubBooks) {
                    this.dimensions = Dimensions;
                    this.subclassBits = 0;
                    this.masterBook = 0;
                    this.subBooks = SubBooks;
                }

                public FloorClass(final int Dimensions, final int SubclassBits, final int MasterBook, final byte[] SubBooks) {
                    this.dimensions = Dimensions;
                    this.subclassBits = SubclassBits;
                    this.masterBook = MasterBook;
                    this.subBooks = SubBooks;
                }
            }
        }

        public abstract static class Floor
        {
            /**
             * 0 for Floor0 and 1 for Floor1, set by the subclass constructors.
             */
            public final int kind;

            protected Floor(final int Kind) {
                this.kind = Kind;
            }
        }
    }
}
