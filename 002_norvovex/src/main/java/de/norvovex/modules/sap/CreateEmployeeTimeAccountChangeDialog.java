/*
 * Opens an input dialog that moves an amount of time for one employee from one job or absence
 * account to another, by creating a pair of time account change documents. perform builds a
 * Document of input fields with their properties and passes it to a SimpleInputDialog, whose
 * listener reacts to field confirmations by their action command. Confirming a job clears the
 * absence on the same side, and confirming an absence clears the job; each of these recomputes
 * whether the day amount field is enabled. Any other command counts as submit: the input is
 * validated, a negative change is booked for the From side and a positive one for the To side, the
 * two are linked when both exist, and the form is reset.
 */
package de.norvovex.modules.sap;

import com.cyteto.v20.J;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.application.ExtendedActionListener;
import com.cyteto.v20.application.GeneralAction;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.DuplicateValueException;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.gui.SimpleInputDialog;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.locale.LocalizeableChain;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.locale.Phrase;
import com.cyteto.v20.locale.SimpleLocalizeableChain;
import com.cyteto.v20.util.DateTime;

import de.norvovex.pmkernel.WorkingTimeType;
import de.norvovex.project.Employee;

import java.awt.event.ActionEvent;

public class CreateEmployeeTimeAccountChangeDialog extends GeneralAction {

	/** Category to get the translations from */
	private static String dialogCaptionsCategory =
		"CreateEmployeeTimeAccountChangeDialog";

