/*
 * Checks the rules the dashboard relies on: how AylaDevice turns the salt level into stored tenths
 * and a percent, how EWSlider snaps, clamps and reads touches, and how EWToggleSwitch reacts to
 * taps. Only the salt test talks to the stub server; it resets it and signs in first. The two
 * control tests build a MainActivity that is never set up and use it only as a Context. The
 * helpers at the end send synthetic MotionEvents straight to the view and never run the looper, so
 * each listener call comes from the touch handling alone.
 */
package com.oblatix.smartdevicemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.oblatix.smartdevicemanager.ayla.AylaDevice;
import com.oblatix.smartdevicemanager.controls.EWSlider;
import com.oblatix.smartdevicemanager.controls.EWToggleSwitch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** Rules the dashboard rests on: the device's salt level, the slider and the toggle. */
@RunWith(RobolectricTestRunner.class)
public class ControlsTest {

    @Test
    public void saltLevelConvertedAndClampedByTheYml() {
        // Resets the stub data and ends any session left by an earlier test, so the seeded level
        // of 45 tenths is what the device reads.
        AppRunner.server();
        AylaDevice device = new AylaDevice("AC000W000000101", AppRunner.signIn("enduser@example.com", "EndUser123"));
        boolean[] done = {false};
        // The details must arrive before the properties are queried, so the calls are chained, and
        // the flag is set only in the innermost callback; it is an array because the lambda can
        // only capture an effectively final variable.
        device.queryDetails(d -> d.queryProperties(x -> done[0] = true));
        AppRunner.waitFor(() -> done[0]);
        assertEquals(4.5, device.getSaltLevel(), 1e-9);
        assertEquals(56.25, device.getSaltLevelPercent(), 1e-9); // 45 of the yml's max 80
        // Traced against the yml's range of 0 to 80 tenths: 2.57 is 25.7 tenths and is stored as
        // 25, so the fraction is dropped; 9.3 is 93 and is clamped to 80; -1 is -10 and is clamped
        // to 0.
        double[] in = {2.57, 9.3, -1};
        String[] stored = {"25", "80", "0"};
        for (int i = 0; i < in.length; i++) {
            device.setSaltLevel(in[i]);
            assertEquals(stored[i], device.getPropertyValueWithName("salt_level_tenths", (String) null));
        }
    }

