/*
 * Keeps one editable row per entity listed by the config, pairing that entity's most recent stored
 * progress estimation with a new entry (date, state as a 0..1 fraction, time to completion) that
 * the caller edits by row index. reload builds the rows from the datastore. The index-based
 * setters clamp the input, and each row records which of its two values was edited last. confirm,
 * unless the config treats the two values as independent, fills the missing or stale value from
 * the other. save then writes each filled entry and deletes flagged last estimations. The intended
 * order is reload, edits, confirm, save, because confirm relies on the change marks that it and
 * setUnchanged clear.
 */
package de.norvovex.tracking.progress.base;

import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.util.MathUtils;

import de.norvovex.consolidator.LastEstimation;
import de.norvovex.pmkernel.Entity;
import de.norvovex.pmkernel.EntityList;
import de.norvovex.pmkernel.EntityType;
import de.norvovex.pmkernel.Job;
import de.norvovex.pmkernel.Process;
import de.norvovex.pmkernel.Progress;
import de.norvovex.pmkernel.cache.TimeTrackingCache;
import de.norvovex.pmkernel.info.ProgressImpl;
import de.norvovex.pmkernel.util.JobUtils;
import de.norvovex.tracking.progress.ProgressTrackerConfig;
import de.norvovex.tracking.progress.ProgressTrackerModel;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * A progress tracker model backed up by the database.
 */
public class ProgressTrackerModelImpl implements ProgressTrackerModel {
    
    
    /**
     * Row objects in the order the config returned its entities; every index-based accessor reads
     * this list, so an index outside 0..size()-1 throws from List.get.
     */
    private List rows = new ArrayList();
    /**
     * Supplies the entities, their entity type and the independent-values flag that decides how
     * process progress is read, derived and saved.
     */
    private ProgressTrackerConfig config;
    
    
    
    /**
     * Constructor with given config.
     */
    public ProgressTrackerModelImpl( ProgressTrackerConfig config ) {
        
        this.config = config;
        Date today = new Date();
                        
        // Rows are built at once, so a new model already reflects the datastore and size() equals
        // the number of configured entities.
        this.reload();
        
    } // ProgressTrackerModelImpl()
        
        
        
    public int size() {
        
        return rows.size();
        
    } // size()
    
    
    
    public EntityType getEntityType() {
        
        return config.getEntityType();
        
    } // getEntityType()
    
    
    
    public Entity getEntity( int index ) {
        
        return get( index ).getEntity();
        
    } // getEntity()
    

        
    public Date getLastEstimationDate( int index ) {
        
        return get( index ).getLastEstimationDate();
        
    } // getLastEstimationDate()
        
        
        
    public Double getLastState( int index ) {
        
        return get( index ).getLastState();
        
    } // getLastState()
        
        
        
    public Double getLastTimeToCompletion( int index ) {
        
        return get( index ).getLastTimeToCompletion();
        
    } // getLastTimeToCompletion()
    
    
    
    public boolean getRemove( int index ) {
        
        return get( index ).getRemove();
        
    } // getRemove()
    
    
    
    /**
     * A flagged row deletes its last estimation on the next save; the flag lives only as long as
     * the row, so reload drops it.
     */
    public void setRemove( int index, boolean remove ) {
                
        get( index ).setRemove( remove );
        
    } // setRemove()
    
    
    
    public Date getDate( int index ) {
        
        return get( index ).getDate();
        
    } // getDate()
    
    
    
    /**
     * A null date makes both confirm and save skip this row.
     */
    public void setDate( int index, Date date ) {
        
        get( index ).setDate( date );
        
    } // setDate()
        
        
    
    public Double getState( int index ) {
        
        return get( index ).getState();
        
    } // getState()
    
    
    
    public void setState( int index, Double state ) {

        // A state above 1.0 (e.g. 1.2) is capped to 1.0 before it reaches the row; null and values
        // at or below 1.0 pass through as given.
        if ( state != null && state > 1.0 ) {
            state = new Double(1);
        }
        
        get( index ).setState( state );
        
    } // setState()
    
    
    
