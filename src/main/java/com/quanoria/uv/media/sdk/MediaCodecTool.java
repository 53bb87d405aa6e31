/*
 * Prints a text report about a media file, a single track, or a codec configuration.
 * printMediaFileInfo opens a reader and prints the file path and container, then passes each track
 * to printMediaTrackInfo, which hands the track's codec and configuration to printCodecInfo.
 * printCodecInfo prints a short audio or video summary, then for two codec ids parses the
 * configuration into parameter sets and dumps each set as a brace-delimited block of name=value
 * lines, built with printField and the format helpers. No state is kept between calls: each parse
 * fills a context object created inside that call, so the public methods can be called in any
 * order.
 */
package com.quanoria.uv.media.sdk;

import com.quanoria.io.ByteArray;
import com.quanoria.uv.media.core.AudioTrackInfo;
import com.quanoria.uv.media.core.IMediaFileReader;
import com.quanoria.uv.media.core.MediaTrackInfo;
import com.quanoria.uv.media.core.VideoTrackInfo;

import java.io.File;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import codec2.ArrayOps;
import codec2.BaseMath;
import codec2.FrameContext;
import codec2.LevelParams;
import codec2.FrameHeader;
import codec2.FrameContext2;
import codec2.ParameterSets;
import codec2.PpsInfo;
import codec2.SpsInfo;
import codec2.VpsInfo;
import codec2.ParamSetParser;
import codec2.BitReader;
import codec2.MediaSink;
import codec2.CodecUtil;

/**
 * Holds only static methods; with the private constructor at the end, no instance of the class can
 * be created from outside it.
 */
public final class MediaCodecTool {

    /**
     * Adds no checks of its own: whatever ArrayOps.toAudioTrackInfo returns for this codec and
     * configuration, null included, reaches the caller unchanged, which is why printCodecInfo
     * tests the result for null before reading rate and channels.
     */
    public static AudioTrackInfo getAudioTrackInfo(
            int codec,
            byte[] codecConfig)
    {
        return ArrayOps.toAudioTrackInfo(
                codec,
                codecConfig);
    }

    /**
     * Passes straight through to ArrayOps.toVideoTrackInfo; printCodecInfo guards the result
     * against null and against a width of 0 before printing it.
     */
    public static VideoTrackInfo getVideoTrackInfo(
            int codec,
            byte[] codecConfig)
    {
        return ArrayOps.toVideoTrackInfo(
                codec,
                codecConfig);
    }

    /**
     * Convenience overload: the name is wrapped in a java.io.File, so a relative name resolves
     * against the process working directory, and any exception from opening or reading propagates
     * to the caller.
     */
    public static void printMediaFileInfo(
            PrintStream stream,
            String fileName)
            throws Exception
    {
        printMediaFileInfo(
                stream,
                new File(fileName));
    }

    /**
     * Opens the file, prints the absolute path and container, then one report per track; the
     * reader is opened outside the try block, so if opening throws there is nothing to close and
     * the exception propagates directly.
     */
    public static void printMediaFileInfo(
            PrintStream stream,
            File file)
            throws Exception
    {
        // A new 262144-byte (256 KiB) array is allocated on every call and handed to the reader
        // together with the float 25.0F, so two calls never share a buffer.
        final IMediaFileReader reader = BaseMath.openFileReader(
                file,
                new byte[262144], 25.0F);
        // The finally block closes the reader even when getContainer, getTracksInfo or a print
        // call throws; if close itself throws after such a failure, Java lets the close exception
        // replace the earlier one.
        try {
        stream.println(
                "File: " + file.getAbsolutePath());
        // String concatenation turns a null container value into the text "null" rather than
        // failing.
        stream.println(
                "Media container: " + reader.getContainer());
        // Tracks are reported in the order getTracksInfo returns them, each one fully printed
        // (summary plus any parameter-set dump) before the next begins.
        for (final MediaTrackInfo trackInfo : reader.getTracksInfo()) {
            printMediaTrackInfo(
                    stream,
                    trackInfo);
        }
        } finally {
        reader.close();
        }
    }

    /**
     * trackInfo must not be null: the println would print "null", but reading trackInfo.codec on
     * the next call then throws NullPointerException.
     */
    public static void printMediaTrackInfo(
            PrintStream stream,
            MediaTrackInfo trackInfo)
    {
        // The track's own toString comes first, so the codec summary and any parameter-set blocks
        // always appear beneath it.
        stream.println(
                trackInfo);
        printCodecInfo(
                stream,
                trackInfo.codec,
                trackInfo.codecConfig);
    }

