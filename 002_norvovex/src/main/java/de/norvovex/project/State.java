/*
 * Reads and writes the dated progress entries linked from a project document under "States", each
 * holding a completion percentage in its State field. Newest, oldest, highest-billed and billable
 * entries are found by loading every linked state and comparing CreateDateTime when the HOAI
 * module is present, or ReportDate otherwise. Billed amounts come from a query on billed invoice
 * lines whose Source is the project. getStateDelta and createState combine these amounts with the
 * project's fee or planned amount to fill a new state's money fields. createStateFromProject turns
 * a changed PerformanceLevel into a new state, and setNewestState copies the newest state's
 * percentage back into PerformanceLevel.
 */
package de.norvovex.project;

import com.cyteto.v20.J;
import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.StopEvents;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.gui.ViewDialog;
import com.cyteto.v20.util.DateTime;

import de.norvovex.modules.hoai.HOAIModule;
import de.norvovex.modules.hoai.HOAIUtils;
import de.norvovex.pmkernel.InvoiceStatus;
import de.norvovex.pmkernel.ProjectActivity;
import de.norvovex.project.pricing.Turnover;

/**
 * The state (status) of a {@link Project}. This is the percentage a
 * project has reached until a certain point in time.
 */
public class State extends DirectProjectDependant {

  /**
   * Wraps one state document; all handling of it is left to DirectProjectDependant.
   */
  public State( Document bobData ) {
    super( bobData );
  }



  /**
   * Builds the pick list for adding states to an invoice: the header's project and each of its
   * subprojects contribute at most one entry, the state getBillableState accepts. If the Project
   * link cannot be followed, the error is logged and the captioned selection comes back empty.
   */
  public static CollectionDocument showInvoiceableStates(Document invoiceHeader){
    Application application=invoiceHeader.getApplication();
    CollectionDocument selection=new CollectionDocument(
        application,
        application.getCaption("Document","AddInvoiceState"),
        false);

    Document project=null;
    try {
      project=invoiceHeader.followLink("Project",false);
    }
    catch (Exception ex) {
      application.log(ex);
    }

    if(project!=null){
      Project projectUtil=new Project(project);
      CollectionDocument projects=projectUtil.getSubprojects(true,false);
      CollectionDocument result=new CollectionDocument(application);
      // The project itself joins its subprojects so that its own open state is offered as well.
      projects.addDocument(project);
      if(projects!=null && projects.getDocumentCount()!=0){
        for (Document supProject : projects) {
          // Null here means the project's newest state is already billed, already has an invoice
          // line, or the project has no loadable states.
          Document addDoc = getBillableState(application,supProject);
          if(addDoc!=null){
            result.addDocument(addDoc);
          }
        }
      }
      if(result!=null && result.getDocumentCount()>0){
        for(Document document:result){
          selection.addDocument(document);
        }
      }
    }
    return selection;
  }



  /**
   * Obtain the highest state which has been billed.
   *
   * @param project The state (percentage) of this project
   */
  public static double getHighestBilledState( Application application, Document project ) {
    // Runs the shared loop in billed mode: the largest State among entries flagged Billed, or 0
    // when none is.
    return getHighestBilledOrNewestState( application, project, false );
  }



  /**
   * Returns the State percentage of the latest-dated state, or 0 when the project has no loadable
   * states.
   */
  public static double getNewestState( Application application, Document project ) {
    return getHighestBilledOrNewestState( application, project, true );
  }


  /**
   * Serves both public wrappers, with getNewest choosing date order over the billed maximum.
   * States that fail to load are logged and skipped, so one missing entry does not stop the scan.
   */
  private static double getHighestBilledOrNewestState( Application application, Document project, boolean getNewest ) {
    ValueList states = project.collectionValue( "States" );
    DateTime newestDate = null;
    double highestState = 0;
    String dateField = "";

    if ( application.hasModule( HOAIModule.MODULE_NAME ) ) {
      dateField = "CreateDateTime";
    } else {
      dateField = "ReportDate";
    }

    DocumentTemplate stateTemplate = application.getTemplate( "State" );

    // Without a Billed field on the State template no state can count as billed, so billed mode
    // answers 0 at once.
    if ( !getNewest ) {
      if ( !stateTemplate.hasValue( "Billed" ) ) {
        return 0;
      }
    }

    for ( Value statesValueLink : states ) {
      try {
        Document stateDoc = application.load( statesValueLink.documentLinkValue() );
        double docState = stateDoc.doubleValue( "State" );

        if ( !getNewest ) {
          if ( stateDoc.booleanValue( "Billed" ) ) {
            // Starting from 0 means only positive billed percentages can raise the result; for
            // example, billed states of 20 and 45 give 45.
            if ( highestState < docState ) {
              highestState = docState;
            }
          }
        } else {
          // The first loaded state sets the baseline. A later one replaces it only when compare
          // returns -1, so among equal dates the state listed first is kept.
          if ( newestDate == null ) {
            newestDate = stateDoc.dateTimeValue( dateField );
            highestState = docState;
          } else {
            if ( newestDate.compare( stateDoc.dateTimeValue( dateField ) ) == -1 ) {
              newestDate = stateDoc.dateTimeValue( dateField );
              highestState = docState;
            }
          }
        }
      } catch ( DataNotFoundException ex ) {
        application.log( ex );
      }
    }
    return highestState;
  }



