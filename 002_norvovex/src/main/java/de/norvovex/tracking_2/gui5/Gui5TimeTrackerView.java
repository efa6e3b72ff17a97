package de.norvovex.tracking_2.gui5;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.gui5.Gui5Ref;
import com.cyteto.v20.locale.Loc;

import de.norvovex.projectile.TimeTracker;
import de.norvovex.tracking_2.DependentTimePeriod;
import de.norvovex.tracking_2.TimeTrackerBase;

/**
 * The time tracker view of the Gui5 GUI; its instances are the tracked employees.
 */
public class Gui5TimeTrackerView extends View {

    public static final Gui5Ref REF = new Gui5Ref( "TimeTracker" );

    private final TimeTrackerBase base;

    public Gui5TimeTrackerView( Application application, TimeTrackerBase base ) {
        super( application, REF.newInstance( base.getEmployee() ) );
        this.base = base;
        base.setTimeTrackerView( this );
        setCaption( Loc.name( "TimeTracker" ) );
    }

    public TimeTrackerBase getTimeTrackerBase() {
        return base;
    }

    /** Whether the period is billed (then it is not changed). */
    public static boolean getBilled( DependentTimePeriod period ) {
        return period.getBilled();
    }

    /** Whether the period is checked (then it is not changed). */
    public static boolean getChecked( TimeTracker config, DependentTimePeriod period ) {
        return period.getChecked();
    }

    /** Whether the period is marked to be billed. */
    public static boolean getToBeBilled( DependentTimePeriod period ) {
        return period.getToBeBilled();
    }

    /**
     * Stores the tracker's changes; with check only after the plausibility check allows it. What
     * the check or the save reports is shown on the view when showMessages. The working times of
     * the days are stored with the job periods either way.
     */
    public static boolean save( View view, TimeTrackerBase base, Application application, boolean check,
                                boolean showMessages, boolean workTimes ) {
        try {
            if( check && !base.plausibilityCheck() ) {
                if( showMessages ) {
                    view.showLog( base.getMessages() );
                }
                return false;
            }
            base.save( false );
            return true;
        }
        catch( Exception ex ) {
            if( showMessages ) {
                application.show( ex );
            }
            else {
                application.log( ex );
            }
            return false;
        }
    }
}
