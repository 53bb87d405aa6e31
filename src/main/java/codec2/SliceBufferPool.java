/*
 * Holds twelve preallocated CoeffGroups and lists and hands out the one at an index instead of
 * allocating. Each take returns the same object and empties its list, so a group taken earlier
 * changes under its holder.
 */
package codec2;

import java.util.ArrayList;
import java.util.List;

public final class SliceBufferPool {
  private CoeffGroup[] slices;
  private List[] sliceLists;

  /**
   * Size must be 0 to 11, or the array access throws; with allowSplit false the group's list is
   * set to null.
   */
  public final CoeffGroup takeSlice(int size, int level, boolean allowSplit) {
    CoeffGroup group;
    (group = this.slices[size]).sliceIndex = level;
    if(allowSplit) {
      group.codes = this.sliceLists[size];
      group.codes.clear();
    } else {
      group.codes = null;
    }

    return group;
  }

  public SliceBufferPool() {
    this.slices = new CoeffGroup[12];
    this.sliceLists = new List[12];

    for(int index = 0; index < this.slices.length; ++index) {
      this.slices[index] = new CoeffGroup(0);
      this.sliceLists[index] = new ArrayList(63);
    }
  }
}
