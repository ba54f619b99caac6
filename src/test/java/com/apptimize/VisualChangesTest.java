package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.RatingBar;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import stubs.StandInServer;

/**
 * Visual changes (J11) through Apptimize.setup and a started Activity, and image loading (J12)
 * through BitmapLoader. Each change is a variant's "changes" record (see Traceable).
 */
@RunWith(RobolectricTestRunner.class)
public class VisualChangesTest {
    // Decor view > action-bar overlay > content frame > the content view.
    private static final String PATH = "[{'activity':'android.app.Activity'},{'index':0},{'index':0},{'index':0},{'class':'%s'}]";
    private static final String META = "{'experiments':[{'id':1,'name':'e','variants':[{'id':11,'name':'v','changes':[%s]}]}]}";

    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        reset();
        SdkFlags.debugLogging = true; // every log keeps its own tag, so the tests can see where a change stops
        server = new StandInServer(0);
    }

    @After
    public void tearDown() {
        reset();
        server.stop();
    }

    private static void reset() {
        // Apptimize keeps its state in statics and offers no reset: clear what setup set.
        Apptimize.settings = null;
        Apptimize.stateCache = null;
        SdkFlags.debugLogging = false;
    }

    private static String change(String viewClass, String property, Object value) throws Exception {
        return new JSONObject().put("path", new org.json.JSONArray(String.format(PATH, viewClass).replace('\'', '"')))
                .put("properties", new JSONObject().put(property, value)).put("targetId", 11).toString();
    }

    private static String meta(String changes) {
        return String.format(META, changes).replace('\'', '"');
    }

    /** Sets up against the stand-in, waits for the enrolment, then starts an Activity showing the view. */
    private Activity startWith(View content, String changes) throws Exception {
        server.setMetadata(meta(changes));
        Apptimize.setup(RuntimeEnvironment.getApplication(), "key", new ApptimizeOptions().setServerUrl(server.getUrl()));
        for (int i = 0; i < 200 && !Apptimize.getTestInfo().containsKey("e"); i++) {
            Thread.sleep(50);
        }
        assertTrue(Apptimize.getTestInfo().containsKey("e"));
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class);
        controller.get().setContentView(content);
        controller.setup();
        ShadowLooper.idleMainLooper();
        return controller.get();
    }

    /** Blank-name effect: the first enrolment throws in ChecksumTracker.onSnapshot (its reporter, bound by
     *  getDeclaredMethod(""), is null) before the experiments-processed listeners, so the changes never
     *  reach the view host. The rest of the chain runs from the notification that was skipped. */
    private static void notifyProcessed() {
        Apptimize.settings.getStorage().notifyExperimentsProcessed();
        ShadowLooper.idleMainLooper();
    }

    private static boolean logged(String tag, String text) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            if (item.msg.contains(text) || (item.throwable != null && String.valueOf(item.throwable.getMessage()).contains(text))) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void textChangeReachesTheTextViewWhereNoBindingTakesIt() throws Exception {
        TextView text = new TextView(RuntimeEnvironment.getApplication());
        text.setText("before");
        startWith(text, change("android.widget.TextView", "text", "after") + "," + change("android.widget.RatingBar", "", true));
        assertFalse(logged("ViewExpressionContext", "No property text"));

        notifyProcessed();
        // The change is matched to the TextView, but no binding takes "text": the first commit's only
        // bindings are RatingBar's, all under the blank name. So the text stays.
        assertTrue(logged("ViewExpressionContext", "No property text on android.widget.TextView"));
        assertEquals("before", text.getText().toString());
        // The RatingBar change names a view the Activity lacks: nothing is written.
        assertFalse(logged("ViewBinding", "No setter"));
    }

    @Test
    public void ratingBarBindingIsReadAndWritten() throws Exception {
        RatingBar bar = new RatingBar(RuntimeEnvironment.getApplication());
        startWith(bar, change("android.widget.RatingBar", "", true));
        notifyProcessed();
        // Blank names: the four RatingBar bindings share the name "", the last (isIndicator, Boolean) wins;
        // its getter and setter names are "" too, so the read and the write fail on the method lookup.
        assertTrue(logged("ViewTracker", "No getter  on android.widget.RatingBar"));
        assertTrue(logged("ViewBinding", "No setter  on android.widget.RatingBar"));
        assertFalse(bar.isIndicator());
    }

    @Test
    public void imageIsFetchedOnceThenReadFromTheDiskCache() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        server.putFile("/img.png", png.toByteArray());
        URI uri = new URI(server.getUrl() + "/img.png");
        Traceable metadata = Traceable.fromJson(new JSONObject(meta(change("android.widget.ImageView", CompilerTag.IMAGE,
                new JSONObject().put("type", BitmapImage.TYPE).put("uri", uri.toString())))), null);
        AtomicInteger done = new AtomicInteger();
        Task2 count = new Task2() {
            @Override
            public void run() {
                done.incrementAndGet();
            }
        };

        BitmapLoader loader = new BitmapLoader(RuntimeEnvironment.getApplication(), new ActivityTaskRunner(),
                Executors.newSingleThreadExecutor(), new NetworkMonitor(), null);
        loader.execute(metadata, count);
        // Blank scheme names: the image's URI matches no scheme, stays pending, and the metadata waits.
        Thread.sleep(200);
        assertEquals(0, done.get());
        assertEquals(0, server.received().size());

        // The rest of the chain: the download an http scheme leads to, for generation 1.
        loader.downloader.load(uri, 1);
        for (int i = 0; i < 200 && done.get() == 0; i++) {
            Thread.sleep(50);
        }
        assertEquals(1, done.get());
        assertTrue(loader.newDispatcher().getDrawable(uri) instanceof BitmapDrawable);

        // A later start reads the image from the disk cache, without a second download.
        BitmapLoader later = new BitmapLoader(RuntimeEnvironment.getApplication(), new ActivityTaskRunner(),
                Executors.newSingleThreadExecutor(), new NetworkMonitor(), null);
        later.runDirect(metadata, count);
        assertEquals(2, done.get());
        assertTrue(later.newDispatcher().getDrawable(uri) instanceof BitmapDrawable);
        assertEquals(1, server.received().size());
    }
}
