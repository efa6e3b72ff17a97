package de.norvovex.pmkernel.document;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.archive.ArchiveManagerContainer;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.Datastore;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.figures.FigureAgeDefinition;
import com.cyteto.v20.locale.LocalizedString;

import de.norvovex.pmkernel.Employee;
import de.norvovex.pmkernel.Entity;
import de.norvovex.pmkernel.Occupation;
import de.norvovex.pmkernel.exceptions.BrokenLinkException;
import de.norvovex.pmkernel.model.EntityListImpl;
import de.norvovex.pmkernel.model.OccupationModel;
import de.norvovex.pmkernel.util.JobUtils;
import de.norvovex.projectile.Projectile;

import java.awt.Color;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

/**
 * 
 * Base implementation of occupation as Cyteto-document
 * 
 */
public class OccupationDocument extends OccupationModel implements DocumentBasedEntity
{
    /**
     * Shared by all accessors; it is null when the datastore-only constructor was used, and then
     * only find() can be used.
     */
    private Document document;
    private Application application;
    private Datastore datastore;
    
    
    /**
     * Constructor
     * 
     * @param datastore Datastore
     */
    public OccupationDocument ( Datastore datastore )
    {
        this.datastore = datastore;
        this.application = datastore.getApplication();
    }
    
    

    /**
     * Business Object Constructor
     * 
     * @param document The internal Document
     */
    public OccupationDocument ( Document document )
    {
        this.document = document;
        
        this.application = document.getApplication();
        this.datastore = document.getDatastore();        
    } 
    
    
    
    
    /**
     * Get occupation
     * 
     * @return Occupation Occupation
     */
    @Override
    public String getOccupation ( ) { return document.stringValue( "Occupation" ); }

    /**
     * Set occupation 
     * 
     * @param occupation Occupation
     */
    @Override
    public void setOccupation ( String occupation ) { document.setValue( "Occupation", occupation ); }
    
    /**
     * Get description
     * 
     * @return description Description
     */
    @Override
    public String getDescription() { return document.stringValue( "Description" ); }

    /**
     * Set description
     * 
     * @param description Description
     */
    @Override
    public void setDescription ( String description ) {document.setValue( "Description", description ); }
    
    /**
     * Get hourly price of occupation for customer
     * 
     * @return hourlyPrice HourlyPrice
     */
    @Override
    public double getHourlyPrice() { return document.doubleValue( "HourlyPrice" ); }

    /**
     * Set hourly price of occupation for customer
     * 
     * @param hourlyPrice HourlyPrice
     */
    @Override
    public void setHourlyPrice ( double hourlyPrice ) { document.setValue( "HourlyPrice", hourlyPrice ); }
    
    
    /**
     * Get internal hourly price of occupation
     * 
     * @return hourlyPriceInternal HourlyPriceInternal
     */
    @Override
    public double getHourlyPriceInternal () { return document.doubleValue( "HourlyPriceInternal" ); }

    /**
     * Set internal hourly price of occupation
     * 
     * @param hourlyPriceInternal HourlyPriceInternal
     */
    @Override
    public void setHourlyPriceInternal ( double hourlyPriceInternal ) { document.setValue( "HourlyPriceInternal", hourlyPriceInternal ); }
    
    
    
    /**
     * Get production hourly price of occupation
     * 
     * @return hourlyPriceProduction HourlyPriceProduction
     */
    @Override
    public double getHourlyPriceProduction() { return document.doubleValue( "HourlyPriceProduction" ); }

    /**
     * Set production hourly price of occupation
     * 
     * @param hourlyPriceProduction HourlyPriceProduction
     */
    @Override
    public void setHourlyPriceProduction ( double hourlyPriceProduction ) { document.setValue( "HourlyPriceProduction", hourlyPriceProduction ); }
    
    
    
    /**
     * Set parent occupation
     * 
     * @param entity Occupation
     */
    @Override
    public void setParentOccupation ( Occupation entity )  {
      super.setParentOccupation( entity );
      if (entity==null) {
        // Null clears the parent by storing this Value instead of a link; a non-null parent must
        // be an OccupationDocument or the cast fails.
        document.setValue( "ParentOccupation", new Value(Value.TYPE_DOCUMENT_LINK) );
      } else {
        document.setValue( 
            "ParentOccupation", 
            ((OccupationDocument)entity).getDocument().createDocumentLink() );
      }
    }
    
    
    
    /**
     *  Called by interface whenever getParentOccupation is called
     */
    @Override
    protected void loadParentOccupation()
    {
      // With no stored link nothing is loaded, so the cached parent stays null and
      // getSuitableEmployees stops climbing at the top occupation.
      if ( !document.getValue( "ParentOccupation").isNull() ) {
        try {
            setParentOccupation( (Occupation) DocumentEntityFactory.load(document, "ParentOccupation") );
        } catch ( BrokenLinkException ex ) {
            application.log(ex);
        }
      }          
    }
    
    

    /**
     *  Called by interface whenever getSubOccupations is called
     */
    @Override
    protected void loadSubOccupations() {
        
        EntityListImpl subOccupations = new EntityListImpl();
        
        // Links are loaded one by index; a broken one is logged and skipped, so the list can be
        // shorter than the collection.
        ValueList collection = document.collectionValue( "SubOccupations" );
        for ( int i=0; i<collection.size(); i++ )
        {
            try {
                subOccupations.add( DocumentEntityFactory.load(document, "SubOccupations", i) );
            } catch ( BrokenLinkException ex ) {
                application.log(ex);
            }
        }
        
        setSubOccupations( subOccupations );
    }
    
   
    