    public Double getTimeToCompletion( int index ) {
        
        return get( index ).getTimeToCompletion();
        
    } // getTimeToCompletion()
    
    
    
    public void setTimeToCompletion( int index, Double timeToCompletion ) {
        
        // Negative remaining times become 0, e.g. -2.5 is stored as 0.0; null passes through and
        // clears the value.
        if ( timeToCompletion != null && timeToCompletion < 0.0 ) {
            timeToCompletion = new Double(0);
        }
        
        get( index ).setTimeToCompletion( timeToCompletion );
        
    } // setTimeToCompletion()
        
        
        
    /**
     * The cast is needed because the list is raw; reload only ever adds Row instances to it.
     */
    private Row get( int index ) {
        
        return (Row)rows.get( index );
        
    } // get()
    
    
    
    public void reload() {
        
        // Clearing the list discards any unsaved edits, change marks and remove flags.
        rows.clear();
        // The current time is the reference date for each entity's findLastEstimation lookup
        // below.
        Date today = new Date();

        List entities = config.getEntities();
        for ( Iterator entityIterator = entities.iterator(); entityIterator.hasNext(); ) {

            Entity entity = (Entity)entityIterator.next();

            LastEstimation lastEstimation = null;
            
            // Every entity that is not a job is cast to Process, so the config must list only jobs
            // and processes.
            if ( entity.getEntityType() == EntityType.JOB ) {

                Job job = (Job)entity;
                lastEstimation = job.findLastEstimation( today, TimeTrackingCache.NO_CACHE );

            } else {

                Process process = (Process)entity;
                lastEstimation = process.findLastEstimation( today, TimeTrackingCache.NO_CACHE );

            }

            Date lastEstimationDate = null;
            Double lastState = null;
            Double lastTimeToCompletion = null;
            
            // Without any estimation the row keeps null last values and a null last estimation
            // date, which also makes Row.remove do nothing for it.
            if ( lastEstimation != null ) {

                lastEstimationDate = lastEstimation.getDate();
                
                Date lastEstimationDateInclusive = new Date( lastEstimationDate.getTime() );
                // Date.setDate rolls over month ends, so an estimation on 31 January gives 1
                // February; this day-later date is the reference for the process and child-job
                // lookups below.
                lastEstimationDateInclusive.setDate( lastEstimationDateInclusive.getDate() + 1 );
                
                if ( entity.getEntityType() == EntityType.JOB ) {

                    if ( lastEstimation.hasState() ) {
                        // Estimations store the state in percent, so 75 becomes 0.75, the fraction
                        // the model works with.
                        lastState = new Double( lastEstimation.getState() / 100.0 ); // Has Percent
                    }

                    if ( lastEstimation.hasTimeToCompletion() ) {
                        lastTimeToCompletion = new Double( lastEstimation.getTimeToCompletion() );
                    }
                    
                } else {

                    Process processEntity = (Process)entity;
                    
                    // If the Process has at most a single Job as child, we can
                    // just take the data of the newest estimation from the Process
                    // without calculating it from the Jobs.
                    if ( processEntity.getJobs().size() > 1 ) {

                        // I.c.: Process has several Jobs (children)
                        // Primary note: When process progress is loaded from estimations of the jobs (= independantStateAndTimeToCompletion == true),
                        // we can only use the data without recalculating progress when all jobs have the same estimation values
                        // for date and state, because state and time-to-completion
                        // are not unambiguously linearely dependant on each other.
                        if ( ! config.getIndependentStateAndTimeToCompletion() ) {
                            
                            // In the dependent mode the process's state and time to completion
                            // come from its computed progress at the day-later date, not from the
                            // single process estimation.
                            Progress progress = processEntity.findProgress( lastEstimationDateInclusive, TimeTrackingCache.NO_CACHE );
                            lastState = progress.getState();
                            lastTimeToCompletion = progress.getTimeToCompletion();
                            
                            // A closed process whose computed state is exactly 0 is shown as
                            // complete (1.0).
                            if ( lastEstimation != null && lastState != null && lastState == 0 && processEntity.getIsClosed() ) {
                                lastState = 1.0;
                            }
                            
                        } else {

                            // Use last state and time-to-completion estimations of jobs
                            // to create process estimation.
                            
                            EntityList jobsList = processEntity.getJobs();

                            Progress progress = null;
                            Double tempState = null;
                            Double tempRest = null;
                            boolean calculateProgress = false;
                            // Each child job contributes only if its own last estimation, looked
                            // up at the day-later date, has exactly the process's estimation date;
                            // all contributing states must agree, while their remaining times are
                            // added up.
                            for ( int i = 0; i < jobsList.size(); i++ ) {
                                
                                Job job = (Job)jobsList.getEntity( i );
                                LastEstimation lastEstimationTT = job.findLastEstimation( lastEstimationDateInclusive, TimeTrackingCache.NO_CACHE );

                                if ( lastEstimationTT == null ) {
                                    // A job with no estimation at all rules out the shortcut, so
                                    // the process progress is computed instead.
                                    calculateProgress = true;
                                } else {
                                    // Only a job estimation dated exactly on the process's last
                                    // estimation date counts; any other date forces the process
                                    // progress to be recalculated.
                                    if ( lastEstimationTT.getDate().equals( lastEstimationDate ) ) {
                                        
                                        if ( lastEstimationTT.hasState() ) {
                                            double state = lastEstimationTT.getState() / 100.0; // Has Percent
                                            if ( tempState == null ) {
                                                tempState = new Double( state );
                                            } else {
                                                // The Double is unboxed, so values are compared, not
                                                // references; jobs at 40% and 50% give 0.4 versus
                                                // 0.5 and force recalculation.
                                                if ( tempState != state ) {
                                                    calculateProgress = true;
                                                    continue;
                                                } 
                                            }
                                        } else {
                                            // Once one job had a state, a later job without state
                                            // breaks the agreement; a job without state that comes
                                            // before any state does not.
                                            if ( tempState != null ) {
                                                calculateProgress = true;
                                                continue;
                                            }
                                        }

                                        if ( lastEstimationTT.hasTimeToCompletion() ) {
                                            double rest = lastEstimationTT.getTimeToCompletion();
                                            if ( tempRest == null ) {
                                                tempRest = new Double( rest );
                                            } else {
                                                // Only jobs that passed the state check reach this
                                                // sum; a job without a time to completion adds
                                                // nothing.
                                                tempRest = new Double( tempRest + rest );
                                            }
                                        }
                                        
                                    } else {
                                        // I.c.: last estimation of a child-job not at the same date as the last estimation of the process
                                        calculateProgress = true;
                                    }
                                }
                                
                            }
                            
                            // Example: two jobs both at 40% on the process's date with 3.0 and 5.0
                            // left give state 0.4 and time to completion 8.0, with no process
                            // progress lookup.
                            if ( ! calculateProgress ) {
                                
                                lastState = tempState;
                                lastTimeToCompletion = tempRest;
                                
                            } else {
                                
                                // A disagreeing state, a missing job estimation or a different
                                // date falls back to the computed process progress, as in the
                                // dependent mode but without the closed-process adjustment.
                                progress = processEntity.findProgress( lastEstimationDateInclusive, TimeTrackingCache.NO_CACHE );
                                lastState = progress.getState();
                                lastTimeToCompletion = progress.getTimeToCompletion();
                                
                            }
                            
                        }
                        
                    } else {

                        // With at most one job, the process's own estimation is used directly and
                        // converted from percent like a job's.
                        if ( lastEstimation.hasState() ) {
                            lastState = new Double( lastEstimation.getState() / 100.0 );
                        }
                        
                        if ( lastEstimation.hasTimeToCompletion() ) {
                            lastTimeToCompletion = new Double( lastEstimation.getTimeToCompletion() );
                        }
                        
                    }
                    
                }
                
            }
            
            // A row is appended for every entity, even one without estimations, so row index i
            // always refers to the i-th configured entity.
            rows.add( new Row( entity, lastEstimationDate, lastState, lastTimeToCompletion ) );

        }
        
    } // reload
    
    
    
