/*
 * Accumulates tracked time into cells keyed by a pair of category instances. iterate filters each
 * time-tracking document by job id, begin and end, and by cost unit when a filter set is given. It
 * then resolves one instance per BudgetCategory through getCategoryInstance, using a cacheMap
 * shared by all calls. add keeps only instances found in the x and y axis key sets, and sums time
 * into one ConsolidatedBudget per pair. getResult reads a cell back by that same pair.
 */
package de.norvovex.pmkernel.consolidation.budget;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.consolidator.base.AbstractResult;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.Datastore;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.link.Links;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.SimpleCompoundKey;

import de.norvovex.charts.projectCharts.AxisCategory;
import de.norvovex.pmkernel.BudgetCategoryType;
import de.norvovex.pmkernel.Job;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Stores consolidated budget data.
 */
public class ConsolidatedBudgets extends AbstractResult {
	
  private BudgetCategory[] categories;
  private Map cells;
  /**
   * Shared with every getCategoryInstance call, so job-derived instances are resolved once for the
   * lifetime of this result.
   */
  private Map cacheMap;
  private Datastore secondaryDatastore;
  private Set relevantJobIds;
  private DateTime begin;
  private DateTime end;
  private Set xCategories;
  private Set yCategories;
  private Set filteredCostUnits;
  
  /**
   * Resolves only the tracking's cost unit for the filter check; the COSTUNIT branch never reads
   * the category values, so a null list is enough.
   */
  private static final BudgetCategory COST_UNIT_CATEGORY = new BudgetCategory(BudgetCategoryType.COSTUNIT, null);
	  
  
  public ConsolidatedBudgets( BudgetCategory[] categories, 
                              Datastore secondaryDatastore,
                              Set relevantJobIds,
                              DateTime begin,
                              DateTime end,
                              Set xCategories,
                              Set yCategories,
                              Set filteredCostUnits ) {
    cells = new HashMap();
    cacheMap = new HashMap();
    
    this.categories = categories;
    this.secondaryDatastore = secondaryDatastore;
    this.relevantJobIds = relevantJobIds;
    this.begin = begin;
    this.end = end;

    // A null set means cost unit filtering in iterate does not apply.
    this.filteredCostUnits = filteredCostUnits;

    // Only the axis keys are stored, so membership tests in add compare plain strings. Both axis
    // sets must be non-null because they are iterated here.
    this.xCategories = new HashSet();

    Iterator iteratorX = xCategories.iterator();
    while ( iteratorX.hasNext() ) {
      AxisCategory acX = (AxisCategory) iteratorX.next();
      this.xCategories.add( acX.getKey() );
    }

    this.yCategories = new HashSet();

    Iterator iteratorY = yCategories.iterator();
    while ( iteratorY.hasNext() ) {
      AxisCategory acY = (AxisCategory) iteratorY.next();
      this.yCategories.add( acY.getKey() );
    }
  }
  
  
  /**
   * Adds a given category instance with the given value.
   * 
   * @param categoryInstances
   * @param time
   * @param cost
   */
  public void add( String[] categoryInstances, double time, double cost ) {

    // Only the first two instances are used, as x and y, so at least two categories are needed;
    // any further entries are ignored.
    String xCategory = categoryInstances[0];
    String yCategory = categoryInstances[1];

    // An instance outside its axis set is replaced by null. For example, with x "P1" listed and y
    // "E9" not listed, the time goes to cell (P1, null).
    if (!xCategories.contains(xCategory)) {
      xCategory = null;
    }

    if (!yCategories.contains(yCategory)) {
      yCategory = null;
    }

    // When neither instance is on an axis, the tracking contributes to no cell.
    if (xCategory == null && yCategory == null) {
      return;
    }

    categoryInstances = new String[] {
      xCategory, yCategory
    };

    // Trackings that resolve to the same pair share one cell; the first creates it and later ones
    // add to it.
    SimpleCompoundKey k = new SimpleCompoundKey( (Object[]) categoryInstances );
    ConsolidatedBudget b = (ConsolidatedBudget) cells.get( k );
    if ( b == null ) {
      b = new ConsolidatedBudget( time, cost );
      cells.put( k, b );
    } else {
      b.add( time, cost );
    }
  }
  

