/*
 * Builds experiment metadata whose one variant carries view changes, serves it from a local
 * server, and checks the result on real views in a Robolectric Activity. Where a change cannot
 * apply, the tests look instead for the log line that shows where it stopped. change() wraps a
 * view path and its properties into one record, and meta() puts a comma-joined list of such
 * records into variant v. startWith() runs setup, waits for enrolment in experiment e, and only
 * then builds and shows the Activity. Every wait goes through waitFor, which idles the main looper
 * so that work posted there runs.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Color;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONException;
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
 * Visual changes (J11) and image loading for them (J12) through Apptimize.setup and a started
 * Activity. Each change is a variant's "changes" record (see Traceable).
 */
@RunWith(RobolectricTestRunner.class)
public class VisualChangesTest {
    // Decor view > action-bar overlay > content frame > the content view (and below it).
    private static final String PATH = "[{'activity':'android.app.Activity'},{'index':0},{'index':0},{'index':0},%s]";
    /**
     * Single quotes keep the literals readable; change() and meta() turn them into double quotes
     * before any JSON is parsed.
     */
    private static final String META = "{'experiments':[{'id':1,'name':'e','variants':[{'id':11,'name':'v','changes':[%s]}]}]}";
    /**
     * The %d is the TextView's position among the LinearLayout's children, counted from 0.
     */
    private static final String TEXT_VIEW = "{'class':'android.widget.LinearLayout'},{'class':'android.widget.TextView','index':%d}";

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
        SdkReset.reset();
        SdkFlags.debugLogging = false;
    }

    private static String change(String path, JSONObject properties) throws Exception {
        // Worked case: TEXT_VIEW with 0 fills PATH's %s, so the path ends at the LinearLayout and
        // then its TextView at index 0; targetId 11 is variant v's id.
        return new JSONObject().put("path", new JSONArray(String.format(PATH, path).replace('\'', '"')))
                .put("properties", properties).put("targetId", 11).toString();
    }

    private static String meta(String changes) {
        return String.format(META, changes).replace('\'', '"');
    }

    /** Sets up against the stand-in with these changes. */
    private void setup(String changes) {
        server.setMetadata(meta(changes));
        // The key is arbitrary, since the server answers any GET under /metadata/ with the same
        // metadata.
        Apptimize.setup(RuntimeEnvironment.getApplication(), "key", new ApptimizeOptions().setServerUrl(server.getUrl()));
    }

    /** Sets up, waits for the enrolment, then starts an Activity showing the view. */
    private void startWith(View content, String changes) throws Exception {
        setup(changes);
        // If enrolment never comes, the test fails here rather than later as a missing change.
        assertTrue(waitFor(() -> Apptimize.getTestInfo().containsKey("e")));
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class);
        // The content view is set before setup() runs the lifecycle, so the tree under the decor
        // view that PATH walks already holds it.
        controller.get().setContentView(content);
        controller.setup();
    }

    /** Runs the main looper until the condition holds (bounded). */
    private static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        // Up to 200 passes of 50 ms, about 10 s; the looper is idled before each check so posted
        // work runs first, and false on timeout lets the caller assert.
        for (int i = 0; i < 200; i++) {
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(50);
        }
        return false;
    }

    private static boolean logged(String tag, String text) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            // Matches the message or the throwable's message; String.valueOf turns a null
            // throwable message into "null" instead of throwing.
            if (item.msg.contains(text) || (item.throwable != null && String.valueOf(item.throwable.getMessage()).contains(text))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Children are added in argument order, which gives the indexes TEXT_VIEW refers to.
     */
    private static LinearLayout layoutOf(TextView... views) {
        LinearLayout layout = new LinearLayout(RuntimeEnvironment.getApplication());
        for (TextView view : views) {
            layout.addView(view);
        }
        return layout;
    }

    @Test
    public void textColourAndGravityChangesShowOnTwoTextViews() throws Exception {
        TextView first = new TextView(RuntimeEnvironment.getApplication());
        TextView second = new TextView(RuntimeEnvironment.getApplication());
        first.setText("before");
        startWith(layoutOf(first, second),
                change(String.format(TEXT_VIEW, 0), new JSONObject().put("text", "after").put("textColor", new JSONArray("[255,0,0]"))) + ","
                + change(String.format(TEXT_VIEW, 1), new JSONObject().put("horizontalGravity", Gravity.RIGHT).put("verticalGravity", Gravity.BOTTOM)));

        // Text and colour come in the same change, so once the text shows, the colour can be read
        // directly.
        assertTrue(waitFor(() -> first.getText().toString().equals("after")));
        // The array [255,0,0] is read as red, green and blue and comes out as opaque Color.RED.
        assertEquals(Color.RED, first.getCurrentTextColor());
        // getGravity holds both parts in one int, so each is compared through its own mask.
        assertTrue(waitFor(() -> (second.getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.RIGHT));
        assertEquals(Gravity.BOTTOM, second.getGravity() & Gravity.VERTICAL_GRAVITY_MASK);
        // The gravity change sets no text, so the second view's text is left untouched.
        assertEquals("", second.getText().toString());
    }

    @Test
    public void wrongTypeIsLoggedAndAnAbsentViewIsLeftAlone() throws Exception {
        TextView text = new TextView(RuntimeEnvironment.getApplication());
        text.setText("before");
        // The colour before any change, kept to show that the refused change left it alone.
        int colour = text.getCurrentTextColor();
        LinearLayout layout = layoutOf(text);
        // A number where the text takes a string; a colour for a second TextView the Activity lacks.
        startWith(layout, change(String.format(TEXT_VIEW, 0), new JSONObject().put("text", 5)) + ","
                + change(String.format(TEXT_VIEW, 1), new JSONObject().put("textColor", new JSONArray("[255,0,0]"))));

        // ViewBinding logs the refused value (its message is blank: a hidden string) and writes nothing.
        assertTrue(waitFor(() -> ShadowLog.getLogsForTag("ViewBinding").stream().anyMatch(item -> item.throwable instanceof JSONException)));
        // Nothing was written: text and colour keep their old values, and no second TextView was
        // created for the change that had no view.
        assertEquals("before", text.getText().toString());
        assertEquals(colour, text.getCurrentTextColor());
        assertEquals(1, layout.getChildCount());
    }

    @Test
    public void ratingBarBindingIsReadAndWritten() throws Exception {
        RatingBar bar = new RatingBar(RuntimeEnvironment.getApplication());
        startWith(bar, change("{'class':'android.widget.RatingBar'}", new JSONObject().put("", true)));
        // Blank names: the four RatingBar bindings share the name "", the last (isIndicator, Boolean) wins;
        // its getter and setter names are "" too, so the read and the write fail on the method lookup.
        assertTrue(waitFor(() -> logged("ViewBinding", "No setter  on android.widget.RatingBar")));
        assertTrue(logged("ViewTracker", "No getter  on android.widget.RatingBar"));
        // No setter ran, so isIndicator keeps its default, false.
        assertFalse(bar.isIndicator());
    }

    @Test
    public void imageWaitsOnTheBlankSchemeNames() throws Exception {
        // The bytes are never fetched, since the test expects no request for this path.
        server.putFile("/img.png", new byte[] {1});
        String uri = server.getUrl() + "/img.png";
        setup(change("{'class':'android.widget.ImageView'}", new JSONObject().put(ImagePropertyNames.IMAGE,
                new JSONObject().put("type", BitmapImage.TYPE).put("uri", uri))));

        // Blank scheme names: BitmapLoader matches the image's http scheme to none of them and warns with
        // the URI; the image stays pending, so nothing fetches it and the metadata waits for it, unapplied.
        assertTrue(waitFor(() -> ShadowLog.getLogsForTag("BitmapLoader").stream()
                .anyMatch(item -> item.type == Log.WARN && item.msg.contains(uri))));
        assertFalse(Apptimize.getTestInfo().containsKey("e"));
        assertTrue(server.received().stream().noneMatch(r -> r.path.equals("/img.png")));
    }
}
