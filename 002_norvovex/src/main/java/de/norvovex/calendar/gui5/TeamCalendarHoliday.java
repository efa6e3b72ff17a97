package de.norvovex.calendar.gui5;

import com.cyteto.v20.document.Document;

import de.norvovex.calendar.Holiday;

/**
 * A bank holiday ("Holyday" document) as the team calendar shows it.
 */
public class TeamCalendarHoliday extends Holiday implements com.cyteto.v20.gui.gui5.teamcalendar.Holiday {

   /**
    * Builds the holiday from the document through Holiday's constructor and adds only the team
    * calendar's Holiday interface.
    */
   private static final long serialVersionUID = 1L;

   public TeamCalendarHoliday( Document document ) {
      super( document );
   }

}
