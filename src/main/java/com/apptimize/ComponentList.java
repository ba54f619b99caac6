package com.apptimize;

import java.util.ArrayList;

class ComponentList extends ArrayList<Attribute> {

   final Attribute rootComponent;

   final ConfigHolder holder;

   ComponentList(ConfigHolder holder, Attribute rootComponent) {
      this.holder = holder;
      this.rootComponent = rootComponent;
      this.add(rootComponent);
   }
}
