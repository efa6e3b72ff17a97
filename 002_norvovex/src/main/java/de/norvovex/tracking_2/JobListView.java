/*
 * Builds the job list of a time tracker for the model's current day and handles what the user does
 * in it. load() copies each job the user may see into an in-memory row document, adding project,
 * top project, customer, process and estimation data, then sorts the rows. install() draws these
 * rows either as an editable grid or, in the older layout, as separately placed labels, inputs and
 * sort buttons. One action listener handles sorting, starting and stopping the stopwatch,
 * confirmed closing and opening linked documents. It then writes edited State, time to completion
 * and Favorite values back to the model or the job documents. The row's position in the jobs list
 * is the key every per-row name, action and lookup uses, and the chosen sorting is kept in the
 * user preferences.
 */
package de.norvovex.tracking_2;

import com.cyteto.v20.J;
import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.ajax.ActionReply;
import com.cyteto.v20.ajax.ReloadInfo;
import com.cyteto.v20.ajax.Severity;
import com.cyteto.v20.application.ExtendedActionListener;
import com.cyteto.v20.common.Comparator;
import com.cyteto.v20.common.constants.LogLevel;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.DuplicateValueException;
import com.cyteto.v20.document.Sorting;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.base.ValueListImpl;
import com.cyteto.v20.document.format.ValueBasedFormatImpl;
import com.cyteto.v20.document.format.ValueBasedFormatsImpl;
import com.cyteto.v20.document.link.Links;
import com.cyteto.v20.document.template.CollectionField;
import com.cyteto.v20.document.template.impl.DocumentBasedTemplate;
import com.cyteto.v20.gui.Align;
import com.cyteto.v20.gui.Geometry;
import com.cyteto.v20.gui.ListStyle;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.ViewComponent;
import com.cyteto.v20.gui.ViewDialog;
import com.cyteto.v20.gui.VisualConfig;
import com.cyteto.v20.gui.cgi.ServletApplication;
import com.cyteto.v20.gui.cgi.impl.SimpleDocumentLinkTag;
import com.cyteto.v20.gui.cgi.list.ColumnType;
import com.cyteto.v20.gui.cgi.list.CurrentlyOpenedEntry;
import com.cyteto.v20.gui.cgi.list.EditorType;
import com.cyteto.v20.gui.cgi.list.ListColumn;
import com.cyteto.v20.gui.cgi.list.ListConfig;
import com.cyteto.v20.gui.cgi.list.RowAction;
import com.cyteto.v20.gui.cgi.list.RowDocument;
import com.cyteto.v20.gui.cgi.list.config.SimpleColumnConfig;
import com.cyteto.v20.gui.gui5.Gui5Ref;
import com.cyteto.v20.gui.view.ButtonComponent;
import com.cyteto.v20.gui.view.FieldComponent;
import com.cyteto.v20.gui.view.LabelComponent;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.locale.LocalizeableObject;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.log.MemoryLog;
import com.cyteto.v20.log.base.SimpleMemoryLog;
import com.cyteto.v20.log.gui.LogView;
import com.cyteto.v20.userpref.UserPreferences;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.Duration;
import com.cyteto.v20.util.SortOrder;
import com.cyteto.v20.util.StringUtils;
import com.cyteto.v20.util.TimePeriods;

import de.norvovex.calendar.Calendar;
import de.norvovex.consolidator.LastEstimation;
import de.norvovex.consolidator.TimeTrackingConsolidator;
import de.norvovex.pmkernel.DocumentType;
import de.norvovex.pmkernel.Job;
import de.norvovex.pmkernel.cache.ProjectHierarchyCache;
import de.norvovex.pmkernel.cache.TimeTrackingCache;
import de.norvovex.pmkernel.document.JobDocument;
import de.norvovex.projectile.TimeTracker;
import de.norvovex.tracking_2.gui5.JobList;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.text.NumberFormat;
import java.util.Collection;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * View listing the jobs of a TimeTrackerBase model. Two layouts share this class: with
 * improvedView each job becomes a row document in the JobListGrid collection, and otherwise
 * (oldStyle) each cell is its own component at a grid position, with per-row inputs named
 * JobList_<field>_Job_<index>. The private hasValue, getValue and setValue helpers hide this
 * difference, so the listener treats both layouts the same way.
 */
public class JobListView extends View implements TimeTrackerConstants {
    /**
     * User preference key for the remembered sorting; the stored text is the sort field name with
     * "_DESC" appended for descending order, e.g. "DueTime_DESC", and without a suffix for
     * ascending order.
     */
    private static final String PREF_SORTING = "projectile.timeTracker.sorting";
    
    
    private TimeTrackerBase model;
    /**
     * Only replaces the model reference; jobs and the drawn layout keep the data of the previous
     * model until reloadJobListView runs.
     */
    public void setModel(TimeTrackerBase model) {
        this.model = model;
    }
    
    /**
     * One entry per listed job, each a Value holding a DocumentLink to a row document built in
     * load(). The position in this list is the row index used by the grid rows' Index value, by
     * the per-row field names and by the Close_ and CloseYes_ actions, so the list must be
     * reordered only together with a call to install().
     */
    private ValueList jobs;
    /**
     * True when the model is not limited to active jobs; only then does the row document get an
     * Active field and the Active column get drawn.
     */
    private boolean active;
    /**
     * Column order from JobList.getFieldOrder. An entry may carry button names after underscores,
     * e.g. "JobName_StopWatch_Close" draws the JobName column with a stopwatch and a close button
     * in front of its text.
     */
    private Collection<Value> fieldOrder;
    /**
     * Row field name used for sorting, kept without the direction suffix; falls back to "Job".
     */
    private String sorting;
    private boolean sortAscending = true;
    /**
     * Passed to every Sorting built here; this class does not set it to true.
     */
    private boolean sortingCaseSensitive = false;
    /**
     * Set once makeStateField has drawn a State cell; lets the listener count an emptied State
     * input as a change to write to the model.
     */
    private boolean hasStateField = false;
    /**
     * Template of the view's document, replaced by each install(); the grid's collection field is
     * declared on it so that it can be styled.
     */
    private Document templateDocument;
    private VisualConfig visualConfig;
    /**
     * Recomputed by install(): true when any field-order entry names StopWatch. JobProps reads it
     * when deciding whether a job gets a stopwatch.
     */
    private boolean showStopwatch;
    /**
     * Always the inverse of improvedView, set once in the constructor.
     */
    private boolean oldStyle;
    /**
     * True only when the application supports gui4 and the project default enables the improved
     * time tracker view.
     */
    private boolean improvedView;
    /**
     * Number format of the application's locale, used for every duration shown in the list.
     */
    private NumberFormat userNumberFormat;

    
    
