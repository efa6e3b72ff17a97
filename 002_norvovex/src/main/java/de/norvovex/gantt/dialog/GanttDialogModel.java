/*
 * Extends GanttConfiguration with the settings of the Gantt dialog: displayed period, image width
 * and line height, interactive handles and an enlarge factor, plus default constants that
 * implementations fall back on. It also keeps a set of rows marked as changed, exposes an employee
 * and earliest start and latest end dates, and offers save, which may fail with BaseException.
 */
package de.norvovex.gantt.dialog;

import com.cyteto.v20.util.BaseException;

import de.norvovex.gantt.GanttConfiguration;
import de.norvovex.gantt.GanttRow;
import de.norvovex.pmkernel.Employee;

import java.util.Date;
import java.util.Set;

/**
 * Model of the Gantt chart dialog (top of dialog)
 */
public interface GanttDialogModel extends GanttConfiguration {

    boolean DEFAULT_SHOW_INTERACTIVE_HANDLES = false;

    int DEFAULT_WIDTH = 800;

    int DEFAULT_LINE_HEIGHT = 12;

    double DEFAULT_ENLARGE = 1.2;


    /**
     * Whether the image is displayed with interactive handles
     */
    boolean getShowInteractiveHandles ();


    /**
     * @see #getShowInteractiveHandles()
     */
    void setShowInteractiveHandles (
        boolean showInteractiveHandles
    );

    /**
     * Start of the displayed period
     */
    Date getStart ();


    void setStart (
        Date date
    );


    Date getEnd ();


    void setEnd (
        Date date
    );


    int getWidth ();


    void setWidth (
        int width
    );


    int getLineHeight ();


    void setLineHeight (
        int lineHeight
    );


    void commitViewData ();


    double getEnlarge ();


    Date getMaxEnd ();


    Date getMinStart ();


    /**
     * Records a row so that it appears in getChangedRows.
     */
    void markChanged (
        GanttRow ganttRow
    );


    Set<GanttRow> getChangedRows ();


    Employee getEmployee ();


    void save () throws BaseException;


}