    /**
     * The codec id picks the output: an audio test, then a video test, each giving at most one
     * summary line, and finally a switch that may add a full parameter-set dump.
     */
    public static void printCodecInfo(
            PrintStream stream,
            int codec,
            byte[] codecConfig)
    {
        // The else-if means the audio test wins: the video test runs only when isAudioCodec is
        // false, so a codec never gets both summary lines.
        if (BitReader.isAudioCodec(
                codec))
        {
            final AudioTrackInfo tinfo = getAudioTrackInfo(
                    codec,
                    codecConfig);
            // Without a codec configuration the rate and channels are unknown: no summary line.
            if (tinfo != null) stream.println(
                    "AudioTrackInfo [rate=" + tinfo.rate + ",channels=" + tinfo.channels + "]");
        }
        else if (CodecUtil.hasLeadingOne(
                codec))
        {
            final VideoTrackInfo tinfo = getVideoTrackInfo(
                    codec,
                    codecConfig);
            // A codec whose size is not read from a configuration answers 0: no summary line.
            if (tinfo != null && tinfo.width != 0) stream.println(
                    "VideoTrackInfo [width=" + tinfo.width + ",height=" + tinfo.height + "]");
        }
        // This switch runs regardless of the branches above, so for these two ids the
        // parameter-set dump follows the summary line. Any other codec, and a track without a
        // configuration (H.264 in AVI carries its parameter sets in the stream), prints none.
        if (codecConfig != null) switch (codec) {
            // This id dumps its configuration through printAvcParameterSets; the id one higher
            // uses printHevcParameterSets, and the break keeps the two cases from running into
            // each other.
            case 18_837_176:
                printAvcParameterSets(
                        stream,
                        codecConfig);
                break;
            case 18_837_177:
                printHevcParameterSets(
                        stream,
                        codecConfig);
                break;
        }
    }

