package com.syvavex.base.mainhall.createtable;

/**
 * An integer option with the label a selector shows for it.
 */
public class NamedInteger {
    private final int val;
    private final String name;

    public NamedInteger(int val, String name) {
        this.val = val;
        this.name = name;
    }

    public int getVal() {
        return val;
    }

    @Override
    public String toString() {
        return name;
    }
}
