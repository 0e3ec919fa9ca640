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
        assertNotNull(appCtx.mTypeface);
        assertNotEquals(appCtx.mTypeface, appCtx.mTypeface2);

        assertSame(appCtx.mTypeface, new IcomoonView(app).getTypeface());
        assertSame(appCtx.mTypeface2, new AwesomeView(app).getTypeface());
    }
}