    /**
     * The sorting is settled before load() because load() sorts the rows with it. The listener is
     * registered before install() so that the components install() creates can fire their actions
     * into it.
     */
    public JobListView ( TimeTrackerBase newModel ) {
        super ( newModel.getApplication() );
        model = newModel;
        // Inverts activeOnly(): the Active field and column exist only when inactive jobs may be
        // listed too.
        active = !newModel.activeOnly();
        setRef ( new Gui5Ref ( "JobListView" ) );
        userNumberFormat = NumberFormat.getNumberInstance ( application.getLocale() );
        improvedView = application.gui4() && newModel.getProjectile().getDefault().getTimeTracker_ImprovedView();
        oldStyle = !improvedView;
        visualConfig = VisualConfig.getInstance( application );

        TimeTracker ttConfig = model.getConfig();
        fieldOrder = JobList.getFieldOrder( ttConfig ) ;
        // A stored user preference wins; the configured default sorting is used only when there is
        // no preference and the default is not null.
        sorting = loadSorting();
        if( sorting == null && !ttConfig.getNull_DefaultSortingJobListView()) {
            sorting = ttConfig.getDefaultSortingJobListView();
        }
        if ( sorting != null ) {
            // Splits off a direction suffix at the first underscore: "DueTime_DESC" gives sorting
            // "DueTime" in descending order, while any other suffix, such as "Job_ASC", keeps
            // ascending order but is still cut off.
            if ( sorting.indexOf( "_" ) != -1 ) {
                String asc = sorting.substring( sorting.indexOf( "_" ) + 1 );
                if ( asc.toUpperCase().equals( "DESC" ) ) {
                    sortAscending = false;
                }
                sorting = sorting.substring( 0, sorting.indexOf( "_" ) );
            }
        } else {
            // Neither preference nor default: sort ascending by job key.
            sorting = "Job";
        }

        setComponentSpacing( 1 );

        // Rows must exist before the listener and install() run, since both read jobs by index.
        load();

        // Each request handles at most one command branch. Except when it returns early (NoAction,
        // a day change, an unknown sort), it then runs a write-back pass over all rows that stores
        // edited State, TimeToCompletion and Favorite values, so edits are kept whichever action
        // was used.
        setActionListener ( new ExtendedActionListener() {
            @Override
            public void actionPerformed ( ActionEvent e ) throws Exception {
                String actionCommand = e.getActionCommand();
                // The current time is turned into a date-only Value so that comparing it with the
                // selected day ignores the time of day.
                DateTime selectedDay = model.getDate ( model.getCurrentDay() );
                DateTime today = new Value ( new DateTime(), Value.TYPE_DATE ).dateTimeValue();
                boolean selectedDayIsToday = selectedDay.compare ( today ) == 0;
                // NoAction ends before the day check and the write-back, so no input is stored and
                // no reply is sent.
                if ( actionCommand.equals( "NoAction" ) ) {
                    application.setActionReply( ActionReply.NO_REPLY );
                    return;
                }
                try {
                    // When checkDayChange returns true the event was handled as a change of day
                    // and nothing else runs; a failure is logged and shown as a warning and
                    // likewise ends the request.
                    if ( model.checkDayChange ( e, true ) ) {
                        return;
                    }
                } catch ( Exception ex ) {
                    application.log( ex );
                    showWarning( ex.getMessage() );
                    return;
                }
                // Collects this request's messages for showLog at the end; it is replaced by the
                // LogView's log when a zero forecast is rejected and a LogView exists.
                MemoryLog log = new SimpleMemoryLog( application );
                boolean sendCommand = false;
                Document jobToClose = null;
                // Sort commands carry the direction as prefix and the field as suffix, e.g.
                // "DESC_Sort_DueTime" gives sortAscending false and sorting "DueTime". Any command
                // not starting with "ASC_" sorts descending. The endsWith tests do not overlap:
                // "Sort_TopProject" does not end with "Sort_Project", nor "Sort_TotalTime" with
                // "Sort_Time".
                if ( actionCommand.indexOf( "Sort_" ) != -1 ) {
                    sendCommand = true;
                    String lastSorting = sorting;
                    boolean lastAscending = sortAscending;
                    sortAscending = actionCommand.startsWith( "ASC_" );
                    if ( actionCommand.endsWith( "Sort_Job" ) ) {
                        sorting = "Job";
                    } else if ( actionCommand.endsWith( "Sort_JobName" ) ) {
                        sorting = "JobName";
                    } else if ( actionCommand.endsWith( "Sort_Project" ) ) {
                        sorting = "Project";
                    } else if ( actionCommand.endsWith( "Sort_Active" ) ) {
                        sorting = "Active";
                    } else if ( actionCommand.endsWith( "Sort_ProjectName" ) ) {
                        sorting = "ProjectName";
                    } else if ( actionCommand.endsWith( "Sort_Priority" ) ) {
                        sorting = "Priority";
                    } else if ( actionCommand.endsWith( "Sort_ProjectPriority" ) ) {
                        sorting = "ProjectPriority";
                    } else if ( actionCommand.endsWith( "Sort_Customer" ) ) {
                        sorting = "Customer";
                    } else if ( actionCommand.endsWith( "Sort_DueTime" ) ) {
                        sorting = "DueTime";
                    } else if ( actionCommand.endsWith( "Sort_Time" ) ) {
                        sorting = "Time";
                    } else if ( actionCommand.endsWith( "Sort_TotalTime" ) ) {
                        sorting = "TotalTime";
                    } else if ( actionCommand.endsWith( "Sort_TopProject" ) ) {
                        sorting = "TopProject";
                    } else if ( actionCommand.endsWith( "Sort_TopProjectName" ) ) {
                        sorting = "TopProjectName";
                    } else if ( actionCommand.endsWith( "Sort_State" ) ) {
                        sorting = "State";
                    } else if ( actionCommand.endsWith( "Sort_JobNumber" ) ) {
                        sorting = "JobNumber";
                    } else if ( actionCommand.endsWith( "Sort_ProjectNumber" ) ) {
                        sorting = "ProjectNumber";
                    } else if ( actionCommand.endsWith( "Sort_ProcessNumber" ) ) {
                        sorting = "ProcessNumber";
                    } else if ( actionCommand.endsWith( "Sort_RemainingTime" ) ) {
                        sorting = "RemainingTime";
                    } else if( actionCommand.endsWith( "Sort_LastEstimationDay" ) ) {
                        sorting = "LastEstimationDay";
                    } else {
                        // Unknown sort names are logged and the request ends here, before the rows
                        // are sorted again or any input is written back.
                        application.log( new NullPointerException( "No Known Sorting: '" + actionCommand + "'" ) );
                        return;
                    }
                    // The rows are sorted with the same comparator load() uses, and install()
                    // rebuilds the layout at once so that per-row fields and actions follow the
                    // new order.
                    Sorting currentSorting = new Sorting( sortingCaseSensitive, false );
                    currentSorting.sort( sorting, sortAscending );
                    jobs.sort( currentSorting.getComparator( application ) );
                    install();
                    // The preference is written only when the field or the direction differs from
                    // what was in effect before the click.
                    if ( !StringUtils.equal( sorting, lastSorting, true, true, false ) || sortAscending != lastAscending ) {
                        storeSorting( sorting, sortAscending );
                    }
                } else if ( actionCommand.startsWith( "Start_" ) ) {
                    sendCommand = true;
                    // The rest of the command is the job key that getJobStopwatchButton placed
                    // after "Start_".
                    String jobToStart = J.after( actionCommand, "Start_" );
                    startJob( jobToStart );
                } else if ( actionCommand.startsWith( "Stop_" ) ) {
                    // The day list view first gets a Save event on its own listener, so its save
                    // handling runs before stopJob changes the job periods.
                    DayListView dlv = model.getTimeTrackerView().getdDayListView();
                    if ( dlv != null ) {
                        dlv.getActionListener().actionPerformed ( new ActionEvent ( dlv, 0, "actionEvent:Save" ) );
                    }
                    sendCommand = true;
                    String jobToStop = J.after( actionCommand, "Stop_" );
                    stopJob( jobToStop );
                } else if ( actionCommand.startsWith( "Close_" ) ) {
                    sendCommand = true;
                    // Close_ carries the row index in jobs, not the job key; closeJob only checks
                    // and asks for confirmation, and the close itself happens on CloseYes_.
                    int jobIndex = new Value ( J.after( actionCommand, "Close_" ) ).intValue();
                    closeJob( jobIndex, selectedDay );
                } else if ( actionCommand.startsWith( "JobListView_CloseJob" ) ) {
                    sendCommand = true;
                    // Grid row action: CurrentlyOpenedEntry gives the row the action was used on,
                    // and its Index value points into jobs.
                    Value value = CurrentlyOpenedEntry.getValue( application );
                    Document row = value.documentLinkValue().checkDocument();
                    closeJob( row.intValue( "Index" ), selectedDay );
                } else if ( actionCommand.startsWith( "CloseYes_" ) ) {
                    sendCommand = true;
                    // Cuts the 9-character prefix "CloseYes_", so "CloseYes_4" yields row index 4
                    // in jobs.
                    int jobIndex = new Value ( actionCommand.substring( 9 ) ).intValue();
                    jobToClose = jobs.get( jobIndex ).documentLinkValue().checkDocument();
                    DocumentLink jobLink = jobToClose.getValue( "JobDocument" ).documentLinkValue();
                    Document jobDocument = application.getDocument( jobLink );
                    // The job is closed as of the model's selected day, not the real date.
                    jobDocument.setValue( "Closed", new Value ( model.getDate ( model.getCurrentDay() ) ) );
                    if( jobDocument.hasValue( "State" ) ) {
                        jobDocument.setValue( "State",  new Value( 100.0 ) ); 
                    }
                    // State 100 is set in the model and, when present, in the visible State input
                    // as well, keeping both in step for the write-back loop below.
                    model.setJobState( model.getJobIndex( jobToClose.getValue( "Job" ).stringValue() ), new Value( 100.0 ), false );
                    if( hasValue( "State", jobIndex ) ) {
                        setValue( "State", jobIndex, new Value( 100.0 ) );
                    }
                    
                    // A datastore failure while saving is logged and reported, but the values
                    // already set above stay in the model and the view.
                    try {
                        jobDocument.save ( true );
                        model.reload ( false, true );
                    } catch ( DatastoreException ex ) {
                        application.log ( ex );
                        showError ( "Error", "DATASTORE_ERROR" );
                    }
                } else if ( actionCommand.startsWith( "LinkTo_" ) ) {
                    // Opens the document that makeField stored in the row's Link_<field> value;
                    // the field name comes from the column action of makeTitleButton, e.g.
                    // "LinkTo_Project" for a ProjectWithLink column.
                    String fieldName = J.after ( actionCommand, "LinkTo_" );
                    Value value = CurrentlyOpenedEntry.getValue( application );
                    Document row = value.documentLinkValue().checkDocument();
                    Value v = row.get( "Link_" + fieldName );
                    application.show( application.load ( v.documentLinkValue() ) );
                } else if ( actionCommand.equals( "StartStop" ) ) {
                    // Sent by the grid's Status column; toggles the stopwatch of that row's job.
                    Value value = CurrentlyOpenedEntry.getValue( application );
                    Document row = value.documentLinkValue().checkDocument();
                    int index = row.intValue( "Index" );
                    Document job = jobs.get( index ).documentLinkValue().checkDocument();
                    // JobProps is computed here exactly as install() computes it for the row's
                    // Status text, so the toggle follows what the cell showed.
                    JobProps jobProps = new JobProps( job, selectedDay, showStopwatch, selectedDayIsToday );
                    LocalizeableObject jobName = Loc.untranslated( job.getDisplayName ( false ) );
                    // A closed job only gets a reply naming it and sends no command. For an open
                    // job the stopwatch is toggled only where JobProps allows it, and the view
                    // command is sent in either case.
                    if ( jobProps.jobIsClosed ) {
                        application.ajaxReply( Loc.local( "TimeTracker", "Job is closed" ).append( ": ", jobName ) );
                    } else {
                        if ( jobProps.showStopwatchForJob ) {
                            if ( jobProps.jobIsRunning ) {
                                stopJob( job.stringValue( "Job" ) );
                                application.ajaxReply( ReloadInfo.Submit, Loc.local( "TimeTracker", "Job was stopped" ).append( ": ", jobName ), Severity.Info );
                            } else {
                                startJob( job.stringValue( "Job" ) );
                                application.ajaxReply( ReloadInfo.Submit,  Loc.local( "TimeTracker", "Job was started" ).append( ": ", jobName ), Severity.Info );
                            }
                        }
                        sendCommand = true;
                    }
                }

                // Write-back pass over every row. Rows whose job key the model does not know
                // (index -1) are skipped.
                for ( int i = 0; i < jobs.size(); i++ ) {
                    Value state = null;
                    // An empty State input stays null; otherwise it is rounded to two decimals,
                    // e.g. 33.3333 becomes 33.33, before it is compared with the model.
                    if(hasValue( "State", i ) && !getValue("State", i ).isNull()) {
                        state = new Value( Value.round(getValue( "State", i ).doubleValue(),2) );
                    }
                    
                    Document job = jobs.get( i ).documentLinkValue().checkDocument();
                    String jobId = job.getValue( "Job" ).stringValue();
                    int jobIndex = model.getJobIndex( jobId );
                    // stateBefore is the model's value before this request changes it.
                    if ( jobIndex != -1 ) {
                        Value stateBefore = model.getJobState( jobIndex );//Hier aber den alten State
                        boolean isJobClosed = model.isJobClosed(job.stringValue( "Job" ));
                        boolean stateChanged = false;
                        // In the grid view closed jobs are not written back; the old layout checks
                        // them as well.
                        if( !isJobClosed || !improvedView ) {
                            // A change is any of three cases: a State field exists and was emptied
                            // while the model had a value; the model had no value and the input
                            // has one; or both exist and differ. E.g. model 40.0 and input 45.0
                            // counts as a change, 40.0 and 40.0 does not.
                            if ( hasStateField && ( state == null || state.isNull() ) && stateBefore != null && !stateBefore.isNull() 
                                    || ( stateBefore == null || stateBefore.isNull() ) && state != null && !state.isNull() 
                                    || stateBefore != null && state != null && !stateBefore.equals( state ) ) {
                                //Hier wird der State auf den neuen Wert gestetzt
                                stateChanged = true;
                                model.setJobState( jobIndex, state, true );
                                DayListView dlv = model.getTimeTrackerView().getdDayListView();
                                if ( dlv != null ) {
                                    dlv.setRemainingTimeInput( false );
                                }
                                Value completion = new Value( 0.0 );
                                // Dann wird die Forecast-Time nochmal geprüft und geschaut, ob nicht was im Eingabefeld drin steht
                                if ( model.getConfig().getIndependentStateAndTimeToCompletion() && hasValue( "TimeToCompletion", i ) ) {
                                    // With state and time to completion configured as independent,
                                    // the time entered in this row is used; otherwise the model's
                                    // current value is taken.
                                    completion = getValue( "TimeToCompletion", i );
                                } else {
                                    completion = model.getJobTimeToCompletion( jobIndex );
                                }
                                // A non-null completion is rounded to two decimals and stored in
                                // the model, then read back and shown, so the input shows what the
                                // model holds.
                                if ( !completion.isNull() ) {
                                    model.setJobTimeToCompletion( jobIndex, new Value( Value.round(completion.doubleValue(), 2) ), false );
                                    completion = model.getJobTimeToCompletion( jobIndex );
                                    if ( hasValue ( "TimeToCompletion", i ) ) {
                                        setValue( "TimeToCompletion", i, new Value( Value.round(completion.doubleValue(), 2) ) );
                                    }
                                }
                            }
                        }
                        // Becomes false when a zero forecast is rejected, which leaves the model's
                        // time to completion unchanged for that row.
                        boolean ok = true;
                        if( !isJobClosed || !improvedView ) {
                            // Only rows whose State did not change in this pass are checked, so a
                            // State edit and a time edit in the same row do not both reach the
                            // model in one request.
                            if ( hasValue( "TimeToCompletion", i ) && !stateChanged ) {
                                Value completionBefore = model.getJobTimeToCompletion( jobIndex );
                                Value completion = getValue( "TimeToCompletion", i );
                                if ( completion != null ) {
                                    // Negative input is set to 0 and rounded to two decimals, e.g.
                                    // -3 becomes 0.0, which the next check then rejects for an
                                    // open job.
                                    if ( completion.doubleValue() < 0 ) {
                                        completion = new Value( 0.0 );
                                    }
                                    completion.round( 2 );
                                    // Exactly 0 hours on a job without a Closed date is refused
                                    // with an error naming the job; the message asks the user to
                                    // close it instead.
                                    if ( !completion.isNull() && completion.doubleValue() == 0 && job.getValue( "Closed" ).isNull() ) {
                                        String docType = application.getCaption( "Document", "Job" );
                                        String jobName;
                                        // The job is named by the caption of its job document, or
                                        // by its process number when no job document link is set.
                                        if ( job.hasValue( "JobDocument" ) && !job.getValue( "JobDocument" ).isNull() ) {
                                            jobName = application.getCaption( job.documentLinkValue( "JobDocument" ), false );
                                        } else {
                                            jobName = job.getValue( "ProcessNumber" ).toString();
                                        }
                                        LocalizedString message = new LocalizedString( "TimeTracker", "Forecasting 0h remaining time not allowed. Please close $0 $1 instead", docType, jobName );
                                        // When a LogView exists its log receives the error instead
                                        // of this request's memory log.
                                        LogView logView = getLogView();
                                        if ( logView != null ) {
                                            log = logView.getLog();
                                        }
                                        log.log( LogLevel.ERROR, message );
                                        ok = false;
                                    }
                                }
                                // Same three-case test as for State: cleared, newly set or
                                // different. On a change the model's time to completion is stored,
                                // and the State the model then holds is rounded, stored back and
                                // copied into the State input when there is one.
                                if ( ok && ( completion == null && completionBefore != null && !completionBefore.isNull() || completionBefore == null 
                                        && completion != null && !completion.isNull() || completion != null && completionBefore != null && !completionBefore.equals( completion ) ) ) {
                                    model.setJobTimeToCompletion( jobIndex, completion, true );
                                    state = model.getJobState( jobIndex );
                                    model.setJobState( jobIndex,  new Value( Value.round(state.doubleValue(),2) ), false );
                                    DayListView dlv = model.getTimeTrackerView().getdDayListView();
                                    if ( dlv != null ) {
                                        dlv.setRemainingTimeInput( false );
                                    }
                                    if (hasValue("State", i)) {
                                        state = model.getJobState( jobIndex );
                                        setValue( "State", i, new Value(Value.round(state.doubleValue(),2) ) );
                                    }
                                }
                            }
                        }
                        // Favorite goes straight to the job document, which is loaded by job key
                        // without access control and saved only when compareTo returns true for
                        // the stored and edited values; any failure is logged and the loop goes
                        // on.
                        if ( hasValue( "Favorite", i ) ) {
                            Value fav = getValue( "Favorite", i );
                            DocumentLink jobLink = new DocumentLink( "Default", "Job", job.getValue( "Job" ) );
                            jobLink.setAccessControl( false );
                            try {
                                Document jobDoc = application.getDocument( jobLink );
                                if ( jobDoc.getValue( "Favorite" ).compareTo( (byte) 1, fav ) ) {
                                    jobDoc.setValue( "Favorite", fav );
                                    jobDoc.save( true, false );
                                }
                            } catch ( Exception ex ) {
                                application.log( ex );
                            }
                        }
                    }
                }
                // Commands that changed jobs notify the surrounding tracker view with a sub event,
                // after the write-back pass has run.
                if ( sendCommand ) {
                    application.performViewAction( model.getTimeTrackerView(), "actionEvent:SubEvent_JobListView" );
                }
                // Shows the messages gathered during the request, such as a rejected zero
                // forecast.
                showLog( log, false );
            }
        } );
        install();
    }
    /**
     * Checks whether the job in row jobIndex may be closed as of the model's current day and, if
     * so, asks for confirmation. The close is refused when any TIME_TRACKING_DONE entry of this
     * job with non-zero time lies after that day. A yes answer fires CloseYes_<row index>, which
     * the listener handles.
     */
    private void closeJob(int jobIndex, DateTime selectedDay ) {
        Document jobToClose = jobs.get( jobIndex ).documentLinkValue().checkDocument();
        // The query runs without access control, so entries of other users on this job count too.
        Query allowCloseQuery = new Query();
        allowCloseQuery.setAccessControl( false );
        allowCloseQuery.setDocumentType ( DocumentType.TIME_TRACKING_DONE );
        allowCloseQuery.add ( Query.exp( "Job", "=", new Value ( jobToClose ) ) );
        allowCloseQuery.add( Query.exp( "Time", "!=", new Value( 0.0 ) ) );
        allowCloseQuery.add( Query.exp( "Date", ">", new Value ( model.getDate ( model.getCurrentDay() ) ) ) );
        // Any matching entry blocks the close; the error names the selected day.
        if ( application.perform( allowCloseQuery ).getDocumentCount() > 0 ) {
            showError ( application.getCaption( "Unable to close job: found TimeTrackings after" ) + " " + selectedDay.getDateString() );
            return;
        }
        // The first entry is the command for the yes answer; the second is empty.
        String captions[] = {"actionEvent:CloseYes_" + jobIndex, ""};
        showDialog ( new ViewDialog ( (byte) 4, application.getCaption ( "Really close the job" ) + " " + application.getCaption ( jobToClose.documentLinkValue ( "JobDocument" ), false ),
                null, captions, ViewDialog.yesNoCaptions ( application ) ) );
    }

