package codec2;

/**
 * Receives what Mpeg4Parser.decodeVideoPacket reads: the layer header, then for each VOP its
 * header, its intra macroblocks and its end.
 */
public interface VopSink {
    VideoObjectLayer currentLayer();

    void setLayer(VideoObjectLayer layer);

    void beginVop(Vop vop);

    void addMacroblock(Vop vop, MacroblockParams params);

    void endVop();
}
