package de.norvovex.pmkernel.util;

import com.cyteto.v20.document.Document;
import com.cyteto.v20.util.DateTime;

import java.util.Calendar;

/**
 * Helpers on projects and their budgets.
 */
public class ProjectUtils {


    /**
     * The part of a "Budget" document's internal (BudgetIntern) or external (BudgetExtern) amount
     * that falls into the period start..end (null: open at that end). The amount is spread evenly
     * over the days of the budget period, DateBegin to DateEnd inclusive; a period open at both
     * ends takes the whole amount, a budget without both dates counts in no bounded period.
     */
    public static double getBudgetCost( Document budget, boolean internal, DateTime start, DateTime end ) {

        double amount = budget.doubleValue( internal ? "BudgetIntern" : "BudgetExtern" );
        if ( start == null && end == null ) {
            return amount;
        }

        DateTime begin = budget.dateValue( "DateBegin" );
        DateTime last = budget.dateValue( "DateEnd" );
        if ( begin == null || last == null ) {
            return 0.0;
        }
        DateTime from = new DateTime( begin );
        from.setMidnight( false );
        DateTime to = new DateTime( last );
        to.setMidnight( false );
        to.add( Calendar.DAY_OF_MONTH, 1 );

        long budgetFrom = from.getTime().getTime();
        long budgetTo = to.getTime().getTime();
        long periodFrom = start == null ? budgetFrom : Math.max( budgetFrom, start.getTime().getTime() );
        long periodTo = end == null ? budgetTo : Math.min( budgetTo, end.getTime().getTime() );
        if ( budgetTo <= budgetFrom || periodTo <= periodFrom ) {
            return 0.0;
        }
        return amount * ( periodTo - periodFrom ) / ( budgetTo - budgetFrom );
    }

}
