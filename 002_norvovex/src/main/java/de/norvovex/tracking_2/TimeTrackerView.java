package de.norvovex.tracking_2;

import com.cyteto.v20.gui.View;

/**
 * The time tracker view of the servlet GUI.
 */
public class TimeTrackerView extends View {
}
