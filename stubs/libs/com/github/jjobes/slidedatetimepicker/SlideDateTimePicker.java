// Stand-in for SlideDateTimePicker (com.github.jjobes.slidedatetimepicker), which no registry
// serves; it shows a plain date and time dialog.
package com.github.jjobes.slidedatetimepicker;

import android.support.v4.app.FragmentManager;

import java.util.Date;

/**
 * A date and time picker dialog, made with its Builder and opened with show().
 */
public class SlideDateTimePicker {
    private final FragmentManager fragmentManager;
    private final SlideDateTimeListener listener;
    private final Date initialDate;
    private final Date minDate;
    private final int indicatorColor;

    private SlideDateTimePicker(Builder builder) {
        fragmentManager = builder.fragmentManager;
        listener = builder.listener;
        initialDate = builder.initialDate;
        minDate = builder.minDate;
        indicatorColor = builder.indicatorColor;
    }

    /**
     * Shows the dialog on the builder's FragmentManager, tagged SlideDateTimeDialogFragment.TAG.
     */
    public void show() {
        SlideDateTimeDialogFragment dialog = new SlideDateTimeDialogFragment();
        dialog.listener = listener;
        dialog.initialDate = initialDate;
        dialog.minDate = minDate;
        dialog.indicatorColor = indicatorColor;
        dialog.show(fragmentManager, SlideDateTimeDialogFragment.TAG);
    }

    public static class Builder {
        private final FragmentManager fragmentManager;
        private SlideDateTimeListener listener;
        private Date initialDate;
        private Date minDate;
        private int indicatorColor;

        public Builder(FragmentManager fragmentManager) {
            this.fragmentManager = fragmentManager;
        }

        public Builder setListener(SlideDateTimeListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder setInitialDate(Date initialDate) {
            this.initialDate = initialDate;
            return this;
        }

        public Builder setMinDate(Date minDate) {
            this.minDate = minDate;
            return this;
        }

        /**
         * Colour of the line at the top of the dialog.
         */
        public Builder setIndicatorColor(int indicatorColor) {
            this.indicatorColor = indicatorColor;
            return this;
        }

        public SlideDateTimePicker build() {
            return new SlideDateTimePicker(this);
        }
    }
}
