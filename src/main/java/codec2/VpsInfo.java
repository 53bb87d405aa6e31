package codec2;

/**
 * An H.265 video parameter set, as far as ParamSetParser reads it.
 */
public final class VpsInfo {
    public int vpsVideoParameterSetId;
    public int vpsBaseLayerInternalFlag;
    public int vpsBaseLayerAvailableFlag;
    public int vpsMaxLayersMinus1;
    public int vpsMaxSubLayersMinus1;
    public int vpsTemporalIdNestingFlag;
}