  /**
   * Measures how far a state runs ahead of what is already billed on its project, either in
   * percentage points or in money. Without a Project link, or when loading or access fails, the
   * result stays 0.
   */
  public static double getStateDelta( Application application, Document state, boolean percent ) {
    double result = 0;

    if ( state.hasValue( "Project" ) && J.notNull( state.getValue( "Project" ) ) ) {
      try {
        Document project = state.followLink( "Project", false );
        double statePercent = state.doubleValue( "State" );

        //delta in percent or in absolute values
        if ( percent ) {
          // For example, a state of 60 against a highest billed state of 40 gives 20.
          result = statePercent - getHighestBilledState( application, project );
        } else {
          double billedInvoiceLineSum =
              getBilledInvoiceLinesAndSumField( application, project, "AmountExternal" );

          // For HOAI projects the base is FeeSurcharge1: a fee of 10000 at 60 percent with 4000
          // already billed gives 6000 - 4000 = 2000.
          if ( application.hasModule( HOAIModule.MODULE_NAME ) && HOAIUtils.isHOAIProject( application, project ) ) {
            double feeSurcharge = project.doubleValue( "FeeSurcharge1" );

            result = ( feeSurcharge * ( statePercent / 100 ) ) - billedInvoiceLineSum;
          } else {
            // Other projects use the planned amount from Turnover as the base, scaled by the
            // percentage in the same way.
            double amountProject = Turnover.getPlannedAmountWithProjectLines( project, false );

            result = ( amountProject * ( statePercent / 100 ) ) - billedInvoiceLineSum;
          }
        }
      } catch ( DataNotFoundException ex ) {
        application.log( ex );
      } catch ( AccessException ex ) {
        application.log( ex );
      }
    }
    return result;
  }



  /**
   * Sums the field with all set to false, so the extra SourceState condition in
   * getBilledStateInvoiceLines applies.
   */
  public static double getBilledInvoiceLinesAndSumField(
      Application application,
      Document document,
      String field ) {
    return getBilledInvoiceLinesAndSumField( application, document, field, false );
  }



  /**
   * Accepts a State, whose Project link is followed, or a Project; any other document type gives
   * 0. The total is the field summed over the project's billed invoice lines, plus a base taken
   * from the oldest state for projects with an ImportWikoID value. Load and access errors are
   * logged and return whatever has been summed so far.
   */
  public static double getBilledInvoiceLinesAndSumField( Application application,
  Document document, String field, boolean all ) {
    double result = 0;
    Document project = null;

    if ( document != null ) {
      try {
        if ( document.getType().equals( "State" ) ) {
          if ( document.hasValue( "Project" ) && J.notNull( document.getValue( "Project" ) ) ) {
            project = document.followLink( "Project", false );
          }
        } else if ( document.getType().equals( "Project" ) ) {
          project = document;
        } else {
          return 0;
        }

        // For a State without a Project link, project is still null here;
        // getBilledStateInvoiceLines queries only when J.notNull accepts the project, and
        // otherwise hands back an empty collection.
        CollectionDocument invoiceLines = getBilledStateInvoiceLines( application, project, all );

        // The oldest-state base is added only when at least one billed line exists, and only if
        // that oldest state is flagged Billed and has InvoicedOverwritePercent set.
        if ( invoiceLines.getDocumentCount() >= 1 && ( project != null && J.notNull( project.getValue( "ImportWikoID" ) ) ) ) {
          Document oldestState = getOldestStateDoc( application, project );

          if ( oldestState != null && oldestState.booleanValue( "Billed" ) && J.notNull( oldestState.getValue( "InvoicedOverwritePercent" ) ) ) {
            // With HOAI, the two performed fields are rebuilt from the oldest state's percentage;
            // for example, a Fee of 20000 at AlreadyInvoicedPercent 25 gives 5000 for
            // FeePerformed. Any other field takes the AlreadyInvoiced amount, which is also the
            // only base used without HOAI.
            if ( application.hasModule( HOAIModule.MODULE_NAME ) ) {
              if ( field.equals( "FeePerformed" ) ) {
                result = oldestState.doubleValue( "Fee" ) * ( oldestState.doubleValue( "AlreadyInvoicedPercent" ) / 100 );
              } else if ( field.equals( "AdditionalPerformed" ) ) {
                result = oldestState.doubleValue( "AdditionalCosts" ) * ( oldestState.doubleValue( "AlreadyInvoicedPercent" ) / 100 );
              } else if ( !field.equals( "AdditionalPerformed" ) && !field.equals( "FeePerformed" ) ) {
                result += oldestState.doubleValue( "AlreadyInvoiced" );
              }
            } else {
              if ( !field.equals( "AdditionalPerformed" ) && !field.equals( "FeePerformed" ) ) {
                result += oldestState.doubleValue( "AlreadyInvoiced" );
              }
            }
          }
        }

        // Each billed line adds its own value of the field on top of any base.
        for ( Document invoiceLine : invoiceLines ) {
          result += invoiceLine.doubleValue( field );
        }
      } catch ( DataNotFoundException ex ) {
        application.log( ex );
      } catch ( AccessException ex ) {
        application.log( ex );
      }
    }

    return result;
  }



