package de.norvovex.gantt.chart;

import com.cyteto.v20.util.DateTime;

import de.norvovex.pmkernel.Job;
import de.norvovex.projectile.Projectile;

import java.awt.Color;
import java.awt.Paint;

/**
 * Job time line whose background color is determined by the job.
 */
public class JobTimeLine extends ProcessTimeLine {
    
    private Job job;
    
    /**
     * Constructor
     * 
     * @param projectile
     * @param cache
     * @param job
     * @param key the row key to identify this line
     * @param line the row's index
     * @param start the start date/time
     * @param end the end date/time
     * @param color the color
     * @param style the line style
     * @param paint the Paint object to be uses as the timeline background color
     * @param displayStart the date/time to display the chart's start date
     * @param displayEnd the date/time to display the chart's end date
     * @param clickableEntry Entity object behind this timeline
     */
    public JobTimeLine(
            Projectile projectile, 
            GanttCache cache, 
            Job job, 
            String key, 
            int line, 
            DateTime start, DateTime end, 
            Color color, int style, Paint paint,
            DateTime displayStart, DateTime displayEnd,
            Object clickableEntry ) {
        
        // The process is passed as null because the background color comes from the job instead of
        // a process.
        super( projectile, cache, null, key, line, start, end, color, style, paint, displayStart, displayEnd, clickableEntry );
        this.job = job;
    }
    
    @Override
    public Color getBgColor( DateTime date ) {
        return getJobColor( projectile, job, date );
    }
    
}
