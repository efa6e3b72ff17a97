// Stand-in for the platform GUI's com.cyteto.v20.gui.gui5.timelineaction.TimelineViewAction (the renderer
// is not rebuilt here): a view the web GUI's timeline can open by reference: its icon, area and how it is
// made. Holds only the members the project calls.
package com.cyteto.v20.gui.gui5.timelineaction;

import com.cyteto.v20.area2.Area;
import com.cyteto.v20.area2.Areas;
import com.cyteto.v20.gui.gui5.Gui5Application;
import com.cyteto.v20.gui.gui5.Gui5Ref;
import com.cyteto.v20.gui.gui5.action.ActionString;
import com.cyteto.v20.gui.gui5.views.Gui5EnabledView;

public interface TimelineViewAction {

   Gui5Ref getName();

   String getIcon( ActionString action );

   com.cyteto.v20.locale.LocalizeableObject getCaption( com.cyteto.v20.application.Application application, ActionString action );

   Area getArea( Areas areas, ActionString action );

   Gui5EnabledView createView( Gui5Application application, Gui5Ref reference ) throws Exception;

}
