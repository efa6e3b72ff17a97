package de.norvovex.tracking_2.gui5;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.config.ClientsDatastore;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.QueryManager;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.gui5.Gui5Ref;
import com.cyteto.v20.locale.Loc;

import de.norvovex.projectile.TimeTracker;
import de.norvovex.tracking_2.DependentTimePeriod;
import de.norvovex.tracking_2.TTType;
import de.norvovex.tracking_2.TimeTrackerBase;
import de.norvovex.util.TimeTrackerUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * The time tracker view of the Gui5 GUI; its instances are the tracked employees.
 */
public class Gui5TimeTrackerView extends View {

    public static final Gui5Ref REF = new Gui5Ref( "TimeTracker" );

    private final TimeTrackerBase base;

    /** The rows of the job list (one per job of the tracker), built on first use. */
    private List<Document> jobList;

    public Gui5TimeTrackerView( Application application, TimeTrackerBase base ) {
        super( application, REF.newInstance( base.getEmployee() ) );
        this.base = base;
        base.setTimeTrackerView( this );
        setCaption( Loc.name( "TimeTracker" ) );
    }

    public TimeTrackerBase getTimeTrackerBase() {
        return base;
    }

    /**
     * The entries of the "What" field, key to caption: the tracker's jobs (under their job
     * caption), then the presences (under their "Value.Presence" caption).
     */
    public Map<String, String> getSelection() {
        Map<String, String> selection = new LinkedHashMap<String, String>();
        for( int i = 0; i < base.jobCount(); i++ ) {
            Document job = base.getJob( i );
            selection.put( job.stringValue( "Job" ),
                    TimeTrackerBase.createJobCaption( base.getConfig(), getApplication(), job, null ) );
        }
        for( Value presence : base.getPresences( 0, true ) ) {
            selection.put( presence.stringValue(), getApplication().getCaption( "Value.Presence", presence.stringValue() ) );
        }
        return selection;
    }

    /** The captions of the "What" entries, key to caption (as getSelection). */
    public Map<String, String> getCaptions() {
        return getSelection();
    }

    /** The keys of the "What" entries, the options of the day list's "What" field. */
    public ValueList getSelectionValues() {
        ValueList values = new ValueList( getApplication() );
        for( String key : getSelection().keySet() ) {
            values.add( key );
        }
        return values;
    }

    /** JOB for a job of the tracker, PRESENCE for a presence, else null. */
    public TTType getType( String what ) {
        return base.getType( what );
    }

    /** Whether what names a job of the tracker. */
    public boolean isJob( String what ) {
        return base.getType( what ) == TTType.JOB;
    }

    /** Whether a job row offers only the occupations used in the job's project. */
    public boolean getOnlyOccupationsUsedInProject() {
        return base.getConfig().getOnlyOccupationsUsedInProject();
    }

    /** Whether a job row offers only the sub-occupations of the job's occupation. */
    public boolean getOnlySubOccupationsJob() {
        return base.getConfig().getOnlySubOccupationsJob();
    }

    /** The occupations used in the project of the job what. */
    public ValueList getProjectOccupations( String what ) {
        return TimeTrackerUtils.getProjectOccupations( what, getApplication() );
    }

    /** The sub-occupations of the occupation of the job what (those with it as parent). */
    public ValueList getSubOccupations( String what ) {
        Document job = loadJob( what );
        if( job == null ) {
            return new ValueList( getApplication() );
        }
        Query query = Query.create( true, "Occupation" );
        query.add( Query.exp( "ParentOccupation", "=", job.getValue( "Occupation" ) ) );
        return getApplication().perform( query ).getCollection();
    }

    /** The service customers of the project of the job what; empty without them. */
    public ValueList getServiceCustomers( String what ) {
        try {
            Document job = loadJob( what );
            if( job != null && !job.getValue( "Project" ).isNull() ) {
                Document project = job.followLink( "Project" );
                if( project != null && project.hasValue( "ServiceCustomers" ) ) {
                    return project.collectionValue( "ServiceCustomers" );
                }
            }
        }
        catch( Exception ex ) {
            getApplication().log( ex );
        }
        return new ValueList( getApplication() );
    }

    /**
     * The customers a job row may name: those of the "TTCustomerQuery" of the default TimeTracker
     * configuration; empty without it.
     */
    public ValueList getCustomers( String what ) {
        ValueList customers = new ValueList( getApplication() );
        ClientsDatastore clientsDatastore = (ClientsDatastore) getApplication().getComponentOfType( ClientsDatastore.class );
        Document timeTrackerDefault = clientsDatastore.getConfigDocument( "TimeTracker", "Default" );
        if( timeTrackerDefault.hasValue( "TTCustomerQuery" ) && !timeTrackerDefault.getValue( "TTCustomerQuery" ).isNull() ) {
            try {
                Query query = QueryManager.parse( timeTrackerDefault.stringValue( "TTCustomerQuery" ), getApplication(), false );
                for( Document customer : getApplication().perform( query ) ) {
                    customers.add( customer.createDocumentLink() );
                }
            }
            catch( Exception ex ) {
                getApplication().log( ex );
            }
        }
        return customers;
    }

