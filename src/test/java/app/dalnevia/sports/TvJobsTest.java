package app.dalnevia.sports;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;

/** The start on a TV: the launch stage plays in its own service, then the cover lifts. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class TvJobsTest {
    /** The next test class's device is no TV. */
    @After
    public void notATv() {
        System.clearProperty("robolectric.bindRealServices");
        Http.tv = null;
    }

    @Test
    public void onATvTheStagePlaysAndLiftsOverThePage() throws Exception {
        Page.tv();
        Page p = Page.start();
        MainActivity a = p.activity;
        // App's start thread bound the stage; it tells its first frame and holds the screen.
        assertEquals(1, StageService.alive);
        assertNotNull(a.stage);
        assertTrue("the stage's first frame", p.drive(10_000, () -> a.splash != null && a.splash == a.stage));
        assertNull("the flask cover is gone", a.cover);
        assertEquals("tv", p.call("pageUp", "").getJSONObject("value").getString("form"));
        // The scene's end lifts the cover over the page.
        assertNotNull("lifted", p.await(0, e -> e.name.equals("lifted"), 30_000));
        assertNull(a.stage);
        assertNull(a.splash);
        assertTrue("the stage stays usable", StageClient.usable);
    }
}
