/*
 * Creates the default view for a team calendar entry document. The view gets the application's
 * team calendar config and the GUI5 team calendar "ID", and is built without the type selection
 * field.
 */
package de.norvovex.calendar.gui5;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.gui.DefaultViewCreator;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.gui5.Gui5Application;

import de.norvovex.calendar.TeamCalendar2Config;

public class TeamCalendarEntryViewCreator implements DefaultViewCreator {


  public View createView(Application application, Document document) {
    TeamCalendarEntry view = new TeamCalendarEntry(document,
        TeamCalendar2Config.getInstance(application),
        ((Gui5Application) application).getTeamCalendar("ID"));
    view.buildView(false);
    return view;
  }

}
