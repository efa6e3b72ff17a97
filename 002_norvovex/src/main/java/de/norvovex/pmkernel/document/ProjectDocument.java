/*
 * Exposes a stored project document through the project model, reading and writing each scalar
 * property straight from named document fields and loading related entities (jobs, budgets,
 * milestones, states, subprojects, managers, team, customer, unit, currency, parent and top
 * project) on request through DocumentEntityFactory. Each load method builds a list or single
 * value from a link field, logs and skips broken links, and hands the result to a setter. The
 * setters for linked entities both update the model and write a document link back into the
 * document. Two document types are handled, "Project" and "PlanProject", and they keep jobs,
 * milestones and the id under different field names. Jobs are cached in this class and loaded on
 * the first getJobs call. reload refreshes the document and clears the cached relations.
 */
package de.norvovex.pmkernel.document;

import com.cyteto.v20.J;
import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.archive.ArchiveManagerContainer;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.DocumentValidity;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.figures.FigureAgeDefinition;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.util.DateTime;

import de.norvovex.pmkernel.Budget;
import de.norvovex.pmkernel.Currency;
import de.norvovex.pmkernel.Customer;
import de.norvovex.pmkernel.Employee;
import de.norvovex.pmkernel.Entity;
import de.norvovex.pmkernel.EntityList;
import de.norvovex.pmkernel.Job;
import de.norvovex.pmkernel.Milestone;
import de.norvovex.pmkernel.Project;
import de.norvovex.pmkernel.State;
import de.norvovex.pmkernel.Unit;
import de.norvovex.pmkernel.cache.EntityCache;
import de.norvovex.pmkernel.exceptions.BrokenLinkException;
import de.norvovex.pmkernel.model.EntityListImpl;
import de.norvovex.pmkernel.model.ProjectModel;

import java.awt.Color;
import java.util.Date;

/**
 * {@link ProjectDocument} is a project object, based on a {@link Document}
 * 
 */
public class ProjectDocument extends ProjectModel implements DocumentBasedEntity 
{

  /**
   * Serialization version for this class.
   */
  private static final long serialVersionUID = 1L;

  /**
   * Backing document that every getter and setter reads from or writes to.
   */
  private Document document;
  /**
   * Not serialized, so it is null after deserialization. getApplication fetches it again from the
   * document when needed.
   */
  private transient Application application;
  /**
   * Datastore name taken from the document at construction. find uses it so that lookups stay in
   * the same datastore.
   */
  private String datastoreName;
  /**
   * Cached job list. Null means not loaded yet, which makes getJobs call loadJobs.
   */
  private EntityList<Job> jobs;

