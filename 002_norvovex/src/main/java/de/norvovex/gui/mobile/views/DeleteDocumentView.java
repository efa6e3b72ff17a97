/*
 * A confirmation view for deleting or archiving a document together with its forward-delete
 * dependents. reload, called from the constructor and on demand, refreshes the document and checks
 * access on it and each dependent. It also collects referential-integrity warnings and errors,
 * recording problems at levels 0, 1 and 2. Level 0 problems clear deletionPossible, which hides
 * the delete button and blocks performNow. On a "dodelete" request, an archive whose name matches
 * a flag type's action caption flags every document. Any other archive name makes the document
 * delete itself into that archive and closes its document view. The chosen archive comes from the
 * request, or else from the datastore's default.
 */
package de.norvovex.gui.mobile.views;

import com.cyteto.v20.J;
import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.access.constants.AccessContext;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.archive.ArchiveManager;
import com.cyteto.v20.archive.ArchiveManagerContainer;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.flag.FlagType;
import com.cyteto.v20.document.flag.Flags;
import com.cyteto.v20.gui.layouts.LayoutUtils;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.locale.LocalizedString;

import de.norvovex.gui.mobile.MView;
import de.norvovex.gui.mobile.MobileGuiUtils;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;

public class DeleteDocumentView
	extends MView {

	/**
	 * Looked up lazily on first use by getArchives.
	 */
	private ArchiveManagerContainer archives = null;
	/**
	 * Null until the user picks one or getArchive fills in the datastore default.
	 */
	private String archive = null;
	/**
	 * Dependents that loaded; checkLinks reads their integrity warnings and errors.
	 */
	private CollectionDocument dependent = null;
	private CollectionDocument denied = null;
	/**
	 * Documents whose links would break; warnings do not block deletion, errors do.
	 */
	private CollectionDocument brokenLinkWarning = null;
	private CollectionDocument brokenLinkError = null;
	/**
	 * Reset to true on each successful reload, then cleared by any level 0 problem.
	 */
	private boolean deletionPossible = true;

	public DeleteDocumentView( Document document ) {
		super( document );

		dependent = new CollectionDocument( application );
		denied = new CollectionDocument( application );
		brokenLinkWarning = new CollectionDocument( application );
		brokenLinkError = new CollectionDocument( application );

		// Problems and deletionPossible are computed before the first display.
		reload();
	}

	@Override
	protected void init() {
		setTemplate( "delete" );
		setCaption( application.name( "Delete and archive documents" ) );
		setName( "delete" );
	}

	private ArchiveManagerContainer getArchives() {
		if( archives == null ) {
			archives = application.
				getComponentOfType( ArchiveManagerContainer.class );
		}
		return archives;
	}

	private String getArchive() {
		if( archive == null ) {
			archive = getArchives().getDefault(
				document.getDatastoreName() ).getName();
		}
		return archive;
	}

	@Override
	protected boolean fetchContext() {
		// The posted archive is taken before a delete request, so the delete uses the user's
		// choice.
		if( has( "archive" ) ) {
			archive = get( "archive" );
		}
		if( has( "dodelete" ) ) {
			// Success returns false, so no context is built for a view that is being closed. A
			// failure falls through and shows its problems.
			if( performNow() ) {
				return false;
			}
		}
		contextMap.put( "caption", document.getCaption() );
		contextMap.put( "document", getDataDocument() );
		contextMap.put( "tbar", dummyTbar() );
		return true;
	}

	private boolean performNow() {
		if( !deletionPossible ) {
			return false;
		}
		String archive = getArchive();
		FlagType flag = null;
		try {
			// Any exception from the lookup counts as "no flag type", so the archive name is used
			// for a normal delete.
			flag = FlagType.findByActionCaption( archive );
		} catch( Exception ex ) {
			// intentionally empty
		}
		if( flag != null ) {
			return setFlag( flag );
		}
		return delete( archive );
	}

	private boolean setFlag( FlagType flag ) {
		boolean ok = true;

		ValueList all = new ValueList();
		all.add( document );
		// The document is first, followed by its forward-delete dependents; a null first result
		// counts as no dependents.
		all.addAll( (ValueList)J.onNull( document.getForwardDeleteDocuments()[0],
			  new ValueList() ) );

		// Documents that no longer exist are skipped. Datastore or application errors become
		// problems and make the result false, but the remaining documents are still flagged.
		for( Value value : all ) {
			try {
				Document currentDocument = application.load(
					value.documentLinkValue() );
				Flags.setFlag( currentDocument, flag );
			} catch( DataNotFoundException ex ) {
				// ignore
			} catch( DatastoreException ex ) {
				this.addProblem( 0, ex.getLocalizedMessage() );
				ok = false;
			} catch( ApplicationException ex ) {
				this.addProblem( 0, ex.getLocalizedMessage() );
				ok = false;
			}
		}

		return ok;
	}

	private boolean delete( String archive ) {
		// The link is read before deleting, since it names the document view to close.
		String link = getLink().toString();
		try {
			document.delete( archive );
		} catch( DatastoreException e ) {
			return deleteFailed( e );
		} catch( AccessException e ) {
			return deleteFailed( e );
		} catch( ApplicationException e ) {
			return deleteFailed( e );
		}
		// success! now remove this view
		application.getMViewManager().close(
			"document-" + link, true );
		return true;
	}

	private boolean deleteFailed( Exception e ) {
		// $0 is filled with the caption of the document being deleted.
		String message = new LocalizedString( "Error",
			"Error deleting document '$0'",
			application.getCaption( getLink() ) ).
			toString( application );
		addProblem( 0, message );
		application.logError( message + "\n" + e );
		return false;
	}

	/**
	 * return a list of {name, type, value, caption}
	 */
	private List<Map<String,String>> getDataDocument() {
		List<Map<String,String>> items = new Vector<>();
		CollectionDocument tmp = new CollectionDocument( application );
		tmp.addDocument( document );
		// Columns come from the search-result layout of a one-document collection as a ",
		// "-separated list. Only columns the document actually has produce entries, each holding
		// name, type name, encoded localized value and caption.
		String columns = (String)J.onNull( LayoutUtils.createSearchResultColumnConfig( tmp ), "" );
		for( String column : columns.split( ", " ) ) {
			if( !J.isEmpty( column ) && document.has( column ) ) {
				Map<String,String> data = new HashMap<>();
				data.put( "name", column );
				data.put( "type",
					Value.typeName( document.getType( column ) ) );
				data.put( "value", MobileGuiUtils.encode(
					document.getLocalizedValue( column ) ) );
				data.put( "caption", application.name( column ) );
				items.add( data );
			}
		}
		return items;
	}

	/**
	 * get all descriptive values
	 */
	private Map<String,Map<String,Map<String,String>>> getData(
		CollectionDocument source ) {
		Map<String,Map<String,Map<String,String>>> types = new TreeMap<>();
		for( Document doc : source ) {
			Map<String,String> data = new HashMap<>();
			for( int i = 0; i < doc.size(); i++ ) {
				if( doc.getField( i ).isDescriptive() ) {
					data.put( application.name( doc.getName( i ) ),
						MobileGuiUtils.encode( doc.getLocalizedValue( i ) ) );
				}
			}
			String type = application.name( doc.getType() );
			Map<String,Map<String,String>> docs = types.get( type );
			if( docs == null ) {
				docs = new TreeMap<>();
				types.put( type, docs );
			}
			docs.put( "document-" + doc.createDocumentLink(), data );
		}
		return types;
	}

	@Override
	public boolean reload() {
		try {
			// If reloading fails, deletionPossible is set to false, so performNow returns at once
			// and the view just closes.
			document.reload();
		} catch( DatastoreException e ) {
			// probably already deleted. implicitly closes
			deletionPossible = false;
			performNow();
			close();
			return false;
		}

		// The collections are emptied so repeated reloads do not pile up results; deletionPossible
		// is then recomputed from scratch.
		dependent.clear();
		denied.clear();
		brokenLinkWarning.clear();
		brokenLinkError.clear();
		deletionPossible = true;
		// Whether the current archive's config overrides deletion decides between archive and
		// plain delete access contexts.
		loadDocument( getArchiving() );
		return true;
	}

	private void loadDocument( boolean archiving ) {
		AccessContext rootContext = archiving ? AccessContext.ARCHIVE
			: AccessContext.STANDARD;
		AccessContext subContext = archiving ? AccessContext.DEPENDENT_ARCHIVE
			: AccessContext.DEPENDENT_DELETE;
		// Access below 4 on the document itself blocks the action.
		if( application.getAccessManager().getAccess( document, rootContext,
			null ) < 4 ) {
			addProblem( 0, Loc.access( "Access denied" ) );
			deletionPossible = false;
		}
		loadDependencies( subContext );
		checkLinks();
	}

	private void loadDependencies( AccessContext context ) {
		int accessDenied = 0;
		int brokenLinks = 0;
		ValueList dependants = (ValueList)J.onNull( document.
			  getForwardDeleteDocuments()[ 0 ], new ValueList() );
		// the document itself is not a dependant
		dependants.remove( new Value( getLink() ) );

		for( Value dependent : dependants ) {
			Document current = null;

			try {
				// An access level below 4 and an AccessException both count as denied. Any other
				// failure counts as a broken link. A dependent that loads is kept even if access
				// to it is denied.
				current = application.getDocument(
					dependent.documentLinkValue() );
				this.dependent.addDocument( current );
				if( application.getAccessManager().getAccess( current, context,
					null ) < 4 ) {
					accessDenied++;
				}
			} catch( AccessException e ) {
				// access denied
				accessDenied++;
			} catch( Exception e ) {
				//probably link broken
				brokenLinks++;
			}
		}
		if( accessDenied > 0 ) {
			// For example, 3 denied dependents prepend "3" to the message and block deletion.
			// Broken links are reported at level 2 and do not block.
			addProblem( 0, Loc.system(
				"dependent documents could not be deleted" ).prepend(
				"" + accessDenied ) );
			deletionPossible = false;
		}
		if( brokenLinks > 0 ) {
			addProblem( 2, Loc.name( "BrokenLink Error" ).prepend( "" + brokenLinks ) );
		}
	}

	private void checkLinks() {
		// Integrity findings are gathered from both the document and all loaded dependents; only
		// the error set, reported at level 0, blocks deletion.
		brokenLinkWarning.add( document.getRIwarn(), false );
		brokenLinkWarning.add( dependent.getAllRIwarn(), false );

		if( brokenLinkWarning.getDocumentCount() > 0 ) {
			addProblem( 1, new LocalizedString( "System",
				"$0 documents will have broken links after deleting", brokenLinkWarning.
				getDocumentCount() ) );
		}

		brokenLinkError.add( document.getRIerror(), false );
		brokenLinkError.add( dependent.getAllRIerror(), false );

		if( brokenLinkError.getDocumentCount() > 0 ) {
			addProblem( 0, new LocalizedString( "System",
				"$0 documents will have broken links after deleting", brokenLinkError.
				getDocumentCount() ) );
			deletionPossible = false;
		}
	}

	private boolean getArchiving() {
		ArchiveManager archive = getArchives().get( getArchive() );
		return archive.getConfig().getDeleteOverride();
	}

	@Override
	protected boolean beforeClose() {
		return true;
	}

	@Override
	protected boolean beforeSave() {
		return false;
	}

	@Override
	protected void storeValues() {
		// Only the archive choice is kept between requests.
		storeValues( new String[]{ "archive" } );
	}

	/**
	 * The first group always has a reload button and a delete button only while deletion is
	 * possible. The second group has an "Archive" label and a select that submits on change. The
	 * select lists archive names plus the shredder, with the current archive preselected.
	 */
	private List<List> dummyTbar() {
		List<List> tbar = new Vector<>();
		List<Map> group = new Vector<>();

		tbar.add( group );
		Map<String,Object> item = new HashMap<>();
		group.add( item );
		item.put( "type", "image" );
		item.put( "name", "cmd" );
		item.put( "value", "reload" );
		item.put( "param", "images/reload_i1_16.gif" );
		item.put( "cssClass", "button" );
		if( deletionPossible ) {
			item = new HashMap<>();
			group.add( item );
			item.put( "type", "image" );
			item.put( "name", "dodelete" );
			item.put( "param", "images/delete_document_i1_16.gif" );
			item.put( "cssClass", "button" );
		}

		group = new Vector<>();
		tbar.add( group );
		item = new HashMap<>();
		group.add( item );
		item.put( "type", "text" );
		item.put( "value", application.name( "Archive" ) );

		Map<String, String> options = new LinkedHashMap<>();
		
		ValueList archiveNames = application.getCollectionManager().get(
			getArchives().getNamesPlusShredder().getCollectionName() );
		if( archiveNames != null ) {
			for( Value name : archiveNames ) {
				options.put( name.stringValue(),
					application.getCaption( "Value.Archive", name.stringValue() ) );
			}
		}
		item = new HashMap<>();
		group.add( item );
		item.put( "type", "submitselect" );
		item.put( "name", "archive" );
		item.put( "value", getArchive() );
		item.put( "param", options );

		return tbar;
	}
}
