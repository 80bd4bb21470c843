package com.google.android.material.chip;

import android.content.Context;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import checkable.CheckedStateListener;

/**
 * Stand-in for the Material chip: a checkable button whose own listener and group listener the
 * chip's internal checked-change handler calls.
 */
public class Chip extends CheckBox {
    public CompoundButton.OnCheckedChangeListener onCheckedChangeListener;
    public CheckedStateListener onCheckedChangeListenerInternal;

    /**
     * Builds a plain CheckBox. Material's Chip extends AppCompatCheckBox and sets up a
     * ChipDrawable.
     */
    public Chip(Context context) {
        super(context);
    }
}
