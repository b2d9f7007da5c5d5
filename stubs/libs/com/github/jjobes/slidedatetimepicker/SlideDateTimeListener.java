// Stand-in for SlideDateTimePicker's listener (com.github.jjobes.slidedatetimepicker), which no
// registry serves.
package com.github.jjobes.slidedatetimepicker;

import java.util.Date;

/**
 * Told the outcome of a SlideDateTimePicker.
 */
public abstract class SlideDateTimeListener {

    public SlideDateTimeListener() {
    }

    /**
     * The user confirmed this date and time.
     */
    public abstract void onDateTimeSet(Date date);

    /**
     * The user closed the picker without a choice.
     */
    public void onDateTimeCancel() {
    }
}