  /**
   * Selects invoice lines whose Source links to the project and whose invoice header has status
   * BILLED. When all is false, a SourceState condition narrows the lines further. The result is an
   * empty collection when J.notNull rejects the project.
   */
  private static CollectionDocument getBilledStateInvoiceLines( Application application, Document project, boolean all ) {
    CollectionDocument queryResult = new CollectionDocument( application );

    if ( J.notNull( project ) ) {
      Query query = Query.create( false, "InvoiceLine" );

      query.add( Query.exp( "Source", "=", new Value( project.createDocumentLink() ) ) );
      query.add( Query.exp( "Invoice", "->", "InvoiceHeader" ) );
      query.add( Query.exp( "InvoiceHeader.InvoiceStatus", "=", new Value( InvoiceStatus.BILLED.getName() ) ) );

      if ( !all ) {
        query.add( Query.exp( "SourceState", "!=", new Value( Value.TYPE_DOCUMENT_LINK ) ) );
      }

      queryResult = application.perform( query );
    }

    return queryResult;
  }



  /**
   * A state counts as billable only when it is the project's newest state per getNewestStateDoc,
   * is not flagged Billed and its InvoiceLine value passes J.isNull; in every other case the
   * result is null.
   */
  public static Document getBillableState( Application application, Document project ) {
    Document result = null;

    result = getNewestStateDoc( application, project );

    if ( result != null && !result.booleanValue( "Billed" ) && J.isNull( result.getValue( "InvoiceLine" ) ) ) {
      return result;
    }

    return null;
  }



  /**
   * Loads each linked state and keeps the latest-dated one. Load failures are logged and skipped,
   * and null is returned when no state loads.
   */
  public static Document getNewestStateDoc( Application application, Document project ) {
    ValueList states = project.collectionValue( "States" );
    DateTime newestDate = null;
    Document highestStateDoc = null;
    String dateField = "ReportDate";
    boolean hoai = false;

    if ( application.hasModule( HOAIModule.MODULE_NAME ) ) {
      hoai = true;
      dateField = "CreateDateTime";
    }

    for ( Value statesValueLink : states ) {
      try {
        Document stateDoc = application.load( statesValueLink.documentLinkValue() );

        if ( newestDate == null ) {
          newestDate = stateDoc.dateTimeValue( dateField );
          highestStateDoc = stateDoc;
        }

        // A later date replaces the kept state. Without HOAI, a state with the same date and a
        // higher State also wins, so states of 30 and 50 on one ReportDate give the 50 one; under
        // HOAI, equal CreateDateTime values keep the first listed.
        if ( newestDate.compare( stateDoc.dateTimeValue( dateField ) ) == -1 ) {
          newestDate = stateDoc.dateTimeValue( dateField );
          highestStateDoc = stateDoc;
        } else if ( !hoai && stateDoc.doubleValue( "State" ) > highestStateDoc.doubleValue( "State" ) &&
        newestDate.compare( stateDoc.dateTimeValue( dateField ) ) == 0 ) {
          highestStateDoc = stateDoc;
        }
      } catch ( DataNotFoundException ex ) {
        application.log( ex );
      }
    }

    return highestStateDoc;
  }



