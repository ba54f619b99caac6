package com.apptimize;

import java.util.List;

public interface ConditionNode {
    boolean matches(Event2 event);
    List<ConditionNode> getChildren();
}
