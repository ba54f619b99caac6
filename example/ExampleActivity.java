/*
 * Single screen of the example app. onCreate starts the library with the URL held in serverUrl.
 * onResume then makes one call of each kind: a code-block test, a string variable, a feature flag,
 * a user attribute, two tracked events and the test info, printing each result. serverUrl must be
 * set before the activity is created, because onCreate reads it.
 */
package example;

import android.app.Activity;
import android.os.Bundle;

import com.apptimize.Apptimize;
import com.apptimize.ApptimizeOptions;
import com.apptimize.ApptimizeTest;
import com.apptimize.ApptimizeVar;

/** The example app's one screen: it starts the library in onCreate and uses it once shown. */
public class ExampleActivity extends Activity {
    /** The server the library talks to; ExampleApp points it at the stand-in server. */
    static String serverUrl;

    /** A code-block test: the library runs the method that the user's variant names, else baseline(). */
    public static class ButtonTest extends ApptimizeTest {
        /**
         * Set by whichever of the two methods the library runs; it stays null if runTest ran
         * neither.
         */
        String shown;

        @Override
        public void baseline() {
            shown = "grey button";
        }

        public void greenButton() {
            shown = "green button";
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Apptimize.setup(this, "example-app-key", new ApptimizeOptions().setServerUrl(serverUrl));
    }

    @Override
    protected void onResume() {
        super.onResume();
        ButtonTest test = new ButtonTest();
        try {
            // runTest is wrapped so that an exception from it is printed as a result instead of
            // ending onResume before the remaining calls.
            Apptimize.runTest("buttonTest", test);
            show("runTest(buttonTest)", test.shown);
        } catch (RuntimeException e) {
            show("runTest(buttonTest) threw", e);
        }
        ApptimizeVar<String> welcome = ApptimizeVar.createString("welcomeText", "Welcome");
        show("welcomeText.value()", welcome.value());
        show("isFeatureFlagOn(newCheckout)", Apptimize.isFeatureFlagOn("newCheckout"));
        Apptimize.setUserAttribute("plan", "premium");
        show("getUserAttribute(plan)", Apptimize.getUserAttribute("plan"));
        Apptimize.track("opened");
        Apptimize.track("paid", 9.99);
        show("track(opened), track(paid, 9.99)", "returned");
        show("getTestInfo()", Apptimize.getTestInfo());
    }

    /**
     * The result goes through string concatenation, so a null result prints as null.
     */
    private static void show(String call, Object result) {
        System.out.println("  " + call + " -> " + result);
    }
}
