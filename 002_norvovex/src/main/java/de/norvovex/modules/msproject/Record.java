package de.norvovex.modules.msproject;

import com.cyteto.v20.document.Document;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.StringUtils;

import java.util.Hashtable;
import java.util.Vector;

/**
 *  Wraps a document retrieved by query into project record class.
 *
 */
public class Record implements MSProjectDefinitions {

    private String id;
    private String ressourceId;
    private byte type;
    private String name;
    private DateTime start;
    private DateTime end;
    private double work;
    private double trackedWork;
    private double remainingWork;
    private double duration;
    private double share;
    private String ressourceName;
    private String ressourceKey;
    private int level;
    private Vector predecessors;
    private Document originalDocument;
    private int currentRessource;

    private Double completion;
    private Double timeToCompletion;
    private Double updatedTimeToCompletion;
    private DateTime currentStart;
    private DateTime currentEnd;

    private String sortIndex;
    private String constraint;
    private String text1;

   /**
     *  Constructs a record.
     *
     *@param  originalDocument document the record was created from
     *@param  id              document id of record
     *@param  type            type of record (0 = project, 1 = job, 2 = milestone)
     *@param  name            name of the record
     *@param  start           start of the record
     *@param  end             end of the record
     *@param  work            overall work in hours
     *@param  duration        duration of the record
     *@param  ressourceName   name of the ressource
     *@param  ressourceKey    key of the ressource
     *@param  level           hierarchy level, equals number of parent records
     */
    public Record( Document originalDocument, String id, byte type, String name, DateTime start,
            DateTime end, double work, double trackedWork, double remainingWork,
            double duration, double share, String ressourceName,
            String ressourceKey,
            int level,
            Double completion,
            Double timeToCompletion,
            Double updatedTimeToCompletion,
            DateTime currentStart, DateTime currentEnd, String sortIndex,
            String constraint, String text1 ) {

        this.originalDocument = originalDocument;

        this.id = id;
        this.type = type;
        this.name = name;
        this.start = start;
        this.end = end;
        this.work = work;
        this.trackedWork = trackedWork;
        this.remainingWork = remainingWork;
        this.duration = duration;
        this.share = share;
        this.ressourceName = ressourceName;
        this.ressourceKey = ressourceKey;
        this.level = level;
        this.completion = completion;
        this.timeToCompletion = timeToCompletion;
        this.updatedTimeToCompletion = updatedTimeToCompletion;
        this.currentStart = currentStart;
        this.currentEnd = currentEnd;
        this.sortIndex = sortIndex;
        this.constraint = constraint;
        this.text1 = text1;

    }


    /*--- Getters ---*/
    public byte getType() {
        // 0 is a project, 1 a job and 2 a milestone; callers such as Records pass these raw byte
        // values.
        return type;
    }

    public boolean isProject() {
        return type == 0;
    }


    public boolean isJob() {
        return type == 1;
    }


    public boolean isMilestone() {
        return type == 2;
    }


    /**
     *  Gets the project id.
     *
     *@return    project id
     */
    public String getId() {
        return id;
    }


    /**
     *  Gets the ressourceId attribute of the Record object
     *
     *@return    The ressourceId value
     */
    public String getRessourceId() {
        return ressourceId;
    }


    /**
     *  Gets the task name.
     *
     *@return    task name
     */
    public String getName() {
        return name;
    }


    /**
     *  Gets the ressourceName attribute of the Record object
     *
     *@return    The ressourceName value
     */
    public String getRessourceName() {
        return ressourceName;
    }


    /**
     *  Gets the ressourceKey attribute of the Record object
     *
     *@return    The ressourceKey value
     */
    public String getRessourceKey() {
        return ressourceKey;
    }


    /**
     *  Gets the text1 attribute of the Record object
     *
     *@return    The text1 value
     */
    public String getText1() {
        return text1;
    }


