/*
 * A ValueSource with an id and a read-only view of its list elements; a null list makes
 * Collections.unmodifiableList throw NullPointerException.
 */
package com.apptimize;

import java.util.Collections;
import java.util.List;

/** A list-valued override. */
public class ListValueSource extends ValueSource {
    private final List<ListElement> value;

    public ListValueSource(long id, List<ListElement> value) {
        super(id);
        this.value = Collections.unmodifiableList(value);
    }

    @Override
    public List<ListElement> getValue() {
        return value;
    }
}
