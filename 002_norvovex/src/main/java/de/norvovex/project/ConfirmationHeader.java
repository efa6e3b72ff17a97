/*
 * Wraps a confirmation document to collect its line documents and cost totals, and offers static
 * lookups that build selection lists of jobs, budgets, items and contracts to add to a
 * confirmation. getLines loads every link in the "ConfirmationLines" field into a collection, and
 * getCosts builds on it by summing each line's "AmountInternal" next to the header's own external
 * amounts. Each find method starts from an empty collection titled with a caption and fills it
 * from the header's project or from a query. A method returns an empty selection when nothing
 * matches or the project cannot be loaded.
 */
package de.norvovex.project;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Sorting;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;

import de.norvovex.pmkernel.ContractStatus;
import de.norvovex.projectile.Projectile;

public class ConfirmationHeader extends DirectProjectDependant implements Header {

  /**
   * bobData is the wrapped confirmation document, handed to the superclass constructor.
   */
  public ConfirmationHeader( Document bobData ) {

    super( bobData );

  }


  @Override
  public CollectionDocument getLines() {

    Application application = bobData.getApplication();

    CollectionDocument lines = new CollectionDocument( application, "lines" );

    ValueList allLines = bobData.collectionValue( "ConfirmationLines" );
    for( int i = 0; i < allLines.size(); ++i ) {
      DocumentLink link = allLines.get( i ).documentLinkValue();
      // Access control is switched off on each link before loading. A line that still fails with
      // AccessException or DataNotFoundException goes to handleException and is skipped, so the
      // result can hold fewer documents than the field has links.
      link.setAccessControl( false );
      try {
        Document temp = application.getDocument( link );
        lines.addDocument( temp );
      } catch( AccessException ex ) {
        application.handleException( ex );
      } catch( DataNotFoundException ex ) {
        application.handleException( ex );
      }
    }

    return lines;
  }


  public de.norvovex.projectile.Cost getCosts() {
    de.norvovex.projectile.Cost cost = null;

    double internal = 0;
    double nettoExternal = 0;
    double bruttoExternal = 0;

    Application application = bobData.getApplication();
    Projectile projectile = application.getComponentOfType( Projectile.class );

    // This one zero value fills the first, third and fifth Cost arguments.
    Value value = new Value( 0.0 );

    ValueList lines = getLines().getCollection();
    for( int i = 0; i < lines.size(); ++i ) {
      DocumentLink link = lines.get( i ).documentLinkValue();
      Document offerLine = null;
      try {
        // Each line document is loaded again from the link in the collection, and a failed load
        // adds nothing to the sum. For example, lines with AmountInternal 100 and 250 give an
        // internal total of 350.
        offerLine = application.getDocument( link );
        double amount = offerLine.doubleValue( "AmountInternal" );
        internal += amount;
      } catch( AccessException ex ) {
        application.handleException( ex );
      } catch( DataNotFoundException ex ) {
        application.handleException( ex );
      }
    }

    // The net external amount comes from the header's "Amount" field and the gross amount from
    // "ConfirmationTotal", not from the lines.
    nettoExternal = bobData.doubleValue( "Amount" );
    bruttoExternal = bobData.doubleValue( "ConfirmationTotal" );

    // Argument order is zero, internal, zero, gross external, zero, net external, then the
    // Projectile component.
    cost = new de.norvovex.projectile.Cost( value,
                     new Value( internal ),
                     value,
                     new Value( bruttoExternal ),
                     value,
                     new Value( nettoExternal ),
                     projectile );

    return cost;
  }


