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

import de.norvovex.pmkernel.Entity;
import de.norvovex.pmkernel.ModuleHead;
import de.norvovex.pmkernel.exceptions.BrokenLinkException;
import de.norvovex.pmkernel.model.ModuleVersionModel;

import java.awt.Color;
import java.util.Date;

/**
 *
 * Base implementation of ModuleVersion as Cyteto-Document
 * 
 */
public class ModuleVersionDocument extends ModuleVersionModel implements DocumentBasedEntity
{
    /**
     * All getters and setters read and write this document directly, so it must be set before any
     * accessor is used; the datastore-only constructor leaves it null.
     */
    private Document document;
    private Application application;
    private Datastore datastore;
          
    
    /**
     * Constructor
     * @param datastore The Datastore
     */
    public ModuleVersionDocument ( Datastore datastore )
    {
        // Only the datastore and application are kept here; find() can be called on such an
        // instance, but any accessor would fail because no document is attached.
        this.datastore = datastore;
        this.application = datastore.getApplication();
    }
    
    

    /**
     * Business Object Constructor
     * 
     * @param document The internal Document
     */
    public ModuleVersionDocument ( Document document )
    {
        this.document = document;
        
        this.application = document.getApplication();
        this.datastore = document.getDatastore();        
        
        // The inherited model fields are filled once as a snapshot, while the getters below read
        // the document live, so the two can drift apart after setValue or reload.
        this.description = document.stringValue( "Description" );
        this.id = document.stringValue( "Id" );
        this.name = document.stringValue( "Name" );
        this.note = document.stringValue( "Note" );
        this.numberOfFiles = document.intValue( "NumberOfFiles" );
        this.patch = document.stringValue( "Patch" );
        this.releaseIndex = document.stringValue( "ReleaseIndex" );
        this.rules = document.stringValue( "Rules" );
        
        // The date is read twice, and getTime() is only called when it is non-null; the field
        // keeps its default when the document value is missing.
        if ( document.dateTimeValue( "ValidFrom" )!=null ) {
          this.validFrom = document.dateTimeValue( "ValidFrom" ).getTime();
        }
        
        if ( document.dateTimeValue( "ValidTo" )!=null ) {
          this.validTo =  document.dateTimeValue( "ValidTo" ).getTime();
        }
        
        if ( document.dateTimeValue( "VersionDate" )!=null ) {
          this.versionDate = document.dateTimeValue( "VersionDate" ).getTime();
        }
        
        this.versionNumber = document.stringValue( "VersionNumber" );
        this.versionState = document.stringValue( "VersionState" );
        if ( document.dateTimeValue( "ReleaseDate" )!=null ) {
          this.releaseDate = document.dateTimeValue( "ReleaseDate" ).getTime();
        }
    }
    
    
    
    /**
     * @param entity ModuleHead
     */
    @Override
    public void setModuleHead ( ModuleHead entity )  
    {
        // The cached model reference is updated first, then the document is written, so the cache
        // and the stored link show the same head.
        super.setModuleHead( entity );
        if (entity==null) {
          // Null clears the link by storing this Value instead of a link; a non-null entity must
          // be a ModuleHeadDocument, or the cast throws ClassCastException.
          document.setValue( "ModuleHead", new Value(Value.TYPE_DOCUMENT_LINK) );
        } else {
          document.setValue( 
              "ModuleHead", 
              ((ModuleHeadDocument)entity).getDocument().createDocumentLink() );
        }
    }
    
    
    
    /**
     * A broken link is logged and swallowed, so the cached head stays unset and the caller sees no
     * exception.
     */
    @Override
    protected void loadModuleHead ( )  {
        try {
            setModuleHead( (ModuleHead) DocumentEntityFactory.load(document, "ModuleHead") );
        } catch ( BrokenLinkException ex ) {
            application.log(ex);
        }        
    }
    
    
    