  /**
   * The document must be non-null because the constructor reads its application and datastore name
   * right away.
   */
  public ProjectDocument( Document document )
  {
    this.document = document;
    this.application = document.getApplication();
    this.datastoreName = document.getDatastoreName();
  }//CTOR
  
  
  @Override
  public String getId()
  {
    // A "PlanProject" keeps its own key in "Id". Any other type, including "Project", reads the
    // key from the "Project" field.
    if( document.getType().equals( "PlanProject" ) )
    {
      return document.stringValue( "Id" );
    }
    return document.stringValue( "Project" );
  }//getId
  
  
  @Override
  public String getCaption( boolean includeType )
  {
    return document.getDisplayName( includeType );
  }
  
  
  @Override
  public Entity find( String id )
  {
    // Looks up a "Project" document by id in this entity's datastore with access control switched
    // off. An inaccessible or missing document gives null rather than an exception.
    DocumentLink link = new DocumentLink( datastoreName, "Project", Value.create( id ) );
    link.setAccessControl( false );
    try
    {
      Document document = getApplication().getDocument( link );
      return new ProjectDocument( document );
    }
    catch( AccessException ex )
    {
      //Not accessible
      return null;
    }
    catch( DataNotFoundException ex )
    {
      return null;      //Not found
    }
  }//find

  
  /**
   * Lazily restores the transient application field from the document, for example after the
   * object has been deserialized.
   */
  private Application getApplication()
  {
    if( application == null )
    {
      application = document.getApplication();
    }
    return application;
  }//getApplication
  
  
  /**
   * Builds the job list from the document and stores it through setJobs, so getJobs does not load
   * again afterwards. A "Project" reads its "Jobs" collection directly. A "PlanProject" goes one
   * level deeper: each entry of "Processes" links to a process document, and that document's
   * "Jobs" are loaded instead. Every job gets this project as its owner. For any other document
   * type the list stays empty.
   */
  @Override
  protected void loadJobs( EntityCache cache )
  {
    EntityListImpl<Job> jobs = new EntityListImpl<Job>();

    Application application = document.getApplication();
    // Starts as an empty collection, so a document of any other type runs the loop zero times and
    // ends with an empty job list.
    ValueList collection = new ValueList();
    if( document.getType().equals( "Project" ) )
    {
      collection = document.collectionValue( "Jobs" );
    }
    else if( document.getType().equals( "PlanProject" ) )
    {
      collection = document.collectionValue( "Processes" );
    }
    for( int i = 0; i < collection.size(); i++ )
    {
      if( document.getType().equals( "Project" ) )
      {
        // Empty entries in the collection are skipped. The factory below loads by position, so
        // index i must stay aligned with the collection. For example, Jobs [A, null, B] loads A at
        // 0, skips 1 and loads B at 2.
        DocumentLink link = collection.get( i ).documentLinkValue();
        if( link == null )
        {
          continue;
        }
        try
        {
          // Loaded by field name and index within this document; the cache is passed through to
          // the factory.
          Job job = (Job)DocumentEntityFactory.load( document, "Jobs", i, cache );
          job.setProject( this );
          jobs.add( job );
        } 
        catch( BrokenLinkException ex )
        {
          application.log( ex );
        }
      }
      else if( document.getType().equals( "PlanProject" ) )
      {
        DocumentLink link = collection.get( i ).documentLinkValue();

        try
        {
          if( link == null )
          {
            continue;
          }
          // The process document is opened with access control off, so that jobs behind processes
          // the user cannot see are still collected.
          link.setAccessControl( false );
          Document planProcess = application.getDocument( link );
          ValueList collection2 = planProcess.collectionValue( "Jobs" );
          for( int j = 0; j < collection2.size(); j++ )
          {
            DocumentLink link2 = collection2.get( j ).documentLinkValue();
            if( link2 == null )
            {
              continue;
            }
            try
            {
              // Indexes into the process document's own "Jobs" collection, not this project's.
              Job job = (Job)DocumentEntityFactory.load( planProcess, "Jobs", j, cache );
              job.setProject( this );
              jobs.add( job );
            } 
            catch( BrokenLinkException ex )
            {
              application.log( ex );
            }
          }
        }
        catch( Exception ex )
        {
          application.log( ex );
        }
        
      }
    }
    setJobs( jobs );
  }//loadJobs
  
  
  @Override
  protected void loadBudgets()
  {
    // Every entry of "Budgets" is loaded as a BudgetDocument and linked back to this project.
    // Broken links are logged and left out of the list.
    EntityListImpl<Budget> budgets = new EntityListImpl<Budget>();

    Application application = document.getApplication();
    ValueList collection = document.collectionValue( "Budgets" );
    for( int i = 0; i < collection.size(); i++ )
    {
      try
      {
        BudgetDocument budget = (BudgetDocument)DocumentEntityFactory.load( document, "Budgets", i );
        budget.setProject( this );
        budgets.add( budget );
      } 
      catch( BrokenLinkException ex )
      {
        application.log( ex );
      }
    }
    setBudgets( budgets );
  }//loadBudgets
  
  
  @Override
  protected void loadParentProject()
  {
    Application application = document.getApplication();
    try
    {
      // Goes through the overridden setParentProject, so the loaded link is also written back into
      // the document's "ParentProject" field. On a broken link the parent stays unset.
      setParentProject( (Project)DocumentEntityFactory.load( document, "ParentProject" ) );
    } 
    catch( BrokenLinkException ex )
    {
      application.log( ex );
    }
  }//loadParentProject

  
  @Override
  protected void loadCurrency()
  {
    Application application = document.getApplication();
    try
    {
      // If the currency link is broken, the error is logged and no currency is set.
      setCurrency( (Currency)DocumentEntityFactory.load( document, "Currency" ) );
    } 
    catch( BrokenLinkException ex )
    {
      application.log( ex );
    }
  }//loadCurrency
  
  
  
