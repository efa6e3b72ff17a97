/*
 * Adapts a stored working-time document to the WorkingTimeModel entity interface. Each getter and
 * setter reads or writes one named document field, so the wrapper keeps no copy of field data.
 * Optional fields (ApplyForRemoval, Note, WorkflowId, PlanPercents) are checked with hasValue
 * first: writes to absent ones are dropped, and reads fall back to false or null. find, remove,
 * save and reload hand lookup, deletion and persistence to the document, its datastore and the
 * application. find turns access denials into null, and remove turns them into
 * ApplicationException.
 */
package de.norvovex.pmkernel.document;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.archive.ArchiveManagerContainer;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.Datastore;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.figures.FigureAgeDefinition;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.util.DateTime;

import de.norvovex.pmkernel.Employee;
import de.norvovex.pmkernel.Entity;
import de.norvovex.pmkernel.EntityAddress;
import de.norvovex.pmkernel.EntityType;
import de.norvovex.pmkernel.WorkingTimeMode;
import de.norvovex.pmkernel.WorkingTimeType;
import de.norvovex.pmkernel.model.WorkingTimeModel;

import java.awt.Color;
import java.util.Date;

public class WorkingTimeDocument
        extends WorkingTimeModel
        implements DocumentBasedEntity {

    /**
     * Backing document that every field accessor reads and writes; it stays null when the wrapper
     * is built from a datastore alone.
     */
    private Document document;
    private Application application;
    private Datastore datastore;

    /**
     * Creates a wrapper without a document, so field accessors need the other constructor; find
     * still works here because it uses only the datastore and application.
     */
    public WorkingTimeDocument( Datastore datastore ) {
        this.datastore = datastore;
        this.application = datastore.getApplication();
    }

    public WorkingTimeDocument( Document document ) {
        this.document = document;
        this.application = document.getApplication();
        this.datastore = document.getDatastore();
    }

    /**
     * A non-null employee must be an EmployeeDocument, since the cast is used to reach its backing
     * document; any other Employee implementation fails with a ClassCastException.
     */
    @Override
    public void setEmployee( Employee entity ) {
        // A null employee clears the link by storing an empty value of type TYPE_DOCUMENT_LINK instead of
        // removing the field.
        if( entity == null )
            // empty document link value
            document.setValue( "Employee", new Value( Value.TYPE_DOCUMENT_LINK ) );
        else
            document.setValue( "Employee", ( (EmployeeDocument) entity ).getDocument().createDocumentLink() );
    }

    @Override
    public Date getDate() {
        // Converts the stored DateTime into a java.util.Date through getTime.
        return document.dateTimeValue( "Date" ).getTime();
    }

    @Override
    public void setDate( Date date ) {
        document.setValue( "Date", new DateTime( date ) );
    }

    @Override
    public String getPresence() {
        return document.stringValue( "Presence" );
    }

    @Override
    public void setPresence( String presence ) {
        document.setValue( "Presence", presence );
    }

    @Override
    public void setAppliedForRemoval( boolean apply ) {
        // When the field is absent the call is silently ignored, and getAppliedForRemoval then
        // reports false.
        if( document.hasValue( "ApplyForRemoval" ) )
            document.setValue( "ApplyForRemoval", apply );
    }

    @Override
    public boolean getAppliedForRemoval() {
        if( document.hasValue( "ApplyForRemoval" ) )
            return document.booleanValue( "ApplyForRemoval" );
        return false;
    }

    @Override
    public double getDuration() {
        return document.doubleValue( "Duration" );
    }

    @Override
    public void setDuration( double duration ) {
        document.setValue( "Duration", duration );
    }

    @Override
    public WorkingTimeMode getMode() {
        // Mode is stored as an int and read back through forInt, matching the toInt conversion in
        // setMode.
        return WorkingTimeMode.forInt( document.intValue( "Mode" ) );
    }

    @Override
    public void setMode( WorkingTimeMode mode ) {
        document.setValue( "Mode", WorkingTimeMode.toInt( mode ) );


        // Keeps PlanPercents in step with the mode where the field exists: HALF_DAY writes 50.0,
        // FULL_DAY writes 100.0, and any other mode leaves the stored percentage unchanged.
        if( document.hasValue( "PlanPercents" ) ) {
            if( mode == WorkingTimeMode.HALF_DAY ) {
                document.setValue( "PlanPercents", 50.0 );
            } else if( mode == WorkingTimeMode.FULL_DAY ) {
                document.setValue( "PlanPercents", 100.0 );
            }
        }

    }

    @Override
    public String getId() {
        // The id lives in the WorkingTime field, the same key that find uses to build its lookup
        // link.
        return document.stringValue("WorkingTime");
    }

    @Override
    public void setId( String id ) {
        document.setValue( "WorkingTime", id );
    }

    @Override
    public String getCaption(boolean includeType) {
        return document.getDisplayName(includeType);
    }

    @Override
    public Entity find( String id ) {
        // Looks up the entry by id in this wrapper's datastore with access control turned off on
        // the link; the local document shadows the field and becomes the new wrapper's backing
        // document.
        DocumentLink link = new DocumentLink(datastore.getName(),
                "WorkingTime", Value.create(id));
        link.setAccessControl(false);
        try {
            Document document = application.getDocument(link);
            return new WorkingTimeDocument(document);
        } catch (AccessException e) {
            // Denied access and a missing entry both yield null.
            return null;
        } catch (DataNotFoundException e) {
            return null;
        }
    }

    @Override
    public Document getDocument() {
        return document;
    }

    @Override
    public void save() throws ApplicationException, DatastoreException {
        document.save(true, false);
    }

    @Override
    public void remove() throws ApplicationException, DatastoreException {
        try {
            boolean deactivateActions = false;

            try {
                // A presence string naming a preliminary or scheduled type makes the deletion run
                // with the datastore's actions switched off.
                WorkingTimeType workingTimeType = WorkingTimeType.forName(getPresence());
                if (workingTimeType.isPreliminary() || workingTimeType.isScheduled()) {
                    deactivateActions = true;
                }
            } catch (ClassNotFoundException e) {
                // unknown presence type: delete with actions active
            }

            if (deactivateActions) {
                document.getDatastore().activateActions(false);
            }

            try {
                document.delete( true, true,
                        ArchiveManagerContainer.DEFAULT );
            } finally {
                // Actions are re-enabled whether delete returns normally or throws.
                if (deactivateActions) {
                    document.getDatastore().activateActions(true);
                }
            }

        } catch( AccessException ex ) {
            // Access denial is logged and passed on, so callers can tell the entry still exists.
            document.getApplication().log( ex );
            throw new ApplicationException( ex );
        }
    }

    @Override
    public void reload() throws DatastoreException {
        document.reload();
    }

    @Override
    public LocalizedString getStateValue() {
        return document.getStateValue();
    }

    @Override
    public Color getStateColor() {
        return document.getStateColor();
    }

    @Override
    public EntityType getEntityType() {
        return EntityType.WORKING_TIME;
    }

    @Override
    public EntityAddress getEntityAddress() {
        // Builds a fresh address from this entity on each call.
        return new EntityAddress( this );
    }

    @Override
    public boolean recalculateFigures( FigureAgeDefinition age,
                                boolean onlyVisible,
                                boolean recalculateOutdated ) {
        return document.recalculateFigures( age, onlyVisible, recalculateOutdated );
    }

    @Override
    public String getNote() {
        // Note is optional: a missing field or a null value both return null; otherwise the
        // value's string form is returned.
        Value note = null;
        if (document.hasValue( "Note" )) {
           note = document.getValue( "Note" );
        }

        return note == null || note.isNull() ? null : note.stringValue();
    }

    @Override
    public void setNote( String note ) {
        // Writes only when the document has a Note field; otherwise the given note is dropped.
        if (document.hasValue( "Note" )) {
            document.setValue( "Note", note );
        }
    }

    @Override
    public String getWorkflowId() {
       // Checks both that the field exists and that its value is not null before reading the
       // string.
       if (document.hasValue( "WorkflowId" ) && !document.getValue( "WorkflowId" ).isNull()) {
          return document.stringValue( "WorkflowId" );
       }
       return null;
    }

    @Override
    public void setWorkflowId( String workflowId ) {
        // As with setNote, an absent WorkflowId field means the id is not stored.
        if (document.hasValue( "WorkflowId" )) {
            document.setValue( "WorkflowId", workflowId );
        }
    }

    @Override
    public DocumentLink createLink() {
        // Returns a link to the backing document, made the same way setEmployee makes links to
        // employees.
        return document.createDocumentLink();
    }
}
