/*
 * Drives the example activity through onCreate and onResume under Robolectric, with the library
 * pointed at a StandInServer, and prints what came back and what the server received. run builds
 * the metadata from the server's own URL, so the results upload goes back to the same server. It
 * sets ExampleActivity.serverUrl before the activity exists, waits for enrolment, resumes the
 * activity and then waits for two POST uploads. Both waits end at a deadline rather than failing,
 * so the printout shows whatever arrived in time.
 */
package example;

import com.apptimize.Apptimize;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import stubs.StandInServer;

/**
 * Runs the example app under Robolectric against the stand-in server and prints what each call
 * returned and what the server received. Run: mvn -B test -Dtest=ExampleApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleApp {
    // One test with one variant of weight 1 (every user is in it): a code block, a variable and a flag.
    // Results are uploaded to the stand-in's /results.
    private static String metadata(String serverUrl) {
        // The field keys must match the strings ExampleActivity passes (buttonTest, welcomeText,
        // newCheckout), and the code field's value greenButton must name a method of ButtonTest.
        return "{\"resultsUrls\":[\"" + serverUrl + "/results\"],\"experiments\":[{\"id\":1,\"name\":\"buttonTest\","
                + "\"variants\":[{\"id\":11,\"name\":\"green\",\"weight\":1,\"fields\":["
                + "{\"key\":\"buttonTest\",\"type\":\"code\",\"value\":\"greenButton\"},"
                + "{\"key\":\"welcomeText\",\"type\":\"string\",\"value\":\"Hello from the green variant\"},"
                + "{\"key\":\"newCheckout\",\"type\":\"boolean\",\"value\":true}]}]}]}";
    }

    @Test
    public void run() throws Exception {
        // Port 0 is passed and the real address is read back through getUrl, so nothing below
        // fixes a port.
        StandInServer server = new StandInServer(0);
        server.setMetadata(metadata(server.getUrl()));
        // Must come before buildActivity().create(), since onCreate reads this field.
        ExampleActivity.serverUrl = server.getUrl();
        System.out.println("stand-in server at " + server.getUrl());

        System.out.println("onCreate: Apptimize.setup");
        ActivityController<ExampleActivity> activity = Robolectric.buildActivity(ExampleActivity.class).create();
        // The metadata arrives in the background; wait (up to 10 s) until the user is enrolled.
        for (long end = System.currentTimeMillis() + 10000;
             System.currentTimeMillis() < end && (Apptimize.getVariants() == null || Apptimize.getVariants().isEmpty()); ) {
            // If 10 s pass with no variant, the loop simply ends and onResume runs without
            // enrolment.
            Thread.sleep(50);
        }
        System.out.println("onResume: the app's calls");
        activity.start().resume();
        // The library uploads the results by itself: right after new metadata, and 30 s after a track.
        System.out.println("waiting (up to 40 s) for the upload that follows the tracked events");
        // uploads counts only POST requests; the loop stops at the second one or after 40 s,
        // whichever comes first.
        for (long end = System.currentTimeMillis() + 40000; System.currentTimeMillis() < end && uploads(server) < 2; ) {
            Thread.sleep(200);
        }

        System.out.println("the server received:");
        for (StandInServer.Received r : server.received()) {
            // A request with an empty body is printed without a body.
            System.out.println("  " + r.method + " " + r.path + (r.body.isEmpty() ? "" : " " + r.body));
        }
        server.stop();
    }

    private static int uploads(StandInServer server) {
        int count = 0;
        for (StandInServer.Received r : server.received()) {
            count += r.method.equals("POST") ? 1 : 0;
        }
        return count;
    }
}
