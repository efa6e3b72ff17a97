/*
 * Builds a ConsolidatedBudgets result and hands it to the consolidator framework through
 * createResult, getKey and getRun. The single-budget constructor collects the jobs of the budget's
 * project or portfolio, then loads their time trackings within the budget dates in packages of job
 * expressions. It calls init and feeds every loaded document to result.iterate at once. The other
 * constructor iterates nothing itself. It prepares a date-ordered run over the time trackings of
 * the primary datastore, loading every template field, and gives the result its job-id, date and
 * axis filters.
 */
package de.norvovex.pmkernel.consolidation.budget;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.consolidator.Manager;
import com.cyteto.v20.consolidator.Run;
import com.cyteto.v20.consolidator.base.AbstractConsolidator;
import com.cyteto.v20.consolidator.base.AbstractResult;
import com.cyteto.v20.consolidator.base.SimpleRun;
import com.cyteto.v20.datastore.Datastore;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.QueryExpression;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.CollectionDocumentImpl;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.base.SimpleDocumentOrder;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.TimeoutException;

import de.norvovex.pmkernel.DetailBudget;
import de.norvovex.pmkernel.DocumentType;
import de.norvovex.pmkernel.EntityList;
import de.norvovex.pmkernel.Job;
import de.norvovex.pmkernel.Portfolio;
import de.norvovex.pmkernel.Project;
import de.norvovex.projectile.Projectile;

import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Vector;

/**
 * Consolidates budgets.
 */
public class BudgetConsolidator extends AbstractConsolidator {
  
  /**
   * The single result instance that both constructors create and createResult returns, so all
   * iterated documents accumulate in it.
   */
  private ConsolidatedBudgets result;
  private Run run;
  
  
  /**
   * Loads and consolidates the time trackings of the given budget directly.
   * 
   * @param datastore
   * @param budget
   * @param filteredCostUnits
   */
  public BudgetConsolidator( Datastore datastore, DetailBudget budget, Set filteredCostUnits ) {
    
    BudgetCategory[] categories = budget.getCategories();
    
    // Passing null for job ids, begin and end disables those filters in iterate; the documents are
    // already restricted by the query below.
    this.result = new ConsolidatedBudgets( categories, datastore, null, null, null, null, null, filteredCostUnits);
    
    Application application = datastore.getApplication();
    
    SimpleDocumentOrder dateAscending = new SimpleDocumentOrder();
    dateAscending.addField( "Date", true, false );
    // The run covers TIME_BIT documents in ascending Date order, while the documents fed in the
    // loop below come from performQuery instead.
    run = new SimpleRun( datastore, DocumentType.TIME_BIT, dateAscending );
    
    CollectionDocument timeTrackings = performQuery( application, datastore, budget );
    
    // init from the base class runs before the first document is handed to the result.
    init();
    
    for ( int i = 0; i < timeTrackings.getDocumentCount(); ++i ) {
      // Each document is passed with access control off, and the return value is ignored, so every
      // loaded tracking is offered to the result.
      result.iterate( timeTrackings.getDocument( i ), false );
    }
  }
  
  
  /**
   * Creates a consolidator whose run iterates all time trackings of the
   * given datastore.
   *
   * @throws TimeoutException
   */
  public BudgetConsolidator( Datastore datastore, 
                             Datastore secondaryDatastore,
                             Manager manager,
                             BudgetCategory[] categories, 
                             Set relevantJobIds, 
                             DateTime begin, 
                             DateTime end, 
                             Set xCategories, 
                             Set yCategories, 
                             Set filteredCostUnits ) 
                              throws TimeoutException {
    
    // The result gets the secondary datastore, which iterate attaches to each document, while the
    // run itself reads from the primary datastore.
    this.result = new ConsolidatedBudgets( categories, secondaryDatastore, relevantJobIds, begin, end, xCategories, yCategories, filteredCostUnits);
    
    SimpleDocumentOrder dateAscending = new SimpleDocumentOrder();
    dateAscending.addField( "Date", true, false );
    run = new SimpleRun( datastore, DocumentType.TIME_TRACKING, dateAscending );
    
    Set fields = new HashSet();
    // get document template
    Application application = datastore.getApplication();
    // Every field name of the TIME_TRACKING template is collected so that the run loads documents
    // with all their fields.
    DocumentTemplate template = application.getTemplate( DocumentType.TIME_TRACKING );
    // iterate all document type fields
    for ( int i = 0; i < template.size(); ++i ) {
        // get document field's name
        String field = template.getName( i );
        // add field's name to field set
        fields.add( field );
    }
    // set loaded fields
    run.setLoadedFields( fields );
  }

  
  protected AbstractResult createResult() {
    return this.result;
  }


