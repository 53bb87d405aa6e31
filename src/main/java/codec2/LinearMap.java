/*
 * Keeps entries in insertion order in the first count slots of an array, and every lookup scans
 * linearly. Keys are matched by identity first, then by equals, so a null key is found by
 * identity. put replaces the value of a found key or appends, doubling the array when it is full.
 * remove shifts later entries left so the used slots stay contiguous.
 */
package codec2;

import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/** Map implementation backed by a linear array, intended for small numbers of entries. */
public final class LinearMap<K, V>
extends AbstractMap<K, V>
implements Map<K,V>
{

// properties

private boolean lookupEnabled = true;

// states

private Entry[] table;
private int     count = 0;

public LinearMap()
{
this(16);
}

public LinearMap(int capacity)
{
this(null, capacity);
}

private LinearMap(Void outer, int capacity)
{
super();

this.table = new Entry[capacity];
}

public final void clear()
{
count = 0;

for (int i = 0; i < table.length; i++)
    table[i] = null;
}

public final Set<java.util.Map.Entry<K, V>> entrySet()
{
// The view holds the current array and count, so a later put that grows the array, or any later
// remove, is not reflected in it.
return new EntrySet(table, count);
}

@SuppressWarnings("unchecked")
public final V get(Object key)
{
final int r;

if ((r = indexOfKey(key)) < 0)
   return null;

return (V) table[r].value;
}

@SuppressWarnings("unchecked")
public final V put(K key, V value)
{
int r = lookupEnabled ? indexOfKey(key) : -1;

if (r < 0)
   if (count < table.length)
      table[count++] = new Entry(key, value);
    else
     {final Entry[] na = new Entry[2 * table.length];

      System.arraycopy(table, 0, na, 0, table.length);

      na[count++] = new Entry(key, value);
      table = na;
     }
  else
   return (V) table[r].setValue(value);

return null;
}

@SuppressWarnings("unchecked")
public final V remove(Object key)
{
final int r;

if ((r = indexOfKey(key)) < 0)
   return null;

final V v;
      Entry x = table[r];

v = (V) x.value;
count--;

// Removing index 1 of 4 moves entries 2 and 3 down to 1 and 2. Slot 3 is then cleared.
for (int i = r; i < count; i++)
    table[i] = table[i + 1];

table[count] = null;

return v;
}

public final int size()
{
return count;
}

private int indexOfKey(Object key)
{
int i;

// The identity pass finds null keys and the same instance without calling equals. The second pass
// skips null keys, so equals is never called on null.
for (i = 0; i < count; i++)
    if (table[i].key == key) // identity match first
       return i;

for (i = 0; i < count; i++)
    if (table[i].key != null && table[i].key.equals(key)) // then equality match
       return i;

return -1;
}

// inner classes

final class EntrySet<K, V>
extends AbstractSet<Map.Entry<K, V>>
{

// states

private final int     size;
private final Entry[] entries;

public EntrySet(Entry[] entries, int size)
{
super();

this.entries = entries;
this.size    = size;
}

public final java.util.Iterator<java.util.Map.Entry<K, V>> iterator()
{
return new EntryIterator();
}

public final int size()
{
return size;
}

final class EntryIterator
implements java.util.Iterator
{

// properties

private EntrySet owner = EntrySet.this;

// states

private int pos  = 0;
private int left = 0;

public EntryIterator()
{
super();

pos  = 0;
left = 0;
}

public final boolean hasNext()
{
return left < owner.size;
}

public final void remove()
{
throw new UnsupportedOperationException();
}

public final Object next()
{
Entry r;

// Skips null slots, and left counts returned entries so hasNext stops after size of them.
for (r = owner.entries[pos++]; r == null; r = owner.entries[pos++])
    ;

left++;

return r;
}

}

}

final class Entry<K, V>
implements Map.Entry<K, V>
{

// states

public final K key;
public       V value;

public Entry(Object key, Object value)
{
super();

this.key   = (K)  key;
this.value = (V)  value;
}

public final K getKey()
{
return key;
}

public final V getValue()
{
return value;
}

/**
 * Returns the previous value, which put hands back to its caller.
 */
public final V setValue(V value)
{
Object r = this.value;

this.value = value;

return (V) r;
}

}

}
