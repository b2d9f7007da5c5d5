// Stand-in for SlideDateTimePicker's dialog (com.github.jjobes.slidedatetimepicker), which no
// registry serves; its views are built in code.
package com.github.jjobes.slidedatetimepicker;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TimePicker;

import java.util.Calendar;
import java.util.Date;

/**
 * A line in the indicator colour, a DatePicker (no day before the min date), a TimePicker, and
 * Cancel and OK buttons. OK passes the picked date and time (the min date if earlier) to
 * onDateTimeSet; Cancel, back or a touch outside calls onDateTimeCancel. The listener and dates
 * are set on the instance by SlideDateTimePicker.show().
 */
public class SlideDateTimeDialogFragment extends DialogFragment {
    public static final String TAG = "SlideDateTimeDialogFragment";

    SlideDateTimeListener listener;
    Date initialDate;
    Date minDate;
    int indicatorColor;

    private DatePicker datePicker;
    private TimePicker timePicker;

    public SlideDateTimeDialogFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = getActivity();
        Calendar initial = Calendar.getInstance();
        initial.setTime(initialDate);

        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);

        View indicator = new View(context);
        indicator.setBackgroundColor(indicatorColor);
        int lineHeight = Math.round(4 * context.getResources().getDisplayMetrics().density);
        root.addView(indicator, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, lineHeight));

        LinearLayout pickers = new LinearLayout(context);
        pickers.setOrientation(LinearLayout.VERTICAL);
        datePicker = new DatePicker(context);
        if (minDate != null) {
            datePicker.setMinDate(minDate.getTime());
        }
        datePicker.init(initial.get(Calendar.YEAR), initial.get(Calendar.MONTH),
                initial.get(Calendar.DAY_OF_MONTH), null);
        pickers.addView(datePicker);
        timePicker = new TimePicker(context);
        timePicker.setIs24HourView(DateFormat.is24HourFormat(context));
        timePicker.setCurrentHour(initial.get(Calendar.HOUR_OF_DAY));
        timePicker.setCurrentMinute(initial.get(Calendar.MINUTE));
        pickers.addView(timePicker);

        // The library's own dialog pages between a date tab and a time tab. This stub instead
        // stacks both pickers in a single scroll view.
        ScrollView scroll = new ScrollView(context);
        scroll.addView(pickers);
        root.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        LinearLayout buttons = new LinearLayout(context);
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        Button cancel = new Button(context);
        cancel.setText(android.R.string.cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getDialog().cancel();
            }
        });
        buttons.addView(cancel, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        Button ok = new Button(context);
        ok.setText(android.R.string.ok);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Date date = pickedDate();
                dismiss();
                listener.onDateTimeSet(date);
            }
        });
        buttons.addView(ok, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        root.addView(buttons);

        return root;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        listener.onDateTimeCancel();
    }

    /**
     * The date and time on the pickers (to the minute), or the min date if that is later.
     */
    private Date pickedDate() {
        datePicker.clearFocus();
        timePicker.clearFocus();
        Calendar picked = Calendar.getInstance();
        picked.clear();
        picked.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth(),
                timePicker.getCurrentHour(), timePicker.getCurrentMinute());
        Date date = picked.getTime();
        if (minDate != null && date.before(minDate)) {
            return minDate;
        }
        return date;
    }
}
