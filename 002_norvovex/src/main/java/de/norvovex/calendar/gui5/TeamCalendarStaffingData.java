package de.norvovex.calendar.gui5;

import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.gui.gui5.teamcalendar.StaffingData;
import com.cyteto.v20.util.DateTime;

/**
 * The staffing of one job on one day: the planned share of the day (0.5 or 1, null when nothing is
 * planned) and the employee's working time that day.
 */
public class TeamCalendarStaffingData implements StaffingData {

   private final DateTime date;
   private final DocumentLink job;
   private final DocumentLink employee;
   private final Double planned;
   private final Double workingTime;

   /**
    * Values are kept exactly as given. Both planned and workingTime may be null, and nothing is
    * checked here.
    */
   public TeamCalendarStaffingData( DateTime date, DocumentLink job, DocumentLink employee, Double planned,
                                    Double workingTime ) {
      this.date = date;
      this.job = job;
      this.employee = employee;
      this.planned = planned;
      this.workingTime = workingTime;
   }

}
