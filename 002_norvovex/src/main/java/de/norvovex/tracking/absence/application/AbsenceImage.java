/*
 * Renders a Gantt image of absences from a list of AbsenceGanttRow objects supplied by the caller.
 * addRows puts each row into the chart, and reload refreshes each row's data in place.
 */
package de.norvovex.tracking.absence.application;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.util.BaseIOException;

import de.norvovex.gantt.dialog.GanttDialogModel;
import de.norvovex.gantt.dialog.impl.AbstractGanttImage;
import de.norvovex.projectile.Projectile;

import java.util.Iterator;
import java.util.List;

/**
 * Image of the current absences.  
 */
public class AbsenceImage extends AbstractGanttImage {

    
    /**
     * A raw list: every element must be an AbsenceGanttRow, or the casts in reload and addRows
     * throw ClassCastException.
     */
    private List rows;
    

    
    public AbsenceImage(
            Projectile projectile,
            Application application,
            GanttDialogModel ganttDialogModel,
            List rows )
            throws BaseIOException {
        
        // The application's local time is passed to the superclass along with the model.
        super(
            projectile,
            application,
            ganttDialogModel,
            application.getLocalTime() );               
        
        this.rows = rows;
    }
    
    
    /**
     * Refreshes the existing row objects without adding them to the chart again; addRows does
     * that.
     */
    @Override
    public void reload() {
        
        for( Iterator i = rows.iterator(); i.hasNext(); ) {
            AbsenceGanttRow row = (AbsenceGanttRow)i.next();
            row.reload();
        }

    }
    
 
    
    @Override
    protected String getFileNamePrefix() {
        return "absences";
    }    
   
	
    
    @Override
    protected void addRows() {
        for( Iterator i = rows.iterator(); i.hasNext(); ) {
            AbsenceGanttRow row = (AbsenceGanttRow)i.next();
            getGanttChart().add( row );
        }
    }
	

	
}
