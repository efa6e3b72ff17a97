/*
 * Turns the sales pipeline document shown in a view into follow-up records: a project, a
 * controlling sheet with vote results, or an Action. Each public action method returns early when
 * checkSaved(view) is false, then reads the view's document, creates and saves new documents
 * through the application, links them back to the pipeline and shows the result. newProject
 * collects every validation problem into one Log and creates nothing while any is logged; it then
 * either refreshes a controlling sheet and mails through ControllingSheetUtils, or mails the
 * project managers itself. newProject and offerValidation share
 * createControllingSheetFromSalesPipeline, which stores the new sheet and links it onto the
 * pipeline, while tenderAssignation builds its own sheet with vote results.
 */
package de.norvovex.views;

import com.cyteto.bsmcommons.StringList;
import com.cyteto.v20.BSM;
import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.access.DirectoryService;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.Server;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.base.ValueListImpl;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.locale.Phrase;
import com.cyteto.v20.log.MemoryLog;
import com.cyteto.v20.mail.BsmMailer;
import com.cyteto.v20.mail.mail2.persistency.PersistentMail;
import com.cyteto.v20.mail.mail2.recipient.EntityBasedExternalRecipient;
import com.cyteto.v20.mail.mail2.recipient.EntityBasedInternalRecipient;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.Log;

import de.norvovex.pmkernel.util.ControllingSheetUtils;
import de.norvovex.projectile.Projectile;

import java.awt.event.ActionEvent;

/**
 * The three lifecycle overrides do nothing; all behaviour lives in the public methods taking an
 * ActionEvent and a View.
 */
