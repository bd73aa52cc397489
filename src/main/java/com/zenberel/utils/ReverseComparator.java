/*
 * Reverses a comparator by swapping its arguments: a base that sorts 1,2,3 makes this one sort
 * 3,2,1.
 */
package com.zenberel.utils;

import java.util.Comparator;

/** The opposite order of another comparator. */
public class ReverseComparator<T> implements Comparator<T> {

    private final Comparator<T> base;

    public ReverseComparator(Comparator<T> base) {
        this.base = base;
    }

    @Override
    public int compare(T a, T b) {
        return base.compare(b, a);
    }
}
