/*
 * Stands in as an always-empty, read-only Collection<Object>: every query answers as for zero
 * elements and every mutator throws UnsupportedOperationException. The KMappedMarker interface
 * tells Kotlin to treat it as a read-only mapped collection.
 */
package app.collection;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;

import kotlin.jvm.internal.markers.KMappedMarker;

/**
 * Read-only collection without elements.
 */
public class ObjectCollection implements Collection<Object>, KMappedMarker {

    @Override
    public int size() {
        return 0;
    }

    @Override
    public boolean isEmpty() {
        return true;
    }

    @Override
    public boolean contains(Object element) {
        return false;
    }

    @Override
    public Iterator<Object> iterator() {
        return Collections.emptyIterator();
    }

    @Override
    public Object[] toArray() {
        return new Object[0];
    }

    @Override
    public <T> T[] toArray(T[] array) {
        // Follows the Collection contract for an array larger than the collection: the slot right
        // after the last element, here index 0, is set to null, while a zero-length array is
        // returned as is.
        if (array.length > 0) {
            array[0] = null;
        }
        return array;
    }

    @Override
    public boolean add(Object element) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean remove(Object element) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean containsAll(Collection<?> elements) {
        // An empty collection contains every element of an empty argument and none of any other,
        // so only an empty argument gives true.
        return elements.isEmpty();
    }

    @Override
    public boolean addAll(Collection<?> elements) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean removeAll(Collection<?> elements) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean retainAll(Collection<?> elements) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void clear() {
        throw new UnsupportedOperationException();
    }
}
