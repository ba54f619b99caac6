package com.apptimize;

import java.util.List;

public interface ConditionNode {
    boolean matches(NodeVisitor event);
    List<ConditionNode> getChildren();
}