  @Override
  public boolean getHasSapCommissionType() 
  {
    // Reports whether the field is present, so callers can tell an absent value apart from the
    // string getter's result.
    return document.hasValue( "SAP_CommissionType" );
  }//get/hasSapCommissionType
  
  
  @Override
  public String getSapCommissionType() 
  {
    return document.stringValue( "SAP_CommissionType" );
  }//get/setSapCommissionType
  
  
  @Override
  public void setSapCommissionType( String sapCommissionType ) 
  {
    document.setValue( "SAP_CommissionType", sapCommissionType );
  }

  
  @Override
  public boolean getHasSapCompany() 
  {
    return document.hasValue( "SAP_Company" );
  }//get/hasSapCompany
  
  
  @Override
  public String getSapCompany() 
  {
    return document.stringValue( "SAP_Company" );
  }//get/setSapCompany
  
  
  @Override
  public void setSapCompany( String sapCompany ) 
  {
    document.setValue( "SAP_Company", sapCompany );
  }//set/setSapCompany
  
  
  @Override
  public Document getDocument() 
  {
    return document;
  }//getDocument

  
  @Override
  public void save() throws ApplicationException, DatastoreException 
  {
    // Persists the document with the flags true and false. Changes made through the setters are
    // stored only by this call.
    document.save( true, false );
  }//save
  

  @Override
  public void remove() throws ApplicationException, DatastoreException 
  {
    try
    {
      // Deletes through the default archive manager. An AccessException is logged and then
      // rethrown wrapped in ApplicationException, so callers see a single exception type.
      document.delete( true, true, ArchiveManagerContainer.DEFAULT );
    }
    catch( AccessException ex )
    {
      document.getApplication().log( ex );
      throw new ApplicationException( ex );
    }
  }//remove
  