    /**
     * Parses the configuration into a fresh FrameContext through listener callbacks, then prints
     * one SequenceParameterSet block per collected id, followed by one PictureParameterSet block
     * per key of the context, with labels fixed here and values taken from FrameHeader and
     * LevelParams fields.
     */
    private static void printAvcParameterSets(
            PrintStream stream,
            byte[] codecConfig)
    {
        // ctx is final so the anonymous listener can capture it; the listener and the printing
        // code below work on this one object.
        final FrameContext ctx = new FrameContext();
        // The id lists below are read from ctx right after this call returns, so they show only
        // what the listener stored while parseAvcConfig ran.
        ArrayOps.parseAvcConfig(
                new ByteArray(codecConfig),
                ctx,
                new MediaSink.Listener() {

                    // Refers to the same object as ctx; it is not a copy, so every store through
                    // it is visible to the printing loops.
                    private FrameContext frameContext = ctx;

                    @Override
                    public void onPacket(
                            LevelParams pp)
                    {
                        // Records the LevelParams in ctx through setParams; the second printing
                        // loop walks ctx.keys() and reads entries back with ctx.getParams.
                        frameContext.setParams(pp);
                    }

                    @Override
                    public void onChunk(
                            FrameHeader spst)
                    {
                        // Sequence parameter sets go to setTable; the id list below is built from
                        // ctx.tableByKey and ctx.defaultTable.
                        frameContext.setTable(spst);
                    }

                    // Left empty: this dump needs only the parameter-set callbacks, so no track is
                    // set up while the configuration is parsed.
                    @Override
                    public void openTrack(
                            int streamIndex,
                            FrameContext2 fctx,
                            bitstream.BitReader listener)
                    {
                    }
                });

        // the ids of the stored sets (the current one among them), or the current id alone
        final int[] spsIds = new int[ctx.tableByKey != null ? ctx.tableByKey.size() : (ctx.defaultTable == null ? 0 : 1)];
        // Worked cases: tableByKey holding keys 0 and 1 gives spsIds {0, 1}; tableByKey null with
        // a defaultTable of id 3 gives {3}; both null gives an empty array, and no
        // SequenceParameterSet block is printed.
        if (spsIds.length != 0) {
            int index = 0;
            if (ctx.tableByKey == null) {
                // Reaching this branch with length 1 means tableByKey is null, so defaultTable is
                // non-null here and reading its id cannot fail.
                spsIds[index++] = ctx.defaultTable.id;
            } else {
                // Ids follow the iteration order of ctx.tableByKey.
                for (Integer key : ctx.tableByKey.keySet()) {
                    spsIds[index++] = key;
                }
            }
        }

        for (int id : spsIds) {
            // The FrameHeader returned by getTable is read field by field without a null check, so
            // every listed id must resolve to a stored set.
            final FrameHeader spst = ctx.getTable(
                    id);
            stream.println(
                    "SequenceParameterSet");
            stream.println(
                    "{");
            // Every field goes through printField, which prints it through println(Object), so
            // numbers and booleans appear in their String.valueOf form in a fixed order.
            printField(
                    stream,
                    "profile_idc",
                    spst.profileIdc);
            printField(
                    stream,
                    "constraint_flags",
                    spst.constraintFlags);
            printField(
                    stream,
                    "level_idc",
                    spst.levelIdc);
            printField(
                    stream,
                    "seq_parameter_set_id",
                    spst.id);
            printField(
                    stream,
                    "chroma_format_idc",
                    spst.chromaFormat);
            printField(
                    stream,
                    "separate_colour_plane_flag",
                    spst.separateColor);
            printField(
                    stream,
                    "bit_depth_luma_minus8",
                    spst.bitDepthLuma);
            printField(
                    stream,
                    "bit_depth_chroma_minus8",
                    spst.bitDepthChroma);
            printField(
                    stream,
                    "qpprime_y_zero_transform_bypass_flag",
                    spst.bypassFlag);
            // formatScalingLists returns an empty string for null lists, so an absent matrix
            // prints as "scaling_matrix=" with nothing after the equals sign.
            printField(
                    stream,
                    "scaling_matrix",
                    formatScalingLists(
                            spst.scaling));
            printField(
                    stream,
                    "log2_max_frame_num_minus4",
                    spst.log2MaxFrameNum);
            printField(
                    stream,
                    "pic_order_cnt_type",
                    spst.pocType);
            printField(
                    stream,
                    "log2_max_pic_order_cnt_lsb_minus4",
                    spst.pocValue);
            printField(
                    stream,
                    "delta_pic_order_always_zero_flag",
                    spst.pocFlag);
            printField(
                    stream,
                    "offset_for_non_ref_pic",
                    spst.offset);
            printField(
                    stream,
                    "delta_pic_order_always_zero_flag",
                    spst.pocFlag);
            printField(
                    stream,
                    "offset_for_top_to_bottom_field",
                    spst.offset2);
            printField(
                    stream,
                    "num_ref_frames_in_pic_order_cnt_cycle",
                    spst.cycleLength);
            // formatIntArray turns a null array into "[]", the same text as an empty one, so the
            // two cases cannot be told apart in the output.
            printField(
                    stream,
                    "offset_for_ref_frame",
                    formatIntArray(
                            spst.cycleOffsets));
            printField(
                    stream,
                    "num_ref_frames",
                    spst.maxRefFrames);
            printField(
                    stream,
                    "gaps_in_frame_num_value_allowed_flag",
                    spst.gapsAllowed);
            printField(
                    stream,
                    "pic_width_in_mbs_minus1",
                    spst.picWidthMbs);
            printField(
                    stream,
                    "pic_height_in_map_units_minus1",
                    spst.picHeightMbs);
            printField(
                    stream,
                    "frame_mbs_only_flag",
                    spst.frameMbsOnly);
            printField(
                    stream,
                    "mb_adaptive_frame_field_flag",
                    spst.mbaffFlag);
            printField(
                    stream,
                    "direct_8x8_inference_flag",
                    spst.direct8x8);
            // The four cropping offsets print as one bracketed group, e.g. left 0, right 0, top 0,
            // bottom 8 gives "[left=0,right=0,top=0,bottom=8]"; a null value prints nothing after
            // the equals sign.
            printField(
                    stream,
                    "frame_crop_offset",
                    formatLoopFilterDelta(
                            spst.cropping));
            // Printed through its toString; a null value shows as "null", since println(Object)
            // uses String.valueOf.
            printField(
                    stream,
                    "vui_parameters",
                    spst.vui);
            stream.println(
                    "}");
        }

        // This loop does not depend on the SPS loop, so every PictureParameterSet block follows
        // all SequenceParameterSet blocks, in the order ctx.keys() yields them.
        for (int id : ctx.keys()) {
            // Like the SPS lookup, the result is dereferenced directly, so each key returned by
            // keys() must map to stored params.
            final LevelParams pps = ctx.getParams(
                    id);
            stream.println(
                    "PictureParameterSet");
            stream.println(
                    "{");
            printField(
                    stream,
                    "pic_parameter_set_id",
                    pps.key);
            printField(
                    stream,
                    "seq_parameter_set_id",
                    pps.tableId);
            printField(
                    stream,
                    "entropy_coding_mode_flag",
                    pps.flagC);
            printField(
                    stream,
                    "pic_order_present_flag",
                    pps.flagD);
            printField(
                    stream,
                    "num_slice_groups_minus1",
                    pps.count);
            printField(
                    stream,
                    "slice_group_map_type",
                    pps.mode);
            // The three slice-group arrays are each formatted with formatIntArray, so a null array
            // prints as "[]".
            printField(
                    stream,
                    "run_length_minus1",
                    formatIntArray(
                            pps.values));
            printField(
                    stream,
                    "top_left",
                    formatIntArray(
                            pps.keys));
            printField(
                    stream,
                    "bottom_right",
                    formatIntArray(
                            pps.deltas));
            printField(
                    stream,
                    "slice_group_change_direction_flag",
                    pps.flagJ);
            printField(
                    stream,
                    "slice_group_change_rate_minus1",
                    pps.paramK);
            printField(
                    stream,
                    "pic_size_in_map_units_minus1",
                    pps.size);
            printField(
                    stream,
                    "slice_group_id",
                    formatIntArray(
                            pps.table));
            printField(
                    stream,
                    "num_ref_idx_l0_active_minus1",
                    pps.paramN);
            printField(
                    stream,
                    "num_ref_idx_l1_active_minus1",
                    pps.paramO);
            printField(
                    stream,
                    "weighted_pred_flag",
                    pps.flagP);
            printField(
                    stream,
                    "weighted_bipred_idc",
                    pps.bits);
            printField(
                    stream,
                    "pic_init_qp_minus26",
                    pps.offsetR);
            printField(
                    stream,
                    "pic_init_qs_minus26",
                    pps.offsetS);
            printField(
                    stream,
                    "chroma_qp_index_offset",
                    pps.offsetT);
            printField(
                    stream,
                    "deblocking_filter_control_present_flag",
                    pps.flagU);
            printField(
                    stream,
                    "constrained_intra_pred_flag",
                    pps.flagV);
            printField(
                    stream,
                    "redundant_pic_cnt_present_flag",
                    pps.flagW);
            printField(
                    stream,
                    "transform_8x8_mode_flag",
                    pps.reserved);
            // Uses the same formatter as the SPS scaling matrix; null lists again leave the value
            // empty.
            printField(
                    stream,
                    "scaling_matrix",
                    formatScalingLists(
                            pps.extra));
            printField(
                    stream,
                    "second_chroma_qp_index_offset",
                    pps.last);
            stream.println(
                    "}");
        }
    }