    /**
     * Gets ressource names and shares of all records with the same id and type.
     * Used to export the task with complete ressource info.
     *
     * @param   cache       cache for repeated access
     * @return              vector of strings in form "ressource name[share%]"
     */
    public Vector getTotalRessourceNames( Hashtable cache,
            Records records, MSProject msProject ) {
        // The result is cached under the id alone, not id and type, so a project and a job sharing
        // an id also share this cached vector; the cache must be cleared whenever records change.
        if ( cache.get( id + "_TotalRessourceNames" ) == null ) {
            Constants constants = msProject.getConstants();
            // The separator replaces every "." in the share text, so a share of 50.0 becomes "[50"
            // + separator + "0%]"; the name itself is appended afterwards and is not touched.
            String separator = constants.get( "." ).trim();
            Vector totalRessourceNames = new Vector();
            // The sub-records include this record itself, because getById matches on the same id
            // and type.
            Vector subRecords = records.getById( getType(), getId() );
            for ( int i = 0; i < subRecords.size(); i++ ) {
                Record subRecord = (Record) subRecords.get( i );
                // Sub-records whose ressource name is null or blank are skipped, so the vector can
                // be empty but is never null.
                if ( subRecord.getRessourceName() != null && subRecord.getRessourceName().trim().length() > 0 ) {
                    String ressourceEntry = "[" + subRecord.getShare() + "%]";
                    ressourceEntry = StringUtils.replace( ressourceEntry, ".", separator );
                    totalRessourceNames.add( subRecord.getRessourceName() + ressourceEntry );
                }
            }
            // The cached vector is the same instance returned to every caller, so changes made by
            // a caller show up in later calls.
            cache.put( id + "_TotalRessourceNames", totalRessourceNames );
            return totalRessourceNames;
        } else {
            return (Vector) cache.get( id + "_TotalRessourceNames" );
        }
    }


    /**
     *  Gets the project start.
     *
     *@return    project start
     */
    public DateTime getStart() {
        return start;
    }


    /**
     * Gets the overall start of the task which equals the smallest start among all 
     * linked ressource-subtasks. Used to export the task itself with complete time range.
     *
     * @return    task start (earliest start among subtasks)
     */
    public DateTime getTotalStart( Hashtable cache, Records records ) {
        // A cached value is only found when it is non-null; a null start is recomputed on every
        // call.
        if ( cache.get( id + "_TotalStart" ) == null ) {
            // The scan starts from this record's own start, so this record's start is included
            // even when no other record matches; sub-record starts must be non-null or compare
            // fails.
            DateTime totalStart = getStart();
            Vector subRecords = records.getById( getType(), getId() );
            for ( int i = 0; i < subRecords.size(); i++ ) {
                Record subRecord = (Record) subRecords.get( i );
                // A start that only ties the current minimum does not replace it, so the earliest
                // record found first wins.
                if ( subRecord.getStart().compare( totalStart ) < 0 ) {
                    totalStart = subRecord.getStart();
                }
            }
            cache.put( id + "_TotalStart", totalStart );
            return totalStart;
        } else {
            return (DateTime) cache.get( id + "_TotalStart" );
        }

    }


    /**
     *  Gets the project end.
     *
     *@return    project end
     */
    public DateTime getEnd() {
        return end;
    }


    /**
     * Gets the overall end of the task which equals the largest end among all
     * linked ressource-subtasks. Used to export the task itself with complete time range.
     *
     * @return    task end (latest end among subtasks)
     */
    public DateTime getTotalEnd( Hashtable cache, Records records ) {
        if ( cache.get( id + "_TotalEnd" ) == null ) {
            // This mirrors getTotalStart with the latest end; ends must be non-null, and on a tie
            // the earlier record's end is kept.
            DateTime totalEnd = getEnd();
            Vector subRecords = records.getById( getType(), getId() );
            for ( int i = 0; i < subRecords.size(); i++ ) {
                Record subRecord = (Record) subRecords.get( i );
                if ( subRecord.getEnd().compare( totalEnd ) > 0 ) {
                    totalEnd = subRecord.getEnd();
                }
            }
            cache.put( id + "_TotalEnd", totalEnd );
            return totalEnd;
        } else {
            return (DateTime) cache.get( id + "_TotalEnd" );
        }
    }


    /**
     *  Gets the work.
     *
     *@return    work
     */
    public double getWork() {
        return work;
    }