  @Override
  public boolean getExternal() 
  {
    return document.booleanValue( "External" );
  }//get/setExternal
  
  
  @Override
  public void setExternal( boolean external ) 
  {
    document.setValue( "External", external );
  }//set/setExternal
  
  
  @Override
  public String getActive() 
  {
    return document.stringValue( "Active" );
  }
  
  
  @Override
  public void setActive( String active )
  {
    document.setValue( "Active", active );
  }

  
  @Override
  protected void loadMilestones() 
  {
    EntityListImpl<Milestone> milestones = new EntityListImpl<Milestone>();
    ValueList collection = new ValueList();
    // Milestones sit in "Milestones" for a "Project" and in "PlanMilestones" for a "PlanProject".
    // Any other type gets an empty list.
    if( document.getType().equals( "Project" ) )
    {
      collection = document.collectionValue( "Milestones" );
    }
    else if( document.getType().equals( "PlanProject" ) )
    {
      collection = document.collectionValue( "PlanMilestones" );
    }

    for( int i = 0; i < collection.size(); i++ )
    {
      try 
      {
        // The type is checked again per entry so that the factory reads from the same field the
        // collection came from.
        if( document.getType().equals( "Project" ) )
        {
          milestones.add( (Milestone)DocumentEntityFactory.load( document, "Milestones", i ) );
        }
        else if( document.getType().equals( "PlanProject" ) )
        {
          milestones.add( (Milestone)DocumentEntityFactory.load( document, "PlanMilestones", i ) );
        }
      } 
      catch( BrokenLinkException ex )
      {
        getApplication().log( ex );
      }
    }
    setMilestones( milestones );
  }

  
  @Override
  protected void loadStates() 
  {
    EntityListImpl<State> states = new EntityListImpl<State>();
    ValueList collection = document.collectionValue( "States" );
    for( int i = 0; i < collection.size(); i++ )
    {
      try 
      {
        states.add( (State)DocumentEntityFactory.load( document, "States", i ) );
      } 
      catch( BrokenLinkException ex )
      {
        getApplication().log( ex );
      }
    }
    setStates( states );
  }

  
  @Override
  protected void loadSubprojects() 
  {
    EntityListImpl<Project> subprojects = new EntityListImpl<Project>();
    ValueList collection = document.collectionValue( "Subprojects" );
    for( int i = 0; i < collection.size(); i++ )
    {
      try 
      {
        subprojects.add( (Project)DocumentEntityFactory.load( document, "Subprojects", i ) );
      } 
      catch( BrokenLinkException ex )
      {
        getApplication().log( ex );
      }
    }
    setSubprojects( subprojects );
  }

  
  @Override
  public Date getProjectBeginDatePlanning() 
  {
    DateTime dateTime = document.dateTimeValue( "ProjectBeginDatePlanning" );
    // A missing date gives null instead of an exception.
    return dateTime == null ? null : dateTime.getTime();
  }//getProjectBeginDatePlanning
  
  
  @Override
  public void setProjectBeginDatePlanning( Date projectBeginDatePlanning ) 
  {
    // Also writes 0 into "BeginTime", so after this call getBeginTime returns 0.0.
    document.setValue( "ProjectBeginDatePlanning", new DateTime( projectBeginDatePlanning ) );
    document.setValue( "BeginTime", 0 );
  }

  
  @Override
  public Date getProjectEndDatePlanning() 
  {
    DateTime dateTime = document.dateTimeValue( "ProjectEndDatePlanning" );
    return dateTime == null ? null : dateTime.getTime();
  }//getProjectEndDatePlanning
  
  
  @Override
  public void setProjectEndDatePlanning( Date projectEndDatePlanning ) 
  {
    document.setValue( "ProjectEndDatePlanning", new DateTime( projectEndDatePlanning ) );
    // Also writes 1 into "EndTime", so after this call getEndTime returns 1.0.
    document.setValue( "EndTime", 1 );
  }

  
  @Override
  public boolean getPreventProjectPlanning() 
  {
    return document.booleanValue( "PreventProjectPlanning" );
  }//getPreventProjectPlanning
  
  
  @Override
  public void setPreventProjectPlanning( boolean preventProjectPlanning ) 
  {
    document.setValue( "PreventProjectPlanning", preventProjectPlanning );
  }

  
  @Override
  public void setTopProject( Project entity ) 
  {
    // The model keeps the entity and the document keeps a link to it. A null entity stores an
    // empty document-link value, which clears the field.
    super.setTopProject( entity );
    if( entity == null )
    {
      document.setValue( "TopProject", new Value( Value.TYPE_DOCUMENT_LINK ) );
    }
    else
    {
      // The entity must be a ProjectDocument, because its backing document provides the link. Any
      // other Project implementation fails the cast.
      document.setValue( "TopProject", ((ProjectDocument)entity).getDocument().createDocumentLink() );
    }
  }
  

  @Override
  protected void loadTopProject()
  {
    try
    {
      // Loading calls the overriding setter, so the loaded top project's link is written back into
      // "TopProject".
      setTopProject( (Project)DocumentEntityFactory.load( document, "TopProject" ) );
    }
    catch( BrokenLinkException ex )
    {
      getApplication().log( ex );
    }
  }


