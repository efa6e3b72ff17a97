/*
 * Computes an employee's planned presence for a period as planned working time minus absences,
 * floored at zero. Absences are subtracted unless their presence kind is in the time tracker
 * configuration's exclusion list. Planned times come from the employee's suitable contracts
 * through the application's ComputationCache and Projectile component, and absences from the
 * employee document. Total parameters return zero at once. Accumulated requests add the previous
 * period's figure when the employee's first contract begins before the period, so the figure
 * chains back one period at a time.
 */
package de.norvovex.figures.employee;

import com.cyteto.v20.application.Application;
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
import com.cyteto.v20.figures.base.SimpleFigureId;
import com.cyteto.v20.figures.base.SimpleResultId;
import com.cyteto.v20.util.CollectionUtils;
import com.cyteto.v20.util.DateList;
import com.cyteto.v20.util.DateTime;

import de.norvovex.pmkernel.Employee;
import de.norvovex.pmkernel.EmployeeContract;
import de.norvovex.pmkernel.EntityList;
import de.norvovex.pmkernel.WorkingTime;
import de.norvovex.pmkernel.cache.ComputationCache;
import de.norvovex.pmkernel.document.EmployeeDocument;
import de.norvovex.projectile.Projectile;
import de.norvovex.projectile.TimeTracker;
import de.norvovex.projectile.figures.ProjectileFigureSource;
import de.norvovex.projectile.figures.ProjectileFigureType;
import de.norvovex.tracking_2.config.TTConfigAdapter;

import java.util.Collection;
import java.util.Date;
import java.util.Iterator;

public class PresencePlannedEmployee extends AbstractEmployeeFigure {
    
    public static final FigureType TYPE = ProjectileFigureType.PRESENCE;
    public static final FigureSource SOURCE = ProjectileFigureSource.PLANNED;
    public static final FigureId ID = new SimpleFigureId (TYPE, SOURCE, "Employee");
    

    @Override
    public Result create (String clientId, FigureParam param, FiguresManager figuresManager, FigureAgeDefinition maxAge) {
        
        Document doc = param.getDocument(); 
        Application application = doc.getApplication();
        Projectile projectile = application.getComponentOfType (Projectile.class);
        ResultId resultId = new SimpleResultId (ID, param.getId());
        BasicResult result = new BasicResult (resultId, new SimpleDatedValue (new Value (0.0), new Date()));
        
        // Total parameters short-circuit with zero; no planned times or absences are looked up.
        if (param.isTotal()) {
            return new BasicResult (resultId, new SimpleDatedValue (new Value (0.0), new Date()));
        }

        
        // Past the total check, date1 and date2 are dereferenced below, so a parameter reaching
        // this point must carry both dates.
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
        
        ComputationCache cache = ComputationCache.getInstance (application);                    
        
        Employee employee = new EmployeeDocument (doc);
                
        // Only contracts that the kernel considers suitable contribute planned working times; the
        // returned list's values are summed next.
        DateList times = employee.findPlannedWorkingTimes (projectile, date1.getTime(), date2.getTime(), cache, Employee.FindContract.ONLY_SUITABLE);
        TTConfigAdapter configHolder = application.getComponentOfType (TTConfigAdapter.class);
        TimeTracker config = configHolder.getConfig();
        
        // This exclusion list is compared against each absence's presence wrapped as a Value.
        Collection<Value> excludePresence = config.getExcludePresenceFromFlexTime();
        
        double summe = CollectionUtils.sumDouble (times.values());        

        double abwesend = 0;

        DateList absences = employee.findAbsences (date1.getTime(), date2.getTime());
        
        // An absence reduces presence only if its presence kind is not excluded; for example, 40
        // planned hours with an 8-hour counted absence and a 4-hour excluded one give 32.
        for (Iterator i = absences.values().iterator(); i.hasNext();) {
            WorkingTime absence = (WorkingTime) i.next();  
            String presence = absence.getPresence();
            if (!excludePresence.contains (new Value (presence))) {
                abwesend += absence.getDuration();
            }
        }
        
        double anwesend = summe - abwesend;            
        // Absences larger than the plan would make presence negative; for example, 8 planned and
        // 10 absent give 0 instead of -2.
        if (anwesend < 0) anwesend = 0;
        
        result = new BasicResult (resultId, new SimpleDatedValue (new Value (anwesend), new Date()));
                
        if (param.isAccumulated()) {
            Date start = null;
            // Only the first contract in the employee's list supplies the start date; an employee
            // without contracts never gets a previous period added.
            EntityList contracts = employee.getContracts();
            if (contracts.size() > 0) {
                EmployeeContract contract = (EmployeeContract) contracts.get (0);
                start = contract.getBegin();
            }
            // The previous period is added only while the contract begin lies strictly before this
            // period's date1, which ends the backward chain.
            if (start != null && start.before (param.getDate1())) {
                // also calculate previous result
                FigureParam previousParam = BasicParam.previousPeriod (param);
                Result previousResult = figuresManager.getFigure(clientId, new SimpleFigureId (TYPE, SOURCE, "Employee"), previousParam, maxAge, true);
                result.add (previousResult);
            }
        }

        return result;
    }
    

    @Override
    public FigureId getFigureId() {
        return ID;
    }
    

    @Override
    public Result createInitialTotal (DocumentId key, Document document) {
        // A new key starts at the number zero, consistent with the hour values summed in create.
        return new InitialTotalResult (ID, key, new Value (0));
    }
    


}