    /**
     * Gets the work of the whole task including subtasks.
     *
     * @param   cache  cache for storing results
     * @param   records records database
     * @return  work value including work on all subtasks
     */
    public double getTotalWork( Hashtable cache, Records records ) {
        if ( cache.get( id + "_TotalWork" ) == null ) {
            // Summing starts at zero rather than at this record's work, because this record is
            // itself among the matching sub-records and would otherwise be counted twice.
            double totalWork = 0;
            Vector subRecords = records.getById( getType(), getId() );
            for ( int i = 0; i < subRecords.size(); i++ ) {
                Record subRecord = (Record) subRecords.get( i );
                totalWork += subRecord.getWork();
            }
            // The sum is stored boxed because the cache holds objects; the same id-only key rule
            // as the other totals applies.
            cache.put( id + "_TotalWork", new Double( totalWork ) );
            return totalWork;
        } else {
            return ( (Double) cache.get( id + "_TotalWork" ) ).doubleValue();
        }
    }

    /**
     *  Gets the remainingWork attribute of the Record object
     *
     *@return    The remainingWork value
     */
    public double getRemainingWork() {
        return remainingWork;
    }


   /**
     * Gets the remainingWork of the whole task including subtasks.
     *
     * @param   cache  cache for storing results
     * @param   records records database
     * @return  work value of remaining work on all subtasks
     */
    public double getTotalRemainingWork( Hashtable cache, Records records ) {
        if ( cache.get( id + "_TotalRemainingWork" ) == null ) {
            // Same summation and caching pattern as getTotalWork, applied to remaining work.
            double totalRemainingWork = 0;
            Vector subRecords = records.getById( getType(), getId() );
            for ( int i = 0; i < subRecords.size(); i++ ) {
                Record subRecord = (Record) subRecords.get( i );
                totalRemainingWork += subRecord.getRemainingWork();
            }
            cache.put( id + "_TotalRemainingWork", new Double( totalRemainingWork ) );
            return totalRemainingWork;
        } else {
            return ( (Double) cache.get( id + "_TotalRemainingWork" ) ).doubleValue();
        }
    }



    /**
     *  Gets the trackedWork attribute of the Record object
     *
     *@return    The trackedWork value
     */
    public double getTrackedWork() {
        return trackedWork;
    }


   /**
     * Gets the trackedWork of the whole task including subtasks.
     *
     * @param   cache  cache for storing results
     * @param   records records database
     * @return  work value of tracked work on all subtasks
     */
    public double getTotalTrackedWork( Hashtable cache, Records records ) {
        if ( cache.get( id + "_TotalTrackedWork" ) == null ) {
            // Same summation and caching pattern as getTotalWork, applied to tracked work.
            double totalTrackedWork = 0;
            Vector subRecords = records.getById( getType(), getId() );
            for ( int i = 0; i < subRecords.size(); i++ ) {
                Record subRecord = (Record) subRecords.get( i );
                totalTrackedWork += subRecord.getTrackedWork();
            }
            cache.put( id + "_TotalTrackedWork", new Double( totalTrackedWork ) );
            return totalTrackedWork;
        } else {
            return ( (Double) cache.get( id + "_TotalTrackedWork" ) ).doubleValue();
        }
    }


    /**
     *  Gets the duration.
     *
     *@return    duration
     */
    public double getDuration() {
        return duration;
    }


    /**
     *  Gets the share.
     *
     *@return    share in percent
     */
    public double getShare() {
        return share;
    }


    /**
     *  Gets the plan completion in percent.
     *
     *@return    work completion in percent
     */
    public Double getCompletion() {
        return completion;
    }


    /**
     *  Gets the plan time to completion in hours.
     *
     *@return    time to completion in hours.
     */
    public Double getTimeToCompletion() {
        return timeToCompletion;
    }


    /**
     *  Gets the updatedTimeToCompletion attribute of the Record object
     *
     *@return    The updatedTimeToCompletion value
     */
    public Double getUpdatedTimeToCompletion() {
        return updatedTimeToCompletion;
    }


    /**
     *  Gets the currentStart attribute of the Record object
     *
     *@return    The currentStart value
     */
    public DateTime getCurrentStart() {
        return currentStart;
    }


