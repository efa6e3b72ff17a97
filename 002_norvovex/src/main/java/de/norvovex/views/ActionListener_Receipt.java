/*
 * Reacts to view commands on a receipt document by branching on the action command string. It
 * books and cancels the receipt, exports it through DatevExport, and moves its Status between
 * NOT_INCLUDED, INCLUDED and CANCELLED. It also deletes the receipt after a confirmation dialog,
 * toggles flags, and reacts to confirmed currency, VAT, project and cost group fields. The
 * booking, export, deletion, printing and flag-toggling actions first check the receipt's state
 * and show a save prompt when it does not fit. Changes are written with receipt.save, sometimes
 * followed by rightsChanged or the redisplay helper so open views show the new values. editVAT
 * opens a separate input dialog whose local listener writes the chosen VAT back and recalculates
 * the amounts.
 */
package de.norvovex.views;

import com.cyteto.v20.BSM;
import com.cyteto.v20.J;
import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.action.SimpleCallback;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.application.ExtendedActionListener;
import com.cyteto.v20.application.NoExchangeRateException;
import com.cyteto.v20.archive.ArchiveManagerContainer;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.DuplicateValueException;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.gui.SimpleInputDialog;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.ViewDialog;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.locale.Phrase;
import com.cyteto.v20.util.BaseException;

import de.norvovex.modules.agenda.ReceiptUtil;
import de.norvovex.modules.datev.DatevException;
import de.norvovex.modules.datev.DatevExport;
import de.norvovex.modules.datev.DatevUtils;
import de.norvovex.modules.multiCurrency.MultiCurrency;
import de.norvovex.pmkernel.ExportedDocumentStatus;
import de.norvovex.pmkernel.util.CurrencyUtils;
import de.norvovex.pmkernel.util.ReceiptUtils;
import de.norvovex.pmkernel2.constants.TravelStatus;
import de.norvovex.project.Receipt;
import de.norvovex.projectile.Projectile;
import de.norvovex.views.travel.Print_ReceiptCost_Enoplan;

import java.awt.event.ActionEvent;

/**
 * Handles the view actions of receipt documents.
 */
public class ActionListener_Receipt implements ExtendedActionListener {

    /**
     * Refreshes every open view of the document by closing and reopening it: the unsaved-data
     * warning is turned off, the view is closed and redisplayed, and the document is shown again.
     * Because the warning is suppressed, callers save first, as ResetCheckStatus does.
     */
    private static void redisplay(Application app, Document document) throws ApplicationException {

        for (View view : app.getViewManager().getViewsForDocument(document.createDocumentLink())) {

            // Must come before close, otherwise closing a view with pending edits could stop on
            // the unsaved-data prompt.
            view.setWarnUnsavedData(false);

            app.close(view);

            view.redisplay();

            app.show(document);
        }
    }

