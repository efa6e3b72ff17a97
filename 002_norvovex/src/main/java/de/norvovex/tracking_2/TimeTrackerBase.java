package de.norvovex.tracking_2;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.util.DateTime;

/**
 * The time tracker of one employee over a range of days.
 */
public class TimeTrackerBase implements TimeTrackerConstants {

   private Application application;

   public TimeTrackerBase( Application application, Document employee, DateTime start, DateTime end, boolean limit ) {
      this.application = application;
   }

}
