/*
 * Loads and initialises every class file that sits beside SdkLog.class on the test class path.
 * Each failure is collected as the class name plus its throwable, so one final assertion lists
 * every class that failed.
 */
package com.apptimize;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ClassLoadingTest {
    // The hidden-string decoders run when a class loads: with blank literals each must yield "" and not throw or hang.
    @Test(timeout = 60000)
    public void everyClassOfTheBuildLoads() throws Exception {
        // The directory comes from a known class's resource URL turned into a File, so this works
        // only when the classes are plain files on disk, not entries in a jar.
        File dir = new File(getClass().getClassLoader().getResource("com/apptimize/SdkLog.class").toURI()).getParentFile();
        List<String> failures = new ArrayList<String>();
        for (String file : dir.list()) {
            String name = "com.apptimize." + file.replace(".class", "");
            try {
                // Passing true runs static initialisers; catching Throwable records an
                // ExceptionInInitializerError or a linkage error instead of ending the loop.
                Class.forName(name, true, getClass().getClassLoader());
            } catch (Throwable e) {
                failures.add(name + ": " + e);
            }
        }
        assertEquals(new ArrayList<String>(), failures);
    }
}
