/*
 * Builds the rows of a day-by-day travel cost sheet for one employee, or for everything booked on
 * one invoice header, over a date interval. calculate reads the settings, optionally seeds one row
 * per calendar day, then feeds travels, standalone receipts and standalone drives into a
 * date-sorted map that holds a list of rows per day. Every static helper finds or creates its
 * target row through getDayLine, so rows for the same day and travel collect amounts from several
 * sources. Travels must run before receipts, because the receipt numbers they record stop
 * evaluateReceipts from booking those receipts again. compensateReimbursement then flattens the
 * map into the result list read by get and size.
 */
package de.norvovex.charts.monthlyTravelCostSheet;

import com.cyteto.v20.J;
import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.QueryExpression;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentHelper;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.link.Links;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.document.template.Templates;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.DateUtils;
import com.cyteto.v20.util.StringUtils;
import com.cyteto.v20.util.TimePeriod;

import de.norvovex.calendar.Calendar;
import de.norvovex.charts.AbstractReportBasedChart;
import de.norvovex.charts.employeeCharts.MonthlyTravelCostSettings;
import de.norvovex.modules.consulting.ConsultingModule;
import de.norvovex.modules.consulting.DocumentBasedConsultingConfig;
import de.norvovex.modules.multiCurrency2.MultiCurrencyUtils;
import de.norvovex.pmkernel.util.TravelUtils;
import de.norvovex.project.DailyAllowances;
import de.norvovex.project.Drive;
import de.norvovex.project.Travel;
import de.norvovex.projectile.ConfigDocument;
import de.norvovex.projectile.Projectile;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * This model creates a list of entries which form the basis for a sheet,
 * presenting the costs for a given employee on various days in a given
 * interval of time.
 *
 */
public class MonthlyTravelCostSheetModelImpl  implements MonthlyTravelCostSheetModel {

  /**
   * Day rows keyed by the start of each day, as normalised in getDayLine; a TreeMap keeps the
   * final output in date order. The list for a day can hold several rows, for example one per
   * travel or one per drive.
   */
  private SortedMap<DateTime,List<Document>> dayMap;
  /**
   * startDate and endDate are stored as given; getStartDate and getEndDate return them widened to
   * whole days.
   */
  private DateTime startDate;
  private DateTime endDate;
  /**
   * Whose travels, receipts and drives are queried when invoiceHeader is null; it also supplies
   * the Application and the branch used for the working-day calendar.
   */
  private Document employee;
  /**
   * Optional project filter; calculate replaces it with the set extended by sub-projects before
   * any query uses it.
   */
  private CollectionDocument projects;
  /**
   * When set, each query filters on InvoiceHeader instead of Employee.
   */
  private Document invoiceHeader;
  private Application application;

  /**
   * Flattened output filled by compensateReimbursement at the end of calculate; get and size read
   * from it.
   */
  private List<Document> resultDocuments;



  /**
   * Document type of the generated sheet rows and the name of the template that getDayLine creates
   * on first use.
   */
  public static String chartDocumentType = "MonthlyTravelCostSheet";

  /**
   * The employee must be non-null, because the Application is taken from it here. Nothing is
   * computed until calculate runs.
   */
  public MonthlyTravelCostSheetModelImpl( Document employee, CollectionDocument projects, Document invoiceHeader, DateTime startDate, DateTime endDate ) {

    this.employee     =  employee;
    this.projects =  projects;
    this.invoiceHeader = invoiceHeader;
    this.startDate = startDate;
    this.endDate   = endDate;

    // Every query and document lookup in this class goes through this Application.
    this.application = employee.getApplication();

    resultDocuments = new ArrayList<Document>();

  }

  @Override
  public DateTime getStartDate() {
	    // A copy is returned, so callers can shift the date without touching the field;
	    // setMidnight(false) moves it to the start of its day.
	    DateTime start = new DateTime(startDate);
	    start.setMidnight(false);
	    return start;
	  }

  /**
   * @param startDate The startDate to set.
   */
  @Override
  public void setStartDate(DateTime startDate) {
    this.startDate = startDate;
  }

  /**
   * @return Returns the endDate.
   */
  @Override
  public DateTime getEndDate() {
	  // setMidnight(true) moves the copy to the end of its day, so an interval ending on the 31st
	  // includes bookings made late on the 31st.
	  DateTime end = new DateTime(endDate);
	  end.setMidnight(true);
    return end;
  }
  /**
   * @param endDate The endDate to set.
   */
  @Override
  public void setEndDate(DateTime endDate) {
    this.endDate = endDate;
  }

  /**
   * @return Returns the employee.
   */
  @Override
  public Document getEmployee() {
    return employee;
  }
  /**
   * @param employee The employee to set.
   */
  @Override
  public void setEmployee(Document employee) {
    this.employee = employee;
  }

  @Override
  public Document get( int resultIndex ) {
    // Valid indexes are 0 to size()-1; the list stays empty until calculate has run.
    return resultDocuments.get(resultIndex);
  }


