/*
 * Maps an organisational unit onto a datastore document: the id and description are document
 * values, the parent unit is followed through its stored link on every call, and membership checks
 * look for an employee's link in the unit's manager or member link collection. Lookup, saving,
 * deletion, validation and state queries go to the document; an instance built from a Datastore
 * has no document and can run only find.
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
import com.cyteto.v20.document.DocumentValidity;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.link.Links;
import com.cyteto.v20.figures.FigureAgeDefinition;
import com.cyteto.v20.locale.LocalizedString;

import de.norvovex.pmkernel.Employee;
import de.norvovex.pmkernel.Entity;
import de.norvovex.pmkernel.Unit;
import de.norvovex.pmkernel.model.UnitModel;

import java.awt.Color;

public class UnitDocument extends UnitModel
    implements DocumentBasedEntity {

    
    
    
    /**
     * Null for instances built from a Datastore; every method except find dereferences it.
     */
    private Document document;
    private Application application;
    private Datastore datastore;
    
    
    
    /**
     * Leaves the document unset, so only find works on this instance.
     */
    public UnitDocument( Datastore datastore ) {
        this.datastore = datastore;
        this.application = datastore.getApplication();
    }
    
    
    /**
     * Application and datastore are taken from the document, so find searches the document's own
     * datastore.
     */
    public UnitDocument( Document document ) {
        this.document = document;        
        this.application = document.getApplication();
        this.datastore = document.getDatastore();
    }
    

    
    
    @Override
    public String getId() {
        // The id is stored in the field named Unit, and setId writes the same field.
        return this.document.stringValue( "Unit" );
    }
    
    
    
    
    @Override
    public void setId( String id ) {
        this.document.setValue( "Unit", id );
    }
    

    
    
    @Override
    public String getDescription() {
        return this.document.stringValue( "Description" );
    }
    

    
    
    @Override
    public void setDescription( String description ) {
        this.document.setValue( "Description", description );
    }
    
    
    
    
    @Override
    public String getCaption( boolean includeType ) {
        return this.document.getDisplayName( includeType );
    }
    
    
    
    
    @Override
    public Entity find( String id ) {
        // The id becomes the key of a Unit link in this instance's datastore.
        DocumentLink link = new DocumentLink( this.datastore.getName(), 
            "Unit", Value.create( id ) );
        // Access control is switched off on this link; an AccessException or a missing document
        // both give null.
        link.setAccessControl( false );
        try {
            Document document = this.application.getDocument( link );    
            return new UnitDocument( document );
        }
        catch ( AccessException ex ) {
            return null;
        }
        catch ( DataNotFoundException ex ) {
            return null;
        }
    }
    
    
    
    
    @Override
    public Document getDocument() {
        return this.document;
    }
    
    
    
    
    @Override
    public void save() throws ApplicationException, DatastoreException {
        // Uses the two-argument save, unlike the ticket wrapper's single-argument call.
        this.document.save( true, false );
    }


    
    
    
    /**
     * An AccessException is logged and rethrown, so the caller notices a refused delete.
     */
    @Override
    public void remove() throws ApplicationException, DatastoreException {
        try {
            this.document.delete( true, true, 
                ArchiveManagerContainer.DEFAULT );
        }
        catch ( AccessException ex ) {
            this.document.getApplication().log( ex );
            throw new ApplicationException( ex );
        }
    }


    
    
    
    @Override
    public DocumentValidity checkValid() {
        // Validation runs first so the validity returned reflects the document's current values.
        this.document.validate();
        return this.document.getValidity();
    }

    
    
    
    @Override
    public void reload() throws DatastoreException{
        this.document.reload();
    }

    
    
    
    @Override
    public LocalizedString getStateValue() {
        return this.document.getStateValue();
    }

    
    
    
    @Override
    public Color getStateColor() {
        return this.document.getStateColor();
    }

    
    
    
    @Override
    public boolean recalculateFigures( FigureAgeDefinition age, boolean onlyVisible,
            boolean recalculateOutdated ) {
        return this.document.recalculateFigures( age, onlyVisible, recalculateOutdated );
    }

    
    
    
    @Override
    public Unit getParentUnit() {
        // A null link means no parent is recorded, and the method returns null.
        DocumentLink link = this.document.documentLinkValue( "ParentUnit" );
        if ( link != null ) {
            try {
                // Loaded through application.load rather than getDocument, and a new wrapper is
                // built on each call with no caching.
                Document document = this.application.load( link );
                return new UnitDocument( document );
            }
            catch ( DataNotFoundException ex ) {
                // A link to a document that no longer exists also gives null, so callers can't
                // tell it from having no parent.
                return null;
            }
        }
        return null;
    }
    
    
    
    
    @Override
    public DocumentLink createLink() {
        return this.document.createDocumentLink();
    }
    
    
    
    
    @Override
    public boolean isManager( Employee employee ) {
        // Works with any Employee implementation, since only its createLink is used.
        DocumentLink link = employee.createLink();
        // True when the employee's link is found in the UnitManagers collection.
        return Links.containsLink( this.application, 
            this.document.collectionValue( "UnitManagers" ), link );
    }
    
    
    
    
    @Override
    public boolean isMember( Employee employee ) {
        // Same check against the UnitMembers collection; being a manager doesn't make an employee
        // a member here.
        DocumentLink link = employee.createLink();
        return Links.containsLink( this.application, 
            this.document.collectionValue( "UnitMembers" ), link );
    }
    

    
}
