/*
 * Sorts the positions of an array or list by the values held there, leaving the values themselves
 * in place. The constructors fill indexes with 0 to n-1, sort() orders them through compare, and
 * getIndexes() returns that same array, so later writes by a caller show up here.
 */
package com.selderen.emitlibrary.CustomHelper;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

public class IndexSorter<T extends Comparable<T>> implements Comparator<Integer>
{
    private final T[] values;
    private final Integer[] indexes;

    public IndexSorter(T[] values)
    {
        this.values = values;
        this.indexes = new Integer[this.values.length];

        for (int i = 0; i < this.indexes.length; i++)
        {
            this.indexes[i] = i;
        }
    }

    public IndexSorter(List<T> values)
    {
        this.values = (T[]) values.toArray(new Comparable[values.size()]);

        for (int i = 0; i < this.values.length; i++)
        {
            this.values[i] = values.get(i);
        }

        this.indexes = new Integer[this.values.length];

        for (int i = 0; i < this.indexes.length; i++)
        {
            this.indexes[i] = i;
        }
    }

    public void sort()
    {
        // Arrays.sort on an object array is stable, so indexes whose values compare equal keep
        // their starting order.
        Arrays.sort(this.indexes, this);
    }

    public Integer[] getIndexes()
    {
        return this.indexes;
    }

    @Override
    public int compare(final Integer i1, final Integer i2)
    {
        return this.values[i1].compareTo(this.values[i2]);
    }
}
