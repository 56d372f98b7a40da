package com.pririto.angelica.glsm.stacks;

/** Programs saved by the attrib pushes whose set saves the current program. */
public final class ProgramStack {
    private final int[] values = new int[33];
    private int top;

    public int getValue() {
        return values[top];
    }

    public void setValue(int program) {
        values[top] = program;
    }

    public void push() {
        values[top + 1] = values[top];
        top++;
    }

    public void pop() {
        top--;
    }

    /** Whether the top value differs from the one saved by the matching push. */
    public boolean topSlotChanged() {
        return top > 0 && values[top] != values[top - 1];
    }
}
