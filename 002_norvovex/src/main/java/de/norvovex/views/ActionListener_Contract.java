/*
 * Handles the commands raised by the contract view, choosing a branch in one long if-else chain on
 * the command string. Most document actions first require the contract to be saved, then hand off
 * to Contract helpers for invoices and payment plans, open a status or cancellation dialog, or
 * copy values from the linked project, customer or item into the contract. The status dialog built
 * for SetContractStatusMM is given this same listener, so its OK button comes back here as
 * OKStatus. createModified asks for a new ID and clones the contract and its positions.
 * loadProjectData fills dates, customer, contact and the initial period from the selected project.
 */
package de.norvovex.views;

import com.cyteto.v20.BSM;
import com.cyteto.v20.J;
import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.application.ExtendedActionListener;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.ChangeState;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.DuplicateValueException;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.base.ValueListImpl;
import com.cyteto.v20.gui.SimpleInputDialog;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.ViewComponent;
import com.cyteto.v20.gui.ViewDialog;
import com.cyteto.v20.gui.dialog.InputListener;
import com.cyteto.v20.gui.view.ButtonComponent;
import com.cyteto.v20.gui.view.FieldComponent;
import com.cyteto.v20.gui.view.LabelComponent;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.locale.Phrase;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.exception.ExceptionFormatter;

import de.norvovex.pmkernel.ContractStatus;
import de.norvovex.project.Contract;
import de.norvovex.project.Customer;
import de.norvovex.project.Item;
import de.norvovex.views.project.ChangeContractStatusDialog;

import java.awt.event.ActionEvent;
import java.util.HashSet;
import java.util.Set;

/**
 * Holds no fields: every value comes from the event's source view on each call, so one instance
 * can serve the contract view and the status dialog it opens.
 */
public class ActionListener_Contract implements ExtendedActionListener {

