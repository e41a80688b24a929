/*
 * Marks the first day of the selection. When a range is selected, it uses a filled start shape
 * over a faint tint. When only one date is chosen, it uses a plain filled day. createDrawable
 * builds both drawables at once, and getStateDrawable chooses between them using the parent's
 * rangeSelected flag.
 */
package com.belrazo.binder.ui.widget.calendar;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.support.v4.content.ContextCompat;

import com.belrazo.common.framework.R;
import com.belrazo.util.Log;
import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.MaterialCalendarView;

import java.util.List;

public class StartDayDecorator extends SelectionDecorator {

    private LayerDrawable selectedDrawable;

    public StartDayDecorator(Context contenxt, List<CalendarDay> selectedDays, int color) {
        super(contenxt, selectedDays, color);
    }

    @Override
	public void onDateSelected(MaterialCalendarView widget, CalendarDay date,
			boolean selected) {
		
		// Logs the date, or "null" when there is none, then passes the event to the parent
		// unchanged.
		Log.d("SelectedDayDecorator", "onDateSelected(), date: " + (date != null ? date.toString() : "null") + ", selected: " + selected);
    	
    	super.onDateSelected(widget, date, selected);
    	
	}

    // Decorates the first day of the selection.
    @Override
    public boolean shouldDecorate(CalendarDay day) {
        // The size check stops get(0) from failing when the selection is empty.
        return (selectedDays.size() > 0) && day.equals(selectedDays.get(0));
    }

    @Override
    Drawable createDrawable(Context context) {
        layerDrawable = (LayerDrawable) ContextCompat.getDrawable(context, R.drawable.mxdatepicker_start_day).mutate();
        GradientDrawable background = (GradientDrawable) layerDrawable
                .findDrawableByLayerId(R.id.background_dateShapeItem);
        GradientDrawable forground = (GradientDrawable) layerDrawable
                .findDrawableByLayerId(R.id.forground_dateShapeItem);
        // The background layer gets the color at alpha 26 of 255, about 10% opaque, and the
        // foreground layer gets the full color.
        background.setColor(Color.argb(26, Color.red(color), Color.green(color), Color.blue(color)));
        forground.setColor(color);

        stateDrawable = new StateListDrawable();
        stateDrawable.addState(new int[] {android.R.attr.state_checked}, layerDrawable);
        // The empty state set matches any state, so it must stay last, and unchecked days fall
        // back to a transparent oval.
        stateDrawable.addState(new int[0], createOvalDrawable(Color.TRANSPARENT));

        selectedDrawable = (LayerDrawable) ContextCompat.getDrawable(context, R.drawable.mxdatepicker_selected_day).mutate();

        // Only the first layer of the selected-day drawable is tinted, with the full selection
        // color.
        GradientDrawable shape = (GradientDrawable) selectedDrawable.getDrawable(0);
        shape.setColor(color);

        return layerDrawable;
    }

    // A range start uses the state drawable; a single selected day uses the plain selected drawable.
    @Override
    Drawable getStateDrawable() {
        if (rangeSelected) {
            return stateDrawable;
        } else {
            return selectedDrawable;
        }
    }
}