public class ActionListener_SalesPipeline

    extends AbstractFrontendListener {



    @Override
    public void afterViewCreation( ActionEvent actionEvent, View view ) {

    }


    @Override
    public void afterTabChange( ActionEvent actionEvent, View view ) {

    }


    @Override
    public void afterToolbarAction( ActionEvent actionEvent, View view ) {

    }


    /**
     * Validates the pipeline, creates a project from it and announces the creation. Every problem
     * becomes a warning in a single Log, so the user sees all of them at once and no document is
     * created or saved while any warning exists.
     */
    public void newProject( ActionEvent actionEvent, View view )
        throws Exception {

        if( !checkSaved( view ) ) {
            return;
        }

        Application application = view.getApplication();
        Document document = view.getDocument();

        DateTime begin = null;
        DateTime ende = null;
        String description = "";
        ValueList projectmanager = new ValueListImpl( application );
        Log log = new Log();

        // Each check runs only when the document has the field, so a pipeline without that field
        // skips the check instead of failing it.
        if( document.hasValue( "ProjectManagers" ) ) {
            if( document.collectionValue( "ProjectManagers" ).size() < 1 ) {
                log.log( Log.WARNING, new LocalizedString( "Validity", "No project manager selected" ) );
            }
            else {
                projectmanager = document.collectionValue( "ProjectManagers" );
            }
        }

        if( document.hasValue( "ProjectBegin" ) ) {
            if( !document.getValue( "ProjectBegin" ).isNull() ) {
                begin = document.dateValue( "ProjectBegin" );
            }
            else {
                log.log( Log.WARNING, new LocalizedString( "Validity", "No begin date selected" ) );
            }
        }

        if( document.hasValue( "ProjectEnd" ) ) {
            if( !document.getValue( "ProjectEnd" ).isNull() ) {
                ende = document.dateValue( "ProjectEnd" );
            }
            else {
                log.log( Log.WARNING, new LocalizedString( "Validity", "No end date selected" ) );
            }
        }

        // The order check needs both dates; a begin later than the end makes compare return a
        // positive number and adds a warning, while equal dates pass.
        if( begin != null && ende != null ) {
            if( begin.compare( ende ) > 0 ) {
                log.log( Log.WARNING, new LocalizedString( "Validity", "Begin and End in wrong order" ) );
            }
        }

        if( document.hasValue( "Description" ) ) {
            if( !document.getValue( "Description" ).isNull() ) {
                description = document.stringValue( "Description" );
            }
            else {
                log.log( Log.WARNING, new LocalizedString( "Validity", "No description stated" ) );
            }
        }

        DocumentTemplate template = application.getTemplate( "Project" );

        // An already filled Project link blocks creation only when the Project template's
        // SalesPipeline field has the property SetSalesPipelineByCreation set to true; "0" is the
        // default used when the property is missing.
        if( document.hasValue( "Project" )
            && template.hasValue( "SalesPipeline" )
            && template.getField( "SalesPipeline" ).getProperty
            ( "SetSalesPipelineByCreation",
              new Value( "0" ) )
            .booleanValue() ) {

            if( !document.getValue( "Project" ).isNull() ) {
                log.log
                    ( Log.WARNING,
                      BSM.local( "Validity", "Project is already assigned" ) );
            }
        }

        // check if project controlling required values are in place
        if( document.hasValue( "ControllingSheet" ) ) {
            // These fields are checked only when the pipeline has a ControllingSheet field, and
            // each one only if present; an empty one adds a mustNotBeEmpty warning naming the
            // field's localized label.
            String[] values =
                { "Unit",
                   "CommercialFocalPoint",
                   "TechnicalFocalPoint",
                   "DepCommFocalPoint",
                   "DepTechFocalPoint",
                   "OfferProjectLeader" };

            for( String value : values ) {
                if( document.hasValue( value ) && document.getValue( value )
                    .isNull() ) {
                    log.log
                        ( Log.WARNING,
                          Phrase.mustNotBeEmpty( Loc.name( value ) ) );
                }
            }
        }

        // Any warning shows the log and ends the action here, so nothing has been saved yet.
        if( log != null && log.size() > 0 ) {
            view.showLog( log, false );
        }
        else {

            // The project is built by ControllingSheetUtils and saved before the pipeline, the
            // controlling sheet or the mail refer to it.
            Document project = ControllingSheetUtils.createProjectFromSalesPipeline( document );
            project.save( true, false );

            if( project.hasValue( "SalesPipeline" ) ) {
                // The back link from pipeline to project is written only when the project's
                // SalesPipeline field has SetProjectInSalesPipelineByCreation true; the pipeline
                // is then saved again to keep that link.
                if( project.getProperty( "SalesPipeline",
                    "SetProjectInSalesPipelineByCreation",
                    new Value( "0" ) ).booleanValue() ) {
                    document.setValue( "Project",
                        project.createDocumentLink() );
                    document.save( true, false );
                }
            }

            // With a ControllingSheet field the sheet branch runs and this method sends no mail of
            // its own; only without that field does the else branch mail the project managers.
            if( document.hasValue( "ControllingSheet" ) ) {

                Document controllingSheet =
                    document.followLink( "ControllingSheet", false );

                // A linked sheet is kept only when its Status is already "Z1"; a missing sheet, or
                // one with any other status, is replaced by a fresh sheet built from the pipeline
                // and set to "Z1", and the old one is deleted first.
                if( controllingSheet == null ||
                    !controllingSheet.stringValue( "Status" ).equals( "Z1" ) ) {

                    if( controllingSheet != null ) {
                        ControllingSheetUtils.
                            deleteControllingSheet( controllingSheet );
                    }

                    controllingSheet =
                        createControllingSheetFromSalesPipeline( document );
                    controllingSheet.setValue( "Status", "Z1" );
                }

                // In both cases the sheet gets the project link and is saved before the
                // "Project_Created" mail is sent for it.
                controllingSheet.setValue( "Project", new Value( project ) );

                controllingSheet.save( true, false );

                ControllingSheetUtils.createAndSendMail( controllingSheet, "Project_Created" );
            }
            else {

                DirectoryService directory =
                    application.getComponentOfType( DirectoryService.class );
                Projectile projectile =
                    application.getComponentOfType( Projectile.class );

                final PersistentMail mail =
                    PersistentMail.createNew( application,
                        ( byte ) 1,
                        "DRAFTS" );
                LocalizedString text_projectcreation =
                    new LocalizedString( "Application",
                        "Project $0 has been created in which you are project manager",
                        project.getDisplayName( false ) );
                // When external is false, every manager becomes an internal recipient; when it is
                // true, managers with an Email value become external recipients and a link to the
                // pipeline is added to the text.
                boolean external =
                    projectile.getSettings().getProjectFromSalesPipelineMailExternal();

                ValueList recipients = new ValueListImpl( application );
                ValueList pmanager =
                    document.collectionValue( "ProjectManagers" );

                recipients.add( pmanager, false, ( byte ) 1 );

                // No mail is built or sent when the pipeline lists no project managers.
                if( recipients.size() > 0 ) {

                    String link = "";

                    for( int i = 0; i < recipients.size(); i++ ) {

                        Document mailrecipient = null;

                        DocumentLink dLink =
                            recipients.get( i )
                                .documentLinkValue();

                        // Access control is switched off on the link before the recipient is
                        // loaded; an AccessException still leaves mailrecipient null, and a
                        // datastore error is logged and does the same.
                        dLink.setAccessControl( false );

                        try {
                            mailrecipient =
                                application.getDocument
                                    ( dLink );
                        }
                        catch( AccessException ex ) {
                        }
                        catch( DatastoreException ex ) {
                            application.log( ex );
                        }

                        // A recipient that could not be loaded still gets mail, falling back to an
                        // internal recipient in the else branch below.
                        if( mailrecipient != null ) {
                            if( !external ) {
                                mail.addRecipient( new EntityBasedInternalRecipient
                                    ( application.getClientId(),
                                        directory,
                                        application.getAccessManager(),
                                        recipients.get( i )
                                            .documentLinkValue() ) );
                            }
                            else {

                                if( mailrecipient.getValue( "Email" ).isNull() ) {

                                    mail.addRecipient( new EntityBasedInternalRecipient
                                        ( application.getClientId(),
                                            directory,
                                            application
                                                .getAccessManager(),
                                            recipients.get( i )
                                                .documentLinkValue() ) );
                                }
                                else {

                                    mail.addRecipient( new EntityBasedExternalRecipient
                                        ( directory,
                                            application.getClientId(),
                                            recipients.get( i )
                                                .documentLinkValue() ) );

                                    // The link points at the pipeline document, not the project,
                                    // and is the same for every external recipient; it is appended
                                    // to the mail text as an HTML anchor captioned with
                                    // System/Link.
                                    link =
                                        Server.getServer()
                                        .createExternalDocumentURL
                                        ( document.getClientId(),
                                            document
                                                .createDocumentLink() );
                                    link =
                                        "<br>" +
                                        "<a href=\"" +
                                        link + "\">" +
                                        application
                                            .getCaption( "System", "Link" ) +
                                        "</a>";
                                }
                            }
                        }
                        else {
                            mail.addRecipient( new EntityBasedInternalRecipient
                                ( application.getClientId(),
                                    directory,
                                    application.getAccessManager(),
                                    recipients.get( i )
                                        .documentLinkValue() ) );
                        }
                    }

                    // The project is attached as a reference, and the subject is the localized
                    // "New project created" caption, a colon and the project's display name.
                    mail.addReference( new DocumentLink( project ) );
                    mail.setSubject( application
                        .getCaption( "Application", "New project created" ) +
                        ": " + project.getDisplayName() );
                    mail.setText( text_projectcreation.toString( application ) + link );

                    // Send errors are gathered in a MemoryLog and written to the application log
                    // only, so the user is not shown them.
                    MemoryLog log2 = new MemoryLog( application );
                    BsmMailer.getInstance().send( mail, log2 );

                    if( log2.hasErrors() ) {
                        application.log( log2.toString( application ) );
                    }
                }
            }

            // The new project is opened in every branch that reached creation.
            application.show( project );
        }
    }


    /**
     * Starts the controlling workflow for an offer. It refuses when the offer already links a
     * controlling sheet; otherwise it creates a sheet with status "A", copies offer data, adds
     * technical and commercial vote results, and finally links the sheet onto the offer.
     */
    public void tenderAssignation( ActionEvent actionEvent, View view ) throws Exception {

        if( !checkSaved( view ) ) {
            return;
        }

        Application application = view.getApplication();
        Document offer = view.getDocument();

        if( !offer.getValue( "ControllingSheet" ).isNull() ) {
            view.showInfo( "Workflow", "Workflow has already been started" );
            return;
        }

        Projectile projectile =
                application.getComponentOfType( Projectile.class );
        // One timestamp taken from the application's local time serves as both the creation time
        // and the base for FirstTurn.
        DateTime now = new DateTime( application.getLocalTime().now() );

        Document processedOffer =
            application.create( "ControllingSheet" );
        processedOffer.setValue( "SalesPipeline", new Value( offer ) );

        processedOffer.autoNumber( "Id" );
        processedOffer.setValue( "Status", "A" );

        processedOffer.setValue( "CreatedBy",
            new Value( projectile.getUser() ) );
        processedOffer.setValue( "CreatedAt", now );

        processedOffer.setValue( "Customer",
            offer.getValue( "Customer" ) );

        processedOffer.setValue( "Notes",
            offer.getValue( "Notes" ) );

        processedOffer.setValue( "OfferDueDate",
            offer.getValue( "OfferDueDate" ) );

        processedOffer.setValue( "BidConferenceDate",
            offer.getValue( "BidConferenceDate" ) );

        processedOffer.setValue( "BidConferenceDetails",
            offer.getValue( "BidConferenceDetails" ) );

        processedOffer.setValue( "ProjectFolderPath",
            offer.getValue( "OfferFolderPath" ) );

        processedOffer.setValue( "CommercialState", "Waiting" );

        processedOffer.setValue( "TechnicalState", "Waiting" );

        processedOffer.setValue( "ManagementState", "Not prompted" );

        // FirstTurn is set to 8 hours after creation, computed by ControllingSheetUtils.addHours.
        processedOffer.setValue( "FirstTurn",
                ControllingSheetUtils.addHours(application, now, 8 ) );

        // The sheet is stored before the vote results are built from it, and saved a second time
        // once both result lists are set.
        processedOffer.save( true, false );

        ValueList technicalFPAResults = new ValueList();

        // Gathers every UnitManagers entry of every Unit document the query returns; each one gets
        // its own technical vote result below.
        ValueList collection = new ValueList();
        for( Document unit: application.perform( Query.create( "Unit" ) ) ){
            for( Value manager: unit.collectionValue( "UnitManagers" ) ){
                collection.add( manager, ( byte ) 1 );
            }
        }

        for( Value value : collection ) {
            Document technicalFPA =
                ControllingSheetUtils.createVoteResultTechnical( processedOffer, value );
            technicalFPA.save( true, false );

            technicalFPAResults.add( technicalFPA );
        }
        processedOffer.setValue( "TechnicalFPA", technicalFPAResults );

        ValueList commercialFPAResults = new ValueList();

        collection = new ValueList();
        // Commercial vote candidates are all values the FinalCFP field offers as available, not a
        // FinalCFP value set on this sheet.
        for( Value availableValue : processedOffer.getField( "FinalCFP" ).getAvailableValues( application ) ){
            collection.add( availableValue, ( byte ) 1 );
        }

        for( Value value : collection ) {
            Document commercialFPA =
                    ControllingSheetUtils.createVoteResultCommercial( processedOffer, value );
            commercialFPA.save( true, false );

            commercialFPAResults.add( commercialFPA );
        }
        processedOffer.setValue( "CommercialFPA", commercialFPAResults );

        processedOffer.save( true, false );

        // Writing this link onto the offer is what makes the check at the top refuse a second
        // start.
        offer.setValue( "ControllingSheet",
            new Value( processedOffer ) );
        offer.save( true, false );

        application.show( processedOffer );
    }


    /**
     * Checks that the pipeline is ready for offer validation, then prepares its controlling sheet.
     * All problems are gathered into one text and shown together; with any problem, nothing is
     * changed.
     */
    public void offerValidation( ActionEvent actionEvent, View view ) throws Exception {

        if( !checkSaved( view ) ) {
            return;
        }

        Application application = view.getApplication();
        Document salesPipeline = view.getDocument();

        // The labels of all empty mandatory fields are joined with ", " into one message; for
        // example, an empty Project and Unit give a single message naming both.
        String[] mandatoryFields = { "Project", "Unit", "OfferProjectLeader", "CommercialFocalPoint" };
        String infoLog = "";
        StringList missingFieldLabels = new StringList( ", " );
        for( String field : mandatoryFields ) {

            if( salesPipeline.getValue( field ).isNull() ) {

                missingFieldLabels.add( Loc.name( field ).toString( application ) );
            }
        }
        if( !missingFieldLabels.isEmpty() ) {

            LocalizedString phrase = Phrase.mustNotBeEmpty( missingFieldLabels.toString() );
            infoLog += phrase.toString( application ) + "\n";
            infoLog += application.getCaption( "Value.ControllingSheetStatus",
                "Please fill mandatory fields" ) + "\n";
        }

        // SalesPhase must equal exactly the stored value "3 - Offer Redaction"; any other phase
        // adds a message showing the expected and the actual localized phase.
        if( !salesPipeline.stringValue( "SalesPhase" ).equals( "3 - Offer Redaction" ) ) {

            LocalizedString phrase = Phrase.wrong( Loc.name( "SalesPhase" ).toString( application ),
                new LocalizedString( "Value.SalesPhase", "3 - Offer Redaction" ).toString( application ),
                new LocalizedString( "Value.SalesPhase", salesPipeline.stringValue( "SalesPhase" ) ).toString( application ) );
            infoLog += phrase.toString( application ) + "\n";
        }

        if( !infoLog.isEmpty() ) {
            view.showInfo( infoLog );
            return;
        }

        Document controllingSheet =
            salesPipeline.followLink( "ControllingSheet", false );

        // A missing sheet is created, which also links it onto the pipeline; an existing sheet
        // loses its workflow and every OfferValidations vote result, so a repeated validation
        // starts without the old ones.
        if( controllingSheet == null ) {
            controllingSheet = createControllingSheetFromSalesPipeline( salesPipeline );
        }
        else {
            ControllingSheetUtils.deleteWorkflow( controllingSheet );

            for( Document voteResult : ControllingSheetUtils.getVoteResults( controllingSheet, "OfferValidations" ) ) {

                voteResult.delete( "Shredder" );
            }
        }

        // Both paths reach here with a stored sheet, which gets status "I" and the values copied
        // below.
        controllingSheet.setValue( "Status", "I" );

        controllingSheet.setValue( "Project", salesPipeline.getValue( "Project" ) );
        // Currency is read through the chain from the pipeline's Project to that project's
        // Customer to the customer's Currency.
        controllingSheet.setValue( "Currency", salesPipeline.getLinked( "Project.Customer.Currency" ) );

        controllingSheet.setValue( "ProjectCategory", salesPipeline.getValue( "Category" ) );
        controllingSheet.setValue( "CalcExpReturn", salesPipeline.getValue( "CalcExpReturn" ) );

        controllingSheet.setValue( "OffshorePart", salesPipeline.getValue( "OffshorePart" ) );
        controllingSheet.setValue( "OffshorePartValue", salesPipeline.getValue( "OffshorePartValue" ) );
        controllingSheet.setValue( "ITCostPart", salesPipeline.getValue( "ITCostPart" ) );
        controllingSheet.setValue( "ITCostPartValue", salesPipeline.getValue( "ITCostPartValue" ) );
        controllingSheet.setValue( "ProjectMgmtPart", salesPipeline.getValue( "ProjectMgmtPart" ) );
        controllingSheet.setValue( "ProjectMgmtPartValue", salesPipeline.getValue( "ProjectMgmtPartValue" ) );
        controllingSheet.setValue( "NegotiationMargin", salesPipeline.getValue( "NegotiationMargin" ) );
        controllingSheet.setValue( "NegotiationMarginValue", salesPipeline.getValue( "NegotiationMarginValue" ) );
        controllingSheet.setValue( "WeighedRisk", salesPipeline.getValue( "WeighedRisk" ) );
        controllingSheet.setValue( "MaximumRisk", salesPipeline.getValue( "MaximumRisk" ) );
        controllingSheet.setValue( "WeighedReturn", salesPipeline.getValue( "WeighedReturn" ) );
        controllingSheet.setValue( "MaximumReturn", salesPipeline.getValue( "MaximumReturn" ) );

        // The type and planning dates are copied only when the linked project can be loaded;
        // otherwise those three fields keep their previous values.
        Document project = salesPipeline.followLink( "Project", false );

        if( project != null ) {

            controllingSheet.setValue( "ProjectType", project.getValue( "TypeCommision" ) );
            controllingSheet.setValue( "OfferIntervalBegin", project.getValue( "ProjectBeginDatePlanning" ) );
            controllingSheet.setValue( "OfferIntervalEnd", project.getValue( "ProjectEndDatePlanning" ) );
        }

        controllingSheet.save( true, false );

        application.show( controllingSheet );
    }


    /**
     * Builds and saves a new controlling sheet from the pipeline, then sets the pipeline's
     * ControllingSheet link and saves the pipeline, so callers get a sheet that is already stored
     * and linked. It sets no Status; both callers set one afterwards.
     */
    private Document createControllingSheetFromSalesPipeline( Document salesPipeline ) throws Exception {

        Application application = salesPipeline.getApplication();
        Projectile projectile =
                application.getComponentOfType( Projectile.class );
        DateTime now = new DateTime( application.getLocalTime().now() );

        // create ControllingSheet
        Document controllingSheet =
            application.create( "ControllingSheet" );

        controllingSheet.setValue( "SalesPipeline", new Value( salesPipeline ) );

        controllingSheet.autoNumber( "Id" );
        controllingSheet.setValue( "CreatedBy", new Value( projectile.getUser() ) );
        controllingSheet.setValue( "CreatedAt", now );
        controllingSheet.setValue( "Customer", salesPipeline.getValue( "Customer" ) );
        controllingSheet.setValue( "Notes", salesPipeline.getValue( "Notes" ) );

        controllingSheet.setValue( "OfferDueDate", salesPipeline.getValue( "OfferDueDate" ) );
        controllingSheet.setValue( "BidConferenceDate", salesPipeline.getValue( "BidConferenceDate" ) );
        controllingSheet.setValue( "BidConferenceDetails", salesPipeline.getValue( "BidConferenceDetails" ) );
        controllingSheet.setValue( "ProjectFolderPath", salesPipeline.getValue( "OfferFolderPath" ) );
        controllingSheet.setValue( "FinalCFP", salesPipeline.getValue( "CommercialFocalPoint" ) );
        controllingSheet.setValue( "FinalTFP", salesPipeline.getValue( "TechnicalFocalPoint" ) );
        controllingSheet.setValue( "CommercialDeputy", salesPipeline.getValue( "DepCommFocalPoint" ) );
        controllingSheet.setValue( "TechnicalDeputy", salesPipeline.getValue( "DepTechFocalPoint" ) );
        controllingSheet.setValue( "OfferProjectLeader", salesPipeline.getValue( "OfferProjectLeader" ) );
        controllingSheet.setValue( "CustomerId", salesPipeline.getValue( "ReferenceCustomer" ) );
        controllingSheet.setValue( "Unit", salesPipeline.getValue( "Unit" ) );

        ValueList offerManagers = salesPipeline.collectionValue( "ProjectManagers" );

        // A non-empty ProjectManagers list overrides the OfferProjectLeader copied above with its
        // first entry; for example, managers M1 and M2 make M1 the leader.
        if( !offerManagers.isEmpty() ) {
            controllingSheet.setValue( "OfferProjectLeader", offerManagers.get( 0 ) );
        }

        controllingSheet.save( true, false );

        // assign ControllingSheet to SalesPipeline
        salesPipeline.setValue( "ControllingSheet", new Value( controllingSheet ) );
        salesPipeline.save( true, false );

        return controllingSheet;
    }


    /**
     * Creates an Action for the pipeline's customer and links it to the pipeline only when the
     * Action document has a SalesPipeline field; it is saved before it is shown.
     */
    public void newAction(ActionEvent actionEvent, View view) throws Exception {

        if ( !checkSaved( view) ) {
            return;
        }

        Application application = view.getApplication();
        Document document = view.getDocument();

        Document doc = application.create( "Action");
        doc.setValue("Customer", document.getValue("Customer"));
        if (doc.hasValue("SalesPipeline"))
            doc.setValue("SalesPipeline", document.createDocumentLink());
        doc.save(true, false);

        application.show(doc);
    }
}
