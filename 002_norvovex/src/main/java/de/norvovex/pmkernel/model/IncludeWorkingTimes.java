/*
 * Date filter for one employee: a date is included when it is a key of the given date list, and is
 * filler when the employee's planned working time on it is effectively zero. The planned time
 * comes from Employee using the supplied projectile and computation cache, considering only
 * suitable contracts.
 */
package de.norvovex.pmkernel.model;

import com.cyteto.v20.util.DateIncluded;
import com.cyteto.v20.util.DateList;

import de.norvovex.pmkernel.Employee;
import de.norvovex.pmkernel.cache.ComputationCache;
import de.norvovex.projectile.Projectile;

import java.util.Date;

public class IncludeWorkingTimes implements DateIncluded {


    private Employee         employee;
    private DateList         dates;
    private ComputationCache computationCache;
    private Projectile       projectile;

    public IncludeWorkingTimes( Projectile projectile, Employee employee, DateList dates,
                                ComputationCache computationCache ) {
        this.projectile       = projectile;
        this.employee         = employee;
        this.dates            = dates;
        this.computationCache = computationCache;
    }

    public boolean isIncluded( Date date ) {
        return dates.containsKey( date );
    }

    /**
     * The 0.001 threshold lets tiny rounding remainders count as no working time.
     */
    public boolean isFiller( Date date ) {
        return employee.findPlannedWorkingTime( projectile, date, computationCache,
                Employee.FindContract.ONLY_SUITABLE, null) < 0.001;
    }

}
