package de.norvovex.views;

import com.cyteto.v20.J;
import com.cyteto.v20.access.DirectoryService;
import com.cyteto.v20.access.User;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.QueryExpression;
import com.cyteto.v20.document.ChangeState;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Sorting;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.ViewDialog;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.util.DateTime;
import de.norvovex.config.ProjectileSettings;
import de.norvovex.modules.hoai.HOAIModule;
import de.norvovex.modules.hoai.HOAIUtils;
import de.norvovex.modules.msproject.ExportView;
import de.norvovex.pmkernel.ContractStatus;
import de.norvovex.pmkernel.InvoiceStatus;
import de.norvovex.pmkernel.cache.ComputationCache;
import de.norvovex.pmkernel.util.ProjectUtils;
import de.norvovex.project.ConfirmationLine;
import de.norvovex.project.Contract;
import de.norvovex.project.OfferHeader;
import de.norvovex.project.OfferLine;
import de.norvovex.project.Project;
import de.norvovex.projectPlanning.MainView;
import de.norvovex.projectPlanning.column.PlanningColumns;
import de.norvovex.projectWorkflow.ProjectWorkflowConfig;
import de.norvovex.projectile.CostManager;
import de.norvovex.projectile.Projectile;
import de.norvovex.views.project.Aventis_Paketerfassung;
import de.norvovex.views.project.CreateItemSheetsDialog;
import de.norvovex.views.project.MoveStructure;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class ActionListener_Project extends AbstractFrontendListener {

  public void projectPlanning( ActionEvent actionEvent, View view )
      throws Exception {
    if ( !checkSaved( view ) )
      return;

    if ( !checkMsProject( view ) )
      return;

    Document document = view.getDocument();
    Application application = document.getApplication();

    // access level 3 is required to open the planning
    if ( application.getAccessManager()
        .getAccess( document ) < 3 ) {
      view.showError( "Access", "Access denied" );
    } else {
      PlanningColumns planningColumns = ( PlanningColumns ) application
          .getComponentOfType( PlanningColumns.class );
      application
          .show( new MainView( application, new DocumentLink( document ),
              planningColumns ) );
    }
  }


  public void newOffer( ActionEvent actionEvent, View view )
      throws Exception {
    if ( !checkSaved( view ) )
      return;

    Document document = view.getDocument();
    Application application = document.getApplication();
    Projectile projectile = ( Projectile ) application
        .getComponentOfType( Projectile.class );

    /* Prüfen, ob bereits ein Angebot existiert */
    DocumentTemplate offerTemplate = application.getTemplate( "OfferHeader" );
    Value oneOfferPerProject = offerTemplate.getField( "Offer" )
        .getProperty( "OneDocumentPerProject" );

    // A missing OneDocumentPerProject property counts as false, so in that case several offers per
    // project are allowed.
    if ( ( oneOfferPerProject != null ) && oneOfferPerProject.booleanValue()) {
      boolean hasOtherOffers =
          de.norvovex.templates.application.ActionListener_OfferHeader.checkForOtherOffers( document );
      if ( hasOtherOffers ) {
        String message = application.getCaption( "Validity",
            "There is already one offer which belongs to this project" );
        view.showDialog( new ViewDialog( ( byte ) 1, message, null ) );
        return;
      }
    }
    
    /* Prüfen, ob Vertrag vorhanden */
    DocumentTemplate contractTemplate = application.getTemplate( "Contract" );
    // The fixed price contract check runs only if the Contract template has a ContractStatus field
    // and the project has BuyingCenterKnown. A null TypeCommision skips it as well.
    if ( contractTemplate.hasValue( "ContractStatus" ) ) {
      if ( document.hasValue( "BuyingCenterKnown" ) ) {
        if ( !( document.getValue( "TypeCommision" ).isNull() )
            && ( document.stringValue( "TypeCommision" ).equals( "Festpreis" ) ) ) {
          // A Festpreis project needs an ACCEPTED contract before an offer can be made. Without
          // one, no header is created.
          Document otherContract = Contract.checkOtherContractsForProject(
              document, ContractStatus.ACCEPTED );
          if ( otherContract == null ) {
            String message = new LocalizedString( "Validity",
                "There is no valid contract for project" )
                    .toString( application );
            view.showDialog(
                new ViewDialog( ( byte ) 1, message, null ) );
            return;
          }
        }
      }
    }
    
    // Check ErrorMsg wen ResponsibleEmployee field is empty
    Value checkResponsibleEmployeesInOfferCreation =
        document.getProperty( "CheckResponsibleEmployeesInOfferCreation" );
    // This check is opt-in through a document property. A null property disables it, and it
    // applies only to External projects, which need both responsible fields filled.
    if ( (checkResponsibleEmployeesInOfferCreation != null) &&
        (checkResponsibleEmployeesInOfferCreation.booleanValue()) ){
      if ( document.booleanValue( "External" ) ) {
        if ( J.isNull( document.getValue( "OverallResponsibility" ) ) || J.isNull( document.getValue( "ResponsibleEmployee2" ) ) ){
          String message = new LocalizedString( "Validity",
              "Responsible Employees fields must be filled" )
                  .toString( application );
          view.showDialog( new ViewDialog( ( byte ) 2, message, null ) );
          return;
        }
      }
    }

    /* Analysefelder prüfen */
    List<String> exclude = new ArrayList<>();
    // AnalysisTeam is left out of the analysis field check, so an empty team does not block offer
    // creation.
    exclude.add( "AnalysisTeam" );
    boolean projectAnalysisValid =
        OfferHeader.checkAnalysisFields( document, true, exclude );

    if ( !projectAnalysisValid ) {
      String message = new LocalizedString( "Validity",
          "Classification = project: fields on analysis tab have to be filled first" )
              .toString( application );
      view.showDialog( new ViewDialog( ( byte ) 2, message, null ) );
      return;
    }

    boolean allowInternalOffers =
        projectile.getSettings().getAllowInternalOffers();
    boolean saveFixedPriceOffers =
        projectile.getSettings().getSaveNewFixedPriceOffers();
    boolean includeAllPositions =
        projectile.getSettings().getIncludeCostsInNewOffers();

    // When internal offers are disallowed, the project must be External and also have a Customer.
    // Either one missing aborts the action.
    if ( !allowInternalOffers
        && ( !document.booleanValue( "External" )
            || document.getValue( "Customer" ).isNull() ) ) {
      view.showDialog( new ViewDialog( ( byte ) 1,
          application.getCaption( "Error",
              "Offers may only be created for external projects" ),
          null ) );
      return;
    }

    Document offerHeader = application.createDocument( "OfferHeader" );
    // For HOAI work stage projects, the offer is attached to ParentProject instead of the stage
    // itself.
    if (application.hasModule( HOAIModule.MODULE_NAME ) &&
        HOAIUtils.isWorkStageProject( application, document )) {
      offerHeader.setValue( "Project", new Value( document.documentLinkValue( "ParentProject" ) ) );
    } else {
      offerHeader.setValue( "Project", new Value( document.createDocumentLink() ) );
    }

    if (J.notNull( offerHeader.getProperty( "FillOfferDate" ) ) && offerHeader
        .getProperty( "FillOfferDate" ).booleanValue()) {
      // OfferDate is set to now only if neither the new header nor the project already carries
      // one.
      if (J.isNull( offerHeader.getValue( "OfferDate" ) ) && J.isNull( document.getValue( "OfferDate" ) )) {
        offerHeader.setValue( "OfferDate", new DateTime( System.currentTimeMillis() ) );
      }
    }

    /* Fixpreis ins neue Angebot übernehmen */
    if ( ( saveFixedPriceOffers || includeAllPositions )
        && !( document.getValue( "TypeCommision" ).isNull() )
        && ( document.stringValue( "TypeCommision" ).equals( "Festpreis" ) ) ) {
      // The header is saved before the fixed price line is built, because the line links back to
      // it through createDocumentLink.
      offerHeader.save( true );

      Document offerLine = application.create( "OfferLine" );
      String description = application.getCaption( "Application",
          "Fixed price position" );
      double amount = 0.0d;
      if ( document.hasValue( "RevenueTotal" ) ) {
        amount = document.doubleValue( "RevenueTotal" );
      }
      double surcharges = 0.0d;
      if ( document.hasValue( "SurchargeFixedPrice" ) ) {
        surcharges += document.doubleValue( "SurchargeFixedPrice" );
      }
      if ( document.hasValue( "SurchargeRisk" ) ) {
        surcharges += document.doubleValue( "SurchargeRisk" );
      }
      if ( document.hasValue( "SurchargeProjectManagement" ) ) {
        surcharges += document.doubleValue( "SurchargeProjectManagement" );
      }
      if ( document.hasValue( "SurchargeGuaranty" ) ) {
        surcharges += document.doubleValue( "SurchargeGuaranty" );
      }
      double fixedPrice = document.doubleValue( "Budget" );
      double offerPrice = document.doubleValue( "CurrentOfferAmountNetto" );
      double projectBudget = document.doubleValue( "ProjectBudget" );

      // The fallback only applies when RevenueTotal is missing or zero. It tries Budget first,
      // then CurrentOfferAmountNetto, then ProjectBudget, and takes the first one that is
      // positive. If none is positive, amount stays 0 and the line is still created with a zero
      // external amount.
      if ( amount == 0.0d ) {
        if ( fixedPrice > 0.0d ) {
          amount = fixedPrice;
        } else if ( offerPrice > 0.0d ) {
          amount = offerPrice;
        } else if ( projectBudget > 0.0d ) {
          amount = projectBudget;
        }
      }
      // Surcharges are percentages added together before they are applied once. Example: amount
      // 10000 with surcharges 5 and 3 gives 10000 * 108 / 100 = 10800.
      amount *= ( 100 + surcharges ) / 100;

      double projectPlannedCost = document.doubleValue( "ProjectWorkCost" );

      offerLine.setValue( "Offer", offerHeader.createDocumentLink() );
      offerLine.setValue( "Description", description );
      offerLine.setValue( "AmountInternal", projectPlannedCost );
      offerLine.setValue( "AmountExternal", amount );
      offerLine.getValue( "Cost" ).setValue( CostManager.getInstance()
          .getProjectCost( application ) );
      offerLine.save( true );

      offerHeader.collectionValue( "OfferLines" ).add(
          new Value( offerLine.createDocumentLink() ) );
      // The header is reloaded after the line link is added, so it picks up the saved line and
      // anything recalculated from it.
      offerHeader.reload();
    }


    // Job and budget lines are added after any fixed price line, so when both settings are on, the
    // fixed price position comes first in OfferLines.
    if ( includeAllPositions ) {
      // This save is repeated in case the fixed price block did not run. Every OfferLine must
      // reference an existing header.
      offerHeader.save( true );
      ComputationCache recalculateCache = projectile.getComputationCache();
      Project projectUtil = new Project( document );
      CollectionDocument jobs = projectUtil.getJobs( true, false );

      // Jobs and budgets are sorted ascending by Number, so the lines are created and appended in
      // that order. One Sorting object is shared by both lists.
      Sorting s = new Sorting();
      s.sort( "Number", true );
      jobs.sort( s.getComparator( application ) );

      // line type 0: job, line type 1: budget
      for ( int j = 0; j < jobs.getDocumentCount(); j++ ) {
        // Byte 0 marks a line built from a job and byte 1 marks a line built from a budget. All
        // lines share one ComputationCache from the Projectile component.
        OfferLine line = new OfferLine( offerHeader, jobs.getDocument( j ),
            ( byte ) 0, recalculateCache );
        Document lineDoc = line.getDocument();
        lineDoc.save( true, false );
        offerHeader.collectionValue( "OfferLines" ).add(
            new Value( lineDoc.createDocumentLink() ) );
      }
      CollectionDocument budgets = projectUtil.getBudgets( true, false );
      budgets.sort( s.getComparator( application ) );
      for ( int b = 0; b < budgets.getDocumentCount(); b++ ) {
        OfferLine line = new OfferLine( offerHeader, budgets.getDocument( b ),
            ( byte ) 1, recalculateCache );
        Document lineDoc = line.getDocument();
        lineDoc.save( true, false );
        offerHeader.collectionValue( "OfferLines" ).add(
            new Value( lineDoc.createDocumentLink() ) );
      }
      // The header is saved only after all line links are appended, so the OfferLines collection
      // is persisted in one save.
      offerHeader.save( true, false );
      offerHeader.reload();
    }
    application.show( offerHeader );
  }


  public void newConfirmation( ActionEvent actionEvent, View view )
      throws Exception {
    if ( !checkSaved( view ) )
      return;

    Document document = view.getDocument();
    Application application = document.getApplication();
    Projectile projectile = ( Projectile ) application
        .getComponentOfType( Projectile.class );
    boolean includeAllPositions =
        projectile.getSettings().getIncludeCostsInNewConfirmations();
    // Without a ConfirmationHeader template, the action does nothing and shows no message.
    if ( application.hasTemplate( "ConfirmationHeader" ) ) {
      Document confirmationHeader =
          application.createDocument( "ConfirmationHeader" );

      // This uses the same HOAI redirect to ParentProject as newOffer, so confirmations of a work
      // stage belong to the parent project.
      if (application.hasModule( HOAIModule.MODULE_NAME ) &&
          HOAIUtils.isWorkStageProject( application, document )) {
        confirmationHeader.setValue( "Project", new Value( document.documentLinkValue( "ParentProject" ) ) );
      } else {
        confirmationHeader.setValue( "Project", new Value( document.createDocumentLink() ) );
      }

      // The header is always saved before any lines exist, even if no positions are included.
      // Lines reference the saved header.
      confirmationHeader.save( true );
      if ( includeAllPositions ) {
        ComputationCache recalculateCache = projectile.getComputationCache();
        Project projectUtil = new Project( document );
        CollectionDocument jobs = projectUtil.getJobs( true, false );

        Sorting s = new Sorting();
        s.sort( "Number", true );
        jobs.sort( s.getComparator( application ) );

        for ( int j = 0; j < jobs.getDocumentCount(); j++ ) {
          ConfirmationLine line = new ConfirmationLine( confirmationHeader,
              jobs.getDocument( j ),
              ( byte ) 0, recalculateCache );
          Document lineDoc = line.getDocument();
          lineDoc.save( true, false );
          confirmationHeader.collectionValue( "ConfirmationLines" ).add(
              new Value( lineDoc.createDocumentLink() ) );
        }
        CollectionDocument budgets = projectUtil.getBudgets( true, false );
        budgets.sort( s.getComparator( application ) );
        for ( int b = 0; b < budgets.getDocumentCount(); b++ ) {
          ConfirmationLine line = new ConfirmationLine( confirmationHeader,
              budgets.getDocument( b ),
              ( byte ) 1, recalculateCache );
          Document lineDoc = line.getDocument();
          lineDoc.save( true, false );
          confirmationHeader.collectionValue( "ConfirmationLines" ).add(
              new Value( lineDoc.createDocumentLink() ) );
        }
        confirmationHeader.save( true, false );
        confirmationHeader.reload();
      }
      application.show( confirmationHeader );
    }
  }


  public void newSituation( ActionEvent actionEvent, View view )
      throws Exception {
    if ( !checkSaved( view ) )
      return;

    Document document = view.getDocument();
    Application application = document.getApplication();

    Document situation = application.createDocument( "Situation" );
    ValueList projects = situation.getValue( "Projects" ).collectionValue();
    projects.add( document.createDocumentLink() );
    situation.setValue( "Projects", projects );
    situation.setChangeState( ChangeState.New );
    application.show( situation );
  }


  public void newInvoice( ActionEvent actionEvent, View view )
      throws Exception {
    if ( !checkSaved( view ) )
      return;

    Document document = view.getDocument();
    Application application = document.getApplication();
    Document invoiceHeader =
        ProjectUtils.newInvoiceFromProject( application, document );
    if ( invoiceHeader != null ) {
      application.show( invoiceHeader );
    }
  }


  public void newContract( ActionEvent actionEvent, View view )
      throws Exception {
    if ( !checkSaved( view ) )
      return;

    Document document = view.getDocument();
    Application application = document.getApplication();

    Value allowInternalContracts =
        document.getProperty( "AllowInternalContracts" );
    // A missing AllowInternalContracts property means internal contracts are allowed. This default
    // is the opposite of the one used for AllowContractsOnlyForTopProjects.
    boolean internalContracts = ( allowInternalContracts == null )
        || allowInternalContracts.booleanValue();


    Value onlyForTopProjectsV =
        document.getProperty( "AllowContractsOnlyForTopProjects" );
    boolean onlyForTopProjects =
        onlyForTopProjectsV != null && onlyForTopProjectsV.booleanValue();


    // A Customer is required in every case. Internal projects pass only if internal contracts are
    // allowed.
    if ( ( document.booleanValue( "External" ) || internalContracts )
        && !( document.getValue( "Customer" ).isNull() ) ) {
      if(onlyForTopProjects && !document.getValue( "ParentProject" ).isNull()) {
        view.showError( application.getCaption( "Error",
            "Contracts may only be created for top projects" ) );
        return;
      }
      
      // Only one valid contract per project is allowed. If another one exists, its display name is
      // shown and no contract is created.
      Document otherContract =
          Contract.checkOtherContractsForProject( document );
      if ( otherContract != null ) {
        String message = new LocalizedString( "Validity",
            "There is already another valid contract for project $0 : $1",
            application.getCaption( document.createDocumentLink() ),
            otherContract.getDisplayName() ).toString( application );
        view.showDialog(
            new ViewDialog( ( byte ) 1, message, null ) );
      } else {
        Document contract = application.createDocument( "Contract" );
        contract.setValue( "Project",
            new Value( new DocumentLink( document ) ) );
        contract.setValue( "DateBegin",
            document.getValue( "ProjectBeginDatePlanning" ) );
        contract.setValue( "DateEnd",
            document.getValue( "ProjectEndDatePlanning" ) );
        contract.setChangeState( ChangeState.New );
        application.show( contract );
      }
    } else {
      view.showError( application.getCaption( "Error",
          "Contracts may only be created for external projects" ) );
    }
  }


  public void newDeliveryNote( ActionEvent actionEvent, View view )
      throws Exception {
    if ( !checkSaved( view ) )
      return;

    Document document = view.getDocument();
    Application application = document.getApplication();

    if ( document.booleanValue( "External" )
        && !( document.getValue( "Customer" ).isNull() ) ) {
      Document deliveryNote = application.createDocument( "DeliveryNote" );
      deliveryNote.setValue( "Project",
          new Value( new DocumentLink( document ) ) );
      deliveryNote.setChangeState( ChangeState.New );
      application.show( deliveryNote );
    } else {
      view.showDialog( new ViewDialog( ( byte ) 1,
          application.getCaption( "Error",
              "Delivery notes may only be created for external projects" ),
          null ) );
    }
  }


  public void newOrder( ActionEvent actionEvent, View view ) {
    if ( !checkSaved( view ) )
      return;

    Document project = view.getDocument();
    Application application = project.getApplication();

    Document orderHeader = application.createDocument( "OrderHeader" );

    // Each date is copied only when the project has it filled and the order template has the
    // matching field. The order template may lack any of these fields.
    if ( project.hasValue( "ProjectBeginDatePlanning" )
        && !project.getValue( "ProjectBeginDatePlanning" ).isNull() ) {
      Value dateBegin = project.getValue( "ProjectBeginDatePlanning" );
      if ( orderHeader.hasValue( "DateBegin" ) ) {
        orderHeader.setValue( "DateBegin", dateBegin );
      }
    }
    if ( project.hasValue( "ProjectEndDatePlanning" )
        && !project.getValue( "ProjectEndDatePlanning" ).isNull() ) {
      Value dateEnd = project.getValue( "ProjectEndDatePlanning" );
      if ( orderHeader.hasValue( "DateEnd" ) ) {
        orderHeader.setValue( "DateEnd", dateEnd );
      }
    }
    if ( orderHeader.hasValue( "Project" ) ) {
      orderHeader.setValue( "Project", new Value( new DocumentLink( project ) ) );
    }
    User user = application.getUser();

    // The Employee is prefilled only when the current user maps to a directory document. Otherwise
    // it stays empty.
    if ( user != null ) {
      DirectoryService directoryService = ( DirectoryService ) application
          .getComponentOfType( DirectoryService.class );
      Document userDocument =
          directoryService.remapUser( user );
      if ( userDocument != null ) {
        if ( orderHeader.hasValue( "Employee" ) ) {
          orderHeader.setValue( "Employee",
              new Value( userDocument.createDocumentLink() ) );
        }
      }
    }

    if ( orderHeader.hasValue( "OrderDate" ) ) {
      orderHeader.setValue( "OrderDate", application.getLocalTime().today() );
    }
    orderHeader.setChangeState( ChangeState.New );
    // A failure to show the order is only logged. This keeps this method free of checked
    // exceptions, unlike the others.
    try {
      application.showDocument( orderHeader );
    } catch ( ApplicationException ex ) {
      application.log( ex );
    }
  }


  public void aventis_Paketerfassung( ActionEvent actionEvent, View view )
      throws Exception {
    if ( !checkSaved( view ) )
      return;

    Document document = view.getDocument();
    Application application = document.getApplication();
    DocumentLink projectLink = document.documentLinkValue( "ParentProject" );

    // Only top projects, meaning those with no ParentProject link, may start this dialog.
    if ( projectLink != null ) {
      view.showDialog( new ViewDialog( ( byte ) 2,
          "Diese Aktion ist nur fuer Top-Projekte moeglich", null ) );
      return;
    }

    application.show( new Aventis_Paketerfassung( application, document ) );
  }


  public void createItemSheets( ActionEvent actionEvent, View view )
      throws Exception {
    if ( !checkSaved( view ) )
      return;

    Document document = view.getDocument();
    Application application = document.getApplication();
    DocumentLink projectLink = document.documentLinkValue( "ParentProject" );

    if ( projectLink != null ) {
      view.showDialog( new ViewDialog( ( byte ) 2,
          "Diese Aktion ist nur fuer Top-Projekte moeglich", null ) );
      return;
    }
    
    application.show( new CreateItemSheetsDialog( application, document ) );
  }


  public void exportMSProject( ActionEvent actionEvent, View view )
      throws Exception {
    if ( !checkSaved( view ) )
      return;

    Document document = view.getDocument();
    Application application = document.getApplication();
    // The project is reloaded so the export sees the latest stored structure, not in-memory state.
    document.reload();

    View exportView = new ExportView( document );
    application.show( exportView );

    // A subproject export is still allowed, but the warning is shown on the export view after it
    // opens.
    if ( !document.getValue( "ParentProject" ).isNull() ) {
      exportView.showWarning( application.getCaption( "MSProject",
          "Warning: Exporting sub projects can destroy information when importing in MSProject" ) );
    }
  }


  public void generateJobs( ActionEvent actionEvent, View view )
      throws Exception {
    if ( !checkSaved( view ) )
      return;
    
    if ( !checkMsProject( view ) )
      return;

    ProjectUtils.generateJobsForTeam( view, view.getDocument() );
  }


  public void moveProjectBegin( ActionEvent actionEvent, View view )
      throws Exception {
    if ( !checkSaved( view ) )
      return;

    if ( !checkMsProject( view ) )
      return;

    // All three move actions run the same checks in the same order: saved first, then the MS
    // Project restriction, then the closed state.
    if ( !checkProjectNotClosed( view ) )
      return;

    Document document = view.getDocument();
    Application application = document.getApplication();
    document.reload();

    application.show( new MoveStructure( document, true, false ) );
  }


  public void moveProjectEnd( ActionEvent actionEvent, View view )
      throws Exception {
    if ( !checkSaved( view ) )
      return;

    if ( !checkMsProject( view ) )
      return;

    if ( !checkProjectNotClosed( view ) )
      return;

    Document document = view.getDocument();
    Application application = document.getApplication();
    document.reload();

    application.show( new MoveStructure( document, false, true ) );
  }


  public void moveStructure( ActionEvent actionEvent, View view )
      throws Exception {
    if ( !checkSaved( view ) )
      return;

    if ( !checkMsProject( view ) )
      return;

    if ( !checkProjectNotClosed( view ) )
      return;

    Document document = view.getDocument();
    Application application = document.getApplication();
    document.reload();

    ProjectWorkflowConfig projectWorkflowConfig = ( ProjectWorkflowConfig ) application
        .getComponentOfType( ProjectWorkflowConfig.class );
    Collection passiveStates = projectWorkflowConfig.getPassiveStates();

    // The structure may only be moved while Active holds one of the configured passive states. A
    // null Active blocks the move.
    if ( ( document.stringValue( "Active" ) != null )
        && ( passiveStates.contains( document.getValue( "Active" ) ) ) ) {
      application.show( new MoveStructure( document, false, false ) );
    } else {
      view.showDialog( new ViewDialog( ( byte ) 2,
          application.getCaption( "Error",
              "The structure may only be moved as long as the project is passive" ),
          null ) );
    }
  }


  /**
   * Verifies that a project has not been imported from MSProject, or that the
   * configuration allows it.
   */
  private boolean checkMsProject( View view ) {
    Document document = view.getDocument();
    Application application = document.getApplication();
    Projectile projectile = ( Projectile ) application
        .getComponentOfType( Projectile.class );
    ProjectileSettings projectileSettings = projectile.getSettings();

    if ( !projectileSettings.getAlterMSProjectDocuments() ) {
      if (document.hasValue( "MSProjectId" ) && ( !document.getValue( "MSProjectId" ).isNull() )) {
        view.showDialog( new ViewDialog( ( byte ) 1,
            application.getCaption( "Warning",
                "Since this document has been imported from MS Project this action cannot be applied on it" ),
            null ) );
        return false;
      }
    }
    return true;
  }


  /**
   * Returns false after showing a warning when Active is one of the configured closed states. A
   * null Active counts as not closed.
   */
  private boolean checkProjectNotClosed( View view ) {
    Document document = view.getDocument();
    Application application = document.getApplication();

    if ( !document.getValue( "Active" ).isNull() ) {
      Value active = document.getValue( "Active" );
      ProjectWorkflowConfig projectWorkflowConfig = ( ProjectWorkflowConfig ) application
          .getComponentOfType( ProjectWorkflowConfig.class );
      Collection closedStates = projectWorkflowConfig.getClosedStates();
      if ( closedStates.contains( active ) ) {
        view.showDialog( new ViewDialog( ( byte ) 1,
            application.getCaption( "Warning",
                "Closed projects must not be moved" ),
            null ) );
        return false;
      }
    }
    return true;
  }


  /**
   * Query Invoice header: show all billed Invoice header documents
   * for this project or any of its subprojects
   */
  public void getBilledInvoices( ActionEvent actionEvent, View view )
      throws Exception {

    if ( !checkNotNew( view ) )
      return;

    Document document = view.getDocument();
    Application application = document.getApplication();

    Query query = new Query();
    query.setDocumentType( "InvoiceHeader" );

    // Only invoices whose InvoiceStatus equals BILLED are matched.
    query.addQueryExpression(
        new QueryExpression( "InvoiceStatus", ( byte ) 0,
            new Value( InvoiceStatus.BILLED.toString() ) ) );

    CollectionDocument subprojects = null;

    subprojects = new Project( document ).getSubprojects( true );

    if ( subprojects != null ) {
      int size = subprojects.getDocumentCount();
      // There is one slot per subproject plus one extra slot, so the array has room for the
      // project itself at index size.
      QueryExpression[] expressions = new QueryExpression[size + 1];
      for ( int i = 0; i < size; i++ ) {
        Document subDoc = subprojects.getDocument( i );
        expressions[i] = new QueryExpression( "Project",
            ( byte ) 0,
            new Value( new DocumentLink( subDoc ) ) );
      }
      // it must also contain the selected project itself
      expressions[size] = new QueryExpression( "Project",
          ( byte ) 0,
          new Value( new DocumentLink( document ) ) );

      // The project alternatives are combined with the false flag and added alongside the BILLED
      // condition. If subprojects is null, the single project expression below is used instead.
      query.addQueryExpression( new QueryExpression( false, expressions ) );
    } else {
      query.addQueryExpression( new QueryExpression( "Project",
          ( byte ) 0,
          new Value( new DocumentLink( document ) ) ) );
    }

    Sorting sorting = new Sorting();
    sorting.sort( "Invoice", true );
    query.setSorting( sorting );

    CollectionDocument invoices = application.performQuery( query );
    invoices.setValue( "Name", application.getCaption( "Billed invoices for" )
        + " " + document );
    application.show( invoices );
  }

}
