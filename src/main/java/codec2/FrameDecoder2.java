/*
 * Decodes one audio packet per process call. It reads the mode, decodes each channel's floor (type
 * 0 or 1), then decodes residue vectors submap by submap (types 0, 1 or 2). It then couples
 * channels, combines floor and residue, transforms and windows each channel, and overlap-adds with
 * the previous packet before handing PCM to the sink. Setup tables come from the constructor, and
 * ChannelState and DecodeContext carry buffers from packet to packet. Because pendingLength holds
 * the previous frame's length, the first audio packet only primes the overlap and yields no
 * samples.
 */
package codec2;

import bitstream.BitReader;
import com.quanoria.io.ByteArray;

public final class FrameDecoder2 extends AbstractHandler {
    private DecodeContext context2 = null;
    private ChannelState state = null;
    /**
     * Length of the previous frame's output, or -1 before any audio packet; a negative value makes
     * process store the frame without emitting samples.
     */
    private int pendingLength = -1;

    public FrameDecoder2() {
        super(0x48f118);
    }

    public FrameDecoder2(final ByteArray array) {
        this();
        if (array != null) {
            // The setup is parsed from array.array starting at array.offset, and the channel state
            // is built from it so its buffers match that setup's block sizes and channel count.
            this.context2 = new DecodeContext(BaseMath.readSetupHeader(array.array, array.offset));
            this.state = new ChannelState(this.context2.setup);
            // The inherited context is reset with the block count and twice the channel count
            // before any packet reaches process.
            this.context.reset(this.state.setup.info.blockCount, 2 * this.state.getChannels());
            this.pendingLength = -1;
        }
    }

