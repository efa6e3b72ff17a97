/*
 * Opens the time tracker for the current user. If the GUI history already holds a TimeTrackerView,
 * that view is shown again. Otherwise the period code is turned into a TimePeriod, a
 * TimeTrackerBase is built over its start and end dates, and a new view is shown. Errors while
 * building are shown to the user instead of being thrown.
 */
package de.norvovex.intro.actions;

import com.cyteto.v20.application.Action;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.cgi.ServletApplication;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.DateUtils;
import com.cyteto.v20.util.TimePeriod;

import de.norvovex.projectile.Projectile;
import de.norvovex.tracking_2.TimeTrackerBase;
import de.norvovex.tracking_2.TimeTrackerView;
import de.norvovex.tracking_2.config.TTConfigAdapter;

public class TimeTracker extends Action {

    /**
     * Passed to DateUtils.createPeriod, which decides which time span the code stands for.
     */
    private byte period;

    /**
     * Objekt wird gebaut!
     */
    public TimeTracker( byte period ) {
        super( null, null, null, true, true, null, null, null, null, null, null, ( byte ) 5 );
        this.period = period;
    }


    /**
     * @see com.cyteto.v20.application.Action#perform(com.cyteto.v20.application.Application)
     */
    public void perform( Application application ) throws Exception {
        perform( application, null );
    }


    /**
     * @see com.cyteto.v20.application.Action#perform(com.cyteto.v20.application.Application, java.lang.Object)
     * @param application
     * @param context
     * @throws Exception
     */
    public void perform( Application application, Object context ) throws Exception {

        // Casts the application to ServletApplication. This cast sits outside the try, so any
        // other Application type throws ClassCastException to the caller.
        View existing = ( ( ServletApplication ) application ).getGuiHistoryManager().getView( TimeTrackerView.class );

        // When a view is reused, this action's period is ignored and the existing view keeps its
        // own range.
        if ( existing != null ) {
            application.show( existing );
            return;
        }

        try {
            Projectile projectile = application.getComponentOfType( Projectile.class );
            Document employee = projectile.getUser();
            TimePeriod timePeriod = DateUtils.createPeriod( period );

            // The user's document and Projectile go into the base together with the
            // TTConfigAdapter component. The period bounds are wrapped as DateTime values.
            TimeTrackerBase timeTrackerBase = new TimeTrackerBase( application,
                employee, new DateTime( timePeriod.getStart() ), new DateTime( timePeriod.getEnd() ),
                true, application.getComponentOfType( TTConfigAdapter.class ), projectile );

            TimeTrackerView timeTrackerView = new TimeTrackerView( timeTrackerBase, projectile.occupationChartInTimeTracker() );
            application.show( timeTrackerView );
        } catch ( Exception ex ) {
            // Any failure in building the base or view is displayed through application.show, and
            // perform returns normally.
            application.show( ex );
        }
    }
}
