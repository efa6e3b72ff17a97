/*
 * Merges one stored document into another of the same type by redirecting every reference from the
 * source to the target. It does this through a form whose action handlers must run in a set order.
 * Choosing a type fills the query and document pick lists. Test scans every global template for
 * documents whose persistent fields hold the source link, collects them in infos and records the
 * source in Tested. Perform is refused unless Tested equals the current source; it rewrites the
 * collected fields, saves each document and logs the report, and Delete of the source is allowed
 * only once Performed equals it.
 */
package de.norvovex.util;

import com.cyteto.bsm.api.document.FieldProperty;
import com.cyteto.v20.J;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.Fullname;
import com.cyteto.v20.archive.ArchiveManagerContainer;
import com.cyteto.v20.common.Comparator;
import com.cyteto.v20.datastore.CollectionManager;
import com.cyteto.v20.datastore.Datastore;
import com.cyteto.v20.datastore.DocumentFinder;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.QueryExpression;
import com.cyteto.v20.datastore.QueryIterator;
import com.cyteto.v20.datastore.idql.IdqlQueryManager;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.MalformedDocumentLinkException;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.template.CollectionField;
import com.cyteto.v20.document.template.DocumentField;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.document.template.Templates;
import com.cyteto.v20.gui.DeleteSelectionDialog;
import com.cyteto.v20.gui.Geometry;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.ViewComponent;
import com.cyteto.v20.gui.view.LabelComponent;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.locale.Phrase;
import com.cyteto.v20.parser.query.ParseException;
import com.cyteto.v20.util.ActionListenerHelper;
import com.cyteto.v20.util.FileUtils;
import com.cyteto.v20.util.StringList;
import com.cyteto.v20.util.ThreadUtils;

import java.awt.event.ActionEvent;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Form-backed view whose button and confirm handlers are reached through the ActionListenerHelper,
 * by the names given in the actionEvent properties.
 */
public class MergeDocumentView extends View {
	
