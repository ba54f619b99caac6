/*
 * Fixed-size ring keeping the newest items: add overwrites the oldest slot once full, toList
 * copies items oldest-first, and drain copies then empties. All public methods synchronize on the
 * instance.
 */
package com.apptimize;

import java.util.ArrayList;

public class CircularBuffer<T> {
    private Object[] buffer;
    /**
     * Set when writeIndex first rolls back to zero; after that every slot holds an item.
     */
    private boolean wrapped;
    private int writeIndex;

    public CircularBuffer(int size) {
        wrapped = false;
        writeIndex = 0;
        buffer = new Object[size];
    }

    @SuppressWarnings("unchecked")
    public synchronized void add(T event) {
        buffer[writeIndex] = event;
        ++writeIndex;
        // With size 4 the fourth add makes writeIndex 4, so it returns to 0 and the fifth add
        // overwrites slot 0.
        if (writeIndex == buffer.length) {
            wrapped = true;
            writeIndex = 0;
        }
    }

    public synchronized ArrayList<T> toList() {
        boolean emergencyAbort = JsonValueType.debugFlag;
        ArrayList<T> clonedList = new ArrayList<T>();

        int i = 0;

        // if we haven't wrapped, or wrapped exactly at the end, the buffer is already in order
        if (!wrapped || writeIndex == 0) {

            int end;
            if (wrapped) {
                end = buffer.length;
            } else {
                end = writeIndex;
            }

            while (i != end) {
                @SuppressWarnings("unchecked")
                T element = (T)buffer[i];
                clonedList.add(element);
                ++i;
                if (emergencyAbort) break;
            }

            if (!emergencyAbort) return clonedList;
        }

        // we must have wrapped, so there are two segments
        // first from our write index around to just before it
        i = writeIndex;
        // Size 4 after five adds holds e,b,c,d with writeIndex 1: this collects b, c, d, and e is
        // appended below.
        while (i != writeIndex - 1) {
            if (i == buffer.length) {
                i = 0;
                // The loop test never sees index 0, so this gives the exit when writeIndex is 1,
                // where slot 0 holds the newest item.
                if (i == writeIndex - 1 && !emergencyAbort) break;
            }

            @SuppressWarnings("unchecked")
            T element = (T)buffer[i];
            clonedList.add(element);
            ++i;
            if (emergencyAbort) break;
        }

        // then the last element
        @SuppressWarnings("unchecked")
        T element = (T)buffer[writeIndex - 1];
        clonedList.add(element);
        return clonedList;
    }

    private synchronized void reset() {
        writeIndex = 0;
        wrapped = false;
    }

    public synchronized ArrayList<T> drain() {
        ArrayList<T> events = toList();
        reset();
        return events;
    }
}