    @Override
    public void actionPerformed( ActionEvent e ) throws Exception {
        // The event source must be a View; any other source makes this cast throw
        // ClassCastException.
        View view = (View) e.getSource();
        Application application = view.getApplication();
        // For most commands this is the contract, but for OKStatus the source view is the status
        // dialog and this document is the dialog's data.
        Document contract = view.getDocument();
        // All three events refresh the contact list and the enabled state of ContractEnd, so these
        // rules are applied again after creation, after a customer change and after a toolbar
        // action.
        if( e.getActionCommand()
                .equals( "AfterViewCreation" ) || e.getActionCommand()
                .equals( "OnConfirm_Customer" ) || e.getActionCommand()
                .equals( "AfterToolbarAction" ) ) {
            // Contacts are reloaded on each of the three events, before any VAT is copied.
            Customer.loadContacts( view );
            if( e.getActionCommand()
                    .equals( "OnConfirm_Customer" ) ) {
                // Both the null check and the isNull check guard against an unset customer;
                // without one, no VAT is copied.
                if( contract.getValue( "Customer" ) != null && !contract.getValue( "Customer" )
                        .isNull() ) {

                    Document customerDoc = null;

                    try {
                        DocumentLink customerLink = contract.getValue( "Customer" )
                                .documentLinkValue();
                        // Access control is switched off on this link before loading, which the
                        // project and customer lookups in loadProjectData do not do.
                        customerLink.setAccessControl(false);
                        customerDoc = application.getDocument( customerLink );

                    } catch( DatastoreException e1 ) {
                        // A failed load is reported and leaves customerDoc null, which skips the
                        // VAT copy below.
                        application.handleException( e1 );
                    } catch( AccessException e1 ) {
                        application.handleException( e1 );
                    }

                    // VAT is copied only when the customer has the field and it holds a value; an
                    // empty customer VAT leaves the contract's current value unchanged.
                    if( customerDoc != null && customerDoc.hasValue( "ValueAddedTax" ) ) {
                        if( !customerDoc.getValue( "ValueAddedTax" )
                                .isNull() ) {
                            Value vat = customerDoc.getValue( "ValueAddedTax" );
                            contract.setValue( "ValueAddedTax", vat );
                        }
                    }
                }
            }

            // The rule applies only when the document has both fields: ContractEnd is enabled
            // exactly when ExtraodinaryDismissal is true.
            if( contract.hasValue( "ContractEnd" ) && contract.hasValue( "ExtraodinaryDismissal" ) ) {
                if( !contract.booleanValue( "ExtraodinaryDismissal" ) ) {
                    contract.setProperty( "ContractEnd", "Enabled", new Value( "0" ) );
                } else {
                    contract.setProperty( "ContractEnd", "Enabled", new Value( "1" ) );
                }
            }

            // Redisplay so that the new enabled state, the reloaded contacts and any copied VAT
            // appear in the view.
            view.redisplay();

        } else if( e.getActionCommand()
                .equals( "CreateNextInvoice" ) ) {

            // Any state other than 1 ends here with the save prompt; the same gate is repeated by
            // most of the document actions below.
            if( contract.getState() != 1 ) {

                view.showDialog( new ViewDialog( (byte) 1, application.getCaption(
                        "System",
                        "Please save the Document before performing Actions with it"
                ), null ) );

            } else {
                // An empty Period blocks invoicing, so Contract.createInvoice is reached only when
                // a period is set.
                if( contract.getValue( "Period" )
                        .isNull() ) {
                    view.showDialog( new ViewDialog( (byte) 1, application.getCaption(
                            "System",
                            "Please select a period for the contract"
                    ), null ) );
                } else {
                    // The second argument is false here and true for CreateAllInvoices; that is
                    // the only difference between the two commands.
                    Contract.createInvoice( contract, false, true, view );
                }
            }

        } else if( e.getActionCommand()
                .equals( "CreateAllInvoices" ) ) {

            if( contract.getState() != 1 ) {

                view.showDialog( new ViewDialog( (byte) 1, application.getCaption(
                        "System",
                        "Please save the Document before performing Actions with it"
                ), null ) );

            } else {
                if( contract.getValue( "Period" )
                        .isNull() ) {
                    view.showDialog( new ViewDialog( (byte) 1, application.getCaption(
                            "System",
                            "Please select a period for the contract"
                    ), null ) );
                } else {
                    // Same save and Period checks as CreateNextInvoice, with true as the second
                    // argument.
                    Contract.createInvoice( contract, true, true, view );
                }
            }

        } else if( e.getActionCommand()
                .equals( "OnConfirm_Project" ) ) {
            // copy the planned project begin and end to DateBegin and DateEnd
            // copy OrderNumber from Project to OrderNumber
            loadProjectData( view );

        } else if( e.getActionCommand()
                .equals( "SetContractStatus" ) ) {
            // Status changes go through the save gate, then through two checks that can return
            // before the dialog opens.
            if( contract.getState() != 1 ) {

                view.showDialog( new ViewDialog( (byte) 1, application.getCaption(
                        "System",
                        "Please save the Document before performing Actions with it"
                ), null ) );

            } else {
                // The payment-plan check applies only while the PaymentPlans field is visible; a
                // visible but empty list shows the message and returns without opening the dialog.
                if( contract.getField( "PaymentPlans" )
                        .isVisible() ) {
                    if( contract.collectionValue( "PaymentPlans" )
                            .size() < 1 ) {
                        view.showDialog( new ViewDialog( (byte) 1, application.getCaption(
                                "System",
                                "Contract may only be accepted in case there are payment plans"
                        ), null ) );
                        return;
                    }
                }

                // For a CLOSED contract, checkOtherContractsForProject is consulted. Any document
                // it returns is named in the message next to the project caption, and the dialog
                // is not opened.
                if( !contract.getValue( "ContractStatus" )
                        .isNull() ) {
                    if( contract.stringValue( "ContractStatus" )
                            .equals( ContractStatus.CLOSED.toString() ) ) {
                        Document temp = Contract.checkOtherContractsForProject( contract );
                        if( temp != null ) {

                            String message = new LocalizedString(
                                    "Validity",
                                    "There is already another valid contract for project $0 : $1",
                                    application.getCaption( contract.documentLinkValue( "Project" ) ),
                                    temp.getDisplayName()
                            ).toString( application );

                            view.showDialog( new ViewDialog(
                                    (byte) 1,
                                    message,
                                    null
                            ) );
                            return;
                        }
                    }

                }

                // The dialog opens only when the contract type has a ContractStatus field.
                if( contract.hasValue( "ContractStatus" ) ) {
                    ChangeContractStatusDialog dialog =
                            new ChangeContractStatusDialog( view );
                    application.show( dialog );
                }

            }

        } else if( e.getActionCommand()
                .equals( "GeneratePaymentPlans" ) ) {

            // After the save gate, createAndUpdatePaymentPlans runs without the Period check that
            // the invoice commands make.
            if( contract.getState() != 1 ) {

                view.showDialog( new ViewDialog( (byte) 1, application.getCaption(
                        "System",
                        "Please save the Document before performing Actions with it"
                ), null ) );

            } else {
                // renew the payment plans in any case
                Contract.createAndUpdatePaymentPlans( contract );
            }

        } else if( e.getActionCommand()
                .equals( "CreateModifiedContractFromExisting" ) ) {
            // This command and RefreshOrderNumber test getChangeState against ChangeState.Saved
            // instead of getState, and warn through showWarning instead of a dialog.
            if( contract.getChangeState() != ChangeState.Saved ) {
                view.showWarning(
                        Loc.system(
                                "Please save the Document before performing Actions with it" ) );
            } else {
                // createModified only opens the ID prompt; the copy is made in its input callback.
                createModified( contract, application );
            }

        } else if( e.getActionCommand()
                .equals( "RefreshOrderNumber" ) ) {
            if( contract.getChangeState() != ChangeState.Saved ) {
                view.showWarning(
                        Loc.system(
                                "Please save the Document before performing Actions with it" ) );
            } else {
                try {
                    // Values are refreshed from the linked Project in pairs, OrderNumber with
                    // Currency and Customer with Contact, and each pair only when both fields
                    // exist on the contract.
                    if( contract.hasValue( "OrderNumber" ) && contract.hasValue( "Currency" ) ) {
                        contract.setValue(
                                "OrderNumber",
                                contract.getLinkedValue( null, "Project.OrderNumber", false )
                        );
                        contract.setValue(
                                "Currency",
                                contract.getLinkedValue( null, "Project.Currency", false )
                        );
                    }

                    if( contract.hasValue( "Customer" ) && contract.hasValue( "Contact" ) ) {
                        contract.setValue(
                                "Customer",
                                contract.getLinkedValue( null, "Project.Customer", false )
                        );
                        contract.setValue(
                                "Contact",
                                contract.getLinkedValue( null, "Project.Contact", false )
                        );
                    }

                    // The contract is saved at once, so the refreshed values are stored without a
                    // separate save. Any failure in the lookups or the save is only logged, and
                    // the view shows no message.
                    contract.save( true, false );

                } catch( Exception ex ) {
                    application.log( ex );

                }

            }

        } else if( e.getActionCommand()
                .equals( "OnConfirm_Duration" ) ) {
            // DateEnd is DateBegin plus Duration months minus one day: a begin on the 15th with
            // Duration 3 moves to the 15th three months later and then to the 14th. Without
            // DateBegin nothing changes.
            DateTime date = contract.dateValue( "DateBegin" );
            if( date != null ) {
                int duration = contract.intValue( "Duration" );
                date.add( java.util.Calendar.MONTH, duration );
                date.add( java.util.Calendar.DAY_OF_MONTH, -1 );
                contract.setValue( "DateEnd", new Value( date ) );
            }

        } else if( e.getActionCommand()
                .equals( "OnConfirm_Item" ) ) {

            // Choosing an item sets Amount to the purchase price that Item.getItemPrice finds for
            // today's date.
            if( contract.hasValue( "Item" ) && !contract.getValue( "Item" )
                    .isNull() ) {
                try {
                    Document item = contract.followLink( "Item", false );

                    if( item != null ) {
                        DateTime today = application.getLocalTime()
                                .today();
                        Item.ItemPriceUtil ipu = Item.getItemPrice( item, today );
                        double price = ipu.getPurchasePrice();

                        contract.setValue( "Amount", price );

                        // Cost centres are copied only when the contract has CostCenter1 and
                        // CostCenter2 and the price came from a Price document with all four
                        // CostCenter fields. Even then, only the first two centres and their
                        // percentages are copied.
                        if( contract.hasValue( "CostCenter1" ) && contract.hasValue( "CostCenter2" ) ) {
                            Document source = ipu.getSource();

                            if( source.getType()
                                    .equals( "Price" ) && source.hasValue( "CostCenter1" ) && source.hasValue( "CostCenter2" ) && source.hasValue( "CostCenter3" ) && source.hasValue( "CostCenter4" ) ) {

                                contract.setValue( "CostCenter1", source.getValue( "CostCenter1" ) );
                                contract.setValue( "CostCenter2", source.getValue( "CostCenter2" ) );
                                contract.setValue(
                                        "CostCenterPerc1",
                                        source.getValue( "CostCenterPerc1" )
                                );
                                contract.setValue(
                                        "CostCenterPerc2",
                                        source.getValue( "CostCenterPerc2" )
                                );
                            }
                        }

                        // Description is copied from the item only when the contract has that
                        // field.
                        if( contract.hasValue( "Description" ) ) {
                            contract.setValue( "Description",
                                               item.getValue( "Description" ) );
                        }
                    }

                } catch( Exception ex ) {
                    // Any failure while following the link or reading the price is only logged.
                    // Fields set before the failure keep their new values.
                    application.log( ex );

                }
            }

        } else if( e.getActionCommand()
                .equals( "SetContractStatusMM" ) ) {
            // Builds a temporary dialog document, holding a Status choice and a hidden link back
            // to the contract, together with a view for it that this listener also handles.
            if( contract.getState() != 1 ) {

                view.showDialog( new ViewDialog( (byte) 1, application.getCaption(
                        "System",
                        "Please save the Document before performing Actions with it"
                ), null ) );

            } else {
                // ** Set a fictive abstract document containing state and contract

                String statusOriginal = "Active";
                // Without a stored Status the current status is taken as Active. Active is then
                // both left out of the choices and shown as the old state.
                if( !contract.getValue( "Status" )
                        .isNull() ) {
                    statusOriginal =
                            contract.stringValue( "Status" );
                }

                Document dialogData =
                        new Document( application );
                try {
                    // The dialog document is new, so adding its two values normally raises no
                    // DuplicateValueException.
                    dialogData.addValue( "Status", new Value( Value.TYPE_STRING ), false );
                    dialogData.addValue(
                            "Contract",
                            new Value( contract.createDocumentLink() ),
                            false
                    );
                    // The contract link travels inside the dialog document but stays hidden, so
                    // OKStatus can find the contract from the dialog view alone.
                    dialogData.setProperty( "Contract", "Visible", new Value( "0" ) );
                } catch( DuplicateValueException e2 ) {
                }

                // The choices are the ContractStatus collection minus null entries and the current
                // status; for example, entries A, B and C with current status B leave A and C.
                ValueList status = application.getCollectionManager()
                        .getCollection( "ContractStatus" );
                ValueList statusNew = new ValueListImpl( application );

                for( int i = 0; i < status.size(); i++ ) {
                    Value entry = status.get( i );
                    if( entry != null && !entry.isNull() ) {
                        if( !entry.stringValue()
                                .equals( statusOriginal ) ) {
                            statusNew.add( entry );
                        }
                    }
                }

                // The filtered list is registered under the fixed name StatusNew, and the Status
                // field refers to it by that name.
                application.getCollectionManager()
                        .setCollection( "StatusNew", statusNew );
                dialogData.setProperty( "Status", "Collection", new Value( "StatusNew" ) );
                // The choices take their captions from Value.ContractStatus, the same category
                // used for the old-state label below.
                dialogData.setProperty(
                        "Status",
                        "CaptionsCategory",
                        new Value( "Value.ContractStatus" )
                );

                View activeView = application.getViewManager()
                        .createView();
                activeView.setDocument( dialogData );

                activeView.setCaption( application.getCaption( "Application", "Set state" ) );

                ViewComponent component = activeView.createViewComponent(
                        (byte) 1,
                        "Label_PaidOld",
                        0,
                        2,
                        1,
                        1
                );
                ( (LabelComponent) component ).setCaption( application.getCaption(
                        "Application",
                        "Old State"
                ) + ": " );
                activeView.install( component );

                // The old state is shown through the Value.ContractStatus captions, not as the raw
                // stored string.
                component = activeView.createViewComponent(
                        (byte) 1,
                        "Label_PaidOld2",
                        1,
                        2,
                        1,
                        1
                );
                ( (LabelComponent) component ).setCaption( application.getCaption(
                        "Value.ContractStatus",
                        statusOriginal
                ) );
                activeView.install( component );

                component = activeView.createViewComponent(
                        (byte) 1,
                        "Label_Paid",
                        0,
                        4,
                        1,
                        1
                );
                ( (LabelComponent) component ).setCaption( application.getCaption(
                        "Application",
                        "New State"
                ) + ": " );
                activeView.install( component );
                component = activeView.createViewComponent(
                        (byte) 3,
                        "Status",
                        1,
                        4,
                        1,
                        1
                );
                activeView.install( component );

                // The OK button's action names OKStatus, which is handled by the branch below once
                // this listener is attached to the view.
                component = activeView.createViewComponent(
                        (byte) 2,
                        "OK",
                        1,
                        5,
                        1,
                        1
                );
                ( (LabelComponent) component ).setCaption( "OK" );
                ( (ButtonComponent) component ).setOnAction( "actionEvent:OKStatus" );
                activeView.install( component );

                // Attaching this listener to the dialog view is what sends its OK button to the
                // OKStatus branch.
                activeView.setActionListener( this );

                application.showView( activeView );

                // ** END OF Set a fictive abstract document containing state and contract
            }

        } else if( e.getActionCommand()
                .equals( "OKStatus" ) ) {
            // Here the event source is the status dialog, so its document is the dialog data and
            // not a contract.
            Document dialogData = view.getDocument();

            View checkView = (View) e.getSource();

            dialogData = checkView.getDocument();
            String contractState = null;

            if( !dialogData.getValue( "Status" )
                    .isNull() ) {
                contractState = dialogData.stringValue( "Status" );
            }
            // Without a chosen status nothing is saved, and the dialog only closes.
            if( contractState != null ) {
                // The hidden Contract link leads back to the contract the dialog was opened for.
                Document original = dialogData.followLink( "Contract", false );

                try {
                    // The status is written only if the contract has a Status field; otherwise the
                    // dialog closes without changes.
                    if( original.hasValue( "Status" ) ) {
                        original.setValue( "Status", contractState );
                        original.save( true );

                        // After the save, rightsChanged is called. Then any open view of the
                        // contract is closed without the unsaved-data warning, and the contract is
                        // shown again with its new status.
                        original.rightsChanged();

                        // close an open view of the contract and show it again with the new state
                        View cv = application.getViewManager()
                                .getViewForDocument( original.createDocumentLink() );

                        if( cv != null ) {
                            cv.setWarnUnsavedData( false );

                            application.close( cv );
                            cv.redisplay();
                            application.show( original );
                        }
                    }

                } catch( DatastoreException ex ) {
                    application.handleException( ex );
                }

            }
            // The dialog closes on every path, including a failed save whose exception has been
            // reported.
            application.close( checkView ); // close this dialog

        } else if( e.getActionCommand()
                .equals( "CopyDocument" ) ) {
            // The copy starts with status Active, whatever the source status was. It is only
            // shown; nothing here saves it.
            if( contract.getState() != 1 ) {

                view.showDialog( new ViewDialog( (byte) 1, application.getCaption(
                        "System",
                        "Please save the Document before performing Actions with it"
                ), null ) );

            } else {
                Document copy = new Document( contract, true, true );
                copy.setValue( "Status", "Active" );

                application.show( copy );
            }

        } else if( e.getActionCommand()
                .equals( "EditCancelFields" ) ) {
            // ** Set a fictive abstract document containing contract-specific data

            Document dialogData =
                    new Document( application );
            // A temporary document holds the three cancellation fields, taken with contract.get.
            // PeriodOfNotice keeps its choice list through the PeriodOfNotice collection.
            try {
                dialogData.addValue( "PeriodOfNotice", contract.get( "PeriodOfNotice" ), false );
                dialogData.setProperty(
                        "PeriodOfNotice",
                        "Collection",
                        new Value( "PeriodOfNotice" )
                );
                dialogData.addValue( "TerminatedOn", contract.get( "TerminatedOn" ), false );
                dialogData.addValue(
                        "ExtraodinaryDismissal",
                        contract.get( "ExtraodinaryDismissal" ),
                        false
                );
            } catch( DuplicateValueException e2 ) {
            }

            // Dialog listener that, on OK, writes the three edited values back to the contract it
            // was built with and saves it; any other command closes the dialog without changes.
            class EditListener implements ExtendedActionListener {
                /**
                 * The contract captured when the dialog is created; the dialog's own document
                 * holds only the edited values.
                 */
                private Document localContract;

                public EditListener( Document document ) {
                    localContract = document;
                }

                @Override
                public void actionPerformed( ActionEvent actionEvent ) throws Exception {
                    View view = (View) actionEvent.getSource();
                    Application application = view.getApplication();
                    if( actionEvent.getActionCommand()
                            .equals( "OK" ) ) {
                        Document dialogData = view.getDocument();
                        localContract.setValue(
                                "PeriodOfNotice",
                                dialogData.getValue( "PeriodOfNotice" )
                        );
                        localContract.setValue(
                                "TerminatedOn",
                                dialogData.getValue( "TerminatedOn" )
                        );
                        localContract.setValue(
                                "ExtraodinaryDismissal",
                                dialogData.getValue( "ExtraodinaryDismissal" )
                        );
                        // The save comes before the dialog closes, so if it throws, close is
                        // skipped and the exception leaves actionPerformed.
                        localContract.save( true );
                        application.close( view );
                    } else {
                        application.close( view );
                    }
                }

            }
            // The dialog edits dialogData and reports to an EditListener bound to this contract.
            SimpleInputDialog siDialog = new SimpleInputDialog(
                    application.getCaption( "Document", "PeriodOfNotice" ),
                    dialogData,
                    new EditListener( contract )
            );

            application.show( siDialog );
        }

    }

