package com.obnevo.simplus.widget;

import android.view.View;

/**
 * Told when the user flips the switch of a CellDefaultView; view is the cell itself.
 */
public interface SwitchClickListener {
    void onSwitchChanged(View view, boolean checked);
}
