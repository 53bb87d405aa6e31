/*
 * Keeps LevelParams by key and FrameHeader tables by id, and treats the entry stored last as the
 * default. While only one key or id has been seen, the default field alone holds it. A LinearMap
 * is created only when a second distinct key or id arrives, and the old default is copied into it
 * then. Lookups return the matching entry or fall back to the default, so a missing key yields the
 * last stored entry rather than null. The constructor gives state a fresh MacroblockHeader.
 */
package codec2;

import java.util.Map;

public final class FrameContext {
  public Map<Integer, FrameHeader> tableByKey = null;
  private Map<Integer, LevelParams> paramsByKey = null;
  public FrameHeader defaultTable = null;
  public LevelParams defaultParams = null;
  public FrameContext2 state = null;
  
  /**
   * Example: after setParams with key 3 and then key 5, getParams(7) returns the key-5 params.
   * With nothing set it returns null.
   */
  public final LevelParams getParams(int key) {
    if (this.paramsByKey == null) {
      return this.defaultParams;
    }
    LevelParams params;
    return ((params = this.paramsByKey.get(Integer.valueOf(key))) != null) ? params : this.defaultParams;
  }
  
  public final FrameHeader getTable(int index) {
    if (this.tableByKey == null) {
      return this.defaultTable;
    }
    FrameHeader table;
    return ((table = this.tableByKey.get(Integer.valueOf(index))) != null) ? table : this.defaultTable;
  }
  
  public FrameContext() {
    this.state = new FrameContext2();
    this.state.info = new MacroblockHeader();
  }

  
  /**
   * The length is the map size, or 1 when only the default exists, or 0 when nothing was ever set.
   */
  public final int[] keys() {
    int[] keys;
    if ((keys = new int[(this.paramsByKey != null) ? this.paramsByKey.size() : ((this.defaultParams == null) ? 0 : 1)]).length == 0)
    {
      return keys;
    }
    int index = 0;
    if (this.paramsByKey == null) {
      keys[index++] = this.defaultParams.key;
    } else
      for (Integer i : this.paramsByKey.keySet()) {
        int key = i;
        keys[index++] = key;
      }  
    return keys;
  }
  
  /**
   * Every branch ends with params as the default. Once the map exists, every key stored so far
   * stays reachable through it.
   */
  public final void setParams(LevelParams params) {
    if (this.defaultParams == null) {
      this.defaultParams = params;
    }
    else if (this.defaultParams.key == params.key) {
      this.defaultParams = params;
      if (this.paramsByKey != null) {
        this.paramsByKey.put(Integer.valueOf(params.key), params);
      }
    } else {
      if (this.paramsByKey == null) {
        this.paramsByKey = new LinearMap<>(4);
      }
      if (this.defaultParams != null) {
        this.paramsByKey.put(Integer.valueOf(this.defaultParams.key), this.defaultParams);
      }
      this.paramsByKey.put(Integer.valueOf(params.key), params);
      this.defaultParams = params;
    } 
  }
  
  /**
   * Same bookkeeping as setParams, keyed by the table's id.
   */
  public final void setTable(FrameHeader table) {
    if (this.defaultTable == null) {
      this.defaultTable = table;
    }
    else if (this.defaultTable.id == table.id) {
      this.defaultTable = table;
      if (this.tableByKey != null) {
        this.tableByKey.put(Integer.valueOf(table.id), table);
      }
    } else {
      if (this.tableByKey == null) {
        this.tableByKey = new LinearMap<>(4);
      }
      if (this.defaultTable != null) {
        this.tableByKey.put(Integer.valueOf(this.defaultTable.id), this.defaultTable);
      }
      this.tableByKey.put(Integer.valueOf(table.id), table);
      this.defaultTable = table;
    } 
  }
}
