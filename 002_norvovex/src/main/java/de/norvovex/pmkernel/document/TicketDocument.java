/*
 * Maps a ticket onto a datastore document: plain fields are read from and written straight to
 * named document values, while references to other entities are kept twice, in the model's own
 * fields through the superclass setters and as document links. Each load method rebuilds one
 * reference or list from the document through DocumentEntityFactory, logs and skips broken links,
 * and passes the result to the matching setter, which writes the link back. reload refreshes the
 * document and clears the model's cached references through the superclass setters only. Lookup,
 * saving, deletion and state queries go to the document, and the fixed-version reference is left
 * alone whenever the product management module disables module version control.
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
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.figures.FigureAgeDefinition;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.util.DateTime;

import de.norvovex.modules.productManagement.ProductManagementModule;
import de.norvovex.pmkernel.Employee;
import de.norvovex.pmkernel.Entity;
import de.norvovex.pmkernel.ModuleHead;
import de.norvovex.pmkernel.ModuleVersion;
import de.norvovex.pmkernel.exceptions.BrokenLinkException;
import de.norvovex.pmkernel.model.EntityListImpl;
import de.norvovex.pmkernel.model.TicketModel;

import java.awt.Color;
import java.util.Date;

/**
 * Any entity passed to a reference setter must be the matching document-backed class, because each
 * setter casts it to reach its document; another implementation fails with a ClassCastException.
 */
