/*
 * Checks that the application's app context holds two distinct icon typefaces, and that
 * IcomoonView and AwesomeView each take one of them.
 */
package com.brivetor.control;

import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import com.brivetor.core.AppContext;
import com.brivetor.core.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class IconViewTest {

    @Test
    public void iconViewsDrawWithTheTwoIconFontsTheAppLoads() {
        Application app = (Application) RuntimeEnvironment.getApplication();
        AppContext appCtx = app.mAppCtx;
        assertNotNull(appCtx.mIcomoonTypeface);
        // The two fonts must be different objects, or one view could show the other's glyphs.
        assertNotEquals(appCtx.mIcomoonTypeface, appCtx.mAwesomeTypeface);

        // assertSame: each view uses the very typeface instance the app context holds.
        assertSame(appCtx.mIcomoonTypeface, new IcomoonView(app).getTypeface());
        assertSame(appCtx.mAwesomeTypeface, new AwesomeView(app).getTypeface());
    }
}
