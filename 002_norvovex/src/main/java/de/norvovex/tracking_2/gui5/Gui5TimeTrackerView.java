package de.norvovex.tracking_2.gui5;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.gui5.Gui5Ref;
import com.cyteto.v20.locale.Loc;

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
}