    /**
     * @return Name
     */
    @Override
    public String getName ( ) { return document.stringValue( "Name" ); }

    /**
     * @param name Name
     */
    @Override
    public void setName ( String name ) { document.setValue( "Name", name ); }

    /**
     * @return VersionNumber
     */
    @Override
    public String getVersionNumber ( ) { return document.stringValue( "VersionNumber" ); }

    /**
     * @param versionNumber VersionNumber
     */
    @Override
    public void setVersionNumber ( String versionNumber ) { document.setValue( "VersionNumber", versionNumber ); }
    
    /**
     * @return Description
     */
    @Override
    public String getDescription() { return document.stringValue( "Description" ); }

    /**
     * @param description Description
     */
    @Override
    public void setDescription ( String description ) {document.setValue( "Description", description ); }
    
    /**
     * @return VersionDate
     */
    @Override
    public Date getVersionDate() { return document.getValue( "VersionDate" ).isNull()?null:document.dateTimeValue( "VersionDate" ).getTime(); }

    /**
     * @param versionDate VersionDate
     */
    @Override
    public void setVersionDate ( Date versionDate ) { document.setValue( "VersionDate", new DateTime(versionDate) );}
    
    
    /**
     * @return VersionState
     */
    @Override
    public String getVersionState() { return document.stringValue( "VersionState" ); }

    /**
     * @param versionState VersionState
     */
    @Override
    public void setVersionState ( String versionState ) {document.setValue( "VersionState", versionState );}
    
    /**
     * @return ValidFrom
     */
    
    @Override
    public Date getValidFrom() { return document.dateTimeValue( "ValidFrom" )==null?null:document.dateTimeValue( "ValidFrom" ).getTime(); }

    /**
     * @param validFrom ValidFrom
     */
    @Override
    public void setValidFrom ( Date validFrom ) {  document.setValue( "ValidFrom", new DateTime(validFrom) );}
    
    /**
     * @return ValidTo
     */
    @Override
    public Date getValidTo() { return document.dateTimeValue( "ValidTo" )==null?null:document.dateTimeValue( "ValidTo" ).getTime(); }

    /**
     * @param validTo ValidTo
     */
    @Override
    public void setValidTo ( Date validTo ) {  document.setValue( "ValidTo", new DateTime(validTo) );}
    
    
    /**
     * @return ReleaseIndex
     */
    @Override
    public String getReleaseIndex() { return document.stringValue( "ReleaseIndex" ); }

    /**
     * @return ReleaseDate
     */
    @Override
    public Date getReleaseDate() { return document.getValue( "ReleaseDate" ).isNull()?null:document.dateTimeValue( "ReleaseDate" ).getTime(); }
    
    /**
     * @param releaseIndex ReleaseIndex
     */
    @Override
    public void setReleaseIndex ( String releaseIndex ) { document.setValue( "ReleaseIndex", releaseIndex );}
    
    /**
     * @return Patch
     */
    @Override
    public String getPatch() { return document.stringValue( "Patch" ); }

    /**
     * @param patch Patch
     */
    @Override
    public void setPatch ( String patch ) { document.setValue( "Patch", patch );}
    
    /**
     * @return Rules
     */
    @Override
    public String getRules() { return document.stringValue( "Rules" ); }

    /**
     * @param rules Rules
     */
    @Override
    public void setRules ( String rules ) { document.setValue( "Rules", rules );}
    
    /**
     * @return NumberOfFiles
     */
    @Override
    public int getNumberOfFiles() { return document.intValue( "NumberOfFiles" ); }

    /**
     *  @param numberOfFiles NumberOfFiles
     */
    @Override
    public void setNumberOfFiles ( int numberOfFiles ) { document.setValue( "NumberOfFiles", numberOfFiles );}
    
    
    /**
     * @return Note Note of this ModuleVersion
     */
    @Override
    public String getNote ( ) { return document.stringValue( "Note" ); }
    