    /**
     * Rebuilds jobs from the model: a prototype row document declares the row fields, each visible
     * job gets a copy filled from the job, its process, top project, project and customer, and the
     * list is sorted by the current sorting. The consolidator is switched off while the rows are
     * built and switched on again at the end.
     */
    private void load() {
        TimeTrackingConsolidator.setActive( false, application.currentTransaction() );
        // Prototype whose copies are the rows. Active, LastEstimationDay and Favorite exist in it
        // only when enabled, which later hasValue checks on the rows depend on.
        Document job = new Document( application );
        try {
            job.addValue( "Job", new Value( Value.TYPE_STRING ), true );
            job.addValue( "JobName", new Value( Value.TYPE_STRING ), false );
            job.addValue( "Project", new Value( Value.TYPE_STRING ), false );
            if ( active ) {
                job.addValue( "Active", new Value( Value.TYPE_STRING ), false );
            }
            job.addValue( "ProjectName", new Value( Value.TYPE_STRING ), false );
            job.addValue( "ProjectNumber", new Value( Value.TYPE_STRING ), false );
            job.addValue( "Priority", new Value( Value.TYPE_STRING ), false );
            job.addValue( "Customer", new Value( Value.TYPE_STRING ), false );
            job.addValue( "DueTime", new Value( Value.TYPE_DATE ), false );
            job.addValue( "Time", new Value( Value.TYPE_DOUBLE ), false );
            job.addValue( "BilledTime", new Value( Value.TYPE_DOUBLE ), false );
            job.addValue( "TotalTime", new Value( Value.TYPE_DOUBLE ), false );
            job.addValue( "AssessableTime", new Value( Value.TYPE_DOUBLE ), false );
            job.addValue( "State", new Value( Value.TYPE_DOUBLE ), false );
            job.addValue( "LastState", new Value( Value.TYPE_DOUBLE ), false );
            job.addValue( "JobDocument", new Value( Value.TYPE_DOCUMENT_LINK ), false );
            job.addValue( "TopProject", new Value( Value.TYPE_STRING ), false );
            job.addValue( "TopProjectName", new Value( Value.TYPE_STRING ), false );
            job.addValue( "ProjectPriority", new Value( Value.TYPE_STRING ), false );
            job.addValue( "JobNumber", new Value( Value.TYPE_STRING ), false );
            job.addValue( "ProcessNumber", new Value( Value.TYPE_STRING ), false );
            job.addValue( "ProcessEstimatedTime", new Value( Value.TYPE_DOUBLE ), false );
            job.addValue( "EstimatedTimeTwo", new Value( Value.TYPE_DOUBLE ), false );
            job.addValue( "ProcessId", new Value( Value.TYPE_STRING ), false );
            job.addValue( "EstimatedMinusAssessable", new Value( Value.TYPE_DOUBLE ), false );
            job.addValue( "DescriptionInternal", new Value( Value.TYPE_STRING ), false );
            job.addValue( "Closed", new Value( Value.TYPE_DATE ), false );
            job.addValue( "RemainingTime", new Value( Value.TYPE_DOUBLE ), false );
            job.addValue( "ActiveDay", new Value( Value.TYPE_DATE ), false );
            // LastEstimationDay and Favorite are added only when the field order names them bare;
            // an entry with button names, such as "Favorite_StopWatch", does not count.
            if( fieldOrder.contains( new Value( "LastEstimationDay" ) ) ) {
                job.addValue( "LastEstimationDay", new Value( Value.TYPE_DATE ), false );
            }
            if ( fieldOrder.contains( new Value( "Favorite" ) ) ) {
                job.addValue( "Favorite", new Value( (byte) 3 ), false );
            }
            job.addValue( "Occupation", new Value( Value.TYPE_STRING ), false );
            job.addValue( "Difference", new Value( Value.TYPE_DOUBLE ), false );
            job.addValue( "InnerOrderId", new Value( Value.TYPE_STRING ), false );
            job.addValue( "InnerOrderId2", new Value( Value.TYPE_STRING ), false );
            job.addValue( "DescriptiveText", new Value( Value.TYPE_STRING ), false );
        } catch ( DuplicateValueException ex ) {
        }

        // The previous rows are discarded; nothing from the last build is reused.
        jobs = new ValueListImpl( application );
        for ( int j = 0; j < model.jobCount(); j++ ) {
            Document jobDocument = model.getJob( j );
            // Only jobs whose access level from the model is at least 8 are listed; the rest do
            // not appear in jobs at all.
            if ( model.getJobAccess( jobDocument.stringValue( "Job" ) ) >= 8 ) {
                Document thisJob = new Document( job );
                thisJob.setValue( "Job", jobDocument.getValue( "Job" ) );
                thisJob.setValue( "JobName", jobDocument.getValue( "Description" ) );
                thisJob.setValue( "Priority", jobDocument.getValue( "Priority" ) );
                thisJob.setValue( "DueTime", jobDocument.getValue( "EndDatePlanning" ) );
                Value state = thisJob.getValue( "State" );
                state.setValue( model.getJobState( j ) );
                thisJob.setValue( "JobDocument", new Value( new DocumentLink( jobDocument ) ) );
                thisJob.setValue( "TotalTime", new Value( model.getWorkingTimeJob( jobDocument.stringValue( "Job" ) ) ) );
                thisJob.setValue( "Time", jobDocument.getValue( "EstimatedTime" ) );
                thisJob.setValue( "BilledTime", jobDocument.getValue( "BilledTime" ) );
                if ( jobDocument.hasValue( "Number" ) ) {
                    thisJob.setValue( "JobNumber", jobDocument.getValue( "Number" ) );
                }
                if ( jobDocument.hasValue( "ProcessNumber" ) ) {
                    thisJob.setValue( "ProcessNumber", jobDocument.getValue( "ProcessNumber" ) );
                }
                // Hole ProcessEstTime
                Value pEstTime = new Value( Value.TYPE_DOUBLE );
                // The process estimate stays an empty double unless the job has a process.
                de.norvovex.pmkernel.Job jobDoc = new JobDocument( jobDocument );
                if ( jobDoc != null ) {
                    de.norvovex.pmkernel.Process proc = jobDoc.getProcess();
                    if ( proc != null ) {
                        pEstTime = new Value( proc.getEstimatedTime() );
                    }
                }
                thisJob.setValue( "ProcessEstimatedTime", pEstTime );
                if ( jobDocument.hasValue( "AssessableTime" ) ) {
                    thisJob.setValue( "AssessableTime", jobDocument.getValue( "AssessableTime" ) );
                }
                if ( jobDocument.hasValue( "State" ) ) {
                    thisJob.setValue( "LastState", jobDocument.getValue( "State" ) );
                }
                if ( jobDocument.hasValue( "EstimatedTimeTwo" ) ) {
                    thisJob.setValue( "EstimatedTimeTwo", jobDocument.getValue( "EstimatedTimeTwo" ) );
                }
                if ( jobDocument.hasValue( "ProcessId" ) ) {
                    thisJob.setValue( "ProcessId", jobDocument.getValue( "ProcessId" ) );
                }
                // When the row has EstimationState the value is estimate minus actual time clamped
                // at 0, e.g. 10 − 12 gives 0; otherwise estimate minus assessable time is stored,
                // which may be negative.
                if ( jobDocument.hasValue( "EstimatedMinusAssessable" ) ) {
                    if(thisJob.hasValue("EstimationState") ) {
                        double rest = jobDocument.doubleValue( "EstimatedTime" )  - jobDocument.doubleValue( "ActualTime" );
                        if(rest < 0) {
                            rest = 0;
                        }
                        thisJob.setValue( "EstimatedMinusAssessable", rest );
                    } else {
                        thisJob.setValue( "EstimatedMinusAssessable", jobDocument.doubleValue( "EstimatedTime" )  - jobDocument.doubleValue( "AssessableTime" ) );
                    }
                }
                if ( jobDocument.hasValue( "DescriptionInternal" ) ) {
                    thisJob.setValue( "DescriptionInternal", jobDocument.getValue( "DescriptionInternal" ) );
                }
                if ( jobDocument.hasValue( "Closed" ) ) {
                    thisJob.setValue( "Closed", jobDocument.getValue( "Closed" ) );
                }
                // RemainingTime comes from the job's TimeToCompletion; ActiveDay is the model's
                // current day for every row.
                thisJob.setValue( "RemainingTime", jobDocument.getValue( "TimeToCompletion" ) );
                thisJob.setValue( "ActiveDay",  model.getDate ( model.getCurrentDay() ) );
                // The last estimation is looked up without cache for each job, and only when the
                // column is configured; no estimation leaves an empty date.
                if( fieldOrder.contains( new Value( "LastEstimationDay" ) ) ) {
                    de.norvovex.pmkernel.Job jobEntity = new JobDocument ( jobDocument );
                    LastEstimation lastEstimation = jobEntity.findLastEstimation ( null, true, TimeTrackingCache.NO_CACHE );
                    if ( lastEstimation != null ) {
                        thisJob.setValue ( "LastEstimationDay", new Value ( new DateTime ( lastEstimation.getLastEstimationDate() ) ) );
                    } else {
                        thisJob.setValue( "LastEstimationDay", new Value ( Value.TYPE_DATE ) );
                    }
                }
                if ( thisJob.hasValue( "Favorite" ) ) {
                    thisJob.setValue( "Favorite", jobDocument.booleanValue( "Favorite" ) );
                }
                thisJob.setValue( "Occupation", jobDocument.getLocalizedValue( "Occupation" ) );
                // Estimate minus actual time, e.g. 20 − 7.5 = 12.5, not clamped, so overrun jobs
                // get a negative difference.
                thisJob.setValue( "Difference", jobDocument.doubleValue( "EstimatedTime" ) - jobDocument.doubleValue( "ActualTime" ) );
                if ( jobDocument.hasValue( "DescriptiveText" ) ) {
                    thisJob.setValue( "DescriptiveText", jobDocument.stringValue( "DescriptiveText" ) );
                }

                // With no top project both top-project fields become empty strings; with no
                // project the project fields and the customer stay unset.
                ProjectHierarchyCache cache = ProjectHierarchyCache.getInstance( application );
                Document top = cache.getTopProject ( jobDocument );
                String value = "";
                if ( top != null ) {
                    value = top.stringValue( "Description" );
                }
                thisJob.setValue( "TopProjectName", value );
                value = "";
                if ( top != null ) {
                    value = top.stringValue( "Project" );
                }
                thisJob.setValue( "TopProject", value );
                Document project = cache.getProjectOfJob ( jobDocument );

                if ( project != null ) {
                    thisJob.setValue( "Project", project.getValue( "Project" ) );
                    thisJob.setValue( "ProjectName", project.getValue( "Description" ) );
                    thisJob.setValue( "ProjectNumber", project.getValue( "Number" ) );
                    if ( active ) {
                        thisJob.setValue( "Active", project.getValue( "Active" ) );
                    }
                    thisJob.setValue( "ProjectPriority", project.getValue( "Priority" ) );
                    if ( project.hasValue( "InnerOrderId" ) ) {
                        thisJob.setValue( "InnerOrderId", project.getValue( "InnerOrderId" ) );
                    }
                    if ( project.hasValue( "InnerOrderId2" ) ) {
                        thisJob.setValue( "InnerOrderId2", project.getValue( "InnerOrderId2" ) );
                    }
                }
                // The customer is looked up only through a found project.
                Document customer = project == null ? null : cache.getCustomerOfProject ( project );
                if ( customer != null ) {
                    thisJob.setValue( "Customer", customer.getValue( "Customer1" ) );
                }

                // The row lives only in memory and is referenced through a DocumentLink.
                jobs.add( new Value( new DocumentLink( thisJob ) ) );
            }
        }
        // Sorted with the same comparator the sort action uses, so a reload keeps the user's
        // order.
        Sorting currentSorting = new Sorting( sortingCaseSensitive, false );
        currentSorting.sort ( sorting, sortAscending );
        jobs.sort ( currentSorting.getComparator( application ) );
        TimeTrackingConsolidator.setActive( true, application.currentTransaction() );
    }