    /**
     * Trigger actions.
     *
     * @param e Contains variable information for an action. In most cases this
     *          will be the source of the event and the command that was invoked.
     */
    @Override
    public void actionPerformed(ActionEvent e) throws Exception {

        // The event source must be the View that fired the command; any other source fails this
        // cast with a ClassCastException.
        View view = (View) e.getSource();

        Application application = view.getApplication();

        final Document receipt = view.getDocument();

        if (receipt.hasValue("Status")) {

            // Get the value of the field
            String status = "";
            status = receipt.stringValue("Status");

            // Null is default and default is NOT_INCLUDED
            if (status == null)
                status = ExportedDocumentStatus.NOT_INCLUDED.toString();

        }

        // Commands are matched by exact, case-sensitive comparison; an unknown command passes
        // every branch and only the two independent checks after the chain are tried.
        if (e.getActionCommand().equals("BookReceipt")) {

            // Only state 1 is accepted here; every other state gets the save prompt and nothing is
            // booked.
            if (receipt.getState() != 1) {

                view.showDialog(new ViewDialog((byte) 2, application.getCaption("System", "Please save the Document before performing Actions with it"), null));

                return;

            } else {

                if (!receipt.hasValue("Booked")) {

                    view.showDialog(new ViewDialog((byte) 2, application.getCaption("System", "The document does not contain flag to display whether or not it has already been booked"), null));

                    return;

                } else {

                    // A null Booked value counts as not booked, so booking proceeds; only an
                    // explicit true blocks a second booking.
                    if ((receipt.getValue("Booked").isNull() == false) && (receipt.booleanValue("Booked") == true)) {

                        view.showDialog(new ViewDialog((byte) 2, application.getCaption("System", "The receipt has already been booked"), null));

                        return;

                    } else {

                        // Passing true books the receipt; the CancelReceipt branch calls the same
                        // method with false.
                        ReceiptUtil.bookReceipt(receipt, true);
                    }
                }
            }
        } else if (e.getActionCommand().equals("CancelReceipt")) {

            if (receipt.getState() != 1) {

                view.showDialog(new ViewDialog((byte) 2, application.getCaption("System", "The document has to be saved before this Action may be performed"), null));

                return;

            } else {

                if (!receipt.hasValue("Booked")) {

                    view.showDialog(new ViewDialog((byte) 2, application.getCaption("System", "The document does not contain flag to display whether or not it has already been booked"), null));

                    return;

                } else {

                    // Mirror of the booking check: an explicit false means already cancelled,
                    // while a null Booked value still allows cancelling.
                    if ((receipt.getValue("Booked").isNull() == false) && (receipt.booleanValue("Booked") == false)) {

                        view.showDialog(new ViewDialog((byte) 2, application.getCaption("System", "The receipt has already been cancelled"), null));

                        return;

                    } else {

                        // Book receipt - No
                        ReceiptUtil.bookReceipt(receipt, false);
                    }
                }
            }
        } else if (e.getActionCommand().equals("BookToDatev")) {

            // Each Datev branch does nothing at all, with no message, when DatevUtils.useDatev
            // returns false.
            Projectile projectile = application.getComponentOfType(Projectile.class);

            if (DatevUtils.useDatev(projectile)) {

                // Unlike the booking branches, only state 0 is rejected here; any other state
                // continues.
                if (receipt.getState() == 0) {

                    view.showDialog(new ViewDialog((byte) 1, application.getCaption("System", "Please save the Document before performing Actions with it"), null));

                    return;

                } else {

                    // Receipts without a Status field are left untouched by this action, with no
                    // message.
                    if (receipt.hasValue("Status")) {

                        Document datevConfig = projectile.getCustomization("Datev");

                        // Defaults to false when there is no Datev customization or it lacks the
                        // flag; when true, the CounterAccount requirement below is skipped.
                        boolean useEmployeeAsCreditor = false;
                        if (datevConfig != null && datevConfig.hasValue("UseEmployeeAsCreditor")) {
                            useEmployeeAsCreditor = datevConfig.booleanValue("UseEmployeeAsCreditor");
                        }

                        // Get the value of the field
                        String status = "";

                        // A null Status is treated as NOT_INCLUDED, which is the only status from
                        // which exporting is allowed.
                        if (!receipt.getValue("Status").isNull())
                            status = receipt.stringValue("Status");
                        else
                            status = ExportedDocumentStatus.NOT_INCLUDED.toString();

                        if (!status.equals(ExportedDocumentStatus.NOT_INCLUDED.toString())) {

                            String message = application.getCaption("Warning", "Included or cancelled documents may not be modified");

                            view.showDialog(new ViewDialog((byte) 1, message, null));

                        } else {

                            // A missing total and a zero total both stop the export; for example
                            // AmountTotal 0.0 shows the error and returns before anything is
                            // written.
                            if (receipt.getValue("AmountTotal").isNull() == true || receipt.doubleValue("AmountTotal") == 0) {

                                view.showDialog(new ViewDialog((byte) 2, application.getCaption("Error", "Export of receipts without any amount not possible"), null));

                                return;

                            } else if (!useEmployeeAsCreditor && receipt.hasValue("CounterAccount") && receipt.getValue("CounterAccount").isNull()) {

                                view.showDialog(new ViewDialog((byte) 2, application.getCaption("Error", "Counter account field has to set for a complete transaction"), null));

                                return;

                            } else {

                                // Without a CounterAccount field nothing is exported or saved,
                                // even though the checks above passed.
                                if (receipt.hasValue("CounterAccount")) {

                                    String message = "";

                                    // The export only runs when a Datev customization exists;
                                    // without one, the Status below is still set to INCLUDED and
                                    // saved.
                                    if (datevConfig != null) {
                                        try {
                                            // The CancelToDatev branch calls the same method with
                                            // true as the first argument.
                                            DatevExport.dokumentBuchen(receipt, false, true);
                                        } catch (DatevException ex) {
                                            // The exception is turned into text through the
                                            // application, and that text is later used as the
                                            // caption key; an empty message means the export
                                            // succeeded.
                                            message = ex.toString(application);
                                        }
                                    }

                                    // Any error returns before Status changes, so after a failed
                                    // export the receipt stays NOT_INCLUDED and can be exported
                                    // again.
                                    if (!message.equals("")) {
                                        view.showDialog(new ViewDialog((byte) 2, application.getCaption("Error", message), null));
                                        return;
                                    }

                                    // Set the field value
                                    receipt.setValue("Status", new Value(ExportedDocumentStatus.INCLUDED.toString()));

                                    // save changes
                                    receipt.save(true);

                                    // Redisplay changes in View
                                    receipt.rightsChanged();
                                }
                            }
                        }
                    }
                }
            }
        }
        // Action to cancel booked receipt
        else if (e.getActionCommand().equals("CancelToDatev")) {

            Projectile projectile = application.getComponentOfType(Projectile.class);

            if (DatevUtils.useDatev(projectile)) {

                // As in the export branch, only state 0 gets the save prompt.
                if (receipt.getState() == 0) {

                    view.showDialog(new ViewDialog((byte) 1, application.getCaption("System", "Please save the Document before performing Actions with it"), null));

                    return;

                } else {

                    if (receipt.hasValue("Status")) {

                        // Get the value of the field
                        String status = "";

                        if (!receipt.getValue("Status").isNull())
                            status = receipt.stringValue("Status");
                        else
                            status = ExportedDocumentStatus.NOT_INCLUDED.toString();

                        // Cancelling is refused for NOT_INCLUDED (a null Status included) and for
                        // CANCELLED; every other value, such as INCLUDED, goes on to the
                        // cancellation.
                        if (status.equals(ExportedDocumentStatus.NOT_INCLUDED.toString())) {

                            String message = application.getCaption("Warning", "Only Included documents may be cancelled");

                            view.showDialog(new ViewDialog((byte) 1, message, null));

                        } else if (status.equals(ExportedDocumentStatus.CANCELLED.toString())) {

                            String message = application.getCaption("Warning", "Document has already been cancelled");

                            view.showDialog(new ViewDialog((byte) 1, message, null));

                        } else {

                            if (receipt.hasValue("CounterAccount")) {

                                Document datevConfig = projectile.getCustomization("Datev");
                                if (datevConfig != null) {
                                    // DatevException is not caught here, so a failing export
                                    // leaves actionPerformed before Status is changed to
                                    // CANCELLED.
                                    DatevExport.dokumentBuchen(receipt, true, true);
                                }

                                // Set the field value
                                receipt.setValue("Status", new Value(ExportedDocumentStatus.CANCELLED.toString()));

                                // save changes
                                receipt.save(true);
                            }
                        }
                    }
                }
            }
        } else if (e.getActionCommand().equals("ResetDatevState")) {

            // Only cancelled documents may be resetted

            if (receipt.getState() == 0) {

                view.showDialog(new ViewDialog((byte) 1, application.getCaption("System", "Please save the Document before performing Actions with it"), null));

                return;

            } else {

                if (receipt.hasValue("Status")) {

                    // Get the value of the field
                    String status = "";

                    if (!receipt.getValue("Status").isNull())
                        status = receipt.stringValue("Status");
                    else
                        status = ExportedDocumentStatus.NOT_INCLUDED.toString();

                    // Only CANCELLED goes back to NOT_INCLUDED, which lets BookToDatev export the
                    // receipt again.
                    if (!status.equals(ExportedDocumentStatus.CANCELLED.toString())) {

                        String message = application.getCaption("Warning", "Only cancelled documents may be resetted");

                        view.showDialog(new ViewDialog((byte) 1, message, null));

                    } else {
                        // Set the field value
                        receipt.setValue("Status", ExportedDocumentStatus.NOT_INCLUDED.toString());

                        // Save changes
                        receipt.save(true);

                        // Redisplay changes in View
                        receipt.rightsChanged();
                    }
                }
            }
        } else if (e.getActionCommand().equals("DeleteDocument")) {

            if (receipt.getState() == 0) {

                view.showDialog(new ViewDialog((byte) 1, application.getCaption("System", "Please save the Document before performing Actions with it"), null));

                return;

            } else {

                String receiptStatus = ExportedDocumentStatus.NOT_INCLUDED.toString();

                // A null Status keeps the NOT_INCLUDED default, so receipts that were never
                // exported can be deleted.
                if (!receipt.getValue("Status").isNull()) {
                    receiptStatus = receipt.stringValue("Status");
                }

                // Only INCLUDED blocks deletion; CANCELLED and NOT_INCLUDED receipts get the
                // confirmation dialog.
                if (receiptStatus.equals(ExportedDocumentStatus.INCLUDED.toString())) {

                    String message = application.getCaption("Warning", "Included documents may not be deleted");

                    view.showDialog(new ViewDialog((byte) 1, message, null));

                } else {

                    // This only asks for confirmation; the deletion itself runs in the
                    // DeleteDocumentYes branch.
                    view.showDialog(new ViewDialog((byte) 4, application.getCaption("Application", "Really delete the document"), "actionEvent:DeleteDocument", ViewDialog.yesNoOptions(), ViewDialog.yesNoCaptions(application)));
                }
            }
        } else if (e.getActionCommand().equals("DeleteReceipt")) {

            if (receipt.getState() == 0) {

                view.showDialog(new ViewDialog((byte) 1, application.getCaption("System", "Please save the Document before performing Actions with it"), null));

                return;

            } else {

                // Same confirmation as DeleteDocument but without the Status check, so an INCLUDED
                // receipt also reaches it.
                view.showDialog(new ViewDialog((byte) 4, application.getCaption("Application", "Really delete the document"), "actionEvent:DeleteDocument", ViewDialog.yesNoOptions(), ViewDialog.yesNoCaptions(application)));
            }
        } else if (e.getActionCommand().equals("DeleteDocumentYes")) {

            if (receipt.getState() == 0) {

                view.showDialog(new ViewDialog((byte) 1, application.getCaption("System", "Please save the Document before performing Actions with it"), null));

                return;
            }

            // If delete throws, the application handles the exception and the view stays open
            // because close is skipped.
            try {

                // Delete the document
                receipt.delete(true, true, ArchiveManagerContainer.DEFAULT);

                // Close the view
                application.close(view);

            } catch (DatastoreException e1) {
                application.handleException(e1);
            } catch (AccessException e1) {
                application.handleException(e1);
            }

        }

        else if (e.getActionCommand().equals("ReceiptCost_Enoplan")) {

            if (receipt.getState() != 1) {

                view.showDialog(new ViewDialog((byte) 1, application.getCaption("System", "Please save the Document before performing Actions with it"), null));

                return;
            }

            // Produces the same output as PrintReceipt, and both require state 1.
            Print_ReceiptCost_Enoplan.writeData(receipt, application);

        } else if (e.getActionCommand().equals("OnConfirm_Cost")) {

            // Recalculation after a cost edit is delegated to ReceiptUtils, which also receives
            // the view.
            ReceiptUtils.costChanged(receipt, application, view);

        } else if (e.getActionCommand().equals("OnConfirm_Currency")) {

            // Set the "Value Added Tax" field value when selecting the
            // currency on a receipt. Using the standard value from the
            // currency.

            if (!receipt.getValue("Currency").isNull()) {

                // Any failure while following the link or copying the value is logged and
                // swallowed, leaving the receipt's VAT as it was.
                try {

                    // Get the document linked by the Currency field
                    Document currency = receipt.followLink("Currency", false);

                    // Check if value exists
                    if (currency != null) {

                        // The receipt's VAT is overwritten only when the currency has a non-null
                        // default; otherwise the current choice stays.
                        if (currency.hasValue("ValueAddedTax")) {
                            // value not null
                            if (!currency.getValue("ValueAddedTax").isNull()) {
                                // set VAT value
                                receipt.setValue("ValueAddedTax", currency.getValue("ValueAddedTax"));
                            }
                        }
                    }
                } catch (Exception ex) {
                    application.log(ex);
                }
            }
        } else if (e.getActionCommand().equals("OnConfirm_Project")) {

            // Reload view when choosing a Job from a receipt

            if (J.notNull(receipt.getValue("Project"))) {
                // Only a set Project triggers the redisplay; clearing the field does not.
                view.redisplay();
            }
        } else if (e.getActionCommand().equals("OnConfirm_CostGroup")) {

            if (receipt.hasValue("CostGroup")) {

                if (J.notNull(receipt.getValue("CostGroup"))) {
                    view.redisplay();
                }
            }

        } else if (e.getActionCommand().equals("OnConfirm_ValueAddedTax")) {

            try {
                // If the chosen VAT document has SplitVAT true, Amount is cleared to an empty
                // double value; otherwise net and gross are recomputed from Amount, AmountTotal
                // and Date. A VAT document without a SplitVAT field changes nothing.
                Document vatDoc = receipt.followLink("ValueAddedTax", false);
                if (vatDoc != null && vatDoc.hasValue("SplitVAT")) {
                    if (vatDoc.booleanValue("SplitVAT")) {
                        receipt.setValue("Amount", new Value(Value.TYPE_DOUBLE));
                    } else {
                        CurrencyUtils.calculateNetGros(application, receipt, "Amount", "AmountTotal", "Date");
                    }
                }
            } catch (Exception ex) {
                application.log(ex);
            }

        } else if (e.getActionCommand().equals("PrintReceipt")) {

            if (receipt.getState() != 1) {
                view.showDialog(new ViewDialog((byte) 1, application.getCaption("System", "Please save the Document before performing Actions with it"), null));
                return;
            }

            Print_ReceiptCost_Enoplan.writeData(receipt, application);
        } else if (e.getActionCommand().equals("NegatePaidOffState")) {

            if (receipt.getState() != 1) {
                view.showDialog(new ViewDialog((byte) 2, application.getCaption("System", "Please save the Document before performing Actions with it"), null));
                return;
            }

            if (receipt.hasValue("PayedOffReceipt")) {
                // The toggle happens before the save; if saving fails, the error is only logged
                // and the in-memory flag stays flipped.
                receipt.setValue("PayedOffReceipt", !receipt.booleanValue("PayedOffReceipt"));
                try {
                    receipt.save(true);
                } catch (ApplicationException ex) {
                    application.log(ex);
                } catch (DatastoreException ex) {
                    application.log(ex);
                }
            }
        } else if (e.getActionCommand().equals("NegateChargedState")) {

            if (receipt.getState() != 1) {
                view.showDialog(new ViewDialog((byte) 2, application.getCaption("System", "Please save the Document before performing Actions with it"), null));
                return;
            }

            if (receipt.hasValue("Charged")) {
                // Same toggle-then-save pattern as NegatePaidOffState, applied to the Charged
                // flag.
                receipt.setValue("Charged", !receipt.booleanValue("Charged"));
                try {
                    receipt.save(true);
                } catch (ApplicationException ex) {
                    application.log(ex);
                } catch (DatastoreException ex) {
                    application.log(ex);
                }
            }
        } else if (e.getActionCommand().equals("AfterViewCreation")) {

            MultiCurrency multiCurrency = MultiCurrency.getInstance(application);

            try {
                // The boolean from recalculate(receipt, true) decides whether to offer a
                // recalculation; recalculate(receipt) itself runs only in the callback once the
                // user confirms.
                if (multiCurrency.recalculate(receipt, true)) {

                    SimpleCallback recalculate = new SimpleCallback() {
                        @Override
                        public void callback(String value) {
                            try {
                                multiCurrency.recalculate(receipt);
                            } catch (BaseException ex) {
                                // Errors in the deferred recalculation are shown on the view,
                                // since the surrounding try has already finished by then.
                                view.show(ex);
                            } catch (NoExchangeRateException ex) {
                                view.showError(ex.getMessage());
                            }
                        }
                    };

                    view.showDialog(ViewDialog.pleaseConfirm(application.getCaption("System", "Due to changes in exchange rates or dates values this document can be recalculated to get current results."), application.getCaption("System", "Recalculate"), application.getCaption("System", "Cancel"), recalculate, null));

                }
            } catch (NoExchangeRateException ex) {
                // A missing exchange rate during the initial call is shown as an error, and no
                // dialog is offered.
                view.showError(ex.getMessage());
            }
        } else if (e.getActionCommand().equals("ResetCheckStatus")) {

            if (receipt.hasValue("DocumentChecked")) {
                // Resets the check flag without a state check; save, rightsChanged and redisplay
                // run in that order so the reopened views show the saved, unchecked document.
                receipt.setValue("DocumentChecked", TravelStatus.UNCHECKED.getName());

                try {
                    receipt.save(true);
                    receipt.rightsChanged();
                    redisplay(application, receipt);
                } catch (ApplicationException ex) {
                    application.log(ex);
                } catch (DatastoreException ex) {
                    application.log(ex);
                }

            }

        }

        // Checked after the chain rather than inside it, so a branch that returned early never
        // gets here; the command names differ, so only ChangeToBeBilled itself enters.
        if (e.getActionCommand().equals("ChangeToBeBilled")) {

            // ToBeBilled may only be flipped while the receipt is not linked to an invoice header;
            // otherwise an error says the field belongs to the invoice header.
            if (receipt.getValue("InvoiceHeader").isNull()) {
                // Change value
                receipt.setValue("ToBeBilled", !receipt.booleanValue("ToBeBilled"));

                // Save the receipt
                receipt.save(true, false);
            } else {
                // Error
                view.showError(Phrase.cannotChangeReason(Loc.name("ToBeBilled"), Phrase.belongsTo(Loc.name("Receipt"), Loc.name("InvoiceHeader"))));
            }

        }

        if (e.getActionCommand().equals("EditVAT")) {
            // This only opens a dialog; the receipt changes later, in the dialog's listener.
            editVAT(receipt);
        }

    }