    @Override
    protected final void process(final Object output, final ByteArray data, final MediaSink.Listener sink) throws Exception {
        final BitReader reader = BaseMath.createBitReader(data.array, data.offset, data.length);
        // Packets whose first bit is set are ignored: nothing is output and pendingLength stays as
        // it was.
        if (reader.readBit() != 0) {
            return;
        }
        final DecodeContext ctx = this.context2;
        // The mode number takes ctx.codeBits bits; a number with no entry in submaps ends the call
        // without output.
        final int modeNumber = reader.readBits(ctx.codeBits);
        if (modeNumber < 0 || modeNumber >= ctx.setup.setup.submaps.length) {
            return;
        }
        final SetupHeader.SetupTables.ChannelPair map = ctx.setup.setup.submaps[modeNumber];
        // Two extra bits are read only when the mode's floor field is nonzero; they later select
        // one of four windows for that block size.
        final int subIdx = map.floor != 0 ? reader.readBits(2) : 0;
        // The mode's residue field selects the Mapping; residue entries themselves are chosen per
        // submap further down.
        final SetupHeader.SetupTables.Mapping mapping = this.context2.setup.setup.mappings[map.residue];
        final boolean[] flags = this.state.flags;
        // One floor buffer per channel for this mode's floor number; every channel's buffer is
        // either rendered or zeroed below.
        final float[][] fvec = this.state.lastFloor[map.floor];
        final DecodeContext ctx2 = this.context2;

        // decode the floor curve of every channel
        for (int ch = 0; ch < fvec.length; ++ch) {
            // A channel's submap comes from magnitudes, and the floor number is the high byte of
            // that submap's mapIndex entry; e.g. mapIndex 0x0302 selects floor 3 here and residue
            // 2 later.
            final int sub = mapping.magnitudes[ch];
            final int entryIdx = SetupHeader.SetupTables.Mapping.highByte(mapping.mapIndex[sub]);
            SetupHeader.SetupTables.Floor flr = ctx2.setup.setup.floors[entryIdx];
            switch (flr.kind) {
            case 0: {
                final SetupHeader.SetupTables.Floor0 f0 = (SetupHeader.SetupTables.Floor0) flr;
                // The amplitude is read with f0.bits bits; an amplitude of zero marks the
                // channel's floor as unused.
                final int code = reader.readBits(f0.bits);
                flags[ch] = (code == 0);
                if (flags[ch]) {
                    // An unused floor is zero, even where coupling decodes the channel's residue.
                    FloatArrays.reset(fvec[ch]);
                } else {
                    // The cache is built on first use from this target's length and then kept on
                    // the shared Floor0 object for later packets.
                    if (f0.cache == null) {
                        f0.cache = Synthesis.buildFloor0Cache(f0, fvec[ch].length);
                    }
                    final float[] target = fvec[ch];
                    // codeLengths holds codebook numbers as unsigned bytes; the value read here is
                    // an index into that list.
                    int cbIdx = reader.readBits(MathTables.ilog(f0.codeLengths.length));
                    if (cbIdx < f0.codeLengths.length) {
                        cbIdx = (f0.codeLengths[cbIdx] & 0xFF);
                        final SetupHeader.SetupTables.Codebook cb = ctx2.getCodebook(cbIdx);
                        final float[] coeffs = new float[f0.size];
                        float acc = 0.0f;
                        int c = 0;
                        // each codebook vector continues from the last value of the previous one
                        while (c < coeffs.length) {
                            // Example with dimension 2: entries (1, 2) then (0.5, 1) give
                            // coefficients 1, 2, 2.5, 3, because acc is 2 when the second vector
                            // starts.
                            float last = 0.0f;
                            final int base = ctx2.decodeEntry(reader, cbIdx) * cb.dimension;
                            for (int off = 0; off < cb.dimension; ++off) {
                                last = (coeffs[c++] = acc + cb.values[base + off]);
                                // The final vector may be cut short once coeffs is full, so its
                                // remaining components are never used.
                                if (c >= coeffs.length) {
                                    break;
                                }
                            }
                            acc = last;
                        }
                        // The amplitude is code / (2^bits - 1) * scale, so the largest code gives
                        // exactly scale; e.g. bits 6 and code 63 yield scale, code 0 never gets
                        // here.
                        Synthesis.renderFloor0(target, f0.cache, coeffs, f0.size, f0.entries, (float) code / ((1 << f0.bits) - 1) * f0.scale, f0.scale);
                    }
                }
                break;
            }
            case 1: {
                // A single zero bit marks the floor as unused; its buffer is zeroed and no post
                // data is read.
                flags[ch] = (reader.readBit() == 0);
                if (flags[ch]) {
                    FloatArrays.reset(fvec[ch]);
                    break;
                }
                final SetupHeader.SetupTables.Floor1 f2 = (SetupHeader.SetupTables.Floor1) flr;
                // The first two posts are read directly with rangeBits bits and are always marked
                // as used, since every later post is predicted from earlier ones.
                ctx2.scratch[0] = reader.readBits(f2.rangeBits);
                ctx2.scratch[1] = reader.readBits(f2.rangeBits);
                ctx2.flags[0] = true;
                ctx2.flags[1] = true;
                int off2 = 2;
                // Posts from index 2 on are decoded one partition at a time; posts gives each
                // partition's class, and off2 is the first post that partition covers.
                for (int fc = 0; fc < f2.posts.length; ++fc) {
                    final SetupHeader.SetupTables.Floor1.FloorClass cls = f2.classes[f2.posts[fc]];
                    final int bits = cls.subclassBits;
                    // With subclass bits, one master-book entry supplies every subclass choice of
                    // the partition; with none, chk stays 0 and every post uses subBooks[0].
                    int chk = bits == 0 ? 0 : ctx2.decodeEntry(reader, cls.masterBook);
                    // The low bits of chk pick the current post's subclass and are shifted out
                    // after it; e.g. bits 2 and chk 13 give subclass 1 for the first post and 3
                    // for the next.
                    final int mask = (1 << bits) - 1;
                    for (int i = 0; i < cls.dimensions; ++i) {
                        final int post = off2 + i;
                        // neighbors packs two earlier post indices per post, one in the low byte
                        // and one in the next. Their x positions and already decoded values, with
                        // this post's x, give the prediction.
                        final int pair = f2.neighbors[post];
                        final int full = (pair & 0xFF);
                        final int mid = (pair >> 8 & 0xFF);
                        final int adj = MathTables.predict(f2.xList[full], ctx2.scratch[full], f2.xList[mid], ctx2.scratch[mid], f2.xList[post]);
                        // subBooks stores codebook numbers plus one, so a stored 0 gives -1:
                        // nothing is read and the post keeps its prediction.
                        final int val = ((cls.subBooks[chk & mask] & 0xFF) - 1);
                        if (val < 0) {
                            ctx2.flags[post] = false;
                            ctx2.scratch[post] = adj;
                        } else {
                            final int range = ctx2.decodeEntry(reader, val);
                            // A decoded zero also keeps the prediction and leaves the post
                            // unmarked, so line drawing skips it.
                            if (range == 0) {
                                ctx2.flags[post] = false;
                                ctx2.scratch[post] = adj;
                            } else {
                                // A nonzero value marks this post and both of its neighbours as
                                // used, so all three become segment ends.
                                ctx2.flags[full] = true;
                                ctx2.flags[mid] = true;
                                ctx2.flags[post] = true;
                                // top is the headroom above the prediction within f2.range, and
                                // adj is the room below it.
                                final int top = f2.range - adj;
                                // Values at least twice the smaller room are resolved by which
                                // side has more room. Smaller values alternate: even ones move up
                                // by half and odd ones down by (range + 1) / 2, so range 4 gives
                                // adj + 2 and range 3 gives adj - 2.
                                if (range >= ((top < adj) ? (top << 1) : (adj << 1))) {
                                    if (top > adj) {
                                        ctx2.scratch[post] = adj + range - adj;
                                    } else {
                                        ctx2.scratch[post] = adj - range + top - 1;
                                    }
                                } else if ((range & 0x1) == 0) {
                                    ctx2.scratch[post] = adj + (range >> 1);
                                } else {
                                    ctx2.scratch[post] = adj - (range + 1 >> 1);
                                }
                            }
                        }
                        chk >>>= bits;
                    }
                    off2 += cls.dimensions;
                }
                // draw line segments between the posts that were used
                final int[] order = f2.sortedOrder;
                // Posts are visited in sortedOrder, and values are scaled by multiplier. Drawing
                // starts at x 0 with the first sorted post's value, and each used post ends one
                // segment and starts the next.
                int range = (ctx2.scratch[order[0]] * f2.multiplier);
                int bits2 = 0;
                for (int s = 1; s < f2.xList.length; ++s) {
                    final int mid2 = order[s];
                    // Unused posts are skipped, so one segment can span several of them.
                    if (ctx2.flags[mid2]) {
                        final int x = f2.xList[mid2];
                        final int y = ctx2.scratch[mid2] * f2.multiplier;
                        MathTables.renderLine(bits2, range, x, y, fvec[ch]);
                        range = y;
                        bits2 = x;
                    }
                }
                break;
            }
            default:
                break;
            }
        }
        final float[][] fv = fvec;
        // Runs after every channel's unused flag is set and before the residue loop reads those
        // flags.
        Synthesis.markCoupled(mapping, flags);
        final DecodeContext ctx3 = this.context2;
        // Residue vectors for this mode's floor number, one per channel; they are decoded in place
        // and reused for the next packet.
        float[][] rv = this.state.residueData[map.floor];
        SetupHeader.SetupTables.Mapping mapping2 = mapping;
        BitReader bits3 = reader;
        DecodeContext ctx4 = ctx3;
        float[][] array = rv;
        // vecs is reused for every submap; only its first cnt slots belong to the current one.
        final float[][] vecs = new float[rv.length][];
        // decode the residue vectors of each submap
        for (int mi = 0; mi < mapping2.mapIndex.length; ++mi) {
            // Channels of submap mi are gathered in channel order, and active takes each one's
            // unused-floor flag, so true means types 0 and 1 skip that channel.
            final boolean[] active = new boolean[array.length];
            int cnt = 0;
            for (int v = 0; v < array.length; ++v) {
                if (mapping2.magnitudes[v] == mi) {
                    active[cnt] = flags[v];
                    vecs[cnt++] = array[v];
                }
            }
            // The residue number is the low byte of the submap's mapIndex entry.
            final SetupHeader.SetupTables.Residue rs = ctx4.setup.setup.residues[mapping2.mapIndex[mi] & 0xFF];
            boolean[] act = active;
            int a = cnt;
            SetupHeader.SetupTables.Residue res = rs;
            BitReader rsGetArrayElement = bits3;
            float[][] vec = vecs;
            DecodeContext resCopy = ctx4;
            // Only this submap's vectors: the slots past a still hold other submaps' channels.
            FloatArrays.reset(java.util.Arrays.copyOf(vec, a));
            switch (res.type) {
            case 0: {
                // Limited to this block's vector length (Vorbis I 8.6.2).
                final int rbegin = Math.min(res.begin, vec[0].length);
                final int rend = Math.min(res.end, vec[0].length);
                final int cbBook = resCopy.getCodebook(res.classBook).dimension;
                // Samples that do not fill a whole partition are not decoded; e.g. begin 0, end
                // 100 and partSize 32 give 3 partitions covering 96 values.
                final int partCount = (rend - rbegin) / res.partSize;
                // One class per partition per channel, filled in groups of cbBook partitions.
                int[][] classes = new int[a][cbBook * partCount];
                // Eight passes; in each, a partition's class selects the book for that pass, and
                // all passes add into the same vector.
                for (int pass = 0; pass < 8; ++pass) {
                    int part = 0;
                    while (part < partCount) {
                        // Classes are read only in pass 0, one classBook entry per used channel
                        // for each group of cbBook partitions.
                        if (pass == 0) {
                            for (int k2 = 0; k2 < a; ++k2) {
                                if (!act[k2]) {
                                    int cls3 = resCopy.decodeEntry(rsGetArrayElement, res.classBook);
                                    // The entry is split into base-classCount digits, most
                                    // significant first; e.g. classCount 4, dimension 2 and entry
                                    // 9 give class 2 to this partition and 1 to the next.
                                    for (int d = cbBook - 1; d >= 0; --d) {
                                        classes[k2][d + part] = cls3 % res.classCount;
                                        cls3 /= res.classCount;
                                    }
                                }
                            }
                        }
                        for (int k = 0; k < cbBook && part < partCount; ++k, ++part) {
                            for (int ch2 = 0; ch2 < a; ++ch2) {
                                if (!act[ch2]) {
                                    int cls3 = classes[ch2][part];
                                    // books has eight slots per class, one per pass; a negative
                                    // number means nothing is coded for this partition in that
                                    // pass.
                                    int book = res.books[(cls3 << 3) + pass];
                                    if (book >= 0) {
                                        final float[] target3 = vec[ch2];
                                        int off6 = rbegin + part * res.partSize;
                                        final SetupHeader.SetupTables.Codebook cb5 = resCopy.getCodebook(book);
                                        // step is how many entries fill one partition; e.g.
                                        // partSize 8 and dimension 2 give step 4, so entry 0
                                        // writes off and off + 4, and entry 1 writes off + 1 and
                                        // off + 5.
                                        int step = res.partSize / cb5.dimension;
                                        // vector components are spread over the partition with a fixed stride
                                        for (int si = 0; si < step; ++si) {
                                            final int base6 = resCopy.decodeEntry(rsGetArrayElement, book) * cb5.dimension;
                                            for (int m4 = 0; m4 < cb5.dimension; ++m4) {
                                                // Values are added, not stored, so each pass refines
                                                // what earlier passes left.
                                                target3[off6 + si + m4 * step] += cb5.values[base6 + m4];
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                break;
            }
            // Same partition and class scheme as type 0, but each entry's components are written
            // one after another; e.g. partSize 8 and dimension 2 take four entries filling off to
            // off + 7 in order.
            case 1: {
                int begin = Math.min(res.begin, vec[0].length);
                int endList = Math.min(res.end, vec[0].length);
                int classesPerChunk = resCopy.getCodebook(res.classBook).dimension;
                int chunkCount2 = (endList - begin) / res.partSize;
                int[][] classes2 = new int[a][classesPerChunk * chunkCount2];
                for (int pass2 = 0; pass2 < 8; ++pass2) {
                    int part = 0;
                    while (part < chunkCount2) {
                        if (pass2 == 0) {
                            for (int k2 = 0; k2 < a; ++k2) {
                                if (!act[k2]) {
                                    int val3 = resCopy.decodeEntry(rsGetArrayElement, res.classBook);
                                    for (int d2 = classesPerChunk - 1; d2 >= 0; --d2) {
                                        classes2[k2][d2 + part] = val3 % res.classCount;
                                        val3 /= res.classCount;
                                    }
                                }
                            }
                        }
                        for (int k3 = 0; k3 < classesPerChunk && part < chunkCount2; ++k3, ++part) {
                            for (int ch2 = 0; ch2 < a; ++ch2) {
                                if (!act[ch2]) {
                                    int cls4 = classes2[ch2][part];
                                    int book2 = res.books[(cls4 << 3) + pass2];
                                    if (book2 >= 0) {
                                        final float[] target3 = vec[ch2];
                                        final SetupHeader.SetupTables.Codebook cb6 = resCopy.getCodebook(book2);
                                        int off7 = begin + part * res.partSize;
                                        int step2 = res.partSize;
                                        for (int i5 = 0; i5 < step2; i5 += cb6.dimension) {
                                            final int base7 = resCopy.decodeEntry(rsGetArrayElement, book2) * cb6.dimension;
                                            for (int j5 = 0; j5 < cb6.dimension; ++j5) {
                                                target3[off7++] += cb6.values[base7 + j5];
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                break;
            }
            case 2: {
                // When every channel of the submap is unused nothing is read, and its vectors keep
                // the zeros set above.
                boolean doIt = false;
                for (int k3 = 0; k3 < a; ++k3) {
                    if (!act[k3]) {
                        doIt = true;
                        break;
                    }
                }
                if (doIt) {
                    int vecLen = vec[0].length;
                    // The shared buffer is created on first use and zeroed on later ones, because
                    // decoding adds into it.
                    if (resCopy.buffer == null) {
                        resCopy.buffer = new float[(1 << resCopy.setup.info.logBlockSize) * resCopy.setup.info.blockCount];
                    } else {
                        FloatArrays.reset(resCopy.buffer);
                    }
                    int begin, endList;
                    int int01, chunkCount3;
                    int [] classes;
                    // All channels are coded as one interleaved vector, so begin and end are
                    // clamped to vecLen times the channel count.
                    begin = Math.min(res.begin, vecLen * a);
                    endList = Math.min(res.end, vecLen * a);
                    int01 = resCopy.getCodebook(res.classBook).dimension;
                    chunkCount3 = (endList - begin) / res.partSize;
                    // A single class list, since the interleaved vector is not split by channel
                    // while decoding.
                    classes = new int[int01 * chunkCount3];
                    for (int pass = 0; pass < 8; ++pass) {
                        int part = 0;
                        while (part < chunkCount3) {
                            if (pass == 0) {
                                int cls2 = resCopy.decodeEntry(rsGetArrayElement, res.classBook);
                                for (int d3 = int01 - 1; d3 >= 0; --d3) {
                                    classes[d3 + part] = cls2 % res.classCount;
                                    cls2 /= res.classCount;
                                }
                            }
                            for (int cls = 0; cls < int01 && part < chunkCount3; ++cls, ++part) {
                                int book = res.books[(classes[part] << 3) + pass];
                                if (book >= 0) {
                                    SetupHeader.SetupTables.Codebook cb4;
                                    float[] buffer;
                                    cb4 = resCopy.getCodebook(book);
                                    int offsetB = begin + part * res.partSize;
                                    for (int done = 0; done < res.partSize; done += cb4.dimension) {
                                        final int base3 = resCopy.decodeEntry(rsGetArrayElement, book) * cb4.dimension;
                                        for (int off8 = 0; off8 < cb4.dimension; ++off8) {
                                            buffer = resCopy.buffer;
                                            buffer[offsetB++] += cb4.values[base3 + off8];
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // the interleaved buffer is split back into the channel vectors
                    int flatIdx = 0;
                    // Flat index i * a + j holds sample i of channel j; with two channels, entries
                    // 0, 1 and 2 go to channel 0 sample 0, channel 1 sample 0 and channel 0 sample
                    // 1.
                    for (int i6 = 0; i6 < vecLen; ++i6) {
                        for (int j6 = 0; j6 < a; ++j6) {
                            vec[j6][i6] = resCopy.buffer[flatIdx++];
                        }
                    }
                }
                break;
            }
            default:
                break;
            }
            // Puts the gathered vectors back into their channels' slots, in the same order they
            // were taken.
            int p4 = 0;
            for (int j7 = 0; j7 < array.length; ++j7) {
                if (mapping2.magnitudes[j7] == mi) {
                    array[j7] = vecs[p4++];
                }
            }
        }
        // Runs once every submap's residue is in array, so it sees all channels at once.
        Synthesis.couple(mapping2, array);
        final ChannelState st = this.state;
        // Only the low bit of the floor number picks the output buffers, Mdct and window group.
        // The window index is that bit times four plus subIdx, e.g. floor 1 and subIdx 2 give
        // windows[6].
        final int channelIdx = map.floor;
        final int modeIdx = subIdx & 0x3;
        final float[] sw = st.windows[(channelIdx & 0x1) << 2 | modeIdx];
        final float[][] specs = st.floorData[channelIdx & 0x1];
        final Mdct mt = st.mappers[channelIdx & 0x1];
        for (int chans = 0; chans < fv.length; ++chans) {
            // Unused channels output silence. The others combine floor and residue with
            // FloatArrays.multiply, pass the result through this block size's Mdct into specs, and
            // apply the window in place.
            if (flags[chans]) {
                float[] zero = specs[chans];
                FloatArrays.reset(zero);
            } else {
                final float[] coeff = FloatArrays.multiply(fv[chans], array[chans]);
                Windows.multiplyInPlace(mt.transform(specs[chans], coeff), sw);
            }
        }
        final float[][] outArr = specs;
        final int frameLen = specs[0].length;
        // The first audio packet only copies its output into the context, restarting at 0 when
        // writePos plus the window would pass overlap; nothing reaches the sink.
        if (this.pendingLength < 0) {
            final int win = outArr[0].length;
            if (this.context.writePos + win > this.context.overlap) {
                this.context.writePos = 0;
            }
            this.context.copyIn(outArr, 0, win);
            this.context.writePos += win;
        }
        else {
            // Later packets overlap-add and emit a quarter of the two frames' summed lengths,
            // starting half the previous frame before writePos; e.g. two 256-sample frames give
            // 128 samples from writePos - 128.
            final int start = this.context.writePos - (this.pendingLength >> 1);
            int n, pcmArr;
            int length = this.pendingLength + frameLen;
            n = length >> 2;
            pcmArr = start;
            this.context.overlapAdd(outArr, n);
            sink.onSamples(output, this.state.getChannels(), this.context.toFloatArrays(pcmArr, n));
        }
        // Kept so the next packet can size and place its overlap.
        this.pendingLength = frameLen;
    }
}