  @Override
  public void setCustomer( Customer entity )
  {
    super.setCustomer( entity );
    if( entity == null )
    {
      document.setValue( "Customer", new Value( Value.TYPE_DOCUMENT_LINK ) );
    }
    else
    {
      // The customer must be a CustomerDocument so that its document can supply the link.
      document.setValue( "Customer", ((CustomerDocument)entity).getDocument().createDocumentLink() );
    }
  }
  
  
  @Override
  protected void loadCustomer()
  {
    // Notifications are switched off while the loaded customer is written back through
    // setCustomer, so that loading does not raise change notifications. The previous setting is
    // restored afterwards.
    boolean notifyTemp = document.isNotifyOn();
    document.setNotifyOn( false );
    try
    {
      setCustomer( (Customer)DocumentEntityFactory.load( document, "Customer" ) );
    }
    catch( BrokenLinkException ex )
    {
      getApplication().log( ex );
    }
    document.setNotifyOn( notifyTemp );
  }
  
  
  
  @Override
  public void setUnit( Unit unit )
  {
    super.setUnit( unit );
    if( unit == null )
    {
      document.setValue( "Unit", new Value( Value.TYPE_DOCUMENT_LINK ) );
    }
    else
    {
      // The unit must be a UnitDocument so that its document can supply the link.
      document.setValue( "Unit", ((UnitDocument)unit).getDocument().createDocumentLink() );
    }
  }
  
  
  @Override
  protected void loadUnit()
  {
    try
    {
      setUnit( (Unit)DocumentEntityFactory.load( document, "Unit" ) );
    }
    catch( BrokenLinkException ex )
    {
      getApplication().log( ex );
    }
  }
  
  
  @Override
  public String getTypeCommission() 
  {
    // Getter and setter both use the document key "TypeCommision", so the two must stay in step.
    return document.stringValue( "TypeCommision" );
  }//getTypeCommission

  
  @Override
  public void setTypeCommission( String typeCommission )
  {
    document.setValue( "TypeCommision", typeCommission );
  }
  
  
  @Override
  public String getPriority()
  {
    return document.stringValue( "Priority" );
  }//P/setPriority
  
  
  @Override
  public void setPriority( String priority )
  {
    document.setValue( "Priority", priority );
  }
 
  
  @Override
  public boolean getFixed()
  {
    return document.booleanValue( "Fixed" );
  }//get/setFixed
  
  
  @Override
  public void setFixed( boolean fixed )
  {
    document.setValue( "Fixed", fixed );
  }

  
  @Override
  public String getNumber() 
  {
    return document.stringValue( "Number" );
  }//getNumber
  
  
  @Override
  public void setNumber( String number ) 
  {
    document.setValue( "Number", number );
  }//setNumber
  
  
  @Override
  public String getDescription() 
  {
    return document.stringValue( "Description" );
  }//D/setDescription
  
  
  @Override
  public void setDescription( String description ) 
  {
    document.setValue( "Description", description );
  }//d/setDescription
  
  
  @Override
  public String getCostCenter() 
  {
    return document.stringValue( "CostCenter" );
  }//C/setCostCenter
  
  
  @Override
  public void setCostCenter( String costCenter ) 
  {
    document.setValue( "CostCenter", costCenter );
  }
  
  
  @Override
  public String getCategory() 
  {
    return document.stringValue( "Category" );
  }//get/setCategory
  
  
  @Override
  public void setCategory( String Category )
  {
    document.setValue( "Category", Category );
  }
  
  
  @Override
  public String getCategory3() 
  {
    return document.stringValue( "Category3" );
  }//get/setCategory3
  
  
  @Override
  public void setCategory3( String Category3 )
  {
    document.setValue( "Category3", Category3 );
  }
  
  
  @Override
  public String getCategory4() 
  {
    return document.stringValue( "Category4" );
  }//get/setCategory4
  
  
  @Override
  public void setCategory4( String Category4 )
  {
    document.setValue( "Category4", Category4 );
  }
  
  
  @Override
  public double getProjectTimePlanning() 
  {
    return document.doubleValue( "ProjectTimePlanning" );
  }//getProjectTimePlanning
  
  
  @Override
  public void setProjectTimePlanning( double projectTimePlanning ) 
  {
    document.setValue( "ProjectTimePlanning", projectTimePlanning );
  }//setProjectTimePlanning
  
  
  @Override
  public void setParentProject( Project entity ) 
  {
    super.setParentProject( entity );
    if( entity == null )
    {
      document.setValue( "ParentProject", new Value( Value.TYPE_DOCUMENT_LINK ) );
    }
    else
    {
      // The parent must be a ProjectDocument. Clearing it with null makes getIsTopProject return
      // true.
      document.setValue( "ParentProject", ((ProjectDocument)entity).getDocument().createDocumentLink() );
    }
  }

  
  @Override
  public void reload() throws DatastoreException 
  {
    // After the document is refreshed, the cached relations are cleared. The super setters are
    // used so that no empty links get written back into the freshly loaded fields, which the
    // overriding setters would do.
    document.reload();
    super.setCurrency( null );
    super.setCustomer( null );
    // Clears this class's job cache, so the next getJobs call reloads jobs from the refreshed
    // document.
    setJobs( null );
    super.setMilestones( null );
    super.setParentProject( null );
    super.setSubprojects( null );
    super.setTopProject( null );
    super.setProjectManagers( null );
    super.setProjectTeam( null );
    super.setResponsible( null );
  }

  
  @Override
  public boolean getIsTopProject()
  {
    // A project counts as top-level exactly when its "ParentProject" value is null.
    return document.getValue("ParentProject").isNull();
  }
  
  
  @Override
  public double getProbability() 
  {
    return document.doubleValue( "Probability" );
  }//getProbability
  