    /**
     * Rebuilds the whole view from jobs: clears components and the view document, sets a new
     * template, adds the grid when enabled, reads which buttons the field order asks for, adds
     * headers in field order and then one line per job. Header and row cells share the same x
     * positions because unknown fields still take a slot.
     */
    private void install() {
        TimeTrackingConsolidator.setActive( false, application.currentTransaction() );
        // Durations use the configured format and the calendar's working hours per day, 8 when the
        // model has no calendar.
        byte durationFormat = (byte) model.getConfig().getDurationFormat();
        double workingHoursDay = 8;
        if ( model.getCalendar() != null ) {
            Calendar calendar = model.getCalendar();
            workingHoursDay = calendar.getWorkingHoursDay();
        }
        DateTime today = new Value ( new DateTime(), Value.TYPE_DATE ).dateTimeValue();
        DateTime date = model.getDate( model.getCurrentDay() );
        ProjectHierarchyCache cache = ProjectHierarchyCache.getInstance( application );

        // Booking is restricted when the selected day is on or before the employee's
        // TrackingRestriction date; then no Close action is offered and the State, time and
        // Favorite cells are not editable.
        boolean timeTrackingResticted = false;
        Document employee = model.getEmployee();
        if( !employee.getValue( "TrackingRestriction" ).isNull() ) {
            DateTime trackingRestriction = employee.dateValue( "TrackingRestriction" );
            if ( date.compare( trackingRestriction ) <= 0) {
                timeTrackingResticted = true;
            }
        }
        
        // Components and the view document's values are discarded, so every input is rebuilt from
        // jobs and the model.
        clear();
        getDocument( true ).clear();
        templateDocument = new Document( application );
        templateDocument.setType( "JobListView" );
        document.setTemplate( new DocumentBasedTemplate( templateDocument, null, false ) );

        int x = 0;
        int y = 0;
        Color color1 = visualConfig.getShaded1Color();
        Color color2 = Color.white;
        Color colorRunning = visualConfig.getSelectedColor();
        SimpleColumnConfig columnConfig = null;
        ListConfig listConfig = new ListConfig();
        // Grid layout: JobListGrid is declared on both the document and the template, styled as an
        // editor grid without tools and placed on the first line; its column and list
        // configuration are filled by the header loop below.
        if( improvedView ) {
            document.addValue( "JobListGrid", (byte) 7 );
            templateDocument.addValue( "JobListGrid", (byte) 7 );
            columnConfig = new SimpleColumnConfig( application );
            CollectionField collectionField = new CollectionField( templateDocument, "JobListGrid" );
            collectionField.setStyle( ListStyle.EditorGrid );
            collectionField.hideAllTools();
            FieldComponent gridField = addField( new Geometry( 15, 1, x, y ), "JobListGrid" );
            y++;
            gridField.setColumnConfig( columnConfig );
            JobList.createListConfig( listConfig );
            gridField.setListConfig( listConfig );
        }

        // showStopwatch is reset before the field order is read again.
        showStopwatch = false;
        boolean showClose = false;
        boolean showRessources = false;
        DateTime selectedDay = model.getDate ( model.getCurrentDay() );
        boolean selectedDayIsToday = selectedDay.compare ( today ) == 0;

        // First pass only collects which button kinds are requested; every token of an
        // underscore-separated entry is checked, e.g. "Job_StopWatch_Resources" enables the
        // stopwatch and resources. Close is not enabled on a restricted day.
        for ( Iterator<Value> i = fieldOrder.iterator(); i.hasNext(); ) {
            String field = i.next().stringValue();
            if ( field.indexOf ( "_" ) != -1 ) {
                for ( String buttonName : J.each ( new StringTokenizer ( field, "_", false ) ) ) {
                    if ( buttonName.equals ( "StopWatch" ) ) {
                        showStopwatch = true;
                    } else if ( buttonName.equals ( "Close" ) && !timeTrackingResticted ) {
                        showClose = true;
                    } else if ( buttonName.equals ( "Resources" ) ) {
                        showRessources = true;
                    }
                }
            }
        }
        // In the grid, Close and Resources become row actions, and the stopwatch becomes a Status
        // column whose cell reads closed, Start or Stop.
        if( improvedView ) {
            if( showClose ) {
                listConfig.addRowAction( new RowAction( "Close", "ok", Loc.local( "TimeTracker", "Close Job" ), "actionEvent:JobListView_CloseJob" ) );
            }
            if( showRessources ) {
                listConfig.addRowAction( new RowAction( "Resources", "group", Loc.local( "TimeTracker", "Resources" ), "actionEvent:JobListView_Resources" ) );
            }
            if( showStopwatch ) {
                // Status cells are colored by text: the localized "closed" gets the second shaded
                // color and "Stop", shown for a running job, the selected color.
                ValueBasedFormatsImpl coloring = new ValueBasedFormatsImpl();
                ValueBasedFormatImpl format = new ValueBasedFormatImpl();
                format.setComparator( Comparator.Type.Equal );
                format.setValue( Loc.property( "closed" ).toString( application ) );
                format.setBackgroundColor( visualConfig.getShaded2Color() );
                coloring.add( format );
                format = new ValueBasedFormatImpl();
                format.setComparator( Comparator.Type.Equal );
                format.setValue( Loc.local( "TimeTracker", "Stop" ).toString( application ) );
                format.setBackgroundColor( visualConfig.getSelectedColor() );
                coloring.add( format );
                // Clicking a Status cell fires StartStop, handled in the listener.
                ListColumn column = new ListColumn( "Status", Loc.name( "Status" ), SortOrder.UNSORTED, null, coloring, ColumnType.VALUE, null, false, EditorType.None, null );
                column.setColumnAction( "actionEvent:StartStop" );
                columnConfig.add( column );
            }
        }
        // Header pass in field order; the second name argument is the caption key, not the column
        // name.
        Iterator<Value> i1 = fieldOrder.iterator();
        while ( i1.hasNext() ) {
            String field = i1.next().stringValue();
            // Button names after the first underscore are dropped, e.g. "JobName_StopWatch"
            // becomes JobName.
            if ( field.indexOf ( "_" ) != -1 ) {
                field = J.beforeFirst( field, "_" );
            }
            // A WithLink variant shares its base column name; makeTitleButton gets the original
            // field so it can add a LinkTo_ action.
            if ( field.equals( "Job" ) || field.equals ( "JobWithLink" ) ) {
                makeTitleButton( x++, y, "Job", "No.", true, columnConfig, field );
            } else if ( field.equals( "JobName" ) || field.equals ( "JobNameWithLink" ) ) {
                makeTitleButton( x++, y, "JobName", "Job", true, columnConfig, field );
            } else if ( field.equals ( "JobLink" ) ) {
                makeTitleButton( x++, y, "JobLink", "Link", false, columnConfig, field );
            } else if ( field.equals( "Project" ) || field.equals ( "ProjectWithLink" ) ) {
                makeTitleButton( x++, y, "Project", "No.", true, columnConfig, field );
            } else if ( field.equals ( "Active" ) ) {
                if ( active ) {
                    makeTitleButton( x++, y, "Active", "Active", true, columnConfig, field );
                }
            } else if ( field.equals( "ProjectName" ) || field.equals ( "ProjectNameWithLink" ) ) {
                makeTitleButton( x++, y, "ProjectName", "Project", true, columnConfig, field );
            } else if ( field.equals( "TopProject" ) || field.equals ( "TopProjectWithLink" ) ) {
                makeTitleButton( x++, y, "TopProject", "TopProject", true, columnConfig, field );
            } else if ( field.equals( "TopProjectName" ) || field.equals ( "TopProjectNameWithLink" ) ) {
                makeTitleButton( x++, y, "TopProjectName", "TopProjectName", true, columnConfig, field );
            } else if ( field.equals( "Priority" ) ) {
                makeTitleButton( x++, y, "Priority", "Priority", true, columnConfig, field );
            } else if ( field.equals( "ProjectPriority" ) ) {
                makeTitleButton( x++, y, "ProjectPriority", "ProjectPriority", true, columnConfig, field );
            } else if ( field.equals( "Customer" ) ) {
                makeTitleButton( x++, y, "Customer", "Customer", true, columnConfig, field );
            } else if ( field.equals( "DueTime" ) ) {
                makeTitleButton( x++, y, "DueTime", "DueTime", true, columnConfig, field );
            } else if ( field.equals( "AssessableTime" ) ) {
                makeTitleButton( x++, y, "AssessableTime", "AssessableTime", true, columnConfig, field );
            } else if ( field.equals( "Time" ) ) {
                makeTitleButton( x++, y, "Time", "EstimatedTime", true, columnConfig, field );
            } else if ( field.equals( "ProcessNumberWithLink" ) ) {
                makeTitleButton( x++, y, "ProcessNumber", "ProcessNumber", true, columnConfig, field );
            } else if ( field.equals( "ProcessNumber" ) ) {
                makeTitleButton( x++, y, "ProcessNumber", "ProcessNumber", true, columnConfig, field );
            } else if ( field.equals( "JobNumberWithLink" ) ) {
                makeTitleButton( x++, y, "JobNumber", "JobNumber", true, columnConfig, field );
            } else if ( field.equals( "JobNumber" ) ) {
                makeTitleButton( x++, y, "JobNumber", "JobNumber", true, columnConfig, field );
            } else if ( field.equals( "TotalTime" ) ) {
                makeTitleButton( x++, y, "TotalTime", "ActualTime", true, columnConfig, field );
            } else if ( field.equals( "RemainingTime" ) ) {
                makeTitleButton( x++, y, "RemainingTime", "RemainingTime", true, columnConfig, field );
            } else if ( field.equals( "State" ) ) {
                // The grid column is captioned StatePercent, the old layout uses State.
                String caption = "State";
                if( improvedView ) {
                    caption = "StatePercent";
                }
                makeTitleButton( x++, y, "State", caption, true, columnConfig, field );
            } else if ( field.equals( "LastState" ) ) {
                makeTitleButton( x++, y, "LastState", "LastState", true, columnConfig, field );
            } else if ( field.equals( "TimeToCompletion" ) || field.equals( "TimeToCompletionFixed" )) {
                String caption = "TimeToCompletion";
                if( improvedView ) {
                    if(model.getConfig().getDurationFormatTimeToCompletion() == 2 ) {
                        caption = "TimeToCompletionPd";
                    } else {
                        caption = "TimeToCompletionH";
                    }
                }
                makeTitleButton( x++, y, field, caption, false, columnConfig, field );    
            } else if ( field.equals( "BilledTime" ) ) {
                String caption = field;
                makeTitleButton( x++, y, field, caption, false, columnConfig, field );
            } else if ( field.equals( "ProjectNumber" ) ) {
                makeTitleButton( x++, y, "ProjectNumber", "ProjectNumber", true, columnConfig, field );
            } else if ( field.equals( "ProcessEstimatedTime" ) ) {
                makeTitleButton( x++, y, "ProcessEstimatedTime", "ProcessEstimatedTime", true, columnConfig, field );
            } else if ( field.equals( "ProcessCurrentTime" ) ) {
                makeTitleButton( x++, y, "ProcessCurrentTime", "ProcessCurrentTime", true, columnConfig, field );
            } else if ( field.equals( "EstimatedTimeTwo" ) ) {
                makeTitleButton( x++, y, "EstimatedTimeTwo", "EstimatedTimeTwo", true, columnConfig, field );
            } else if ( field.equals( "ProcessBudget" ) ) {
                makeTitleButton( x++, y, "ProcessBudget", "ProcessBudget", true, columnConfig, field );
            } else if ( field.equals( "EstimatedMinusAssessable" ) ) {
                makeTitleButton( x++, y, "EstimatedMinusAssessable", "EstimatedMinusAssessable", true, columnConfig, field );

            } else if ( field.equals( "DescriptionInternal" ) ) {
                makeTitleButton( x++, y, "DescriptionInternal", "DescriptionInternal", true, columnConfig, field );
            } else if ( field.equals( "ActiveDay" ) ) {
                makeTitleButton( x++, y, "ActiveDay", "ActiveDay", true, columnConfig, field );
            } else if ( field.equals( "LastEstimationDay" ) && fieldOrder.contains( new Value( "LastEstimationDay" ) ) ) {
                makeTitleButton( x++, y, "LastEstimationDay", "LastEstimationDay", true, columnConfig, field );
            } else if ( field.equals( "Favorite" ) && fieldOrder.contains( new Value( "Favorite" ) ) ) {
                makeTitleButton( x++, y, "Favorite", "Favorite", true, columnConfig, field );
            } else if ( field.equals( "Occupation" ) || field.equals ( "OccupationWithLink" ) ) {
                makeTitleButton( x++, y, "Occupation", "Occupation", true, columnConfig, field );
            } else if ( field.equals( "Difference" ) ) {
                makeTitleButton( x++, y, "Difference", "Difference", true, columnConfig, field );
            } else if ( field.equals( "InnerOrderId" ) ) {
                makeTitleButton( x++, y, "InnerOrderId", "InnerOrderId", true, columnConfig, field );
            } else if ( field.equals( "InnerOrderId2" ) ) {
                makeTitleButton( x++, y, "InnerOrderId2", "InnerOrderId2", true, columnConfig, field );
            } else if ( field.equals( "DescriptiveText" ) ) {
                makeTitleButton( x++, y, "DescriptiveText", "DescriptiveText", true, columnConfig, field );
            } else {
                // Unknown fields still take a column slot so later headers line up with the row
                // cells below.
                x++;
            }
            // Since oldStyle is the inverse of improvedView, the grid view steps x back after each
            // header, so x does not advance there.
            if( improvedView ) {
                if( !oldStyle ) {
                    x--;
                }
            }
        }
        
        // Only the grid layout has a row collection; in the old layout rows stays null.
        ValueList rows = null;
        if( improvedView ) {
            rows = document.collectionValue( "JobListGrid" );
        }
        
        // One line per job in jobs order, so j is the row key used in every per-row name and
        // action.
        for ( int j = 0; j < jobs.size(); j++ ) {
            Document job = jobs.get( j ).documentLinkValue().checkDocument();
            JobProps jobProps = new JobProps( job, selectedDay, showStopwatch, selectedDayIsToday );
            boolean jobIsClosed = jobProps.jobIsClosed;
            boolean jobIsRunning = jobProps.jobIsRunning;
            boolean showStopwatchForJob = jobProps.showStopwatchForJob;
            boolean fullJobAccess = jobProps.fullJobAccess;
            int jobAccess = jobProps.jobAccess;
            // Lines alternate between shaded (even index) and white (odd); a running job takes the
            // selected color instead.
            Color color = j % 2 == 0 ? color1 : color2;
            if ( jobIsRunning ) {
                color = colorRunning;
            }
            // Each grid row records its index in jobs as Index, which the CloseJob and StartStop
            // actions read back.
            RowDocument row = null;
            if( improvedView ) {
                row = new RowDocument( application );
                row.addValue( "Index", new Value( j ) );
                row.setType( "JobListViewRow" );
                rows.add( new DocumentLink( row ) );
            }
            y++;
            x = 0;
            // Status is closed for closed jobs, Stop or Start where the stopwatch applies, and
            // empty otherwise.
            if( improvedView ) {
                String status = "";
                if ( jobIsClosed ) {
                    status = Loc.property( "closed" ).toString( application ) ;
                } else if ( showStopwatchForJob ) {
                    if ( jobIsRunning ) {
                        status = Loc.local( "TimeTracker", "Stop" ).toString( application );
                    } else {
                        status = Loc.local( "TimeTracker", "Start" ).toString( application );
                    }
                }
                row.addValue( "Status", new Value( status ) );
            }
            // Cell pass: button names in an entry become Button objects placed before the cell
            // text, in the order they are named.
            for ( Iterator<Value> i2 = fieldOrder.iterator(); i2.hasNext(); ) {
                String field = i2.next().stringValue();
                Vector<Button> buttons = new Vector<>();
                // Button creation uses the full entry, so "Job_Close_StopWatch" puts the close
                // button before the stopwatch.
                if ( field.indexOf( "_" ) != -1 ) {
                    StringTokenizer tokenizer = new StringTokenizer( field, "_", false );
                    while ( tokenizer.hasMoreTokens() ) {
                        String buttonName = tokenizer.nextToken();
                        if ( buttonName.equals( "StopWatch" ) ) {
                            buttons.addElement( getJobStopwatchButton( job, today, jobAccess, selectedDay, selectedDayIsToday, showStopwatchForJob, jobIsRunning ) );
                        } else if ( buttonName.equals( "Close" ) ) {
                            buttons.addElement( getJobCloseButton( job, j, jobAccess, jobIsClosed, timeTrackingResticted, fullJobAccess ) );
                        } else if ( buttonName.equals( "Resources" ) ) {
                            buttons.addElement( getResourceIcon( job ) );
                        }
                    }
                    // The field is cut at the first underscore only after its buttons are
                    // collected.
                    field = field.substring( 0, field.indexOf( "_" ) );
                }
                if ( field.equals( "Job" ) ) {
                    makeField( x++, y, job.stringValue( "Job" ), color, null, buttons, cache, row, field );
                } else if ( field.equals( "JobName" ) ) {
                    makeField( x++, y, job.stringValue( "JobName" ), color, null, buttons, cache, row, field );
                } else if ( field.equals( "JobWithLink" ) ) {
                    makeField( x++, y, job.stringValue( "Job" ), color, job.documentLinkValue( "JobDocument" ).checkDocument(), buttons, cache, row, field );
                } else if ( field.equals( "JobNameWithLink" ) ) {
                    makeField( x++, y, job.stringValue( "JobName" ), color, job.documentLinkValue( "JobDocument" ).checkDocument(), buttons, cache, row, field );
                } else if ( field.equals( "JobLink" ) ) {
                    makeJobLinkField( x++, y, job, color, j, row );
                } else if ( field.equals( "Project" ) ) {
                    makeField( x++, y, job.stringValue( "Project" ), color, null, buttons, cache, row, field );
                } else if ( field.equals( "ProjectWithLink" ) ) {
                    // A project missing from the cache raises DataNotFoundException; the cell is
                    // then drawn without a link.
                    Document project = null;
                    try {
                        project = cache.getProjectOfJob( Links.getFirstKey( application, job.documentLinkValue( "JobDocument" ) ) );
                    } catch ( DataNotFoundException ex ) {
                    }
                    makeField( x++, y, job.stringValue( "Project" ), color, project, buttons, cache, row, field );
                } else if ( field.equals( "ProcessNumberWithLink" ) ) {
                    makeField( x++, y, job.stringValue( "ProcessNumber" ), color, job.documentLinkValue( "JobDocument" ).checkDocument(), buttons, cache, row, field );
                } else if ( field.equals( "ProcessNumber" ) ) {
                    makeField( x++, y, job.stringValue( "ProcessNumber" ), color, null, buttons, cache, row, field );
                } else if ( field.equals( "JobNumberWithLink" ) ) {
                    makeField( x++, y, job.stringValue( "JobNumber" ), color, job.documentLinkValue( "JobDocument" ).checkDocument(), buttons, cache, row, field );
                } else if ( field.equals( "JobNumber" ) ) {
                    makeField( x++, y, job.stringValue( "JobNumber" ), color, null, buttons, cache, row, field );
                } else if ( field.equals( "Active" ) ) {
                    if ( active ) {
                        makeField( x++, y, application.getCaption( "Value.Active", job.stringValue( "Active" ) ), color, null, buttons, cache, row, field );
                    }
                } else if ( field.equals( "ProjectName" ) ) {
                    makeField( x++, y, job.stringValue( "ProjectName" ), color, null, buttons, cache, row, field );
                } else if ( field.equals( "ProjectNameWithLink" ) ) {
                    Document project = null;
                    try {
                        project = cache.getProjectOfJob( Links.getFirstKey( application, job.documentLinkValue( "JobDocument" ) ) );
                    } catch ( DataNotFoundException ex ) {
                    }
                    makeField( x++, y, job.stringValue( "ProjectName" ), color, project, buttons, cache, row, field );
                } else if ( field.equals( "ProjectNumber" ) ) {
                    makeField( x++, y, job.stringValue( "ProjectNumber" ), color, null, buttons, cache, row, field );
                } else if ( field.equals( "TopProject" ) ) {
                    makeField( x++, y, job.stringValue( "TopProject" ), color, null, buttons, cache, row, field );
                } else if ( field.equals( "ProcessEstimatedTime" ) ) {
                    // Hour values are shown as Durations built from the calendar's working hours
                    // per day, formatted with the configured duration format and the user's number
                    // format.
                    makeField( x++, y, new Duration( workingHoursDay, job.doubleValue( "ProcessEstimatedTime" ) ).format( durationFormat, userNumberFormat ).toString( application ), 
                            color, null, buttons, cache, row, field );
                } else if ( field.equals( "ProcessCurrentTime" ) ) {
                    makeField( x++, y, new Duration( workingHoursDay, model.getProcessCurrentTime( job.createDocumentLink() ) ).format( durationFormat, userNumberFormat ).toString( application ), 
                            color, null, buttons, cache, row, field );
                } else if ( field.equals( "TopProjectWithLink" ) ) {
                    Document topProject = null;
                    try {
                        topProject = cache.getTopProjectOfJob( Links.getFirstKey( application, job.documentLinkValue( "JobDocument" ) ) );
                    } catch ( DataNotFoundException ex ) {
                    }
                    makeField( x++, y, job.stringValue( "TopProject" ), color, topProject, buttons, cache, row, field );
                } else if ( field.equals( "TopProjectName" ) ) {
                    makeField( x++, y, job.stringValue( "TopProjectName" ), color, null, buttons, cache, row, field );
                } else if ( field.equals( "TopProjectNameWithLink" ) ) {
                    Document topProject = null;
                    try {
                        topProject = cache.getTopProjectOfJob( Links.getFirstKey( application, job.documentLinkValue( "JobDocument" ) ) );
                    } catch ( DataNotFoundException ex ) {
                    }
                    makeField( x++, y, job.stringValue( "TopProjectName" ), color, topProject, buttons, cache, row, field );
                } else if ( field.equals( "Priority" ) ) {
                    makeField( x++, y, application.getCaption( "Value.Priority", job.stringValue( "Priority" ) ), color, null, buttons, cache, row, field );
                } else if ( field.equals( "ProjectPriority" ) ) {
                    Document project = null;
                    try {
                        project = cache.getProjectOfJob( Links.getFirstKey( application, job.documentLinkValue( "JobDocument" ) ) );
                    } catch ( DataNotFoundException ex ) {
                    }
                    // Project priority is read from the project found in the cache, not from the
                    // row, and is empty without a project.
                    makeField( x++, y, project == null ? "" : application.getCaption( "Value.Priority", project.stringValue( "Priority" ) ), color, null, buttons, cache, row, field );
                } else if ( field.equals( "Customer" ) ) {
                    makeField( x++, y, job.stringValue( "Customer" ), color, null, buttons, cache, row, field );
                } else if ( field.equals( "DueTime" ) ) {
                    // The cell text is the formatted date, while the original Value is passed
                    // along so that the grid keeps the date itself.
                    Value orig = job.getValue( "DueTime" );
                    makeField( x++, y, new Value( orig, Value.TYPE_DATE ).stringValue(), color, null, buttons, cache, row, field, orig );
                } else if ( field.equals( "Time" ) ) {
                    makeField( x++, y, new Duration( workingHoursDay, job.doubleValue( "Time" ) ).format( durationFormat, userNumberFormat ).toString( application ), 
                            color, null, buttons, cache, row, field );
                } else if ( field.equals( "TotalTime" ) ) {
                    makeField( x++, y, new Duration( workingHoursDay, job.doubleValue( "TotalTime" ) ).format( durationFormat, userNumberFormat ).toString( application ), 
                            color, null, buttons, cache, row, field );
                } else if ( field.equals( "RemainingTime" ) ) {
                    makeField( x++, y, new Duration( workingHoursDay, job.doubleValue( "RemainingTime" ) ).format( durationFormat, userNumberFormat ).toString( application ), 
                            color, null, buttons, cache, row, field );
                } else if ( field.equals( "AssessableTime" ) ) {
                    makeField( x++, y, new Duration( workingHoursDay, job.doubleValue( "AssessableTime" ) ).format( durationFormat, userNumberFormat ).toString( application ), 
                            color, null, buttons, cache, row, field );
                } else if ( field.equals( "State" ) ) {
                    makeStateField( x++, y, job, color, j, row, jobIsClosed, timeTrackingResticted, fullJobAccess );
                } else if ( field.equals( "LastState" ) ) {
                    // Two decimal places with a leading space and a trailing percent sign.
                    makeField( x++, y, " " + StringUtils.printPrecision( job.doubleValue( "LastState" ), 2 ) + "%", color, null, buttons, cache, row, field );
                } else if ( field.equals( "TimeToCompletion" ) ) {
                    makeTimeToCompletionField( x++, y, job, color, j, row, jobIsClosed, timeTrackingResticted, fullJobAccess );           
                } else if ( field.equals( "TimeToCompletionFixed" ) ) {
                    // Fixed remaining time is estimate minus tracked total, e.g. 20 − 7.5 = 12.5;
                    // it goes negative when more was tracked than estimated.
                    double ttcFixed = job.doubleValue( "Time" ) - job.doubleValue( "TotalTime" );
                    makeField( x++, y,  new Duration( workingHoursDay, ttcFixed ).format( durationFormat, userNumberFormat ).toString( application ), color, null, 
                            buttons, cache, row, field );
                } else if ( field.equals( "BilledTime" ) ) {
                    double billedTime = job.doubleValue( "BilledTime" );
                    makeField( x++, y, new Duration( workingHoursDay, billedTime ).format( durationFormat, userNumberFormat ).toString( application ), 
                           color, null, buttons, cache, row, field );
                } else if ( field.equals( "EstimatedTimeTwo" ) ) {
                    makeField( x++, y,new Duration( workingHoursDay, job.doubleValue( "EstimatedTimeTwo" ) ).format( durationFormat, userNumberFormat ).toString( application ),
                             color, null, buttons, cache, row, field );
                } else if ( field.equals( "EstimatedMinusAssessable" ) ) {
                    // By default estimate minus assessable time; when the job document has
                    // EstimationState it is estimate minus actual time clamped at 0, as in load().
                    double temp = job.doubleValue( "Time" ) - job.doubleValue( "AssessableTime" );
                    Document realJob = job.documentLinkValue( "JobDocument" ).checkDocument();
                    if(realJob != null && realJob.hasValue("EstimationState")) {
                        temp = realJob.doubleValue( "EstimatedTime" )  - realJob.doubleValue( "ActualTime" );
                        if(temp < 0) {
                            temp = 0;
                        }
                    }
                    makeField( x++, y,  new Duration( workingHoursDay, temp ).format( durationFormat, userNumberFormat ).toString( application ), color, null, 
                            buttons, cache, row, field );
                } else if ( field.equals ( "DescriptionInternal" ) ) {
                    makeField( x++, y,  job.stringValue( "DescriptionInternal" ), color, null, buttons, cache, row, field );
                } else if ( field.equals( "ProcessBudget" ) ) {
                    // Remaining process budget is the process's estimated minus actual time, read
                    // without access control by ProcessId; on a datastore or access error it is
                    // logged and 0 is shown.
                    double diff = 0;
                    try {
                        DocumentLink procLink = new DocumentLink( "Default", "Process", job.getValue( "ProcessId" ) );
                        procLink.setAccessControl( false );
                        Document process = application.getDocument( procLink );
                        if ( process != null ) {
                            double estTime = process.doubleValue( "EstimatedTime" );
                            double trackedTime = process.doubleValue( "ActualTime" );
                            diff = estTime - trackedTime;
                        }
                    } catch ( DatastoreException ex ) {
                        application.log( ex );
                    } catch ( AccessException ex ) {
                        application.log( ex );
                    }
                    makeField( x++, y, new Duration( workingHoursDay, diff ).format( durationFormat, userNumberFormat ).toString( application ), color, null, buttons, cache, row, field );
                } else if ( field.equals( "ActiveDay" ) ) {
                    makeField( x++, y, model.getDate ( model.getCurrentDay() ).getDateString(), color, null, buttons, cache, row, field );
                } else if ( field.equals( "LastEstimationDay" ) && fieldOrder.contains( new Value( "LastEstimationDay" ) ) ) {
                    // Unlike load(), the lookup passes today's time; no estimation leaves the cell
                    // empty.
                    String temp = "";
                    Document realJob = job.documentLinkValue( "JobDocument" ).checkDocument();
                    if(realJob != null) {
                        de.norvovex.pmkernel.Job jobEntity = new JobDocument( realJob );
                        LastEstimation lastEstimation = jobEntity.findLastEstimation( today.getTime(), true, TimeTrackingCache.NO_CACHE );
                        if( lastEstimation != null) {
                            temp = new DateTime ( lastEstimation.getLastEstimationDate() ).getDateString();
                        }
                    }
                    makeField( x++, y, temp, color, null, buttons, cache, row, field );
                } else if ( field.equals( "Favorite" ) ) {
                    makeFavoriteField( x++, y, job, color, j, row, jobIsClosed, timeTrackingResticted, fullJobAccess );
                } else if ( field.equals( "OccupationWithLink" ) ) {
                    // The cell links to the job's Occupation document; if following the link
                    // fails, the error is logged and no cell is drawn for that row.
                    Document realJob = job.documentLinkValue( "JobDocument" ).checkDocument();
                    try {
                        Document occupation = realJob.followLink( "Occupation", false );
                        makeField( x++, y, job.stringValue( "Occupation" ), color, occupation, buttons, cache, row, field );
                    } catch ( Exception ex ) {
                        application.log ( ex );
                    }
                } else if ( field.equals( "Occupation" ) ) {
                    makeField( x++, y, job.stringValue( "Occupation" ), color, null, buttons, cache, row, field );
                } else if ( field.equals( "Difference" ) ) {
                    double diff = job.doubleValue( "Difference" );
                    makeField( x++, y, new Duration( workingHoursDay, diff ).format( durationFormat, userNumberFormat ).toString( application ), color, null, buttons, cache, row, field );
                } else if ( field.equals ( "InnerOrderId" ) || field.equals ( "InnerOrderId2" ) ) {
                    // Both inner order ids come from the job's project and are empty without one.
                    Document project = null;
                    try {
                        project = cache.getProjectOfJob( Links.getFirstKey( application, job.documentLinkValue( "JobDocument" ) ) );
                    } catch ( DataNotFoundException ex ) {
                    }
                    if(field.equals( "InnerOrderId" )) {
                        makeField( x++, y, project == null ? "" : project.stringValue( "InnerOrderId" ), color, null, buttons, cache, row, field );
                    }
                    if(field.equals( "InnerOrderId2" )) {
                        makeField( x++, y, project == null ? "" : project.stringValue( "InnerOrderId2" ), color, null, buttons, cache, row, field );
                    }
                } else if ( field.equals( "DescriptiveText" ) ) {
                    makeField( x++, y, job.stringValue( "DescriptiveText" ), color, null, buttons, cache, row, field );
                } else {
                    x++;
                }
            }
        }
        // Redisplay and consolidator reactivation follow only after every row is built.
        redisplay();
        TimeTrackingConsolidator.setActive( true, application.currentTransaction() );
    }

