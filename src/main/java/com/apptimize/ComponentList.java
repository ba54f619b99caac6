/*
 * List of Attribute entries that starts with the given root component at index 0 and keeps a
 * reference to its owning ActivityRootTracker.
 */
package com.apptimize;

import java.util.ArrayList;

class ComponentList extends ArrayList<Attribute> {

   final Attribute rootComponent;

   final ActivityRootTracker holder;

   ComponentList(ActivityRootTracker holder, Attribute rootComponent) {
      this.holder = holder;
      this.rootComponent = rootComponent;
      this.add(rootComponent);
   }
}
