package de.norvovex.pmkernel.document;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.access.AccessManager;
import com.cyteto.v20.access.User;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.Datastore;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.link.Links;
import com.cyteto.v20.document.template.DocumentTemplate;

import de.norvovex.pmkernel.Employee;
import de.norvovex.pmkernel.Entity;
import de.norvovex.pmkernel.EntityAddress;
import de.norvovex.pmkernel.EntityFactory;
import de.norvovex.pmkernel.EntityFinder;
import de.norvovex.pmkernel.EntityType;
import de.norvovex.pmkernel.cache.EntityCache;
import de.norvovex.pmkernel.cache.EntityFinderCache;
import de.norvovex.pmkernel.exceptions.BrokenLinkException;

/**
 * Maps entity types to document types and back, wraps documents in entity objects, and resolves
 * document links into entities. As an EntityFinder it hands lookups to one cached prototype entity
 * per datastore and entity type.
 */
public class DocumentEntityFactory implements EntityFactory, EntityFinder {

	private Datastore datastore;
	private Application application;
	/**
	 * Null until setDocumentOwner finds a matching user. While it is null, created documents get
	 * no explicit owner.
	 */
	private User documentOwner;
	
	
	/**
	 * Looked up lazily from the application on first use by getFinderCache.
	 */
	private EntityFinderCache finderCache;
	
	
	/**
	 * Create a new entity factory.
	 * @param datastore Datastore holding the data
 	 */
	public DocumentEntityFactory( Datastore datastore ) {
		this.datastore = datastore;
		this.application = datastore.getApplication();
	}
	
	
	@Override
	public Entity create( EntityType type ) {
		
		return create( type, false );
	}