    /**
     * Shows the model's State for the job, not the row's cached value. The cell is editable only
     * with full access on an open job on an unrestricted day. Closed jobs show 100 in the grid and
     * "100%" as a label.
     */
    private void makeStateField( int x, int y, Document job, Color color, int j, RowDocument row, boolean jobIsClosed, 
            boolean restricted, boolean fullJobAccess ) {
        boolean editable = fullJobAccess && !jobIsClosed && ! restricted;
        Value state = model.getJobState( model.getJobIndex( job.getValue( "Job" ).stringValue() ) );

        if (state == null) {
            state = new Value( Value.TYPE_DOUBLE );
        }
        if( improvedView ) {
            if( !jobIsClosed ) {
                row.addValue( "State", state );
            } else {
                row.addValue( "State", new Value( 100 ) );
            }
            row.setEnabled( "State", editable );
        }
        // Old layout: the cell is bound to document field JobList_State_Job_<row>, which hasValue,
        // getValue and setValue address, and gets the unit "%".
        if( oldStyle ) {
            String fieldname = "JobList_State_Job_" + j;
            ViewComponent viewComponent;
            // The created component is cast to FieldComponent when editable and to LabelComponent
            // otherwise, so the two kind numbers passed here must match those types.
            if ( editable ) {
                viewComponent = createViewComponent ( (byte) 3, fieldname, x, y, 1, 1 );
                ((FieldComponent) viewComponent).setTextColumns( 5 );
            } else {
                viewComponent = createViewComponent( (byte) 1, fieldname, x, y, 1, 1 );
                if( !jobIsClosed ) {
                    ((LabelComponent) viewComponent).setCaption( job.stringValue( "State" ) );
                } else {
                    ((LabelComponent) viewComponent).setCaption( "100%" );
                }
            }
            viewComponent.setBackgroundColor( color );
            getDocument( true ).addValue( fieldname, new Value( state ), false );
            getDocument( true ).setProperty( fieldname, "Unit", new Value( "%" ) );
            install( viewComponent );
        }
        // Tells the listener that emptying this input counts as a change.
        hasStateField = true;
    }

