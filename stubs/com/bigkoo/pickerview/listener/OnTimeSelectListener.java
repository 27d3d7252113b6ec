/*
 * Stand-in for com.bigkoo.pickerview (not served): a dialog with a year / month / day picker
 * bounded by the given range that hands the picked date to the listener.
 */
package com.bigkoo.pickerview.listener;

import android.view.View;

import java.util.Date;

public interface OnTimeSelectListener {
    void onTimeSelect(Date date, View v);
}
