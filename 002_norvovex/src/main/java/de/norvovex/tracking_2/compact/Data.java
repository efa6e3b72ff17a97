/*
 * Caches per load what the compact grid needs: job periods grouped by job and day, job periods per
 * day, a day-to-entry-to-row map for empty cells, the row documents, and keys of billed trackings.
 * setPeriods fills both period maps from a TimeTrackerBase, and addEntryIndex records empty-cell
 * slots. removePeriod drops a period and rebuilds that day's entry map. setPeriods only appends,
 * so clear must run before it on each reload.
 */
package de.norvovex.tracking_2.compact;

import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.util.SimpleCompoundKey;

import de.norvovex.tracking_2.DependentTimePeriod;
import de.norvovex.tracking_2.TTType;
import de.norvovex.tracking_2.TimeTrackerBase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Data {

    /**
     * Keyed first by period name, which is the job id, then by day index.
     */
    private Map<String, Map<Integer, List<DependentTimePeriod>>> cache = new HashMap<String, Map<Integer, List<DependentTimePeriod>>>();
    /**
     * Holds only JOB periods for each day, in the order base returns them.
     */
    private Map<Integer, List<DependentTimePeriod>> dayCache = new HashMap<Integer, List<DependentTimePeriod>>();
    /**
     * Maps day to entry number to the row that owns that empty cell.
     */
    private Map<Integer, Map<Integer, Document>> entryIndexCache = new HashMap<Integer, Map<Integer, Document>>();
    private List<Document> rows = new ArrayList<Document>();
    private Set<SimpleCompoundKey> billedTimeTrackings = new HashSet<SimpleCompoundKey>();


    public void clear () {

        cache.clear();
        dayCache.clear();
        entryIndexCache.clear();
        rows.clear();
        billedTimeTrackings.clear();

    }


    /**
     * Walks every period of every day in base, using the same 0, true, true arguments as the rest
     * of the grid, and files each JOB period in both maps. Other period types are skipped.
     */
    public void setPeriods ( TimeTrackerBase base ) {

        for ( int i = 0; i < base.getDayCount(); i++ ) {

            int count = base.periodCount ( i, 0, true, true );

            for ( int j = 0; j < count; j++ ) {

                DependentTimePeriod p = base.getPeriod ( i, j, 0, true, true );

                if ( p.getType() == TTType.JOB ) {

                    String job = p.getName();
                    Map<Integer, List<DependentTimePeriod>> days = cache.get ( job );

                    if ( days == null ) {

                        days = new HashMap<Integer, List<DependentTimePeriod>>();
                        cache.put ( job, days );

                    }

                    List<DependentTimePeriod> per = days.get ( i );

                    if ( per == null ) {

                        per = new ArrayList<DependentTimePeriod>();
                        days.put ( i, per );

                    }

                    per.add ( p );

                    per = dayCache.get ( i );

                    if ( per == null ) {

                        per = new ArrayList<DependentTimePeriod>();
                        dayCache.put ( i, per );

                    }

                    per.add ( p );

                }

            }

        }

    }


    public Map<Integer, List<DependentTimePeriod>> getPeriods ( String job ) {

        return cache.get ( job );

    }


    public DependentTimePeriod getPeriod ( int day, int index ) {

        List<DependentTimePeriod> periods = dayCache.get ( day );

        // An unknown day or an index past the list gives null; getValue then falls back to the row
        // lookup.
        if ( periods != null && index < periods.size() ) {

            return periods.get ( index );

        } else {

            return null;

        }

    }


    public int getPeriodCount ( int day ) {

        List<DependentTimePeriod> periods = dayCache.get ( day );
        return periods != null ? periods.size() : 0;

    }


    public void removePeriod ( int day, int index ) {

        List<DependentTimePeriod> p = dayCache.get ( day );

        if ( p != null ) {

            p.remove ( index );

        }

        // The day's entry map is rebuilt from scratch after the removal.
        Map<Integer, Document> toCache = entryIndexCache.get ( day );

        if ( toCache == null ) {

            toCache = new HashMap<Integer, Document>();
            entryIndexCache.put ( day, toCache );

        } else {

            toCache.clear();

        }

        int c = getPeriodCount ( day );

        for ( Document row : rows ) {

            Value value = row.getValue ( "Day" + day );

            // Numbering starts at the new period count and goes, in row order, to each row whose
            // Day cell changed or is zero. Example: with 1 period left, a changed row A and a zero
            // row B, A gets entry 1 and B gets entry 2.
            if ( value.hasChanged() || value.doubleValue() == 0 ) {

                toCache.put ( c++, row );

            }

        }

    }


    public void setRows ( List<Document> rows ) {

        // Keeps the given list reference as the cached rows.
        this.rows = rows;

    }


    /**
     * Linear search by JobId that returns the first match, or null when none matches.
     */
    public Document getRow ( String job ) {

        for ( Document row : rows ) {

            if ( row.stringValue ( "JobId" ).equals ( job ) ) {

                return row;

            }

        }

        return null;

    }


    public Document getRow ( int d, int i ) {

        Map<Integer, Document> map = entryIndexCache.get ( d );

        if ( map != null ) {

            return map.get ( i );

        } else {

            return null;

        }

    }


    public int getRowCount () {

        return rows.size();

    }


    public Set<SimpleCompoundKey> getBilledTimeTrackings () {

        return billedTimeTrackings;

    }


    /**
     * A second call with the same day and entry number replaces the earlier row.
     */
    public void addEntryIndex ( Document row, int i, Integer c ) {

        Map<Integer, Document> map = entryIndexCache.get ( i );

        if ( map == null ) {

            map = new HashMap<Integer, Document>();
            entryIndexCache.put ( i, map );

        }

        map.put ( c, row );

    }


}