  @Override
  public int size() {
    return resultDocuments.size();
  }



@Override
public void calculate(boolean external) {
	// Both settings components must exist in the Application, since their getters are called
	// without a null check.
	MonthlyTravelCostSettings settings = application.getComponentOfType(MonthlyTravelCostSettings.class);
    Projectile projectile = application.getComponentOfType(Projectile.class);
    boolean useReceiptDate = settings.getUseReceiptDate();

    DocumentTemplate receiptTemplate = application.getTemplate("Receipt");
    // The receipt-date option is ignored when the Receipt template has no ReceiptDate field, so
    // the queries never filter on a field that does not exist.
    if(!receiptTemplate.hasValue("ReceiptDate") ){
    	useReceiptDate = false;
    }

    // Each cut flag decides whether items of that kind that cross the interval boundary are
    // trimmed or dropped, or are counted in full.
    boolean cutTravelsToDateFrame = settings.getCutTravelsToDateFrame();
	boolean cutReceiptsToDateFrame = settings.getCutReceiptsToDateFrame();
	boolean cutDrivesToDateFrame = settings.getCutDrivesToDateFrame();

    boolean showAllDatesInInterval = settings.getShowAllDatesInInterval();

    // A new map is built on each call. Seeding happens first, so every day in the interval already
    // has a row before travel data is merged into it.
    dayMap = new TreeMap<DateTime, List<Document>>();	
    if(showAllDatesInInterval){
    	fillDateInterval();
    }

    // The whole-day bounds are used from here on, so all evaluators compare against 00:00 of the
    // first day and the end of the last day.
    DateTime start = getStartDate();
    DateTime end   = getEndDate();   

    int projectsSize = 0;

    // The project filter is widened with sub-projects once here, so the three query builders below
    // see the same extended set and count.
    if( projects != null ) {
      projects = projectile.addSubProjects(projects);
      projectsSize = projects.getDocumentCount();
    }
    // Filled by evaluateTravels with the number of every receipt met inside a travel;
    // evaluateReceipts skips those numbers when it adds travel-linked receipts.
    Set<String> processedReceipts = new HashSet<String>();
    evaluateTravels(application, null, projects, invoiceHeader, projectsSize, employee, chartDocumentType, start, end, cutTravelsToDateFrame, external, cutReceiptsToDateFrame, cutDrivesToDateFrame, dayMap, processedReceipts);
    evaluateReceipts(projects, invoiceHeader, projectsSize, start, end, employee, useReceiptDate, external, chartDocumentType, dayMap, processedReceipts);
	evaluateDrives(projects, invoiceHeader, projectsSize, employee, start, end, cutTravelsToDateFrame, cutDrivesToDateFrame, external, chartDocumentType, dayMap);
    // Runs last because it needs all MealExpenses per travel summed across every day before it can
    // correct them.
    compensateReimbursement(dayMap, projectile, resultDocuments);


}


/**
 * Static so other charts can reuse it with their own map. When relevantTravels is null the travels
 * are queried and post-filtered here. Each travel is then expanded into day rows through
 * evaluateTravel, followed by its drives, meals and receipts unless external flat billing applies.
 */
public static void evaluateTravels(Application application, CollectionDocument relevantTravels, CollectionDocument projects, Document invoiceHeader,
		int projectsSize, Document employee, String chartDocumentType, DateTime start, DateTime end, boolean cutTravelsToDateFrame, 
		boolean external, boolean cutReceiptsToDateFrame, boolean cutDrivesToDateFrame, SortedMap<DateTime, List<Document>> dayMap, Set<String> processedReceipts) {
	
	Projectile projectile = application.getComponentOfType(Projectile.class);
	MonthlyTravelCostSettings settings = application.getComponentOfType(MonthlyTravelCostSettings.class);

	// Read once per call and passed to every evaluateMeal, which uses it to decide which meals
	// reduce MealExpenses.
	String mealReduction = projectile.getSettings().getMealReduction();

	// A caller that already holds the travels can pass them in and skip both the query and the
	// overlap filter below.
	if( relevantTravels == null ) {
		Query query = new Query();
		query.setDocumentType("Travel");
		query.setAccessControl(false);

		// Access control is switched off for this query, so the result does not depend on the
		// current user's rights.
		if (invoiceHeader != null){
			query.add(Query.exp("InvoiceHeader", "=", new Value(new DocumentLink(
					invoiceHeader))));
		} else {
			query.add(Query.exp("Employee", "=", new Value(new DocumentLink(
					employee))));
		}

		// With considerOnlyTravelEnd a travel is selected by its end time alone; otherwise the
		// interval expression from Travel decides, and it is only added when non-null.
		boolean considerOnlyTravelEnd = settings.getConsiderOnlyTravelEnd();
		if(considerOnlyTravelEnd) {

			query.add(Query.exp("TimeEnd", ">=", new Value(start)));
			query.add(Query.exp("TimeEnd", "<=", new Value(end)));
		}
		else {
			// The interval expression may be null, in which case only the owner and project
			// filters limit the query.
			QueryExpression intervalExp = Travel.getTravelIntervalQuery(start, end);
			if (intervalExp != null) {
				query.add(intervalExp);
			}      
		}      
		// One equality per project, joined as alternatives, so a travel on any of the listed
		// projects matches.
		if( projectsSize > 0 ) {

			QueryExpression[] exp = new QueryExpression[projectsSize];
			for( int i = 0; i < projectsSize; i++ ) {
				exp[i] = Query.exp( "Project", "=", new Value( projects.getDocument(i).createDocumentLink() ) );
			}
			query.add( new QueryExpression( false, exp ) );

		}

		// External sheets only take travels billed by effort, flat or daily flat, again joined as
		// alternatives.
		if( external ) {

			QueryExpression[] exp = new QueryExpression[3];
				exp[0] =  Query.exp("BillingType", "=", new Value(TravelUtils.BILLING_ACCORDING_EFFORT));
				exp[1] =  Query.exp("BillingType", "=", new Value(TravelUtils.BILLING_FLAT));
				exp[2] =  Query.exp("BillingType", "=", new Value(TravelUtils.BILLING_DAILY_FLAT));
				query.add(new QueryExpression( false, exp ));
			}

		CollectionDocument travels = application.performQuery(query);
		relevantTravels = new CollectionDocument(application);

		// The overlap filter runs on every queried travel. Example: range 1st 00:00 to 31st end
		// and a travel from the 31st 20:00 to the 2nd of next month give start < TimeEnd and end >
		// TimeBegin, so it is kept.
		for( int t = 0; t < travels.getDocumentCount(); t++ ) {
			Document travelDoc = travels.getDocument(t);
			// The second branch keeps zero-length travels whose begin and end both equal the range
			// start, which the strict comparisons above would drop.
			if(start.compareTo(travelDoc.dateTimeValue("TimeEnd")) < 0 && end.compareTo(travelDoc.dateTimeValue("TimeBegin")) > 0){
				relevantTravels.addDocument(travelDoc, (byte)1);
			}
			else if(start.compareTo(travelDoc.dateTimeValue("TimeEnd")) == 0 && start.compareTo(travelDoc.dateTimeValue("TimeBegin")) == 0){
				//full day trips
				relevantTravels.addDocument(travelDoc, (byte)1);
			}

		}

	}




	for( int t = 0; t < relevantTravels.getDocumentCount(); t++ ) {

	    Document  travelDoc  = relevantTravels.getDocument(t);
	    
	    // Both rates default to 1, so amounts stay unchanged without the MultiCurrency2 module or
	    // when a rate lookup fails.
	    double conversionRate = 1d;
		 double flatRateRate = 1d;

		try {
			// The travel rate converts drive and meal amounts and comes from project and employee.
			// The flat-rate rate converts the allowances in evaluateTravel. Both use today's date,
			// not the travel date.
			if(application.hasModule("MultiCurrency2")){
				Document projectDoc = travelDoc.followLink("Project", false);
				Document travelEmployee = travelDoc.followLink("Employee", false);
				DateTime today = application.getLocalTime().today();

				if(projectDoc != null && travelEmployee != null)
					conversionRate = MultiCurrencyUtils.getConversionRate(projectDoc, travelEmployee, today, true);
				try {
					// A failure here is logged but leaves conversionRate in place, so only
					// flatRateRate falls back to 1.
					Document flatRate = travelDoc.followLink("FlatRate", false);
					if(flatRate != null)
						flatRateRate = MultiCurrencyUtils.getConversionRate(flatRate, travelEmployee, today, true);
				} catch (Exception e) {
					application.log(e);
				}
			}
		} catch (Exception e) {
			application.log(e);
		}
		// Allowances and flat amounts are booked before drives, meals and receipts, so those later
		// find the travel's rows already in place.
		evaluateTravel(travelDoc, chartDocumentType, start, end, cutTravelsToDateFrame, external, dayMap, flatRateRate);

	    // Only evaluateMeal uses this flag. An AccessException is ignored silently and leaves it
	    // false.
	    boolean travelAbroad = false;
	    try {
	      Document flatRate = travelDoc.followLink( "FlatRate", false );
	      if( flatRate != null )
	        travelAbroad = Travel.travelAbroad( flatRate );
	    }
	    catch (  AccessException ex ) {
	    
	    }
	    catch( DatastoreException ex ) {
	      application.log( ex );
	    }

	    // For external sheets, flat or daily-flat billing means the travel is charged only through
	    // its flat amount, so its drives, meals and receipts are not itemised.
	    boolean flatTravelCost = false;
		if( external) {
			if (travelDoc.hasValue("BillingType") && !travelDoc.getValue("BillingType").isNull()) {
				if(travelDoc.stringValue("BillingType").equals(TravelUtils.BILLING_FLAT)) {
					flatTravelCost = true;
				} else if(travelDoc.stringValue("BillingType").equals(TravelUtils.BILLING_DAILY_FLAT)) {
					flatTravelCost = true;
				}
			}
		}
	    if(!flatTravelCost) {

	    ValueList drives = travelDoc.collectionValue("Drives");

	    for( int driveIndex = 0; driveIndex < drives.size(); driveIndex++ ) {

		      DocumentLink driveLink = drives.get(driveIndex).documentLinkValue();
		      Document  driveDoc  = null;
		      // Access control is switched off on the link so the drive loads regardless of the
		      // current user's rights; a drive that cannot be read is skipped.
		      driveLink.setAccessControl(false);
		      try {
		        driveDoc  = application.getDocument( driveLink );
		      }
		      catch( AccessException ex ) {
		      }
		      catch( DataNotFoundException ex ) {
		        application.log( ex );
		      }
		      if( driveDoc != null ) {
		    	boolean skipDrive = false;

				// With cutDrivesToDateFrame, only the drive's begin time is tested; a drive that
				// begins inside the range is kept even if it ends after it.
				if(cutDrivesToDateFrame){

					DateTime driveBegin = driveDoc.dateTimeValue("DriveBegin");
					// With cutDrivesToDateFrame, drives beginning before start or after end are
					// dropped here.
					if(driveBegin.compare(start) < 0 || end.compare(driveBegin) < 0){
						skipDrive = true;
					}
				}
		        
		    	if(!skipDrive){      
		    		// The travel's conversion rate is passed on, so the distance price appears in
		    		// the project currency.
		    		evaluateDrive(application, travelDoc, driveDoc, start, end, cutTravelsToDateFrame,
		    			external, chartDocumentType, dayMap, conversionRate);
		        }
		      }
		    }

		        // A meal dated outside the range is skipped only when cutTravelsToDateFrame is
		        // set. A meal without a date, or one that failed to load, still reaches
		        // evaluateMeal, which does nothing without a date.
		        ValueList meals = travelDoc.collectionValue("Foods");
		        for( int mealIndex = 0; mealIndex < meals.size(); mealIndex++ ) {

		          DocumentLink mealLink = meals.get(mealIndex).documentLinkValue();
		          Document mealDoc = null;
		          mealLink.setAccessControl( false );
		          try {
		        	  mealDoc = application.getDocument(mealLink);
		          }
		          catch( AccessException ex ) {

		          }
		          catch( DataNotFoundException ex ) {
		            application.log( ex );
		          }

		          if( mealDoc != null ) {
		        	  if(!mealDoc.getValue("Date").isNull()){
		        		  DateTime date = mealDoc.dateTimeValue("Date");
		        		  if (cutTravelsToDateFrame && (date.compare(start) < 0 || end.compare(date) < 0)){
		        			  continue;
		        		  }
		        	  }
		          }
		          // The meal document is loaded again inside evaluateMeal; here it was only needed
		          // for the date check.
		          evaluateMeal(mealLink, travelDoc, travelAbroad, chartDocumentType, dayMap, mealReduction, conversionRate);

		        }

		        // Receipts belonging to the travel are booked on the travel's row, with dates
		        // clamped into the travel or moved to its start.
		        ValueList receipts = travelDoc.collectionValue("Receipts");
		        for( int receiptIndex = 0; receiptIndex < receipts.size(); receiptIndex++ ) {

		          DocumentLink receiptLink = receipts.get(receiptIndex).documentLinkValue();
		          Document receiptDoc = null;
		          receiptLink.setAccessControl( false );
		          try {
		        	  receiptDoc = application.getDocument(receiptLink);
		          }
		          catch( AccessException ex ) {

		          }
		          catch( DataNotFoundException ex ) {
		            application.log( ex );
		          }

		          if( receiptDoc != null ) {
			        	// The number is recorded before the date check, so a receipt cut off here
			        	// is also kept out of the second receipt query in evaluateReceipts.
			        	processedReceipts.add(receiptDoc.stringValue("Receipt"));
			        	if(!receiptDoc.getValue("Date").isNull()){
			        		  DateTime date = receiptDoc.dateTimeValue("Date");
			        		  // When receipts are dated like the travel begin, the receipt's own
			        		  // date does not matter, so the date-frame cut is not applied.
			        		  if (cutReceiptsToDateFrame && !settings.getDateReceiptLikeTravelBegin() && (date.compare(start) < 0 || end.compare(date) < 0)){
			        			  continue;
			        		  }
			        	  }
			        	  boolean skipReceipt = false;

							// On external sheets a receipt whose ToBeBilled flag is false is left
							// out; when the field does not exist the receipt stays in.
							if( external && receiptDoc.hasValue("ToBeBilled")){
			                  if( !receiptDoc.booleanValue("ToBeBilled")) {
			                    skipReceipt = true;
			                  }
			                }

			        	
			        	if (!skipReceipt){

							// useReceiptDate is false here, so the receipt's Date field is read,
							// before it is clamped into the travel or replaced by the travel
							// begin.
							evaluateReceipt(application, receiptLink, travelDoc, false, chartDocumentType, dayMap, start, end);
				            
				           
				        }
		          }

		        }



	    	}

	  }
}

/**
 * Collects receipts for the sheet in two queries: receipts with no travel, and, unless receipts
 * are dated like the travel begin, travel-linked receipts not already handled by evaluateTravels.
 * All are booked with a null travel, so they land on their own date rather than on a travel row.
 */
public static void evaluateReceipts(CollectionDocument projects, Document invoiceHeader,
		int projectsSize, DateTime start, DateTime end, Document employee, boolean useReceiptDate,
		boolean external, String chartDocumentType, SortedMap<DateTime, List<Document>> dayMap, Set processedReceipts) {

	Application application = employee.getApplication();
	DocumentTemplate receiptTemplate = application.getTemplate( "Receipt" );
	DocumentTemplate travelTemplate = application.getTemplate( "Travel" );
	Query query = new Query();
	query.setDocumentType( "Receipt" );
	query.setAccessControl(false);

	  if (invoiceHeader != null){
		  query.add( Query.exp( "InvoiceHeader", "=", new Value(new DocumentLink(invoiceHeader) )));
	  } else {
		  query.add( Query.exp( "Employee", "=", new Value(new DocumentLink(employee) )));
	  }

    // Compares Travel with an empty document-link value, so this first query selects receipts that
    // belong to no travel.
    query.add(Query.exp("Travel", "=", new Value(Value.TYPE_DOCUMENT_LINK)));
    
    if(start != null){
    	// The date filter uses ReceiptDate or Date to match the field that evaluateReceipt will
    	// read for the row date.
    	if (useReceiptDate) {
    		query.add(Query.exp("ReceiptDate", ">=", new Value(start)));
    	} else {
    		query.add(Query.exp("Date", ">=", new Value(start)));
    	}
    }
    if(end != null){
    	if (useReceiptDate) {
    		query.add(Query.exp("ReceiptDate", "<=", new Value(end)));
    	} else {
    		query.add(Query.exp("Date", "<=", new Value(end)));
    	}
    }

	// projectsSize is recomputed from projects here, so the value passed in is not used for this
	// filter.
	if( projects != null ) {
		projectsSize = projects.getDocumentCount();
		if( projectsSize > 0 ) {
			QueryExpression[] exp = new QueryExpression[projectsSize];
			for( int i = 0; i < projectsSize; i++ ) {
				exp[i] = Query.exp( "Project", "=", new Value( projects.getDocument(i).createDocumentLink() ) );
			}
			query.add( new QueryExpression( false, exp ) );
		}
	}
	CollectionDocument relevantReceipts = application.performQuery(query);


	// A fresh query for receipts that do belong to a travel, using != on the same empty link
	// value.
	query = new Query();
	query.setDocumentType( "Receipt" );
	query.setAccessControl(false);

	  if (invoiceHeader != null){
		  query.add( Query.exp( "InvoiceHeader", "=", new Value(new DocumentLink(invoiceHeader) )));
	  } else {
		  query.add( Query.exp( "Employee", "=", new Value(new DocumentLink(employee) )));
	  }

	MonthlyTravelCostSettings settings = application.getComponentOfType(MonthlyTravelCostSettings.class);

    // Only run when receipts are not dated like the travel begin. With that setting, travel
    // receipts are placed only through evaluateTravels on the travel's start day.
    if(!settings.getDateReceiptLikeTravelBegin()) {
		query.add(Query.exp("Travel", "!=", new Value(Value.TYPE_DOCUMENT_LINK)));

		// The "->" expression joins each receipt to its Travel, so the next condition can test the
		// travel's BillingType. External sheets then only pick up receipts of travels billed by
		// effort.
		if (external && travelTemplate.hasValue("BillingType")) {
			query.add(Query.exp("Receipt.Travel", "->", "Travel"));
			query.add(Query.exp("Travel.BillingType", "=", new Value(TravelUtils.BILLING_ACCORDING_EFFORT)));
		}

		if (start != null) {
			if (useReceiptDate) {
				// This second query limits the receipts to the date frame as well.
				query.add(Query.exp("ReceiptDate", ">=", new Value(start)));
			} else {
				query.add(Query.exp("Date", ">=", new Value(start)));
			}
		}
		if (end != null) {
			if (useReceiptDate) {
				query.add(Query.exp("ReceiptDate", "<=", new Value(end)));
			} else {
				query.add(Query.exp("Date", "<=", new Value(end)));
			}
		}

		// External sheets only include receipts flagged for billing, and only when the Receipt
		// template has that field.
		if (external && receiptTemplate.hasValue("ToBeBilled")) {
			query.add(Query.exp("ToBeBilled", "=", new Value(true)));
		}
		
		if (projects != null) {
			projectsSize = projects.getDocumentCount();
			if (projectsSize > 0) {

				QueryExpression[] exp = new QueryExpression[projectsSize];
				for (int i = 0; i < projectsSize; i++) {
					exp[i] = Query.exp("Project", "=", new Value(projects.getDocument(i).createDocumentLink()));
				}
				query.add(new QueryExpression( false, exp));
			}
		}

		CollectionDocument addReceipts = application.performQuery(query);
		// Receipts already met while walking the travels are skipped by their Receipt number, so
		// no receipt is booked twice.
		for(int i = 0; i < addReceipts.getDocumentCount(); i++){
			Document addReceipt = addReceipts.getDocument(i);
			if(!processedReceipts.contains(addReceipt.stringValue("Receipt")))
				relevantReceipts.addDocument(addReceipt);
		}
	}
	// Each receipt is evaluated with travelDoc null, which also makes evaluateReceipt fill project
	// number, cost center and CanBeBilled from the receipt's project.
	for (int receiptIndex = 0; receiptIndex < relevantReceipts.getDocumentCount(); receiptIndex++) {
		Document receiptDoc = relevantReceipts.getDocument(receiptIndex);
		evaluateReceipt(application, new DocumentLink(receiptDoc), null, useReceiptDate, 
				chartDocumentType, dayMap, start, end);
	}
}

/**
 * Books drives that belong to no travel. Drives that are part of a travel are booked in
 * evaluateTravels, and this query excludes them by requiring an empty Travel link.
 */
public static void evaluateDrives(CollectionDocument projects, Document invoiceHeader, int projectsSize, Document employee, DateTime start, DateTime end,
		boolean cutTravelsToDateFrame, boolean cutDrivesToDateFrame, boolean external, String chartDocumentType, SortedMap<DateTime, List<Document>> dayMap) {
	Application application = employee.getApplication();
	DocumentTemplate driveTemplate = application.getTemplate( "Drive" );

	Query query = new Query();
	
	// With cutDrivesToDateFrame only the begin time must fall in the range; an open bound drops
	// its condition.
	if(cutDrivesToDateFrame){
		
		 if (start != null && end != null){
			  query.add(Query.exp("DriveBegin", ">=", new Value(start)));
			  query.add(Query.exp("DriveBegin", "<=", new Value(end)));
		  }
		  else if (start != null){
			  query.add(Query.exp("DriveBegin", ">=", new Value(start)));
		  }
		  else if (end != null){
			  query.add(Query.exp("DriveBegin", "<=", new Value(end)));
			}
	}
	else if (start != null && end != null){      
	// Without cutting, a drive matches if it spans the start, spans the end, or lies fully inside.
	// Example: range 1st to 31st and a drive from the 30th to the 2nd matches through the second
	// alternative.
	QueryExpression[] qesCompound = new QueryExpression[3];
		qesCompound[0] = Query.and(Query.exp("DriveEnd", ">=", new Value(start)), Query.exp("DriveBegin", "<=", new Value(start)));
		qesCompound[1] = Query.and(Query.exp("DriveEnd", ">=", new Value(end)), Query.exp("DriveBegin", "<=", new Value(end)));
		qesCompound[2] = Query.and(Query.exp("DriveEnd", "<=", new Value(end)), Query.exp("DriveBegin", ">=", new Value(start)));
		query.add(new QueryExpression( false, qesCompound));
	}      
	else if(start != null){
	query.add(Query.exp("DriveEnd", ">=", new Value(start)));
	}
	else if (end != null){
	query.add(Query.exp("DriveBegin", "<=", new Value(end)));
	}
	
	query.setDocumentType("Drive");
	query.setAccessControl(false);
	
	  if (invoiceHeader != null){
		  query.add( Query.exp( "InvoiceHeader", "=", new Value(new DocumentLink(invoiceHeader) )));
	  } else {
		  query.add( Query.exp( "Employee", "=", new Value(new DocumentLink(employee) )));
	  }

	// Travel-linked drives are excluded so they are not booked both here and in evaluateTravels.
	query.add(Query.exp("Travel", "=", new Value(Value.TYPE_DOCUMENT_LINK)));

	if( external && driveTemplate.hasValue("ToBeBilled")) {
		query.add(Query.exp("ToBeBilled", "=", new Value(true)));
	}

	if( projects != null ) {
	projectsSize = projects.getDocumentCount();
	if( projectsSize > 0 ) {
		QueryExpression[] exp = new QueryExpression[projectsSize];
		for( int i = 0; i < projectsSize; i++ ) {
			exp[i] = Query.exp( "Project", "=", new Value( projects.getDocument(i).createDocumentLink() ) );
		}
		query.add( new QueryExpression( false, exp ) );
	}
	}

	CollectionDocument relevantDrives = application.performQuery(query);
	// The rate is reset for each drive; without the module, or when project or employee is
	// missing, the price stays unconverted.
	for( int driveIndex = 0; driveIndex < relevantDrives.getDocumentCount(); driveIndex++ ) {

		double conversionRate = 1d;

		Document  driveDoc  = relevantDrives.getDocument(driveIndex);
		try {
			if(application.hasModule("MultiCurrency2")){
				Document projectDoc = driveDoc.followLink("Project", false);
				Document travelEmployee = driveDoc.followLink("Employee", false);

				if(projectDoc != null && travelEmployee != null){
					DateTime today = application.getLocalTime().today();
					conversionRate = MultiCurrencyUtils.getConversionRate(projectDoc, travelEmployee, today, true);
				}
			}
		} catch (Exception e) {
				application.log(e);
		}

		// travelDoc is null, so getDayLine puts the drive on the first row of its day or opens a
		// new row when that one already carries a distance.
		evaluateDrive(application, null, driveDoc, start, end, cutTravelsToDateFrame, external, chartDocumentType, dayMap, conversionRate);

	}
}

/**
 * Sums MealExpenses per travel over all days. Unless negative food costs are allowed by setting,
 * it lifts each travel whose total is negative back to zero on its first row in date order. It
 * also appends every row, corrected or not, to resultDocuments in date order.
 */
public static void compensateReimbursement(SortedMap<DateTime, List<Document>> dayMap, Projectile projectile, List<Document> resultDocuments) {
	
	// Keyed by the travel link; rows without a travel do not take part in the correction.
	Map<DocumentLink, Double> travelImbursementSum = new HashMap<DocumentLink, Double>();
	 Iterator iterator = dayMap.keySet().iterator();
	 while (iterator.hasNext()){
		 DateTime date = ( DateTime )iterator.next();
		 List dayLines = dayMap.get(date);
		 for (int i = 0; i < dayLines.size(); i++){
			 Document dayLineDoc = (Document)dayLines.get(i);
			 DocumentLink travelLink = null;
			 if(!dayLineDoc.getValue("Travel").isNull()){
				 travelLink = dayLineDoc.documentLinkValue("Travel");
				 Double sum = new Double(0d);
				 if (travelImbursementSum.containsKey(travelLink)){
					 sum = travelImbursementSum.get(travelLink);
				 }
				 sum = new Double(sum.doubleValue() + dayLineDoc.doubleValue("MealExpenses"));
				 travelImbursementSum.put(travelLink, sum);
			 }			 
		 }
		 
	 }
	 // Makes sure each travel is corrected only once, on the earliest row found for it.
	 Set<DocumentLink> travelsCorrected = new HashSet<DocumentLink>();
	 Iterator iterator1 = dayMap.keySet().iterator();
	 while (iterator1.hasNext()){
		 DateTime date = ( DateTime )iterator1.next();
		 List dayLines = dayMap.get(date);
		 for (int i = 0; i < dayLines.size(); i++){
			 Document dayLineDoc = (Document)dayLines.get(i);
			 DocumentLink travelLink = null;
			 if(!dayLineDoc.getValue("Travel").isNull()){
				 travelLink = dayLineDoc.documentLinkValue("Travel");
				 if (!projectile.getSettings().getTravelFoodCostNegative() && 
					!travelsCorrected.contains(travelLink)){
					 Double sum = travelImbursementSum.get(travelLink);
					 // Subtracting the negative sum brings the travel total to zero. Example: Mon
					 // 10 and Tue -25 give a sum of -15, so Mon becomes 10 + 15 = 25 and the total
					 // is 25 - 25 = 0.
					 if (sum < 0) {
						 dayLineDoc.setValue("MealExpenses", dayLineDoc.doubleValue("MealExpenses") - sum);
						 travelsCorrected.add(travelLink);
					 } 
				 }
			 }			 
			 // Runs for every row, inside and outside the correction branch, so the result keeps
			 // the map's date order.
			 resultDocuments.add(dayLineDoc);			 
		 }		 
	 }
	
}

/**
 * Adds up the reimbursable amount across sheet rows. External sheets count DailyAllowances instead
 * of MealExpenses and prefer net receipt costs. Spain clients leave out ticket costs and subtract
 * restaurant-ticket receipts.
 */
public static double getReimbursementAmount( CollectionDocument lines, boolean spainClient, boolean external ) {

  double totalSum = 0;

  for( int docIndex = 0; docIndex < lines.getDocumentCount(); docIndex++ ) {
          Document  reportLineDoc  = lines.getDocument(docIndex);

          // Example for one external row: allowances 28 + accommodation 80 + distance price 36 +
          // tickets 12 + net receipts 15 + flat amount 0 = 171.
          if( external )
            totalSum += reportLineDoc.doubleValue( "DailyAllowances" );
          else
            totalSum += reportLineDoc.doubleValue("MealExpenses");

          totalSum += reportLineDoc.doubleValue("AccommodationExpenses");
          totalSum += reportLineDoc.doubleValue("DistancePrice");
          if( !spainClient)
            totalSum += reportLineDoc.doubleValue("TicketCosts");

          // ReceiptCostsNet is preferred only when the sheet is external and the row template
          // defines that field; otherwise the gross ReceiptCosts count.
          if (external && reportLineDoc.hasValue("ReceiptCostsNet")) {
            totalSum += reportLineDoc.doubleValue("ReceiptCostsNet");
          }
          else {
            totalSum += reportLineDoc.doubleValue("ReceiptCosts");
          }
          if(external && reportLineDoc.hasValue("TravelFlatAmount")){
            totalSum += reportLineDoc.doubleValue("TravelFlatAmount");
          }

          // Restaurant-ticket receipts are deducted only for Spain clients whose rows have that
          // field.
          if( reportLineDoc.hasValue("ReceiptsWithRestaurantTickets") && spainClient )
            totalSum -= reportLineDoc.doubleValue("ReceiptsWithRestaurantTickets");
  }

  return totalSum;

}

/**
 * Seeds one row for each day from startDate to endDate inclusive, so days without any booking
 * still appear on the sheet.
 */
private void fillDateInterval() {
	
	// The working-day calendar is looked up by the employee's Filiale value. When there is no
	// calendar, every day is treated like a working day.
	String branch = employee.stringValue( "Filiale" );
	Projectile projectile = application.getComponentOfType(Projectile.class);
	Calendar calendar = projectile.getCalendar( branch );

	DateTime rangeDate = new DateTime(startDate);
	while (rangeDate.compare(endDate) <= 0){
		if( calendar != null ) {
			// A result of 2 from isWorkingDay produces a row without its Date field, unless the
			// version setting read in getDayLine forces the date; the Weekday is still filled.
			if( calendar.isWorkingDay( projectile, employee, rangeDate ) != 2 ) {
				getDayLine(application, chartDocumentType, null, rangeDate, true, false, dayMap);	    	
			}
			else{
				getDayLine(application, chartDocumentType, null, rangeDate, false, false, dayMap);	    			    	
			}  
		}
		else  {
			getDayLine(application, chartDocumentType, null, rangeDate, true, false, dayMap);
		}
		// Steps by whole days. rangeDate is a copy, so the startDate field is not moved.
		rangeDate.add(java.util.Calendar.DAY_OF_MONTH, 1);
	}
	
}

/**
 * Splits one travel into day pieces, computes the allowance and overnight bonus for each piece and
 * books them through addTravelData. It then books the flat billing amount on the first day's row.
 * Nothing at all is booked when the travel has no readable FlatRate.
 */
public static void evaluateTravel(Document travelDoc, String chartDocumentType, DateTime start, DateTime end,
		boolean cutTravelsToDateFrame, boolean external, SortedMap<DateTime, List<Document>> dayMap, double conversionRate) {

	Application application = travelDoc.getApplication();

	Document flatRate = null;
    try {
      DocumentLink rateLink = travelDoc.documentLinkValue("FlatRate");
      if (rateLink != null){
        rateLink.setAccessControl( false );
        flatRate = application.getDocument(rateLink);
      }
    }
    catch( AccessException ex ) {

    }
    catch( DataNotFoundException ex ) {
      application.log( ex );
    }

    // The flat rate provides the overnight amount and, through getDailyAllowance, the allowance
    // rules.
    if( flatRate != null ) {

    	boolean ignoreAllowancesAndMeals = false;

    	DateTime travelBegin = travelDoc.dateTimeValue("TimeBegin");
    	DateTime travelEnd = travelDoc.dateTimeValue("TimeEnd");

		// Trims the travel to the range so that allowances are computed only for the hours inside
		// it.
		if(cutTravelsToDateFrame){
			if(travelBegin.compare(start) < 0){
			  travelBegin = new DateTime(start);
			}
			if(end.compare(travelEnd) < 0){
			  travelEnd = new DateTime(end);
			  travelEnd.setMidnight(false);
			}
		}

	    // Days are compared by day of year to decide between the single-day and the multi-day
	    // path.
	    int dayBegin = travelBegin.get(java.util.Calendar.DAY_OF_YEAR);
	    int dayEnd = travelEnd.get(java.util.Calendar.DAY_OF_YEAR);

		// Overnight bonuses are only granted when FlatRateOvernightStay is set; their count is
		// then taken from NumberOvernightStay.
		int overnightStays = travelDoc.intValue("NumberOvernightStay");
		if(!travelDoc.booleanValue("FlatRateOvernightStay")){
			overnightStays = 0;
		}

		double overnightFlatAmount = flatRate.doubleValue("OvernightStayInternal");

	    // Single-day travel: one piece from begin to end; any overnight stay adds the bonus once.
	    if(dayBegin == dayEnd){
	      double overnightBonus = 0;
	      if(overnightStays > 0)
	        overnightBonus = overnightFlatAmount;

	      double[] temp = getDailyAllowance(travelBegin, travelEnd, flatRate, travelDoc, external);
	      double pureAllowance = temp[0];
	      double payOutAllowance = temp[1];
	      
	      pureAllowance = pureAllowance * conversionRate;
	      payOutAllowance = payOutAllowance * conversionRate;

		  addTravelData(travelBegin, travelEnd, travelDoc, pureAllowance, payOutAllowance, overnightBonus, ignoreAllowancesAndMeals, chartDocumentType, dayMap);

	    }
	    else{
	      //Reise über mehrere Tage
	   
	      DateTime rangeDate = new DateTime(travelBegin);
	      // The last day starts at its own 00:00; the loop stops there and the tail piece is
	      // handled after the loop.
	      DateTime travelEndMorning = new DateTime(travelEnd);
	      travelEndMorning.setMidnight(false);

	      int dayIndex = 0;
	      
	      // Example Mon 08:00 to Wed 18:00: the pieces are Mon 08:00–24:00, Tue 00:00–24:00, then
	      // after the loop Wed 00:00–18:00.
	      while(rangeDate.compare(travelEndMorning) < 0){
	        DateTime rangeDateNight = new DateTime(rangeDate);
	        rangeDateNight.setMidnight(true);

	        double[] temp = getDailyAllowance(rangeDate, rangeDateNight, flatRate, travelDoc, external);
	        double pureAllowance = temp[0];
	        double payOutAllowance = temp[1];

	        pureAllowance = pureAllowance * conversionRate;
	        payOutAllowance = payOutAllowance * conversionRate;

	        // The bonus is paid for the first overnightStays days. Example: 2 stays give Mon (2 >
	        // 0) and Tue (2 > 1) a bonus, but not Wed (2 > 2 fails).
	        double overnightBonus = 0;
	        if(overnightStays > dayIndex)
	          overnightBonus = overnightFlatAmount;

	        addTravelData(rangeDate, rangeDateNight, travelDoc, pureAllowance, payOutAllowance, overnightBonus, ignoreAllowancesAndMeals, chartDocumentType, dayMap);
	        // Moving rangeDate to the end of its day makes the next pass start on the following
	        // day, which is what lets the loop finish.
	        rangeDate.setMidnight(true);
	        dayIndex++;
	        
	      }
	      // The tail piece runs from the last day's 00:00 to the real end; addTravelData skips it
	      // when the two times are equal.
	      double[] temp = getDailyAllowance(travelEndMorning, travelEnd, flatRate, travelDoc, external);
	      
	      double pureAllowance = temp[0];
	      double payOutAllowance = temp[1];
	      
	      pureAllowance = pureAllowance * conversionRate;
	      payOutAllowance = payOutAllowance * conversionRate;

	      double overnightBonus = 0;
	      if(overnightStays > dayIndex)
	    	  overnightBonus = overnightFlatAmount;                      

	      addTravelData(travelEndMorning, travelEnd, travelDoc, pureAllowance, payOutAllowance, overnightBonus, ignoreAllowancesAndMeals, chartDocumentType, dayMap);

	    }

	    // Pauschaler Reise-Betrag	        
		if(travelDoc.hasValue("BillingFlatAmount")){
			
			// The flat amount is booked on the row of the (possibly trimmed) travel begin day.
			double sum = 0;
			Document lineDoc = getDayLine(application, chartDocumentType, travelDoc.createDocumentLink(), travelBegin, true, false, dayMap);

			if (external) {
				if (!travelDoc.getValue("BillingType").isNull() && 
						(travelDoc.stringValue("BillingType").equals(TravelUtils.BILLING_FLAT) ||
								travelDoc.stringValue("BillingType").equals(TravelUtils.BILLING_FLAT_AND_EFFORT) ||
								travelDoc.stringValue("BillingType").equals(TravelUtils.BILLING_DAILY_FLAT))) {
					double flatAmount = travelDoc.doubleValue("BillingFlatAmount");
					// Daily flat amounts are multiplied by the whole days from the start of the
					// begin day. Example: 100 flat plus 3 days at 20 gives 160 in
					// TravelFlatAmount.
					if(travelDoc.hasValue("DailyFlatAmount")) {
						double dailyFlatAmount = travelDoc.doubleValue("DailyFlatAmount");
						DateTime tb = new DateTime(travelBegin);
						tb.setMidnight(false);
						DateTime te = new DateTime(travelEnd);
						long days = tb.daysTill(te);
						flatAmount += days * dailyFlatAmount;
					}
					sum = flatAmount;
					lineDoc.setValue("TravelFlatAmount", lineDoc.doubleValue("TravelFlatAmount") + sum);
				}
			}
			else {
				// Internal sheets book BillingFlatAmount as it is, whatever the billing type.
				sum = travelDoc.doubleValue("BillingFlatAmount");
				lineDoc.setValue("TravelFlatAmount", lineDoc.doubleValue("TravelFlatAmount") + sum);
			}

				// sum is replaced here, so TotalBillable gets the amount computed by Travel, not
				// the flat amount just booked.
				sum = Travel.getAmountToBeBilled(application, travelDoc, null, false, true, false)[0];

			    // For internal sheets, a billable travel on a project with no billing (a null
			    // BillingType counts as effort) has its catering expenses taken off the billable
			    // amount.
			    if( !external && travelDoc.hasValue("ToBeBilled") && travelDoc.booleanValue("ToBeBilled") && !travelDoc.getValue("Project").isNull() ) {
			        try{
			        	Document project = travelDoc.followLink("Project", false);
			        	if(project != null){
			        		String billingType = TravelUtils.BILLING_ACCORDING_EFFORT;
			        		if(!project.getValue("BillingType").isNull()){
			        			billingType = project.stringValue("BillingType");
			        		}
				        	if(billingType.equals(TravelUtils.BILLING_NONE)){
				        		sum = sum - travelDoc.doubleValue("CateringExpenses");
				        	}
			        	}
			        }
			        catch (  DatastoreException ex ) {
			            application.log( ex );
			        }
			        catch( AccessException ex ) {

			        }
			      }
				    

				// Added rather than set, because several travels can share the same row.
				lineDoc.setValue("TotalBillable", lineDoc.doubleValue("TotalBillable") + sum);
		}
	  }
	
}

/**
 * Books one drive, either belonging to travelDoc or, when travelDoc is null, standalone. Distance
 * and price go on the first day only; each further day the drive touches gets a row for the route.
 */
public static void evaluateDrive(Application application, Document travelDoc, Document driveDoc, DateTime start, DateTime end,
		boolean cutTravelsToDateFrame, boolean external, String chartDocumentType, SortedMap<DateTime, List<Document>> dayMap, double conversionRate) {

	DateTime driveBegin = driveDoc.dateTimeValue("DriveBegin");
	DateTime driveEnd = driveDoc.dateTimeValue("DriveEnd");
	
	// When trimmed, the end is moved to the end of the range's last day, so the multi-day loop
	// below stops there.
	if(cutTravelsToDateFrame){
		if(driveBegin.compare(start) < 0){
			driveBegin = new DateTime(start);
		}
		if(end.compare(driveEnd) < 0){
			driveEnd = new DateTime(end);
			driveEnd.setMidnight(true);
		}
	}      
	
	int dayBegin = driveBegin.get(java.util.Calendar.DAY_OF_MONTH);
	int dayEnd = driveEnd.get(java.util.Calendar.DAY_OF_MONTH);

    // Days are compared by day of month; equal values send the drive down the single-row path with
    // its distance.
    if(dayBegin == dayEnd){
    	addDriveData(application, driveBegin, travelDoc, driveDoc, true, external, chartDocumentType, dayMap, conversionRate);
    }
    else{
     //Fahrt über mehrere Tage
	
	      DateTime rangeDate = new DateTime(driveBegin);
	      // The last day's own 00:00 marks where the loop stops.
	      DateTime driveEndMorning = new DateTime(driveEnd);
	      driveEndMorning.setMidnight(false);
	      int loopIndex = 0;
	      //gib jeden Tag aus alle Tage vergleichen mit Anfang, Ende
	      while(rangeDate.compare(driveEndMorning) < 0){
	
	        DateTime rangeDateNight = new DateTime(rangeDate);
	        rangeDateNight.setMidnight(true);
	
	        // Only the first pass (loopIndex 0) sets distance and price, so a multi-day drive is
	        // priced once.
	        addDriveData(application, rangeDate, travelDoc, driveDoc, loopIndex == 0, external,
	        	     chartDocumentType, dayMap, conversionRate);
	        
	        // Moves rangeDate to the end of its day, so the next pass covers the following day.
	        rangeDate.setMidnight(true);
	
	        loopIndex++;
	      }
	      //gib den Rest aus

	        if (cutTravelsToDateFrame && driveEndMorning.compare(end) <= 0){
	        	
	            addDriveData(application, driveEndMorning, travelDoc, driveDoc, false, external,
	            		chartDocumentType, dayMap, conversionRate);	        	
	        }
	    }
	
}

/**
 * Books one meal on its travel's row for the meal date. It counts the meal by type and reduces
 * MealExpenses and the type-specific expense fields by the meal amount, then caps MealExpenses at
 * the flat rate's limit. A meal without a readable document or a date changes nothing.
 */
public static void evaluateMeal (DocumentLink mealLink, Document travelDoc, boolean travelAbroad, String chartDocumentType,
		SortedMap<DateTime, List<Document>> dayMap, String mealReduction, double conversionRate) {

	Application application = travelDoc.getApplication();
	Projectile projectile = application.getComponentOfType(Projectile.class);
	// The reduce option decides below whether MealExpenses may become negative: options 0 and 1
	// clamp it at zero.
	int option = projectile.getSettings().getMealReductOption();

	Document mealDoc = null;
	mealLink.setAccessControl( false );
	try {
		mealDoc = application.getDocument(mealLink);
	}
	catch( AccessException ex ) {

	}
	catch( DataNotFoundException ex ) {
		application.log( ex );
	}

	if( mealDoc != null ) {

		if(!mealDoc.getValue("Date").isNull()){
			DateTime mealDate = mealDoc.dateTimeValue("Date");
			// The meal date is clamped into the travel's time span, so a meal recorded a day early
			// still lands on the travel's first day.
			mealDate = getMatchingDate(travelDoc, mealDate);
			
			DocumentLink link = null;
			if (travelDoc != null){
			link = travelDoc.createDocumentLink();
			}
			Document lineDoc = getDayLine(application, chartDocumentType, link, mealDate, true, false, dayMap);
			
			String mealType = mealDoc.stringValue("FoodCost");
            double mealAmount = mealDoc.doubleValue("Amount") * conversionRate;


            // Breakfast and BreakfastHotel count into the same columns; other FoodCost values are
            // not counted but still reduce the expenses below.
            if(mealType.equals("Breakfast") || mealType.equals("BreakfastHotel")){
            	lineDoc.setValue("Breakfast", lineDoc.intValue("Breakfast") + mealDoc.intValue("Number"));
            	lineDoc.setValue("BreakfastNumber", lineDoc.intValue("BreakfastNumber") + mealDoc.intValue("Number"));
            	lineDoc.setValue("BreakfastSum", lineDoc.doubleValue("BreakfastSum") + mealAmount);
            }
            else if(mealType.equals("Lunch")){
            	lineDoc.setValue("Lunch", lineDoc.intValue("Lunch") + mealDoc.intValue("Number"));
            	lineDoc.setValue("LunchNumber", lineDoc.intValue("LunchNumber") + mealDoc.intValue("Number"));
            	lineDoc.setValue("LunchSum", lineDoc.doubleValue("LunchSum") + mealAmount);
            }
            else if(mealType.equals("Dinner")){
            	lineDoc.setValue("Dinner",lineDoc.intValue("Dinner") + mealDoc.intValue("Number"));
            	lineDoc.setValue("DinnerNumber", lineDoc.intValue("DinnerNumber") + mealDoc.intValue("Number"));
            	lineDoc.setValue("DinnerSum", lineDoc.doubleValue("DinnerSum") + mealAmount);
            }

           // Limits apply only when the flat rate defines both limit fields with values. A lookup
           // failure goes to handleException instead of the log.
           boolean limitMealCost = false;
           double limitMealsBilleable = 0;
           double limitMealsNotBilleable = 0;

           Document flatRate = null;
			if(travelDoc.getValue("FlatRate").documentLinkValue() != null)
			{
			  try {
			    flatRate = application.getDocument(travelDoc.getValue("FlatRate").documentLinkValue());
			    if(flatRate.hasValue("LimitMealCostBilleable") && flatRate.hasValue("LimitMealCostNotBilleable")
			    	&& !flatRate.getValue("LimitMealCostBilleable").isNull() && !flatRate.getValue("LimitMealCostNotBilleable").isNull())
			    {
			      limitMealCost = true;
			      limitMealsBilleable = flatRate.doubleValue("LimitMealCostBilleable");
			      limitMealsNotBilleable = flatRate.doubleValue("LimitMealCostNotBilleable");
			    }


			  }
			  catch( DatastoreException ex ) {
			    application.handleException( ex );
			  }
			  catch( AccessException ex ) {
			    application.handleException( ex );
			  }

			}

			// With "none" meals never reduce the allowance; with "onlyBreakfastHotel" only hotel
			// breakfasts do; any other value lets every meal reduce it.
			if(!mealReduction.equals("none")){

				boolean useMeal = true;
				if(mealReduction.equals("onlyBreakfastHotel")){
					if(!mealType.equals("BreakfastHotel")){
						useMeal = false;
					}
				}

				if (useMeal) {
					lineDoc.setValue("MealExpenses", lineDoc.doubleValue("MealExpenses") - mealAmount);
					// Example: 28 allowance minus a 35 meal leaves -7. Options 0 and 1 clamp that
					// to 0; other options keep -7 for compensateReimbursement to balance per
					// travel.
					if (option == 0 || option == 1) {
						if (lineDoc.doubleValue("MealExpenses") < 0) {
							lineDoc.setValue("MealExpenses", 0.0);
						}
					}
				}
			}

			String travelType = "";
			// Only travels whose type is exactly "Typ 1" or "Typ 2" reduce the matching expense
			// field; the clamp only has an effect on those fields.
			if(!travelDoc.getValue("TravelType").isNull()){
				travelType = travelDoc.stringValue("TravelType");

				if(travelType.equals("Typ 1"))  {
					lineDoc.setValue("ExpensesType1", lineDoc.doubleValue("ExpensesType1") - mealAmount);
				}
				else if(travelType.equals("Typ 2")) {
					lineDoc.setValue("ExpensesType2", lineDoc.doubleValue("ExpensesType2") - mealAmount);
				}

				// Clamps both type fields, even when only one was changed by this meal.
				if (option == 0 || option == 1) {
					if (lineDoc.doubleValue("ExpensesType1") < 0) {
						lineDoc.setValue("ExpensesType1", 0.0);
					}
					if (lineDoc.doubleValue("ExpensesType2") < 0) {
						lineDoc.setValue("ExpensesType2", 0.0);
					}
				}


			}

			// The cap applies to the row's running total after this meal. Example: 22.40 left with
			// a limit of 20 is set to 20.
			double mealSum =  lineDoc.doubleValue("MealExpenses");
			if(limitMealCost){

				String billingType = TravelUtils.BILLING_ACCORDING_EFFORT;
				if(!travelDoc.getValue("BillingType").isNull()){
					billingType = travelDoc.stringValue("BillingType");
				}
				// A null BillingType counts as billing by effort, so the billable limit applies.
				if(billingType.equals(TravelUtils.BILLING_NONE)) {
					if (mealSum > limitMealsNotBilleable) {
						mealSum = limitMealsNotBilleable;
					}
				}
				else {
					if (mealSum > limitMealsBilleable)
						mealSum = limitMealsBilleable;
				}

				lineDoc.setValue("MealExpenses", mealSum);
			}

          }
        } 
}

/**
 * Books one receipt on a day row. travelDoc is set for receipts met inside a travel and null for
 * standalone ones. It filters by advance payment method, converts the amounts, and sorts the gross
 * amount into ticket, accommodation or general receipt costs by the cost type's key. It also
 * tracks restaurant-ticket receipts and collects the receipt names and numbers on the row.
 */
public static void evaluateReceipt(Application application, DocumentLink receiptLink, Document travelDoc,
		boolean useReceiptDate, String chartDocumentType, SortedMap<DateTime, List<Document>> dayMap,
		DateTime start, DateTime end) {
	
	MonthlyTravelCostSettings settings = application.getComponentOfType(MonthlyTravelCostSettings.class);
    Projectile projectile = application.getComponentOfType( Projectile.class );

    // Read once; a null cost type turns off the restaurant-ticket split and, with it, the
    // TotalBillable update below.
    DocumentLink costTypeForRestaurantTickets = projectile.getSettings().getCostTypeForRestaurantTickets();

    

	Document receiptDoc = null;
	
	receiptLink.setAccessControl(false);
	try {
	  receiptDoc = application.getDocument(receiptLink);
	}
	catch( AccessException ex ) {

	}
	catch( DataNotFoundException ex ) {
	  application.log( ex );
	}
	// Chooses which date field places the receipt on a day; evaluateReceipts passes useReceiptDate
	// only for standalone receipts.
	String dateField = "Date";
	if (useReceiptDate) {
	    dateField = "ReceiptDate";
	}
	if( receiptDoc != null ) {
		// With the ignore setting, receipts without a travel produce no row at all.
		if(receiptDoc.getValue("Travel").isNull() && projectile.getSettings().getIgnoreSingleReceiptsInTravelCostSheet())
			return;
		if(!receiptDoc.getValue(dateField).isNull()){
			DateTime receiptDate = receiptDoc.dateTimeValue(dateField);

			boolean forceNewLine = false;
			boolean skipReceipt = false;

			// Receipts of a travel either move to the travel's begin date or are clamped into the
			// travel's span.
			if(travelDoc != null){
				if(settings.getDateReceiptLikeTravelBegin()){
					receiptDate = travelDoc.dateValue("TimeBegin");
				}
				else {
					receiptDate = getMatchingDate(travelDoc, receiptDate);
				}
			}

			if(!skipReceipt) {
				// With the Consulting module, its config's AdvancePaymentMethod takes over from
				// the general setting. A receipt whose payment method is set and differs is
				// skipped; one without a payment method is kept.
				ConsultingModule consultingModule = (ConsultingModule)application.getModule( "Consulting" );
				if( consultingModule != null ) {
					Document consultingConfig = ((DocumentBasedConsultingConfig)consultingModule.getConfig() ).getDocument();
					if( consultingConfig.hasValue("AdvancePaymentMethod") && !consultingConfig.getValue("AdvancePaymentMethod").isNull() ) {
						String paymentMethod = consultingConfig.stringValue( "AdvancePaymentMethod" );
						if( receiptDoc.hasValue("PaymentMethod") && !receiptDoc.getValue("PaymentMethod").isNull() ) {
							if( !receiptDoc.stringValue("PaymentMethod").equals(paymentMethod)  )
								skipReceipt = true;
						}
					}
				}
				else {
					String advancepaymentMethod = projectile.getSettings().getAdvancePaymentMethod();
					if( advancepaymentMethod != null ) {
						if( receiptDoc.hasValue("PaymentMethod") && !receiptDoc.getValue("PaymentMethod").isNull()) {
							if( !receiptDoc.stringValue("PaymentMethod").equals(advancepaymentMethod))
								skipReceipt = true;
						}
					}
				}
			}

			if(!skipReceipt) {
					DocumentLink link = null;
					if (travelDoc != null){
					link = travelDoc.createDocumentLink();
					}
					// forceNewLine stays false, so the receipt joins the day's travel row, or the
					// day's first row when it has no travel.
					Document lineDoc = getDayLine(application, chartDocumentType, link, receiptDate, true, forceNewLine, dayMap);
					lineDoc.setValue("Employee", receiptDoc.getValue("Employee"));
				 	
					// Project kann Null sein
					Document projectDoc = null;
					if(!receiptDoc.getValue("Project").isNull()){
						try {
						  DocumentLink projectLink = receiptDoc.documentLinkValue("Project" );
						  projectLink.setAccessControl( false );
						  projectDoc = application.getDocument(projectLink);
						}
						catch( AccessException ex ) {

						}
						catch( DataNotFoundException ex ) {
						  application.log( ex );
						}
					}

					// Standalone receipts fill project number, cost center and CanBeBilled
					// themselves, because no travel row has set them. Existing values on the row
					// are kept.
					if(travelDoc == null){
						if(projectDoc != null){
						  String projectNumber = projectDoc.stringValue("Project");
						  if(!projectDoc.getValue("Number").isNull()){
						    projectNumber = projectDoc.stringValue("Number");
						  }
						  if(lineDoc.getValue("ProjectNumber").isNull())
						    lineDoc.setValue("ProjectNumber", new Value(projectNumber));

						  if(lineDoc.getValue("CostCenter").isNull()){
						    if(!projectDoc.getValue("CostCenter").isNull()){
						      lineDoc.setValue("CostCenter", projectDoc.getValue("CostCenter"));
						    }
						  }
						}


						// ToBeBilled on the receipt wins; without that field, an external project
						// makes the row billable.
						if (receiptDoc.hasValue("ToBeBilled")){
						  lineDoc.setValue("CanBeBilled", receiptDoc.getValue("ToBeBilled"));
						}
						else if(projectDoc != null && projectDoc.booleanValue( "External" ) ) {
						  lineDoc.setValue("CanBeBilled", true);
						}   
					  }

					  // The project's top project is written to the row and the conversion uses
					  // the project currency; without a project the amounts stay unconverted.
					  double conversionRate = 1d;
					  if(projectDoc != null){
						  lineDoc.setValue("Project", projectDoc.getValue("TopProject"));
							try {
								if(application.hasModule("MultiCurrency2")){
									// travelDoc is null for receipts outside a travel, so the
									// receipt's own employee is used for those.
									Document travelEmployee = travelDoc != null ? travelDoc.followLink("Employee", false) : receiptDoc.followLink("Employee", false);
									if(travelEmployee != null){
										DateTime today = application.getLocalTime().today();
										conversionRate = MultiCurrencyUtils.getConversionRate(projectDoc, travelEmployee, today, true);
									}
								}
							} catch (Exception e) {
								application.log(e);
							}
						}

						String costKey = "";
						if(!receiptDoc.getValue("Cost").isNull()){

						  // Converted first and then rounded to two decimals. Example: 19.99 at
						  // rate 1.1 gives 21.989, which becomes 21.99.
						  double amountNet = Value.round(receiptDoc.doubleValue("Amount") * conversionRate, 2);
						  double amountGros = Value.round(receiptDoc.doubleValue("AmountTotal") * conversionRate, 2);

						  DocumentLink costTypeLink = receiptDoc.documentLinkValue("Cost");

						  try {
							  costKey = Links.getFirstKey(application, costTypeLink);
							}
							catch (DataNotFoundException ex) {
							  application.log( ex );
							}

						  // Cost keys are matched exactly. Unknown keys, or an empty key after a
						  // failed lookup, fall to ReceiptCosts, which is also the only place the
						  // net amount is added.
						  if(costKey.equals("Fahrtkosten"))
						  {
						    lineDoc.setValue("TicketCosts", lineDoc.doubleValue("TicketCosts") + amountGros);
						  }
						  else if(costKey.equals("Reisekosten")) 
						  {
						    lineDoc.setValue("AccommodationExpenses", lineDoc.doubleValue("AccommodationExpenses") + amountGros);
						  }
						  else 
						  {
						    lineDoc.setValue("ReceiptCosts", lineDoc.doubleValue("ReceiptCosts") + amountGros);
							    
						    if (lineDoc.hasValue("ReceiptCostsNet") && receiptDoc.hasValue("Amount") && !receiptDoc.getValue("Amount").isNull()) 
						    	lineDoc.setValue("ReceiptCostsNet", lineDoc.doubleValue("ReceiptCostsNet") + amountNet);
						  }
						  
						  boolean restaurantReceipt = false;
						  // A receipt counts as a restaurant ticket when its cost type's first key
						  // equals that of the configured cost type; J.equal is used to compare
						  // the keys, which can be null after a failed lookup.
						  if (costTypeForRestaurantTickets != null){
							  
							  String key1 = null;
							  try {
								  key1 = Links.getFirstKey(application, costTypeForRestaurantTickets);
								}
								catch (DataNotFoundException ex) {
								  application.log( ex );
								}
							  
							   String key2 = null;
							  try {
								  key2 = Links.getFirstKey(application, costTypeLink);
								}
								catch (DataNotFoundException ex) {
								  application.log( ex );
								}
							  
							  if(J.equal(key1, key2)) {
								  lineDoc.setValue("ReceiptsWithRestaurantTickets", lineDoc.doubleValue("ReceiptsWithRestaurantTickets") + amountGros);
								  lineDoc.setValue("NumberRestaurantTickets", lineDoc.intValue("NumberRestaurantTickets") + 1);
								  restaurantReceipt = true;
							  }
							  else
							    lineDoc.setValue("ReceiptsWithoutRestaurantTickets", lineDoc.doubleValue("ReceiptsWithoutRestaurantTickets") + amountGros);
							  
							  // Standalone billable receipts add to TotalBillable only when their
							  // date lies inside the range; receipts of a travel are billed
							  // through the travel's amount.
							  if (receiptDoc.hasValue("ToBeBilled") && receiptDoc.booleanValue("ToBeBilled")) {
								  if (receiptDoc.getValue("Travel").isNull() && (start.compare(receiptDate) <= 0 && receiptDate.compare(end) <= 0)) {
									  lineDoc.setValue("TotalBillable", lineDoc.doubleValue("TotalBillable") + amountGros);
								  }
							  }
						  }
						  
						  // Restaurant-ticket receipts are only counted, so their names and
						  // numbers are not listed on the row.
						  if (!restaurantReceipt) {

						    String receiptNames = "";
						    if (!lineDoc.getValue("ReceiptName").isNull()) {
						      receiptNames = lineDoc.stringValue("ReceiptName");
						    }
						    String receiptDescription = "";
						    if (!receiptDoc.getValue("Description").isNull()) {
								// A Description with a Collection property is shown localized;
								// Description2 is only used when Description is empty.
								if( receiptDoc.getProperty("Description", "Collection") != null ){
									receiptDescription = receiptDoc.getLocalizedValue("Description");
								}
								else {
									receiptDescription = receiptDoc.stringValue("Description");
								}
						    } 
						    else if (receiptDoc.hasValue("Description2") && !receiptDoc.getValue("Description2").isNull()) {
						      receiptDescription = receiptDoc.stringValue("Description2");
						    }
						    // Names are joined with ", " and numbers with "+". Example: a second
						    // receipt R2 turns "R1" into "R1+R2".
						    if (receiptNames.equals("")) {
						      lineDoc.setValue("ReceiptName", receiptDescription);
						    } 
						    else {
						      lineDoc.setValue("ReceiptName", receiptNames + ", " + receiptDescription);
						    }

						    String receiptNumbers = "";
						    if (!lineDoc.getValue("ReceiptNumbers").isNull()) {
						      receiptNumbers = lineDoc.stringValue("ReceiptNumbers");
						    }

						    if (receiptNumbers.equals("")) {
						      lineDoc.setValue("ReceiptNumbers", receiptDoc.stringValue("Receipt"));
						    }
						    else {
						      lineDoc.setValue("ReceiptNumbers", receiptNumbers + "+" + receiptDoc.stringValue("Receipt"));
						    }
						  }
				        }
					}
		}   
	}
	
}

/**
 * Returns {pure allowance, relevant allowance} for one piece of a travel between date1 and date2.
 * External sheets get zeros for flat-billed or not-billable travels. Internal sheets prorate the
 * allowance when the employee's other travels make the day longer than this piece.
 */
private static double[] getDailyAllowance(DateTime date1, DateTime date2, Document flatRate, Document travelDoc, boolean external) {
	double pureAllowance = 0d;
	double relevantAllowance = 0d;
	
	double hours = DateUtils.getHoursBetweenDates(date1,date2);
	
	boolean calculateDailyAllowance = true;
	
	// ToBeBilled counts as true unless the field exists and holds false.
	if(external) {
		boolean toBeBilled = true;

		if (travelDoc.hasValue("ToBeBilled") && travelDoc.getValue("ToBeBilled") != null) {
			toBeBilled = travelDoc.booleanValue("ToBeBilled");
		}	
			
		// These rules only apply when the travel has both BillingType and DailyFlatAmount and a
		// BillingType value is set. Flat and daily-flat billing always zero the allowance; other
		// types do so only when the travel is not billable.
		if (travelDoc.hasValue("BillingType") && travelDoc.hasValue("DailyFlatAmount") && !travelDoc.getValue("BillingType").isNull()) {
			if(travelDoc.stringValue("BillingType").equals(TravelUtils.BILLING_FLAT) ||
					travelDoc.stringValue("BillingType").equals(TravelUtils.BILLING_DAILY_FLAT)) {
				calculateDailyAllowance = false;
			} else {
				if(!toBeBilled) {
					calculateDailyAllowance = false;
				}
			}
		}
	}
	
	if(calculateDailyAllowance) {	
		DateTime beginNight = new DateTime(date1);
		beginNight.setMidnight(false);
		
		// Hours are cut to a whole number for the allowance, and beginNight places the calculation
		// on the day's start.
		DailyAllowances das = new DailyAllowances( travelDoc, flatRate, new Value(hours).intValue(), beginNight);
		pureAllowance = das.getPureAllowance();
		relevantAllowance = das.getRelevantAllowance();
		
	    // Travel hours of the employee on that day, capped at 24 below.
	    double allTravelsHoursDay = DailyAllowances.getEmployeeTravelHoursDay(travelDoc, date1, hours);	
	    
	    if(allTravelsHoursDay > 24){
	      allTravelsHoursDay = 24;
	    }
	    // Internal sheets only: the whole day's hours are priced on a temporary travel, and this
	    // piece gets its share. Example: a 3-hour piece on an 8-hour day with an allowance of 14
	    // gives 3 / 8 × 14 = 5.25.
	    if(allTravelsHoursDay > hours && !external){
	      //wenn Travels am Tag vorher zB von 16:00-19:00 und der Tag danach wird sollte Tag nach 17:00-19:00 sein und somit auch die Tagespauschale
	      //hier wird nun Tag um 7 Stunden vorverlegt und die Tagespauschale versucht abzugreifen, jedoch gilt das nur bis 24 Std
	      Application application = travelDoc.getApplication();
	
	      Document pseudoTravel = application.create("Travel");
	      DateTime travelBegin = new DateTime(date1);
	      DateTime travelEnd = new DateTime(travelBegin);
	      travelEnd.add(java.util.Calendar.HOUR_OF_DAY, new Value(allTravelsHoursDay).intValue());
	
	      pseudoTravel.setValue("TimeBegin", travelBegin);
	      pseudoTravel.setValue("TimeEnd", travelEnd);
	      pseudoTravel.setValue("TravelType", travelDoc.getValue("TravelType"));
	      pseudoTravel.setValue("FlatRate", travelDoc.getValue("FlatRate"));
	      
	      // AddArrivalDeparture is copied from the travel, then replaced by the first travel of
	      // the header when there is one.
	      if(pseudoTravel.hasValue("AddArrivalDeparture")){
	    	  pseudoTravel.setValue("AddArrivalDeparture", travelDoc.getValue("AddArrivalDeparture"));
	    	  
	    	  Document firstTravel = DailyAllowances.getFirstTravelForHeader(travelDoc);
	    	  if(firstTravel != null){
	    		  pseudoTravel.setValue("AddArrivalDeparture", firstTravel.getValue("AddArrivalDeparture"));
	    	  }      	  
	      }
	      DailyAllowances dasAll = new DailyAllowances( pseudoTravel, flatRate, new Value(allTravelsHoursDay).intValue(), beginNight);
	      double dayAllowance = dasAll.getRelevantAllowance();
	      
	      // The zero check guards the division; without it relevantAllowance keeps the value from
	      // the travel's own calculation.
	      if (allTravelsHoursDay != 0) {
	    	  relevantAllowance = Value.round( hours / allTravelsHoursDay * dayAllowance,3 );
	      }	      	
	    }
	}
	return new double[]{pureAllowance, relevantAllowance};
}

/**
 * Writes one day piece of a travel onto its row. It sets the travel, project data, times and
 * duration, then adds the allowances, the overnight bonus and the type-specific amounts. A
 * zero-length piece is ignored.
 */
private static void addTravelData(DateTime date, DateTime date2, Document travelDoc, 
        double pureAllowance, double payOutAllowance, double overnightBonus, 
        boolean ignoreAllowancesAndMeals, String chartDocumentType, SortedMap<DateTime, List<Document>> dayMap) {

	// Equal begin and end mean an empty piece, such as a tail that ends exactly at midnight, so no
	// row is created for it.
	if (date.compare(date2) == 0) return;
	  
	Application application = travelDoc.getApplication();

	DocumentLink link = null;
	if (travelDoc != null){
	link = travelDoc.createDocumentLink();
	}
	
	double conversionRate = 1d;
	
	// The row is found by travel, so several pieces of the same travel on one day add up on one
	// row.
	Document lineDoc = getDayLine(application, chartDocumentType, link, date, true, false, dayMap);

	lineDoc.setValue("Travel", new Value(travelDoc.createDocumentLink() ));
	lineDoc.setValue("Employee", travelDoc.getValue("Employee"));   

	// Project kann Null sein
	Document projectDoc = null;
	if(!travelDoc.getValue("Project").isNull()){
		try {
		  DocumentLink projectLink = travelDoc.documentLinkValue("Project" );
		  projectLink.setAccessControl( false );
		  projectDoc = application.getDocument(projectLink);
		}
		catch( AccessException ex ) {

		}
		catch( DataNotFoundException ex ) {
		  application.log( ex );
		}
	}


	// Project number falls back to the project's name field when Number is empty; this overwrites
	// any value already on the row.
	if(projectDoc != null){
	  String projectNumber = projectDoc.stringValue("Project");
	  if(!projectDoc.getValue("Number").isNull()){
	    projectNumber = projectDoc.stringValue("Number");
	  }
	  lineDoc.setValue("ProjectNumber", new Value(projectNumber));
	  if(!projectDoc.getValue("CostCenter").isNull()){
	    lineDoc.setValue("CostCenter", projectDoc.getValue("CostCenter"));
	  }
	  if(!projectDoc.getValue("Customer").isNull()){
	    lineDoc.setValue("Customer", projectDoc.getValue("Customer"));
	  }
	  lineDoc.setValue("Project", projectDoc.getValue("TopProject"));
	  
	}

	// ToBeBilled wins; without that field, an external project makes the row billable.
	if (travelDoc.hasValue("ToBeBilled")){
	  lineDoc.setValue("CanBeBilled", travelDoc.getValue("ToBeBilled"));
	}
	else if(projectDoc != null && projectDoc.booleanValue( "External" ) ) {
	  lineDoc.setValue("CanBeBilled", true);
	}
	
	// Times are shown as HH:mm. The later piece on a shared row overwrites the hours of the
	// earlier one.
	lineDoc.setValue("StartHour", formatHours(date));
	lineDoc.setValue("EndHour", formatHours(date2));

	
	double hours = DateUtils.getHoursBetweenDates(date,date2);
	lineDoc.setValue("DayHours", hours);
	
	// DailyAllowances collects the pure allowance, while MealExpenses and the type fields collect
	// the payout allowance, which meals later reduce.
	if(!ignoreAllowancesAndMeals) {
	  lineDoc.setValue("DailyAllowances", lineDoc.doubleValue("DailyAllowances") + pureAllowance);

	  if(StringUtils.equal(travelDoc.stringValue("TravelType"),"Typ 1", true, true, false)) {
	    lineDoc.setValue("DailyAllowancesType1", lineDoc.doubleValue("DailyAllowancesType1") + payOutAllowance);

	  }
	  else if(StringUtils.equal(travelDoc.stringValue("TravelType"), "Typ 2", true, true, false)) {
	    lineDoc.setValue("DailyAllowancesType2", lineDoc.doubleValue("DailyAllowancesType2") + payOutAllowance);
	  }

	  // This is the amount evaluateMeal deducts from and compensateReimbursement balances per
	  // travel.
	  lineDoc.setValue("MealExpenses", lineDoc.doubleValue("MealExpenses") + payOutAllowance);


	  if(overnightBonus > 0) {
	    // Übernachtungsspesen müssen als AccommodationExpenses ausgewiesen werden
	    lineDoc.setValue("AccommodationExpenses", lineDoc.doubleValue("AccommodationExpenses") + overnightBonus);

	    lineDoc.setValue("OvernightAllowance", true);
	    
	  }

		String travelType = "";
		if(!travelDoc.getValue("TravelType").isNull()){
				travelType = travelDoc.stringValue("TravelType");

				if(travelType.equals("Typ 1"))  {
					lineDoc.setValue("ExpensesType1", lineDoc.doubleValue("ExpensesType1") + payOutAllowance);
				}
				else if(travelType.equals("Typ 2")) {
					  lineDoc.setValue("ExpensesType2", lineDoc.doubleValue("ExpensesType2") + payOutAllowance);
				}
		}
	}

	// The destination is only written when no drive route or earlier travel has set EndLocation.
	if(lineDoc.getValue("EndLocation").isNull())
		lineDoc.setValue("EndLocation", travelDoc.getValue("Destination"));

	Document flatRateDoc = null;
	if(!travelDoc.getValue("FlatRate").isNull()){
		try {
		  DocumentLink flLink = travelDoc.documentLinkValue("FlatRate" );
		  flLink.setAccessControl( false );
		  flatRateDoc = application.getDocument(flLink);
		}
		catch( AccessException ex ) {

		}
		catch( DataNotFoundException ex ) {
		  application.log( ex );
		}
	}
	// Abroad holds the flat rate's country code; only written when the FlatRate template has that
	// field.
	if( flatRateDoc != null && flatRateDoc.hasValue("CountryCode")) {
		lineDoc.setValue("Abroad", flatRateDoc.getValue("CountryCode"));
	}
	if(travelDoc.hasValue("TravelType")){
		  lineDoc.setValue("TravelTypeShort", travelDoc.getValue("TravelType"));
	}

}

/**
 * Writes one day of a drive onto a row. With setDistance it prices the distance from config,
 * vehicle and project rates plus passenger expenses, and adds billable cost for standalone drives.
 * Project data is filled only if the row has none yet.
 */
private static void addDriveData(Application application, DateTime date, Document travelDoc, Document driveDoc, boolean setDistance, boolean external,
	     String chartDocumentType, SortedMap<DateTime, List<Document>> dayMap, double conversionRate) {

	DocumentLink link = null;
	if (travelDoc != null){
	link = travelDoc.createDocumentLink();
	}
	
	// First looks for the normal row of the day and travel.
	Document lineDoc = getDayLine(application, chartDocumentType, link, date, true, false, dayMap);
	
	lineDoc.setValue("Employee", driveDoc.getValue("Employee"));   
	
	// If that row already carries a distance, a new row is forced, so each priced drive keeps its
	// own Distance and DistancePrice.
	if(!lineDoc.getValue("Distance").isNull()) {
		lineDoc = getDayLine(application, chartDocumentType, link, date, true, true, dayMap);  
	}
	
	// The route overwrites any EndLocation already on the row.
	if(!driveDoc.getValue("Route").isNull()){
	  lineDoc.setValue("EndLocation", driveDoc.getValue("Route"));
	}

	if(setDistance){
	  double distancePrice;
	      
	  Projectile projectile = application.getComponentOfType( Projectile.class);
	  ConfigDocument config = projectile.getConfig();
	  
	  // Config rates are the defaults; a vehicle's Price and PriceExternal replace them when set.
	  double rateInt = config.getDistanceFlatRateInternal().doubleValue();
	  double rateExt = config.getDistanceFlatRate().doubleValue();

	  Drive driveUtil = new Drive(driveDoc);
	  Document vehicleDoc = driveUtil.getVehicle();
	  
	  if(vehicleDoc != null){
		  double rateIntVehicle = 0;
		  double rateExtVehicle = 0;
	      
		  if(!vehicleDoc.getValue("Price").isNull()){
		      rateIntVehicle = vehicleDoc.doubleValue("Price");
		      rateInt = rateIntVehicle;
		  }
		  if(!vehicleDoc.getValue("PriceExternal").isNull()){
	    	  rateExtVehicle = vehicleDoc.doubleValue("PriceExternal");
	    	  rateExt = rateExtVehicle;
	      }

	      // The project's TravelCostVehicleAmount replaces the external rate only when the drive
	      // has a vehicle.
	      Document project = driveUtil.getProject().getDocument();
	  	  if(project != null && project.hasValue("TravelCostVehicleAmount") && !project.getValue("TravelCostVehicleAmount").isNull()){
	  		  rateExt = project.doubleValue("TravelCostVehicleAmount");
	      }
	  }
	

	  lineDoc.setValue("Distance", driveDoc.getValue("Distance"));
	  
	  // Example: 120 km at an internal rate of 0.30 gives 36; passenger expenses of 5 make 41,
	  // which is then multiplied by the conversion rate.
	  distancePrice = driveDoc.doubleValue("Distance") * rateInt;
      
	  if(external) {
		  distancePrice = driveDoc.doubleValue("Distance") * rateExt;
	  }
	  
	  // Mitfahrer einbeziehen
	  double[] objs = Drive.getPassengerExpenses(driveDoc);
	  
	  distancePrice = distancePrice + objs[0];


	  // DistancePrice is set rather than added, which is why a row that already has a distance is
	  // not reused.
	  lineDoc.setValue("DistancePrice", distancePrice * conversionRate);
	
	  // Only standalone billable drives add to TotalBillable here; drives of a travel are billed
	  // through the travel.
	  if(driveDoc.getValue("Travel").isNull()){
	    if(driveDoc.hasValue("ToBeBilled") && driveDoc.booleanValue("ToBeBilled")){
	    
	      double extPrice = driveUtil.driveCost(driveUtil.getAlternative())[1] * conversionRate;
	      lineDoc.setValue("TotalBillable", lineDoc.doubleValue("TotalBillable") + extPrice);
	    }
	  }
	}

	// Project data is filled only for rows that have no project number yet, so an earlier travel's
	// project is kept.
	if(lineDoc.getValue("ProjectNumber").isNull()){
		Document projectDoc = null;
		if(!driveDoc.getValue("Project").isNull()){
			try {
			  DocumentLink projectLink = driveDoc.documentLinkValue("Project" );
			  projectLink.setAccessControl( false );
			  projectDoc = application.getDocument(projectLink);
			}
			catch( AccessException ex ) {
	
			}
			catch( DataNotFoundException ex ) {
			  application.log( ex );
			}
		}

		if(projectDoc != null){
		  String projectNumber = projectDoc.stringValue("Project");
		  if(!projectDoc.getValue("Number").isNull()){
		    projectNumber = projectDoc.stringValue("Number");
		  }
		  if(lineDoc.getValue("ProjectNumber").isNull())
		    lineDoc.setValue("ProjectNumber", new Value(projectNumber));

		  if(lineDoc.getValue("CostCenter").isNull()){
		    if(!projectDoc.getValue("CostCenter").isNull()){
		      lineDoc.setValue("CostCenter", projectDoc.getValue("CostCenter"));
		    }
		  }
		  if(!projectDoc.getValue("Customer").isNull()){
		    lineDoc.setValue("Customer", projectDoc.getValue("Customer"));
		  }
		  
		  lineDoc.setValue("Project", projectDoc.getValue("TopProject"));
		}
	}        
	

	      

}

/**
 * Finds or creates the row for a day. Without a travel it reuses the day's first row. With a
 * travel it reuses the row of that travel, or claims a row that has no travel. forceNewLine
 * appends a new row. Date and Weekday are set on the returned row.
 */
private static Document getDayLine(Application application, String chartDocumentType, DocumentLink travelLink, DateTime date, boolean setDate, boolean forceNewLine, SortedMap<DateTime, List<Document>> dayMap) {
	
	// The map key is the day's 00:00, so all times on the same day share one list.
	DateTime keyDate =  new DateTime(date);
	keyDate.setMidnight(false);

	// The row template is created on first use, so callers need no setup step.
	if (!application.hasTemplate(chartDocumentType))
		createTemplate(application, chartDocumentType);

	   // A new document is created on each call and is discarded when an existing row is reused;
	   // it carries the travel link when one is given.
	   Document lineDoc = application.createDocument(chartDocumentType);
	   if (travelLink != null ){
		   lineDoc.setValue("Travel", travelLink);
	   }
	   
	   if (!dayMap.containsKey(keyDate)){

		   List<Document> linesPerDayList = new ArrayList<Document>();
		   linesPerDayList.add(lineDoc);		   
		   dayMap.put(keyDate, linesPerDayList);

	   } else {
		  
		   List<Document> linesPerDayList = dayMap.get(keyDate);

		   // An empty list, for example one left by seeding, simply takes the new row.
		   if (linesPerDayList.size() < 1){

			   linesPerDayList.add(lineDoc);
			   
		   } else {
				    	
			   if (forceNewLine){
				   
				   linesPerDayList.add(lineDoc);
				   
			   } else {
				   
				   // Rows without a travel, such as standalone receipts and drives, join the day's
				   // first row, whatever travel it belongs to.
				   if (travelLink == null){
					   
					   lineDoc = linesPerDayList.get(0); 
					   
				   } else {					   
					   
					   // The scan runs to the end, so the last matching row wins. A row with no
					   // travel is claimed by writing this travel into it, which is how the seeded
					   // day rows are filled.
					   boolean travelMatched = false;
					   for (int i = 0; i < linesPerDayList.size(); i++){
						   Document temp = linesPerDayList.get(i);
						   if (!temp.getValue("Travel").isNull()){
							   if (temp.documentLinkValue("Travel").equals(travelLink)){
								   lineDoc = temp;
								   travelMatched = true;
							   }
						   }
						   else {
							   lineDoc = temp;
							   lineDoc.setValue("Travel", travelLink);
							   travelMatched = true;
						   }				   
					   }
					   // A travel not yet on this day gets its own row.
					   if(!travelMatched){
						   linesPerDayList.add(lineDoc);
					   }		   
				   }		   
		   	   }		   
		   }
	   }
		 
	    Projectile projectile = application.getComponentOfType(Projectile.class);
	    // Date is also written when the version setting is on, even if the caller passed setDate
	    // false.
	    if(setDate || projectile.getSettings().getIsRealtechVersion())
	    	lineDoc.setValue("Date", date);
	    
	    String dayString = DateUtils.getWeekDayName(date, false,application);
	    lineDoc.setValue("Weekday", dayString);
	    
	    return lineDoc;
}

/**
 * Pads hour and minute to two digits. Example: 7:05 becomes "07:05".
 */
private static String formatHours( DateTime date ) {
	String hour = "" + date.get(java.util.Calendar.HOUR_OF_DAY);
	if(hour.length() < 2)
	hour = "0" + hour;
	
	String minute = "" + date.get(java.util.Calendar.MINUTE);
	if(minute.length() < 2)
	minute = "0" + minute;
	
	return hour + ":" + minute;
}

/**
 * Clamps a date into the travel's TimeBegin–TimeEnd span. Example: a receipt dated the day before
 * the travel starts returns the travel's begin time.
 */
private static DateTime getMatchingDate(Document travelDoc, DateTime date) {
	DateTime travelBegin = travelDoc.dateTimeValue("TimeBegin");
	DateTime travelEnd = travelDoc.dateTimeValue("TimeEnd");
    if (date.compare(travelBegin) < 0){
    	return travelBegin;
    }
    if (date.compare(travelEnd) > 0) {
    	return travelEnd;
    }
    return date;
}
  /**
   * Builds the row template field by field and registers it as a session template. It only does
   * this when none exists for the chart type.
   */
  public static void createTemplate( Application application, String chartDocumentType ) {
	    
	    // The template is looked up with a "DocumentType=" prefix here, while getDayLine checks
	    // hasTemplate with the plain type name.
	    if( application.getTemplate("DocumentType=" + chartDocumentType) == null ) {
	      
	    	DocumentHelper dh = new DocumentHelper();
	      
	      dh.put("DocumentType=" + chartDocumentType );
	      dh.put("FieldName=Date IsKey=0 Type=DATE Descriptive=0");
	      dh.put("FieldName=Weekday IsKey=0 Type=STRING Descriptive=0 CaptionCategory=Weekday");
	      dh.put("FieldName=StartLocation IsKey=0 Type=STRING Descriptive=0");
	      dh.put("FieldName=EndLocation IsKey=0 Type=STRING Descriptive=0");
	      dh.put("FieldName=Customer IsKey=0 Type=DOCUMENT_LINK AllowedDocumentType=Customer Descriptive=0");
	      dh.put("FieldName=ProjectNumber IsKey=0 Type=STRING Descriptive=0 AutoTranslate=0");
	      dh.put("FieldName=CostCenter IsKey=0 Type=STRING Descriptive=0");
	      dh.put("FieldName=CanBeBilled IsKey=0 Type=BOOLEAN Descriptive=0");
	      dh.put("FieldName=StartHour IsKey=0 Type=STRING Descriptive=0");
	      dh.put("FieldName=EndHour IsKey=0 Type=STRING Descriptive=0");
	      dh.put("FieldName=DayHours IsKey=0 Type=FLOAT SubType=DURATION Descriptive=0");
	      dh.put("FieldName=DailyAllowances IsKey=0 Type=FLOAT SubType=MONEY Descriptive=0");
	      DocumentTemplate flatRateTemplate = application.getTemplate( "FlatRate" );
	     	// When the FlatRate template has CountryCode, Abroad, the restaurant-ticket columns
	     	// and TotalBillable are visible; otherwise they are defined but hidden, and
	     	// NumberRestaurantTickets is not defined at all.
	     	if(flatRateTemplate.hasValue("CountryCode")) {
	     	  dh.put("FieldName=Abroad IsKey=0 Type=STRING Descriptive=0");
	          dh.put("FieldName=ReceiptsWithRestaurantTickets IsKey=0 Type=FLOAT SubType=MONEY Descriptive=0");
	          dh.put("FieldName=ReceiptsWithoutRestaurantTickets IsKey=0 Type=FLOAT SubType=MONEY Descriptive=0");
	          dh.put("FieldName=TotalBillable IsKey=0 Type=FLOAT SubType=MONEY Descriptive=0");
	          dh.put("FieldName=NumberRestaurantTickets IsKey=0 Type=INTEGER Descriptive=0 Visible=0");
	     	}
	     	else {
	     	  dh.put("FieldName=Abroad IsKey=0 Type=STRING Descriptive=0 Visible=0");
	          dh.put("FieldName=ReceiptsWithRestaurantTickets IsKey=0 Type=FLOAT SubType=MONEY Descriptive=0 Visible=0");
		      dh.put("FieldName=ReceiptsWithoutRestaurantTickets IsKey=0 Type=FLOAT SubType=MONEY Descriptive=0 Visible=0");
		      dh.put("FieldName=TotalBillable IsKey=0 Type=FLOAT SubType=MONEY Descriptive=0 Visible=0");
	     	}

	      if(flatRateTemplate.hasValue("CountryCode")) {
	        dh.put("FieldName=TravelTypeShort IsKey=0 Type=STRING Descriptive=0");
	      }
	      else {
	        dh.put("FieldName=TravelTypeShort IsKey=0 Type=STRING Descriptive=0 Visible=0");
	      }

	      dh.put("FieldName=Breakfast IsKey=0 Type=INTEGER Descriptive=0");
	      dh.put("FieldName=Lunch IsKey=0 Type=INTEGER Descriptive=0");
	      dh.put("FieldName=Dinner IsKey=0 Type=INTEGER Descriptive=0");

	      
	      DocumentTemplate travelTemplate = application.getTemplate( "Travel" );
	      
	      // Meal counts and sums are visible only when the Travel template has StartLocation; they
	      // are defined in either case, so evaluateMeal can write them.
	      if(travelTemplate.hasValue("StartLocation")){
	        dh.put("FieldName=BreakfastNumber IsKey=0 Type=INTEGER Descriptive=0");
	        dh.put("FieldName=LunchNumber IsKey=0 Type=INTEGER Descriptive=0");
		    dh.put("FieldName=DinnerNumber IsKey=0 Type=INTEGER Descriptive=0");
		    
		    dh.put("FieldName=BreakfastSum IsKey=0 Type=FLOAT SubType=MONEY Descriptive=0");
			dh.put("FieldName=LunchSum IsKey=0 Type=FLOAT SubType=MONEY Descriptive=0");
		    dh.put("FieldName=DinnerSum IsKey=0 Type=FLOAT SubType=MONEY Descriptive=0");

	      }
	      else {
	        dh.put("FieldName=BreakfastNumber IsKey=0 Type=INTEGER Descriptive=0 Visible=0");
	        dh.put("FieldName=LunchNumber IsKey=0 Type=INTEGER Descriptive=0 Visible=0");
		    dh.put("FieldName=DinnerNumber IsKey=0 Type=INTEGER Descriptive=0 Visible=0");

		    dh.put("FieldName=BreakfastSum IsKey=0 Type=FLOAT SubType=MONEY Descriptive=0 Visible=0");
		    dh.put("FieldName=LunchSum IsKey=0 Type=FLOAT SubType=MONEY Descriptive=0 Visible=0");
		    dh.put("FieldName=DinnerSum IsKey=0 Type=FLOAT SubType=MONEY Descriptive=0 Visible=0");
	      }
	           
	      dh.put("FieldName=MealExpenses IsKey=0 Type=FLOAT SubType=MONEY Descriptive=0");
	      dh.put("FieldName=AccommodationExpenses IsKey=0 Type=FLOAT SubType=MONEY Descriptive=0");

	      dh.put("FieldName=OvernightAllowance IsKey=0 Type=BOOLEAN Descriptive=0");
	      dh.put("FieldName=Distance IsKey=0 Type=FLOAT Descriptive=0");
	      dh.put("FieldName=DistancePrice IsKey=0 Type=FLOAT SubType=MONEY Descriptive=0");
	      dh.put("FieldName=TicketCosts IsKey=0 Type=FLOAT SubType=MONEY Descriptive=0");
	      dh.put("FieldName=ReceiptName IsKey=0 Type=STRING Descriptive=0");
	      dh.put("FieldName=ReceiptCosts IsKey=0 Type=FLOAT SubType=MONEY Descriptive=0");
	      dh.put("FieldName=ReceiptCostsNet IsKey=0 Type=FLOAT SubType=MONEY Descriptive=0");

	      dh.put("FieldName=ReceiptNumbers IsKey=0 Type=STRING Descriptive=0");

	      dh.put("FieldName=ExpensesType1 IsKey=0 Type=FLOAT SubType=MONEY Descriptive=0");
	      dh.put("FieldName=ExpensesType2 IsKey=0 Type=FLOAT SubType=MONEY Descriptive=0"); 

	      dh.put("FieldName=DailyAllowancesType1 IsKey=0 Type=FLOAT SubType=MONEY Descriptive=0");
	      dh.put("FieldName=DailyAllowancesType2 IsKey=0 Type=FLOAT SubType=MONEY Descriptive=0");

	      // TravelFlatAmount is only defined when travels can carry BillingFlatAmount, which is
	      // the same field that guards its use in evaluateTravel.
	      if( travelTemplate.hasValue("BillingFlatAmount")){
		        dh.put("FieldName=TravelFlatAmount IsKey=0 Type=FLOAT SubType=MONEY Descriptive=0");
		  }
	     
	      dh.put("FieldName=Travel IsKey=0 Type=DOCUMENT_LINK AllowedDocumentType=Travel Descriptive=0");
	      dh.put("FieldName=Project IsKey=0 Type=DOCUMENT_LINK AllowedDocumentType=Project Descriptive=0 Visible=0");
	      dh.put("FieldName=Employee IsKey=0 Type=DOCUMENT_LINK AllowedDocumentType=Employee Descriptive=0 Visible=0");


	      Document template = dh.getDocument(application);
	      
	      // The template is wrapped by the shared chart template builder and added under "Default"
	      // for this session only.
	      Templates.addSessionTemplate(application, "Default", AbstractReportBasedChart.createChartTemplate(template) );
	    }
	  }
  