    /**
     * Builds a separate dialog document that holds the current VAT as OldVAT and an empty link
     * NewVAT, and shows it with a local listener bound to this receipt.
     */
    private void editVAT(Document receipt) {
        Application application = receipt.getApplication();
        Document dialogData = new Document(application);
        try {
            dialogData.addValue("OldVAT", receipt.get("ValueAddedTax"), false);
            dialogData.addValue("NewVAT", new Value(Value.TYPE_DOCUMENT_LINK), false);
            // Copies the query of the receipt's VAT field, so NewVAT offers the same choices as
            // the receipt's own field.
            dialogData.setProperty("NewVAT", "Query", receipt.getProperty("ValueAddedTax", "Query"));
        } catch (DuplicateValueException ex) {}
        // Keeps the receipt in a field because the dialog view's document is the dialog data, not
        // the receipt.
        class VATListener implements ExtendedActionListener {

            private Document receipt;

            public VATListener(Document _receipt) {
                receipt = _receipt;
            }

            @Override
            public void actionPerformed(ActionEvent ev) throws Exception {
                View view = (View) ev.getSource();
                Application application = view.getApplication();
                if (ev.getActionCommand().equals("OK")) {
                    Document dialogData = view.getDocument();
                    // With no selection a warning is shown and the dialog stays open for another
                    // try.
                    if (dialogData.getValue("NewVAT").isNull()) {
                        LocalizedString message;
                        message = Phrase.pleaseSelect(BSM.name("ValueAddedTax"));
                        view.showWarning(message);
                    } else {
                        DocumentLink newVAT = dialogData.documentLinkValue("NewVAT");
                        receipt.setValue("ValueAddedTax", newVAT);
                        // Net and gross are recalculated for the new VAT before saving, so the
                        // stored amounts match it.
                        CurrencyUtils.calculateNetGros(application, receipt, "Amount", "AmountTotal", "Date");
                        receipt.save(true, true);
                        application.close(view);
                        // Runs after close, so the confirmation appears on whichever view is
                        // current at that point.
                        application.getCurrentView().showMessage(application.getCaption("Document", "ValueAddedTax") + " = " + application.getCaption(newVAT, false));
                    }
                } else {
                    // Any other command, such as cancelling the dialog, closes it without touching
                    // the receipt.
                    application.close(view);
                }
            }
        }
        application.show(new SimpleInputDialog(application.getCaption("Document", "ValueAddedTax"), dialogData, new VATListener(receipt)));
    }

}