	public void perform( Object source ) {

		// Each call builds a new input document, so no input state is shared between openings of
		// the dialog.
		Document data = new Document( application );
		DateTime date = new DateTime();

		// Add the input elements and their initial values
		try {
			// Book date
			data.addValue( "BookingDate", new Value( date, Value.TYPE_DATE ), false );
			// Confirming the date fires its own event, which the listener handles without
			// submitting.
			data.setProperty( "BookingDate", "OnConfirm",
				new Value( "actionEvent:ConfirmBookingDate" ) );
			// Names the two job fields tied to the booking date; the ConfirmBookingDate branch in
			// the listener does nothing itself and relies on this property.
			data.setProperty( "BookingDate", "InitializeOnChange", new Value( "FromJob,ToJob" ) );
			// Amount
			data.addValue( "Amount", new Value( Value.TYPE_DOUBLE ) );
			data.setProperty( "Amount", "SubType", "DURATION" );
			data.setProperty( "Amount", "Null", "0" );
			data.setProperty( "Amount", "Caption", "AmountTime" );
			// Amount time in pt
			data.addValue( "AmountTimeDays", new Value( Value.TYPE_DOUBLE ) );
			// Starts disabled; only updateAmountPtField enables it, when a From or To absence
			// counts as a day account.
			data.setProperty( "AmountTimeDays", "Enabled", "0" );
			// Employee
			data.addValue( "Employee", new Value( Value.TYPE_DOCUMENT_LINK ) );
			data.setProperty( "Employee", "AllowedDocumentType", "Employee" );
			data.setProperty( "Employee", "Query", "Employees" );
			// Changing the employee fires ConfirmEmployee, which clears both job selections but
			// keeps the absences.
			data.setProperty( "Employee", "OnConfirm", new Value( "actionEvent:ConfirmEmployee" ) );
			data.setProperty( "Employee", "Null", "0" );

			data.addValue( "FromJob", new Value( Value.TYPE_DOCUMENT_LINK ) );
			// Both job fields draw their choices from the same collection, so From and To offer
			// the same jobs.
			data.setProperty( "FromJob", "Collection", "bshclass:Collection_ski_JobsForBookingDate.java" );
			data.setProperty( "FromJob", "OnConfirm", new Value( "actionEvent:ConfirmFromJob" ) );
			// Each side takes either a job or an absence from the Presence collection, and the
			// listener clears the other one whenever one of them is confirmed.
			data.addValue( "FromAbsence", new Value( Value.TYPE_STRING ), false );
			data.setProperty( "FromAbsence", "Collection", "Presence" );
			data.setProperty( "FromAbsence", "CaptionsCategory", "Value.Presence" );
			data.setProperty( "FromAbsence", "OnConfirm", new Value( "actionEvent:ConfirmFromAbsence" ) );

			data.addValue( "ToJob", new Value( Value.TYPE_DOCUMENT_LINK ) );
			data.setProperty( "ToJob", "Collection", "bshclass:Collection_ski_JobsForBookingDate.java" );
			data.setProperty( "ToJob", "OnConfirm", new Value( "actionEvent:ConfirmToJob" ) );
			data.addValue( "ToAbsence", new Value( Value.TYPE_STRING ), false );
			data.setProperty( "ToAbsence", "Collection", "Presence" );
			data.setProperty( "ToAbsence", "CaptionsCategory", "Value.Presence" );
			data.setProperty( "ToAbsence", "OnConfirm", new Value( "actionEvent:ConfirmToAbsence" ) );

			// Note
			data.addValue( "Note", new Value( Value.TYPE_STRING ), false );
			data.setProperty( "Note", "Size", "255" );
		} catch ( DuplicateValueException dve ) {}

		String header = application.getCaption( CreateEmployeeTimeAccountChangeDialog.dialogCaptionsCategory,
			"Time account change dialog" );
		SimpleInputDialog dialog = new SimpleInputDialog( "<STRONG>" + header + "</STRONG><BR><BR>", data, new ExtendedActionListener() {

			@Override
			public void actionPerformed( ActionEvent e )
				throws Exception {
				View view = ( View )e.getSource();
				// The view's document is the one the user edits, and it shadows the local data of
				// perform.
				Document data = view.getDocument();
				if( e.getActionCommand().equals( "ConfirmEmployee" ) ) {
					if( ! J.isNull( data.getValue( "FromJob" ) ) ){
						data.setValue( "FromJob", new Value( Value.TYPE_DOCUMENT_LINK ) );
					}
					if( ! J.isNull( data.getValue( "ToJob" ) ) ){
						data.setValue( "ToJob", new Value( Value.TYPE_DOCUMENT_LINK ) );
					}
					view.redisplay();
				}

				// User has choosen the job from which the time is to be booked
				else if( e.getActionCommand().equals( "ConfirmFromJob" ) ) {
					// Clearing the absence on this side keeps one source per side;
					// createTimeAccountChange would otherwise write only the job and drop the
					// absence.
					data.setValue( "FromAbsence", new Value( Value.TYPE_STRING ) );
					updateAmountPtField( data );
				}
				// User has choosen the job to which the time is to be booked
				else if( e.getActionCommand().equals( "ConfirmToJob" ) ) {
					data.setValue( "ToAbsence", new Value( Value.TYPE_STRING ) );
					updateAmountPtField( data );
				}
				else if( e.getActionCommand().equals( "ConfirmFromAbsence" ) ) {
					// Mirror of ConfirmFromJob: an absence replaces the job on the same side.
					data.setValue( "FromJob", new Value( Value.TYPE_DOCUMENT_LINK ) );
					updateAmountPtField( data );
				}
				else if( e.getActionCommand().equals( "ConfirmToAbsence" ) ) {
					data.setValue( "ToJob", new Value( Value.TYPE_DOCUMENT_LINK ) );
					updateAmountPtField( data );
				}
				// The booking date was confirmed; the job fields are reinitialised by the dialog
				else if( e.getActionCommand().equals( "ConfirmBookingDate" ) ) {
				}
				// The user wants to cancel the dialog
				else if( e.getActionCommand().equals( "Cancel" ) ) {
					view.close();
				}
				// The user has confirmed the dialog
				else {
					// Every command not matched above, including the dialog's submit, runs
					// validation; an empty message chain means the input may be booked.
					LocalizeableChain message = validateInputData( data );
					if( message.isEmpty() ) {
						// Validation has already rejected an empty Employee, so the link can be
						// loaded here.
						Employee employeeUtil = new Employee( application.load( data.documentLinkValue( "Employee" ) ) );
						// Each call returns null when its side has neither a job nor an absence,
						// so with only one side filled a single unlinked change is saved.
						Document fromDocument = createTimeAccountChange( data, employeeUtil, "From" );
						Document toDocument = createTimeAccountChange( data, employeeUtil, "To" );
						if( fromDocument != null && toDocument != null ) {
							// Both documents were already saved in createTimeAccountChange; each
							// link needs the other document, so the links are set afterwards and
							// both are saved again.
							fromDocument.setValue( "LinkedDocument", new DocumentLink( toDocument ) );
							toDocument.setValue( "LinkedDocument", new DocumentLink( fromDocument ) );
							fromDocument.save( true );
							toDocument.save( true );
						}

						// set new values to clear the input dialog
						data.setValue( "Amount", new Value( Value.TYPE_DOUBLE ) );
						data.setValue( "AmountTimeDays", new Value( Value.TYPE_DOUBLE ) );
						// Disabled again because both absences are cleared below, and neither side
						// is then a day account.
						data.setProperty( "AmountTimeDays", "Enabled", "0" );

						data.setValue( "Employee", new Value( Value.TYPE_DOCUMENT_LINK ) );
						data.setValue( "FromJob", new Value( Value.TYPE_DOCUMENT_LINK ) );
						data.setValue( "ToJob", new Value( Value.TYPE_DOCUMENT_LINK ) );
						data.setValue( "FromAbsence", new Value( Value.TYPE_STRING ) );
						data.setValue( "ToAbsence", new Value( Value.TYPE_STRING ) );
						data.setValue( "Note", new Value( Value.TYPE_STRING ) );

						// inform the user about successfully creating the time account change
						view.showInfo( new LocalizedString( dialogCaptionsCategory,
							"Employee time account change(s) created" ) );

					} else {
						// Nothing is created on error, and the input stays as entered.
						view.showError( message );
					}
				}
			}

			// Collects every failed rule into one chain, each message prefixed by a newline,
			// instead of stopping at the first. Example: Employee set, ToAbsence HOLIDAY, Amount 8
			// and AmountTimeDays empty yields only the day amount message.
			private LocalizeableChain validateInputData( Document data ) {
				LocalizeableChain message = SimpleLocalizeableChain.empty();
				if( J.isNull( data.getValue( "BookingDate" ) ) ) {
					message.append( "\n", Phrase.mustNotBeEmpty( Loc.name( "BookingDate" ) ) );
				}
				if( J.isNull( data.getValue( "Employee" ) ) ) {
					message.append( "\n", Phrase.mustNotBeEmpty( Loc.name( "Employee" ) ) );
				}
				// One of the four source or target fields is enough; both sides are not required.
				if( J.isNull( data.getValue( "FromJob" ) ) &&
					J.isNull( data.getValue( "FromAbsence" ) ) &&
					J.isNull( data.getValue( "ToJob" ) ) &&
					J.isNull( data.getValue( "ToAbsence" ) ) ) {
					message.append( "\n", Loc.local( dialogCaptionsCategory,
						"At least one source or destination must be selected" ) );
				}

				Value fromAbsence = data.getValue( "FromAbsence" );
				Value toAbsence = data.getValue( "ToAbsence" );
				boolean amountPtNeededFrom = isDayAccount( fromAbsence );
				boolean amountPtNeededTo = isDayAccount( toAbsence );

				// if a job is choosen or either of the fields job or absence is used the field amount has to be filled
				if( ! J.isNull( data.getValue( "FromJob" ) ) ||
					! J.isNull( data.getValue( "ToJob" ) ) ||
					! J.isNull( fromAbsence ) ||
					! J.isNull( toAbsence ) ) {
					if( J.isNull( data.getValue( "Amount" ) ) || data.doubleValue( "Amount" ) == 0.0 ) {
						message.append( "\n", Loc
							.local( dialogCaptionsCategory, "Amount should not be empty or 0" ) );
					}
				}

				// if a day based absence is choosen as source or destination
				// the field amount days has to be filled
				if( amountPtNeededFrom || amountPtNeededTo ){
					// The day amount is checked only when a day account is chosen; otherwise
					// AmountTimeDays is ignored.
					if( J.isNull( data.getValue( "AmountTimeDays" ) ) || data.doubleValue( "AmountTimeDays" ) == 0.0 ) {
						message.append( "\n", Loc
							.local( dialogCaptionsCategory, "Amount days should not be empty or 0" ) );
					}
				}

				return message;
			}

			// Builds and saves the change for one side, with prefix From or To choosing the
			// fields, and returns null without side effects when that side is empty. Example:
			// Amount 8, AmountTimeDays 1, FromJob set and ToAbsence HOLIDAY give From an amount of
			// -8, an export amount of -8, type Flexible Time and the job; To gets an amount of 1,
			// an export amount of 8, type Vacation and the presence.
			private Document createTimeAccountChange( Document data, Employee employeeUtil, String prefix )
				throws DatastoreException, ApplicationException {

				Document tacDocument = null;
				Value jobValue = data.getValue( prefix + "Job" );
				Value absenceValue = data.getValue( prefix + "Absence" );
				if( ! J.isNull( jobValue ) || ! J.isNull( absenceValue ) ) {
					DateTime date = data.dateTimeValue( "BookingDate" );
					Value note = data.getValue( "Note" );
					boolean isDayAccount = isDayAccount( absenceValue );
					double amount = 0.0;
					// AmountToExport always comes from the time amount, even when the booked
					// amount is taken from the day field; validation ensures Amount is set
					// whenever a side is filled.
					double amountToExport = data.getValue( "Amount" ).doubleValue();
					if ( isDayAccount ){
						amount = data.getValue( "AmountTimeDays" ).doubleValue();
					} else {
						amount = data.getValue( "Amount" ).doubleValue();
					}

					// The From side is debited, so both values change sign.
					if( prefix.equals( "From" ) ) {
						amount *= -1;
						amountToExport *= -1;
					}
					String taType = getTimeAccountChangeType( absenceValue );
					// The description is the localised CorrectionBooking caption followed by the
					// booking date, and a missing note becomes an empty string.
					tacDocument = employeeUtil.createTimeAccountChange(
						date,
						amount,
						taType,
						application.getCaption( dialogCaptionsCategory, "CorrectionBooking" ) + " " + date
							.getDateString(), J.isNull( note ) ? "" : note.stringValue(),
						false );

					// A job takes precedence, and Presence is written only when no job is set.
					if( ! J.isNull( jobValue ) ) {
						tacDocument.setValue( "Job", jobValue );
					} else {
						tacDocument.setValue( "Presence", absenceValue );
					}

					tacDocument.setValue( "AmountToExport", new Value( amountToExport ) );

					// Save the document ( after all values are set )
					employeeUtil.saveTimeAccountChange( tacDocument, true );
				}

				return tacDocument;
			}

			// Maps the absence to a time account type; a null absence, as on a job-only side, or
			// any code not listed falls back to Flexible Time.
			private String getTimeAccountChangeType( Value absenceValue ) {
				String taType = "Flexible Time"; // default value
				if( ! J.isNull( absenceValue ) ) {
					String absence = absenceValue.stringValue();
					if( absence.equals( WorkingTimeType.HOLIDAY.toString() ) ) {
						taType = "Vacation";
					} else if( absence.equals( "I32" ) ) {
						taType = "PaidOffVacation";
					} else if( absence.equals( "I33" ) ) {
						taType = "PayedOffTime";
					}
				}
				return taType;
			}


			// Enables the day amount field when either absence is a day account; otherwise it
			// clears the field's value as well as disabling it.
			private void updateAmountPtField( Document data ) {
				boolean enabled = false;

				enabled = isDayAccount( data.getValue( "FromAbsence" ) );
				if ( ! enabled ){
					enabled = isDayAccount( data.getValue( "ToAbsence" ) );
				}

				if( enabled ){
					data.setProperty( "AmountTimeDays", "Enabled", "1" );
				} else {
					data.setValue( "AmountTimeDays", new Value( Value.TYPE_DOUBLE ) );
					data.setProperty( "AmountTimeDays", "Enabled", "0" );
				}
			}

			// Day accounts are HOLIDAY and the code I32; I33 gets its own type in
			// getTimeAccountChangeType but is booked from the time amount.
			private boolean isDayAccount( Value absence ) {

				boolean res = false;
				if( ! J.isNull( absence ) ) {
					String account = absence.stringValue();
					if( account.equals( WorkingTimeType.HOLIDAY.toString() ) ||
						account.equals( "I32" ) ) {
						res = true;
					}
				}
				return res;
			}
		} );

		application.show( dialog );
	}
}
