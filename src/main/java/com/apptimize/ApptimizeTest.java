package com.apptimize;

/**
 * Base of a code-block test supplied by the app. The app adds one public no-argument method per
 * variant; the SDK calls the method named by the enrolled variant, else {@link #baseline()}.
 */
public abstract class ApptimizeTest {
    /** The original behaviour, run when the user is not in any variant of the test. */
    public abstract void baseline();
}
