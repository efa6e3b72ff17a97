/*
 * Helper routines that keep budget documents consistent with the documents they reference and
 * derive figures from them. getShare prorates a budget by time overlap, getAxisCategories gathers
 * sorted chart categories from collections or queried documents, and getTravelExpensesBudget and
 * getReceiptCost total amounts across linked documents. setCategory, checkModifier,
 * recalculateBudget, confirmItem and confirmProduct write values onto a budget document the caller
 * passes in, without saving that budget; recalculateBudget does save the linked order position.
 * recalculateCostDistributions and createJobs save cost distributions, budgets or new job
 * documents themselves. Datastore and access errors are mostly logged through the application
 * rather than passed back to the caller.
 */
package de.norvovex.pmkernel.budget;

import com.cyteto.v20.J;
import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.ajax.Severity;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.DocumentValidity;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.link.Links;
import com.cyteto.v20.gui.dialog.DisplayDuration;
import com.cyteto.v20.gui.dialog.Message;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.StringUtils;
import com.cyteto.v20.util.TimePeriod;

import de.norvovex.charts.projectCharts.AxisCategory;
import de.norvovex.config.ProjectileDefault;
import de.norvovex.pmkernel.BudgetCategoryType;
import de.norvovex.pmkernel.DetailBudget;
import de.norvovex.pmkernel.document.DetailBudgetDocument;
import de.norvovex.pmkernel.util.ServiceCostUtils;
import de.norvovex.project.Project;
import de.norvovex.projectile.Projectile;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.Vector;

/**
 * A utility class for budgets.
 */
public class BudgetUtils {

    
    /**
     * Returns the fraction of the budget period that lies within the given period.
     */
    public static double getShare ( DetailBudget budget, Date begin, Date end ) {
        // Prorates by duration: the overlap length is divided by the full budget length. A budget
        // spanning 10 days with 4 of them inside begin..end gives 0.4. When cut yields null the
        // periods do not meet and the share is 0.0.
        TimePeriod budgetPeriod = new TimePeriod ( budget.getBegin(), budget.getEnd() );
        TimePeriod testPeriod = new TimePeriod ( begin, end );
        TimePeriod overlap = budgetPeriod.cut ( testPeriod );
        if ( overlap == null ) {
            return 0.0;
        }        
        // If the budget period has zero length and cut still returns a non-null overlap, this
        // double division gives NaN or infinity rather than an exception.
        return ( double ) overlap.getMsecs() / budgetPeriod.getMsecs();
    }

    
    /**
     * Returns categories for the chart axis.
     */
    public static SortedSet getAxisCategories ( Application application, BudgetCategoryType type ) {
        // The TreeSet keeps the categories sorted and drops entries it treats as equal. A type not
        // matched below, including null, returns the empty set.
        SortedSet result = new TreeSet();

        if ( type == BudgetCategoryType.COST ) {
            addDocuments ( application, "Cost", "Cost", result );
        }
        else if ( type == BudgetCategoryType.COSTCENTER_EMPLOYEE ) {
            // Both cost center variants draw from the same named collection rather than from
            // documents.
            addCollection ( application, "CostCenter", result );
        }
        else if ( type == BudgetCategoryType.COSTCENTER_PROJECT ) {
            addCollection ( application, "CostCenter", result );
        }
        else if ( type == BudgetCategoryType.COSTUNIT ) {
            addDocuments ( application, "CostUnit", "CostUnit", result );
        }
        else if ( type == BudgetCategoryType.EMPLOYEE ) {
            addDocuments ( application, "Employee", "Employee", result );
        }
        else if ( type == BudgetCategoryType.OCCUPATION_JOB ) {
            addDocuments ( application, "Occupation", "Occupation", result );
        }
        else if ( type == BudgetCategoryType.OCCUPATION_TT ) {
            addDocuments ( application, "Occupation", "Occupation", result );
        }
        else if ( type == BudgetCategoryType.PORTFOLIO ) {
            // Portfolio, project, milestone and time period types cannot be listed as categories.
            // Callers get an unchecked exception and must avoid passing them.
            throw new RuntimeException ( "Portfolio period not supported" );
        }
        else if ( type == BudgetCategoryType.PROJECT ) {
            throw new RuntimeException ( "Project period not supported" );
        }
        else if ( type == BudgetCategoryType.PROJECT_CATEGORY ) {
            // The Project template's Category property holds the name of the collection to list.
            // Without that property nothing is added, and the two branches below work the same
            // way.
            Value v = application.getTemplate ( "Project" ).getProperty ( "Category" );
            if ( v != null ) {
                addCollection ( application, v.stringValue(), result );
            }
        }
        else if ( type == BudgetCategoryType.PROJECT_CATEGORY3 ) {
            Value v = application.getTemplate ( "Project" ).getProperty ( "Category3" );
            if ( v != null ) {
                addCollection ( application, v.stringValue(), result );
            }
        }
        else if ( type == BudgetCategoryType.PROJECT_CATEGORY4 ) {
            Value v = application.getTemplate ( "Project" ).getProperty ( "Category4" );
            if ( v != null ) {
                addCollection ( application, v.stringValue(), result );
            }
        }
        else if ( type == BudgetCategoryType.UNIT_EMPLOYEE ) {
            addDocuments ( application, "Unit", "Unit", result );
        }
        else if ( type == BudgetCategoryType.UNIT_PROJECT ) {
            addDocuments ( application, "Unit", "Unit", result );
        }
        else if ( type == BudgetCategoryType.MILESTONE ) {
            throw new RuntimeException ( "Milestone period not supported" );
        }
        else if ( type == BudgetCategoryType.TIME_PERIOD ) {
            throw new RuntimeException ( "Time period not supported" );
        }

        return result;
    }

    
    /**
     * Adds a collection to <code>result</code>.
     */
    private static void addCollection ( Application application, 
                                        String collectionName, 
                                        SortedSet result ) {
        ValueList values = application.getCollectionManager().getCollection ( collectionName );
        for ( int i = 0; i < values.size(); i++ ) {
            // Each collection entry's string value serves as both the category key and its label.
            final String key = values.get(i).stringValue();
            result.add ( new AxisCategory ( key, key ) );
        }
    }

    
    /**
     * Queries every document of the given type and adds one category per document, keyed by the
     * idfield value and labelled by the display name. An empty result adds nothing. Every caller
     * here passes the type name as idfield too.
     */
    private static void addDocuments ( Application application, 
                                       String type, 
                                       String idfield,
                                       SortedSet result ) {
        Query query = Query.create ( true, type );
        CollectionDocument collection = application.perform ( query );
        for ( int i = 0; i < collection.getDocumentCount(); i++ ) {
            Document document = collection.getDocument ( i );
            final String key = document.stringValue ( idfield );
            result.add ( new AxisCategory ( key, document.getDisplayName ( false ) ) );
        }
    }
    

