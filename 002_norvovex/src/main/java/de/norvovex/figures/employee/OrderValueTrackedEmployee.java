/*
 * Sums the external amount of every order line linked to the figure's employee whose order header
 * is not cancelled, optionally restricted by the order date, and wraps the total in a result
 * stamped with the current time. The single method `create` builds one query that joins lines to
 * their headers and adds date bounds only for non-total parameters. When accumulation is
 * requested, it then adds the previous period's figure fetched from the figures manager. Datastore
 * and any other failures are logged and turned into an error result without a value.
 */
package de.norvovex.figures.employee;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentId;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.base.SimpleDatedValue;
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
import de.norvovex.projectile.figures.ProjectileFigureSource;
import de.norvovex.projectile.figures.ProjectileFigureType;

import java.util.Date;

/**
 * ProjectFigure for an employees sum of order values,
 * taken from OrderLine.AmountExternal
 */
public class OrderValueTrackedEmployee extends AbstractEmployeeFigure {

    public static final FigureType TYPE = ProjectileFigureType.ORDER_VALUE;
    public static final FigureSource SOURCE = ProjectileFigureSource.TRACKED;
    /**
     * The same type, source and "Employee" key is rebuilt for the recursive previous-period
     * lookup, so both always address this figure.
     */
    public static final FigureId ID = new SimpleFigureId (TYPE, SOURCE, "Employee");
    
    @Override
    public Result create (String clientId, FigureParam param, FiguresManager figuresManager, FigureAgeDefinition maxAge) {
        
        ResultId resultId = new SimpleResultId (ID, param.getId());
        Document doc = param.getDocument();
        Application application = doc.getApplication();

        try {
            
            // For total parameters both bounds stay null, no date condition is added, and every
            // non-cancelled line of the employee counts regardless of its order date.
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

            // Starting at zero means an employee without matching lines gets a result of 0.0
            // rather than no value.
            double sum = 0;

            
            Query query = new Query();
            query.setAccessControl (false);
            query.setDocumentType ("OrderLine");
            // The "->" expression joins each order line to its OrderHeader, which the status and
            // order-date conditions below rely on.
            query.add (Query.exp ("OrderLine.Order", "->", "OrderHeader"));
            query.add (Query.exp ("OrderHeader.OrderStatus", "!=", new Value (OrderStatus.CANCELLED.toString())));
            // Lines are matched by a link to the employee's own document, so only that employee's
            // lines enter the sum.
            query.add (Query.exp ("OrderLine.Employee", "=", new Value (doc.createDocumentLink())));
            // Both bounds are inclusive, so a header dated exactly on date1 or date2 is counted;
            // either bound may be missing, leaving that side open.
            if (date1 != null) {
                query.add (Query.exp ("OrderHeader.OrderDate", ">=", new Value (date1)));
            }
            if (date2 != null) {
                query.add (Query.exp ("OrderHeader.OrderDate", "<=", new Value (date2)));
            }
            
            CollectionDocument lines = application.performQuery (query);

            for (int i = 0; i < lines.getDocumentCount(); i++) {
                
                Document line = lines.getDocument (i);
                // The external amount of each returned line is added as a double; the sum is not
                // rounded here.
                sum += line.doubleValue ("AmountExternal");
                
            }
            
            BasicResult result = new BasicResult (resultId, new SimpleDatedValue (new Value (sum), new Date()));
            
            // Accumulated figures chain backwards: if the fixed start date lies before this
            // period's date1, the previous period's figure is requested and added, and that call
            // can in turn reach back one more period.
            if (param.isAccumulated()) {
                DateTime projectStart = new DateTime ("1.1.2000", true);
                Date projectStartDate = projectStart.getTime();
                if (projectStartDate != null && projectStartDate.before (param.getDate1())) {
                    // also calculate previous result
                    FigureParam previousParam = BasicParam.previousPeriod (param);
                    // The trailing true is passed through to the figures manager with the shifted
                    // parameter and the caller's maxAge.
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
        // The initial total for a new key is the number zero, matching the numeric sum produced by
        // create.
        return new InitialTotalResult (ID, key, new Value (0));
    }
    


}
