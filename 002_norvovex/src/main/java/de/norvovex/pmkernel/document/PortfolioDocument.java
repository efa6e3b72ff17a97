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
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.figures.FigureAgeDefinition;
import com.cyteto.v20.locale.LocalizedString;

import de.norvovex.pmkernel.Entity;
import de.norvovex.pmkernel.exceptions.BrokenLinkException;
import de.norvovex.pmkernel.model.EntityListImpl;
import de.norvovex.pmkernel.model.PortfolioModel;

import java.awt.Color;

/**
 *
 * Base implementation of Portfolio as Cyteto-document
 * 
 */
public class PortfolioDocument extends PortfolioModel implements DocumentBasedEntity
{
    /**
     * Accessors need this document; the datastore-only constructor leaves it null.
     */
    private Document document;
    private Application application;
    private Datastore datastore;
          
    
    /**
     * Constructor
     * 
     * @param datastore Datastore
     */
    public PortfolioDocument ( Datastore datastore )
    {
        this.datastore = datastore;
        this.application = datastore.getApplication();
    }
    
    

    /**
     * Business Object Constructor
     * 
     * @param document The internal Document
     */
    public PortfolioDocument ( Document document )
    {
        this.document = document;
        
        this.application = document.getApplication();
        this.datastore = document.getDatastore();        
    }
    
    
    
    /**
     * Returns Project
     * 
     * @return Id Id
     */
    @Override
    public String getId ( ) 
    {
        // A portfolio's id is its "Project" field, and find() resolves ids as Project documents.
        return document.stringValue( "Project" );
    }
    
    
    /**
     * Caption method for entity list
     * 
     * @return Caption Caption
     * @param includeType If true, the type will be added to the end of the caption
     */
    @Override
    public String getCaption ( boolean includeType )
    {
        return document.getDisplayName( includeType );
    }


    
    /**
     * Finds entity by id
     * 
     * @param id Id
     * @return Entity Entity
     */
    @Override
    public Entity find ( String id ) {
      
        // find() returns a ProjectDocument rather than a PortfolioDocument; access control is off,
        // and a missing or denied document gives null.
        DocumentLink link = new DocumentLink( datastore.getName(), "Project", Value.create(id) );
        link.setAccessControl( false );
        try {
            Document document = application.getDocument( link );
            return new ProjectDocument( document );
        } catch ( AccessException ex ) {
            return null;
        } catch ( DataNotFoundException ex ) {
            return null;
        }
    }


    
    /**
     * Load projects
     */
    @Override
    protected void loadProjects()
    {
        EntityListImpl projects = new EntityListImpl();
        Application application = document.getApplication();
        // The loop is sized by the "Projects" collection and loads entries from it at the same
        // index.
        ValueList collection = document.collectionValue( "Projects" );
        for ( int i=0; i<collection.size(); i++ )
        {
            try {
                // Each loaded entity is cast to ProjectDocument; broken links are logged and
                // skipped.
                ProjectDocument project = (ProjectDocument) DocumentEntityFactory.load(document, "Projects", i);
                projects.add( project );
            } catch ( BrokenLinkException ex ) {
                application.log( ex );
            }
        }
        
        setProjects( projects );
    }

    
    /**
     * Get the associated document
     *
     * @return Document
     */
    @Override
    public Document getDocument ( )
    {
        return document;
    }

    /**
     * Saves the current attributes of this portfolio
     * 
     * @throws ApplicationException Application exception
     * @throws DatastoreException Datastore exception
     */
    @Override
    public void save()
    throws ApplicationException, DatastoreException {
      document.save( true, false );
    }
   

    /**
     * Remove Portfolio
     * 
     * @throws ApplicationException Application exception
     * @throws DatastoreException Datastore exception
     */
    @Override
    public void remove() throws ApplicationException, DatastoreException {    
      try {
        document.delete(true, true, ArchiveManagerContainer.DEFAULT);
      } catch (AccessException ex) {
        document.getApplication().log(ex);
        throw new ApplicationException(ex);
      }
    }


    
    /**
     *  Validate document and return result as DocumentValidity
     * 
     * @return Validity validity
     */
    @Override
    public DocumentValidity checkValid()
    {
       // validate() runs first, so getValidity() reports the document's current state.
       document.validate();
       return document.getValidity();
    }
    
    
    @Override
    public void reload()
    throws DatastoreException {
      document.reload();
      // The cached project list is cleared so it is loaded again from the reloaded document.
      super.setProjects(null);
    }
    
    
    /**
     * Get the state of this portfolio (saved, new, unsaved changed)
     * 
     * @return state State
     */
    @Override
    public LocalizedString getStateValue() {
      return document.getStateValue();
    }
    
        
    /**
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
    public DocumentLink createLink () {
      return document.createDocumentLink();
    }
}
