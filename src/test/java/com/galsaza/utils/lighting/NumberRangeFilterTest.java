/*
 * Types characters one at a time into an EditText guarded by a 0–255 range filter, and checks that
 * a keystroke is refused once it makes the value leave the range or stop being a number.
 */
package com.galsaza.utils.lighting;

import static org.junit.Assert.assertEquals;

import android.text.InputFilter;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NumberRangeFilterTest {

    @Test
    public void colourInputKeepsOnlyValuesInRange() {
        EditText red = new EditText(RuntimeEnvironment.getApplication());
        red.setFilters(new InputFilter[]{new NumberRangeFilter(0, 255)});
        // "2" and then "25" stay in range; "256" exceeds 255 and "25x" is no number, so both of
        // those appends are dropped.
        red.append("2");
        red.append("5");
        red.append("6");
        red.append("x");
        assertEquals("25", red.getText().toString());
    }
}
