/*
 * Manages one to-do document during project creation and keeps it registered with a parent job or
 * project let. setParent moves the registration, move shifts the Date value, and validate reports
 * invalid fields. prepareSave prepares the parent job before it autonumbers and saves the
 * document. save, which runs only after prepareSave, adds access rights and saves again, and
 * delete removes the stored document.
 */
package de.norvovex.projectCreation;

import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.DocumentValidity;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.StringList;

import de.norvovex.project.ToDo;

import java.util.Iterator;

public class TodoLet extends BobLet {
	
	//------------------------------------------------------------------------
	protected boolean saved = false;
	protected boolean savePrepared = false;
	
	/**
	 * When true, prepareSave and save skip all document work but still set their flags, so callers
	 * see the to-do as handled.
	 */
	protected boolean isEmpty = false;
	
	//------------------------------------------------------------------------
	public TodoLet( ProjectCreator projectCreator,
					String name, String parent )
	{
		super( projectCreator, name, parent );
		projectCreator.disableActions();
		projectCreator.enableActions();
	}
	
	//------------------------------------------------------------------------
	@Override
	public void setParent( String parent ) {		
		// The old parent is detached before this.parent is overwritten; reversing the order would
		// lose the old label and leave the to-do registered twice.
		setParent( this.parent, true );
		setParent( parent, false );
		this.parent = parent;
	}
	
	//------------------------------------------------------------------------
	private void setParent( String parent, boolean remove ) {
		// A job with the label is preferred over a project; if neither exists, nothing is added or
		// removed.
		BobLet let = projectCreator.getJob( parent );
		if( let == null ) {
			let = projectCreator.getProject( parent );
		}
		if( let != null ) {
			if( let instanceof JobLet ) {
				if( remove ) {
					((JobLet)let).remove( this );
				} else {
					((JobLet)let).add( this );
				}
			} else if( let instanceof ProjectLet ) {
				if( remove ) {
					((ProjectLet)let).remove( this );
				} else {
					((ProjectLet)let).add( this );
				}
			}
		}
	}
	
	//------------------------------------------------------------------------
	public void move( int type, int amount ) {
		// A to-do with no Date is left unchanged; otherwise the shifted value is written back to
		// the document.
		DateTime start = document.dateTimeValue( "Date" );
		if( start != null ) {
			start.add( type, amount );
			document.setValue( "Date", start );
		}
	}

	//------------------------------------------------------------------------
	public void prepare() {
	}

	//------------------------------------------------------------------------
	public void validate( StringList message ) {
		document.validate();
		DocumentValidity documentValidity = document.getValidity();
		if( documentValidity == null ) return;
		String name = document.stringValue( "Name" );
		Iterator fields = documentValidity.invalidFields();
		if (fields != null) {
			while( fields.hasNext() ) {
				String fieldname = (String) fields.next();
				// Job is skipped because its value comes from the parent at save time.
				if( fieldname.equals("Job") ) {
					continue;
				}
				byte validityLevel =
																	documentValidity.getValidity( fieldname );
				// Errors force validity 2, and warnings raise it only from 0 to 1, so an earlier
				// error is kept.
				if ( validityLevel == 2 )
				{
					message.add( "Todo: "
					+ projectCreator.getApplication().getCaption( "Error", "Error" )
					+ ": " + projectCreator.getApplication().
                                  			getCaption( "Document", fieldname ) + " "
                    + projectCreator.getApplication().
                                      			getCaption( "ProjectCreator", "at todo" )
						+ " " + name );
					projectCreator.setValidity( (byte) 2 );
				}
				if ( validityLevel == 1 )
				{
					message.add( "Todo: "
					+ projectCreator.getApplication().getCaption( "Error", "Warning" ) + " "
					+ projectCreator.getApplication().getCaption(	"Document", fieldname ) + " "
					+ projectCreator.getApplication().getCaption(	"ProjectCreator", "at todo" )
						+ " " + name );
					if (		projectCreator._getValidity() == 0 )
					{
						projectCreator.setValidity( (byte) 1 );
					}
				}
			}
		}
	}

	//------------------------------------------------------------------------
	protected void prepareSave() throws Exception {
		if( savePrepared ) return;
		// If the parent is a project rather than a job, getJob returns null and no parent
		// preparation happens.
		JobLet jobUtil = projectCreator.getJob( parent );
		if( jobUtil != null ) {
			jobUtil.prepareSave();
		}
		// autonumbers
		if( !isEmpty ) {
			projectCreator.disableActions();
			projectCreator.autonumbers( document );
			// The first save stores the autonumbered document; save later stores it again once
			// access rights exist.
			document.save( true );
			projectCreator.enableActions();
		}
		savePrepared = true;
	}
	
	//------------------------------------------------------------------------
	@Override
	public void save() throws Exception {
		if( saved ) return;
		if( !savePrepared ) return;
		// Rights are created only after prepareSave has stored the document, and actions stay
		// disabled around both steps.
		if( !isEmpty ) {
			projectCreator.disableActions();
			// Access
			new ToDo( document ).createRights( true );
			document.save( true );
			projectCreator.enableActions();
		}
		saved = true;
	}

	//------------------------------------------------------------------------
	@Override
	public void delete() {
		projectCreator.disableActions();
		try {
			// Documents whose state is 0 are skipped; a failed delete is logged rather than
			// thrown, so actions are still enabled again.
			if( document.getState() != 0 )
				document.delete( false, true, null );
		}
		catch( Exception ex ) {
			projectCreator.getApplication().
		                						log( ex );
		}
		projectCreator.enableActions();
	}
	
	//------------------------------------------------------------------------
	@Override
	public String getDocumentType() {
		return ( "Todo" );
	}

	//------------------------------------------------------------------------
	public DocumentLink getDocumentLink() {
		// Builds a new link on each call from the current document.
		return( new DocumentLink(document) );
	}
}
