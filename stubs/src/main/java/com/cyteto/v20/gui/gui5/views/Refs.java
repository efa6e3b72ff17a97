// Stand-in for the platform GUI's com.cyteto.v20.gui.gui5.views.Refs (the renderer is not rebuilt here):
// the timeline actions registered by the entity of the view reference they open. Holds only the members
// the project calls.
package com.cyteto.v20.gui.gui5.views;

import com.cyteto.v20.gui.gui5.Gui5Ref;
import com.cyteto.v20.gui.gui5.timelineaction.TimelineViewAction;

import java.util.HashMap;
import java.util.Map;

public class Refs {

   private static final Map<String, TimelineViewAction> timelineActions = new HashMap<String, TimelineViewAction>();

   public static synchronized void registerTimelineAction( TimelineViewAction action ) {
      timelineActions.put( action.getName().getEntity(), action );
   }

   /** The timeline action registered for the entity of a view reference; null if there is none. */
   public static synchronized TimelineViewAction getTimelineAction( String entity ) {
      return timelineActions.get( entity );
   }

}
