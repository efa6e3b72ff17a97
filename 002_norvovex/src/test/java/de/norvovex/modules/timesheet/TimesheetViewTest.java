package de.norvovex.modules.timesheet;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.cyteto.v20.document.Value;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.util.DateTime;

import de.norvovex.TestServer;
import de.norvovex.modules.timesheet.model.TimesheetModelImpl;
import de.norvovex.modules.timesheet.view.TimesheetView;
import de.norvovex.tracking_2.config.TTConfigAdapter;

import java.util.Calendar;

import org.junit.jupiter.api.Test;

/**
 * The timesheet of a signed-in user, made as the module makes it: it opens without a period (on
 * today) and shows a row for each day of the period loaded from its filter.
 */
class TimesheetViewTest {

   @Test
   void theSheetOpensOnTodayAndShowsTheDaysOfTheLoadedPeriod() throws Exception {
      TestServer.runAs( 7372, "tom", application -> {
         TimesheetView view = new TimesheetView( application,
            new TimesheetModelImpl( application, (TTConfigAdapter) application.getComponentOfType( TTConfigAdapter.class ) ) );
         assertEquals( 1, view.getAll( View.LABEL, "SHEET" ).size() );

         view.getDocument().setValue( "Start", new Value( new DateTime( 2026, Calendar.JANUARY, 5 ) ) );
         view.getDocument().setValue( "End", new Value( new DateTime( 2026, Calendar.JANUARY, 9 ) ) );
         application.performViewAction( view, "reload" );
         assertEquals( 1 + 5, view.getAll( View.LABEL, "SHEET" ).size() );
      } );
   }

}
