/*
 * Backs a module head entity with a stored document. Scalar fields are read and written directly
 * on it, and each related list (keywords, submodules, people, projects, dependencies, jobs,
 * tickets) is built by resolving the links in the matching collection field through
 * DocumentEntityFactory. The single links Parent and Supplier go through setters that update the
 * model and write the link back. Versions are gathered from this module head and every ancestor
 * reached through Parent, keeping only those whose Active flag is missing or true; a static
 * variant does the same on raw documents. reload refreshes the document and drops the cached
 * relations, while save, remove, find and the state calls delegate to the document.
 */
package de.norvovex.pmkernel.document;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.application.BsmException;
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

import de.norvovex.pmkernel.Customer;
import de.norvovex.pmkernel.Entity;
import de.norvovex.pmkernel.ModuleHead;
import de.norvovex.pmkernel.exceptions.BrokenLinkException;
import de.norvovex.pmkernel.model.EntityListImpl;
import de.norvovex.pmkernel.model.ModuleHeadModel;

import java.awt.Color;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * Model element of a single ModuleHead document of cyteTo v2.0.
 * 
 */
public class ModuleHeadDocument extends ModuleHeadModel implements
		DocumentBasedEntity {

	private static final long serialVersionUID = 1L;
	
	/**
	 * Only the Document constructor sets this; the Datastore constructor leaves it null.
	 */
	private Document document;
	private Application application;
	private Datastore datastore;

	public ModuleHeadDocument( Datastore datastore ) {
		this.datastore = datastore;
		this.application = datastore.getApplication();
	}

	/**
	 * Takes the application and datastore from the wrapped document.
	 */
	public ModuleHeadDocument( Document document ) {
		this.document = document;
		this.application = document.getApplication();
		this.datastore = document.getDatastore();
	}
	
	@Override
	public String getName() {
		return document.stringValue( "Name" );
	}

	@Override
	public void setName( String name ) {
		document.setValue( "Name", name );
	}
	
	@Override
	public String getDescription() {
		return document.stringValue( "Description" );
	}

	@Override
	public void setDescription( String description ) {
		document.setValue( "Description", description );
	}

	
	@Override
	public String getType() {
		return document.stringValue( "Type" );
	}

	@Override
	public void setType( String type ) {
		document.setValue( "Type", type );
	}


	/**
	 * Each collection loader here follows one pattern: read the named collection, resolve every
	 * link in order, log and drop the broken ones, then pass the list to the model setter.
	 */
	@Override
	protected void loadKeywords() {
		EntityListImpl keywords = new EntityListImpl();
		ValueList collection = document.collectionValue( "Keywords" );
		for( int i = 0; i < collection.size(); i++ ) {
			try {
				keywords.add( DocumentEntityFactory.load( document, "Keywords",
						i ) );
			} catch( BrokenLinkException ex ) {
				application.log( ex );
			}
		}
		setKeywords( keywords );
	}


	/**
	 * A null parent stores an empty document-link value; a non-null one must be a
	 * ModuleHeadDocument, and the link of its document is stored.
	 */
	@Override
	public void setParent( ModuleHead entity ) {
		super.setParent( entity );
		if( entity == null ) {
			document.setValue( "Parent", new Value( Value.TYPE_DOCUMENT_LINK ) );
		} else {
			document.setValue( "Parent", ( (ModuleHeadDocument) entity )
					.getDocument().createDocumentLink() );
		}
	}

	/**
	 * Goes through setParent so the model and the Parent field agree; on a broken link the error
	 * is logged and setParent is not called.
	 */
	protected void loadParent() {
		try {
			setParent( (ModuleHead) DocumentEntityFactory.load( document,
					"Parent" ) );
		} catch( BrokenLinkException ex ) {
			application.log( ex );
		}
	}
	



	
	@Override
	protected void loadSubModules() {
		EntityListImpl subModules = new EntityListImpl();
		// SubModules is its own collection field, separate from the Parent link that the version
		// walks follow.
		ValueList collection = document.collectionValue( "SubModules" );
		for( int i = 0; i < collection.size(); i++ ) {
			try {
				subModules.add( DocumentEntityFactory.load( document,
						"SubModules", i ) );
			} catch( BrokenLinkException ex ) {
				application.log( ex );
			}
		}
		setSubModules( subModules );
	}

	protected void loadInformed() {
		EntityListImpl informed = new EntityListImpl();
		ValueList collection = document.collectionValue( "Informed" );
		for( int i = 0; i < collection.size(); i++ ) {
			try {
				informed
						.add( DocumentEntityFactory.load( document, "Informed", i ) );
			} catch( BrokenLinkException ex ) {
				application.log( ex );
			}
		}
		setInformed( informed );
	}

	protected void loadDevelopers() {
		EntityListImpl developers = new EntityListImpl();
		ValueList collection = document.collectionValue( "Developers" );
		for( int i = 0; i < collection.size(); i++ ) {
			try {
				developers.add( DocumentEntityFactory.load( document,
						"Developers", i ) );
			} catch( BrokenLinkException ex ) {
				application.log( ex );
			}
		}
		setDevelopers( developers );
	}

	protected void loadTesters() {
		EntityListImpl testers = new EntityListImpl();
		ValueList collection = document.collectionValue( "Testers" );
		for( int i = 0; i < collection.size(); i++ ) {
			try {
				testers.add( DocumentEntityFactory.load( document,
						"Testers", i ) );
			} catch( BrokenLinkException ex ) {
				application.log( ex );
			}
		}
		setTesters( testers );
	}

	
	protected void loadApprovers() {
		EntityListImpl approvers = new EntityListImpl();
		ValueList collection = document.collectionValue( "Approvers" );
		for( int i = 0; i < collection.size(); i++ ) {
			try {
				approvers.add( DocumentEntityFactory.load( document, "Approvers", i ) );
			} catch( BrokenLinkException ex ) {
				application.log( ex );
			}
		}
		setApprovers( approvers );
	}
	

	
	@Override
	protected void loadProjects() {
		EntityListImpl projects = new EntityListImpl();
		ValueList collection = document.collectionValue( "Projects" );
		for( int i = 0; i < collection.size(); i++ ) {
			try {
				projects.add( DocumentEntityFactory.load( document, "Projects", i ) );
			} catch( BrokenLinkException ex ) {
				application.log( ex );
			}
		}
		setProjects( projects );
	}
	
	/**
	 * DependentModuleHeads and DependsOnModuleHeads are read from two separate fields, and this
	 * code does not cross-check them.
	 */
	@Override
	protected void loadDependentModuleHeads() {
		EntityListImpl dependentModuleHeads = new EntityListImpl();
		ValueList collection = document.collectionValue( "DependentModuleHeads" );
		for( int i = 0; i < collection.size(); i++ ) {
			try {
				dependentModuleHeads.add( DocumentEntityFactory.load( document,
						"DependentModuleHeads", i ) );
			} catch( BrokenLinkException ex ) {
				application.log( ex );
			}
		}
		setDependentModuleHeads( dependentModuleHeads );
	}

	
	@Override
	protected void loadDependsOnModuleHeads() {
		EntityListImpl dependsOnModuleHeads = new EntityListImpl();
		ValueList collection = document.collectionValue( "DependsOnModuleHeads" );
		for( int i = 0; i < collection.size(); i++ ) {
			try {
				dependsOnModuleHeads.add( DocumentEntityFactory.load( document,
						"DependsOnModuleHeads", i ) );
			} catch( BrokenLinkException ex ) {
				application.log( ex );
			}
		}
		setDependsOnModuleHeads( dependsOnModuleHeads );
	}

	@Override
	protected void loadJobs() {
		EntityListImpl jobs = new EntityListImpl();
		ValueList collection = document.collectionValue( "Jobs" );
		for( int i = 0; i < collection.size(); i++ ) {
			try {
				jobs.add( DocumentEntityFactory.load( document,
						"Jobs", i ) );
			} catch( BrokenLinkException ex ) {
				application.log( ex );
			}
		}
		setJobs( jobs );
	}
	
	@Override
	protected void loadTickets() {
		EntityListImpl tickets = new EntityListImpl();
		ValueList collection = document.collectionValue( "Tickets" );
		for( int i = 0; i < collection.size(); i++ ) {
			try {
				tickets.add( DocumentEntityFactory.load( document,
						"Tickets", i ) );
			} catch( BrokenLinkException ex ) {
				application.log( ex );
			}
		}
		setTickets( tickets );
	}
	
	
	@Override
	public String getObtainingMode() {
		return document.stringValue( "ObtainingMode" );
	}
	
	@Override
	public void setObtainingMode( String obtainingMode ) {
		document.setValue( "ObtainingMode", obtainingMode );
	}

	/**
	 * Like setParent: null clears the Supplier link, and a non-null entity must be a
	 * CustomerDocument.
	 */
	@Override
	public void setSupplier( Customer entity ) {
		super.setSupplier( entity );
		if( entity == null ) {
			document.setValue( "Supplier", new Value( Value.TYPE_DOCUMENT_LINK ) );
		} else {
			document.setValue( "Supplier", ( (CustomerDocument) entity )
					.getDocument().createDocumentLink() );
		}
	}

	protected void loadSupplier() {
		try {
			setSupplier( (Customer) DocumentEntityFactory.load( document,
					"Supplier" ) );
		} catch( BrokenLinkException ex ) {
			application.log( ex );
		}
	}

	
	@Override
	public int getCurrentVersionNumber() {
		return document.intValue( "CurrentVersionNumber" );
	}
	
	@Override
	public void setCurrentVersionNumber( int currentVersionNumber ) {
		document.setValue( "CurrentVersionNumber", currentVersionNumber );
	}
	
	/**
	 * Loads each Versions link and keeps it when the linked document has no Active field or Active
	 * is true, so a version stored with Active false is left out. The TreeSet orders entries by
	 * their natural ordering and keeps one of any that compare equal; broken links are logged and
	 * skipped.
	 */
	@Override
	public SortedSet getAssignedVersions() {
		SortedSet versions = new TreeSet();
		ValueList collection = document.collectionValue( "Versions" );
		for( int i = 0; i < collection.size(); i++ ) {
			try {
				Entity  entity = DocumentEntityFactory.load( document, "Versions", i );
				Document version = ( (DocumentBasedEntity) entity ).getDocument();
				if( !version.hasValue( "Active" ) || version.booleanValue( "Active" ) ) {
					versions.add( entity );
				}
			} catch( BrokenLinkException ex ) {
				application.log( ex );
			}
		}
		return versions;
	}
	
	@Override
	protected void loadVersions() {
		// Replaces the inherited versions field with a fresh set filled from this module head and
		// its ancestors.
		versions = new TreeSet();
		addVersions( this, versions );
	}

	/**
	 * Adds this level's active versions, then recurses into getParent until it returns null, so a
	 * module with parent P and grandparent G collects the versions of all three into one sorted
	 * set.
	 */
	private void addVersions( ModuleHead moduleHead, SortedSet versions ) {
		versions.addAll( moduleHead.getAssignedVersions() );
		ModuleHead parent = moduleHead.getParent();
		if( parent != null ) {
			addVersions( parent, versions );
		}
	}

	/**
	 * Retrieves all assigned versions (including those inherited by parent)
	 * and adds them to the given value list.
	 * <p />
	 * Finds all versions assigned to the moudleHead document and all of their
	 * parent modules.
	 * 
	 * @param moduleHead
	 *           moudle head to retrive versions for
	 * @param versions
	 *           value list getting the version documents
	 */
	public static void addVersionDocuments( Document moduleHead, 
			ValueList versions ) {
		
		// Works on raw documents and ValueList entries rather than entities; the module head's own
		// activity gates only its own versions, and the walk to the parent happens either way.
		Application application = moduleHead.getApplication();
		if( !moduleHead.hasValue( "Active" )
				|| moduleHead.booleanValue( "Active" ) ) {
			// Am I active?
			for( Value version : moduleHead.collectionValue( "Versions" ) ) {
				// For all my versions...
				try {
					// A version link whose document is not found is skipped without logging.
					Document document = application.load(
							version.documentLinkValue() );
					if( !document.hasValue( "Active" )
							|| document.booleanValue( "Active" ) ) {
						// So, is this version active?
						versions.add( version, (byte) 1 );
					}
				} catch( DataNotFoundException ex ) {
				}
			}
		}

		// A parent that cannot be followed ends the walk silently. Example: an inactive head whose
		// active parent lists V1 (no Active field) and V2 (Active false) contributes only V1.
		if( !moduleHead.getValue( "Parent" ).isNull() ) {
			// I have a parent?!?
			try {
				Document parent = moduleHead.followLink( "Parent", false );
				addVersionDocuments( parent, versions );
			} catch( BsmException ex ) {
			}
		}
	}

	
	/**
	 * Returns the Id field, whatever the document type.
	 */
	public String getId() {
		return document.stringValue( "Id" );
	}

	

	@Override
	public String getCaption( boolean includeType ) {
		return document.getDisplayName( includeType );
	}

	/**
	 * Looks the id up as a ModuleHead key in this datastore with link access control off; an
	 * access refusal or a missing document gives null.
	 */
	@Override
	public Entity find( String id ) {
		DocumentLink link = new DocumentLink( datastore.getName(),
				"ModuleHead", Value.create( id ) );
		link.setAccessControl( false );
		try {
			Document document = application.getDocument( link );
			return new ModuleHeadDocument( document );
		} catch( AccessException ex ) {
			return null;
		} catch( DataNotFoundException ex ) {
			return null;
		}
	}

	@Override
	public Document getDocument() {
		return document;
	}

	@Override
	public void save() throws ApplicationException, DatastoreException {
		document.save( true );
	}
	
	@Override
	public void remove() throws ApplicationException, DatastoreException {
		try {
			// An access refusal is logged and rethrown, so the caller can tell that the delete
			// did not happen.
			document.delete( true, true, ArchiveManagerContainer.DEFAULT );
		} catch( AccessException ex ) {
			document.getApplication().log( ex );
			throw new ApplicationException( ex );
		}
	}
	
	
	/**
	 * Clears all fourteen cached relations through the super setters, so the setParent and
	 * setSupplier overrides do not write empty links into the reloaded document.
	 */
	@Override
	public void reload() throws DatastoreException {
		document.reload();
		super.setApprovers( null );
		super.setDependentModuleHeads( null );
		super.setDependsOnModuleHeads( null );
		super.setDevelopers( null );
		super.setInformed( null );
		super.setJobs( null );
		super.setKeywords( null );
		super.setParent( null );
		super.setProjects( null );
		super.setSubModules( null );
		super.setSupplier( null );
		super.setTesters( null );
		super.setTickets( null );
		super.setVersions( null );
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
	public boolean recalculateFigures( FigureAgeDefinition age,
			boolean onlyVisible, boolean recalculateOutdated ) {
		return document.recalculateFigures( age, onlyVisible,
				recalculateOutdated );
	}

	@Override
	public DocumentLink createLink() {
		return document.createDocumentLink();
	}
	
}