    /**
     *  Gets the currentEnd attribute of the Record object
     *
     *@return    The currentEnd value
     */
    public DateTime getCurrentEnd() {
        return currentEnd;
    }


    /**
     *  Gets the hierarchy level (current number of parent tasks).
     *
     *@return    level of task
     */
    public int getLevel() {
        return level;
    }


    /**
     *  Gets the sortIndex attribute of the Record object
     *
     *@return    The sortIndex value
     */
    public String getSortIndex() {
        return sortIndex;
    }


    /**
     *  Gets the constraint attribute of the Record object
     *
     *@return    The constraint value
     */
    public String getConstraint() {
        return constraint;
    }


    /**
     *  Gets the predecessors.
     *
     *@return    Vector of predecessors
     */
    public Vector getPredecessors() {
        // Null until setPredecessors is called, and stays null when no predecessor was found.
        return predecessors;
    }
    /**
     *  Gets the original document.
     *
     *@return    original document
     */
    public Document getOriginalDocument() {
        return originalDocument;
    }


    /**
     *  Gets the info of this record as a String.
     *
     *@return    info as String
     */
    @Override
    public String toString() {
        // The ressource id is never set by the constructor, so it prints null until setRessourceId
        // has been called.
        return getId() + " (" + getRessourceId() + ") " + getName()
                + " s=" + getStart() + " e=" + getEnd() + " w=" + getWork()
                + " rw=" + getRemainingWork() + "h l=" + getLevel();
    }


    /*--- Setters ---*/
    public void setId( String id ) {
        this.id = id;
    }


    /**
     *  Sets the task name
     *
     *@param  name  The new name value
     */
    public void setName( String name ) {
        this.name = name;
    }


    /**
     *  Sets the ressourceName attribute of the Record object.
     *
     *@param  ressourceName  The new ressourceName value
     */
    public void setRessourceName( String ressourceName ) {
        this.ressourceName = ressourceName;
    }


    /**
     *  Sets the ressourceId attribute of the Record object
     *
     *@param  ressourceId  The new ressourceId value
     */
    public void setRessourceId( String ressourceId ) {
        this.ressourceId = ressourceId;
    }


    /**
     *  Sets the record level as number of parents.
     *
     *@param  level  task level
     */
    public void setLevel( int level ) {
        this.level = level;
    }


    /**
     *  Sets the plan duration in hours.
     *
     *@param  duration  duration in hours
     */
    public void setDuration( double duration ) {
        this.duration = duration;
    }


    /**
     *  Sets the share attribute of the Record object
     *
     *@param  share  The new share value
     */
    public void setShare( double share ) {
        this.share = share;
    }


    /**
     *  Sets the predecessors vector of a task.
     *
     *@param  predecessors  The new predecessors value
     */
    public void setPredecessors( Vector predecessors ) {
        this.predecessors = predecessors;
    }


    /**
     *  Gets the original id of the task.
     *
     *@return    The originalId
     */
    public String getOriginalId() {
        // The original id is read from the document field named after the document type; any other
        // type gives null, and a null original document throws.
        if ( originalDocument.getType().equals( "Project" ) ) {
            return originalDocument.stringValue( "Project" );
        } else if ( originalDocument.getType().equals( "Job" ) ) {
            return originalDocument.stringValue( "Job" );
        } else if ( originalDocument.getType().equals( "Milestone" ) ) {
            return originalDocument.stringValue( "Milestone" );
        } else {
            return null;
        }
    }


    /**
     *  Sets the constraint attribute of the Record object
     *
     *@param  constraint  The new constraint value
     */
    public void setConstraint( String constraint ) {
        this.constraint = constraint;
    }


    /**
     *  Sets the sortIndex attribute of the Record object
     *
     *@param  sortIndex  The new sortIndex value
     */
    public void setSortIndex( String sortIndex ) {
        this.sortIndex = sortIndex;
    }


    /**
     *  Sets the text1 attribute of the Record object
     *
     *@param  text1  The new text1 value
     */
    public void setText1( String text1 ) {
        this.text1 = text1;
    }

}
