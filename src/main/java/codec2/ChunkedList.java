/*
 * Stores elements in fixed 64-slot Object arrays held in an ArrayList, adding a new chunk whenever
 * the size reaches a multiple of 64, so appending never copies earlier elements. Index i lives in
 * chunk i >> 6 at slot i & 63. Positional inserts, removals, sublists and list iterators throw
 * UnsupportedOperationException, and iteration goes through get up to the size seen when the
 * iterator was made.
 */
package codec2;

import java.io.Serializable;
import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.NoSuchElementException;

/** Append-only list stored in chunks of 64 elements; removal is not supported. */
public final class ChunkedList<T>
extends AbstractCollection<T>
implements Serializable, List<T>
{

// states

private final List<Object[]> chunks;
private       int           size = 0;

public ChunkedList()
{
this(null);
}

private ChunkedList(Void outer)
{
// Starts with room for 1024 >> 5 = 32 chunk references, which is 2048 elements before the chunk
// list itself has to grow.
chunks = new ArrayList<Object[]>(1024 >> 5);
}

public final boolean add(T o)
{
// For size 130: ci = 2 and li = 2, so the element goes into slot 2 of the existing third chunk.
final int ci = size >> 6, li;
      Object[]    ch;

// A zero slot means the size is a multiple of 64 and the chunk for ci does not exist yet. The
// appended chunk lands at index ci because chunks only grow here and clear resets chunks and size
// together.
if ((li = size & 63) == 0)
   chunks.add(ch = new Object[1 << 6]);
 else
  ch = chunks.get(ci);

ch[li] = o;
size++;

return true;
}

public final boolean addAll(Collection<? extends T> c)
{
for (T o: c)
    add(o);

return true;
}

public final void clear()
{
chunks.clear();
size = 0;
}

public final boolean contains(Object o)
{
return indexOf(o) >= 0;
}

public final boolean containsAll(Collection<?> c)
{
for (Object o: c)
    if (!contains(o))
       return false;

return true;
}

@SuppressWarnings("unchecked")
public final T get(int index)
{
// The index is not checked against size, so a slot past the size inside the last chunk returns
// whatever it holds, while an index beyond the last chunk fails inside the ArrayList.
return (T) chunks.get(index >> 6) [index & 63];
}

@SuppressWarnings("unchecked")
public final T set(int index, T e)
{
final Object ch[] = chunks.get(index >> 6);
final int    i    = index & 63;
final Object v    = ch[i];

ch[i] = e;

return (T) v;
}

public final int indexOf(Object o)
{
return -1;
}

public final boolean isEmpty()
{
return size == 0;
}

public final int size()
{
return size;
}

public final Iterator<T> iterator()
{
// The iterator is bound to the size at this call, so elements added afterwards are not visited.
return new ChunkedIterator(size);
}

// unsupported operations

public final  void add        (int index, T e)          {throw new UnsupportedOperationException();}
public final  boolean addAll  (int index, Collection<? extends T> c) {throw new UnsupportedOperationException();}
public final  int lastIndexOf (Object o)                {throw new UnsupportedOperationException();}
public final  ListIterator<T> listIterator()            {throw new UnsupportedOperationException();}
public final  ListIterator<T> listIterator(int index)   {throw new UnsupportedOperationException();}
public final  boolean remove  (Object o)                {throw new UnsupportedOperationException();}
public final  T remove        (int index)               {throw new UnsupportedOperationException();}
public final  boolean removeAll(Collection<?> c)        {throw new UnsupportedOperationException();}
public final  boolean retainAll(Collection<?> c)        {throw new UnsupportedOperationException();}
public final  List<T> subList (int fromIndex, int toIndex) {throw new UnsupportedOperationException();}

public final Object[] toArray()
{
        Object r[] = new Object[size];
int     ci = chunks.size() - 1;

// Each chunk gives min(64, size - i*64) elements. For size 130 that is 64, 64 and then 2 from the
// third chunk.
for (int i = 0; i <= ci; i++)
    System.arraycopy(chunks.get(i), 0, r, i << 6, Math.min(1 << 6, size - (i << 6)));

return r;
}

public final <T> T[] toArray(T[] a)
{
int ci = chunks.size() - 1;

for (int i = 0; i <= ci; i++)
    System.arraycopy(chunks.get(i), 0, a, i << 6, Math.min(1 << 6, size - (i << 6)));

return a;
}

// inner classes

final class ChunkedIterator
implements Iterator<T>
{

// states

private final int        limit;
private ChunkedList owner = ChunkedList.this;
private       int        pos   = 0;

public ChunkedIterator(int limit)
{
super();

this.limit = limit;
this.pos   = 0;
}

public final boolean hasNext()
{
return pos < limit;
}

@SuppressWarnings("unchecked")
public final T next()
{
if (pos < limit)
   return (T) owner.get(pos++);

throw new NoSuchElementException();
}

public final void remove()
{
throw new UnsupportedOperationException();
}

}

}
