/*
 * Presents a stored ReleaseVersion document as a release version entity. Scalar properties are
 * read from and written straight to named document fields. The linked entities (release head,
 * installers, projects, jobs, include, exclude and module versions) are built by the load methods
 * through DocumentEntityFactory and handed to the superclass setters. reload refreshes the
 * document and clears those superclass values. Writes reach storage only through save, and
 * createModuleListing merges the module versions, include and exclude collections into one ordered
 * module list.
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
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.util.DateTime;
import java.util.ArrayList;
import java.util.List;
import de.norvovex.pmkernel.Entity;
import de.norvovex.pmkernel.data.ReleaseVersionData;
import de.norvovex.pmkernel.EntityList;
import de.norvovex.pmkernel.ModuleHead;
import de.norvovex.pmkernel.ModuleVersion;
import de.norvovex.pmkernel.ReleaseHead;
import de.norvovex.pmkernel.ReleaseVersion;
import de.norvovex.pmkernel.model.EntityListImpl;
import de.norvovex.pmkernel.exceptions.BrokenLinkException;

import java.awt.Color;
import java.util.Date;

/**
 * Release version entity of a "ReleaseVersion" document (key field "ReleaseVersion").
 */
public class ReleaseVersionDocument extends ReleaseVersionData implements DocumentBasedEntity {

	private static final long serialVersionUID = 1L;

	/**
	 * Holds the only state behind the scalar properties; each scalar getter reads the document
	 * anew, so a setValue made by a setter is visible at once, before any save.
	 */
	private Document document;
	/**
	 * Transient, so only the document is serialized. Both values are taken from the document once,
	 * in the constructor, and are used by find, remove and loadList.
	 */
	private transient Application application;
	private transient Datastore datastore;


	public ReleaseVersionDocument( Document document ) {
		this.document = document;
		this.application = document.getApplication();
		this.datastore = document.getDatastore();
	}


	public Document getDocument() {
		return document;
	}

	@Override
	public String getId() {
		return document.stringValue( "ReleaseVersion" );
	}

	@Override
	public void setId( String id ) {
		document.setValue( "ReleaseVersion", id );
	}

	@Override
	public String getCaption( boolean includeType ) {
		return document.getDisplayName( includeType );
	}

	public DocumentLink createLink() {
		return document.createDocumentLink();
	}

	/**
	 * The ReleaseVersion of that key with access control off; null if it is not found or not readable.
	 */
	public Entity find( String id ) {
		// The link names this object's datastore, the document type "ReleaseVersion" and the key
		// value. It does not depend on the wrapped document's own key, so any instance can look up
		// any release version.
		DocumentLink link = new DocumentLink( datastore.getName(), "ReleaseVersion", Value.create( id ) );
		link.setAccessControl( false );
		try {
			return new ReleaseVersionDocument( application.getDocument( link ) );
		}
		catch ( AccessException ex ) {
			return null;
		}
		catch ( DataNotFoundException ex ) {
			return null;
		}
	}

	public void save() throws ApplicationException, DatastoreException {
		// The setters only change the in-memory document; this call is what writes those pending
		// changes.
		document.save( true, false );
	}

	public void remove() throws ApplicationException, DatastoreException {
		try {
			// An AccessException from the delete is logged and rethrown wrapped in
			// ApplicationException, so callers only deal with the two declared exception types.
			document.delete( true, true, ArchiveManagerContainer.DEFAULT );
		}
		catch ( AccessException ex ) {
			application.log( ex );
			throw new ApplicationException( ex );
		}
	}

	/**
	 * Reloads the document; the linked entities load again on next use.
	 */
	public void reload() throws DatastoreException {
		document.reload();
		// Each linked value kept in the superclass is set to null here. A new linked field added
		// to ReleaseVersionData must be cleared here as well, or it would keep showing the links
		// from before the reload.
		super.setReleaseHead( null );
		super.setInstallationBy( null );
		super.setProjects( null );
		super.setJobs( null );
		super.setInclude( null );
		super.setExclude( null );
		super.setModuleVersions( null );
	}

	@Override
	public DocumentValidity checkValid() {
		// validate runs first so that getValidity reports on the current field values rather than
		// on an earlier check.
		document.validate();
		return document.getValidity();
	}

	/**
	 * Release versions keep no state, so both state accessors return null.
	 */
	public LocalizedString getStateValue() {
		return null;
	}

	public Color getStateColor() {
		return null;
	}

	@Override
	public String getName() {
		return document.stringValue( "Name" );
	}

	@Override
	public void setName( String value ) {
		document.setValue( "Name", value );
	}

	@Override
	public String getDescription() {
		return document.stringValue( "Description" );
	}

	@Override
	public void setDescription( String value ) {
		document.setValue( "Description", value );
	}

	@Override
	public String getVersionNumber() {
		return document.stringValue( "VersionNumber" );
	}

	@Override
	public void setVersionNumber( String value ) {
		document.setValue( "VersionNumber", value );
	}

	@Override
	public Date getVersionDate() {
		// An empty date field gives null rather than a default date; each Date getter in this
		// class uses the same conversion.
		DateTime date = document.dateValue( "VersionDate" );
		return date == null ? null : date.getTime();
	}

	@Override
	public void setVersionDate( Date value ) {
		// A null argument stores an empty value of date type, which clears the field while keeping
		// its type; the other Date setters follow the same pattern.
		document.setValue( "VersionDate", value == null ? new Value( Value.TYPE_DATE ) : new Value( new DateTime( value ) ) );
	}

	@Override
	public Date getValidFrom() {
		DateTime date = document.dateValue( "ValidFrom" );
		return date == null ? null : date.getTime();
	}