    /**
     * Parses the configuration with CodecUtil.parseHevcConfig, runs each contained NAL unit
     * through ParamSetParser.parseNal with a listener that files the parsed sets into a
     * ParameterSets object, then prints VideoParameterSet, SequenceParameterSet and
     * PictureParameterSet blocks in that order.
     */
    private static void printHevcParameterSets(
            PrintStream stream,
            byte[] codecConfig)
    {
        final ParameterSets ctx = new ParameterSets();
        final ByteArray conf = new ByteArray(
                codecConfig);
        // Each of the three callbacks echoes the set it receives and then applies one rule: the
        // first set becomes current, a set repeating the current id replaces it, and a set with a
        // new id becomes current while the old one is kept in a map by id.
        final MediaSink.Listener listener = new MediaSink.Listener() {

            private ParameterSets sets = ctx;

            @Override
            public void applyFilter(
                    int nuhLayerId,
                    int nuhTemporalIdPlus1,
                    VpsInfo vpsi)
            {
                // The echo goes to System.out, not to the stream argument, so this line appears on
                // standard output even when the report itself is written elsewhere.
                System.out.println(
                        "nuh_layer_id: " + nuhLayerId + " nuh_temporal_id: " + nuhTemporalIdPlus1 + " " + ArrayOps.describe(vpsi, ""));
                if (sets.vps == null) {
                    sets.vps = vpsi;
                    return;
                }
                // A repeated id overwrites the current set and leaves the map alone, so only the
                // latest set per id survives.
                if (sets.vps.vpsVideoParameterSetId == vpsi.vpsVideoParameterSetId) {
                    sets.vps = vpsi;
                    return;
                }
                if (sets.vpsById == null) {
                    sets.vpsById = new HashMap<>();
                }
                // A set with a new id becomes the current set, and the previous current set is
                // stored under its own id.
                sets.vpsById.put(
                        sets.vps.vpsVideoParameterSetId,
                        sets.vps);
                // The put comes before the remove, so the current id is never a key of the map;
                // trace: current 0, then id 1 arrives, giving map {0} and current 1; then id 0
                // arrives, the put gives {0, 1} and the remove leaves {1}, with 0 current again.
                sets.vpsById.remove(
                        vpsi.vpsVideoParameterSetId);
                sets.vps = vpsi;
            }

            @Override
            public void applyMapping(
                    int nuhLayerId,
                    int nuhTemporalIdPlus1,
                    SpsInfo spsi)
            {
                System.out.println(
                        "nuh_layer_id: " + nuhLayerId + " nuh_temporal_id: " + nuhTemporalIdPlus1 + " " + ArrayOps.describe(spsi, ""));
                // Same rule as for video parameter sets: the first set becomes current, a repeated
                // id replaces it, and a new id is made current while the previous current set is
                // stored in the lazily created map.
                if (sets.sps == null) {
                    sets.sps = spsi;
                    return;
                }
                if (sets.sps.spsSeqParameterSetId == spsi.spsSeqParameterSetId) {
                    sets.sps = spsi;
                    return;
                }
                if (sets.spsById == null) {
                    sets.spsById = new HashMap<>();
                }
                sets.spsById.put(
                        sets.sps.spsSeqParameterSetId,
                        sets.sps);
                // Removing the incoming id keeps the current SPS out of spsById, which is what
                // keeps the id array built below free of duplicates.
                sets.spsById.remove(
                        spsi.spsSeqParameterSetId);
                sets.sps = spsi;
            }

            @Override
            public void applyEffect(
                    int nuhLayerId,
                    int nuhTemporalIdPlus1,
                    PpsInfo ppsi)
            {
                System.out.println(
                        "nuh_layer_id: " + nuhLayerId + " nuh_temporal_id: " + nuhTemporalIdPlus1 + " " + ArrayOps.describe(ppsi, ""));
                // The first picture parameter set becomes current and the map stays null until a
                // second id appears.
                if (sets.pps == null) {
                    sets.pps = ppsi;
                    return;
                }
                if (sets.pps.ppsPicParameterSetId == ppsi.ppsPicParameterSetId) {
                    sets.pps = ppsi;
                    return;
                }
                if (sets.ppsById == null) {
                    sets.ppsById = new HashMap<>();
                }
                sets.ppsById.put(
                        sets.pps.ppsPicParameterSetId,
                        sets.pps);
                // As with the other two kinds, dropping the incoming id from ppsById keeps the
                // current set and the map disjoint.
                sets.ppsById.remove(
                        ppsi.ppsPicParameterSetId);
                sets.pps = ppsi;
            }
        };
        // Keys of nalUnits are not used; each value is cast to byte[][], and the map's iteration
        // order fixes the parse order, which decides which set ends up current.
        for (Map.Entry entry : CodecUtil.parseHevcConfig(
                conf).nalUnits.entrySet()) {
            final byte[][] naluList = (byte[][]) entry.getValue();
            for (byte[] naluBuf : naluList) {
                // Each buffer is wrapped, passed through CodecUtil.removeEmulationBytesCopy, and
                // read bit by bit by ParamSetParser.parseNal, which reports each parsed set
                // through the listener's applyFilter, applyMapping or applyEffect.
                ParamSetParser.parseNal(
                        CodecUtil.newBitReader(
                                CodecUtil.removeEmulationBytesCopy(
                                        new ByteArray(
                                                naluBuf))),
                        listener);
            }
        }

        // the current set comes first, followed by the ids of the stored sets
        final int[] vpsIds = new int[(ctx.vpsById == null ? 0 : ctx.vpsById.size()) + (ctx.vps == null ? 0 : 1)];
        // A non-empty array means ctx.vps is set, because the map is only created after a current
        // set exists; e.g. current id 2 with stored ids 0 and 1 gives {2, 0, 1}.
        if (vpsIds.length != 0) {
            int index = 0;
            vpsIds[index++] = ctx.vps.vpsVideoParameterSetId;
            if (ctx.vpsById != null) {
                for (Integer key : ctx.vpsById.keySet()) {
                    vpsIds[index++] = key;
                }
            }
        }

        for (int videoParameterSetId : vpsIds) {
            // The map is checked first, then the current set as fallback; since the current id is
            // never a map key, the first entry always resolves to ctx.vps and the rest resolve
            // from the map.
            VpsInfo vpsi = ctx.vpsById == null ? null : ctx.vpsById.get(
                    Integer.valueOf(videoParameterSetId));
            if (vpsi == null) {
                vpsi = ctx.vps;
            }
            stream.println(
                    "VideoParameterSet");
            stream.println(
                    "{");
            // Only six header fields of each video parameter set are printed.
            printField(
                    stream,
                    "vps_video_parameter_set_id",
                    vpsi.vpsVideoParameterSetId);
            printField(
                    stream,
                    "vps_base_layer_internal_flag",
                    vpsi.vpsBaseLayerInternalFlag);
            printField(
                    stream,
                    "vps_base_layer_available_flag",
                    vpsi.vpsBaseLayerAvailableFlag);
            printField(
                    stream,
                    "vps_max_layers_minus1",
                    vpsi.vpsMaxLayersMinus1);
            printField(
                    stream,
                    "vps_max_sub_layers_minus1",
                    vpsi.vpsMaxSubLayersMinus1);
            printField(
                    stream,
                    "vps_temporal_id_nesting_flag",
                    vpsi.vpsTemporalIdNestingFlag);
            stream.println(
                    "}");
        }

        // Built the same way as the VPS ids: current SPS id first, then the stored ids in the
        // map's key order.
        final int[] spsIds = new int[(ctx.spsById == null ? 0 : ctx.spsById.size()) + (ctx.sps == null ? 0 : 1)];
        if (spsIds.length != 0) {
            int index = 0;
            spsIds[index++] = ctx.sps.spsSeqParameterSetId;
            if (ctx.spsById != null) {
                for (Integer key : ctx.spsById.keySet()) {
                    spsIds[index++] = key;
                }
            }
        }

        for (int seqParameterSetId : spsIds) {
            // Same lookup as for video parameter sets: a map hit for stored ids, the current SPS
            // otherwise.
            SpsInfo spsi = ctx.spsById == null ? null : ctx.spsById.get(
                    Integer.valueOf(seqParameterSetId));
            if (spsi == null) {
                spsi = ctx.sps;
            }
            stream.println(
                    "SequenceParameterSet");
            stream.println(
                    "{");
            printField(
                    stream,
                    "sps_video_parameter_set_id",
                    spsi.spsVideoParameterSetId);
            printField(
                    stream,
                    "sps_max_sub_layers_minus1",
                    spsi.spsMaxSubLayersMinus1);
            printField(
                    stream,
                    "sps_temporal_id_nesting_flag",
                    spsi.spsTemporalIdNestingFlag);
            printField(
                    stream,
                    "sps_seq_parameter_set_id",
                    spsi.spsSeqParameterSetId);
            printField(
                    stream,
                    "chroma_format_idc",
                    spsi.chromaFormatIdc);
            printField(
                    stream,
                    "separate_colour_plane_flag",
                    spsi.separateColourPlaneFlag);
            printField(
                    stream,
                    "pic_width_in_luma_samples",
                    spsi.picWidthInLumaSamples);
            printField(
                    stream,
                    "pic_height_in_luma_samples",
                    spsi.picHeightInLumaSamples);
            printField(
                    stream,
                    "conf_win_left_offset",
                    spsi.confWinLeftOffset);
            printField(
                    stream,
                    "conf_win_right_offset",
                    spsi.confWinRightOffset);
            printField(
                    stream,
                    "conf_win_top_offset",
                    spsi.confWinTopOffset);
            printField(
                    stream,
                    "conf_win_bottom_offset",
                    spsi.confWinBottomOffset);
            printField(
                    stream,
                    "bit_depth_luma_minus8",
                    spsi.bitDepthLumaMinus8);
            printField(
                    stream,
                    "bit_depth_chroma_minus8",
                    spsi.bitDepthChromaMinus8);
            printField(
                    stream,
                    "log2_max_pic_order_cnt_lsb_minus4",
                    spsi.log2MaxPicOrderCntLsbMinus4);
            printField(
                    stream,
                    "sps_sub_layer_ordering_info_present_flag",
                    spsi.spsSubLayerOrderingInfoPresentFlag);
            printField(
                    stream,
                    "log2_min_luma_coding_block_size_minus3",
                    spsi.log2MinLumaCodingBlockSizeMinus3);
            printField(
                    stream,
                    "log2_diff_max_min_luma_coding_block_size",
                    spsi.log2DiffMaxMinLumaCodingBlockSize);
            printField(
                    stream,
                    "log2_min_luma_transform_block_size_minus2",
                    spsi.log2MinLumaTransformBlockSizeMinus2);
            printField(
                    stream,
                    "log2_diff_max_min_luma_transform_block_size",
                    spsi.log2DiffMaxMinLumaTransformBlockSize);
            printField(
                    stream,
                    "max_transform_hierarchy_depth_inter",
                    spsi.maxTransformHierarchyDepthInter);
            printField(
                    stream,
                    "max_transform_hierarchy_depth_intra",
                    spsi.maxTransformHierarchyDepthIntra);
            printField(
                    stream,
                    "amp_enabled_flag",
                    spsi.ampEnabledFlag);
            printField(
                    stream,
                    "sample_adaptive_offset_enabled_flag",
                    spsi.sampleAdaptiveOffsetEnabledFlag);
            printField(
                    stream,
                    "num_short_term_ref_pic_sets",
                    spsi.numShortTermRefPicSets);
            printField(
                    stream,
                    "long_term_ref_pics_present_flag",
                    spsi.longTermRefPicsPresentFlag);
            printField(
                    stream,
                    "sps_temporal_mvp_enabled_flag",
                    spsi.spsTemporalMvpEnabledFlag);
            printField(
                    stream,
                    "strong_intra_smoothing_enabled_flag",
                    spsi.strongIntraSmoothingEnabledFlag);
            stream.println(
                    "}");
        }

        // Current PPS id first, then the keys of ppsById; the array is empty only when no picture
        // parameter set was parsed.
        final int[] ppsIds = new int[(ctx.ppsById == null ? 0 : ctx.ppsById.size()) + (ctx.pps == null ? 0 : 1)];
        if (ppsIds.length != 0) {
            int index = 0;
            ppsIds[index++] = ctx.pps.ppsPicParameterSetId;
            if (ctx.ppsById != null) {
                for (Integer key : ctx.ppsById.keySet()) {
                    ppsIds[index++] = key;
                }
            }
        }

        for (int picParameterSetId : ppsIds) {
            // A map hit gives a stored set; otherwise the current one is used, which is always the
            // case for the first id.
            PpsInfo ppsi = ctx.ppsById == null ? null : ctx.ppsById.get(
                    Integer.valueOf(picParameterSetId));
            if (ppsi == null) {
                ppsi = ctx.pps;
            }
            stream.println(
                    "PictureParameterSet");
            stream.println(
                    "{");
            printField(
                    stream,
                    "pps_pic_parameter_set_id",
                    ppsi.ppsPicParameterSetId);
            printField(
                    stream,
                    "pps_seq_parameter_set_id",
                    ppsi.ppsSeqParameterSetId);
            printField(
                    stream,
                    "dependent_slice_segments_enabled_flag",
                    ppsi.dependentSliceSegmentsEnabledFlag);
            printField(
                    stream,
                    "output_flag_present_flag",
                    ppsi.outputFlagPresentFlag);
            printField(
                    stream,
                    "num_extra_slice_header_bits",
                    ppsi.numExtraSliceHeaderBits);
            printField(
                    stream,
                    "sign_data_hiding_enabled_flag",
                    ppsi.signDataHidingEnabledFlag);
            printField(
                    stream,
                    "cabac_init_present_flag",
                    ppsi.cabacInitPresentFlag);
            printField(
                    stream,
                    "num_ref_idx_l0_default_active_minus1",
                    ppsi.numRefIdxL0DefaultActiveMinus1);
            printField(
                    stream,
                    "num_ref_idx_l1_default_active_minus1",
                    ppsi.numRefIdxL1DefaultActiveMinus1);
            printField(
                    stream,
                    "init_qp_minus26",
                    ppsi.initQpMinus26);
            printField(
                    stream,
                    "constrained_intra_pred_flag",
                    ppsi.constrainedIntraPredFlag);
            printField(
                    stream,
                    "transform_skip_enabled_flag",
                    ppsi.transformSkipEnabledFlag);
            printField(
                    stream,
                    "cu_qp_delta_enabled_flag",
                    ppsi.cuQpDeltaEnabledFlag);
            printField(
                    stream,
                    "diff_cu_qp_delta_depth",
                    ppsi.diffCuQpDeltaDepth);
            printField(
                    stream,
                    "pps_cb_qp_offset",
                    ppsi.ppsCbQpOffset);
            printField(
                    stream,
                    "pps_cr_qp_offset",
                    ppsi.ppsCrQpOffset);
            printField(
                    stream,
                    "pps_slice_chroma_qp_offsets_present_flag",
                    ppsi.ppsSliceChromaQpOffsetsPresentFlag);
            printField(
                    stream,
                    "weighted_pred_flag",
                    ppsi.weightedPredFlag);
            printField(
                    stream,
                    "weighted_bipred_flag",
                    ppsi.weightedBipredFlag);
            printField(
                    stream,
                    "transquant_bypass_enabled_flag",
                    ppsi.transquantBypassEnabledFlag);
            printField(
                    stream,
                    "tiles_enabled_flag",
                    ppsi.tilesEnabledFlag);
            printField(
                    stream,
                    "entropy_coding_sync_enabled_flag",
                    ppsi.entropyCodingSyncEnabledFlag);
            printField(
                    stream,
                    "num_tile_columns_minus1",
                    ppsi.numTileColumnsMinus1);
            printField(
                    stream,
                    "num_tile_rows_minus1",
                    ppsi.numTileRowsMinus1);
            printField(
                    stream,
                    "uniform_spacing_flag",
                    ppsi.uniformSpacingFlag);
            printField(
                    stream,
                    "column_width_minus1",
                    ppsi.columnWidthMinus1);
            printField(
                    stream,
                    "row_height_minus1",
                    ppsi.rowHeightMinus1);
            printField(
                    stream,
                    "loop_filter_across_tiles_enabled_flag",
                    ppsi.loopFilterAcrossTilesEnabledFlag);
            printField(
                    stream,
                    "pps_loop_filter_across_slices_enabled_flag",
                    ppsi.ppsLoopFilterAcrossSlicesEnabledFlag);
            printField(
                    stream,
                    "deblocking_filter_control_present_flag",
                    ppsi.deblockingFilterControlPresentFlag);
            printField(
                    stream,
                    "deblocking_filter_override_enabled_flag",
                    ppsi.deblockingFilterOverrideEnabledFlag);
            printField(
                    stream,
                    "pps_deblocking_filter_disabled_flag",
                    ppsi.ppsDeblockingFilterDisabledFlag);
            printField(
                    stream,
                    "pps_beta_offset_div2",
                    ppsi.ppsBetaOffsetDiv2);
            printField(
                    stream,
                    "pps_tc_offset_div2",
                    ppsi.ppsTcOffsetDiv2);
            printField(
                    stream,
                    "pps_scaling_list_data_present_flag",
                    ppsi.ppsScalingListDataPresentFlag);
            printField(
                    stream,
                    "lists_modification_present_flag",
                    ppsi.listsModificationPresentFlag);
            printField(
                    stream,
                    "log2_parallel_merge_level_minus2",
                    ppsi.log2ParallelMergeLevelMinus2);
            printField(
                    stream,
                    "slice_segment_header_extension_present_flag",
                    ppsi.sliceSegmentHeaderExtensionPresentFlag);
            printField(
                    stream,
                    "pps_extension_present_flag",
                    ppsi.ppsExtensionPresentFlag);
            printField(
                    stream,
                    "pps_range_extension_flag",
                    ppsi.ppsRangeExtensionFlag);
            printField(
                    stream,
                    "pps_multilayer_extension_flag",
                    ppsi.ppsMultilayerExtensionFlag);
            printField(
                    stream,
                    "pps_range_extension_flag",
                    ppsi.ppsRangeExtensionFlag);
            printField(
                    stream,
                    "pps_3d_extension_flag",
                    ppsi.pps3dExtensionFlag);
            printField(
                    stream,
                    "pps_scc_extension_flag",
                    ppsi.ppsSccExtensionFlag);
            printField(
                    stream,
                    "pps_extension_4bits",
                    ppsi.ppsExtension4bits);
            stream.println(
                    "}");
        }
    }

