/*
 * Presents a fixed array of enum constants as a read-only List and as EnumEntries. Lookups go by
 * ordinal rather than by scanning. contains and each index method read the array slot at the
 * element's ordinal and accept the element only if that slot holds the very same object, so every
 * check takes constant time.
 */
package enums;

import java.io.Serializable;

import java.util.AbstractList;

import kotlin.collections.ArraysKt;
import kotlin.enums.EnumEntries;
import kotlin.jvm.internal.Intrinsics;

final class EnumEntriesList<T extends Enum<T>> extends AbstractList<T> implements EnumEntries<T>, Serializable {
    /**
     * The ordinal lookups assume each constant sits at the index equal to its ordinal.
     */
    private final T[] entries;


    public EnumEntriesList(T[] entries) {
        Intrinsics.checkNotNullParameter(entries, "entries");
        this.entries = entries;
    }

    @Override
    public final boolean contains(Object obj) {
        if (!(obj instanceof Enum)) {
            return false;
        }
        return containsEntry((T) obj);
    }

    @Override
    public int size() {
        return this.entries.length;
    }

    public boolean containsEntry(T element) {
        Intrinsics.checkNotNullParameter(element, "element");
        // getOrNull yields null for an ordinal past the end, so with three entries a constant of
        // ordinal 5 gives false instead of throwing.
        return ((Enum) ArraysKt.getOrNull(this.entries, element.ordinal())) == element;
    }

    @Override
    public T get(int index) {
        if (index < 0 || index >= this.entries.length) {
            throw new IndexOutOfBoundsException("index: " + index + ", size: " + this.entries.length);
        }
        return this.entries[index];
    }

    @Override
    public final int indexOf(Object obj) {
        if (!(obj instanceof Enum)) {
            return -1;
        }
        return indexOfEntry((T) obj);
    }

    public int indexOfEntry(T element) {
        Intrinsics.checkNotNullParameter(element, "element");
        int ordinal = element.ordinal();
        // Same identity check as containsEntry; on a hit the ordinal itself is the index.
        if (((Enum) ArraysKt.getOrNull(this.entries, ordinal)) != element) {
            return -1;
        }
        return ordinal;
    }

    public int indexOfElement(T element) {
        Intrinsics.checkNotNullParameter(element, "element");
        return indexOf(element);
    }

    @Override
    public final int lastIndexOf(Object obj) {
        if (!(obj instanceof Enum)) {
            return -1;
        }
        // Routes through indexOf and returns the same index, because only the one slot at the
        // element's ordinal is ever checked.
        return indexOfElement((T) obj);
    }
}