	/**
	 * Creates a new, unsaved entity of the given type. When quiet is true the backing document
	 * comes from the template's createQuietly instead of createNew. Any type without a branch here
	 * throws a RuntimeException. That includes BUDGET, UNIT, PORTFOLIO and COSTUNIT, even though
	 * create(Document) and createAddress accept them.
	 */
	public Entity create( EntityType type, boolean quiet ) {
		
		Entity result = null;
		
		if ( type == EntityType.EMPLOYEE ) {
			Document document = create( "Employee", quiet );
			EmployeeDocument employeeDocument = new EmployeeDocument( document );
			result = employeeDocument;
		}
		else if ( type == EntityType.EMPLOYEE_CONTRACT ) {
			// This branch calls application.create directly and bypasses the template helper, so
			// the quiet flag has no effect for this type.
			Document document = application.create( "EmployeeContract" );
			EmployeeContractDocument employeeContractDocument = new EmployeeContractDocument( document );
			result = employeeContractDocument;
		}
		else if ( type == EntityType.JOB ) {
			result = new JobDocument( create( "Job", quiet ) );
		}
		else if ( type == EntityType.PROJECT ) {
			result = new ProjectDocument( create( "Project", quiet ) );
		}
		else if ( type == EntityType.CURRENCY ) {
			result = new CurrencyDocument( create( "Currency", quiet ) );
		}
		else if ( type == EntityType.PROCESS ) {
			// Process and ProjectTimingDocument are built from the datastore and not from a
			// document. They are not DocumentBasedEntity, so the owner step below skips them.
			result = new de.norvovex.pmkernel.Process( datastore );
		}
		else if ( type == EntityType.COST_CENTER ) {
			result = new CostCenterDocument( create( "CostCenter", quiet ) );
		}
		else if ( type == EntityType.DIRECT_COST ) {
			Document document = create( "DirectCost", quiet );
			DirectCostDocument directCost = new DirectCostDocument( document );
			result = directCost;
		}
		else if ( type == EntityType.COST ) {
			Document document = create( "Cost", quiet );
			CostDocument cost = new CostDocument( document );
			result = cost;
		}
		else if ( type == EntityType.VALUE_ADDED_TAX ) {
			result = new ValueAddedTaxDocument( create( "ValueAddedTax", quiet ) );
		}
		else if ( type == EntityType.PROJECT_TIMING ) {
			ProjectTimingDocument projectTimingDocument = new ProjectTimingDocument( datastore );
			result = projectTimingDocument;
		}
		else if ( type == EntityType.MILESTONE ) {
			Document document = create( "Milestone", quiet );
			MilestoneDocument milestone = new MilestoneDocument( document );
			result = milestone;
		}
		else if ( type == EntityType.DEADLINE ) {
			Document document = create( "Deadline", quiet );
			DeadlineDocument deadline = new DeadlineDocument( document );
			result = deadline;
		}
		else if ( type == EntityType.OCCUPATION ) {
			Document document = create( "Occupation", quiet );
			OccupationDocument occupation = new OccupationDocument( document );
			result = occupation;
		}
		else if ( type == EntityType.RESOURCE_ITEM ) {
			Document document = create( "ResourceItem", quiet );
			ResourceItemDocument resourceItem = new ResourceItemDocument( document );
			result = resourceItem;
		}
		else if ( type == EntityType.CALENDAR ) {
			Document document = create( "Calendar", quiet );
			CalendarDocument calendar = new CalendarDocument( document );
			result = calendar;
		}
		else if ( type == EntityType.CUSTOMER ) {
			Document document = create( "Customer", quiet );
			CustomerDocument customer = new CustomerDocument( document );
			result = customer;
		}
		else if ( type == EntityType.WORKING_TIME ) {
			Document document = create( "WorkingTime", quiet );
			WorkingTimeDocument manHour = new WorkingTimeDocument( document );
			result = manHour;
		}
		else if ( type == EntityType.PROJECT_PLANNING ) {
			// Like EmployeeContract, this branch ignores the quiet flag because it creates the
			// document through the application rather than the template.
			Document document = application.create( "ProjectPlanning" );
			ProjectPlanningDocument projectPlanning = new ProjectPlanningDocument( document );
			result = projectPlanning;
		}
		else if ( type == EntityType.STATE ) {
			Document document = create( "State", quiet );
			StateDocument state = new StateDocument( document );
			result = state;
		}
		else if ( type == EntityType.MODULE_HEAD ) {
			Document document = create( "ModuleHead", quiet );
			ModuleHeadDocument moduleHead = new ModuleHeadDocument( document );
			result = moduleHead;
		}
		else if ( type == EntityType.MODULE_VERSION ) {
			Document document = create( "ModuleVersion", quiet );
			ModuleVersionDocument moduleVersion = new ModuleVersionDocument( document );
			result = moduleVersion;
		}
		else if ( type == EntityType.TICKET ) {
			Document document = create( "Ticket", quiet );
			TicketDocument ticket = new TicketDocument( document );
			result = ticket;
		}
		else if ( type == EntityType.DETAIL_BUDGET ) {
			DetailBudgetDocument detailBudget = new DetailBudgetDocument( create( "DetailBudget", quiet ) );
			result = detailBudget;
		}
		else {
			throw new RuntimeException( "Entity type '" + type + "' is not supported." );
		}
		
		// Apply access control
		if ( result instanceof DocumentBasedEntity  &&  documentOwner != null ) {
			AccessManager accessManager = application.getAccessManager();
			accessManager.setOwner( ((DocumentBasedEntity)result).getDocument(), documentOwner );
		}
		
		return result;
	}
	
	
	/**
	 * Creates a document from the datastore's template for the given type name. The quiet flag
	 * selects createQuietly over createNew.
	 */
	private Document create( String documentType, boolean quiet ) {
		
		DocumentTemplate template = application.getTemplate( datastore, documentType );
		
		if ( quiet ) {
			return template.createQuietly(application, datastore);
		}
		else {
			return template.createNew(application, datastore);
		}
	}
	
	
	/**
	 * Load a document reference (multi-value field) and return an entity.
	 * @param document Document where the collection is defined
	 * @param field Name of the field
	 * @param index Index of the collection
	 * @return Entity
	 * @throws BrokenLinkException If the link is broken
	 */
	public static Entity load( Document document, String field, int index ) throws BrokenLinkException {
		
		return load(document, field, index, null);
	}

	
	/**
	 * Load a document reference (multi-value field) and return an entity.
	 * @param document Document where the collection is defined
	 * @param field Name of the field
	 * @param index Index of the collection
	 * @param cache Entity cache
	 * @return Entity
	 * @throws BrokenLinkException If the link is broken
	 */
	public static Entity load( Document document, String field, int index, EntityCache cache ) throws BrokenLinkException {
		
		return load( document.getClientId(), document, field, index, cache );
	}
	
	
	/**
	 * Load a document reference (multi-value field) and return an entity.
	 * @param clientId Client id
	 * @param document Document where the collection is defined
	 * @param field Name of the field
	 * @param index Index of the collection
	 * @param cache Entity cache
	 * @return Entity
	 * @throws BrokenLinkException If the link is broken
	 */
	public static Entity load( String clientId, Document document, String field, int index, EntityCache cache ) throws BrokenLinkException {
		
		// Takes the element at index in a multi-value link field. index must be in range for the
		// collection. A null link in that slot returns null rather than throwing.
		ValueList collection = document.collectionValue( field );
		
		DocumentLink link = collection.get( index ).documentLinkValue();
		
		if ( link == null ) {
			return null;
		}
		else {
			
			EntityAddress address = null;
			
			// The cache is only consulted when one is passed in. The address is built first so the
			// lookup and the later put refer to the same entity. createAddress may return null
			// when the link's data is missing, and that null goes to cache.get.
			if ( cache != null ) {
				Application application = document.getApplication();
				address = createAddress( application, link );
				Entity entity = cache.get( address );
				if ( entity != null ) return entity;
			}
			
			try {
				// This overload loads through the given client id and does not turn off access
				// control on the link, unlike the single-link overloads. Only a
				// DataNotFoundException is caught here.
				Document target = document.getApplication().load( clientId, link );
				Entity entity = create( target );
				
				if ( cache != null ) {
					cache.put( entity );
				}
				
				return entity;
			}
			catch ( DataNotFoundException ex ) {
				// A link whose target no longer exists is reported as a broken link at this field
				// and index.
				throw new BrokenLinkException( document, field, index );
			}
		}
	}
	
	
	/**
	 * Load a document reference and return an entity.
	 * Returns null if the aplication has no read access
	 * to the document, and throws a
	 * BrokenLinkException if the link is broken.
	 * @param document Document where the link is defined
	 * @param field Name of the field
	 * @param link Document link
	 * @return Entity
	 * @throws BrokenLinkException If the link is broken
	 */
	public static Entity load( Document document, String field, DocumentLink link ) {
		
		if ( link == null ) {
			return null;
		}
		else {
			
			// This changes the caller's link object, not a copy, so the caller sees access control
			// off afterwards.
			link.setAccessControl( false );
			
			try {
				Document target = document.getApplication().getDocument( link );
				return create( target );
			}
			catch ( AccessException ex ) {
				// Can't access document - return null
				return null;
			}
			catch ( DataNotFoundException ex ) {
				throw new BrokenLinkException( document, field, link );
			}
		}
	}
	
	
	/**
	 * Load a document reference and return an entity.
	 * Returns null if the aplication has no read access
	 * to the document, and throws a
	 * BrokenLinkException if the link is broken.
	 * @param document Document where the link is defined
	 * @param field Name of the field
	 * @return Entity
	 * @throws BrokenLinkException If the link is broken
	 */
	public static Entity load( Document document, String field ) throws BrokenLinkException {
		
		return load( document, field, (EntityCache)null );
	}
	
	
	/**
	 * Load a document reference and return an entity.
	 * Returns null if the aplication has no read access
	 * to the document, and throws a
	 * BrokenLinkException if the link is broken.
	 * @param document Document where the link is defined
	 * @param field Name of the field
	 * @param cache Entity cache (optional)
	 * @return Entity
	 * @throws BrokenLinkException If the link is broken
	 */
	public static Entity load( Document document, String field, EntityCache cache ) throws BrokenLinkException {
		
		DocumentLink link = document.documentLinkValue( field );
		
		if ( link == null ) {
			return null;
		}
		else {
			
			EntityAddress address = null;
			if ( cache != null ) {
				Application application = document.getApplication();
				address = createAddress( application, link );
				Entity entity = cache.get( address );
				if ( entity != null ) return entity;
			}
			
			// Access control is turned off only after the cache miss, so a cache hit leaves the
			// link as it was.
			link.setAccessControl( false );
			
			try {
				Document target = document.getApplication().getDocument( link );
				Entity entity = create( target );
				
				if ( cache != null ) {
					cache.put( entity );
				}
				
				return entity;
			}
			catch ( AccessException ex ) {
				// Can't access document - return null
				return null;
			}
			catch ( DataNotFoundException ex ) {
				throw new BrokenLinkException( document, field );
			}
		}
	}
	
	
	/**
	 * Create an entity based on a document.
	 * @param document Document to create
	 * @return Entity
	 */
	public static Entity create( Document document ) {
		
		String documentType = document.getType();

		if ( documentType.equals( "Employee" ) ) {
			return new EmployeeDocument( document );
		}
		
		else if ( documentType.equals( "EmployeeContract" ) ) {
			return new EmployeeContractDocument( document );
		}
		
		else if ( documentType.equals( "Job" ) ) {
			return new JobDocument( document );
		}
		
		else if ( documentType.equals( "PlanJob" ) ) {
			return new JobDocument( document );
		}
		
		else if ( documentType.equals( "Project" ) ) {
			return new ProjectDocument( document );
		}
		
		else if ( documentType.equals( "PlanProject" ) ) {
			return new ProjectDocument( document );
		}
		
		else if ( documentType.equals( "Currency" ) ) {
			return new CurrencyDocument( document );
		}
		
		else if ( documentType.equals( "CostCenter" ) ) {
			return new CostCenterDocument( document );
		}
		
		else if ( documentType.equals( "DirectCost" ) ) {
			return new DirectCostDocument( document );
		}
		
		else if ( documentType.equals( "Cost" ) ) {
			return new CostDocument( document );
		}
		
		else if ( documentType.equals( "ValueAddedTax" ) ) {
			return new ValueAddedTaxDocument( document );
		}
		
		else if ( documentType.equals( "Milestone" ) ) {
			return new MilestoneDocument( document );
		}
		
		else if ( documentType.equals( "PlanMilestone" ) ) {
			return new MilestoneDocument( document );
		}
		
		else if ( documentType.equals( "Deadline" ) ) {
			return new DeadlineDocument( document );
		}
		
		else if ( documentType.equals( "Occupation" ) ) {
			return new OccupationDocument( document );
		}
		
		else if ( documentType.equals( "ResourceItem" ) ) {
			return new ResourceItemDocument( document );
		}
		
		else if ( documentType.equals( "Calendar" ) ) {
			return new CalendarDocument( document );
		}
		
		else if ( documentType.equals( "Customer" ) ) {
			return new CustomerDocument( document );
		}
		
		else if ( documentType.equals( "WorkingTime" ) ) {
			return new WorkingTimeDocument( document );
		}
		
		else if ( documentType.equals( "ProjectPlanning" ) ) {
			return new ProjectPlanningDocument( document );
		}
		
		else if ( documentType.equals( "State" ) ) {
			return new StateDocument( document );
		}
		
		else if ( documentType.equals( "ModuleHead" ) ) {
			return new ModuleHeadDocument( document );
		}
		
		else if ( documentType.equals( "ModuleVersion" ) ) {
			return new ModuleVersionDocument( document );
		}
		
		else if ( documentType.equals( "Ticket" ) ) {
			return new TicketDocument( document );
		}
		
		else if ( documentType.equals( "Budget" ) ) {
			return new BudgetDocument( document );
		}
		
		else if ( documentType.equals( "DetailBudget" ) ) {
			return new DetailBudgetDocument( document );
		}
		
		else if ( documentType.equals( "Unit" ) ) {
			return new UnitDocument( document );
		}
		
		else if ( documentType.equals( "Portfolio" ) ) {
			return new PortfolioDocument( document );
		}
		
		else if ( documentType.equals( "CostUnit" ) ) {
			return new CostUnitDocument( document );
		}

		else {
			throw new ClassCastException( "No entity type available for document type '" + document.getType() + "'" );
		}
	}
	

