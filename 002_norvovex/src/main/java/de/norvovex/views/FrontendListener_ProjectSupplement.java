/*
 * Cancels a supplement document in two steps. cancelDocument checks that the view is saved, then
 * reads SupplementStatus and either shows an error dialog or asks a yes/no question that carries
 * the CancelDocument action event. cancelDocumentYes does the actual cancellation: it sets the
 * status to cancelled and books the paid-off and forfeit hours back for the employee.
 */
package de.norvovex.views;

import com.cyteto.v20.action.listener.DefaultViewActionListener;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.ViewDialog;
import com.cyteto.v20.util.DateTime;

import de.norvovex.pmkernel.util.SupplementUtils;

import java.awt.event.ActionEvent;

public class FrontendListener_ProjectSupplement extends DefaultViewActionListener {

	public void cancelDocument ( ActionEvent aActionEvent, View aSource ) throws Exception {

		// Returns without any dialog when checkSaved returns false.
		if ( !checkSaved( aSource ) ) {
			return;
		}

		Document iDoc = aSource.getDocument();
		Application iApp = iDoc.getApplication();

		// Documents without a SupplementStatus field get no dialog at all.
		if ( iDoc != null && iDoc.hasValue( "SupplementStatus" ) ) {

			// A null status counts as open, so it falls into the "only approved" branch below.
			String iSupplementStatus = "open";
			if ( !iDoc.getValue( "SupplementStatus" ).isNull() ) {
				iSupplementStatus = iDoc.stringValue( "SupplementStatus" );
			}

			if ( iSupplementStatus.equals( "cancelled" ) ) {

				aSource.showDialog( new ViewDialog(
					(byte) 2,
					aSource.getApplication().getCaption( "System", "Document has already been cancelled" ), null ) );

			} else

			if ( !iSupplementStatus.equals( "approved" ) ) {

				// Any status other than cancelled or approved, including the default open, ends
				// here.
				aSource.showDialog( new ViewDialog(
					(byte) 2,
					aSource.getApplication().getCaption( "System", "Only approved documents may be cancelled" ), null ) );

			} else {

				// cancel document

				aSource.showDialog( new ViewDialog(
					(byte) 4,
					iApp.getCaption( "Application", "Really cancel document" ),
					"actionEvent:CancelDocument",
					ViewDialog.yesNoOptions(),
					ViewDialog.yesNoCaptions( iApp ) ) );

			}

		}

	}

	public void cancelDocumentYes ( ActionEvent aActionEvent, View aSource ) throws Exception {

		Document iDoc = aSource.getDocument();
		Application iApp = iDoc.getApplication();

		try {

			iDoc.setValue( "SupplementStatus", "cancelled" );

			double iPaidOffTime = iDoc.doubleValue( "PaidOffTime" );
			double iForfeitTime = iDoc.doubleValue( "ForfeitHours" );

			DateTime iEnd = iDoc.dateValue( "End" );
			Document iEmployee = iDoc.followLink( "Employee", false );

			// do undo booking
			if ( iEnd != null && iEmployee != null ) {
				SupplementUtils.bookTimes( iApp, iEmployee, iDoc, iPaidOffTime, iForfeitTime, iEnd, true );

				// Save is only called inside this branch, so a document without End or Employee
				// gets the cancelled status in memory only.
				iDoc.save( true, false );
			}

		} catch ( Exception e ) {
			// Any failure, whether in bookTimes or in save, is only logged; no dialog is shown,
			// and the in-memory status stays cancelled.
			iApp.log( e );
		}

	}

}