    /**
     * {@inheritDoc}
     * Completes the state or time to completion of each row from
     * the other value and marks all rows as unchanged.
     */
    public void confirm() {

        for ( Iterator rowIterator = rows.iterator(); rowIterator.hasNext(); ) {

            Row row = (Row)rowIterator.next();
            // Only derive one value from the other when they are dependent
            if ( ! config.getIndependentStateAndTimeToCompletion() ) {
                // Which value gets derived depends on the row's change mark, so this must run
                // before setUnchanged clears it.
                row.confirm();
            }
            // Marks are cleared in both modes, so a second confirm without new edits changes
            // nothing on rows that have both values.
            row.setUnchanged();
            
        }
        
    } // confirm
        
        
        
    public void save() throws DatastoreException, ApplicationException {
        
        for ( Iterator rowIterator = rows.iterator(); rowIterator.hasNext(); ) {
            
            Row row = (Row)rowIterator.next();

            // A row is written only with an entry date and at least one value; a row with both
            // values null is skipped.
            if ( row.getDate() != null && ( row.getState() != null || row.getTimeToCompletion() != null ) ) {
            
                row.save();

            }
            
            // Removal follows the save of the same row, so a flagged row can store its new entry
            // and delete its last estimation in one pass.
            if ( row.getRemove() ) {
                row.remove();
            }
            
        }
        
    } // save()
    
    
    