    /** The tickets of the job what (whose "Jobs" hold it); for no job, all tickets. */
    public ValueList getJobTickets( String what ) {
        Query query = Query.create( true, "Ticket" );
        if( what != null ) {
            query.add( Query.exp( "Jobs", "contains", new Value( new DocumentLink( "Default", "Job", new Value( what ) ) ) ) );
        }
        return getApplication().perform( query ).getCollection();
    }

    /** The first job of the ticket that is a job of the tracker, as a "What" value; else null. */
    public Value getJobForTicket( Value ticket ) {
        try {
            Document document = getApplication().load( ticket.documentLinkValue() );
            for( Value job : document.collectionValue( "Jobs" ) ) {
                String key = job.documentLinkValue().getKey().stringValue();
                if( isJob( key ) ) {
                    return new Value( key );
                }
            }
        }
        catch( Exception ex ) {
            getApplication().log( ex );
        }
        return new Value( (String) null );
    }

    private Document loadJob( String what ) {
        int jobIndex = base.getJobIndex( what );
        return jobIndex < 0 ? null : base.getJob( jobIndex );
    }

    /**
     * The job list: a "JobListRow" document per job of the tracker with its key, link, state,
     * time to completion and favorite flag.
     */
    public List<Document> getJobList() {
        if( jobList == null ) {
            jobList = new ArrayList<Document>();
            for( int i = 0; i < base.jobCount(); i++ ) {
                Document job = base.getJob( i );
                Document row = new Document( getApplication() );
                row.setType( "JobListRow" );
                row.setValue( "Job", new Value( job.stringValue( "Job" ) ) );
                row.setValue( "JobLink", new Value( job.createDocumentLink() ) );
                row.setValue( "State", base.getJobState( i ) );
                row.setValue( "TimeToCompletion", base.getJobTimeToCompletion( i ) );
                row.setValue( "Favorite", new Value( job.booleanValue( "Favorite" ) ) );
                jobList.add( row );
            }
        }
        return jobList;
    }

    /**
     * Carries the job list's edits into the tracker: each row's state and time to completion go
     * to its job in the base, a changed favorite flag is stored on the job.
     */
    public void updateJobListBase() {
        for( Document row : getJobList() ) {
            int jobIndex = base.getJobIndex( row.stringValue( "Job" ) );
            if( jobIndex < 0 ) {
                continue;
            }
            if( !Objects.equals( row.getValue( "State" ), base.getJobState( jobIndex ) ) ) {
                base.setJobState( jobIndex, row.getValue( "State" ), true );
            }
            if( !Objects.equals( row.getValue( "TimeToCompletion" ), base.getJobTimeToCompletion( jobIndex ) ) ) {
                base.setJobTimeToCompletion( jobIndex, row.getValue( "TimeToCompletion" ), true );
            }
            Document job = base.getJob( jobIndex );
            if( job.booleanValue( "Favorite" ) != row.booleanValue( "Favorite" ) ) {
                job.setValue( "Favorite", new Value( row.booleanValue( "Favorite" ) ) );
                try {
                    job.save( true );
                }
                catch( Exception ex ) {
                    getApplication().show( ex );
                }
            }
        }
    }

    /**
     * Stores the tracker's changes, with check only after the plausibility check; what it
     * reports is shown on this view.
     */
    public boolean save( boolean check ) {
        return save( this, base, getApplication(), check, true, true );
    }

    /** Whether the period is billed (then it is not changed). */
    public static boolean getBilled( DependentTimePeriod period ) {
        return period.getBilled();
    }

    /** Whether the period is checked (then it is not changed). */
    public static boolean getChecked( TimeTracker config, DependentTimePeriod period ) {
        return period.getChecked();
    }

    /** Whether the period is marked to be billed. */
    public static boolean getToBeBilled( DependentTimePeriod period ) {
        return period.getToBeBilled();
    }

    /**
     * Stores the tracker's changes; with check only after the plausibility check allows it. What
     * the check or the save reports is shown on the view when showMessages. The working times of
     * the days are stored with the job periods either way.
     */
    public static boolean save( View view, TimeTrackerBase base, Application application, boolean check,
                                boolean showMessages, boolean workTimes ) {
        try {
            if( check && !base.plausibilityCheck() ) {
                if( showMessages ) {
                    view.showLog( base.getMessages() );
                }
                return false;
            }
            base.save( false );
            return true;
        }
        catch( Exception ex ) {
            if( showMessages ) {
                application.show( ex );
            }
            else {
                application.log( ex );
            }
            return false;
        }
    }
}
