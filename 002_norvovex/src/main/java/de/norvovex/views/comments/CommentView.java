/*
 * Shows a dialog for writing, editing and deleting one comment attached to a source document,
 * usually a Ticket. The comment text is stored across up to ten fields of 255 characters, while
 * the view shows it as one Comment field: install joins the parts with concatenateTexts, and
 * saving splits them again with splitTexts. One constructor creates a new comment and shows it.
 * The other takes over an existing view. Both call install, and install runs again after each
 * save. actionPerformed validates the input before saving, handles delete confirmation, and
 * refreshes any open comments view or Ticket view of the same source.
 */
package de.norvovex.views.comments;

import com.cyteto.v20.J;
import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.application.ExtendedActionListener;
import com.cyteto.v20.application.Fullname;
import com.cyteto.v20.application.Server;
import com.cyteto.v20.archive.ArchiveManagerContainer;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.ChangeState;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.figures.FigureAgeDefinition;
import com.cyteto.v20.figures.constants.FigureAgeMode;
import com.cyteto.v20.gui.Geometry;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.ViewComponent;
import com.cyteto.v20.gui.ViewDialog;
import com.cyteto.v20.gui.gui5.Gui5Application;
import com.cyteto.v20.gui.gui5.protocol.Reply;
import com.cyteto.v20.gui.velocity.engine.VelocityComponent;
import com.cyteto.v20.gui.view.FieldComponent;
import com.cyteto.v20.gui.view.LabelComponent;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.templating.velocity.VelocityTemplateAdapter;
import com.cyteto.v20.templating.velocity.impl.StringTemplateAdapter;
import com.cyteto.v20.util.FileUtils;

import de.norvovex.modules.productManagement.ProductManagementModule;
import de.norvovex.pmkernel.ModuleHead;
import de.norvovex.pmkernel.ModuleVersion;
import de.norvovex.pmkernel.Ticket;
import de.norvovex.pmkernel.document.TicketDocument;
import de.norvovex.projectile.Projectile;

import java.awt.event.ActionEvent;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;

import org.apache.velocity.VelocityContext;

/**
 * Dialog viewing a single comment of a task.
 */
public class CommentView implements ExtendedActionListener {

	/**
	 * Name of the event fired on the source after every successful save. The view's Type is
	 * appended, so "X" with type "03" fires "actionEvent:X_03".
	 */
	private String onInsert_actionEvent;

	/**
	 * Resolved through Fullname.fullname and read from disk at the start of every actionPerformed
	 * call, whatever the command.
	 */
	private String mailTemplate = "config/gui/templates/Mail_CustomerApproval.vm";

	/**
	 * source is the document the comment belongs to and comment is the document that gets saved.
	 * The view edits a separate document, and only selected values are copied into comment on
	 * save.
	 */
	private Document source,comment;

	private View view;

	private Application application;

	/**
	 * When non-null, install shows an editable Type field backed by this collection. It is cleared
	 * once a type is saved, so later installs show the type as a read-only label.
	 */
	private String typeCollection;
	/**
	 * Set by install. actionPerformed insists on a chosen type only while this is true.
	 */
	private boolean selectType = false;

	public final static int NOTE_FIELDS = 10;
	/**
	 * 255 * 10 = 2550 characters, which is exactly what splitTexts can store in Text1..Text10.
	 */
	public final static int MAX_NOTE_LENGTH = 255*NOTE_FIELDS; //size of all comment fields together

