// Stand-in for the platform GUI's com.cyteto.v20.gui.gui5.protocol.Toolbar (the renderer is not rebuilt
// here): the buttons of a web GUI view's toolbar, in order. Holds only the members the project calls.
package com.cyteto.v20.gui.gui5.protocol;

import java.util.ArrayList;
import java.util.List;

public class Toolbar {

   private final List<Action> actions = new ArrayList<Action>();

   public void addAction( Action action ) {
      actions.add( action );
   }

   public List<Action> getActions() {
      return actions;
   }

}