    /**
     * Favorite is editable under the same rule as State. The grid cell is disabled unless
     * editable; the old layout creates the same component kind for each row whatever editable
     * says.
     */
    private void makeFavoriteField( int x, int y, Document job, Color color, int j, RowDocument row, boolean jobIsClosed, 
            boolean restricted, boolean fullJobAccess ) {
        boolean editable = fullJobAccess && !jobIsClosed && ! restricted;
        Value favorite = job.getValue( "Favorite" );
        if( improvedView ) {
            row.addValue( "Favorite", favorite );
            row.setEnabled( "Favorite", editable );
        }
        if( oldStyle ) {
            String fieldname = "JobList_Favorite_Job_" + j;
            ViewComponent viewComponent = createViewComponent( (byte) 3, fieldname, x, y, 1, 1 );
            viewComponent.setBackgroundColor( color );
            // The document field is added only when missing, so a value already in the view
            // document is kept.
            if ( !getDocument().hasValue( fieldname ) ) {
                getDocument( true ).addValue( fieldname, new Value( favorite ), false );
            }
            install( viewComponent );
        }
    }

    /**
     * Cell holding a link to the job document with an empty temporary caption; in the old layout
     * its document field is marked not Enabled.
     */
    private void makeJobLinkField( int x, int y, Document job, Color color, int j, Document row ) {
        DocumentLink jobLink = job.documentLinkValue( "JobDocument" );
        jobLink.setTempCaption( "" );
        Value link = new Value( jobLink );
        if( improvedView ) {
            row.addValue( "JobLink", link );
        }
        if( oldStyle ) {
            String fieldname = "JobList_Link_Job_" + j;
            ViewComponent viewComponent = createViewComponent( (byte) 3, fieldname, x, y, 1, 1 );
            viewComponent.setBackgroundColor( color );
            Document document = getDocument( true );
            document.addValue( fieldname, link, false );
            document.setProperty( fieldname, "Enabled", new Value( false ) );
            install( viewComponent );
        }
    }
    