    /**
     * 
     * @return note Note
     */
    @Override
    public String getNote ( ) { return document.stringValue( "Note" ); }
    
    /**
     * 
     * @param note Note
     */
    @Override
    public void setNote ( String note ) { document.setValue( "Note", note ); }
    
   
    
    /**
     * Entity ID
     * 
     * @return Id ID
     */
    @Override
    public String getId ( ) 
    {
        // The id is the "Occupation" field itself, which is the key find() looks up under the
        // "Occupation" type.
        return document.stringValue( "Occupation" );
    }

    

    /**
     * Entity Caption
     * 
     * @param includeType If true, the type will be added to the end of the caption
     * @return Caption Caption
     */
    @Override
    public String getCaption ( boolean includeType )
    {
        return document.getDisplayName( includeType );
    }

    
    
    /**
     * Finds Occupation by ID
     * 
     * @param id ID
     * @return Entity Entity
     */
      @Override
    public Entity find ( String id ) 
    {
        // Access control is off for this lookup; a missing or denied occupation returns null.
        DocumentLink link = new DocumentLink( datastore.getName(), "Occupation", Value.create(id) );
        link.setAccessControl( false );
        try {
            Document document = application.getDocument( link );
            return new OccupationDocument( document );
        } catch ( AccessException ex ) {
            return null;
        } catch ( DataNotFoundException ex ) {
            return null;
        }
    }

    
    
    /**
     * Internal document
     *
     * @return Document
     */
    @Override
    public Document getDocument ( )
    {
        return document;
    }
    
    
    
    /**
     * Save occupation
     * 
     * @throws ApplicationException Application exception
     * @throws DatastoreException Datastore exception
     */
    @Override
    public void save()
    throws ApplicationException, DatastoreException
    {
      document.save( true, false );
    }


    /**
     * Delete Document 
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
     * Get all suitable employees for this occupation.
     * This set also contains the employees suitable for the parent occupations.
     * 
     * @param plannableStates Set of Allocation State Values
     * @param date day
     * @return suitableEmployees set of employees
     */
    @Override
    public Set<Employee> getSuitableEmployees ( Set plannableStates, Date date ) {
 
      // A set merges employees that are suitable both here and for a parent, so each one appears
      // only once.
      Set<Employee> result = new HashSet<>();
      
      CollectionDocument documents = loadSuitableEmployeeDocuments( plannableStates, date );
      
      for (int i=0; i<documents.getDocumentCount(); i++) {
        result.add( (Employee)DocumentEntityFactory.create( documents.getDocument(i) ) );
      }
      
      // The lookup climbs the parent chain recursively; a cycle of parent links would recurse
      // until the stack overflows.
      Occupation parent = getParentOccupation();
      if (parent!=null) {
        result.addAll( parent.getSuitableEmployees(plannableStates, date) );
      }
      
      return result;
    }

    
    
    /**
     * Get the documents of all suitable employees for this occupation.
     * This collection also contains the employees suitable for the parent occupations.
     * 
     * @param plannableStates Set of Allocation State Values
     * @param date day
     * @return suitableEmployees collection of employee documents
     */
    public CollectionDocument getSuitableEmployeeDocuments ( Set plannableStates, Date date ) {        
      // Each parent's documents are appended to the collection this occupation loaded; the parent
      // must be an OccupationDocument for the cast to hold.
      CollectionDocument result = loadSuitableEmployeeDocuments( plannableStates, date );
      
      Occupation parent = getParentOccupation();
      if (parent!=null) {
        result.add( 
            ((OccupationDocument)parent).getSuitableEmployeeDocuments(plannableStates, date), false );
      }
      
      return result;
    }
    
    
    /**
     * Load all suitable employees of this occupation but not those of the parent occupations.
     * 
     * @param plannableStates Set of Allocation States
     * @param date day
     * @return suitable employees
     */
    private CollectionDocument loadSuitableEmployeeDocuments ( Set plannableStates, Date date ) {
      // A global setting chooses whether employees must also be available on the given date or
      // only suitable for the occupation.
      Projectile projectile = application.getComponentOfType( Projectile.class );
      
      if ( projectile.getDefault().filterSuitableAndAvailableEmployees() ) {
        return JobUtils.getSuitableAndAvailableEmployees(application, plannableStates, document, date);
      } else {
        return JobUtils.getSuitableEmployees(application, plannableStates, document, date);
      }
    }
    
    
    @Override
    public void reload()
    throws DatastoreException
    {
      document.reload();
      // super skips the document write in the overridden setter; nulling the caches forces parent
      // and children to be read again from the reloaded document.
      super.setParentOccupation(null);
      super.setSubOccupations(null);   
    }
    
    
    @Override
    public boolean getIsTopOccupation() {
      // An occupation is a top occupation exactly when no parent link is stored, which is the same
      // test loadParentOccupation uses.
      return document.getValue( "ParentOccupation" ).isNull();       
    }
    
    
    /**
     * Get the state of this occupation (saved, new, unsaved changed)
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