    /**
     * Clears every change mark without deriving any value, unlike confirm.
     */
    public void setUnchanged() {
        
        for ( Iterator rowIterator = rows.iterator(); rowIterator.hasNext(); ) {

            Row row = (Row)rowIterator.next();
            row.setUnchanged();
            
        }
        
    } // setUnchanged() 
        
        
        
    /**
     * Holds one entity's last stored estimation next to the new entry being edited, plus a change
     * mark and a remove flag; as an inner class it reads the enclosing config when saving.
     */
    private class Row {
        
        /**
         * Mode values record which of state and time to completion was edited last; editing the
         * other value afterwards overwrites the mark.
         */
        public final static byte UNCHANGED = 0;
        public final static byte STATE_CHANGED = 1;
        public final static byte TIME_TO_COMPLETION_CHANGED = 2;
        
        private Entity entity;
        
        private Date lastEstimationDate;
        private Double lastState;
        private Double lastTimeToCompletion;
        
        
        
        public Row( Entity entity, Date lastEstimation, Double lastState, Double lastTimeToCompletion ) {
            
            this.setEntity( entity );
            this.setLastEstimationDate( lastEstimation );
            this.setLastState( lastState );
            this.setLastTimeToCompletion( lastTimeToCompletion );
            
        } // Row()

        
        
        public Entity getEntity() {
            return entity;
        }

        

        public void setEntity( Entity entity ) {
            this.entity = entity;
        }

        

        public Date getLastEstimationDate() {
            return lastEstimationDate;
        }

        

        public void setLastEstimationDate( Date lastEstimationDate ) {
            this.lastEstimationDate = lastEstimationDate;
        }

        

        public Double getLastState() {
            return lastState;
        }

        

        public void setLastState( Double lastState ) {
            this.lastState = lastState;
        }

        

        public Double getLastTimeToCompletion() {
            return lastTimeToCompletion;
        }

        

        public void setLastTimeToCompletion( Double lastTimeToCompletion ) {
            this.lastTimeToCompletion = lastTimeToCompletion;
        }
        
        
        
        /**
         * The entry date defaults to the moment the row was built, so a freshly reloaded row can
         * be saved without setting a date.
         */
        private Date date = new Date();
        private Double state;
        private Double timeToCompletion;
        
        
        
        public Date getDate() {
            return date;
        }
        
        public void setDate( Date date ) {
            this.date = date;
        }

        

        public Double getState() {
            return state;
        }

        

        public void setState( Double state ) {
            
            // Only a difference that MathUtils.equal, called with tolerance 0.009, does not accept
            // as equal sets the mark; the new value is stored either way.
            if ( ! MathUtils.equal( state, this.state, false, 0.009 ) ) {
                
                mode = STATE_CHANGED;
                
            }
            
            this.state = state;
            
        } // setState()

        

        public Double getTimeToCompletion() {
            return timeToCompletion;
        }
        
        

