package de.norvovex.project;

import com.cyteto.v20.util.DateTime;

import de.norvovex.pmkernel.Employee;
import de.norvovex.pmkernel.TimeAccountingSystem;

import java.util.Date;

/**
 * The application's own time accounting: the remaining holiday as the employee calculates it.
 */
public class LegacyTimeAccountingSystem implements TimeAccountingSystem {

    /**
     * Each call recalculates through the employee; both boolean options are always passed as
     * false.
     */
    public double getRemainingHolidayUntil( Employee emp, Date date ) {
        return emp.calculateRemainingHoliday( new DateTime( date ), false, false );
    }
}