    /**
     * Sets a category for a budget.
     *
     * @param budget the budget to edit.
     * @param type the type of category.
     * @param category the name of the category.
     */
    public static void setCategory ( DetailBudget budget, 
                                     BudgetCategoryType type,
                                     String category ) {
        // The cast requires a DetailBudgetDocument; any other DetailBudget fails with
        // ClassCastException. Values go into the field named after the category type. Types not
        // handled below, such as the project categories, leave the document unchanged.
        DetailBudgetDocument bd = (DetailBudgetDocument) budget;
        Document document = bd.getDocument();
        // For employee, cost unit and cost, the type name is also used as the linked template
        // type, so those names must equal the template names. The unit and occupation variants
        // link to the shared Unit and Occupation templates.
        if ( type == BudgetCategoryType.EMPLOYEE ) {
            document.setValue ( type.getName(), 
                                createDocumentLink ( type.getName(), category ) );
        }
        else if ( type == BudgetCategoryType.UNIT_EMPLOYEE ) {
            document.setValue ( type.getName(), 
                                createDocumentLink ( "Unit", category ) );
        }
        else if ( type == BudgetCategoryType.UNIT_PROJECT ) {
            document.setValue ( type.getName(), 
                                createDocumentLink ( "Unit", category ) );
        }
        else if ( type == BudgetCategoryType.OCCUPATION_JOB ) {
            document.setValue ( type.getName(), 
                                createDocumentLink ( "Occupation", category ) );
        }
        else if ( type == BudgetCategoryType.OCCUPATION_TT ) {
            document.setValue ( type.getName(), 
                                createDocumentLink ( "Occupation", category ) );
        }
        else if ( type == BudgetCategoryType.COSTUNIT ) {
            document.setValue ( type.getName(), 
                                createDocumentLink ( type.getName(), category ) );
        }
        else if ( type == BudgetCategoryType.COSTCENTER_PROJECT ) {
            // Cost centers are stored as plain strings, matching getAxisCategories, which lists
            // them from a collection rather than from documents.
            document.setValue ( type.getName(), category );
        }
        else if ( type == BudgetCategoryType.COSTCENTER_EMPLOYEE ) {
            document.setValue ( type.getName(), category );
        }
        else if ( type == BudgetCategoryType.COST ) {
            document.setValue ( type.getName(), 
                                createDocumentLink ( type.getName(), category ) );
        }
    }
    