  public String getKey() {
    return "BudgetConsolidator";
  }


  public Run getRun() {
    return run;
  }
  
  
  /**
   * With neither a project nor a portfolio on the budget, no jobs are collected, no package is
   * built, and an empty collection is returned.
   */
  private CollectionDocument performQuery( Application application, Datastore datastore, DetailBudget budget ) {
    
    CollectionDocument timeTrackings = new CollectionDocumentImpl( application );    
    
    EntityList jobList = null;
    Vector allJobs = new Vector();
    
    if ( budget.getProject() != null ) {
      Project project = budget.getProject();
      jobList = project.findAllJobs();
      for ( int j = 0; j < jobList.size(); j++ ) {
        allJobs.addElement( jobList.get( j ) );
      }
    } else if ( budget.getPortfolio() != null ) {
      Portfolio portfolio = budget.getPortfolio();
      EntityList projectList = portfolio.getProjects();
      // Each pass collects the jobs of one project.
      for ( int i = 0; i < projectList.size(); i++ ) {
        jobList = ((Project)projectList.get(i)).findAllJobs();
        for ( int j = 0; j < jobList.size(); j++ ) {
          allJobs.addElement( jobList.get( j ) );
        }
      }
    }
    
    Date begin = budget.getBegin();
    Date end = budget.getEnd();
    
        Projectile projectile = application.getComponentOfType(Projectile.class);
        // The Projectile component sets the maximum number of expressions combined into one query
        // package.
        int maxPackageSize = projectile.getMaxQueryExpressions();
        Vector jobVector = new Vector();
        for ( int jobIndex = 0; jobIndex < allJobs.size(); jobIndex++ ) {
          Job actualJob = (Job)allJobs.elementAt( jobIndex );
          jobVector.addElement(actualJob.getId());
        }
        
        // One query expression list is requested for the job ids matched with "=", and these
        // expressions are then grouped below.
        List queryExpressions = projectile.getQueryPackagesString("Job", "=", jobVector);
        
        Vector queryPackages = new Vector();
        Vector actualQueryPackage = new Vector();
        QueryExpression exp;
        /* combine a maximum of maxPackageSize expressions into one package */
        for(int p=0; p<queryExpressions.size(); p++){
          exp = (QueryExpression)queryExpressions.get(p);
          actualQueryPackage.addElement(exp);
          /* if package size is reached - close the package */
          if((actualQueryPackage.size() == maxPackageSize)){
            QueryExpression[] expressions2 = new QueryExpression[maxPackageSize];
            for(int i=0; i<maxPackageSize; i++){
              expressions2[i] = (QueryExpression)actualQueryPackage.elementAt(i);
            }
            queryPackages.addElement(new QueryExpression( false, expressions2 ));
            actualQueryPackage = new Vector();             
          }
        }
        if(actualQueryPackage.size() != 0){
          // A leftover single expression is added as it is, without wrapping it in a combined
          // expression.
          if(actualQueryPackage.size() == 1){
            queryPackages.addElement(actualQueryPackage.elementAt(0));
          }else{
            QueryExpression[] expressions2 = new QueryExpression[actualQueryPackage.size()];
            for(int i=0; i<actualQueryPackage.size(); i++){
              expressions2[i] = (QueryExpression)actualQueryPackage.elementAt(i);
            }
            queryPackages.addElement(new QueryExpression( false, expressions2 ));
          }
        }
        // query the time trackings of each package
        for( int i =0; i<queryPackages.size(); i++ ) {
          Query ttQuery = new Query();
          // Access control is switched off for these queries.
          ttQuery.setAccessControl(false);
          ttQuery.setDocumentType( DocumentType.TIME_TRACKING );
                  
          // A null begin or end leaves that side of the date range open; both bounds are
          // inclusive.
          if ( begin != null ) {
            ttQuery.add( Query.exp( "Date", ">=", new Value( new DateTime( begin ) ) ) );
          }
                  
          if ( end != null ) {
            ttQuery.add( Query.exp( "Date", "<=", new Value( new DateTime( end ) ) ) );
          }
                  
          // set performance-query-parameter        
          ttQuery.setSpecialProperty("SQL_LoadAll",new Value(true));      
          
          ttQuery.add( (QueryExpression)queryPackages.elementAt(i) );
          
          CollectionDocument tts = datastore.query( ttQuery );
                    
          // The results of each package query are appended to the collection returned to the
          // constructor.
          timeTrackings.add( tts, false, (byte)1 );
        }
    return timeTrackings;
  }
}