    /**
     * Time to completion comes from the model in hours and is editable under the same rule as
     * State. In the grid, format 2 converts it to days with the user's hours per day (8 when zero
     * or less), the reverse of getValue; closed jobs show 0.
     */
    private void makeTimeToCompletionField( int x, int y, Document job, Color color, int j, RowDocument row, boolean jobIsClosed, boolean restricted, boolean fullJobAccess ) {
        boolean editable = fullJobAccess && !jobIsClosed && ! restricted;
        Value timeToCompletion = model.getJobTimeToCompletion(model.getJobIndex( job.getValue( "Job" ).stringValue() ));
        boolean empty = false;
        if(J.isNull(timeToCompletion)) {
            timeToCompletion = new Value ( Value.TYPE_DOUBLE );
            empty = true;
        }
        if( improvedView ) {
            if( !jobIsClosed ) {
                // An empty value skips the conversion and is shown empty.
                if( model.getConfig().getDurationFormatTimeToCompletion() == 2 && !empty ) {
                    double hoursPerDay = application.getUserHoursPerDay();
                    Duration duration = new Duration( hoursPerDay <= 0 ? 8 : hoursPerDay );
                    duration.setHours( timeToCompletion.doubleValue() );
                    row.addValue( "TimeToCompletion", Value.create( duration.getDays() ) );
                } else {
                    row.addValue( "TimeToCompletion", timeToCompletion );
                }
            } else {
                row.addValue( "TimeToCompletion", new Value ( 0 ) );
            }
            row.setEnabled( "TimeToCompletion", editable );
        }
        if( oldStyle ) {
            // Old layout: the cell is bound to JobList_TimeToCompletion_Job_<row>; read-only
            // labels show the model's value, or "0h" for closed jobs.
            String fieldname = "JobList_TimeToCompletion_Job_" + j;
            ViewComponent viewComponent;
            if ( editable ) {
                viewComponent = createViewComponent ( (byte) 3, fieldname, x, y, 1, 1 );
                ((FieldComponent) viewComponent).setTextColumns( 5 );
            } else {
                viewComponent = createViewComponent( (byte) 1, fieldname, x, y, 1, 1 );
                if( !jobIsClosed ) {
                    Value state = model.getJobTimeToCompletion( model.getJobIndex( job.getValue( "Job" ).stringValue() ) );
                    if(state != null && !state.isNull()) {
                       ((LabelComponent) viewComponent).setCaption( state.stringValue() );
                    }
                } else {
                    ((LabelComponent) viewComponent).setCaption( "0h" );
                }
            }
            viewComponent.setBackgroundColor( color );
            try {
                Document document = getDocument( true );
                document.addValue( fieldname, new Value( timeToCompletion ), false );
                // Format 0 shows a plain number with two decimals and unit h; any other format
                // shows a duration, with hours for 1 and 3 and days for 2 and 3, so 3 shows both.
                if( model.getConfig().getDurationFormatTimeToCompletion() == 0) {
                    document.setProperty( fieldname, "Precision", new Value( 2 ) );
                    document.setProperty( fieldname, "Unit", new Value( "h" ) );
                    document.setProperty( fieldname, "TextColumns", new Value( 5 ) );
                } else {
                    document.setProperty( fieldname, "SubType", new Value( "DURATION" ) );
                    document.setProperty( fieldname, "ShowUnit",  new Value( true ) );
                    document.setProperty( fieldname, "ShowHours",  Value.create( model.getConfig().getDurationFormatTimeToCompletion() == 1 
                            || model.getConfig().getDurationFormatTimeToCompletion() == 3 ) );
                    document.setProperty( fieldname, "ShowDays",  Value.create( model.getConfig().getDurationFormatTimeToCompletion() == 2 
                            || model.getConfig().getDurationFormatTimeToCompletion() == 3 ) );
                }
            } catch ( DuplicateValueException ex ) {}
            install( viewComponent );
            
        }
    }
    
    /**
     * Adds one header: in the grid a ListColumn named name with its caption from the Application
     * captions, in the old layout a sort button or a plain label at (x, y).
     */
    private void makeTitleButton( int x, int y, String name, String caption, boolean sortable, SimpleColumnConfig columnConfig, String originalField ) {
        if( improvedView ) {
            // Only State and TimeToCompletion get number editors and Favorite a checkbox; every
            // other grid column is read-only.
            EditorType editorType = EditorType.None;
            if(name.equals( "State" ) ) {
                editorType = EditorType.Number;
            } else if ( name.equals( "TimeToCompletion" ) ) {
                editorType = EditorType.Number;
            } else if ( name.equals( "Favorite" ) ) {
                editorType = EditorType.Checkbox;
            }
            ListColumn column = new ListColumn( name, Loc.local( "Application", caption ), SortOrder.UNSORTED, null, null, ColumnType.VALUE, null, false, editorType, null );
            // The column action uses the base name, matching the Link_<name> value that makeField
            // stores in each row.
            if( originalField.endsWith( "WithLink" ) ) {
                column.setColumnAction( "actionEvent:LinkTo_" + name );
            }
            // Time, date and state columns are right-aligned.
            if( name.equals( "AssessableTime" ) || name.equals( "Time" ) || name.equals( "BilledTime" ) || name.equals( "TotalTime" ) || name.equals( "RemainingTime" ) || name.equals( "TimeToCompletion" ) || name.equals( "TimeToCompletionFixed" ) || name.equals( "ProcessEstimatedTime" ) || name.equals( "ProcessCurrentTime" ) || name.equals( "EstimatedTimeTwo" ) || name.equals( "ProcessBudget" ) || name.equals( "EstimatedTimeTwo" ) ||  name.equals( "EstimatedMinusAssessable" ) || name.equals( "LastEstimationDay" ) || name.equals( "State" ) ) {
                column.setAlign( Align.Right );
            }
            columnConfig.add( column );
        }
        if( oldStyle ) {
            ViewComponent viewComponent = null;
            if ( sortable ) {
                viewComponent = createViewComponent( (byte) 2, "JobList_" + x + ":" + y, x, y, 1, 1 );
                // The current sort column offers the opposite direction; every other sortable
                // column starts ascending. E.g. with DueTime ascending, the DueTime header fires
                // DESC_Sort_DueTime and Priority fires ASC_Sort_Priority.
                if ( sorting.equals( name ) ) {
                    if ( sortAscending ) {
                        ((ButtonComponent) viewComponent).setImage( "sort_asc_b1_lightgray_16.gif" );
                        ((ButtonComponent) viewComponent).setOnAction( "actionEvent:DESC_Sort_" + name );
                        ((LabelComponent) viewComponent).setToolTip ( application.getCaption( "TimeTracker","Sort descending by" ) + " " + application.getCaption( caption ) );
                    } else {
                        ((ButtonComponent) viewComponent).setImage( "sort_desc_b1_lightgray_16.gif" );
                        ((ButtonComponent) viewComponent).setOnAction( "actionEvent:ASC_Sort_" + name );
                        ((LabelComponent) viewComponent).setToolTip ( application.getCaption( "TimeTracker","Sort ascending by" ) + " " + application.getCaption( caption ) );
                    }
                } else {
                    ((ButtonComponent) viewComponent).setImage( "sort_unsorted_b1_lightgray_16.gif" );
                    ((ButtonComponent) viewComponent).setOnAction( "actionEvent:ASC_Sort_" + name );
                    ((LabelComponent) viewComponent).setToolTip ( application.getCaption( "TimeTracker","Sort ascending by" ) + " " + application.getCaption( caption ) );
                }
            } else {
                // Non-sortable headers are plain captions.
                viewComponent = createViewComponent( (byte) 1, "JobList_" + x + ":" + y, x, y, 1, 1 );
            }
            ((LabelComponent) viewComponent).setCaption( application.getCaption( caption ) );
            viewComponent.setBackgroundColor( visualConfig.getListHeaderColor() );
            install( viewComponent );
        }
    }

    /**
     * Resources icon: null when the job document has no ResourceItems field or none are listed,
     * the bare icon for exactly one, and the count as text for more, e.g. 3 items give text "3".
     * makeField turns a null entry into an empty placeholder cell.
     */
    private Button getResourceIcon( Document job ) {
        String iconResource = "group_i1_22.gif";
        String toolTip   = application.getCaption( "TimeTracker", "Resources" );
        Button button    = new Button( null, iconResource, toolTip, null, 30 );
        if ( job.documentLinkValue( "JobDocument" ).checkDocument().hasValue( "ResourceItems" ) ) {
            int resourceCounter = job.documentLinkValue( "JobDocument" ).checkDocument().collectionValue( "ResourceItems" ).size();
            if(resourceCounter == 1) {
                return button;
            } else if(resourceCounter > 1) {
                button.text = "" + resourceCounter;
                return button;
            }
        }
        return null;
    }
    
    /**
     * Stopwatch button for one row: a blank placeholder 25 wide when the job gets no stopwatch,
     * otherwise a start or stop button carrying the job key.
     */
    private Button getJobStopwatchButton( Document job, DateTime today, int jobAccess, DateTime selectedDay, boolean selectedDayIsToday, boolean showStopwatchForJob, boolean jobIsRunning ) {
        if ( !showStopwatchForJob ) {
            return new Button( null, null, null, null, 25 );
        } else {
            String jobId = job.stringValue( "Job" );
            // The tooltip names the job by process number when the field order has
            // ProcessNumberWithLink_StopWatch, otherwise by job number, and by job key when the
            // chosen number is empty.
            if ( fieldOrder.contains( new Value( "ProcessNumberWithLink_StopWatch" ) ) ) {
                if ( !job.getValue( "ProcessNumber" ).isNull() ) {
                    jobId = job.stringValue( "ProcessNumber" );
                }
            } else {
                if ( !job.getValue( "JobNumber" ).isNull() ) {
                    jobId = job.stringValue( "JobNumber" );
                }
            }
            String icon    = "timer_on_b1_lightgray_22.gif";
            String tooltip = application.getCaption( "TimeTracker", "Stop Tracking on" ) + " " + jobId;
            String action  = "actionEvent:Stop_" + job.getValue( "Job" );
            // A running job shows the on icon with a Stop_ action; otherwise the off icon with
            // Start_.
            if ( !jobIsRunning ) {
                tooltip = application.getCaption( "TimeTracker", "Start Tracking on" ) + " " + jobId;
                action  = "actionEvent:Start_" + job.getValue( "Job" );
                icon    = "timer_off_b1_lightgray_22.gif";
            }
            return new Button( null, icon, tooltip, action, 25 );
        }
    }

