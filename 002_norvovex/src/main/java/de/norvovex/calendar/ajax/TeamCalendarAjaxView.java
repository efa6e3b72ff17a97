package de.norvovex.calendar.ajax;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.locale.Loc;

/**
 * AJAX view for {@link TeamCalendar}. Simply defines the view. Logic is implemented by
 * {@link TeamCalendarExtPlugin}.
 */
public class TeamCalendarAjaxView extends View {

	public TeamCalendarAjaxView(Application app) {
		super(app);

		setName("Teamcalendar");
		setIcon("calendar");
		setCaption(Loc.name("TeamCalendar"));
		// The name "teamcalendar" must match the key under which TeamCalendarExtPlugin registers
		// its backend, or no logic is attached.
		setExtPlugin("teamcalendar");
	}
}
