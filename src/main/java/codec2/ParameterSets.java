package codec2;

import java.util.Map;

public final class ParameterSets {
    public Map<Integer, VpsInfo> vpsMap = null;
    public Map<Integer, SpsInfo> spsMap = null;
    public Map<Integer, PpsInfo> ppsMap = null;
    public VpsInfo vps = null;
    public SpsInfo sps = null;
    public PpsInfo pps = null;
}