    /**
     * Close button for row jobIndex, naming the job in its tooltip the same way as the stopwatch
     * button. It keeps Close_<row> only for an open job on an unrestricted day with full access
     * and a loadable job document.
     */
    private Button getJobCloseButton( Document job, int jobIndex, int jobAccess, boolean jobIsClosed, boolean restricted, boolean fullJobAccess ) {
        String iconEnabled = "ok_b1_lightgray_22.gif";
        String iconClosed = "cancel_i1_22.gif";
        String iconLocked = "lock_b1_lightgray_22.gif";
        String jobId = job.stringValue( "Job" ); 
        if ( fieldOrder.contains( new Value( "ProcessNumberWithLink_StopWatch" ) ) ) {
            if ( !job.getValue( "ProcessNumber" ).isNull() ) {
                jobId = job.stringValue( "ProcessNumber" );
            }
        } else {
            if ( !job.getValue( "JobNumber" ).isNull() ) {
                jobId = job.stringValue( "JobNumber" );
            }
        }
        String toolTip = application.getCaption( "TimeTracker", "Close Job" ) + " " + jobId;
        String event   = "actionEvent:Close_" + jobIndex;
        Button button  = new Button( null, iconEnabled, toolTip, event, 25 );
        // Without full access or a loadable job the ok icon stays but the action is removed; a
        // restricted day shows a lock and a closed job the cancel icon, both without action.
        // makeField draws buttons without action as labels.
        if ( !jobIsClosed ) {
            if( !restricted ) {
                if ( !fullJobAccess || !model.jobExists( job.stringValue( "Job" ), "Cannot add close button for $0: could not load job-document" ) ) {
                    button.action = null;
                }
            } else {
                button.icon   = iconLocked;
                button.action = null;
            }
        } else {
            button.icon   = iconClosed;
            button.action = null;
        }
        return button;
    }

    /**
     * Cell without an original Value.
     */
    private void makeField( int x, int y, String value, Color color, Document linkedDocument, Vector<Button> imageButtons, ProjectHierarchyCache cache, Document row, String field ) {
       makeField( x, y, value, color, linkedDocument, imageButtons, cache, row, field, null );
    }
    /**
     * Draws one cell. In the grid the value goes under the field name without WithLink, with orig
     * preferred over the text, plus Link_<field> pointing to linkedDocument for the LinkTo_
     * action. In the old layout a one-line table at (x, y) holds the buttons first, one slot each,
     * then the caption as a document link or a label.
     */
    private void makeField( int x, int y, String value, Color color, Document linkedDocument, Vector<Button> imageButtons, ProjectHierarchyCache cache, Document row, String field, Value orig ) {
        if( improvedView ) {
            try {
                if( field.endsWith( "WithLink" ) ) {
                    field = J.before( field, "WithLink" );
                }
                if( orig != null ) {
                    row.addValue( field, orig );
                } else {
                    row.addValue( field, value );
                }
                // The Link_ value is added even when linkedDocument is null; a
                // DuplicateValueException from adding a field twice is ignored.
                row.addValue( "Link_" + field, new Value( new DocumentLink( linkedDocument ) ) );
            } catch( DuplicateValueException ex ) {
            }
        }
        if( oldStyle ) {
            String tableName = "JobTable_" + x + ":" + y;
            ViewComponent viewComponent = addTable ( tableName, new Geometry ( 1, 1, x, y ) );
            viewComponent.setBackgroundColor( color );
            viewComponent.setWidth( "100%" );
            viewComponent.setHeight( "100%" );
            int elementCounter = 0;
            // Slots are numbered from 0 so the caption follows the last button.
            if ( imageButtons != null ) {
                for ( int buttonID = 0; buttonID < imageButtons.size(); buttonID++ ) {
                    Button button = imageButtons.elementAt( buttonID );
                    ViewComponent element = null;
                    if ( button != null ) {
                        // A button without action becomes an icon label with tooltip, one without
                        // icon a text label, and the rest clickable buttons.
                        if ( button.action == null ) {
                            element = addLabel ( new Geometry ( 1, 1, elementCounter++, 0 ), button.text, button.icon, tableName );
                            ((LabelComponent) element).setToolTip( button.tooltip );
                        } else if ( button.icon == null ) {
                            element = addLabel ( new Geometry ( 1, 1, elementCounter++, 0 ), button.text, tableName );
                        } else {
                            element = addButton ( new Geometry ( 1, 1, elementCounter++, 0 ), button.text, button.icon, button.tooltip, button.action, tableName );
                        }
                        element.setWidth( "" + (button.width) );
                    } else {
                        // A null entry keeps its slot as an empty label, so columns of different
                        // rows stay aligned.
                        element = addLabel ( new Geometry ( 1, 1, elementCounter++, 0 ), (String) null, "", tableName );
                    }
                    element.setBackgroundColor( color );
                }
            }
            Object captionLabel = null;
            Geometry captionGeometry = new Geometry ( 1, 1, elementCounter++, 0 );
            // A link is drawn only for a linked document with access above 1 that the cache can
            // load; otherwise, or on any exception, a linked cell gets no caption.
            if ( linkedDocument != null && application.getAccessManager().getAccess( linkedDocument ) > 1 ) {
                DocumentLink link = new DocumentLink( linkedDocument );
                link.setAccessControl( false );
                try {
                    if ( cache.getDocument( link ) != null ) {
                        link.setTempCaption( value );
                        SimpleDocumentLinkTag linkTag = new SimpleDocumentLinkTag( (ServletApplication) application, link );
                        linkTag.setShowDocumentType( false );
                        linkTag.setShowIcon( false );
                        captionLabel = addContainer( captionGeometry, linkTag, tableName );
                    }
                } catch ( Exception ex ) {
                }
            } else {
                // Cells without a linked document get a plain text label.
                captionLabel = addLabel ( captionGeometry, value, null, tableName );
            }
            // the linked document may not be available in the cache
            if ( captionLabel != null ) {
                ((ViewComponent) captionLabel).setBackgroundColor( color );
            }
        }
    }
    

    /**
     * Holder for one cell button: text, icon, tooltip, action command and width; a null action
     * makes makeField show it as a label.
     */
    protected class Button {
        protected String text;
        protected String icon;
        protected String tooltip;
        protected String action;
        protected int width;

        protected Button(String text, String icon, String tooltip, String action, int width) {
            this.text = text;
            this.icon = icon;
            this.tooltip = tooltip;
            this.action = action;
            this.width = width;
        }
    }

    /**
     * load() must run before install(), because install() only reads jobs and the model.
     */
    public void reloadJobListView() {
        load();
        install();
    }

    /**
     * Returns the stored sorting text, or null; any failure while reading the preferences is
     * logged and treated as no preference.
     */
    private String loadSorting() {
        try {
            UserPreferences userPreferences = application.getComponentOfType( UserPreferences.class );
            Value value = userPreferences.get( PREF_SORTING );
            if ( value == null ) {
                return null;
            } else {
                return value.stringValue();
            }
        } catch ( Throwable ex ) {
            application.log ( ex );
            return null;
        }
    }
    /**
     * Writes the sorting with "_DESC" for descending and no suffix for ascending, the format the
     * constructor parses; e.g. ("Priority", false) stores "Priority_DESC". Failures are only
     * logged.
     */
    private void storeSorting(String newSorting, boolean newSortAscending) {
        try {
            if ( newSorting != null && !newSortAscending ) {
                newSorting += "_DESC";
            }
            UserPreferences userPreferences = application.getComponentOfType( UserPreferences.class );
            userPreferences.set( PREF_SORTING, new Value ( newSorting ) );
        } catch ( Throwable ex ) {
            application.log ( ex );
        }
    }

    /**
     * True when row jobIndex has the field: a field of the grid row document, or in the old layout
     * the document field JobList_<field>_Job_<index>. In the grid the row must exist, so jobIndex
     * must be below the row count install() built.
     */
    private boolean hasValue(String field, int jobIndex) {
        if ( improvedView ) {
            Document row = document.collectionValue( "JobListGrid" ).get( jobIndex ).documentLinkValue().checkDocument();
            return row.has( field );    
        } else {      
             return document.has( "JobList_" + field + "_Job_" + jobIndex );
        }
    }
    
    /**
     * Writes the value to the cell that hasValue addresses.
     */
    private void setValue( String field, int jobIndex, Value value ) {
        if ( improvedView ) {
            Document row = document.collectionValue( "JobListGrid" ).get( jobIndex ).documentLinkValue().checkDocument();
            row.set( field, value );
        } else {     
            document.set( "JobList_" + field + "_Job_" + jobIndex, value );
            
        }
    }

    /**
     * Reads the cell that hasValue addresses.
     */
    private Value getValue( String field, int jobIndex ) {
        if ( improvedView ) {
            Document row = document.collectionValue( "JobListGrid" ).get( jobIndex ).documentLinkValue().checkDocument();
            Value value =  row.get( field );
            // In the grid with time-to-completion format 2 the input is in days and is turned into
            // hours with the user's hours per day (8 when zero or less), so callers compare hours
            // with the model.
            if( J.notNull( value ) && field != null && field.equals( "TimeToCompletion" ) && model.getConfig().getDurationFormatTimeToCompletion() == 2 ) {
                double hoursPerDay = application.getUserHoursPerDay();
                Duration duration = new Duration( hoursPerDay <= 0 ? 8 : hoursPerDay );
                duration.setDays( value.doubleValue() );
                return Value.create( duration.getHours() );
            } else {
                return value;
            }
        } else {     
            return document.get( "JobList_" + field + "_Job_" + jobIndex );
        }
    }

    /**
     * Flags for one job, taken from the model when a row is drawn or toggled: access level, full
     * access, running stopwatch, closed, and whether a stopwatch may be shown.
     */
    private class JobProps {
        private int jobAccess;
        private boolean fullJobAccess;
        private boolean jobIsRunning;
        private boolean jobIsClosed;
        private boolean showStopwatchForJob;

        public JobProps( Document job, DateTime selectedDay, boolean showStopwatch, boolean selectedDayIsToday ) {
            jobAccess = model.getJobAccess( job.stringValue( "Job" ) );
            // Full access means an access level of exactly 9; load() already lists jobs from level
            // 8.
            fullJobAccess = ( jobAccess == 9 );
            jobIsRunning = model.isRunning( TTType.JOB, job.getValue( "Job" ).stringValue() );
            jobIsClosed = model.isJobClosed( job.stringValue( "Job" ) );
            // A stopwatch needs the view-wide stopwatch column, the selected day to be today, full
            // access, an open job, and model.isAddAble returning 0 for a job period on the
            // selected day.
            showStopwatchForJob = showStopwatch && selectedDayIsToday && fullJobAccess && !jobIsClosed &&
                    model.isAddAble ( new DependentTimePeriod ( selectedDay, new DateTime(), new DateTime(), null, TTType.JOB, 
                            job.stringValue( "Job" ), null, null, null, null, null, null, null, null, null, null, 
                            null, null, null, null, null, null, null, (byte) 0, null, null, false, null ) ) == 0;
        }
        
    }
    
    /**
     * Starts the job's stopwatch at the current application time.
     */
    private void startJob( String jobToStart ) {
        DateTime now = application.now();
        TimePeriods tp = model.getPeriods( model.getCurrentDay(), TTType.JOB );
        int tts = tp.size();
        TimeTracker ttConfig = model.getConfig();
        int addMinutes = ttConfig.getAddMinutesToStopWatch();
        String stopWatchGroup = ttConfig.getAddMinutesToStopWatchGroup();
        // When minutes and a group are configured, the day has no job periods yet and the
        // employee's DefaultRole equals that group, the start is moved back.
        if ( stopWatchGroup != null && addMinutes != 0 && tts < 1 ) {
            Document employee = model.getEmployee();
            if ( !employee.getValue( "DefaultRole" ).isNull() && employee.stringValue( "DefaultRole" ).equals( stopWatchGroup ) ) {
                // E.g. 5 configured minutes turn a start at 08:00 into 07:55.
                now.add( java.util.Calendar.MINUTE, -addMinutes );
            }
        }
        model.start( TTType.JOB, jobToStart, now, null, null );
    }
    /**
     * Stops the job's stopwatch at the current application time.
     */
    private void stopJob( String jobToStop ) {
        model.stop( TTType.JOB, jobToStop, application.now() );
    }

}