        public void setTimeToCompletion( Double timeToCompletion ) {

            // Same rule as setState; the mark set here replaces an earlier STATE_CHANGED.
            if ( ! MathUtils.equal( timeToCompletion, this.timeToCompletion, false, 0.009 ) ) {
                
                mode = TIME_TO_COMPLETION_CHANGED;
                
            }            
            
            this.timeToCompletion = timeToCompletion;
            
        } // setTimeToCompletion()
        
        
        
        public void setUnchanged() {
            
            this.mode = UNCHANGED;
            
        } // setUnchanged()
        
        
        
        private byte mode = UNCHANGED;
        
        
        
        public byte getMode() {
            return mode;
        }

        

        public void setMode( byte mode ) {
            this.mode = mode;
        }        
        
        
        
        /**
         * Saves state and time to completion as one progress on the entry date; for a process the
         * config's independent flag is passed as well.
         */
        public void save() throws DatastoreException, ApplicationException {
            
            if ( entity.getEntityType() == EntityType.JOB ) {
                
                ( (Job)entity ).saveProgress(
                    new ProgressImpl( state, timeToCompletion ),
                    date );
                
            } else {
                
                ( (Process)entity ).saveProgress(
                    new ProgressImpl( state, timeToCompletion ),
                    date, config.getIndependentStateAndTimeToCompletion() );
                
            }
            
        } // save()
            
            
            
        public void remove() throws DatastoreException, ApplicationException {
            
            // Only a flagged row that has a last estimation deletes anything, and the deletion
            // targets that estimation's date, not the entry date.
            if ( remove && lastEstimationDate != null ) {
     
                if ( entity.getEntityType() == EntityType.JOB ) {
                    
                    ( (Job)entity ).removeProgress( lastEstimationDate );
                    
                } else {

                    ( (Process)entity ).removeProgress( lastEstimationDate );
                    
                }
                
            }
            
        } // remove()
        
       
        
        public void confirm() {
            
            // Without an entry date nothing is derived, since both calculations need a reference
            // date.
            if ( date != null ) {
                
                // Trace: an unchanged row with state 0.5 and no time skips this branch and derives
                // the time; with time 8.0 and no state it derives the state; with both set it
                // derives nothing unless a mark names the edited value; STATE_CHANGED always
                // derives the time from a non-null state.
                if ( mode != STATE_CHANGED && ( state == null || timeToCompletion != null ) ) {

                    // Reached with state null or both values set; the state is recomputed only
                    // when time was edited last or the state is missing.
                    if ( mode == TIME_TO_COMPLETION_CHANGED || ( timeToCompletion != null && state == null ) ) {

                        if ( timeToCompletion != null ) {

                            // Entered a time to completion, so the state can be calculated.
                            if ( entity.getEntityType() == EntityType.JOB ) {

                                state = new Double( JobUtils.calculateStateFromTimeToCompletion( (Job)entity, date, timeToCompletion, TimeTrackingCache.NO_CACHE ) );

                            } else {

                                state = new Double( JobUtils.calculateStateFromTimeToCompletion( (Process)entity, date, timeToCompletion, TimeTrackingCache.NO_CACHE ) );

                            }
                            
                        }
                    }
                    
                } else if ( state != null ) {

                    // Entered a state, so time to completion can be calculated.
                    if ( entity.getEntityType() == EntityType.JOB ) {

                        timeToCompletion = new Double( JobUtils.calculateTimeToCompletionFromState( (Job)entity, date, state, TimeTrackingCache.NO_CACHE ) );

                    } else {

                        timeToCompletion = new Double( JobUtils.calculateTimeToCompletionFromState( (Process)entity, date, state, TimeTrackingCache.NO_CACHE ) );

                    }
                    
                }
                
            }
            
        } // confirm()
        
        
        
        /**
         * Set through the model's setRemove; save reads it to decide whether to delete the last
         * estimation.
         */
        private boolean remove = false;
        
        
        
        public boolean getRemove() {
            return remove;
        }

        

        public void setRemove( boolean remove ) {
            this.remove = remove;
        }     
        
        
        
    } // Row() inner class    
            
        
        
} // ProgressTrackerModelImpl
