package com.apptimize;

import java.util.Iterator;

public class ItemMatchFilter extends VisitorBase {
    private final NodeVisitor rule;

    public ItemMatchFilter(NodeVisitor rule) {
        this.rule = rule;
    }

    @Override
    public boolean visit(ConditionNode configItem) {
        boolean flowFlag = ControlFlags.flowFlag;
        Iterator it = configItem.getChildren().iterator();
        while (it.hasNext()) {
            if (((ConditionNode) it.next()).matches(this.rule)) {
                return true;
            }
            if (flowFlag) {
                break;
            }
        }
        return false;
    }
}