    /**
     * Writes one line: four spaces, the name, "=", then the value through println(Object), so null
     * prints as "null" and an array handed in raw would print its identity string rather than its
     * elements.
     */
    private static void printField(
            PrintStream stream,
            String name,
            Object value)
    {
        stream.print(
                "    ");
        stream.print(
                name);
        stream.print(
                "=");
        stream.println(
                value);
    }

    /**
     * Null gives "[]"; otherwise Arrays.toString, e.g. {1, 2} gives "[1, 2]"; wrapping that in a
     * StringBuilder yields the same text.
     */
    private static String formatIntArray(
            int[] values)
    {
        if (values == null) {
            return "[]";
        }
        return new StringBuilder().append(
                Arrays.toString(
                        values))
                .toString();
    }

    /**
     * Null gives an empty string; otherwise both list groups are rendered by Arrays.deepToString,
     * so nested rows such as {{16, 16}, {16}} print as "[[16, 16], [16]]".
     */
    private static String formatScalingLists(
            FrameHeader.ProbTable lists)
    {
        if (lists == null) return "";

        final StringBuilder builder = new StringBuilder();
        // The result has the shape "[scalingList4x4=...,scalingList8x8=...]", each part rendered
        // by Arrays.deepToString.
        builder.append(
                "[");
        builder.append(
                "scalingList4x4=").append(
                Arrays.deepToString(
                        lists.primary));
        builder.append(
                ",scalingList8x8=").append(
                Arrays.deepToString(
                        lists.secondary));
        builder.append(
                "]");
        return builder.toString();
    }

    /**
     * Null gives an empty string; otherwise the four offsets are joined without spaces, in left,
     * right, top, bottom order, inside square brackets.
     */
    private static String formatLoopFilterDelta(
            FrameHeader.LoopFilterDelta offsets)
    {
        if (offsets == null) return "";

        final StringBuilder builder = new StringBuilder();
        builder.append(
                "[");
        builder.append(
                "left=").append(
                offsets.left).append(
                ",");
        builder.append(
                "right=").append(
                offsets.right).append(
                ",");
        builder.append(
                "top=").append(
                offsets.top).append(
                ",");
        builder.append(
                "bottom=").append(
                offsets.bottom);
        builder.append(
                "]");
        return builder.toString();
    }

    /**
     * Private, so the class cannot be instantiated from outside.
     */
    private MediaCodecTool() {
        // Use static methods.
    }
}