	@Override
	public void setValidFrom( Date value ) {
		document.setValue( "ValidFrom", value == null ? new Value( Value.TYPE_DATE ) : new Value( new DateTime( value ) ) );
	}

	@Override
	public Date getValidTo() {
		DateTime date = document.dateValue( "ValidTo" );
		return date == null ? null : date.getTime();
	}

	@Override
	public void setValidTo( Date value ) {
		document.setValue( "ValidTo", value == null ? new Value( Value.TYPE_DATE ) : new Value( new DateTime( value ) ) );
	}

	@Override
	public Date getInstallationDate() {
		DateTime date = document.dateValue( "InstallationDate" );
		return date == null ? null : date.getTime();
	}

	@Override
	public void setInstallationDate( Date value ) {
		document.setValue( "InstallationDate", value == null ? new Value( Value.TYPE_DATE ) : new Value( new DateTime( value ) ) );
	}

	@Override
	public String getInstallationType() {
		return document.stringValue( "InstallationType" );
	}

	@Override
	public void setInstallationType( String value ) {
		document.setValue( "InstallationType", value );
	}

	@Override
	public int getLicenceAmount() {
		return document.intValue( "LicenceAmount" );
	}

	@Override
	public void setLicenceAmount( int value ) {
		document.setValue( "LicenceAmount", value );
	}

	@Override
	public Date getLicenceBegin() {
		DateTime date = document.dateValue( "LicenceBegin" );
		return date == null ? null : date.getTime();
	}

	@Override
	public void setLicenceBegin( Date value ) {
		document.setValue( "LicenceBegin", value == null ? new Value( Value.TYPE_DATE ) : new Value( new DateTime( value ) ) );
	}

	@Override
	public Date getLicenceEnd() {
		DateTime date = document.dateValue( "LicenceEnd" );
		return date == null ? null : date.getTime();
	}

	@Override
	public void setLicenceEnd( Date value ) {
		document.setValue( "LicenceEnd", value == null ? new Value( Value.TYPE_DATE ) : new Value( new DateTime( value ) ) );
	}

	@Override
	public String getReleaseIndex() {
		return document.stringValue( "ReleaseIndex" );
	}

	@Override
	public void setReleaseIndex( String value ) {
		document.setValue( "ReleaseIndex", value );
	}

	@Override
	public String getPatch() {
		return document.stringValue( "Patch" );
	}

	@Override
	public void setPatch( String value ) {
		document.setValue( "Patch", value );
	}

	@Override
	public String getRules() {
		return document.stringValue( "Rules" );
	}

	@Override
	public void setRules( String value ) {
		document.setValue( "Rules", value );
	}

	protected void loadReleaseHead() {
		// The single link field is resolved by DocumentEntityFactory and cast to ReleaseHead, so a
		// link to another entity type fails here with a ClassCastException.
		super.setReleaseHead( (ReleaseHead) DocumentEntityFactory.load( document, "ReleaseHead" ) );
	}

	protected void loadInstallationBy() {
		// Each collection loader builds a fresh EntityList through loadList and stores it in the
		// superclass, replacing any earlier value.
		super.setInstallationBy( loadList( "InstallationBy" ) );
	}

	protected void loadProjects() {
		super.setProjects( loadList( "Projects" ) );
	}

	protected void loadJobs() {
		super.setJobs( loadList( "Jobs" ) );
	}

	protected void loadInclude() {
		super.setInclude( loadList( "Include" ) );
	}

	protected void loadExclude() {
		super.setExclude( loadList( "Exclude" ) );
	}

	protected void loadModuleVersions() {
		super.setModuleVersions( loadList( "ModuleVersions" ) );
	}

	/**
	 * The modules of the release: the module of each module version and the included modules, in
	 * that order and each once, without the excluded ones.
	 */
	public List createModuleListing() {
		// Worked example: module versions whose module heads are A, A and null, with include B, A
		// and exclude B. The first loop gives [A], the second adds B to give [A, B], and removeAll
		// leaves [A].
		List result = new ArrayList();
		EntityList moduleVersions = getModuleVersions();
		for ( int i = 0; i < moduleVersions.size(); i++ ) {
			// A module version without a module head is skipped. Duplicates are caught with
			// contains, which relies on the equals of the module entities.
			ModuleHead module = ( (ModuleVersion) moduleVersions.getEntity( i ) ).getModuleHead();
			if ( module != null && !result.contains( module ) ) {
				result.add( module );
			}
		}
		EntityList include = getInclude();
		for ( int i = 0; i < include.size(); i++ ) {
			if ( !result.contains( include.getEntity( i ) ) ) {
				result.add( include.getEntity( i ) );
			}
		}
		// Exclusion runs last, so an excluded module is dropped even when it came in through a
		// module version. removeAll matches with equals, like contains above.
		result.removeAll( getExclude() );
		return result;
	}


	/**
	 * The entities of a link collection; broken links are logged and left out.
	 */
	private EntityList loadList( String field ) {
		EntityList result = new EntityListImpl();
		// Without a value the result is an empty list, never null, so callers can iterate it
		// without a check.
		if ( document.hasValue( field ) ) {
			int count = document.collectionValue( field ).size();
			for ( int i = 0; i < count; i++ ) {
				try {
					// Each entry is loaded by its index in the collection. A null result is
					// skipped quietly and a broken link is logged and skipped, so the list can be
					// shorter than the collection: three links with the second one broken give two
					// entities.
					Entity entity = DocumentEntityFactory.load( document, field, i );
					if ( entity != null ) {
						result.add( entity );
					}
				}
				catch ( BrokenLinkException ex ) {
					application.log( ex );
				}
			}
		}
		return result;
	}

}
