/*
 * Checks that a CircularBuffer of capacity three keeps only its three newest entries in insertion
 * order, that drain returns them and leaves the buffer empty, and that adds after a drain fill it
 * and overwrite the oldest again.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CircularBufferTest {
    @Test
    public void keepsTheNewestEntriesInOrderAndDrainEmptiesIt() {
        CircularBuffer<Integer> buffer = new CircularBuffer<Integer>(3);
        buffer.add(1);
        buffer.add(2);
        assertEquals(Arrays.asList(1, 2), buffer.toList());
        for (int i = 3; i <= 5; i++) {
            buffer.add(i);
        }
        // Five adds into three slots push out 1 and 2, so drain returns 3, 4, 5.
        assertEquals(Arrays.asList(3, 4, 5), buffer.drain());
        assertEquals(Arrays.asList(), buffer.toList());
        buffer.add(6);
        buffer.add(7);
        buffer.add(8);
        buffer.add(9);
        // Four adds after the drain push out 6, so the buffer holds 7, 8, 9.
        assertEquals(Arrays.asList(7, 8, 9), buffer.toList());
    }
}