    /**
     * Sets the note of this ModuleVersion
     * @param note Note
     */
    @Override
    public void setNote ( String note ) { document.setValue( "Note", note ); }
    
   
    
    /**
     * Identifier of this entity
     * 
     * @return Identification
     */
    @Override
    public String getId ( ) 
    {
        // The entity id is the document's "Id" field, which is the key find() passes to its
        // DocumentLink.
        return document.stringValue( "Id" );
    }

    

    /**
     * @return Caption Caption of this entity
     * @param includeType IncludeType  Set true if type should be included into the caption
     */
    @Override
    public String getCaption ( boolean includeType )
    {
        return document.getDisplayName( includeType );
    }

    
    /**
     * Retrieve the entity with the given id
     * 
     * @param id Id
     * @return Entity Entity
     */
    @Override
    public Entity find ( String id ) 
    {
        // Access control is switched off on the link, so lookup is not limited by the current
        // user's rights; a missing or denied document returns null.
        DocumentLink link = new DocumentLink( datastore.getName(), "ModuleVersion", Value.create(id) );
        link.setAccessControl( false );
        try {
            Document document = application.getDocument( link );
            // The local variable shadows the field; the new instance wraps the found document, and
            // this instance is left unchanged.
            return new ModuleVersionDocument( document );
        } catch ( AccessException ex ) {
            return null;
        } catch ( DataNotFoundException ex ) {
            return null;
        }
    }

    
    
    /**
     * Get the associated Document
     * 
     * @return Document
     */
    @Override
    public Document getDocument ( )
    {
        return document;
    }
    
    

    /**
     * Saves the current attributes
     * 
     * @throws ApplicationException Application exception
     * @throws DatastoreException Datastore Exception
     */
    @Override
    public void save()
    throws ApplicationException, DatastoreException
    {
      // This type saves with the one-argument form, unlike the two-argument save used by the other
      // entities.
      document.save( true );
    }


    /**
    * Deletes the current entity from the datastore  
    *  
    * @throws ApplicationException Application exception
    * @throws DatastoreException Datastore Exception 
    */
    @Override
    public void remove() throws ApplicationException, DatastoreException {    
      try {
        // An AccessException on delete is logged and rethrown, so the caller can tell a denied
        // delete from a successful one.
        document.delete(true, true, ArchiveManagerContainer.DEFAULT);
      } catch (AccessException ex) {
        document.getApplication().log(ex);
        throw new ApplicationException(ex);
      }
    }

    
    /**
     * Reloads the document and drops the cached module head
     * 
     * @throws DatastoreException Datastore Exception
     */
    @Override
    public void reload() throws DatastoreException {
      document.reload();
      // super is called on purpose: the overridden setter would write a null link back into the
      // freshly reloaded document and mark it changed.
      super.setModuleHead(null);
    }
    
    
    /**
     * Get the state of this entity (saved, new, unsaved changed)
     * 
     * @return state State
     */
    @Override
    public LocalizedString getStateValue() {
      return document.getStateValue();
    }
    
        
    /**
     * Get the color of the state text
     * 
     * @return color Color
     */
    @Override
    public Color getStateColor() {
      return document.getStateColor();
    }
    
    
    /**
     * recalculates figures of this document
     * 
     * @param age Age
     * @param onlyVisible OnlyVisible
     * @param recalculateOutdated Set True if you want to recalculate outdated figures
     * @return boolean true if document has changed
     */
    @Override
    public boolean recalculateFigures ( FigureAgeDefinition age, boolean onlyVisible, boolean recalculateOutdated) {
      return document.recalculateFigures( age, onlyVisible, recalculateOutdated );
    }
    
    
    
    /**
     * Creates a DocumentLink to this Document
     * 
     * @return DocumentLink
     */
    @Override
    public DocumentLink createLink() {
      return document.createDocumentLink();
    }
}
