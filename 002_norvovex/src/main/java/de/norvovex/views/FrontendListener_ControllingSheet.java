/*
 * Handles the actions of a controlling sheet. These cover voting results, rejection handling,
 * closing, and creating or handing over the related project. Most handlers change status fields on
 * the open sheet and save it. The work on workflows, vote lines, handover and mail goes to
 * ControllingSheetUtils. The status codes move in pairs, E1 to E2 to Z1 and L3 to L4 to Z2, across
 * acknowledgeRejection and endRejection.
 */
package de.norvovex.views;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.locale.Phrase;
import com.cyteto.v20.util.DateTime;

import de.norvovex.pmkernel.util.ControllingSheetUtils;

import java.awt.event.ActionEvent;

public class FrontendListener_ControllingSheet
		extends AbstractFrontendListener{

	/**
	 * Deletes the sheet through ControllingSheetUtils and then closes the view, since the document
	 * behind it is gone.
	 */
	public void deleteWorkflow(ActionEvent actionEvent, View view)
			throws Exception {
		Document controllingSheetDoc = view.getDocument();
		ControllingSheetUtils.deleteControllingSheet( controllingSheetDoc );
		view.close();
	}

	/**
	 * Removes the workflow and then marks both the commercial and technical sides finished. Status
	 * becomes "D" and the management side becomes "Waiting" for its decision.
	 */
	public void finishVoting(ActionEvent actionEvent, View view)
			throws Exception {
		Document controllingSheetDoc = view.getDocument();

		ControllingSheetUtils.deleteWorkflow( controllingSheetDoc );
		controllingSheetDoc.setValue( "Status", "D" );
		controllingSheetDoc.setValue("CommercialState", "Finished");
		controllingSheetDoc.setValue("TechnicalState", "Finished");
		controllingSheetDoc.setValue("ManagementState", "Waiting");

		controllingSheetDoc.save( true, false );

	}

	public void createCommercialLine( ActionEvent actionEvent, View view )
			throws Exception {
		// Each create-line handler first requires a saved sheet, because the new line refers to
		// it.
		if( !checkSaved( view ) ) return;
		Application application = view.getApplication();
		Document controllingSheetDoc = view.getDocument();
		// Passing null as the second argument leaves that parameter unset. The created line is
		// only shown, not saved, here.
		Document commercialLineDoc =
				ControllingSheetUtils.createVoteResultCommercial( controllingSheetDoc, null );
		application.show( commercialLineDoc );
	}

	public void createTechnicalLine( ActionEvent actionEvent, View view )
			throws Exception {
		if( !checkSaved( view ) ) return;
		Application application = view.getApplication();
		Document controllingSheetDoc = view.getDocument();
		Document technicalLineDoc =
				ControllingSheetUtils.createVoteResultTechnical( controllingSheetDoc, null );
		application.show( technicalLineDoc );
	}

	public void createConfirmationLine( ActionEvent actionEvent, View view )
			throws Exception {
		if( !checkSaved( view ) ) return;
		Application application = view.getApplication();
		Document controllingSheetDoc = view.getDocument();

		Document confirmationHeaderDoc =
				controllingSheetDoc.followLink( "ConfirmationHeader" );

		// A confirmation line needs a confirmation header. Without one, the user gets a "must not
		// be empty" error and no line is created.
		if( confirmationHeaderDoc == null ) {
			view.showError( Phrase.mustNotBeEmpty( Loc.name( "ConfirmationHeader")
					.toString( application ) ).toString( application ) );
		}
		else {
			Document confirmationLineDoc =
					controllingSheetDoc.createNew( "ConfirmationLines" );
			confirmationLineDoc.setValue( "Confirmation", new Value( confirmationHeaderDoc ) );
			// setUntouched is called after prefilling "Confirmation", so the prefilled value alone
			// does not count as a user edit.
			confirmationLineDoc.setUntouched();
			application.show( confirmationLineDoc );
		}
	}

	/**
	 * Moves E1 to E2 and L3 to L4. Any other status stays as it is, but the sheet is still saved.
	 */
	public void acknowledgeRejection( ActionEvent actionEvent, View view)
			throws Exception {
		Document controllingSheet = view.getDocument();
		String status = controllingSheet.stringValue("Status");
		if (status.equals("E1")) {
			controllingSheet.setValue("Status", "E2");
		}else if(status.equals("L3")){
			controllingSheet.setValue("Status", "L4");
		}
		controllingSheet.save(true,false);
	}


	/**
	 * Closes a rejected sheet: E2 becomes Z1 and L4 becomes Z2. Any status still gets the close
	 * time, the final state "NO OFFER" and the management state "Finished".
	 */
	public void endRejection( ActionEvent actionEvent, View view )
			throws Exception {
		Document controllingSheet = view.getDocument();
		Application application = controllingSheet.getApplication();
		String status = controllingSheet.stringValue("Status");
		if (status.equals("E2")) {
			controllingSheet.setValue("Status", "Z1");
		} else if (status.equals("L4")) {
			controllingSheet.setValue("Status", "Z2");
		}
		// The close time comes from the application's local clock, not from the server's raw
		// system time.
		DateTime now = new DateTime( application.getLocalTime().now() );
		controllingSheet.setValue("ClosedAt", now);
		controllingSheet.setValue("FinalState", "NO OFFER");
		controllingSheet.setValue("ManagementState", "Finished");
		controllingSheet.save(true,false);
	}

	public void projectHandover( ActionEvent actionEvent, View view )
			throws Exception {
		Application application = view.getApplication();
		Document controllingSheet = view.getDocument();
		// The second argument of followLink is false here. If no project is linked, an info
		// message asks for one instead of starting the handover.
		Document project = controllingSheet.followLink("Project", false);
		if (project != null) {
			ControllingSheetUtils.startProjectHandover( project, controllingSheet );
		} else {
			view.showInfo( Phrase.mustNotBeEmpty( Loc.name( "Project" )
					.toString( application ) ).toString( application ) );

		}
	}


	/**
	 * Runs only when the linked sales pipeline has a "Project" field. If that field already points
	 * to a project, the project becomes "Advance". Otherwise a new "Passive" project is built from
	 * the pipeline and linked into the sheet. In both cases the "Project_Created" mail is sent.
	 */
	public void createProject( ActionEvent actionEvent, View view )
			throws Exception {
		Document controllingSheet = view.getDocument();
		Application application = controllingSheet.getApplication();
		Document salesPipeline =
				controllingSheet.followLink( "SalesPipeline" );
		if( salesPipeline.hasValue( "Project" ) ) {

			Document project = null;

			if( !salesPipeline.getValue( "Project" ).isNull() ) {
				project = salesPipeline.followLink( "Project", false );
				project.setValue( "Active", "Advance" );
				project.save( true, false );
			}
			else {
				project =
					ControllingSheetUtils.createProjectFromSalesPipeline(
						salesPipeline );
				project.setValue( "Active", "Passive" );
				// The new project is saved before anything links to it, so the links stored next
				// point to a persisted document.
				project.save( true );
				if( project.hasValue( "SalesPipeline" ) ) {
					// The pipeline gets a link back to the project only when the
					// "SetProjectInSalesPipelineByCreation" property of the project's
					// "SalesPipeline" field is true. A missing property falls back to "0", which
					// is false.
					if(
						!project.getProperty(
								"SalesPipeline",
								"SetProjectInSalesPipelineByCreation",
								new Value( "0" ) )
							.booleanValue() ) {
						//nothing to do
					}
					else {
						salesPipeline.setValue( "Project", new Value( project ) );
						salesPipeline.save( true, false );
					}
				}
				controllingSheet.setValue( "Project", new Value( project ) );
				controllingSheet.save( true, false );
				application.show( project );
			}
			//send mail
			ControllingSheetUtils.createAndSendMail( controllingSheet, "Project_Created" );
		}
	}

	/**
	 * These view hooks are left empty, so the view's default behaviour stays as it is.
	 */
	@Override
	public void afterViewCreation( ActionEvent actionEvent, View view ) {
	}

	public void afterTabChange( ActionEvent actionEvent, View view ) {
	}

	public void afterToolbarAction( ActionEvent actionEvent, View view ) {

	}
}
