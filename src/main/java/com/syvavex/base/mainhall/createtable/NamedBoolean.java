package com.syvavex.base.mainhall.createtable;

/**
 * A boolean option with the label a selector shows for it; the selector updates the value in
 * place.
 */
public class NamedBoolean {
    private boolean val;
    private final String name;

    public NamedBoolean(boolean val, String name) {
        this.val = val;
        this.name = name;
    }

    public boolean getVal() {
        return val;
    }

    public void setVal(boolean val) {
        this.val = val;
    }

    @Override
    public String toString() {
        return name;
    }
}
