/*
 * Wraps one milestone document for the project creator and carries it through preparation,
 * validation, saving and deletion. The constructor stamps a definition date, prepare passes the
 * parent project's Description to the creator, and validate turns invalid fields into messages
 * while raising the creator's validity level. prepareSave must run before save: it prepares the
 * parent project, links and numbers the milestone, saves it and adds it to the project's
 * Milestones. save then saves the parent, creates rights and saves again. The flags make each step
 * run only once, and an empty parent project skips the storing.
 */
package de.norvovex.projectCreation;

import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.DocumentValidity;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.StringList;

import de.norvovex.project.Milestone;

import java.util.Iterator;

/**
 * Wraps milestone documents for the ProjectCreator.
 *
 */
public class MilestoneLet extends BobLet {

	/**
	 * Set at the end of save, so later calls return at once.
	 */
	protected boolean saved = false;
	/**
	 * Set at the end of prepareSave; save does nothing while this is false.
	 */
	protected boolean savePrepared = false;
	/**
	 * Copied from the parent ProjectLet in prepareSave; when true, neither prepareSave nor save
	 * stores the document.
	 */
	protected boolean isEmpty = false;

	public MilestoneLet( ProjectCreator projectCreator, String name, String parent ) {
        super( projectCreator, name, parent );
		// Actions are switched off while DefinitionDate is set to a fresh DateTime, then switched
		// back on.
		projectCreator.disableActions();
		document.setValue( "DefinitionDate", new DateTime() );
		projectCreator.enableActions();
    }

	/**
	 * Move the milestone forward or backward in time.
	 */
	public void move( int type, int amount ) {
		// Only Date is shifted; a milestone without a Date is left unchanged.
		DateTime start = document.dateTimeValue( "Date" );
		if ( start != null ) {
			start.add( type, amount );
			document.setValue( "Date", start );
		}
	}

	/**
	 * Prepare milestone for saving.
	 * - Set the description as defined by the parent project.
	 */
	public void prepare() {
		ProjectLet parentP = projectCreator.getProject( parent );
		// The parent runs prepareDown before its document is read for the Description.
		parentP.prepareDown();
		Document parentProject = parentP.getDocument();

		projectCreator.setValue( document, "Description", false, parentProject, "Description" );
	}

	/**
	 * Validate document information, log errors and modify errorLevel of ProjectCreator.
	 */
	public void validate( StringList message ) {
		document.validate();
		DocumentValidity documentValidity = document.getValidity();
		if ( documentValidity == null )
			return;
		String name = document.stringValue( "Description" );
		Iterator fields = documentValidity.invalidFields();
		if ( fields != null ) {
			while ( fields.hasNext() ) {
				String fieldname = ( String ) fields.next();
				// Ignore these fields - they are completed later in prepareSave():
				if ( fieldname.equals( "Project" ) )
					continue;
				// Level 2 is reported as an error and forces the creator's validity to 2; level 1
				// is a warning that raises it from 0 to 1 only, so an earlier error is never
				// lowered.
				byte validityLevel = documentValidity.getValidity( fieldname );
				if ( validityLevel == 2 ) {
					message.add( "Milestone" + ": " + projectCreator.getApplication().getCaption( "Error", "Error" ) + ": " + projectCreator.getApplication().getCaption( "Document", fieldname )
						+ " " + projectCreator.getApplication().getCaption( "ProjectCreator", "at milestone" ) + " " + name );
					projectCreator.setValidity( ( byte ) 2 );
				}
				if ( validityLevel == 1 ) {
					message.add( "Milestone" + ": " + projectCreator.getApplication().getCaption( "Error", "Warning" ) + " " + projectCreator.getApplication().getCaption( "Document", fieldname )
						+ " " + projectCreator.getApplication().getCaption( "ProjectCreator", "at milestone" ) + " " + name );
					if ( projectCreator._getValidity() == 0 )
						projectCreator.setValidity( ( byte ) 1 );
				}
			}
		}
	}

	protected void prepareSave() throws Exception {
		if ( savePrepared )
			return;
		ProjectLet projectUtil = getParentObject();
		// The parent document must exist before this milestone can link to it.
		projectUtil.prepareSave(); // Generate Project document
		projectUtil.checkEmpty();
		this.isEmpty = projectUtil.isEmpty;
		if ( !this.isEmpty ) {
			projectCreator.disableActions(); // Disable Actions until rights have been created
			Document project = projectUtil.getDocument();
			// Number is read before Project is set and, with imported numbers on, written back
			// afterwards.
			String milestoneNumber = document.stringValue( "Number" );
			document.setValue( "Project", new DocumentLink( project ) );
			if ( projectCreator.getImportNumbers() )
				document.setValue( "Number", milestoneNumber );
			projectCreator.autonumbers( document ); // Assign Autonumbers
			document.save( true );
			try {
				// Errors from adding the link are ignored, so the milestone stays saved.
				project.collectionValue( "Milestones" ).add( new Value( new DocumentLink( document ) ) );
			}
			catch ( Exception ex ) {}
			projectCreator.enableActions();
		}
		savePrepared = true;
	}

	public void save() throws Exception {
		if ( saved )
			return;
		if ( !savePrepared )
			return;
		if ( !isEmpty ) {
			// The parent is saved first so its real link and number exist before rights are
			// created.
			getParentObject().save();
			projectCreator.disableActions(); // Disable Actions until rights have been created
			new Milestone( document ).createRights( true );
			document.save( true );
			projectCreator.enableActions();
		}
		saved = true;
	}

	/**
	 * Delete this milestone.
	 */
	public void delete() {
		projectCreator.disableActions();
		try {
			// Documents in state 0 are not deleted, and any error is logged; actions are switched
			// on again either way.
			if ( document.getState() != 0 )
				document.delete( false, true, null );
		}
		catch ( Exception ex ) {
			projectCreator.getApplication().log( ex );
		}
		projectCreator.enableActions();
	}

	public String getDocumentType() {
		return "Milestone";
	}

	public DocumentLink getDocumentLink() {
		return new DocumentLink( document );
	}
}