	/**
	 * Localized captions, resolved once in the constructor and reused in messages and in the
	 * report text.
	 */
	private String sourceString, targetString;
	/**
	 * Documents found by the last Test that reference the source. Perform reads this list, so it
	 * must come from a Test on the same source; it is emptied after Perform and replaced by
	 * install and by each Test.
	 */
	private List<Info> infos;
	
	
	/**
	 * Captions are resolved before install because install uses sourceString for the delete button
	 * and the Source label.
	 */
	public MergeDocumentView( Application application ) {
		super( application );
		
		sourceString = new LocalizedString( "Chart", "Source" ).toString( application );
		targetString = Loc.name( "Target" ).toString( application );
		
		setActionListener( new ActionListenerHelper( this ) );
		setCaption( "Merge Document" );
		
		install();
	}
	
	
	/**
	 * Declares every form value with its pick-list collection and confirm action, then lays out a
	 * button row and one labelled line per field. The pick lists for queries and documents are
	 * registered only later, by the confirm handlers. Reload calls this again after clearing the
	 * document, so it also resets infos.
	 */
	private void install() {
		
		Document document = getDocument();
		
		infos = new ArrayList<Info>();
		
		CollectionManager collectionManager = application.getCollectionManager();
		
		// The same type list feeds both the DocumentType choice and the Exclude list.
		ValueList documentTypes = new ValueList();
		for( DocumentTemplate template : Templates.getTemplates( application, application.getCurrentDatastoreName() ) ) {
			documentTypes.add( template.getType() );
		}
		collectionManager.put( "MergeDocumentView_DocumentTypes", documentTypes );
		
		
		document.addValue( "DocumentType", new Value( Value.TYPE_STRING ) );
		document.setProperty( "DocumentType", "Collection", "MergeDocumentView_DocumentTypes" );
		document.setProperty( "DocumentType", "CaptionsCategory", "Document" );
		document.setProperty( "DocumentType", "OnConfirm", "actionEvent:ConfirmDocumentType" );
		
		document.addValue( "SourceQuery", new Value( Value.TYPE_STRING ) );
		document.setProperty( "SourceQuery", "Collection", "MergeDocumentView_SourceQueries" );
		document.setProperty( "SourceQuery", "OnConfirm", "actionEvent:ConfirmSourceQuery" );
		
		document.addValue( "Source", new Value( Value.TYPE_DOCUMENT_LINK ) );
		document.setProperty( "Source", "Collection", "MergeDocumentView_SourceDocuments" );
		document.setProperty( "Source", "Width", new Value( 400 ) );
		document.setProperty( "Source", "ShowNew", new Value( false ) );
		document.setProperty( "Source", "ShowPaste", new Value( false ) );
		document.setProperty( "Source", "ShowFind", new Value( false ) );
		
		document.addValue( "SourceId", new Value( Value.TYPE_STRING ) );
		
		document.addValue( "TargetQuery", new Value( Value.TYPE_STRING ) );
		document.setProperty( "TargetQuery", "Collection", "MergeDocumentView_TargetQueries" );
		document.setProperty( "TargetQuery", "OnConfirm", "actionEvent:ConfirmTargetQuery" );
		
		document.addValue( "Target", new Value( Value.TYPE_DOCUMENT_LINK ) );
		document.setProperty( "Target", "Collection", "MergeDocumentView_TargetDocuments"  );
		document.setProperty( "Target", "Width", new Value( 400 ) );
		document.setProperty( "Target", "ShowNew", new Value( false ) );
		document.setProperty( "Target", "ShowPaste", new Value( false ) );
		document.setProperty( "Target", "ShowFind", new Value( false ) );
		
		// Exclude and Documents use type code 7, the same code the rest of the file reads back
		// through collectionValue.
		document.addValue( "Exclude", new Value( (byte) 7 ) );
		document.setProperty( "Exclude", "Collection", "MergeDocumentView_DocumentTypes"  );
		document.setProperty( "Exclude", "CaptionsCategory", "Document" );
		document.setProperty( "Exclude", "DefaultType", "STRING" );
		document.setProperty( "Exclude", "ShowNew", new Value( false ) );
		
		document.addValue( "Documents", new Value( (byte) 7 ) );
		document.setProperty( "Documents", FieldProperty.ForceReadOnlyList, true );
		CollectionField collection = new CollectionField( document, "Documents" );
		collection.hideAllTools();
		// Default exclusions, applied both when templates are scanned and when found documents are
		// filtered.
		ValueList exclude = new ValueList();
		exclude.add( "TimeTracking" );
		exclude.add( "TimeBit" );
		exclude.add( "WorkingTime" );
		exclude.add( "Job" );
		document.setValue( "Exclude", exclude );
		
		// Hidden markers holding the source of the last successful Test and Perform; they gate
		// Perform and Delete.
		document.addValue( "Tested", new Value( Value.TYPE_DOCUMENT_LINK ) );
		document.setProperty( "Tested", "Visible", new Value( false ) );
		
		document.addValue( "Performed", new Value( Value.TYPE_DOCUMENT_LINK ) );
		document.setProperty( "Performed", "Visible", new Value( false ) );
		
		
		Geometry g = new Geometry();
		
		addTable( "ButtonTable", g );
		Geometry bg = new Geometry();
		addButton( bg, "Test", null, null, "actionEvent:Test", "ButtonTable" );
		bg = bg.next();
		String caption = new LocalizedString( "Application", "Perform" ).toString( application );
		addButton( bg, caption, null, null, "actionEvent:Perform", "ButtonTable" );
		bg = bg.next();
		caption = Phrase.delete( sourceString ).toString( application );
		addButton( bg, caption, null, null, "actionEvent:Delete", "ButtonTable" );
		bg = bg.next();
		addButton( bg, "Reload", null, null, "actionEvent:Reload", "ButtonTable" );
		
		
		g = g.newLine();
		ViewComponent c = addLabel( g, "lDocumentType" );
		( ( LabelComponent ) c ).setCaption( Loc.system( "DocumentType" ).toString( application ) );
		g = g.next();
		addField( g, "DocumentType" );

		g = g.newLine();
		c = addLabel( g, "lSource" );
		( ( LabelComponent ) c ).setCaption( sourceString );
		g = g.next();
		addField( g, "SourceQuery" );
		g = g.next();
		addField( g, "Source" );
		
		g = g.next();
		c = addLabel( g, "lSourceId" );
		( ( LabelComponent ) c ).setCaption( "BrokenLink" );
		g = g.next();
		addField( g, "SourceId" );
		
		g = g.newLine();
		c = addLabel( g, "lTarget" );
		( ( LabelComponent ) c ).setCaption( targetString );
		g = g.next();
		addField( g, "TargetQuery" );
		g = g.next();
		addField( g, "Target" );
		
		g = g.newLine();
		c = addLabel( g, "lExclude" );
		( ( LabelComponent ) c ).setCaption( Loc.name( "Exclude" ).toString( application ) );
		g = g.next();
		addField( g, "Exclude" );

		g = g.newLine();
		c = addLabel( g, "lDocuments" );
		( ( LabelComponent ) c ).setCaption( Loc.name( "Documents" ).toString( application ) );
		g = g.next();
		c = addField( g, "Documents" );

	}
	
	
	/**
	 * Rebuilds every pick list for the chosen type and clears all later fields, including Tested
	 * and Performed, so a Test on the old type no longer permits Perform. Does nothing while no
	 * type is chosen.
	 */
	public void confirmDocumentType( ActionEvent actionEvent, View view ) {
		Document document = getDocument();

		String type = document.stringValue( "DocumentType" );
		
		if ( type != null ) {
		
			CollectionManager collectionManager = application.getCollectionManager();

			// Saved IDQL queries are read from the Settings datastore, keeping those whose Query
			// text starts with the type name; source and target share the resulting list.
			Query query = Query.create( false, "IDQLQuery" );
			query.add( Query.exp( "Query", Comparator.Type.StartsWith, new Value( type ) ) );
			query.setDatastore( "Settings" );
			ValueList queries = new ValueList();
			for ( Document idqlQuery : application.perform( query ) ) {
				queries.add( idqlQuery.getValue( "Name" ) );
			}
			collectionManager.put( "MergeDocumentView_SourceQueries", queries );
			collectionManager.put( "MergeDocumentView_TargetQueries", queries );
			
			// Both document pick lists start as every document of the type.
			ValueList documents = application.perform( Query.create( false, type ) ).getCollection();
			collectionManager.put( "MergeDocumentView_SourceDocuments", documents );
			collectionManager.put( "MergeDocumentView_TargetDocuments", documents );
			
			document.setValue( "SourceQuery", new Value( Value.TYPE_STRING ) );
			document.setValue( "TargetQuery", new Value( Value.TYPE_STRING ) );
			
			document.setValue( "Source", new Value( Value.TYPE_DOCUMENT_LINK ) );
			document.setValue( "SourceId", new Value( Value.TYPE_STRING ) );
			document.setValue( "Target", new Value( Value.TYPE_DOCUMENT_LINK ) );
			
			document.setValue( "Tested", new Value( Value.TYPE_DOCUMENT_LINK ) );
			document.setValue( "Performed", new Value( Value.TYPE_DOCUMENT_LINK ) );
			document.setValue( "Documents", new Value( (byte) 7 ) );
			
			// Restricting both link fields to the chosen type keeps the source and target of one
			// type, which the index-by-index comparison in perform relies on.
			document.setProperty( "Source", "AllowedDocumentType", new Value( type ) );
			document.setProperty( "Target", "AllowedDocumentType", new Value( type ) );
			
			redisplay();
		}
		
	}
	
	
	/**
	 * Replaces the source pick list with the result of the named query. If the name does not
	 * parse, or no query is returned, it falls back to all documents of the chosen type. With
	 * neither a query nor a type, nothing changes.
	 */
	public void confirmSourceQuery( ActionEvent actionEvent, View view ) {
		Document document = getDocument();

		String type = document.stringValue( "DocumentType" );
		String queryName = document.stringValue( "SourceQuery" );

		IdqlQueryManager idqlQueryManager = IdqlQueryManager.getInstance( application );
		DocumentFinder query = null;
		try {
			query = idqlQueryManager.get( queryName );
		} catch( ParseException ex ) {
			//no query
		}
		if ( query == null && type != null ) {
			query = Query.create( false, type );
		}
		
		if ( query != null ) {

			CollectionManager collectionManager = application.getCollectionManager();

			ValueList documents = application.perform( query ).getCollection();
			collectionManager.put( "MergeDocumentView_SourceDocuments", documents );
			
			// Changing the source list invalidates the chosen source and any earlier Test or
			// Perform.
			document.setValue( "Source", new Value( Value.TYPE_DOCUMENT_LINK ) );
			document.setValue( "SourceId", new Value( Value.TYPE_STRING ) );
			
			document.setValue( "Tested", new Value( Value.TYPE_DOCUMENT_LINK ) );
			document.setValue( "Performed", new Value( Value.TYPE_DOCUMENT_LINK ) );
			document.setValue( "Documents", new Value( (byte) 7 ) );
			
			redisplay();
		}
		
	}
	
	
	/**
	 * Same as confirmSourceQuery but for the target list. SourceId is left as it is because it
	 * only concerns the source.
	 */
	public void confirmTargetQuery( ActionEvent actionEvent, View view ) {
		Document document = getDocument();

		String type = document.stringValue( "DocumentType" );
		String queryName = document.stringValue( "TargetQuery" );

		IdqlQueryManager idqlQueryManager = IdqlQueryManager.getInstance( application );
		DocumentFinder query = null;
		try {
			query = idqlQueryManager.get( queryName );
		} catch( ParseException ex ) {
			//no query
		}
		if ( query == null && type != null ) {
			query = Query.create( false, type );
		}
		
		if ( query != null ) {

			CollectionManager collectionManager = application.getCollectionManager();

			ValueList documents = application.perform( query ).getCollection();
			collectionManager.put( "MergeDocumentView_TargetDocuments", documents );
			
			document.setValue( "Target", new Value( Value.TYPE_DOCUMENT_LINK ) );
			
			document.setValue( "Tested", new Value( Value.TYPE_DOCUMENT_LINK ) );
			document.setValue( "Performed", new Value( Value.TYPE_DOCUMENT_LINK ) );
			document.setValue( "Documents", new Value( (byte) 7 ) );
			
			redisplay();
		}
	}
	
	
	/**
	 * Dry run: resolves the source, rescans for referencing documents and shows the report without
	 * saving. The source can come from the Source link or, when that is empty, from the text in
	 * SourceId parsed as a document link. This lets a source be named whose link no longer
	 * resolves in the pick list.
	 */
	public void test( ActionEvent actionEvent, View view ) {
		Document document = getDocument();
		
		Application application = document.getApplication();
		
		Value sourceValue = document.getValue( "Source" );
		Value sourceIdValue = document.getValue( "SourceId" );
		Value targetValue = document.getValue( "Target" );
		ValueList ignore = document.collectionValue( "Exclude" );
		
		if ( sourceValue == null || sourceValue.isNull() ) {
			if ( sourceIdValue == null || sourceIdValue.isNull() ) {
				application.showMessage( Phrase.pleaseSelect( sourceString ) );
				return;
			} else {
				try {
					DocumentLink link = new DocumentLink( sourceIdValue.stringValue() );
					sourceValue = new Value( link );
				}
				catch( MalformedDocumentLinkException ex ) {
					application.showMessage( Phrase.notSupported( "BrokenLink" ) );
					return;
				}
			}
		}
		
		if ( targetValue == null || targetValue.isNull() ) {
			application.showMessage( Phrase.pleaseSelect( Loc.name( "Target" ).toString( application ) ) );
			return;
		}
		
		// Merging a document into itself is ignored silently, and Tested is not set.
		if ( sourceValue.equals( targetValue ) ) {
			return;
		}
		
		// Performed and the Documents list are cleared first, so a new Test always needs a new
		// Perform before Delete, and the list shows only this run's hits.
		document.setValue( "Performed", new Value( Value.TYPE_DOCUMENT_LINK ) );
		document.setValue( "Documents", new Value( (byte) 7 ) );
		String message = perform( true, sourceValue, targetValue, ignore.toStrings() );
		
		// Tested is set even when the report is empty, which still permits Perform.
		document.setValue( "Tested", sourceValue );
		
		if ( !message.trim().isEmpty() ) {
			application.showMessage( message );
		} else {
			application.showMessage( new LocalizedString( "System", "No data found" ) );
		}
		
	}
	
	
	/**
	 * Applies the merge found by the last Test. It resolves the source exactly as test does, but
	 * then refuses unless that source equals Tested. Because of this check, the infos being
	 * applied belong to the same source.
	 */
	public void perform( ActionEvent actionEvent, View view ) {
		Document document = getDocument();
		
		Application application = document.getApplication();
		
		Value sourceValue = document.getValue( "Source" );
		Value sourceIdValue = document.getValue( "SourceId" );
		Value targetValue = document.getValue( "Target" );
		ValueList exclude = document.collectionValue( "Exclude" );
		
		if ( sourceValue == null || sourceValue.isNull() ) {
			if ( sourceIdValue == null || sourceIdValue.isNull() ) {
				application.showMessage( Phrase.pleaseSelect( sourceString ) );
				return;
			} else {
				try {
					DocumentLink link = new DocumentLink( sourceIdValue.stringValue() );
					sourceValue = new Value( link );
				}
				catch( MalformedDocumentLinkException ex ) {
					application.showMessage( Phrase.notSupported( "BrokenLink" ) );
					return;
				}
			}
		}
		
		if ( targetValue == null || targetValue.isNull() ) {
			application.showMessage( Phrase.pleaseSelect( targetString ) );
			return;
		}
		
		// A never-tested form holds an empty Tested value, which does not equal a chosen source,
		// so Perform is refused.
		if ( !sourceValue.equals( document.getValue( "Tested" ) ) ) {
			String performString = new LocalizedString( "Application", "Perform" ).toString( application );
			String message = Phrase.notAllowed( performString ).toString( application ) + "\n" +
					Phrase.pleasePerform( "Test" ).toString( application );
			application.showMessage( message );
			return;
		}
		
		if ( sourceValue.equals( targetValue ) ) {
			return;
		}
		
		// Performed is recorded even if some saves fail or key fields blocked the run; the report
		// shows which case happened.
		String message = perform( false, sourceValue, targetValue, exclude.toStrings() );
		
		document.setValue( "Performed", sourceValue );
		
		if ( !message.trim().isEmpty() ) {
			application.showMessage( message );
		} else {
			application.showMessage( new LocalizedString( "System", "No data found" ) );
		}
		
	}
	
	
	/**
	 * Opens the standard delete dialog for the source once Perform has run for it. Unlike Test and
	 * Perform, it reads only the Source link and not SourceId.
	 */
	public void delete( ActionEvent actionEvent, View view ) {
		Document document = getDocument();
		
		Application application = document.getApplication();
		
		Value sourceValue = document.getValue( "Source" );
		if ( sourceValue == null || sourceValue.isNull() ) {
			application.showMessage( Phrase.pleaseSelect( sourceString ) );
			return;
		}
		
		if ( !sourceValue.equals( document.getValue( "Performed" ) ) ) {
			String deleteString = new LocalizedString( "Action", "Delete" ).toString( application );
			String performString = new LocalizedString( "Application", "Perform" ).toString( application );
			String message = Phrase.notAllowed( deleteString ).toString( application ) + "\n" +
					Phrase.pleasePerform( performString ).toString( application );
			application.showMessage( message );
			return;
		}
		
		ValueList toDelete = new ValueList();
		toDelete.add( sourceValue );
		
		application.show( new DeleteSelectionDialog( application, null, toDelete, ArchiveManagerContainer.getInstance( application ) ) );
		
	}
	
	
	/**
	 * Discards all entered values and rebuilds the form, which also drops the last Test result
	 * held in infos.
	 */
	public void reload( ActionEvent actionEvent, View view ) {
		getDocument().clear();
		install();
	}
	
	
	/**
	 * Shared by Test (test true) and Perform (test false). It returns the report text and, in Test
	 * mode, refills infos through load. The report starts with a field-by-field difference between
	 * source and target, compared by index because both share one template. Only persistent,
	 * non-key, non-null fields whose type code is not 7 and whose values differ are listed. A
	 * failure while loading or comparing is logged, and the run continues with the link scan.
	 */
	private String perform( boolean test, Value sourceValue, Value targetValue, List<String> exclude ) {
		Document document = getDocument();
		Application application = document.getApplication();
		
		StringList message = new StringList( "\n" );
		Datastore datastore = application.getDefaultDatastore();
		
		// Datastore actions stay off for the whole run and are turned back on when it ends,
		// also after an uncaught exception.
		datastore.activateActions( false );
		try {
		
		try {
			Document sourceDocument = application.load( sourceValue.documentLinkValue() );
			Document targetDocument = application.load( targetValue.documentLinkValue() );
			
			message.add( application.getLocalTime().now().toString() );
			message.add( sourceString + ": " + sourceDocument.getDisplayName() );
			message.add( targetString + ": " + targetDocument.getDisplayName() + "\n" );
			message.add( Loc.name( "Difference" ).toString( application ) + ":" );
			message.add( sourceString + " <--> " + targetString + "\n" );
			for ( int i = 0; i < sourceDocument.size(); ++i ) {
				Value oldValue = sourceDocument.getValue( i );
				Value newValue = targetDocument.getValue( i );
				if ( sourceDocument.isPersistent( i ) && !sourceDocument.isKey( i ) && 
						oldValue != null && !oldValue.isNull() && oldValue.getType() != 7 && 
						!J.equal( oldValue, newValue ) ) {
					
					message.add( sourceDocument.getCaption( i ) + ": " + sourceDocument.getLocalizedValue( i ) + " <--> " + targetDocument.getLocalizedValue( i ) );
					
				}
			}
			
		} catch( Exception ex ) {
			application.log( ex );
		}
		message.add( "\n" );
		
		// Only Test rescans; Perform reuses the list Test built, so that list must still be
		// current.
		if ( test ) {
			infos = new ArrayList<Info>();
			load( datastore, sourceValue, exclude );
		}
		
		boolean ok = true;
		
		if ( infos.size() > 0 && test ) {
			message.add( Loc.system( "Link" ).toString( application ) + ":" );
			message.add( sourceString + "   -->   " + targetString + "\n" );
		}
		
		// Exclude is checked again by document type because it may have changed between Test and
		// Perform. In Test mode every remaining hit is listed and added to Documents.
		for ( Info info : infos ) {
			if ( exclude.contains( info.document.getType() ) ) {
				continue;
			}
			if ( test ) {
				document.collectionValue( "Documents" ).add( info.document );
			}
			// ok turns false when any listed document has a key field pointing at the source, or
			// in Test mode on any hit. Perform therefore writes nothing if even one non-excluded
			// referencing document would need a key changed.
			if ( info.error || test ) {
				if ( info.error ) {
					message.add( Phrase.notAllowed( "" ).toString( application ) );
				}
				message.add( info.toString() );
				ok = false;
			}
		}
		
		// Type 8 fields get the target directly; for type 7 fields the source is removed from the
		// collection and the target added. Other types are not touched. Each document is saved on
		// its own, so one failed save is reported and the rest still go ahead.
		if ( ok && !test ) {
			for ( Info info : infos ) {
				if ( exclude.contains( info.document.getType() ) ) {
					continue;
				}
				for ( Integer field : info.fields ) {
					if ( info.document.getType( field ) == 8 ) {
						info.document.setValue( field, targetValue );
					} else if ( info.document.getType( field ) == 7 ) {
						info.document.collectionValue( field ).remove( sourceValue );
						info.document.collectionValue( field ).add( targetValue );
					}
				}
				try {
					info.document.save( true, false );
					message.add( Phrase.wasSaved( info.document.getDisplayName() ).toString( application ) );
				}
				catch( Exception ex ) {
					message.add( Phrase.cannotSave( info.document.getDisplayName() ).toString( application ) );
				}
			}
			// Clearing infos means a second Perform has nothing to apply until a new Test runs.
			infos = new ArrayList<Info>();
			
			// Only a real Perform writes the log file; Test output is shown but not kept.
			log( sourceValue.documentLinkValue(), message.toString() );
		}
		
		// The return sits inside the outer try, so the finally block turns actions back on before
		// the text reaches the caller.
		return message.toString();
		} finally {
			datastore.activateActions( true );
		}
	}
	
	
	/**
	 * Collects into infos every document, in each non-excluded global template, that holds the
	 * source link. Where a template field is restricted to the source's document type, the query
	 * is limited to documents matching any such field: equality for type 8 fields, ContainsElement
	 * otherwise. If no field matches, the query has no condition and every document of that
	 * template is scanned. The Iterator still checks each field, so results do not depend on the
	 * filter. A stop request ends the scan early, leaving infos partly filled.
	 */
	private void load( Datastore datastore, Value sourceValue, List<String> exclude ) {
		
		for ( DocumentTemplate template : Templates.getGlobalTemplates( datastore.getName() ) ) {
			
			if ( ThreadUtils.hasStopRequest() ) {
				break;
			}
			
			if ( exclude.contains( template.getType() ) ) {
				continue;
			}
			
			Query query = Query.create( false, template.getType() );
			
			String type = sourceValue.documentLinkValue().getType();
			List<QueryExpression> exps = new ArrayList<QueryExpression>();
			for ( DocumentField field : template ) {
				String adt = field.getAllowedDocumentType();
				if ( adt != null && adt.equals( type ) ) {
					if ( field.getType() == 8 ) {
						exps.add( Query.exp( field.getName(), "=", sourceValue ) );
					} else {
						exps.add( Query.exp( field.getName(), Comparator.Type.ContainsElement, sourceValue ) );
					}
				}
			}
			if ( exps.size() > 0 ) {
				query.add( Query.or( exps ) );
			}
			
			// SQL_LoadAll is a datastore-specific query property set on every query.
			query.setSpecialProperty( "SQL_LoadAll", new Value( true ) );
			QueryIterator i = new Iterator( infos, sourceValue );
			
			datastore.query( query, i );
		}
		
	}
	
	
	/**
	 * Appends the report to a fresh per-source file. An IO failure is logged and does not stop the
	 * merge, which has already been saved.
	 */
	private void log( DocumentLink source, String message ) {
		try {
			FileWriter fw = new FileWriter( getLogFile( source ), true );
			fw.write( message );
			
			fw.flush();
			fw.close();
		}
		catch (IOException e) {
			application.log( "cannot write log message for " + source );
		}
	}
	
	
	/**
	 * Builds the name from datastore, type and each key of the source, purifies it, then adds a
	 * running number. The number is the count of files already in the folder whose name starts
	 * with that base. Example: with base X and files X.log.0 and X.log.1 present, count is 2 and
	 * the new file is X.log.2. The first merge of a source gets X.log.0.
	 */
	private static File getLogFile( DocumentLink source ) throws IOException {
		File logPath = new File( Fullname.fullname( "data/archive/mergedDocuments" ) );
		logPath.mkdirs();
		
		String name = source.getDatastore() + "_" + source.getType();
		for ( int i = 0; i < source.getKeyCount(); ++i ) {
			name += "_" + source.getKey(i);
		}
		name = FileUtils.purifyFileName( name );
		
		int count = 0;
		for ( File file : logPath.listFiles() ) {
			if ( file.getName().startsWith( name ) ) {
				count++;
			}
		}
		
		name += ".log." + count;
		
		File logFile = new File( logPath, name );
		logFile.createNewFile();
		
		return logFile;
	}
	

	
	/**
	 * One referencing document and the indexes of its fields that hold the source link.
	 */
	private class Info {
		Document document;
		/**
		 * Set as soon as one recorded field is a key field; once true it stays true.
		 */
		boolean error = false;
		List<Integer> fields;
		