  @Override
  public double getProfitability() 
  {
    return document.doubleValue( "Profitability" );
  }//getProfitability
 
  @Override
  public void setProbability( double probability ) 
  {
    document.setValue( "Probability", probability );
  }//setProbability
  
  
  @Override
  public boolean getHasSapOrderNo0010() 
  {
    return document.hasValue( "SAP_OrderNo0010" );
  }//get/hasSapOrderNo0010
  
  
  @Override
  public String getSapOrderNo0010() 
  {
    return document.stringValue( "SAP_OrderNo0010" );
  }//get/setSapOrderNo0010
  
  
  @Override
  public void setSapOrderNo0010( String sapOrderNo0010 ) 
  {
    document.setValue( "SAP_OrderNo0010", sapOrderNo0010 );
  }//set/setSapOrderNo0010
  
  @Override
  public boolean getHasSapOrderNo0050() 
  {
    return document.hasValue( "SAP_OrderNo0050" );
  }//get/hasSapOrderNo0050
  
  
  @Override
  public String getSapOrderNo0050() 
  {
    return document.stringValue( "SAP_OrderNo0050" );
  }//get/setSapOrderNo0050
  
  
  @Override
  public void setSapOrderNo0050( String sapOrderNo0050 ) 
  {
    document.setValue( "SAP_OrderNo0050", sapOrderNo0050 );
  }
  
  @Override
  public DocumentValidity checkValid()
  {
    document.validate();  
    return document.getValidity();
  }
  
  
  @Override
  public Date getLastActivityChange()
  {
    DateTime dateTime = document.dateTimeValue( "LastActivityChange" );
    return dateTime == null ? null : dateTime.getTime();
  }//getLastActivityChange
  
  
  @Override
  public void setLastActivityChange( Date lastActivityChange )
  {
    document.setValue( "LastActivityChange", new DateTime( lastActivityChange ) );
  }



