/*
 * Tests EditText: a click opens the soft keyboard, and the focus colour fade ends on the
 * android:textColor colour. The fade test reuses TextViewTest.focusedAndBack, which focuses the
 * view, moves the focus away and returns the text colour.
 */
package com.brivetor.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import com.brivetor.base.Activity;
import com.brivetor.sgxhgs.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EditTextTest {

    @Test
    public void aClickOpensTheSoftKeyboard() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        EditText input = new EditText(activity);
        // The view is placed in the activity's window before the click.
        activity.setContentView(input, new ViewGroup.LayoutParams(300, 60));
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // The keyboard is hidden at first, so the later assertion shows that the click opened it.
        assertFalse(shadowOf(imm).isSoftInputVisible());

        input.performClick();
        assertTrue(shadowOf(imm).isSoftInputVisible());
    }

    @Test
    public void withoutANormalColourFadesBackToItsOwnColour() {
        // No R.attr.textcolor is given here, unlike in TextViewTest, so the fade must return to
        // android:textColor.
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(android.R.attr.textColor, "#ff0000ff")
                .addAttribute(R.attr.focus_textcolor, "#ff00ff00")
                .build();
        // The expected value is the android:textColor attribute, not the focus colour.
        assertEquals(0xff0000ff, TextViewTest.focusedAndBack(activity -> new EditText(activity, attrs)));
    }
}
