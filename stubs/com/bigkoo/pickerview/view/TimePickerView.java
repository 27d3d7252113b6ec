/*
 * Stand-in for com.bigkoo.pickerview (not served): a dialog with a year / month / day picker
 * bounded by the given range that hands the picked date to the listener.
 */
package com.bigkoo.pickerview.view;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import com.bigkoo.pickerview.listener.OnTimeSelectListener;

import java.util.Calendar;

public class TimePickerView {
    private final Dialog dialog;
    private final NumberPicker yearPicker;
    private final NumberPicker monthPicker;
    private final NumberPicker dayPicker;
    private final Calendar start;
    private final Calendar end;

    public TimePickerView(Context context, final OnTimeSelectListener listener, boolean[] type,
                          Calendar start, Calendar end) {
        this.start = start != null ? start : defaultCalendar(1900, 0, 1);
        this.end = end != null ? end : defaultCalendar(2100, 11, 31);
        // Here the picker shows as a plain centred Dialog, whereas the library by default shows it
        // as a panel at the bottom of the activity.
        dialog = new Dialog(context);
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        LinearLayout pickers = new LinearLayout(context);
        pickers.setGravity(Gravity.CENTER);
        yearPicker = new NumberPicker(context);
        monthPicker = new NumberPicker(context);
        dayPicker = new NumberPicker(context);
        NumberPicker[] all = {yearPicker, monthPicker, dayPicker};
        for (int i = 0; i < all.length; i++) {
            // Only the first three type flags are read, so hours, minutes and seconds never appear
            // here, unlike the library, which adds those wheels when their flags are true.
            if (type == null || type.length <= i || type[i]) pickers.addView(all[i]);
            all[i].setOnValueChangedListener((picker, oldVal, newVal) -> updateBounds());
        }
        yearPicker.setMinValue(this.start.get(Calendar.YEAR));
        yearPicker.setMaxValue(this.end.get(Calendar.YEAR));
        Calendar now = Calendar.getInstance();
        if (now.before(this.start)) now = (Calendar) this.start.clone();
        if (now.after(this.end)) now = (Calendar) this.end.clone();
        yearPicker.setValue(now.get(Calendar.YEAR));
        updateBounds();
        monthPicker.setValue(now.get(Calendar.MONTH) + 1);
        updateBounds();
        dayPicker.setValue(now.get(Calendar.DAY_OF_MONTH));
        Button confirm = new Button(context);
        confirm.setText("确定");
        confirm.setOnClickListener(v -> {
            listener.onTimeSelect(getSelectedCalendar().getTime(), v);
            dialog.dismiss();
        });
        root.addView(pickers);
        root.addView(confirm);
        dialog.setContentView(root);
    }

    private static Calendar defaultCalendar(int year, int month, int day) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(year, month, day);
        return calendar;
    }

    /** Keeps month and day within the range and within the month's length. */
    private void updateBounds() {
        int year = yearPicker.getValue();
        int minMonth = year == start.get(Calendar.YEAR) ? start.get(Calendar.MONTH) + 1 : 1;
        int maxMonth = year == end.get(Calendar.YEAR) ? end.get(Calendar.MONTH) + 1 : 12;
        monthPicker.setMinValue(minMonth);
        monthPicker.setMaxValue(maxMonth);
        int month = monthPicker.getValue();
        Calendar first = Calendar.getInstance();
        first.clear();
        first.set(year, month - 1, 1);
        int minDay = year == start.get(Calendar.YEAR) && month == minMonth && minMonth == start.get(Calendar.MONTH) + 1
                ? start.get(Calendar.DAY_OF_MONTH) : 1;
        int maxDay = year == end.get(Calendar.YEAR) && month == end.get(Calendar.MONTH) + 1
                ? end.get(Calendar.DAY_OF_MONTH) : first.getActualMaximum(Calendar.DAY_OF_MONTH);
        dayPicker.setMinValue(minDay);
        dayPicker.setMaxValue(maxDay);
    }

    public Calendar getSelectedCalendar() {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(yearPicker.getValue(), monthPicker.getValue() - 1, dayPicker.getValue());
        return calendar;
    }

    public void show() {
        dialog.show();
    }
}
