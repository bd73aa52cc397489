/*
 * Enumerates every non-empty subset of a list of at most ten elements by treating a counter as a
 * bit mask, where bit i set means element i is included. The counter runs from 1 up to but
 * excluding 2^n, giving 2^n − 1 subsets, each a new list in master-list order; an empty list
 * yields none.
 */
package com.zenberel.utils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class SublistIterator<T> implements Iterator<List<T>>{

    // --- private static ---

    private static final int MAX_MASTER_LIST_SIZE = 10;

    // --- private ---

    private List<T> masterList;
    private long subsetsCount;
    private long cursor = 1;

    public SublistIterator(final List<T> masterList) {
        if (masterList.size() > MAX_MASTER_LIST_SIZE) {
            throw new IllegalArgumentException("Input array is too big: " + masterList.size());
        }
        this.masterList = masterList;
        subsetsCount = 1 << masterList.size();
    }

    @Override
    public boolean hasNext() {
        return cursor < subsetsCount;
    }

    @Override
    public List<T> next() {
        final ArrayList<T> sublist = new ArrayList<T>(masterList.size());
        for (int bitIndex = 0; bitIndex < masterList.size(); bitIndex++) {
            // Example: for [a, b, c], cursor 5 is binary 101, so the sublist is [a, c].
            if ((cursor & (1 << bitIndex)) > 0) {
                sublist.add(masterList.get(bitIndex));
            }
        }
        cursor++;
        return sublist;
    }

    @Override
    public void remove() {
        throw new UnsupportedOperationException();
    }
}
