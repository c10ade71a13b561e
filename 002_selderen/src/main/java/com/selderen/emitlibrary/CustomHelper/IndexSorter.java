package com.selderen.emitlibrary.CustomHelper;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * Comparator over positions rather than values: sorting reorders the index array, leaving the
 * values array untouched, so callers can apply one permutation to several parallel lists.
 */
public class IndexSorter<T extends Comparable<T>> implements Comparator<Integer> {
    private final T[] values;
    private final Integer[] indexes;

    public IndexSorter(T[] values) {
        this.values = values;
        indexes = new Integer[this.values.length];
        for (int x = 0; x < indexes.length; x++)
            indexes[x] = x;
    }
    
    public IndexSorter(List<T> values) {
        // The array is built from Comparable because a generic T[] cannot be created directly; the
        // copy loop below then fills it by position.
        this.values = (T[]) values.toArray(new Comparable[values.size()]);
        for (int x = 0; x < this.values.length; x++)
            this.values[x] = values.get(x);
        indexes = new Integer[this.values.length];
        for (int x = 0; x < indexes.length; x++)
            indexes[x] = x;
    }

    public void sort() {
        // Arrays.sort on objects is stable, so equal values keep their original relative order of
        // indexes.
        Arrays.sort(indexes, this);
    }

    public Integer[] getIndexes() {
        return indexes;
    }

    /**
     * A null element in values throws NullPointerException here during sorting.
     */
    @Override public int compare(Integer index1, Integer index2) {
        T val1 = values[index1];
        T val2 = values[index2];
        return val1.compareTo(val2);
    }
}