	/**
	 * Creates a comment view.
	 * @param source The Document, where the comment belongs to.
	 * @param onInsert_actionEvent The action event to set when the comment document is inserted
	 */
	public CommentView( Document source, String onInsert_actionEvent, String typeCollection, String message ) {
		// Builds a new, unsaved comment for the source and shows it straight away.
		this.onInsert_actionEvent = onInsert_actionEvent;
		this.source = source;
		this.application = source.getApplication();
		this.typeCollection = typeCollection;

		// Create a new comment document and a view for it
		this.comment = application.createDocument( "Comment" );
		// The Document link is what the second constructor and actionPerformed later follow to
		// find the source and the ticket.
		comment.setValue( "Document", new DocumentLink( source ) );
		// With gui5 the view works on a copy of the comment. Otherwise it gets a plain view with
		// no document view, and install adds every component by hand.
		if ( application.gui5() ) {
			try {
				view = application.createDocumentView( new Document( comment ) );
			} catch ( ApplicationException ex ) {
				;
			}
		} else {
			view = application.getViewManager().createView(); //no document view !
		}
		try {
			// Comment and Title exist only on the view document. The typed text reaches comment
			// only when actionPerformed splits it into Text fields.
			view.getDocument().set( "Comment", new Value( "" ), false ); // text field, so no revisioning
			view.getDocument().set( "Title", new Value( "" ), false ); // text field, so no revisioning
			view.getDocument().setProperty( "Title", "Size", 50 );
			view.getDocument().setProperty( "Comment", "Size", MAX_NOTE_LENGTH );

			// The Type field and its caption category are added only when a collection is given.
			// install and actionPerformed rely on typeCollection to match.
			if ( typeCollection != null ) {
				view.getDocument().set( "Type", new Value( "" ), false ); // text field, so no revisioning
				view.getDocument().setProperty( "Type", "Collection", new Value( typeCollection ) );
				view.getDocument().setProperty( "Type", "CaptionsCategory", new Value( "Value.CommentType" ) );
			}
		} catch ( Exception ex ) {
			;
		}
		// Routes button events such as Save and Delete to actionPerformed.
		view.setActionListener( this );
		if ( message != null ) {
			// A message passed in is shown as an error on the fresh view before it is displayed.
			view.showError( message );
		}
		// Components must be installed before the view is shown.
		install();
		try {
			application.show( view );
		} catch ( Exception ex ) {
			;
		}
	}

	/**
	 * Creates a comment view for the given comment view and prepares it for editing.
	 * @param v The view for the comment document.
	 */
	public CommentView( View v ) {
		this.view = v;
		this.application = view.getApplication();
		// The view is detached from the manager's document registration before this listener takes
		// it over.
		application.getViewManager().unregisterViewForDocument( view, view.getDocument().createDocumentLink() );
		view.setActionListener( this );

		// For a Ticket source, an unsaved comment (state 0) is copied and a stored one is reloaded
		// from the store. For any other source the view's own document is used directly.
		if ( view.getDocument().documentLinkValue( "Document" ).getType().equals( "Ticket" ) ) {
			try {
				if ( view.getDocument().getState() == 0 ) {
					comment = new Document( view.getDocument() );
				} else {
					comment = application.getDocument( view.getDocument().createDocumentLink() );
				}
			} catch ( Exception ex ) {
				application.log( ex );
			}
		} else
			comment = view.getDocument();

		DocumentLink sourceLink = comment.documentLinkValue( "Document" );
		// Access control is turned off on the link before loading. If loading fails, the exception
		// is logged and source stays null, which install then shows as an error caption.
		sourceLink.setAccessControl( false );
		try {
			source = application.getDocument( sourceLink );
		} catch ( Exception ex ) {
			application.log( ex );
		}

		// The view gets a fresh document: a copy of the comment in gui5, or else an empty document
		// that only holds the view fields set below.
		if ( application.gui5() ) {
			view.setDocument( new Document( comment ) );
		} else {
			view.setDocument( new Document( application ) );
		}
		view.getDocument().set( "Comment", new Value( "" ), false ); // text field, so no revisioning
		view.getDocument().set( "Title", new Value( "" ), false ); // text field, so no revisioning
		view.getDocument().setProperty( "Title", "Size", 50 );
		view.getDocument().setProperty( "Comment", "Size", MAX_NOTE_LENGTH );
		install();

		// Applied after install so the view reports the same change state as the comment it
		// copies.
		if ( application.gui5() ) {
			view.getDocument().setChangeState( comment.getChangeState() );
		}
	}