  /**
   * Copies the newest state's percentage into the linked project's PerformanceLevel and saves the
   * project. Projects without that field are left untouched, and load or save errors are only
   * logged.
   */
  public static void setNewestState( Application application, Document state ) {
    try {
      if ( J.notNull( state.getValue( "Project" ) ) ) {
        DocumentLink projectLink = state.documentLinkValue( "Project" );
        Document project = application.load( projectLink );

        if ( project.hasValue( "PerformanceLevel" ) ) {
          double newestState = getNewestState( application, project );

          project.setValue( "PerformanceLevel", newestState );

          // Datastore events are stopped around the save and restarted in finally, so a failed
          // save still restores them.
          StopEvents events = project.getDatastore().stopEvents();

          try {
            project.save( true, false );
          } catch ( DatastoreException ex ) {
            application.log( ex );
          } catch ( ApplicationException ex ) {
            application.log( ex );
          } finally {
            events.restart();
          }
        }
      }
    } catch ( DataNotFoundException ex ) {
      application.log( ex );
    }
  }



  /**
   * Creates a new state entry when the performance level of the project
   * has changed, or resets the performance level if it is not allowed.
   */
  public static void createStateFromProject(
      Application application,
      Document oldProject,
      Document project ) {
    // Both versions of the project are needed to detect a change; a null on either side, or a
    // missing PerformanceLevel field, makes this a no-op.
    if ( project != null
        && oldProject != null
        && project.hasValue( "PerformanceLevel" ) ) {
      Value oldPerformanceLevelValue = oldProject.getValue( "PerformanceLevel" );
      Value performanceLevelValue = project.getValue( "PerformanceLevel" );
      double oldPerformanceLevel = oldProject.doubleValue( "PerformanceLevel" );
      double performanceLevel = project.doubleValue( "PerformanceLevel" );
      String projectState = project.stringValue( "Active" );

      // On a passive project any change is undone and, with a GUI, the user is told why. On an
      // active project a changed, non-negative level must exceed the highest billed level or be
      // exactly 0.
      if ( !projectState.equals( ProjectActivity.PASSIVE.toString() ) ) {
        if ( !oldPerformanceLevelValue.equals( performanceLevelValue ) && J.notNull( performanceLevelValue ) ) {
          if ( performanceLevel >= 0 ) {
            double highestBilledState = getHighestBilledState( application, project );

            // For example, with 40 billed, a level of 50 creates a state, 0 creates one as a
            // reset, and 30 is refused and set back to the old level. Negative levels pass no
            // branch and stay as entered.
            if ( performanceLevel > highestBilledState || performanceLevel == 0 ) {
              // createState runs with save false, so it only updates States and PerformanceLevel
              // on the in-memory project; the new state itself is saved here.
              Document state = createState( application, project, performanceLevel, false );

              try {
                state.save( true, false );
              } catch ( DatastoreException ex ) {
                application.log( ex );
              } catch ( ApplicationException ex ) {
                application.log( ex );
              }
            } else {
              if ( application.hasGui() ) {
                application.getCurrentView().showDialog(
                    new ViewDialog(
                        ( byte ) 0,
                        application.getCaption( "HOAI", "The performance level is lower than the highest billed performance level" ),
                        null ) );
              }
              project.setValue( "PerformanceLevel", oldPerformanceLevel );
            }
          }
        }
      } else {
        if ( !oldPerformanceLevelValue.equals( performanceLevelValue ) ) {
          if ( application.hasGui() ) {
            application.getCurrentView().showDialog(
                new ViewDialog(
                    ( byte ) 0,
                    application.getCaption( "Validity", "Project states entries can only be created for non-passive projects" ),
                    null ) );
          }
        }
        project.setValue( "PerformanceLevel", oldPerformanceLevel );
      }
    }
  }



