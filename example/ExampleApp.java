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
    private static final String METADATA = "{\"experiments\":[{\"id\":1,\"name\":\"buttonTest\",\"variants\":[{\"id\":11,"
            + "\"name\":\"green\",\"weight\":1,\"fields\":[{\"key\":\"buttonTest\",\"type\":\"code\",\"value\":\"greenButton\"},"
            + "{\"key\":\"welcomeText\",\"type\":\"string\",\"value\":\"Hello from the green variant\"},"
            + "{\"key\":\"newCheckout\",\"type\":\"boolean\",\"value\":true}]}]}]}";

    @Test
    public void run() throws Exception {
        StandInServer server = new StandInServer(0);
        server.setMetadata(METADATA);
        ExampleActivity.serverUrl = server.getUrl();
        System.out.println("stand-in server at " + server.getUrl());

        System.out.println("onCreate: Apptimize.setup");
        ActivityController<ExampleActivity> activity = Robolectric.buildActivity(ExampleActivity.class).create();
        // The metadata arrives in the background; wait (up to 10 s) until the user is enrolled.
        for (long end = System.currentTimeMillis() + 10000;
             System.currentTimeMillis() < end && (Apptimize.getVariants() == null || Apptimize.getVariants().isEmpty()); ) {
            Thread.sleep(50);
        }
        System.out.println("onResume: the app's calls");
        activity.start().resume();
        Thread.sleep(1000);

        System.out.println("the server received:");
        for (StandInServer.Received r : server.received()) {
            System.out.println("  " + r.method + " " + r.path + (r.body.isEmpty() ? "" : " " + r.body));
        }
        server.stop();
    }
}