  public static CollectionDocument findJobs( Document confirmationHeader, Application application ) {
    // find project
    Document project = null;
    // Without a project, project stays null and an empty selection is returned.
    if( !confirmationHeader.getValue( "Project" ).isNull() ) {
      DocumentLink projectLink = confirmationHeader.documentLinkValue( "Project" );
      projectLink.setAccessControl( false );

      try {
        // An AccessException is dropped without logging, while other datastore errors are logged.
        // Either way project stays null and the selection stays empty.
        project = application.getDocument( projectLink );
      } catch( AccessException ex ) {
        // don't log this
      } catch( DatastoreException ex ) {
        application.log( ex );
      }
    }

    // create basic selection document
    CollectionDocument selection = new CollectionDocument( application,
                                                           application.getCaption( "Document",
                                                                                   "AddConfirmationJobs" ) );
    if( project != null ) {
      // get jobs of project
      Project projectUtil = new Project( project );
      CollectionDocument jobs = projectUtil.getJobs( true,
                                                     true );

      // Every job link is copied into a fresh collection after getting its caption, so the
      // alphabetical sort below works on captioned links.
      CollectionDocument tempJobs = new CollectionDocument( application, "" );

      for( int i = 0; i < jobs.getDocumentCount(); ++i ) {
        DocumentLink jobLink = jobs.getDocumentLink( i );
        String caption = application.getCaption( jobLink,
                                                 false );
        jobLink.setCaption( caption );
        tempJobs.addDocumentLink( jobLink );
      }
      jobs = tempJobs;

      // sort jobs alphabetical
      jobs.getCollection().sort( application );

      // filter out commissioned jobs
      for( int i = 0; i < jobs.getDocumentCount(); ++i ) {
        DocumentLink jobLink = jobs.getDocumentLink( i );
        jobLink.setAccessControl( false );
        String caption = application.getCaption( jobLink,
                                                 false );

        try {
          Document job = application.getDocument( jobLink );
          // A job qualifies when its "Commissioned" value is missing or false.
          boolean includable = !job.hasValue( "Commissioned" ) || !job.booleanValue( "Commissioned" );

          if( job != null && includable ) {
            Job jobUtil = new Job( job );

            // make sure that estimated time is provided
            String estimatedTime = application.getCaption( "System", "n/a" );
            if( !job.getValue( "EstimatedTime" ).isNull() )
              estimatedTime = job.stringValue( "EstimatedTime" ) + " h";

            // The caption takes the job caption, the employee and the estimate. For example,
            // "Design" with employee value "E1" and EstimatedTime "4.5" becomes "Design E1 4.5 h".
            // Without an estimate, the "n/a" system caption is appended instead.
            caption += " " + jobUtil.getEmployee().stringValue( "Employee" ) + " " + estimatedTime;
            jobLink.setCaption( caption );

            selection.addDocumentLink( jobLink );
          }
        } catch( Exception ex ) {
          // Any failure on one job is logged, that job is left out, and the loop goes on with the
          // next one.
          application.log( ex );
        }

      }
    }
    return selection;
  }


  public static CollectionDocument findBudgets( Document confirmationHeader, Application application ) {
    // find project
    Document project = null;
    if( !confirmationHeader.getValue( "Project" ).isNull() ) {
      DocumentLink projectLink = confirmationHeader.documentLinkValue( "Project" );
      projectLink.setAccessControl( false );

      try {
        project = application.getDocument( projectLink );
      } catch( AccessException ex ) {
        // don't log this
      } catch( DatastoreException ex ) {
        application.log( ex );
      }
    }

    // create basic selection document
    CollectionDocument selection = new CollectionDocument( application,
                                                           application.getCaption( "Document",
                                                                                   "AddConfirmationBudgets" ) );
    if( project != null ) {
      // get budgets of project
      Project projectUtil = new Project( project );
      CollectionDocument budgets = projectUtil.getActualBudgets( true );

      // sort budgets alphabetical
      Sorting s = new Sorting();
      // The budgets are ordered by project first and then by budget, both ascending.
      s.sort( "Project", true );
      s.sort( "Budget", true );
      budgets.sort( s.getComparator( application ) );

      // filter out budgets already commissioned
      for( Document budget : budgets ) {
        // As with jobs, a budget is offered only when "Commissioned" is missing or false.
        boolean includable = !budget.hasValue( "Commissioned" ) || !budget.booleanValue( "Commissioned" );

        if( includable ) {
          // A new link is made from each budget document and captioned before it is added.
          DocumentLink budgetLink = budget.createDocumentLink();

          String caption = application.getCaption( budgetLink,
                                                   false );
          budgetLink.setCaption( caption );

          selection.addDocumentLink( budgetLink );
        }
      }
    }
    return selection;
  }


  /**
   * Lists every "Item" document with no filter, titled by the "AddConfirmationItems" caption and
   * sorted by the application's descriptive sorting.
   */
  public static CollectionDocument findItems( Application application ) {
    Query query = new Query();
    query.setDocumentType( "Item" );

    CollectionDocument selection = new CollectionDocument( application,
                                                           application.getCaption( "Document",
                                                                                   "AddConfirmationItems" ) );
    selection.add( application.performQuery( query ),
                   false );
    selection.sort( application.getDescriptiveSorting() );
    return selection;
  }


  public static CollectionDocument findContracts( Document confirmationHeader, Application application ) {
    Query query = Query.create( "Contract" );

    // Both conditions are added to the query. A contract must belong to the header's project and
    // have a status of either "Active" or ACCEPTED.
    query.add( Query.exp( "Project", "=", confirmationHeader.getValue("Project") ) );
    query.add( Query.or(
        Query.exp( "Status", "=", new Value( "Active" ) ),
        Query.exp( "Status", "=", new Value( ContractStatus.ACCEPTED.toString() ) )
    ) );

    CollectionDocument selection = new CollectionDocument( application,
                                                           application.getCaption( "Document",
                                                                                   "AddConfirmationContracts" ) );
    selection.add( application.performQuery( query ),
                   false );
    selection.sort( application.getDescriptiveSorting() );
    return selection;
  }

}