		public Info( Document document ) {
			this.document = document;
			this.fields = new ArrayList<Integer>();
		}
		
		/**
		 * A key field is flagged here because changing it would change the document's identity,
		 * and perform treats that as blocking.
		 */
		public void addField( int index ) {
			fields.add( Integer.valueOf( index ) );
			error = error || document.isKey( index );
		}

		/**
		 * One line per recorded field, showing document name and field caption; empty if no field
		 * was recorded.
		 */
		public String toString() {
			String result = "";
			for ( Integer index : fields ) {
				result += document.getDisplayName() +
						"   -->   " +
						document.getCaption( index.intValue() ) + 
						"\n";
			}
			return result;
		}
	}
	
	
	
	/**
	 * Query callback that checks each loaded document field by field and adds an Info to the
	 * shared list only when at least one field refers to oldDoc.
	 */
	private class Iterator implements QueryIterator {

		List<Info> infos;
		Value oldDoc;

		public Iterator( List<Info> infos, Value oldDoc ) {
			this.infos = infos;
			this.oldDoc = oldDoc;
		}

		/**
		 * Only persistent, non-null values are checked. A type 8 value must equal oldDoc, while a
		 * type 7 value is searched for type 8 elements equal to it. Returns true for every
		 * document, so no document ends the query early.
		 */
		@Override
		public boolean iterate( Document document, boolean useAccessControl ) {
			Info info = new Info( document );
			for ( int i = 0; i < document.size(); ++i ) {
				Value value = document.getValue( i );
				if ( document.isPersistent( i ) ) {
					if ( value != null && !value.isNull() ) {
						if ( value.getType() == 8 ) {
							if ( value.equals( oldDoc ) ) {
								info.addField( i );
							}
						} else if ( value.getType() == 7 ) {
							for ( Value v : value.collectionValue() ) {
								if ( v.getType() == 8 ) {
									if ( v.equals( oldDoc ) ) {
										info.addField( i );
									}
								}
							}
						}
					}
				}
			}
			if ( info.fields.size() > 0 ) {
				infos.add( info );
			}
			return true;
		}

	}
	
}
