/*
 * Checks that key-downs in a shown Dialog reach its onKeyDown hook, and that the hook's return
 * value decides whether the key is handled. BackKeepingDialog records every key code and consumes
 * only Back. The dialog is shown through showFragment, and the main looper is idled so that the
 * dialog window exists. Back leaves it open. Escape is not consumed, so the dialog closes and
 * reports itself destroyed.
 */
package com.brivetor.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DialogTest {

    public static class BackKeepingDialog extends Dialog {
        /**
         * Key codes in the order the hook received them.
         */
        final List<Integer> keys = new ArrayList<>();

        @Override
        public boolean onKeyDown(int keyCode, KeyEvent event) {
            keys.add(keyCode);
            // Returning false lets every key except Back fall through to the dialog's default
            // handling.
            return keyCode == KeyEvent.KEYCODE_BACK;
        }
    }

    @Test
    public void keyDownsReachTheHookWhichMayConsumeThem() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        BackKeepingDialog dialog = new BackKeepingDialog();
        dialog.showFragment(activity);
        // Idling runs the pending work for showFragment; before that, getDialog may not yet give
        // the shown window.
        shadowOf(Looper.getMainLooper()).idle();
        android.app.Dialog window = dialog.getDialog();
        assertTrue(window.isShowing());
        // The dialog takes the app context of the activity it was shown from.
        assertEquals(activity.mAppCtx, dialog.mAppCtx);

        window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // Both down and up are sent, as a real key press would send them.
        window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(window.isShowing());

        window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ESCAPE));
        window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ESCAPE));
        shadowOf(Looper.getMainLooper()).idle();
        // Both key-downs reached the hook, in order, and the unconsumed Escape closed the dialog.
        assertEquals(List.of(KeyEvent.KEYCODE_BACK, KeyEvent.KEYCODE_ESCAPE), dialog.keys);
        assertFalse(window.isShowing());
        assertTrue(dialog.isDestroy());
    }
}
