package de.norvovex.pmkernel.consolidation.timeTrackingTotals;

import com.cyteto.v20.consolidator.Run;
import com.cyteto.v20.consolidator.base.AbstractConsolidator;
import com.cyteto.v20.consolidator.base.AbstractResult;
import com.cyteto.v20.consolidator.base.SimpleRun;
import com.cyteto.v20.datastore.Datastore;

import de.norvovex.pmkernel.DocumentType;

import java.util.Date;

/**
 * I total the tracked time (time bits) per job; the subrange totals count the time bits from
 * start to end only.
 */
public class ConsolidatorTTT extends AbstractConsolidator {


    private Run run;

    private Date start;

    private Date end;


    /**
     * A null start or end leaves the subrange open on that side.
     */
    public ConsolidatorTTT( Datastore datastore,
                            Date start,
                            Date end ) {
        this.start = start;
        this.end = end;
        // The run iterates over time bit documents, and each one is handed to ResultTTT.iterate.
        run = new SimpleRun( datastore,
                             DocumentType.TIME_BIT,
                             null );
    }


    public String getKey() {
        // Different subranges must not share a result, so the key carries start and end in
        // milliseconds. An open side leaves its part empty; with both sides open, the key is
        // "TimeTrackingTotals::".
        return "TimeTrackingTotals:" + ( start == null ? "" : String.valueOf( start.getTime() ) )
            + ":" + ( end == null ? "" : String.valueOf( end.getTime() ) );
    }


    public Run getRun() {
        return run;
    }


    protected AbstractResult createResult() {
        // Each result gets the same subrange that went into the key.
        return new ResultTTT( start,
                              end );
    }

}