    private static DocumentLink createDocumentLink ( String templateType,
                                                     String id ) {
        // Builds the link from the fixed "Default" first argument, the template type and the id
        // wrapped in a Value. Nothing here checks that a document with that id exists.
        return new DocumentLink ( "Default", templateType, new Value ( id ) );
    }
    
    
    /**
     * Applies the customizing's percentage rule to budgets whose cost key is "Fremdleistungen":
     * BudgetExtern becomes BudgetIntern times BudgetModifier divided by 100.
     */
    public static void checkModifier ( Projectile projectile, 
                                       Document budgetDocument ) {
        Application application = projectile.getApplication();
        Document customizing = projectile.getCustomization ( "Projectile" );
        // Runs only when the customizing exists and holds a non-null BudgetModifier, and the
        // budget has a cost link.
        if ( customizing != null 
            && customizing.hasValue ( "BudgetModifier" ) 
            && !customizing.getValue ( "BudgetModifier" ).isNull() 
            && !budgetDocument.getValue ( "Cost" ).isNull() ) {
            String coid = null;
            // A missing cost document is logged and leaves coid null, so the rule is skipped.
            try { coid = Links.getFirstKey ( application, budgetDocument.documentLinkValue ( "Cost" ) ); }
            catch ( DataNotFoundException ex )  { application.log ( ex ); }
            if ( J.equal ( coid, "Fremdleistungen" ) ) {
                double budgetModifier = customizing.doubleValue ( "BudgetModifier" );
                double budgetIntern = budgetDocument.doubleValue ( "BudgetIntern" );
                double budgetExtern = budgetDocument.doubleValue ( "BudgetExtern" );
                // Worked example: BudgetIntern 1000 with a modifier of 80 gives 1000 * 80 / 100 =
                // 800.
                double newBudget = budgetIntern * budgetModifier / 100d;
                // The 0.0001 tolerance avoids rewriting the value and raising the notice when the
                // stored figure already matches up to rounding.
                if ( Math.abs ( budgetExtern - newBudget ) > 0.0001 ) {
                    budgetDocument.setValue ( "BudgetExtern", newBudget );
                    NumberFormat gf = new DecimalFormat ( "0.00" );
                    LocalizedString information = new LocalizedString ( "Document", 
                                                                       "External budget was changed to $0 x $1 = $2", 
                                                                       gf.format ( budgetIntern ), 
                                                                       gf.format ( budgetModifier / 100d ), 
                                                                       gf.format ( newBudget ) );
                    // The change is reported by marking BudgetExtern in the document's validity
                    // with the formatted calculation, so the user sees why the value moved.
                    DocumentValidity dv = budgetDocument.getValidity ( true );
                    dv.invalidateField ( "BudgetExtern", ( byte ) 0, information );
                }
            }
        }
    }
    
    
    /**
     * Derives budget amounts in one of two ways. When the document has both OrderPosition and
     * NumberOrder, they come from the linked order position. Otherwise they come from the quantity
     * fields times SellingPrice.
     */
    public static void recalculateBudget ( Document budgetDocument ) {
        Application application = budgetDocument.getApplication();
        Projectile projectile = application.getComponentOfType ( Projectile.class ) ;
        // These two settings choose which order position amount serves as the price and whether
        // tax is applied. See the price steps below.
        boolean useOrderGrosAmountInBudget = projectile.getSettings().getUseOrderGrosAmountInBudget();
        boolean useNumberOrderAsHoursInBudget = projectile.getSettings().getUseNumberOrderAsHoursInBudget();

        if ( budgetDocument.hasValue ( "OrderPosition" ) && budgetDocument.hasValue ( "NumberOrder" ) ) {
            // A linked order position with no quantity defaults to a quantity of 1, which lets the
            // following block run.
            if ( !budgetDocument.getValue ( "OrderPosition" ).isNull() &&
                    budgetDocument.getValue ( "NumberOrder" ).isNull() ) {
                budgetDocument.setValue ( "NumberOrder", 1 );
            }
            
            // A quantity of zero or below skips the recalculation entirely and leaves the budget
            // amounts as they were.
            if ( !budgetDocument.getValue ( "OrderPosition" ).isNull() &&
                    budgetDocument.doubleValue ( "NumberOrder" ) > 0d ) {
                final double number = budgetDocument.doubleValue ( "NumberOrder" );
                Document orderPositionDoc = null;
                try {
                    DocumentLink dlo = budgetDocument.documentLinkValue ( "OrderPosition" );
                    // The order position is loaded with access control turned off on the link. An
                    // AccessException is swallowed silently and a datastore error is logged;
                    // either way the budget is left unchanged.
                    dlo.setAccessControl ( false );
                    orderPositionDoc = application.getDocument ( 
                        dlo );
                }
                catch ( AccessException ex ) { }
                catch ( DatastoreException ex ) { application.log ( ex ); }

                if ( orderPositionDoc != null ) {
                    // Menge und Position aktualisieren
                    if ( !budgetDocument.getValue ( "NumberOrder" ).isNull() ) {
                        // The budget's quantity is copied back onto the order position and saved
                        // there so the two stay in step. A failed save is logged, and the budget
                        // is still recalculated.
                        orderPositionDoc.setValue ( "NumberItemDbl", 
                                                    budgetDocument.getValue ( "NumberOrder" ) );
                        try { 
                            orderPositionDoc.save ( true, false ); }
                        catch ( DatastoreException ex ) { application.log ( ex ); }
                        catch ( ApplicationException ex ) { application.log ( ex ); }
                    }

                    // Preis
                    double price = orderPositionDoc.doubleValue ( "AmountInternal" );
                    // Price precedence: AmountInternal by default, AmountExternal when gross
                    // amounts are enabled, and Price when quantities are hours and the position
                    // has that field. The later choice wins.
                    double vatScalar = 1d;
                    if ( useOrderGrosAmountInBudget ) {
                        price = orderPositionDoc.doubleValue ( "AmountExternal" );
                    }
                    if ( useNumberOrderAsHoursInBudget && orderPositionDoc.hasValue ( "Price" ) ) {
                        price = orderPositionDoc.doubleValue ( "Price" );

                        // Tax applies only with both settings on. A TaxAmount of 19 becomes the
                        // factor (100 + 19) / 100 = 1.19; without a tax document the factor stays
                        // 1.
                        if ( useOrderGrosAmountInBudget && orderPositionDoc.hasValue ( "ValueAddedTax" ) ) {
                            try {
                                Document vatDoc = orderPositionDoc.followLink ( "ValueAddedTax", false );
                                if ( vatDoc != null ) {
                                    vatScalar = vatDoc.doubleValue ( "TaxAmount" );
                                    vatScalar = ( 100 + vatScalar ) / 100;
                                }
                            }
                            catch( DatastoreException ex ) { application.log ( ex ); }
                            catch ( AccessException ex ) { }
                        }
                    }
                    // Example: quantity 8, price 100 and factor 1.19 give 952 for both fields.
                    budgetDocument.setValue ( "BudgetIntern", number * price * vatScalar);
                    budgetDocument.setValue ( "BudgetExtern", number * price * vatScalar );
                    // With both settings on, the external budget is cleared again, so only
                    // BudgetIntern keeps the gross figure.
                    if ( useNumberOrderAsHoursInBudget && useOrderGrosAmountInBudget ) {
                        budgetDocument.setValue ( "BudgetExtern", 0.0 );
                    }

                    // Beschreibung aktualisieren
                    String description = orderPositionDoc.stringValue ( "Description" );
                    // An empty order position description keeps the budget's existing text.
                    // Likewise, a null cost on the position keeps the budget's current cost.
                    if ( !StringUtils.isEmpty ( description ) ) {
                        budgetDocument.setValue ( "Description", description );
                    }

                    // Kostenart aktualisieren
                    if ( orderPositionDoc.hasValue ( "Cost" ) ) {
                        if ( !orderPositionDoc.getValue ( "Cost" ).isNull() ) {
                            budgetDocument.setValue ( "Cost", orderPositionDoc.getValue ( "Cost" ) );
                        }
                    }
                }                        
            }
        } else { 
            // Without order fields, the external budget is Amount times Amount2 times Amount3
            // times SellingPrice. A hidden or null Amount2 or Amount3 counts as 1.
            final double one_time = budgetDocument.doubleValue ( "Amount" );
            double running = 1d;
            double runningEnd = 1d;
            if ( budgetDocument.isVisible ( budgetDocument.getIndex ( "Amount2" ), false, false ) && !budgetDocument.getValue ( "Amount2" ).isNull() ) {
                running = budgetDocument.doubleValue ( "Amount2" );
            }
            if ( budgetDocument.isVisible ( budgetDocument.getIndex ( "Amount3" ), false, false ) && !budgetDocument.getValue ( "Amount3" ).isNull() ) {
                runningEnd = budgetDocument.doubleValue ( "Amount3" );
            }
            // Example: Amount 2, Amount2 3, Amount3 hidden and SellingPrice 50 give BudgetExtern
            // 300 and BudgetDifference 300 minus BudgetIntern. Without a SellingPrice nothing is
            // written. BudgetDifference is updated only in this branch.
            if ( budgetDocument.hasValue ( "SellingPrice" ) && !budgetDocument.getValue ( "SellingPrice" ).isNull() ) {
                budgetDocument.setValue ( "BudgetExtern", one_time * running * runningEnd * budgetDocument.doubleValue ( "SellingPrice" ) );
                budgetDocument.setValue ( "BudgetDifference", budgetDocument.doubleValue ( "BudgetExtern" ) - budgetDocument.doubleValue ( "BudgetIntern" ) );
            }
        }
    }

    
    /**
     * Copies the description and cost from the linked item onto the budget. An empty item
     * description or a null item cost keeps the budget's value. A missing or inaccessible item is
     * logged and changes nothing.
     */
    public static void confirmItem ( Document budgetDocument ) {
        Application application = budgetDocument.getApplication();
        if ( !budgetDocument.getValue ( "Item" ).isNull() ) {
            try {
                // Daten aktualisieren
                Document itemDocument = budgetDocument.followLink ( "Item" );
                String description = itemDocument.stringValue ( "Description" );
                if ( !StringUtils.isEmpty ( description ) ) {
                    budgetDocument.setValue ( "Description", description );
                }
                if ( itemDocument.hasValue ( "Cost" ) ) {
                    if ( !itemDocument.getValue ( "Cost" ).isNull() ) {
                        budgetDocument.setValue ( "Cost", itemDocument.getValue ( "Cost" ) );
                    }
                }
            }
            catch ( DataNotFoundException ex ) { application.log ( ex ); }
            catch ( AccessException ex ) { application.log ( ex ); }
        }
    }