    /**
     * Prompts for an ID. In the InputListener callback it rejects an empty ID or one already used
     * by a stored document of the contract's type, and otherwise builds the copy through
     * createModifiedImpl.
     */
    private void createModified( Document contract, Application application ) {
        BSM.input( application, Phrase.pleaseEnter( Loc.name( "ID" ) ), new InputListener() {

            @Override
            public void afterInput( Value input ) {
                // Errors are shown in whichever view is current when the input arrives.
                View view = application.getCurrentView();

                String id = input.stringValue();

                // An empty ID is rejected with an error, and nothing is copied.
                if( J.isEmpty( id ) ) {
                    view.showError( Phrase.mustNotBeEmpty( Loc.name( "ID" ) ) );
                } else {
                    // The clash check queries documents of the contract's own type whose Contract
                    // field equals the new ID; a single match stops the copy.
                    Query query = Query.create( contract.getType() );
                    query.add( Query.exp( "Contract", "=", new Value( id ) ) );

                    if( application.perform( query ).getDocumentCount() > 0 ) {
                        view.showError( Loc.error(
                                "Document with the same key is already stored in the datastore",
                                new Object[0] )
                        );

                    } else {
                        try {
                            // Datastore and application errors during the copy are logged, not
                            // shown to the user.
                            createModifiedImpl( contract, id, application );

                        } catch( DatastoreException e ) {
                            application.log( e, "Error create modified contract from existing" );
                        } catch( ApplicationException e ) {
                            application.log( e, "Error create modified contract from existing" );
                        }
                    }
                }
            }

            // Copies the contract without Invoices, PaymentPlans and Positions, gives it the new
            // ID and ContractType offered, and saves it. Each position is then copied, pointed at
            // the new contract and saved, and the new contract is reloaded before it is shown.
            private void createModifiedImpl( Document contract, String id, Application application )
                    throws DatastoreException, ApplicationException {

                Set<String> excludedFields = new HashSet<>();
                excludedFields.add( "Invoices" );
                excludedFields.add( "PaymentPlans" );
                excludedFields.add( "Positions" );
                // Positions are copied with no excluded names, so only their key fields are
                // skipped by copyFromOriginal.
                Set<String> excludedFieldsPos = new HashSet<>();

                Document newContract = copyFromOriginal(
                        contract,
                        excludedFields
                );

                newContract.setValue( "Contract", id );
                newContract.setValue( "ContractType", "offered" );
                // The new contract is saved first; each position created below then points to it
                // through its Contract field.
                newContract.save( true );

                // When Positions is empty, the new contract gets no positions.
                if( !contract.getValue( "Positions" )
                        .isNull() ) {
                    ValueList positions = contract.collectionValue( "Positions" );

                    for( int i = 0; i < positions.size(); i++ ) {
                        Document position = null;

                        position = application.load( positions.get( i )
                                .documentLinkValue() );
                        Document newPosition = copyFromOriginal(
                                position,
                                excludedFieldsPos
                        );

                        newPosition.setValue( "Contract", new Value( newContract ) );
                        newPosition.save( true );
                    }
                }

                newContract.reload();

                application.show( newContract );

            }

            // Creates a document of the original's type and copies each field by index, skipping
            // key fields and any name in excludedFields. Key fields keep whatever create gave
            // them.
            private Document copyFromOriginal( Document original, Set<String> excludedFields ) {
                Document copy = application.create( original.getType() );

                for( int i = 0; i < original.size(); i++ ) {
                    if( !original.isKey( i ) ) {
                        // ** exclude attached fields
                        if( !excludedFields.contains( original.getName( i ) ) ) {
                            copy.setValue( i, original.getValue( i ) );
                        }
                    }
                }
                return copy;
            }
        } );

    }