	/**
	 * (Re)installs the viewer with the note document.
	 */
	public void install() {
		// Clearing first lets install run again after a save without duplicating components.
		view.clear();
		view.setCaption( comment.getDisplayName() );

		String commentString = concatenateTexts( comment );

		view.getDocument().setValue( "Comment", commentString );
		// A missing title becomes "" so the field never holds null.
		view.getDocument().setValue( "Title", comment.stringValue( "Title" )==null ? "" : comment.stringValue( "Title" ) );
		// Running grid row. Each block below takes the current row and advances it.
		int row = 0;
		//Add buttons
		view.addTable( "ButtonTable", new Geometry( 20, 1, 0, row ) ).setBackgroundColor( application.getSystemProperty( "Shaded2" ) );
		// x advances one column per control: Save 0, space 1, SaveAndClose 2, space 3, and for a
		// stored comment Delete 4, space 5.
		int x = 0;
		view.addButton( new Geometry( 1, 1, x++, 0 ), null, "save_i1_16.gif", "Save", "actionEvent:Save", "ButtonTable" ).setBackgroundColor( application.getSystemProperty( "Shaded2" ) );
		view.addSpace( new Geometry( 1, 1, x++, 0 ), "ButtonTable" ).setBackgroundColor( application.getSystemProperty( "Shaded2" ) );
		view.addButton( new Geometry( 1, 1, x++, 0 ), null, "saveAndBack_i1_16.gif", "SaveAndClose", "actionEvent:SaveAndClose", "ButtonTable" ).setBackgroundColor( application.getSystemProperty( "Shaded2" ) );
		view.addSpace( new Geometry( 1, 1, x++, 0 ), "ButtonTable" ).setBackgroundColor( application.getSystemProperty( "Shaded2" ) );
		// Only a comment that has been stored (state not 0) can be deleted.
		if ( comment.getState() != 0 ) {
			view.addButton( new Geometry( 1, 1, x++, 0 ), null, "delete_i1_16.gif", "Delete", "actionEvent:Delete", "ButtonTable" ).setBackgroundColor( application.getSystemProperty( "Shaded2" ) );
			view.addSpace( new Geometry( 1, 1, x++, 0 ), "ButtonTable" ).setBackgroundColor( application.getSystemProperty( "Shaded2" ) );
		}
		row++;
		//Add label and type field, if value has type
		if ( typeCollection != null ) {
			// Marks that a type must be chosen before saving.
			selectType = true;
			view.getDocument().setValue( "Type", comment.stringValue( "Type" ) );
			( (LabelComponent)view.createViewComponent( (byte) 1, "Type_Label", 0, row, 1, 1 ) ).setCaption( application.getCaption( "CommentView", "Type" ) );
			view.createViewComponent( (byte) 3, "Type", 2, row, 1, 1 );
			row++;
		} else {
			selectType = false;
			// Without a collection, an existing type is shown read-only, using the caption
			// category stored on the comment's Type property.
			if ( comment.stringValue( "Type" ) != null ) {
				( (LabelComponent)view.createViewComponent( (byte) 1, "Type_Label", 0, row, 1, 1 ) ).setCaption( application.getCaption( "CommentView", "Type" ) );
				( (LabelComponent)view.createViewComponent( (byte) 1, "Type", 2, row, 1, 1 ) ).setCaption(
					application.getCaption( comment.getProperty( "Type", "CaptionsCategory" ).stringValue(), comment.stringValue( "Type" ) ) );
				row++;
			}
		}

		//Show note field
		view.addLabel( new Geometry( 20, 2, 0, row++ ), new LocalizedString( "CommentView", "Please write your comment below.", "2550" ).toString( application ) ).setBackgroundColor( application.getSystemProperty( "Shaded1" ) );
		// The hint label is two rows high. These two increments plus the one in its geometry leave
		// a gap, so a label at row 2 puts Title at row 5.
		row++;
		row++;
		( (LabelComponent)view.createViewComponent( (byte) 1, "Title_Label", 0, row, 1, 1 ) ).setCaption( application.getCaption( "CommentView", "Title" ) );
		view.createViewComponent( (byte) 3, "Title", 2, row, 1, 1 );
		row++;
		( (LabelComponent)view.createViewComponent( (byte) 1, "Document_Label", 0, row, 1, 1 ) ).setCaption( application.getCaption( "CommentView", "Document" ) );
		( (LabelComponent)view.createViewComponent( (byte) 1, "Document", 2, row, 1, 1 ) ).setCaption( source == null ? application.getCaption( "Error", "Could not load Document" ) : source.getDisplayName() );
		row++;
		// The comment editor spans columns 0 to 2 and is 120 columns by 25 rows.
		ViewComponent component = view.createViewComponent( (byte) 3, "Comment", 0, row, 3, 1 );
		( (FieldComponent)component ).setTextColumns( 120 );
		( (FieldComponent)component ).setTextRows( 25 );
		row++;
		// CommentText and CheckBox are handled only when the gui5 view document actually has those
		// values.
		if ( application.gui5() ) {
			Document document = view.getDocument();
			if ( document.hasValue( "CommentText" ) ) {
				document.recalculateFigure( "CommentText", new FigureAgeDefinition( FigureAgeMode.VIEW_DISPLAY ), true, false, false );
			}
			if ( document.hasValue( "CheckBox" ) ) {
				( (LabelComponent)view.createViewComponent( (byte) 1, "CheckBox_Label", 0, row, 1, 1 ) ).setCaption( application.getCaption( "Document", "CheckBox" ) );
				component = view.createViewComponent( (byte) 3, "CheckBox", 2, row, 1, 1 );
				row++;
			}
		}
	}