	/**
	 * Create an entity address based on a document link.
	 * @param application Application used to resolve the link
	 * @param link Document link to create the address for
	 * @return Entity address, or null if the linked data was not found
	 */
	public static EntityAddress createAddress( Application application, DocumentLink link ) {
		
		try {
			String documentType = link.getType();

			if ( documentType.equals( "Employee" ) ) {
				return new EntityAddress( EntityType.EMPLOYEE, Links.getFirstKey( application, link ) );
			}

			else if ( documentType.equals( "EmployeeContract" ) ) {
				return new EntityAddress( EntityType.EMPLOYEE_CONTRACT, Links.getFirstKey( application,  link ) );
			}

			else if ( documentType.equals( "Job" ) ) {
				return new EntityAddress( EntityType.JOB, Links.getFirstKey( application, link ) );
			}

			else if ( documentType.equals( "PlanJob" ) ) {
				return new EntityAddress( EntityType.JOB, Links.getFirstKey( application, link ) );
			}

			else if ( documentType.equals( "Project" ) ) {
				return new EntityAddress( EntityType.PROJECT, Links.getFirstKey( application, link ) );
			}

			else if ( documentType.equals( "PlanProject" ) ) {
				return new EntityAddress( EntityType.PROJECT, Links.getFirstKey( application, link ) );
			}

			else if ( documentType.equals( "Currency" ) ) {
				return new EntityAddress( EntityType.CURRENCY, Links.getFirstKey( application, link ) );
			}

			else if ( documentType.equals( "CostCenter" ) ) {
				return new EntityAddress( EntityType.COST_CENTER, Links.getFirstKey( application, link ) );
			}

			else if ( documentType.equals( "DirectCost" ) ) {
				return new EntityAddress( EntityType.DIRECT_COST, Links.getFirstKey( application, link ) );
			}

			else if ( documentType.equals( "Cost" ) ) {
				return new EntityAddress( EntityType.COST, Links.getFirstKey( application, link ) );
			}

			else if ( documentType.equals( "ValueAddedTax" ) ) {
				return new EntityAddress( EntityType.VALUE_ADDED_TAX, Links.getFirstKey( application, link ) );
			}

			else if ( documentType.equals( "Milestone" ) ) {
				return new EntityAddress( EntityType.MILESTONE, Links.getFirstKey( application, link ) );
			}

			else if ( documentType.equals( "PlanMilestone" ) ) {
				return new EntityAddress( EntityType.MILESTONE, Links.getFirstKey( application, link ) );
			}

			else if ( documentType.equals( "Deadline" ) ) {
				return new EntityAddress( EntityType.DEADLINE, Links.getFirstKey( application, link ) );
			}

			else if ( documentType.equals( "Occupation" ) ) {
				return new EntityAddress( EntityType.OCCUPATION, Links.getFirstKey( application, link ) );
			}

			else if ( documentType.equals( "ResourceItem" ) ) {
				return new EntityAddress( EntityType.RESOURCE_ITEM, Links.getFirstKey( application, link ) );
			}

			else if ( documentType.equals( "Calendar" ) ) {
				return new EntityAddress( EntityType.CALENDAR, Links.getFirstKey( application, link ) );
			}

			else if ( documentType.equals( "Customer" ) ) {
				return new EntityAddress( EntityType.CUSTOMER, Links.getFirstKey( application, link ) );
			}

			else if ( documentType.equals( "WorkingTime" ) ) {
				return new EntityAddress( EntityType.WORKING_TIME, Links.getFirstKey( application, link ) );
			}

			else if ( documentType.equals( "ProjectPlanning" ) ) {
				return new EntityAddress( EntityType.PROJECT_PLANNING, Links.getFirstKey( application, link ) );
			}

			else if ( documentType.equals( "State" ) ) {
				return new EntityAddress( EntityType.STATE, Links.getFirstKey( application, link ) );
			}

			else if ( documentType.equals( "ModuleHead" ) ) {
				return new EntityAddress( EntityType.MODULE_HEAD, Links.getFirstKey( application, link ) );
			}

			else if ( documentType.equals( "ModuleVersion" ) ) {
				return new EntityAddress( EntityType.MODULE_VERSION, Links.getFirstKey( application, link ) );
			}

			else if ( documentType.equals( "Ticket" ) ) {
				return new EntityAddress( EntityType.TICKET, Links.getFirstKey( application, link ) );
			}
			
			else if ( documentType.equals( "Budget" ) ) {
				return new EntityAddress( EntityType.BUDGET, Links.getFirstKey( application, link ) );
			}
			
			else if ( documentType.equals( "DetailBudget" ) ) {
				return new EntityAddress( EntityType.DETAIL_BUDGET, Links.getFirstKey( application, link ) );
			}
			
			else if ( documentType.equals( "Unit" ) ) {
				return new EntityAddress( EntityType.UNIT, Links.getFirstKey( application, link ) );
			}
			
			else if ( documentType.equals( "Portfolio" ) ) {
				return new EntityAddress( EntityType.PORTFOLIO, Links.getFirstKey( application, link ) );
			}
			
			else if ( documentType.equals( "CostUnit" ) ) {
				return new EntityAddress( EntityType.COSTUNIT, Links.getFirstKey( application, link ) );
			}

			else {
				throw new ClassCastException( "No entity type available for document type '" + link.getType() + "'" );
			}
		}
		
		catch ( DataNotFoundException ex ) {
			application.log(ex);
			return null;
		}
	}

	
	/**
	 * Apply document access control: The
	 * given employee will be set as owner
	 * of all documents created by this factory.
	 * @param documentOwnerEmployee
	 */
	public void setDocumentOwner(Employee documentOwnerEmployee) {
		 
		AccessManager accessManager = application.getAccessManager();
		
		User user = accessManager.getUserByName( application.getClientId(), documentOwnerEmployee.getId() );
		
		if ( user != null ) {
			this.documentOwner = user;
		}
	}
	

	@Override
	public Entity find( EntityType type, String id ) {

		return find( new EntityAddress( type, id ) );
	}
	

	@Override
	public Entity find( EntityAddress address ) {

		EntityFinderCache finderCache = getFinderCache();
		Entity finder = finderCache.get( datastore.getName(), address.getEntityType() );
		
		if ( finder == null ) {
			if ( address.getEntityType() == EntityType.PROCESS ) {
				finder = new de.norvovex.pmkernel.Process( datastore );
			}
			else {
				finder = create( address.getEntityType(), true );
			}
			finderCache.put( datastore.getName(), address.getEntityType(), finder );
		}
		
		return finder.find( address.getId() );
	}
	
	
	/**
	 * The component is fetched on first use, not in the constructor.
	 */
	private EntityFinderCache getFinderCache() {
		
		if ( finderCache == null ) {
			finderCache = application.getComponentOfType( EntityFinderCache.class );
		}
		
		return finderCache;
	}

	
	/**
	 * Get the application bound to this
	 * datastore.
	 * @return Application
	 */
	public Application getApplication() {
		return application;
	}	
}