  @Override
  protected void loadProjectManagers() 
  {
    EntityListImpl<Employee> projectManagers = new EntityListImpl<Employee>();
    ValueList collection = document.collectionValue( "ProjectManagers" );
    for( int i = 0; i < collection.size(); i++ )
    {
      try 
      {
        projectManagers.add( (Employee)DocumentEntityFactory.load( document, "ProjectManagers", i ) );
      } 
      catch( BrokenLinkException ex )
      {
        getApplication().log( ex );
      }
    }
    setProjectManagers( projectManagers );
  }

  
  @Override
  protected void loadProjectTeam() 
  {
    EntityListImpl<Employee> projectTeam = new EntityListImpl<Employee>();
    ValueList collection = document.collectionValue( "ProjectTeam" );
    for( int i = 0; i < collection.size(); i++ )
    {
      try 
      {
        projectTeam.add( (Employee)DocumentEntityFactory.load( document, "ProjectTeam", i ) );
      } 
      catch( BrokenLinkException ex )
      {
        getApplication().log( ex );
      }
    }
    setProjectTeam( projectTeam );
  }

  
  @Override
  public void setResponsible( Employee entity ) 
  {
    super.setResponsible( entity );
    if( entity == null )
    {
      document.setValue( "Responsible", new Value( Value.TYPE_DOCUMENT_LINK ) );
    }
    else
    {
      document.setValue( "Responsible", ((EmployeeDocument)entity).getDocument().createDocumentLink() );
    }
  }

  
  @Override
  protected void loadResponsible() 
  {
    try
    {
      setResponsible( (Employee)DocumentEntityFactory.load( document, "Responsible" ) );
    }
    catch( BrokenLinkException ex )
    {
      getApplication().log( ex );
    }
  }//loadResponsible
  
  @Override
  public double getBeginTime()
  {
    // An absent "BeginTime" gives 0.0 rather than a value read from a missing field.
    if( document.hasValue( "BeginTime" ) )
    {
      return document.doubleValue( "BeginTime" );
    }
    return 0.0;
  }//get/setBeginTime
  
  
  @Override
  public void setBeginTime( double beginTime )
  {
    document.setValue( "BeginTime", beginTime );
  }
  
  
  @Override
  public double getEndTime()
  {
    // An absent "EndTime" gives 0.0, the same as a stored zero. getIsNull_EndTime tells the two
    // cases apart.
    if( document.hasValue( "EndTime" ) )
    {
      return document.doubleValue( "EndTime" );
    }
    return 0.0;
  }//get/setEndtime
  
  
  @Override
  public void setEndTime( double endTime )
  {
    document.setValue( "EndTime", endTime );
  }
  
  
  @Override
  public boolean getIsNull_EndTime()
  {
    // True when the field is absent or holds null. False only when an actual end time is stored.
    if( document.hasValue( "EndTime" ) )
    {
      return document.getValue( "EndTime" ).isNull();
    }
    return true;
  }
  
  
  
  
  
  
  
  /**
   * ************************************************Rückgaben*******************************************************
   */
  @Override
  public LocalizedString getStateValue()
  {
    return document.getStateValue();
  }//getStateValue
  
  @Override
  public Color getStateColor()
  {
    return document.getStateColor();
  }//getStateColor
  
  @Override
  public boolean recalculateFigures( FigureAgeDefinition age, boolean onlyVisible, boolean recalculateOutdated ) 
  {
    return document.recalculateFigures( age, onlyVisible, recalculateOutdated );
  }
  
  
  @Override
  public void resetApplication( Application application )
  {
    // Rebinds the document, this object and every job already loaded to the given application.
    // Jobs that have not been loaded yet pick up the new application later through the document.
    document.resetApplication( application );
    this.application = application;
    for( Job job : J.iterable( jobs ) )
    {
      job.resetApplication( application );
    }
  }//resetApplication

  
  @Override
  public EntityList<Job> getJobs( EntityCache cache )
  {
    // Loads on the first call only. Later calls return the cached list and ignore the cache
    // argument until setJobs(null) or reload clears it.
    if( jobs == null )
    {
      loadJobs( cache );
    }
    return jobs;
  }//getJobs
  
  
  @Override
  public void setJobs( EntityList<Job> jobs )
  {
    this.jobs = jobs;
  }//setJobs
  
  
  @Override
  public DocumentLink createLink()
  {
    // Creates a link to the backing document, the same kind of value the link setters store in
    // other documents.
    return document.createDocumentLink();
  }
  

}//class ProjectDocument
