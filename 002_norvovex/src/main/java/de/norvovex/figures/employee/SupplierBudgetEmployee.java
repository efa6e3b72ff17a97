/*
 * Sums the external amounts of Budget documents whose OrderPosition links to one of the employee's
 * non-cancelled order lines. For a dated period, each budget is prorated by the part of its own
 * date range that overlaps the period. The work runs in two steps: one query collects links to the
 * employee's order lines, then Projectile bulk-loads the budgets that reference any of those
 * links. If the Budget template has no OrderPosition field, zero is returned at once. Accumulation
 * adds the previous period's figure, and any exception is logged and returned as an error result.
 */
package de.norvovex.figures.employee;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentId;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.base.SimpleDatedValue;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.figures.FigureAgeDefinition;
import com.cyteto.v20.figures.FigureId;
import com.cyteto.v20.figures.FigureParam;
import com.cyteto.v20.figures.FigureSource;
import com.cyteto.v20.figures.FigureType;
import com.cyteto.v20.figures.FiguresManager;
import com.cyteto.v20.figures.Result;
import com.cyteto.v20.figures.ResultId;
import com.cyteto.v20.figures.base.BasicParam;
import com.cyteto.v20.figures.base.BasicResult;
import com.cyteto.v20.figures.base.InitialTotalResult;
import com.cyteto.v20.figures.base.ResultType;
import com.cyteto.v20.figures.base.SimpleFigureId;
import com.cyteto.v20.figures.base.SimpleResultId;
import com.cyteto.v20.util.DateTime;

import de.norvovex.pmkernel.OrderStatus;
import de.norvovex.project.pricing.Turnover;
import de.norvovex.projectile.Projectile;
import de.norvovex.projectile.figures.ProjectileFigureSource;
import de.norvovex.projectile.figures.ProjectileFigureType;

import java.util.Date;
import java.util.Vector;

/**
 * ProjectFigure for an employees SUPPLIER_BUDGET
 * based on all budgets where order position of this employee is used
 */
public class SupplierBudgetEmployee extends AbstractEmployeeFigure {

    public static final FigureType TYPE = ProjectileFigureType.SUPPLIER_BUDGET;
    public static final FigureSource SOURCE = ProjectileFigureSource.TRACKED;
    public static final FigureId ID = new SimpleFigureId (TYPE, SOURCE, "Employee");
    
    @Override
    public Result create (String clientId, FigureParam param, FiguresManager figuresManager, FigureAgeDefinition maxAge) {
        
        ResultId resultId = new SimpleResultId (ID, param.getId());
        Document doc = param.getDocument();
        Application application = doc.getApplication();
        Projectile projectile = application.getComponentOfType (Projectile.class);
        DocumentTemplate budgetTemplate = application.getTemplate ("Budget");
        
        // Without an OrderPosition field budgets cannot reference order lines, so the figure is
        // zero and no query runs.
        if (!budgetTemplate.hasValue ("OrderPosition")) {
            return new BasicResult (resultId, new SimpleDatedValue (new Value (0.0), new Date()));
        }


        try {
            
            // For total parameters both bounds stay null, and further down each budget then counts
            // in full rather than prorated.
            DateTime date1 = null;
            DateTime date2 = null;
            if (!param.isTotal()) {
                if (param.getDate1() != null) {
                    date1 = new DateTime (param.getDate1());
                }
                if (param.getDate2() != null) {
                    date2 = new DateTime (param.getDate2());
                }
            }

            double sum = 0;
           
            // Unlike the budgets, the order lines are not filtered by date; the period is applied
            // only to the budgets loaded afterwards.
            Query query = new Query();
            query.setAccessControl (false);
            query.setDocumentType ("OrderLine");
            query.add (Query.exp ("OrderLine.Order", "->", "OrderHeader"));
            query.add (Query.exp ("OrderHeader.OrderStatus", "!=", new Value (OrderStatus.CANCELLED.toString())));
            query.add (Query.exp ("OrderLine.Employee", "=", new Value (doc.createDocumentLink())));
            
            CollectionDocument lines = application.performQuery (query);
            
            // Only links to the lines are kept; they form the value list for the OrderPosition
            // condition of the budget load.
            Vector<DocumentLink> orderLines = new Vector<> ();
            for (int i = 0; i < lines.getDocumentCount(); i++) {
                Document line = lines.getDocument (i);
                orderLines.add (line.createDocumentLink());
            }

            query = new Query();
            query.setDocumentType ("Budget");
            
            // The budget query is run through bulkLoad, with the OrderPosition-equals condition
            // over the collected links built by getQueryPackages.
            CollectionDocument budgets = projectile.bulkLoad (query, projectile.getQueryPackages ("OrderPosition", "=", orderLines));
            
            for (int i = 0; i < budgets.getDocumentCount(); i++) {
                
                Document budget = budgets.getDocument (i);

                // With no bounds at all, each matching budget adds its whole BudgetExtern value.
                if (date1 == null && date2 == null) {
                    sum += budget.doubleValue ("BudgetExtern");
                } else {
                    DateTime start = budget.dateValue ("DateBegin");
                    DateTime end = budget.dateValue ("DateEnd");
                    // an open period bound is taken from each budget itself
                    DateTime rangeStart = date1 == null ? start : date1;
                    DateTime rangeEnd = date2 == null ? end : date2;
                    // The ratio is the overlapping share computed by Turnover from the requested
                    // range and the budget's own dates; for example, a budget of 1000 with a ratio
                    // of 0.25 adds 250.
                    double ratio = Turnover.calculateOverlapPart(rangeStart, rangeEnd, start, end);
                    sum += budget.doubleValue ("BudgetExtern") * ratio;
                }
                
            }
            
            BasicResult result = new BasicResult (resultId, new SimpleDatedValue (new Value (sum), new Date()));
            
            // As with the other period figures, the previous period is added only when the fixed
            // start date precedes date1, so accumulated results chain back one period per call.
            if (param.isAccumulated()) {
                DateTime projectStart = new DateTime ("1.1.2000", true);
                Date projectStartDate = projectStart.getTime();
                if (projectStartDate != null && projectStartDate.before (param.getDate1())) {
                    // also calculate previous result
                    FigureParam previousParam = BasicParam.previousPeriod (param);
                    Result previousResult = figuresManager.getFigure(clientId, new SimpleFigureId (TYPE, SOURCE, "Employee"), previousParam, maxAge, true);
                    result.add (previousResult);
                }
            }
            
            return result;
        } catch (DatastoreException ex) {
            application.log (ex);
            return new BasicResult (resultId, null, ResultType.Error);
        } catch (Exception ex) {
            application.log (ex);
            return new BasicResult (resultId, null, ResultType.Error);
        }
        
    }
    
    
    
    
    @Override
    public FigureId getFigureId() {
        return ID;
    }

    @Override
    public Result createInitialTotal (DocumentId key, Document document) {
        // A new key starts at the number zero, matching the summed budget amounts.
        return new InitialTotalResult (ID, key, new Value (0));
    }
    


}