  /**
   * Iterates through the given <code>timeBitDocument</code> and adds the
   * values given in this document to this consolidated budgets object.
   * 
   * @param timeBitDocument
   * @param accessControl
   * @return <code>false</code>, if no more documents shall be iterated
   * <code>true</code>, if further documents shall be iterated.
   */
  public boolean iterate( Document timeBitDocument, boolean accessControl ) {
    try {
      // The secondary datastore is attached before any link is resolved or the job is loaded.
      timeBitDocument.setDatastore( secondaryDatastore );
      Application application = timeBitDocument.getApplication();
      String jobId = null;
      try {
        // A failed job lookup is logged and leaves jobId null, which the job-id filter then skips
        // unless the set holds null.
        jobId = Links.getFirstKey( application, timeBitDocument.documentLinkValue( "Job" ) );
      } catch ( DataNotFoundException ex ) {
        application.log(ex);
      }
      if ( relevantJobIds != null && !relevantJobIds.contains( jobId ) ) {
        return true;
      }
      if ( begin != null ) {
        // The date range is inclusive: only trackings before begin or after end are skipped, and
        // returning true lets iteration continue.
        if ( timeBitDocument.dateValue( "Date" ).compare( begin ) < 0 ) {
          return true;
        }
      }
      if ( end != null ) {
        if ( end.compare( timeBitDocument.dateValue( "Date" ) ) < 0 ) {
          return true;
        }
      }
      double sum = 0.0;
      boolean allFit = true;  
      String[] localInstances;
      
      localInstances = new String[categories.length];
      // get job for job document id
      Document jobDocument = application.load( timeBitDocument.documentLinkValue( "Job" ) );
      Job job = new Job( jobDocument );
    
      // Creates Date-Object  
      DateTime dt = timeBitDocument.dateValue( "Date" );  
      Date date = dt.getTime();
      
      String costUnitId = null;
      
      // CostUnit is read only if the document has that field, while Occupation is read without
      // this check.
      if (timeBitDocument.has("CostUnit")){
      
        DocumentLink costUnitLink = timeBitDocument.documentLinkValue( "CostUnit" );
      
        if ( costUnitLink != null ) {
          try {
            costUnitId = Links.getFirstKey( application, costUnitLink );
          } catch ( DataNotFoundException ex ) {
            application.log(ex);
          }
        }
      }
      
      String occupationId = null;

      DocumentLink occupationLink = timeBitDocument.documentLinkValue( "Occupation" );

      if ( occupationLink != null ) {
        try {
          occupationId = Links.getFirstKey( application, occupationLink );
        } catch ( DataNotFoundException ex ) {
          application.log(ex);
        }
      }
      
      for ( int c = 0; c < categories.length; ++c ) {
        
        BudgetCategory category = categories[c];
        
        //category instance
        String categoryInstance;

        // With a filter set, the tracking's cost unit must be in the set, otherwise allFit turns
        // false and the tracking is dropped. A null cost unit passes only if the set contains
        // null.
        if ( filteredCostUnits != null ) {

	    categoryInstance = category.getCategoryInstance( application, costUnitId, occupationId, job, date, category, cacheMap );

            BudgetCategory costUnitCategory = COST_UNIT_CATEGORY;
            
              if (filteredCostUnits!=null){
                // save cost unit category instance
                String costUnitCategoryInstance = costUnitCategory.getCategoryInstance(application, costUnitId, occupationId, job, date, costUnitCategory, cacheMap);
                if(!filteredCostUnits.contains(costUnitCategoryInstance)){
                  allFit = false;
                }
              }

            localInstances[c] = categoryInstance;
        
            // Each pass assigns the document's Time value again, so sum equals that value however
            // many categories there are.
            sum = timeBitDocument.doubleValue("Time");

        } else{
        
            categoryInstance = category.getCategoryInstance( application, costUnitId, occupationId, job, date, category, cacheMap );

            localInstances[c] = categoryInstance;
        
            sum = timeBitDocument.doubleValue("Time");

          }
        
      }  
      
      if (allFit==true){
        
        double time;
        double cost;
        
        time = sum;
        // Cost is always 0 here; only time is accumulated.
        cost = 0;
        
        add( localInstances, time, cost );
        
      }  
     
      
    } catch ( java.lang.Throwable ex ) {
      // Any error, such as fewer than two categories in add, is logged, and the tracking is
      // skipped.
      timeBitDocument.getApplication().log(ex);
    }  
    // Always true, so this result never stops the run.
    return true;
  }
  
  
  /**
   * Returns the consolidated budget result object for the given category
   * instance specified by <code>categoryInstances</code>.
   * 
   * @param categoryInstances 
   * @return Returns the consolidated budgets for the given category instance.
   */
  public ConsolidatedBudget getResult( String[] categoryInstances ) {
    // The array must hold the pair as add stored it, with null in place of a filtered-out axis; an
    // unknown pair gives null.
    return (ConsolidatedBudget) cells.get( new SimpleCompoundKey( (Object[]) categoryInstances ) );
  }
  
}
