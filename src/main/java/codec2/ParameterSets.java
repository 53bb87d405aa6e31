/*
 * Holds id-keyed maps and the current VPS, SPS and PPS; all start null.
 */
package codec2;

import java.util.Map;

public final class ParameterSets {
    public Map<Integer, VpsInfo> vpsById = null;
    public Map<Integer, SpsInfo> spsById = null;
    public Map<Integer, PpsInfo> ppsById = null;
    public VpsInfo vps = null;
    public SpsInfo sps = null;
    public PpsInfo pps = null;
}
