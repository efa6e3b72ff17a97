// Stand-in for com.cyteto.v20.gui.tabs.Tabs of the platform GUI (renderer not rebuilt here): a plain stand-in that lets
// the project's code run. Holds only the members the project calls.
package com.cyteto.v20.gui.tabs;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class Tabs implements java.lang.Iterable<com.cyteto.v20.gui.tabs.Tab> {

   private final List<Tab> tabs = new ArrayList<Tab>();

   public Iterator<Tab> iterator() {
      return tabs.iterator();
   }

}
