/*
 * Holds a budget category type with its value list, and maps a time tracking's job, cost unit,
 * occupation and date to a category instance string. For most types that depend only on the job,
 * getCategoryInstance caches the result in a caller-supplied map keyed by job id and type name.
 * The map is shared across calls, so each job is resolved once per type. parseTimePeriodKey reads
 * keys of the "start-end" form that getTimePeriodKeys builds, and the TIME_PERIOD branch uses it
 * to match a date against the category values. getCategories decides which axis categories a
 * detail budget falls into for a type, with AxisCategory.OTHER as the fallback when nothing
 * matches.
 */
package de.norvovex.pmkernel.consolidation.budget;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.link.Links;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.SimpleCompoundKey;
import com.cyteto.v20.util.TimePeriod;

import de.norvovex.charts.projectCharts.AxisCategory;
import de.norvovex.pmkernel.BudgetCategoryType;
import de.norvovex.pmkernel.DetailBudget;
import de.norvovex.pmkernel.EntityList;
import de.norvovex.pmkernel.Job;
import de.norvovex.pmkernel.Unit;
import de.norvovex.pmkernel.document.DetailBudgetDocument;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;

/**
 * A budget category.
 */
public class BudgetCategory {

  private BudgetCategoryType type;
  /**
   * Raw list of category values; for TIME_PERIOD these are the period key strings checked in
   * getCategoryInstance.
   */
  private List values;
  /**
   * Set at construction only for the types resolved per time tracking rather than per job; the
   * setter can override it later.
   */
  private boolean requiresPeriods;


  public BudgetCategory( BudgetCategoryType type, List values ) {
    this.type = type;
    this.values = values;
    // OCCUPATION_TT and COSTUNIT take their instance from the individual tracking, so these two
    // are flagged as needing periods; every other type starts as false.
    if(type==BudgetCategoryType.OCCUPATION_TT || type==BudgetCategoryType.COSTUNIT){
    	requiresPeriods=true;
    }else{
    	requiresPeriods=false;
    }
  }
  
  public BudgetCategoryType getType() {
    return type;
  }
  
  
  public List getValues() {
    return values;
  }
  
  public boolean getRequiresPeriods() {
	return requiresPeriods;
  }
  
  public void setRequiresPeriods(boolean requiresPeriods) {
	this.requiresPeriods = requiresPeriods;
  }

  /**
   * Returns the axis key unchanged when the axis has no time period, or when the period lacks a
   * start or an end; otherwise it builds "startDate-endDate" from the two date strings.
   */
  public static String getTimePeriodKeys (AxisCategory axis) {
	  
	  String key = axis.getKey();
	  TimePeriod timePeriod = axis.getTimePeriod();
	  
	  if (timePeriod==null) {
		// Returns the key as provided from axis.getKey()
		// It is NOT a time period key in this case!
	    return key;
	  }else{
		// Creates the key from timePeriod data
		if (timePeriod.getStart()!=null && timePeriod.getEnd()!=null) {
		  DateTime localStart = timePeriod.getStart();
		  DateTime localEnd = timePeriod.getEnd();
		  String start = localStart.getDateString();
		  String end = localEnd.getDateString();
		  key = start + "-" + end;
		}
	  }
	  
	  return key;
  }
  