	/**
	 * Return the concatenated comment string
	 * @param commentDocument the comment document holding the text fields
	 * @return the texts of all filled text fields, joined in order
	 */
	public static String concatenateTexts( Document commentDocument ) {
		String commentString = "";
		// Reading stops at the first null field, while "" fields add nothing but do not stop it.
		// With Text1 and Text2 set and Text3 null, the result is Text1+Text2 and Text4 onward are
		// ignored.
		for ( int i = 1; i <= NOTE_FIELDS; i++ ) {
			String commentField = "Text" + i;
			if ( commentDocument.stringValue( commentField ) == null ) {
				break;
			}
			commentString += commentDocument.stringValue( commentField );
		}
		return commentString;
	}

	@Override
	public void actionPerformed( ActionEvent e ) throws Exception {
		// Only the release-version warning below clears this, and it affects only SaveAndClose.
		boolean closeAfterAction = true;

		VelocityComponent velocity = application.getComponentOfType( VelocityComponent.class );
		VelocityTemplateAdapter template = new StringTemplateAdapter( mailTemplate, FileUtils.readFile( Fullname.fullname( mailTemplate ) ).toString() );

		// The comment's linked document. It is used for the mail-approval property and for the
		// Ticket view refresh at the end, which runs for every command.
		Document ticketDoc = comment.followLink( "Document" );
		// Check type if collection given
		if ( e.getActionCommand().startsWith( "Save" ) ) {

			Document viewDoc = view.getDocument();
			// A type is required only while the editable Type field is shown.
			if ( selectType && viewDoc.hasValue( "Type" ) ) {
				if ( viewDoc.stringValue( "Type" ) == null ) {
					((View)e.getSource()).showDialog( new ViewDialog( (byte) 2, application.getCaption( "ProductManagement", "Please select type" ), null ) );
					return;
				} else {
					comment.setValue( "Type", viewDoc.stringValue( "Type" ) );
					// Clearing the collection makes the next install show the saved type
					// read-only.
					typeCollection = null;
				}

			}

			String commentString = viewDoc.stringValue( "Comment" );
			// An empty Comment field arrives as null. The branches below turn it into template
			// text or "".
			if ( commentString == null ) {

				if ( viewDoc.hasValue( "Type" ) && !viewDoc.getValue( "Type" ).isNull() && !emptyCommentAllowed( comment.stringValue( "Type" ) ) ) {
					 ((View)e.getSource()).showDialog( new ViewDialog( (byte) 2, 
							 application.getCaption( "Leere Kommentare können nicht gespeichert werden" ), null ) );
						return;
				} else if ( viewDoc.hasValue( "Type" ) && !viewDoc.getValue( "Type" ).isNull() && viewDoc.stringValue( "Type" ).equals( "20" ) 
						&& ticketDoc.getProperty( "MailCustomerApproval" ) != null && ticketDoc.getProperty( "MailCustomerApproval" ).booleanValue() ) {
					StringWriter text = new StringWriter();
					Map contextMap = new HashMap();
					fillVelocityContextMap( ticketDoc, contextMap );
					VelocityContext velocityContext = new VelocityContext( contextMap );
					velocity.getTemplate( template ).merge( velocityContext, text );
					commentString = text.toString();
				} else {
					commentString = "";
				}
			}

			// Input longer than 2550 characters is cut, so 3000 characters keep only the first
			// 2550.
			if ( commentString.length() > MAX_NOTE_LENGTH ) {
				commentString = commentString.substring( 0, MAX_NOTE_LENGTH );
			}

			splitTexts( commentString, comment );

			// Same condition as the mail branch: such comments get a generated title instead of
			// the typed one.
			if ( viewDoc.hasValue( "Type" ) && !viewDoc.getValue( "Type" ).isNull() && viewDoc.stringValue( "Type" ).equals( "20" ) 
					&& ticketDoc.getProperty( "MailCustomerApproval" ) != null && ticketDoc.getProperty( "MailCustomerApproval" ).booleanValue() ) {
				comment.setValue( "Title", "Freigabe für Ticket " + ticketDoc.getValue( "Id" ) + " (automatisiert erstellt)" );
			} else {
				comment.setValue( "Title", viewDoc.stringValue( "Title" ) );
			}

			Projectile projectile = application.getComponentOfType( Projectile.class );

			// State 0 means the comment is not yet stored, so creation fields are set. Otherwise
			// only the last-change fields are updated.
			if ( comment.getState() == 0 ) {
				comment.setValue( "CreationDate", application.now() );
				comment.setValue( "CreatedBy", new DocumentLink( projectile.getUser() ) );
			} else {
				comment.setValue( "LastChangedBy", new DocumentLink( projectile.getUser() ) );
				comment.setValue( "LastChangedDate", Server.getServer().now() );
			}

			// For type "03", when a Patch template exists, every Patch linked to the source needs
			// a DateTime. Its hour must lie between 8 and 19 inclusive, so 7:30 is rejected and
			// 19:45 passes. The source's Tests field must also be filled. Any failure returns
			// before saving, leaving the changes made above to comment unsaved.
			if ( application.hasTemplate( "Default", "Patch" ) && viewDoc.hasValue( "Type" ) && !viewDoc.getValue( "Type" ).isNull() 
				&& viewDoc.stringValue( "Type" ).equals( "03" ) ) {
				DocumentLink curTicket = source.createDocumentLink();
				Query query = Query.create( false, "Patch" );
				query.add( "Ticket", "=", new Value( curTicket ) );
				CollectionDocument allPatches = application.perform( query );
				for ( int i = 0; i < allPatches.getDocumentCount(); i++ ) {
					Document patch = allPatches.getDocument( i );
					if ( patch.getValue( "DateTime" ).isNull() ) {
						application.getCurrentView().showError( new LocalizedString( "Validity", "The DateTime field in the Patch document has to be filled before you set the state to completed" ) );
						return;
					}
					int time = patch.dateTimeValue( "DateTime" ).getTimeOnly().getHours();
					int refTime1 = 8;
					int refTime2 = 19;
					if ( time < refTime1 || time > refTime2 ) {
						application.getCurrentView().showError( new LocalizedString( "Validity", "Please enter a plausible Time in your Patch document" ) );
						return;
					}
				}

				if ( source.getValue( "Tests" ).isNull() ) {
					application.getCurrentView().showError( new LocalizedString( "Validity", "The Tests field in the Ticket has to be filled before you set the state to completed" ) );
					return;
				}
			}

			// Before "Ready for invoicing", listed ticket fields must be filled. A field the
			// ticket lacks is skipped, and a Chargeable value of "Nein" counts as unfilled.
			if ( viewDoc.hasValue( "Type" ) && !viewDoc.getValue( "Type" ).isNull() && viewDoc.stringValue( "Type" ).equals( "Ready for invoicing" ) ) {
				// Missing fields are collected so that one message can list them all.
				boolean showError = false;
				boolean isChargeableField = false;
				ValueList fieldsIsNull = new ValueList();
				ValueList fieldsMustNotNull = new ValueList();
				fieldsMustNotNull.add( "Project" );
				fieldsMustNotNull.add( "Customer" );
				fieldsMustNotNull.add( "Contact" );
				fieldsMustNotNull.add( "ClearanceBy" );
				fieldsMustNotNull.add( "DateOfOrder" );
				fieldsMustNotNull.add( "HQEffort" );
				fieldsMustNotNull.add( "ExternalPrice" );
				for ( Value fieldMustNotNull : fieldsMustNotNull ) {
					if ( source.hasValue( fieldMustNotNull.toString() ) && J.isNull( source.getValue( fieldMustNotNull.toString() ) ) ) {
						showError = true;
						fieldsIsNull.add( fieldMustNotNull );
					}
				}

				if ( source.hasValue( "Chargeable" ) && ( J.isNull( source.getValue( "Chargeable" ) ) || "Nein".equals( source.stringValue( "Chargeable" ) ) ) ) {
					showError = true;
					isChargeableField = true;
					fieldsIsNull.add( "Chargeable" );
				}

				String fieldsString = "";
				// Joins field captions with ", ", for example Customer and HQEffort give
				// "<Customer caption>, <HQEffort caption>".
				for ( int i = 0; i < fieldsIsNull.size(); i++ ) {
					if ( i == 0 ) {
						fieldsString += application.getCaption( "Document", fieldsIsNull.get( i ).toString() );
					} else {
						fieldsString += ", " + application.getCaption( "Document", fieldsIsNull.get( i ).toString() );
					}
				}

				if ( showError ) {
					// When Chargeable fails, its own message is shown and then the list message,
					// which also includes Chargeable.
					if ( isChargeableField ) {
						String fieldMessage = application.getCaption( "Document", "Chargeable" );
						String message = application.getCaption( "Condition", "Field must not be empty or no" );
						application.getCurrentView().showError( message + ": " + fieldMessage );
					}
					if ( fieldsIsNull.size() <= 1 ) {
						String message = application.getCaption( "Condition", "Field must not be empty" );
						application.getCurrentView().showError( message + ": " + fieldsString );
					} else {
						String message = application.getCaption( "Condition", "Fields must not be empty" );
						application.getCurrentView().showError( message + ": " + fieldsString );
					}
					return;
				}
			}

			ProductManagementModule productManagementModule = (ProductManagementModule)application.getModule( "ProductManagement" );
			// A true RemoveWarning property on the ticket suppresses the release-version warning.
			boolean removeWarning = ticketDoc.getProperty( "RemoveWarning" )!=null && ticketDoc.getProperty( "RemoveWarning").booleanValue();
			if ( !productManagementModule.getDisableModuleVersionControl() && source.getType().equals( "Ticket" ) && viewDoc.hasValue( "Type" ) && !viewDoc.getValue( "Type" ).isNull()  ) {
				// For types "03", "05" and "06" on a Ticket, the ticket's fixed version must equal
				// the module head's current developer version. Otherwise a warning is shown,
				// saving still goes on, and SaveAndClose leaves the view open.
				boolean isReleaseType = viewDoc.stringValue( "Type" ).equals( "06" ) || viewDoc.stringValue( "Type" ).equals( "05" ) || viewDoc.stringValue( "Type" ).equals( "03" );
				if ( isReleaseType ) {
					Ticket ticket = new TicketDocument( source );
					ModuleHead head = ticket.getModuleHead();
					ModuleVersion currentDevVersion = null;
					if ( head != null ) {
						currentDevVersion = head.findCurrentDeveloperVersion();
					}
					boolean isCurrentDeveloperVersion = head != null && ticket.getFixedVersion() != null && currentDevVersion != null;
					if ( isCurrentDeveloperVersion ) {
						isCurrentDeveloperVersion &= currentDevVersion.equals( ticket.getFixedVersion() );
					}
					if ( !isCurrentDeveloperVersion && !removeWarning ) {
						application.getCurrentView().showWarning( new LocalizedString( "Validity", "You have marked the ticket as finished although it is not assigned to the next release version" ) );

						closeAfterAction = false;
					}
				}
			}

			if ( viewDoc.hasValue( "CheckBox" ) ) {
				comment.setValue( "CheckBox", viewDoc.getValue( "CheckBox" ) );
			}

			// Comparing the states before and after the save detects the first time the comment
			// becomes persistent.
			ChangeState stateBeforeSave = comment.getChangeState();
			comment.save( false ); // no update links
			ChangeState stateAfterSave = comment.getChangeState();
			// Fired after every save, not only the first insert.
			if ( onInsert_actionEvent != null ) {
				application.performDocumentAction( source, "actionEvent:" + onInsert_actionEvent + "_" + view.getDocument().stringValue( "Type" ) ); // when inserted, call the event
			}

			if ( application.gui5() ) {
				// The gui5 view document was built as a copy of the comment, so values are copied
				// back index by index.
				for ( int i = 0; i < comment.size(); i++ ) { // Write comment contents back to view
					viewDoc.setValue( i, comment.getValue( i ) );
				}
				// Set after the copy so the view keeps the full saved text and its size limit.
				viewDoc.set( "Comment", new Value( commentString ), false ); // text field, so no revisioning
				viewDoc.setProperty( "Comment", "Size", MAX_NOTE_LENGTH );
			}

			// Reinstalling picks up changes made by the save, such as the Delete button that now
			// appears.
			install(); // install view again

			if ( application.gui5() ) {
				view.getDocument().setChangeState( stateAfterSave );
				// On the first save in gui5, the view is closed in the current reply and shown
				// again.
				if ( stateBeforeSave.notPersistent() ) {
					if ( stateAfterSave.isPersistent() ) {
						Reply reply = ( (Gui5Application)application ).getCurrentTransaction();
						reply.close( view.getRef() );
						view.setGui5Json( null );
						application.show( view ); //close and reopen
					}
				}
			}

			// Any open view of the source whose listener is a CommentsView is reinstalled so the
			// new text appears.
			View sourceView = application.getViewManager().getViewForDocument( new DocumentLink( source ) );// Reinstall the comments view if shown at the moment
			if ( sourceView != null ) {
				if ( sourceView.getActionListener() != null ) {
					if ( sourceView.getActionListener() instanceof CommentsView ) {
						((CommentsView)sourceView.getActionListener()).install();
					}
				}
			}

		} else if ( e.getActionCommand().equals( "Cancel" ) ) {

			application.close( view );//close view

		} else if ( e.getActionCommand().equals( "Delete" ) ) {
			// The answers come back as Delete_Yes or Delete_No, and only Delete_Yes has a branch
			// here.
			String[] options = { "actionEvent:Delete_Yes", "actionEvent:Delete_No" };
			view.showDialog( new ViewDialog( (byte) 4, application.getCaption( "Question", "REALLY_DELETE" ), null, options, ViewDialog.yesNoCaptions( application ) ) );

		} else if ( e.getActionCommand().equals( "Delete_Yes" ) ) {

			// The source's comments view is refreshed only after the delete, and this view is then
			// closed.
			comment.delete( true, true, ArchiveManagerContainer.DEFAULT );
			View sourceView = application.getViewManager().getViewForDocument( new DocumentLink( source ) );// reinstall the comments view if shown at the moment
			if ( sourceView != null ) {
				if ( sourceView.getActionListener() != null ) {
					if ( sourceView.getActionListener() instanceof CommentsView ) {
						((CommentsView)sourceView.getActionListener()).install();
					}
				}
			}
			application.close( view );

		}

		// Runs after any command that did not return early. The first open Ticket view of the same
		// ticket has its Comments collection unlinked and is redisplayed, and break leaves the
		// block after that match.
		findTicketView:
		{
			if ( ticketDoc.hasValue( "Comments" ) ) { //reinstall TicketView on new Comment	
				for ( View view : application.getViews() ) {
					if ( view.getDocument().getType().equals( "Ticket" ) ) {
						if ( view.getDocument().createDocumentLink().equals( ticketDoc.createDocumentLink() ) ) {
							view.getDocument().collectionValue( "Comments" ).unlink();
							view.redisplay();
							break findTicketView;
						}
					}
				}
			}
		}

		// When close after Actionevent set, close the view
		if ( e.getActionCommand().equals( "SaveAndClose" ) ) {
			// closeAfterAction is false only when the release-version warning was shown.
			if ( closeAfterAction ) {
				application.close( view );

			}
		}

	}