  /**
   * Creates a state at the given percentage, links it into the project's States and sets
   * PerformanceLevel. With save true both the state and the project are stored; otherwise only the
   * objects in memory change. Save errors are logged and the state is returned anyway.
   */
  public static Document createState(
      Application application,
      Document project,
      double performanceLevel,
      boolean save ) {
    ValueList states = project.collectionValue( "States" );
    Document state = application.createDocument( "State" );

    // Project and State must be set before the computed fields, since getStateDelta and
    // getBilledInvoiceLinesAndSumField read both of them from the state.
    state.setValue( "Project", project.createDocumentLink() );
    state.setValue( "State", performanceLevel );

    // For HOAI work-stage projects the money fields are derived from the fee and the additional
    // costs. Other projects fill them only when the State template has a FullAmount field.
    if ( application.hasModule( HOAIModule.MODULE_NAME )
        && HOAIUtils.isWorkStageProject( application, project ) ) {
      double additionalPerformed = 0;
      double actualProvidedPerformance = 0;
      double additionalCosts = project.doubleValue( "AdditionalCostsSum" );
      double fee = project.doubleValue( "FeeSurcharge1" );

      //state value fields update for hoai project
      state.setValue( "BilledPercent", getStateDelta( application, state, true ) );
      state.setValue( "ActualTimeProject", project.getValue( "ActualTime" ) );

      // ProvidedPerformance is fee plus additional costs. AdditionalPerformed is the unbilled
      // share of the additional costs: 2000 at 50 percent with 300 billed gives 700.
      actualProvidedPerformance = additionalCosts + fee;
      additionalPerformed = additionalCosts * ( performanceLevel / 100 )
          - getBilledInvoiceLinesAndSumField( application, project, "AdditionalPerformed" );

      state.setValue( "Performed", getStateDelta( application, state, false ) );
      state.setValue( "AdditionalCosts", additionalCosts );
      state.setValue( "AdditionalPerformed", additionalPerformed );
      state.setValue( "Fee", fee );
      state.setValue( "ProvidedPerformance", actualProvidedPerformance );
      state.setValue( "AlreadyInvoiced", getBilledInvoiceLinesAndSumField( application, state, "AmountExternal" ) );
      state.setValue( "AlreadyInvoicedPercent", getHighestBilledState( application, project ) );
    } else if ( state.hasValue( "FullAmount" ) ) {
      state.setValue( "AlreadyInvoicedPercent", getHighestBilledState( application, project ) );
      state.setValue( "BilledPercent", getStateDelta( application, state, true ) );
      state.setValue( "FullAmount", Turnover.getPlannedAmountWithProjectLines( project, false ) );
      state.setValue( "Performed", getStateDelta( application, state, false ) );
      state.setValue( "AlreadyInvoiced", getBilledInvoiceLinesAndSumField( application, state, "AmountExternal" ) );
    }

    try {
      if ( save ) {
        state.save( true, false );
      }

      // The state is stored before its link is appended to States. The project save then runs with
      // datastore events stopped, and they are restarted in finally.
      states.add( state.createDocumentLink() );
      project.setValue( "States", states );
      project.setValue( "PerformanceLevel", performanceLevel );

      if ( save ) {
        StopEvents events = project.getDatastore().stopEvents();

        try {
          project.save( true, false );
        } finally {
          events.restart();
        }
      }
    } catch ( DatastoreException ex ) {
      application.log( ex );
    } catch ( ApplicationException ex ) {
      application.log( ex );
    }

    return state;
  }



  /**
   * Mirrors getNewestStateDoc, but a compare result of 1 replaces the kept state and, without
   * HOAI, a lower State wins on equal dates. Here newestDate and highestStateDoc hold the earliest
   * date found and its state.
   */
  public static Document getOldestStateDoc( Application application, Document project ) {
    ValueList states = project.collectionValue( "States" );
    DateTime newestDate = null;
    Document highestStateDoc = null;
    String dateField = "ReportDate";
    boolean hoai = false;

    if ( application.hasModule( HOAIModule.MODULE_NAME ) ) {
      hoai = true;
      dateField = "CreateDateTime";
    }

    for ( int i = 0; i < states.size(); i++ ) {
      try {
        Document stateDoc = application.load( states.get( i ).documentLinkValue() );

        if ( newestDate == null ) {
          newestDate = stateDoc.dateTimeValue( dateField );
          highestStateDoc = stateDoc;
        }

        if ( newestDate.compare( stateDoc.dateTimeValue( dateField ) ) == 1 ) {
          newestDate = stateDoc.dateTimeValue( dateField );
          highestStateDoc = stateDoc;
        } else if ( !hoai && stateDoc.doubleValue( "State" ) < highestStateDoc.doubleValue( "State" ) &&
        newestDate.compare( stateDoc.dateTimeValue( dateField ) ) == 0 ) {
          highestStateDoc = stateDoc;
        }
      } catch ( DataNotFoundException ex ) {
        application.log( ex );
      }
    }

    return highestStateDoc;
  }
}
