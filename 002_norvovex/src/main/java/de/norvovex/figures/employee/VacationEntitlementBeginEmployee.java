/*
 * Computes an employee's vacation entitlement at the beginning of a period. It asks the employee
 * helper for holiday changes from the day after the period's first date and adds up their Amount
 * fields. Total requests, and requests without a first date, yield zero. Errors while reading the
 * changes are not passed to the caller: datastore errors are logged through the document's
 * application, and invalid dates are dropped. Either error leaves the list empty and the
 * entitlement at zero.
 */
package de.norvovex.figures.employee;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.datastore.DatastoreException;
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
import com.cyteto.v20.figures.base.BasicResult;
import com.cyteto.v20.figures.base.InitialTotalResult;
import com.cyteto.v20.figures.base.SimpleFigureId;
import com.cyteto.v20.figures.base.SimpleResultId;
import com.cyteto.v20.util.DateTime;

import de.norvovex.project.Employee;
import de.norvovex.projectile.figures.ProjectileFigureSource;
import de.norvovex.projectile.figures.ProjectileFigureType;
import de.norvovex.util.InvalidDateException;

import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

public class VacationEntitlementBeginEmployee extends AbstractEmployeeFigure {
    public final static FigureType TYPE = ProjectileFigureType.VACATION;
    public final static FigureSource SOURCE = ProjectileFigureSource.ENTITLEMENT_BEGIN;
    public final static FigureId ID = new SimpleFigureId (TYPE, SOURCE, "Employee");

    public Result create (String clientId, FigureParam figureParam, FiguresManager figuresManager,
            FigureAgeDefinition maxAge) {
        Document document = figureParam.getDocument();
        ResultId resultId = new SimpleResultId (ID, figureParam.getId());
        BasicResult result = new BasicResult (resultId, new SimpleDatedValue (new Value (0.0), new Date()));
        // A total request returns zero right away, before any employee data is read.
        if (figureParam.isTotal()) {
            return new BasicResult (resultId, new SimpleDatedValue (new Value (0.0), new Date()));
        }
        double entitlement = 0.0;
        DateTime start = null;
        if (!figureParam.isTotal() && figureParam.getDate1() != null) {
            // day after the period start
            start = new DateTime (figureParam.getDate1());
            // calculateHoliday receives the day after date1. For example, a period whose date1 is
            // the first of a month starts the lookup on the second.
            start.add (Calendar.DATE, 1);
            Application application = document.getApplication();
            Employee empUtil = new Employee (document);
            // The list starts empty, so if calculateHoliday throws, the loop below adds nothing
            // and the entitlement stays 0.0.
            Vector htaChanges = new Vector();
            try {
                htaChanges = empUtil.calculateHoliday (start, true);
            } catch (DatastoreException ex) {
                application.log (ex);
            } catch (InvalidDateException ex) {
                // ignored
            }
            for (int i = 0; i < htaChanges.size(); i++) {
                // Each element is read as a Document and its Amount is added. For example, changes
                // of 20 and 5 give an entitlement of 25.
                entitlement += ((Document) htaChanges.elementAt (i)).doubleValue ("Amount");
            }
        }
        // This replaces the zero result built earlier with the computed entitlement, dated with
        // the current time.
        result = new BasicResult (resultId, new SimpleDatedValue (new Value (entitlement), new Date()));

        if (figureParam.isAccumulated()) {
        }

        return result;
    }

    public FigureId getFigureId() {
        return ID;
    }

    @Override // AbstractFigure
    public Result createInitialTotal (DocumentId documentId, Document document) {
        // Zero is the initial total for this figure id and document.
        return new InitialTotalResult (ID, documentId, new Value(0));
    }
}
