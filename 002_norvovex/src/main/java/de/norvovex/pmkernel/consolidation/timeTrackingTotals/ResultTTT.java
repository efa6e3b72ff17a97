/*
 * Each call to iterate adds one time-bit document to a three-slot array of sums kept per job key
 * in totals. The job link is resolved to its first key, and that key is used both to store the
 * sums and to read them back in the getters. The getters give 0.0 for a job that had no time bits.
 * finish does nothing, so the sums can be read as soon as the documents have been added.
 */
package de.norvovex.pmkernel.consolidation.timeTrackingTotals;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.consolidator.base.AbstractResult;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.link.Links;
import com.cyteto.v20.util.DateTime;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Tracked time ("Time"), assessable time ("AssessableTime") and the tracked time of the subrange
 * per job key.
 */
public class ResultTTT extends AbstractResult {


    private Date start;

    private Date end;

    /**
     * Slot 0 holds all Time, slot 1 all AssessableTime, and slot 2 the Time whose Date falls
     * within start..end.
     */
    private Map<String, double[]> totals = new HashMap<String, double[]>();


    public ResultTTT( Date start,
                      Date end ) {
        this.start = start;
        this.end = end;
    }


    public boolean iterate( Document doc,
                            boolean useAccessControl ) {

        DocumentLink jobLink = doc.documentLinkValue( "Job" );

        // Time bits without a job count for no job.
        if ( jobLink != null ) {
            Application app = doc.getApplication();
            String jobId;
            try {
                jobId = Links.getFirstKey( app,
                                           jobLink );
            }
            catch ( DataNotFoundException ex ) {
                app.log( ex );
                // A job key that cannot be found is logged, and that document is left out of all
                // three sums.
                return true;
            }

            double[] sums = totals.get( jobId );
            if ( sums == null ) {
                sums = new double[ 3 ];
                totals.put( jobId,
                            sums );
            }
            double time = doc.doubleValue( "Time" );
            sums[ 0 ] += time;
            sums[ 1 ] += doc.doubleValue( "AssessableTime" );

            DateTime dateTime = doc.dateValue( "Date" );
            Date date = dateTime == null ? null : dateTime.getTime();
            // A null bound leaves that side open. The comparison includes the time of day, so with
            // end at Mar 31 00:00 a bit dated Mar 31 10:00 is left out. A bit with no Date counts
            // only in slots 0 and 1.
            if ( date != null
                 && ( start == null || !date.before( start ) )
                 && ( end == null || !date.after( end ) ) ) {
                sums[ 2 ] += time;
            }
        }

        return true;

    }


    public void finish() {
    }


    public double getTime( String jobId ) {
        double[] sums = totals.get( jobId );
        return sums == null ? 0.0 : sums[ 0 ];
    }


    public double getAssessableTime( String jobId ) {
        double[] sums = totals.get( jobId );
        return sums == null ? 0.0 : sums[ 1 ];
    }


    /**
     * Tracked time of the job from start to end (both included).
     */
    public double getTimeSubrange( String jobId ) {
        double[] sums = totals.get( jobId );
        return sums == null ? 0.0 : sums[ 2 ];
    }


    public String toString() {
        // Only the job keys are shown, not their sums.
        return totals.keySet().toString();
    }

}