public class TicketDocument extends TicketModel 
    implements DocumentBasedEntity {

    
    
    /**
     * Set only by the Document constructor; every field accessor, loader, save, remove and reload
     * dereferences it, so those need an instance built around a document.
     */
    private Document document;
    private Application application;
    private Datastore datastore;
    
    
    /**
     * Fetched once per instance and read only by the fixed-version setter and loader.
     */
    private ProductManagementModule productManagementModule;
    
    
    
    /**
     * Builds an instance with no document, which can still run find because find needs only the
     * datastore and application.
     */
    public TicketDocument( Datastore datastore ) {
        this.datastore = datastore;
        this.application = datastore.getApplication();
        // Whatever module is registered under this name must be a ProductManagementModule, or the
        // cast throws.
        this.productManagementModule = (ProductManagementModule) 
                application.getModule( "ProductManagement" );
    }
    
    
    
    /**
     * Application and datastore come from the document itself, so find on this instance searches
     * the same datastore the ticket lives in.
     */
    public TicketDocument( Document document ) {
        this.document = document;
        this.application = document.getApplication();
        this.datastore = document.getDatastore();
        this.productManagementModule = (ProductManagementModule) 
                application.getModule( "ProductManagement" );
    }
    
    
    



    /**
     * The superclass field is set first, then the document field, so model and document carry the
     * same reference after the call.
     */
    @Override
    public void setModuleHead( ModuleHead entity ) {
        super.setModuleHead( entity );
        // A null entity clears the field by storing an empty value of link type rather than
        // removing the field.
        if ( entity == null )
            this.document.setValue( "ModuleHead", new Value( Value.TYPE_DOCUMENT_LINK ) );
        else
            this.document.setValue( "ModuleHead",
                    ((ModuleHeadDocument) entity).getDocument().createDocumentLink() );
    }

    
    
    
    /**
     * Rebuilds the module head from the stored link; passing it through setModuleHead rewrites the
     * field with a link created from the loaded entity's document.
     */
    @Override
    protected void loadModuleHead() {
        try {
            setModuleHead( (ModuleHead) 
                DocumentEntityFactory.load( this.document, "ModuleHead" ) );        
        }
        catch ( BrokenLinkException ex ) {
            // On a broken link the setter is never reached, so the model's module head and the
            // document field stay as they were.
            this.application.log( ex );
        }
    }    
    
    
    
    
    @Override
    public String getName() {
        return this.document.stringValue( "Name" );
    }

    
    
    
    @Override
    public void setName( String name ) {
        this.document.setValue( "Name", name );
    }

    
    
    
    @Override
    public String getNameLong() {
        return this.document.stringValue( "NameLong" );
    }

    
    
    
    @Override
    public void setNameLong( String nameLong ) {
        this.document.setValue( "NameLong", nameLong );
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
    public String getDescription2() {
        return this.document.stringValue( "Description2" );
    }

    
    
    
    @Override
    public void setDescription2( String description2 ) {
        this.document.setValue( "Description2", description2 );
    }

    
    
    
    @Override
    public String getDescription3() {
        return this.document.stringValue( "Description3" );
    }

    
    
    
    @Override
    public void setDescription3( String description3 ) {
        this.document.setValue( "Description3", description3 );
    }

    
    
    
    @Override
    public String getDescription4() {
        return this.document.stringValue( "Description4" );
    }

    
    
    
    @Override
    public void setDescription4( String description4 ) {
        this.document.setValue( "Description4", description4 );
    }

    
    
    
    @Override
    public String getKeyword() {
        return this.document.stringValue( "Keyword" );
    }

    
    
    
    @Override
    public void setKeyword( String keyword ) {
        this.document.setValue( "Keyword", keyword );
    }

    
    
    
    /**
     * Builds a new list from the Keywords link collection, one factory load per index; an empty
     * collection gives an empty list, not null.
     */
    @Override
    protected void loadKeywords() {
        EntityListImpl keywords = new EntityListImpl();
        ValueList collection = this.document.collectionValue( "Keywords" );
        for ( int i=0; i<collection.size(); i++ ) {
            try {
                // The factory is handed the collection name and index i, so it resolves exactly
                // the i-th stored link.
                keywords.add( DocumentEntityFactory.load( this.document,
                    "Keywords", i ) );
            }
            catch ( BrokenLinkException ex ) {
                // A broken entry is logged and left out, so the list can be shorter than the
                // collection: three stored links with the second one broken give two keywords.
                this.application.log( ex );
            }
        }
        // Replaces the whole model list at once, after every index has been tried.
        setKeywords( keywords );
    }

    
    
    
    @Override
    public String getType() {
        return this.document.stringValue( "Type" );
    }

    
    
    
    @Override
    public void setType( String type ) {
        this.document.setValue( "Type", type );
    }

    
    
    
    @Override
    public Date getScheduledFrom() {
        // The stored DateTime is turned back into a java.util.Date for the model interface.
        return this.document.dateTimeValue( "ScheduledFrom" ).getTime();
    }

    
    
    
    @Override
    public void setScheduledFrom( Date scheduledFrom ) {
        // Wraps the Date in the document's DateTime type, the counterpart of getTime in the
        // getter.
        this.document.setValue( "ScheduledFrom", new DateTime( scheduledFrom ) );
    }

    
    
    
    @Override
    public Date getScheduledTo() {
        return this.document.dateTimeValue( "ScheduledTo" ).getTime();
    }

    
    
    
    @Override
    public void setScheduledTo( Date scheduledTo ) {
        this.document.setValue( "ScheduledTo", new DateTime( scheduledTo ) );
    }

    
    

    
    /**
     * Same pattern as setModuleHead: model field first, then an empty link for null or a link to
     * the employee's document.
     */
    @Override
    public void setFoundBy( Employee entity ) {
        super.setFoundBy( entity );
        if ( entity == null )
            this.document.setValue( "FoundBy", new Value( Value.TYPE_DOCUMENT_LINK ) );
        else
            this.document.setValue( "FoundBy",
                    ((EmployeeDocument) entity).getDocument().createDocumentLink() );
    }

    
    
    
    /**
     * A broken link is logged and setFoundBy is skipped, leaving the model and document unchanged.
     */
    @Override
    protected void loadFoundBy() {
        try {
            setFoundBy( (Employee) 
                DocumentEntityFactory.load( this.document, "FoundBy" ) );        
        }
        catch ( BrokenLinkException ex ) {
            this.application.log( ex );
        }
    }    

    
    
    
    @Override
    public Date getFoundDate() {
        return this.document.dateTimeValue( "FoundDate" ).getTime();
    }

    
    
    
    @Override
    public void setFoundDate( Date foundDate ) {
        this.document.setValue( "FoundDate", new DateTime( foundDate ) );
    }

    
    
    
    @Override
    public String getSeverity() {
        return this.document.stringValue( "Severity" );
    }

    
    
    
    @Override
    public void setSeverity( String severity ) {
        this.document.setValue( "Severity", severity );
    }

    
    
    
    @Override
    public String getStatus() {
        return this.document.stringValue( "Status" );
    }

    
    
    
    @Override
    public void setStatus( String status ) {
        this.document.setValue( "Status", status );
    }
    
    
    
    
    @Override
    public Date getFoundVersionDate() {
        return this.document.dateTimeValue( "FoundVersionDate" ).getTime();
    }

    
    
    
    @Override
    public void setFoundVersionDate( Date foundVersionDate ) {
        this.document.setValue( "FoundVersionDate", new DateTime( foundVersionDate ) );
    }    

    
    

    
    /**
     * The version must be a ModuleVersionDocument; its document supplies the link written into
     * FoundVersion.
     */
    @Override
    public void setFoundVersion( ModuleVersion entity ) {
        super.setFoundVersion( entity );
        if ( entity == null )
            this.document.setValue( "FoundVersion", new Value( Value.TYPE_DOCUMENT_LINK ) );
        else
            this.document.setValue( "FoundVersion",
                    ((ModuleVersionDocument) entity).getDocument().createDocumentLink() );
    }

    
    
    
    /**
     * Loads the version linked in FoundVersion and stores it back through setFoundVersion.
     */
    @Override
    protected void loadFoundVersion() {
        try {
            setFoundVersion( (ModuleVersion) 
                DocumentEntityFactory.load( this.document, "FoundVersion" ) );        
        }
        catch ( BrokenLinkException ex ) {
            this.application.log( ex );
        }
    }    

    
    
    
    @Override
    public Date getFirstOccurrenceVersionDate() {
        return this.document.dateTimeValue( "FirstOccurrenceVersionDate" ).getTime();
    }

    
    
    
    @Override
    public void setFirstOccurrenceVersionDate( Date firstOccurrenceVersionDate ) {
        this.document.setValue( "FirstOccurrenceVersionDate", new DateTime( firstOccurrenceVersionDate ) );
    }

    
    

    
    /**
     * Same pattern as setFoundVersion, for the FirstOccurrenceVersion field.
     */
    @Override
    public void setFirstOccurrenceVersion( ModuleVersion entity ) {
        super.setFirstOccurrenceVersion( entity );
        if ( entity == null )
            this.document.setValue( "FirstOccurrenceVersion", new Value( Value.TYPE_DOCUMENT_LINK ) );
        else
            this.document.setValue( "FirstOccurrenceVersion",
                    ((ModuleVersionDocument) entity).getDocument().createDocumentLink() );
    }

    
    
    
    /**
     * Broken links are logged and skipped, as in the other single-reference loaders.
     */
    @Override
    protected void loadFirstOccurrenceVersion() {
        try {
            setFirstOccurrenceVersion( (ModuleVersion) 
                DocumentEntityFactory.load( this.document, "FirstOccurrenceVersion" ) );        
        }
        catch ( BrokenLinkException ex ) {
            this.application.log( ex );
        }
    }    

    
    
    
    @Override
    public Date getFixedVersionDate() {
        return this.document.dateTimeValue( "FixedVersionDate" ).getTime();
    }

    
    
    
    @Override
    public void setFixedVersionDate( Date fixedVersionDate ) {
        this.document.setValue( "FixedVersionDate", new DateTime( fixedVersionDate ) );
    }

    
    

    
    @Override
    public void setFixedVersion( ModuleVersion entity ) {
        // When version control is disabled the method returns before either the model or the
        // document changes, so the fixed version keeps its old value.
        if ( this.productManagementModule.getDisableModuleVersionControl() )
            return;
        super.setFixedVersion( entity );
        if ( entity == null )
            this.document.setValue( "FixedVersion", new Value( Value.TYPE_DOCUMENT_LINK ) );
        else
            this.document.setValue( "FixedVersion",
                    ((ModuleVersionDocument) entity).getDocument().createDocumentLink() );
    }

    
    
    
    @Override
    protected void loadFixedVersion() {
        // With version control disabled nothing is loaded, so the model's fixed version is never
        // filled from the document.
        if ( this.productManagementModule.getDisableModuleVersionControl() )
            return;
        try {
            setFixedVersion( (ModuleVersion) 
                DocumentEntityFactory.load( this.document, "FixedVersion" ) );        
        }
        catch ( BrokenLinkException ex ) {
            this.application.log( ex );
        }
    }    

    
    
    
    /**
     * Same index-by-index load as loadKeywords over the Developers collection; broken entries are
     * logged and dropped.
     */
    @Override
    protected void loadDevelopers() {
        EntityListImpl developers = new EntityListImpl();
        ValueList collection = this.document.collectionValue( "Developers" );
        for ( int i=0; i<collection.size(); i++ ) {
            try {
                developers.add( DocumentEntityFactory.load( this.document,
                    "Developers", i ) );
            }
            catch ( BrokenLinkException ex ) {
                this.application.log( ex );
            }
        }
        setDevelopers( developers );
    }
    
    
    
    
    /**
     * Same pattern over the Testers collection; the resulting list can be shorter than the stored
     * collection.
     */
    @Override
    protected void loadTesters() {
        EntityListImpl testers = new EntityListImpl();
        ValueList collection = this.document.collectionValue( "Testers" );
        for ( int i=0; i<collection.size(); i++ ) {
            try {
                testers.add( DocumentEntityFactory.load( this.document,
                    "Testers", i ) );
            }
            catch ( BrokenLinkException ex ) {
                this.application.log( ex );
            }
        }
        setTesters( testers );        
    }

    
    
    
    /**
     * Single developer reference, written to the model and then as a link or empty link into the
     * document.
     */
    @Override
    public void setDeveloper( Employee entity ) {
        super.setDeveloper( entity );
        if ( entity == null )
            this.document.setValue( "Developer", new Value( Value.TYPE_DOCUMENT_LINK ) );
        else
            this.document.setValue( "Developer",
                    ((EmployeeDocument) entity).getDocument().createDocumentLink() );
    }

    
    
    
    /**
     * Broken link: logged, setter skipped, existing developer kept.
     */
    @Override
    protected void loadDeveloper() {
        try {
            setDeveloper( (Employee) 
                DocumentEntityFactory.load( this.document, "Developer" ) );        
        }
        catch ( BrokenLinkException ex ) {
            this.application.log( ex );
        }
    }


    
    
    
    /**
     * Single tester reference, handled like setDeveloper.
     */
    @Override
    public void setTester( Employee entity ) {
        super.setTester( entity );
        if ( entity == null )
            this.document.setValue( "Tester", new Value( Value.TYPE_DOCUMENT_LINK ) );
        else
            this.document.setValue( "Tester",
                    ((EmployeeDocument) entity).getDocument().createDocumentLink() );
    }

    
    
    
    @Override
    protected void loadTester() {
        try {
            setTester( (Employee) 
                DocumentEntityFactory.load( this.document, "Tester" ) );        
        }
        catch ( BrokenLinkException ex ) {
            this.application.log( ex );
        }
    }


    
    
    
    /**
     * Stored as a double value in the document.
     */
    @Override
    public double getEstimatedEffort() {
        return this.document.doubleValue( "EstimatedEffort" );
    }

    
    
    
    @Override
    public void setEstimatedEffort( double estimatedEffort ) {
        this.document.setValue( "EstimatedEffort", estimatedEffort );
    }

    
    
    
    @Override
    public double getEstimatedCosts() {
        return this.document.doubleValue( "EstimatedCosts" );
    }

    
    
    
    @Override
    public void setEstimatedCosts( double estimatedCosts ) {
        this.document.setValue( "EstimatedCosts", estimatedCosts );
    }
    
    
    

    
    @Override
    public String getBenefit() {
        return this.document.stringValue( "Benefit" );
    }

    
    
    
    @Override
    public void setBenefit( String benefit ) {
        this.document.setValue( "Benefit", benefit );
    }
    
    
    
    
    /**
     * Rebuilds the project list from the Projects collection; broken links are logged and dropped.
     */
    @Override
    protected void loadProjects() {
        EntityListImpl projects = new EntityListImpl();
        ValueList collection = this.document.collectionValue( "Projects" );
        for ( int i=0; i<collection.size(); i++ ) {
            try {
                projects.add( DocumentEntityFactory.load( this.document,
                    "Projects", i ) );
            }
            catch ( BrokenLinkException ex ) {
                this.application.log( ex );
            }
        }
        setProjects( projects );
    }    

    
    
    
    /**
     * Same pattern over the Jobs collection.
     */
    @Override
    protected void loadJobs() {
        EntityListImpl jobs = new EntityListImpl();
        ValueList collection = this.document.collectionValue( "Jobs" );
        for ( int i=0; i<collection.size(); i++ ) {
            try {
                jobs.add( DocumentEntityFactory.load( this.document,
                    "Jobs", i ) );
            }
            catch ( BrokenLinkException ex ) {
                this.application.log( ex );
            }
        }
        setJobs( jobs );
    }


    
    
    
    /**
     * Same pattern over the RelatedTickets collection; each entry is loaded through the factory
     * like any other reference.
     */
    @Override
    protected void loadRelatedTickets() {
        EntityListImpl relatedTickets = new EntityListImpl();
        ValueList collection = this.document.collectionValue( "RelatedTickets" );
        for ( int i=0; i<collection.size(); i++ ) {
            try {
                relatedTickets.add( DocumentEntityFactory.load( this.document,
                    "RelatedTickets", i ) );
            }
            catch ( BrokenLinkException ex ) {
                this.application.log( ex );
            }
        }
        setRelatedTickets( relatedTickets );
    }

    
    
    
    @Override
    public String getId() {
        // Reads the Id field; find takes such an id as the key of the link it builds.
        return this.document.stringValue( "Id" );
    }
    
    
    
    
    @Override
    public String getCaption( boolean includeType ) {
        // Caption text comes from the document's display name, with includeType passed straight
        // through.
        return this.document.getDisplayName( includeType );
    }
    
    
    
    
    /**
     * Returns a new wrapper around the found document, independent of this instance; null means
     * either no such ticket or access refused, and callers can't tell which.
     */
    @Override
    public Entity find( String id ) {
        DocumentLink link = new DocumentLink( this.datastore.getName(), 
            "Ticket", Value.create( id ) );
        // Access control is switched off on this link before the document is fetched.
        link.setAccessControl( false );
        try {
            Document document = this.application.getDocument( link );    
            return new TicketDocument( document );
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
        // Saving writes whatever the field setters have placed in the document; model-only
        // references reach it only through the overridden setters.
        this.document.save( true );
    }


    
    
    
    /**
     * An AccessException is logged and rethrown, so the caller can tell a refused delete from one
     * that succeeded.
     */
    @Override
    public void remove() throws ApplicationException, DatastoreException {
        // The two flags and the archive manager are passed to the document's delete as given;
        // exceptions other than AccessException propagate unchanged.
        try {
            this.document.delete( true, true, 
                ArchiveManagerContainer.DEFAULT );
        }
        catch ( AccessException ex ) {
            this.document.getApplication().log( ex );
            // Wrapping keeps the throws clause to the two declared exception types.
            throw new ApplicationException( ex );
        }
    }

    
    
    
    @Override
    public void reload() throws DatastoreException {
        // The document is refreshed first; the superclass setters below then clear only the
        // model's cached references.
        this.document.reload();
        // Superclass setters are used on purpose: the overridden ones would also write empty links
        // into the freshly reloaded document and wipe its references.
        super.setDeveloper( null );
        super.setDevelopers( null );
        super.setFirstOccurrenceVersion( null );
        super.setFixedVersion( null );
        super.setFoundBy( null );
        super.setFoundVersion( null );
        super.setJobs( null );
        super.setKeywords( null );
        super.setModuleHead( null );
        super.setProjects( null );
        super.setRelatedTickets( null );
        super.setTester( null );
        // After this call the model holds no reference or list left from before the reload.
        super.setTesters( null );
    }

    
    
    
    @Override
    public LocalizedString getStateValue() {
        // State text and colour both come from the document, so they match what the document
        // reports.
        return this.document.getStateValue();
    }

    
    
    
    @Override
    public Color getStateColor() {
        return this.document.getStateColor();
    }

    
    
    
    @Override
    public boolean recalculateFigures( FigureAgeDefinition age, boolean onlyVisible,
            boolean recalculateOutdated ) {
        // Returns the document's result unchanged.
        return this.document.recalculateFigures( age, onlyVisible, recalculateOutdated );
    }

    
    
        
    @Override
    public DocumentLink createLink() {
        // Produces the same kind of link that other entities' reference setters store when they
        // point at a ticket.
        return this.document.createDocumentLink();
    }

    
    
    
}