  /**
   * Returns a temporary travel copying times, type, flat rate and the arrival/departure flag, or
   * null. It needs a travel with AddArrivalDeparture present and false and with a TravelHeader
   * set.
   */
  private static Document addTimeFromOtherDay(Document travel){
	// Creates a pseudo travel for a travel of a two-day travel header without arrival/departure
	  
	Document pseudoTravel = null;  
		
	// Any missing precondition returns null right away.
	if(!(travel.hasValue("AddArrivalDeparture")) || travel.booleanValue("AddArrivalDeparture") || !travel.hasValue("TravelHeader") || travel.getValue("TravelHeader").isNull()){
		return pseudoTravel;
	}  
	  
	Application application = travel.getApplication();

	DateTime travelBegin = travel.dateTimeValue("TimeBegin");
	DateTime travelEnd = travel.dateTimeValue("TimeEnd");
	
	boolean newRegulation = Travel.newRegulationApplies(travel, true);
	
	// Under the new regulation the copy is built only when the header spans two days, the header
	// lasts more than 8 hours and this travel lasts more than 4 hours.
	if(newRegulation){

		try {
			Document travelHeader = travel.followLink("TravelHeader", false);
			if(travelHeader != null){
				DateTime headerBegin = travelHeader.dateTimeValue("TimeBegin");
				DateTime headerEnd = travelHeader.dateTimeValue("TimeEnd");
				
				// Example: a header from Mon 14:00 to Tue 11:00 gives daysTill 1 and 21 hours; a
				// travel of 5 hours within it then produces the copy.
				if(headerBegin.daysTill(headerEnd) == 1){
					double totalDuration  = new TimePeriod(headerBegin, headerEnd).getHours();
					
					if(totalDuration > 8){
						
						double travelDuration = new TimePeriod(travelBegin, travelEnd).getHours();
												
						if(travelDuration > 4){
							pseudoTravel = application.create("Travel");

							pseudoTravel.setValue("TimeBegin", travelBegin);
							pseudoTravel.setValue("TimeEnd", travelEnd);
							pseudoTravel.setValue("TravelType", travel.getValue("TravelType"));
							pseudoTravel.setValue("FlatRate", travel.getValue("FlatRate"));
							pseudoTravel.setValue("AddArrivalDeparture", travel.getValue("AddArrivalDeparture"));
						}
						
					}
				}
			}
		} catch (Exception e) {
			// Exceptions are logged rather than thrown, and the method returns whatever
			// pseudoTravel holds at that point.
			application.log(e);
		}
		
	}
	
	return pseudoTravel;
}
}