    @Test
    public void sliderStepsClampsAndReportsAHorizontalDrag() {
        // get() without setup() leaves the activity uncreated, which is enough for building a
        // view.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).get();
        EWSlider slider = new EWSlider(activity);
        new FrameLayout(activity).addView(slider);
        // A width of 400 makes x 200 the middle and x 399 the right end in the gestures below.
        slider.layout(0, 0, 400, 60);
        slider.setMaxValue(8);
        slider.setStepValue(0.5);
        // With a step of 0.5 and a range of 0 to 8: 1.3 snaps to 1.5, 1.2 to 1.0, the halfway 1.25
        // goes up to 1.5, 9 is clamped to 8 and -3 to 0.
        double[] in = {1.3, 1.2, 1.25, 9, -3};
        double[] out = {1.5, 1.0, 1.5, 8, 0};
        for (int i = 0; i < in.length; i++) {
            slider.setValue(in[i]);
            assertEquals(out[i], slider.getValue(), 1e-9);
        }
        // The nearest step to 2.96 is 3.0.
        slider.setPercent(0.37); // 2.96
        assertEquals(3.0, slider.getValue(), 1e-9);

        List<Double> reported = new ArrayList<>();
        slider.setListener((s, value) -> reported.add(value));
        gesture(slider, 200, 200, 250); // a tap, then a mostly vertical drag: no change
        gesture(slider, 200, 205, 10);
        assertTrue(reported.isEmpty());
        gesture(slider, 200, 399, 12); // to the right end
        // The drag to the right end reports a single value, 8.0.
        assertEquals(List.of(8.0), reported);
        // A vertical drag that a scrolling parent took (cancel, no up), then a drag to the left end.
        slider.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 200, 10, 0));
        // After the cancel nothing is reported, and the next gesture still works from a fresh
        // down.
        slider.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 205, 250, 0));
        slider.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 205, 250, 0));
        gesture(slider, 200, 0, 12);
        assertEquals(List.of(8.0, 0.0), reported);
        // Two fingers down, the first lifts, the second drags on to the right end.
        slider.dispatchTouchEvent(fingers(MotionEvent.ACTION_DOWN, 0, 100));
        // The pointer index 1, shifted into the action bits, marks the new finger (id 1 at x 200)
        // as the one going down.
        slider.dispatchTouchEvent(fingers(MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 0, 100, 200));
        // No index is shifted in, so pointer 0 (finger id 0) is the one that lifts.
        slider.dispatchTouchEvent(fingers(MotionEvent.ACTION_POINTER_UP, 0, 100, 200));
        // Only finger id 1 is left, and the slider must follow it to x 399.
        slider.dispatchTouchEvent(fingers(MotionEvent.ACTION_MOVE, 1, 399));
        slider.dispatchTouchEvent(fingers(MotionEvent.ACTION_UP, 1, 399));
        assertEquals(List.of(8.0, 0.0, 8.0), reported);
        // While disabled, a drag from the right end to the left end leaves the value at 8.
        slider.setEnabled(false);
        gesture(slider, 399, 0, 12);
        assertEquals(8.0, slider.getValue(), 0);
        slider.setMaxValue(7.8); // not a whole number of steps: the top snaps to it, not past it
        slider.setValue(7.8);
        assertEquals(7.8, slider.getValue(), 1e-9);
    }

    @Test
    public void toggleSwitchesSidesByTapAndTellsOnlyOnChange() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).get();
        EWToggleSwitch toggle = new EWToggleSwitch(activity);
        // A width of 200 puts the boundary at x 100: x 150 is on the right half, while 50 and 99
        // are on the left.
        toggle.layout(0, 0, 200, 40);
        List<Boolean> told = new ArrayList<>();
        toggle.setOnToggledListener(t -> told.add(t.isToggledLeft()));
        assertTrue(toggle.isToggledLeft());
        toggle.setToggledRight(true); // set by code: no call
        assertFalse(toggle.isToggledLeft());
        // The switch is already on the right, so this tap changes nothing and calls no one. The
        // tap at 50 flips it left and makes the one call, with true. The tap at 99 is still on the
        // left half, so again nothing happens.
        tap(toggle, 150);
        tap(toggle, 50);
        tap(toggle, 99);
        assertEquals(List.of(true), told);
        // A disabled switch ignores the tap on the right, stays on the left and adds no call.
        toggle.setEnabled(false);
        tap(toggle, 150);
        assertTrue(toggle.isToggledLeft());
        assertEquals(1, told.size());
    }

    /** Down at x0, a move to x1 (and y), up there. */
    private static void gesture(View view, float x0, float x1, float y) {
        // The down is always at y 10; only the move and the up use the given y, which is how the
        // mostly vertical drags are made.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x0, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, x1, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x1, y, 0));
    }

    /** A touch event of fingers with ids from firstId on, at these x (y 10). */
    private static MotionEvent fingers(int action, int firstId, float... xs) {
        MotionEvent.PointerProperties[] ids = new MotionEvent.PointerProperties[xs.length];
        MotionEvent.PointerCoords[] at = new MotionEvent.PointerCoords[xs.length];
        for (int i = 0; i < xs.length; i++) {
            ids[i] = new MotionEvent.PointerProperties();
            // Ids run on from firstId, so fingers(..., 1, 399) is finger 1 alone.
            ids[i].id = firstId + i;
            at[i] = new MotionEvent.PointerCoords();
            at[i].x = xs[i];
            at[i].y = 10;
        }
        // Builds a multi-pointer event with pressure-free coordinates and precision 1, and zero
        // for the meta state, the buttons, the device, the edges, the source and the flags.
        return MotionEvent.obtain(0, 0, action, xs.length, ids, at, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    private static void tap(View view, float x) {
        // A single ACTION_DOWN is enough here: the asserts above show the switch changes sides on
        // the down event.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, 10, 0));
    }
}
