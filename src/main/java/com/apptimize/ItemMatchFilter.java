package com.apptimize;

import java.util.Iterator;

public class ItemMatchFilter extends VisitorBase {
    private final Event2 rule;

    public ItemMatchFilter(Event2 rule) {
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