  /**
   * Splits the key at its first hyphen and parses both halves as dates; returns null for a null
   * key, a key without a hyphen, or any half that fails to parse.
   */
  public TimePeriod parseTimePeriodKey (String key) {
	  
	  TimePeriod timePeriod = null;
	  
	  if (key != null) {
	    DateTime startDate = null;
	    DateTime endDate = null;
	    
	    int hyphenIndex = key.indexOf("-");
	
	    if (hyphenIndex > -1) {
		  String start = key.substring (0, hyphenIndex);
		  String end = key.substring (hyphenIndex + 1);
		
		  try {
		    // Any exception from parsing or adjusting is swallowed in the catch below, so a bad
		    // key simply yields no period instead of an error.
		    startDate = new DateTime(start, false);
		    endDate = new DateTime(end, false);
		    // The end is set to midnight and then moved back one second, so the period closes just
		    // before that midnight.
		    endDate.setMidnight(true);
		    endDate.add(Calendar.SECOND, -1);
		  } catch (Exception ex) {
		  }
		
		  // A period is built only when both dates exist, so a start that parsed while the end
		  // failed still gives null.
		  if (startDate != null && endDate != null) {
		    timePeriod = new TimePeriod(startDate, endDate);
		  }
	    }    
	  }
	  return timePeriod;
  }  
  
  
  /**
   * Returns the category instance to which the given job, cost unit and
   * occupation belong at the given date.
   * 
   * @param application
   * @param costUnitId
   * @param occupationId
   * @param job
   * @param date
   * @param budgetCategory
   * @param cacheMap
   * @return Returns null, if it does not fit
   */
  public String getCategoryInstance( Application application, 
  		                               String costUnitId, 
  		                               String occupationId, 
  		                               Job job,
                                     Date date,
                                     BudgetCategory budgetCategory, 
                                     Map cacheMap ) {
    
    // Job id and type name form the cache key, so two categories of the same type share cached
    // entries for a job.
    String jobId=job.getId();
    String typeString=type.toString();
    
    SimpleCompoundKey key = new SimpleCompoundKey( jobId, typeString );
    
    if ( type == BudgetCategoryType.TIME_PERIOD ) {
      
      // Reads the values of the category passed in, not of this instance, and returns the first
      // key whose period contains the date. With values ["K1", "K2"], where only K2's period holds
      // the date, the result is "K2". Keys that do not parse are skipped. This branch is never
      // cached because the result depends on the date.
      List values = budgetCategory.getValues();
      String period = null;
      if (values.size()>0){
        for(int i=0; i<values.size();i++){
          period=(String)values.get(i);
          TimePeriod tp = parseTimePeriodKey(period);
          if(tp != null && tp.isInside(new DateTime(date))){
            return period;
          }
        }
      }
      
      return null;
    }
    
    else if ( type==BudgetCategoryType.COSTCENTER_EMPLOYEE ) {
    
      // containsKey is checked instead of testing get for null, so a cached null is served from
      // the cache without another lookup.
      if ( cacheMap.containsKey( key ) ) {
        return (String) cacheMap.get( key );
      } else {
        String costCenterId = job.getEmployee().getCostCenter();
        cacheMap.put( key, costCenterId );
        return costCenterId;
      }
    }
    
    else if ( type==BudgetCategoryType.COSTCENTER_PROJECT ) {
      
      if ( cacheMap.containsKey( key ) ) {
        return (String) cacheMap.get( key );
      } else {
        String costCenterId = job.getProject().getCostCenter();
        cacheMap.put( key, costCenterId );
        return costCenterId;
      }
    }
    
    else if ( type==BudgetCategoryType.COSTUNIT ) {

      // Cost unit comes from the tracking itself, so it is returned as passed, null included, and
      // never cached.
      if ( costUnitId == null ) {
        return null;
      } else {
        return costUnitId;
      }
    }
    
    else if ( type==BudgetCategoryType.EMPLOYEE ) {
    
      if ( cacheMap.containsKey( key ) ) {
        return (String) cacheMap.get( key );
      } else {
        String employeeId = job.getEmployee().getId();
        cacheMap.put( key, employeeId );
        return employeeId;
      }
    }
    
    else if ( type==BudgetCategoryType.OCCUPATION_JOB ) {
    
      // Cached under the job key, so the occupation of the first tracking seen for a job is
      // returned for every later tracking of the same job in this map.
      if ( cacheMap.containsKey( key ) ) {
        return (String) cacheMap.get( key );
      } else {
        cacheMap.put( key, occupationId );
        return occupationId;
      }
    }
  
    else if ( type==BudgetCategoryType.OCCUPATION_TT ) {
    
      // Unlike OCCUPATION_JOB, this reads the occupation of each tracking and is not cached.
      if ( occupationId == null ) {
        return null;
      } else {
        return occupationId;
      }
    }
    
    else if ( type==BudgetCategoryType.PORTFOLIO ) {

    }
    
    else if ( type==BudgetCategoryType.PROJECT ) {
    
      if ( cacheMap.containsKey( key ) ) {
        return (String) cacheMap.get( key );
      } else {
        String projectId = job.getProject().getId();
        cacheMap.put( key, projectId );
        return projectId;
      }
    }
    
    else if ( type==BudgetCategoryType.PROJECT_CATEGORY ) {
    
      if ( cacheMap.containsKey( key ) ) {
        return (String) cacheMap.get( key );
      } else {
        String category = job.getProject().getCategory();
        cacheMap.put( key, category );
        return category;
      }
    }
    
    else if ( type==BudgetCategoryType.PROJECT_CATEGORY3 ) {
        
        if ( cacheMap.containsKey( key ) ) {
          return (String) cacheMap.get( key );
        } else {
          String category = job.getProject().getCategory3();
          cacheMap.put( key, category );
          return category;
        }
      }

    else if ( type==BudgetCategoryType.PROJECT_CATEGORY4 ) {
        
        if ( cacheMap.containsKey( key ) ) {
          return (String) cacheMap.get( key );
        } else {
          String category = job.getProject().getCategory4();
          cacheMap.put( key, category );
          return category;
        }
      }

    else if ( type==BudgetCategoryType.UNIT_EMPLOYEE ) {
      
      // Only the first unit in the employee's unit list counts; an empty list caches null.
      if ( cacheMap.containsKey( key ) ) {
        return (String) cacheMap.get( key );
      } else {
        String unitId = null;
        EntityList unitList = job.getEmployee().getUnits();
        if ( unitList.size() > 0 ) {
          unitId = ((Unit) unitList.get(0)).getId();
        }
        cacheMap.put( key, unitId );
        return unitId;
      }
    }
    
    else if ( type==BudgetCategoryType.UNIT_PROJECT ) {
    
      if ( cacheMap.containsKey( key ) ) {
        return (String) cacheMap.get( key );
      } else {
        String unitId = null;
        // A project without a unit caches null.
        Unit unit = job.getProject().getUnit();
        if ( unit != null ) {
          unitId = unit.getId();
        }
        cacheMap.put( key, unitId );
        return unitId;
      }
    }
    
    else if ( type==BudgetCategoryType.MILESTONE ) {
      
      if ( cacheMap.containsKey( key ) ) {
        return (String) cacheMap.get( key );
      } else {
        // Finds ProjectTiming documents whose JobA links to this job, then takes the first whose
        // JobB link has type Milestone. Its key becomes the instance, and a failed key lookup is
        // logged and cached as null.
        DocumentLink jobLink = new DocumentLink( "Default", "Job", new Value( jobId ) );
        
        Query timingQuery = new Query();
        timingQuery.setDocumentType( "ProjectTiming" );
        timingQuery.add( Query.exp( "JobA", "=", new Value( jobLink ) ) );
        
        CollectionDocument result = application.performQuery( timingQuery );
        
        for ( int resIndex = 0; resIndex < result.getDocumentCount(); resIndex++ ) {
          
          Document timingDoc = result.getDocument( resIndex );
          DocumentLink linkB = timingDoc.documentLinkValue( "JobB" );
          if ( linkB.getType().equals( "Milestone" ) ) {
            String key_res = null;
            try {
              key_res = Links.getFirstKey( application, linkB );
            } catch ( DataNotFoundException ex ) {
              application.log(ex);
            }
            cacheMap.put( key, key_res );
            return key_res;
          }
        }
        
        // No milestone found
        cacheMap.put( key, null );
        return null;
      }
    }
    
    // Reached for PORTFOLIO, whose branch is empty, and for any type that no branch handles.
    return null;
      
  }

  
  /**
   * A helper function that returns the matching categories for the given budget
   * and budget category type.
   * 
   * @param application
   * @param detailBudget
   * @param type
   * @param axisCategories
   * @return the matching axis categories
   */
  public static List getCategories( Application application, DetailBudget detailBudget, BudgetCategoryType type, SortedSet axisCategories ) {
    
    // Keeps the axis categories whose time period overlaps the budget's begin to end. Each axis
    // category must carry a time period here, because overlaps is called on it directly.
    if ( type==BudgetCategoryType.TIME_PERIOD ) {
      
      List result = new ArrayList();
      
      for ( Iterator i = axisCategories.iterator(); i.hasNext(); ) {
        AxisCategory axisCategory = (AxisCategory) i.next();
        if ( axisCategory.getTimePeriod().overlaps( 
                new TimePeriod( detailBudget.getBegin(), detailBudget.getEnd() ) ) ) {
          result.add( axisCategory );
        }
      }
      
      // If no time period overlaps the budget period,
      // return AxisCategory.OTHER as a dummy.
      if (result.size()==0){
        // A singleton OTHER is returned so that the caller still gets one category when no period
        // matches.
        return Collections.singletonList(AxisCategory.OTHER);
      }
      
      return result;
    }
    
    else if ( type==BudgetCategoryType.COSTCENTER_EMPLOYEE || 
              type==BudgetCategoryType.COSTCENTER_PROJECT ||
              type==BudgetCategoryType.COSTUNIT ||
              type==BudgetCategoryType.EMPLOYEE || 
              type==BudgetCategoryType.OCCUPATION_JOB ||
              type==BudgetCategoryType.OCCUPATION_TT || 
              type==BudgetCategoryType.PORTFOLIO || 
              type==BudgetCategoryType.PROJECT || 
              type==BudgetCategoryType.UNIT_EMPLOYEE || 
              type==BudgetCategoryType.UNIT_PROJECT ) {
      
      // The budget must be a DetailBudgetDocument; its document field named after the type holds
      // the category value, and an empty field yields an empty list.
      Document dbd = ((DetailBudgetDocument)detailBudget).getDocument();
      
      if ( !dbd.getValue( type.getName() ).isNull() ) {
        
        Value v = dbd.getValue( type.getName() );
        // A plain value serves as both key and caption of the axis category.
        AxisCategory axisCategory = new AxisCategory( v.stringValue(), v.stringValue() );
        
        // document link
        if ( v.getType()==Value.TYPE_DOCUMENT_LINK ) {
          // For a document link, the caption comes from the application and the key from the
          // linked document's first key. A failed key lookup is logged and leaves the key null.
          String caption = application.getCaption( v.documentLinkValue(), false );
          String key = null;
          try {
            key = Links.getFirstKey( application, v.documentLinkValue() );
          } catch ( DataNotFoundException ex ) {
            application.log(ex);
          }
          axisCategory = new AxisCategory( key, caption );
        }
        
        // The built category is matched against the given axis set, and a miss maps to OTHER
        // instead of an empty list.
        if ( axisCategories.contains( axisCategory ) ) {
          return Collections.singletonList( axisCategory );
        } else {
          return Collections.singletonList( AxisCategory.OTHER );
        }
      }
      
      else {
        return Collections.EMPTY_LIST;
      }
    }
    
    else if ( type==BudgetCategoryType.MILESTONE || 
              type==BudgetCategoryType.PROJECT_CATEGORY ||
              type==BudgetCategoryType.PROJECT_CATEGORY3 ||
              type==BudgetCategoryType.PROJECT_CATEGORY4) {
      // These types are never read from the budget document, so they give no category here, the
      // same as unknown types below.
      return Collections.EMPTY_LIST;
    }
    
    else {
      return Collections.EMPTY_LIST;
    }
  }

  
}
