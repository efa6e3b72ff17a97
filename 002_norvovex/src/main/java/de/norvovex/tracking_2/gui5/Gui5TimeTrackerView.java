package de.norvovex.tracking_2.gui5;

import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.gui5.Gui5Ref;

/**
 * The time tracker view of the Gui5 GUI; its instances are the tracked employees.
 */
public class Gui5TimeTrackerView extends View {

    public static final Gui5Ref REF = new Gui5Ref( "TimeTracker" );
}