    /**
     * Fills the contract from its linked Project: planned begin and end dates, order number,
     * customer, and a contact limited to that customer's contacts. For contract types with
     * InitialPeriod and RenewalPeriod it also sets the contract begin, the initial period end and
     * the month count. Without a project, only the Contact field is cleared and emptied.
     */
    public void loadProjectData( View view ) {
        Application application = view.getApplication();
        Document document = view.getDocument();
        Document project = null;

        // A failed load leaves project null and takes the no-project path. A DatastoreException
        // goes to ExceptionFormatter, and an AccessException leaves project null with no message.
        try {
            DocumentLink projectLink = document.getValue( "Project" )
                    .documentLinkValue();
            if( projectLink != null ) {
                project = application.getDocument( projectLink );
            }

        } catch( DatastoreException ex ) {
            ExceptionFormatter.handle( ex );

        } catch( AccessException ex ) {
        }

        // With no project, the Contact field gets no query and the Empty collection, and its value
        // is reset to an empty document link.
        if( project == null ) {
            ( (FieldComponent) view.get( "Contact" ) ).setQuery( null );
            ( (FieldComponent) view.get( "Contact" ) ).setCollection( "Empty" );
            document.setValue( "Contact", new Value( Value.TYPE_DOCUMENT_LINK ) );

        } else {
            // The planned project dates replace any DateBegin and DateEnd already on the contract.
            document.setValue( "DateBegin", project.getValue( "ProjectBeginDatePlanning" ) );
            document.setValue( "DateEnd", project.getValue( "ProjectEndDatePlanning" ) );

            // copy OrderNumber to contract if receipient Document of Project
            Value orderNumber = null;
            if( project.hasValue( "OrderNumber" ) ) {
                orderNumber = project.getValue( "OrderNumber" );
            }

            // OrderNumber is copied only when both the project and the contract have that field.
            if( orderNumber != null ) {

                if( document.hasValue( "OrderNumber" ) ) {
                    document.setValue( "OrderNumber", orderNumber );
                }
            }

            // The project's customer is loaded the same way; a missing link or a failed load
            // leaves customer null.
            DocumentLink customerLink = project.documentLinkValue( "Customer" );
            Document customer = null;

            if( customerLink != null ) {

                try {
                    customer = application.getDocument( customerLink );

                } catch( DatastoreException ex ) {
                    ExceptionFormatter.handle( ex );

                } catch( AccessException ex ) {
                }

            }

            // Customer and contact are changed only when the view has a Contact component.
            if( view.get( "Contact" ) != null ) {

                if( customer == null ) {
                    document.setValue( "Customer", new Value( Value.TYPE_DOCUMENT_LINK ) );
                    ( (FieldComponent) view.get( "Contact" ) ).setQuery( null );
                    ( (FieldComponent) view.get( "Contact" ) ).setCollection( "Empty" );
                    document.setValue( "Contact", new Value( Value.TYPE_DOCUMENT_LINK ) );

                } else {
                    // The collection name is built from the customer document's string form,
                    // giving this customer's contacts their own named list.
                    String collectionName = "Contacts_Of_" + customer;

                    // restrict the Contact field to the contacts of the customer
                    ( (FieldComponent) view.get( "Contact" ) ).setQuery( null );
                    ( (FieldComponent) view.get( "Contact" ) ).setCollection( collectionName );

                    document.setValue( "Customer", new Value( customerLink ) );

                    // The project's contact is set first and cleared again below if it is not
                    // among the customer's contacts.
                    document.setValue( "Contact", project.getValue( "Contact" ) );

                    // The choice list is a new ValueListImpl built from the customer's Contacts
                    // and registered under collectionName for the Contact field.
                    ValueList collection =
                            new ValueListImpl( customer.getValue( "Contacts" )
                                    .collectionValue() );

                    application.getCollectionManager()
                            .setCollection( collectionName, collection );

                    if( !collection.contains( document.getValue( "Contact" ) ) ) {
                        document.setValue( "Contact", new Value( Value.TYPE_DOCUMENT_LINK ) );
                    }
                }

            }

            // Only contract types with both InitialPeriod and RenewalPeriod get the period fields.
            if( document.hasValue( "InitialPeriod" ) && document.hasValue( "RenewalPeriod" ) ) {
                document.setValue( "ContractBegin", project.getValue( "ProjectBeginDatePlanning" ) );
                document.setValue(
                        "InitialPeriodEnd",
                        project.getValue( "ProjectEndDatePlanning" )
                );

                DateTime begin = document.dateValue( "ContractBegin" );
                DateTime end = document.dateValue( "InitialPeriodEnd" );

                if( begin != null && end != null ) {
                    // Each date becomes a month index year*12+month, and the day of the month is
                    // ignored.
                    int monthBegin = begin.get( java.util.Calendar.YEAR ) * 12 + begin.get(
                            java.util.Calendar.MONTH
                    );

                    // the initial period is counted in months, both ends inclusive
                    int monthEnd = end.get( java.util.Calendar.YEAR ) * 12 + end.get(
                            java.util.Calendar.MONTH
                    );

                    int numberMonths = monthEnd - monthBegin;
                    // For example, a begin in March and an end in February of the next year differ
                    // by 11 indexes, giving 12; begin and end in the same month give 1.
                    numberMonths++;

                    document.setValue( "InitialPeriod", numberMonths );
                }
            }

            // Redisplay once every field is set, so the view shows the project data.
            view.redisplay();

        }
    }

}