	/**
	 * Split comment into string-size Strings
	 * @param commentString the complete comment text
	 * @param comment the comment document whose text fields are filled
	 */
	public static void splitTexts( String commentString, Document comment ) {
		// A null text writes no fields at all. Otherwise all ten fields are written.
		for ( int i = 0; i < CommentView.NOTE_FIELDS && commentString != null; i++ ) {
			// Text i+1 takes characters i*255 up to (i+1)*255. For 600 characters, Text1 gets
			// 0–254, Text2 gets 255–509, Text3 gets 510–599, and Text4..Text10 are set to "".
			if ( commentString.length() > i*255 ) {
				String commentPart = commentString.substring( i*255 );
				if ( commentPart.length() > 255 ) {
					commentPart = commentPart.substring( 0, 255 );
				}
				comment.setValue( "Text" + (i+1), commentPart );
			} else {
				comment.setValue( "Text" + (i+1), "" );
			}
		}

	}

	private boolean emptyCommentAllowed( String type ) {
		return true;
	}

	/**
	 * Fills the keys the mail template reads. Gender, as a Value.Gender caption, and ContactName
	 * are added only when the ticket has a Contact.
	 */
	private void fillVelocityContextMap( Document ticket, Map context ) throws DataNotFoundException, AccessException {

		context.put( "Number", ticket.stringValue( "Id" ) );
		context.put( "HQEffort", ticket.stringValue( "HQEffort" ) );
		context.put( "ExternalPrice", ticket.stringValue( "ExternalPrice" ) );
		context.put( "TotalTime", ticket.stringValue( "TotalTime" ) );
		context.put( "Original", ticket.stringValue( "Original" ) );
		context.put( "CustomerTicketNr", ticket.stringValue( "CustomerTicketNr" ) );
		context.put( "CustomerDescription", ticket.stringValue( "CustomerDescription" ) );
		context.put( "NameLong", ticket.stringValue( "NameLong" ) );
		if ( ticket.getValue( "Contact" ) != null && !ticket.getValue( "Contact" ).isNull() ) {
			Document contact = ticket.followLink( "Contact" );
			context.put( "Gender", application.getCaption( "Value.Gender", contact.stringValue( "Gender" ) ) );
			context.put( "ContactName", contact.stringValue( "ContactName" ) );
		}

	}

}