    /**
     * Returns the travel expenses budget for a project.
     */
    public static double [] getTravelExpensesBudget ( Document project, Application application ) {
        // Index 0 sums BudgetIntern, index 1 BudgetExtern and index 2 their difference, over the
        // budgets in the project's Budgets collection.
        double [] sum = { 0, 0, 0 };

        // The application argument is replaced by the project's own application before use.
        application = project.getApplication();
        Projectile projectile = application.getComponentOfType ( Projectile.class ) ;
        ProjectileDefault pd = projectile.getSettings();

        final ValueList exceptionsTravelCosts = pd.getExceptionsTravelCosts();

        ValueList list = project.collectionValue ( "Budgets" );
        for ( Value v : list ) {
            Document budget = null;
            try { budget = application.load ( v.documentLinkValue() ); }
            catch ( DataNotFoundException ex ) { application.log ( ex ); }
            if ( budget != null ) {
                final Value v2 = budget.getValue ( "Cost" );
                // Budgets without a cost value, and budgets whose cost appears in the configured
                // travel cost exceptions, are left out of all three sums. Budgets that fail to
                // load are logged and skipped.
                if ( J.notNull ( v2 ) && !exceptionsTravelCosts.contains ( v2 ) ) {
                    sum[0] += budget.doubleValue ( "BudgetIntern" );
                    sum[1] += budget.doubleValue ( "BudgetExtern" );
                    sum[2] += budget.doubleValue ( "BudgetExtern" ) - budget.doubleValue ( "BudgetIntern" );
                }
            }
        }

        return sum;
    
    }

    
    /**
     * Sums the Amount of the documents in the budget's Receipts collection. With both begin and
     * end given, only receipts dated within that range count; otherwise every receipt counts.
     */
    public static double getReceiptCost ( Document budgetDocument,
                                          DateTime begin,
                                          DateTime end ) {
        Application application = budgetDocument.getApplication();
        

        DateTime cmpend = null;

        // The upper bound is a new DateTime built from end and adjusted with setMidnight(true).
        // That adjusted value, not end itself, is what receipt dates are compared against.
        if ( J.notNull ( end ) ) {
            cmpend = new DateTime ( end );
            cmpend.setMidnight ( true );
        }
        
        double sum = 0d;

        ValueList ul = budgetDocument.collectionValue ( "Receipts" );
        if ( J.notNull ( ul ) ) {
            for ( Value u : ul ) {
                try {
                    Document zno = application.getDocument ( u.documentLinkValue() );
                    // Filtering needs both bounds. If only one is given, the range test is skipped
                    // and the receipt is counted.
                    if ( J.notNull ( begin ) && J.notNull ( cmpend ) ) {
                        DateTime docBegin = zno.dateTimeValue ( "Date" );
                        // When filtering, receipts without a date are left out. Both bounds are
                        // inclusive, because compare results of 0 pass the test.
                        if ( J.notNull ( docBegin ) ) {
                            if ( docBegin.compare ( begin ) > -1 &&
                                    docBegin.compare ( cmpend ) < 1 ) {
                                sum += zno.doubleValue ( "Amount" );
                            }
                        }
                    }
                    else {
                        sum += zno.doubleValue ( "Amount" );
                    }
                }
                catch ( DataNotFoundException ex ) { application.log ( ex ); }
                catch ( AccessException ex ) { application.log ( ex ); }
            }
        }
        
        return sum;
    }

    
    /**
     * Recalculates the percentages when budgets in a project change.
     */
    public static void recalculateCostDistributions ( Document project ) {
        if ( project == null ) return;

        Application application = project.getApplication();
        Projectile projectile = application.getComponentOfType ( Projectile.class );
        Project projectUtil = new Project ( project );
        CollectionDocument budgets = projectUtil.getBudgets ( true, false );

        // Map: Prozesskostenumlage -> Summe Budget
        Map<DocumentLink,Double> processBudgetsMap = new HashMap();
        
        // Summen bilden aller Budgets
        Vector<DocumentLink> budgetLinks = new Vector();
        // First pass: collect links to every project budget so that all cost distributions
        // pointing at any of them can be loaded in one bulk query.
        for ( int b = 0; b < budgets.getDocumentCount(); b++ ) {
            budgetLinks.add ( budgets.getDocument(b).createDocumentLink() );
        }
        Query query = new Query();
        query.setDocumentType( "CostDistribution" );
        CollectionDocument costDistributions = 
                projectile.bulkLoad ( query, projectile.getQueryPackages ( "Budget", "=", budgetLinks ) );
        // Each distribution with both a process and a budget adds that budget's BudgetExtern to
        // its process total. A budget referenced by several distributions of the same process is
        // added once per distribution.
        for ( int c = 0; c < costDistributions.getDocumentCount(); c++ ) {
            Document cd = costDistributions.get( c );
                
            if ( !cd.getValue( "Process" ).isNull() && !cd.getValue( "Budget" ).isNull() ) {
                DocumentLink processLink = cd.documentLinkValue( "Process" );
                DocumentLink budgetLink = cd.documentLinkValue( "Budget" );
                // Any failure while loading the budget is logged, and that distribution leaves the
                // totals unchanged.
                try {
                    budgetLink.setAccessControl( false);
                    Document budget = application.getDocument ( budgetLink );
                    if ( budget != null) {
                        double externalBudget = budget.doubleValue("BudgetExtern");
                        Double processBudgetSum = new Double ( 0 );
                        if ( processBudgetsMap.containsKey ( processLink ) ) {
                             processBudgetSum = processBudgetsMap.get ( processLink );
                        }
                        processBudgetSum = new Double ( processBudgetSum.doubleValue() + externalBudget );
                        processBudgetsMap.put ( processLink, processBudgetSum );
                    }
                } catch ( Exception ex ) { application.log ( ex ); }
            }
        }

        // Second pass: each non-fixed distribution of each budget gets its budget's share of the
        // process total as a percentage. For example, budgets with BudgetExtern 300 and 100 on the
        // same process get 75 and 25.
        for ( int b = 0; b < budgets.getDocumentCount(); b++ ) {
            Document budget = budgets.getDocument ( b );
            if ( budget.hasValue ( "CostDistributions" ) ) {
                double externalBudget = budget.doubleValue("BudgetExtern");
                ValueList cds = budget.collectionValue ( "CostDistributions" );
                for ( int c = 0; c < cds.size(); c++ ) {
                    try {
                        DocumentLink cl = cds.get ( c ).documentLinkValue();
                        cl.setAccessControl( false );
                        Document cd = application.getDocument ( cl );
                        // Distributions lacking a Fixed field, or marked fixed, keep their
                        // percentage. A missing or unknown process, or a process total of 0,
                        // yields 0.
                        if ( cd != null && cd.hasValue ( "Fixed" ) && !cd.booleanValue ( "Fixed" ) ) {
                            double percentage = 0.0;
                            if ( cd.hasValue ( "Process" ) && !cd.getValue ( "Process" ).isNull() ) {
                                DocumentLink processLink = cd.documentLinkValue("Process");
                                if ( processBudgetsMap.containsKey ( processLink ) ) {
                                    Double processBudgetSum = processBudgetsMap.get ( processLink );
                                    if ( processBudgetSum != null && processBudgetSum.doubleValue() != 0 ) {
                                        percentage = externalBudget / processBudgetSum;
                                    }
                                }
                            }
                            // The distribution is saved right away. An error on one distribution
                            // is logged and the loop goes on with the next.
                            cd.setValue ( "Percentage", percentage * 100 );
                            cd.save ( true, false );
                        }
                    }
                    catch ( Exception ex ) { application.log ( ex ); }
                }
            }
            // Every budget is saved, including budgets without distributions.
            try {
                budget.save ( true, false );
            } catch ( Exception ex ) { application.log ( ex ); }
        }

    }

    
    /**
     * Scales per-unit values by the quantity in Amount and then sets BudgetIntern. With init true,
     * the per-unit values are first copied from the product's current cost record.
     */
    public static void confirmProduct ( Document budgetDocument, boolean init ) {
        if ( !budgetDocument.hasValue ( "Product" ) ) return;
        Application application = budgetDocument.getApplication();
        // Any exception in the computation is logged and leaves whichever fields were already set.
        try {
            double number = budgetDocument.doubleValue ( "Amount" );
            
            if ( budgetDocument.getValue ( "Product" ).isNull() == false ) {
                Document product = budgetDocument.followLink ( "Product", false );
                // Without a current cost record for the product, none of the totals are
                // recomputed. BudgetIntern is still rebuilt below from the stored totals.
                Document serviceProduct = ServiceCostUtils.getActualCost ( product );
                if ( serviceProduct != null ) {
                    if ( init ) {
                        // The product's DescriptionField property names the field that holds the
                        // description. Without that property, the budget description is set to
                        // null.
                        Value v = product.getProperty ( "DescriptionField" );
                        Value description = null;
                        if ( v != null ) description = product.getValue ( v.stringValue() );
                        budgetDocument.setValue ( "Description", description );
                        budgetDocument.setValue ( "OneTimeCostsH1", 
                                                  serviceProduct.doubleValue ( "OneTimeCostsHSum" ) );
                        budgetDocument.setValue ( "OneTimeCostsS1", 
                                                  serviceProduct.doubleValue ( "OneTimeCostsSSum" ) );
                        budgetDocument.setValue ( "YearMaintCosts1", 
                                                  serviceProduct.doubleValue ( "YearMaintCostsSum" ) );
                        budgetDocument.setValue ( "MonthMaintCosts1", 
                                                  serviceProduct.doubleValue ( "MonthMaintCostsSum" ) );
                        budgetDocument.setValue ( "YearlyExp1", 
                                                  serviceProduct.doubleValue ( "YearlyExpSum" ) );
                        budgetDocument.setValue ( "OneTimeOtherCosts1", 
                                                  serviceProduct.doubleValue ( "OneTimeOtherCostsSum" ) );
                        budgetDocument.setValue ( "YearOtherCosts1", 
                                                  serviceProduct.doubleValue ( "YearOtherCostsSum" ) );
                        // The setup expense fields are touched only when OneTimeSetupExp1 is
                        // enabled on the budget.
                        if ( budgetDocument.isEnabled ( "OneTimeSetupExp1" ) ) {
                            budgetDocument.setValue ( "OneTimeSetupExp1", 
                                                      serviceProduct.doubleValue ( "OneTimeSetupExpSum" ) );
                        }
                    }
                    // Totals scale the per-unit fields by Amount: with Amount 3 and OneTimeCostsH1
                    // 200, OneTimeCostsH becomes 600.
                    budgetDocument.setValue ( "OneTimeCostsH", 
                                              budgetDocument.doubleValue ( "OneTimeCostsH1" ) * number );
                    budgetDocument.setValue ( "OneTimeCostsS", 
                                              budgetDocument.doubleValue ( "OneTimeCostsS1" ) * number );
                    budgetDocument.setValue ( "YearMaintCosts", 
                                              budgetDocument.doubleValue ( "YearMaintCosts1" ) * number );
                    budgetDocument.setValue ( "MonthMaintCosts", 
                                              budgetDocument.doubleValue ( "MonthMaintCosts1" ) * number );
                    budgetDocument.setValue ( "YearlyExp", 
                                              budgetDocument.doubleValue ( "YearlyExp1" ) * number );
                    budgetDocument.setValue ( "OneTimeOtherCosts", 
                                              budgetDocument.doubleValue ( "OneTimeOtherCosts1" ) * number );
                    budgetDocument.setValue ( "YearOtherCosts", 
                                              budgetDocument.doubleValue ( "YearOtherCosts1" ) * number );
                    if ( budgetDocument.isEnabled ( "OneTimeSetupExp1" ) ) {
                        budgetDocument.setValue ( "OneTimeSetupExp", 
                                                  budgetDocument.doubleValue ( "OneTimeSetupExp1" ) * number );
                    }
                }
            } // product != null
            else {
                // With no product linked, the totals are rebuilt from whatever per-unit values the
                // budget already holds.
                budgetDocument.setValue ( "OneTimeCostsH", 
                                          budgetDocument.doubleValue ( "OneTimeCostsH1" ) * number );
                budgetDocument.setValue ( "OneTimeCostsS", 
                                          budgetDocument.doubleValue ( "OneTimeCostsS1" ) * number );
                budgetDocument.setValue ( "YearMaintCosts", 
                                          budgetDocument.doubleValue ( "YearMaintCosts1" ) * number );
                budgetDocument.setValue ( "MonthMaintCosts", 
                                          budgetDocument.doubleValue ( "MonthMaintCosts1" ) * number );
                budgetDocument.setValue ( "YearlyExp", 
                                          budgetDocument.doubleValue ( "YearlyExp1" ) * number );
                budgetDocument.setValue ( "OneTimeOtherCosts", 
                                          budgetDocument.doubleValue ( "OneTimeOtherCosts1" ) * number );
                budgetDocument.setValue ( "YearOtherCosts", 
                                          budgetDocument.doubleValue ( "YearOtherCosts1" ) * number );
                if ( budgetDocument.isEnabled ( "OneTimeSetupExp1" ) ) {
                    budgetDocument.setValue ( "OneTimeSetupExp", 
                                              budgetDocument.doubleValue ( "OneTimeSetupExp1" ) * number );
                }
            }

            // Only OneTimeCostsH, OneTimeCostsS and OneTimeOtherCosts make up BudgetIntern; the
            // yearly, monthly and setup figures do not. Totals of 600, 150 and 0 give 750.
            double budgetIntern =  budgetDocument.doubleValue ( "OneTimeCostsH" ) + 
                                   budgetDocument.doubleValue ( "OneTimeCostsS" ) + 
                                   budgetDocument.doubleValue ( "OneTimeOtherCosts" );
            budgetDocument.setValue("BudgetIntern", budgetIntern );
        }
        catch ( Exception ex ) { application.log ( ex ); }
    }

    
    /**
     * Erzeugt Stellen für einen Budgeteintrag.
     */
    public static void createJobs ( Document budgetDocument ) {
        // Creates at most one job in the project for the budget's linked product, unless a job in
        // the budget's Jobs collection already refers to it. The outcome is reported in an info
        // message.
        Application application = budgetDocument.getApplication();
        Projectile projectile = application.getComponentOfType ( Projectile.class );
        try {
            // The map holds at most the single linked product, and its value of 1 is never read
            // afterwards.
            Map<Value,Double> products = new HashMap();
            Document p = budgetDocument.followLink ( "Product" );
            if ( p != null ) products.put ( new Value ( p ), 1d );
            
            Document project = budgetDocument.followLink ( "Project", false );
            ValueList processedProducts = new ValueList();
            // A product is marked processed once any job listed on the budget already references
            // it.
            for ( Value k : products.keySet() ) {
                ValueList jobs = budgetDocument.collectionValue ( "Jobs" );
                for ( Value jobRef : jobs ) {
                    Document jobDocument = application.load ( jobRef.documentLinkValue() );
                    Value v = jobDocument.getValue ( "Product" );
                    if ( v != null && !v.isNull() && v.equals ( k ) ) {
                        processedProducts.add ( k, ( byte ) 1 );
                        break;
                    }
                }
            }
            // This takes the first entry of the project's Unit.UnitManagers. Any exception raised
            // here or later is logged, and no message is shown.
            Value employee = project.getLinkedValue( null, "Unit.UnitManagers", 
                                                     false, false ).collectionValue().get( 0 );
            DocumentLink tt = projectile.getDefaultOccupation();
            
            String message = "";
            // Without a product, the error text is still shown with Info severity, just like a
            // success text.
            if ( products.size() == 0 ) {
                message = Loc.error ( "Could not create job for $0, product not found.", 
                                      budgetDocument.getDisplayName( false ) ).toString( application );
            }

            for ( Value k : products.keySet() ) {
                Document product = application.load ( k.documentLinkValue() );
                if ( !processedProducts.contains ( k ) ) {
                    // The estimated time comes from OneTimeSetupExp, which confirmProduct fills as
                    // OneTimeSetupExp1 times Amount.
                    double time = budgetDocument.doubleValue ( "OneTimeSetupExp" );
                    message += createJob ( project, product, budgetDocument, employee, tt, time );
                }
                else {
                    message += Loc.error ( "Could not create job for $0, job already exists.", 
                                           product.getDisplayName( false ) ).toString( application );
                }
                // Each product's result ends with a line break so the messages appear one per
                // line.
                message += "\n";
            }

            Message.show ( application.getCurrentView(), 
                           new Message ( Severity.Info, message, DisplayDuration.LONG ) );
        }
        catch ( Exception ex ) { application.log ( ex ); }
    }

    
    /**
     * Creates and saves a job only for a positive time. It then zeroes the budget's setup expense
     * fields and saves the budget, so a repeated call finds no time left and returns the error
     * text instead.
     */
    private static String createJob ( Document project, 
                                      Document product, 
                                      Document budgetDocument,
                                      Value employee,
                                      DocumentLink tt,
                                      double time ) 
        throws AccessException, DatastoreException, ApplicationException {

        Application application = project.getApplication();
        Value v = product.getProperty ( "DescriptionField" );
        if ( time > 0d ) {
            String description = null;
            // The product's DescriptionField property names the field that supplies the job
            // description. Without that property the description stays null.
            if ( v != null ) description = product.stringValue ( v.stringValue() );
            // The new job is created in the project's Jobs collection and linked back to the
            // budget and the product, with the given employee, occupation and time.
            Document jobDocument = project.createNew ( "Jobs" );
            jobDocument.setValue ( "Budget", new Value ( budgetDocument ) );
            jobDocument.setValue ( "Product", new Value ( product ) );
            jobDocument.setValue ( "Description", description );
            jobDocument.setValue ( "Employee", employee );
            jobDocument.setValue ( "Occupation", tt );
            jobDocument.setValue ( "EstimatedTime", time );
            jobDocument.save ( true, false );

            budgetDocument.setValue("OneTimeSetupExp1", 0d );
            budgetDocument.setValue("OneTimeSetupExp",  0d );
            budgetDocument.save ( true );

            return Loc.system ( "Job created for $0.", product.getDisplayName ( false ) ).toString( application );
        }
        else {
            return Loc.error ( "Could not create job for $0, time is null.", 
                               product.getDisplayName ( false ) ).toString( application );
        }
    }
    
}
