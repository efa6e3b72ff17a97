/*
 * Builds INFO log rows for planning with six values: a formatted date, the employee caption, the
 * job caption and three figures. A separator constructor fills only the date, with a dashed
 * message. createLogViewConfig builds the matching table view, whose Value0 to Value5 columns show
 * these six values next to the index and message columns.
 */
package de.norvovex.pmkernel.computation;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.common.constants.LogLevel;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.locale.LocalizeableObject;
import com.cyteto.v20.log.LogMessage;
import com.cyteto.v20.log.gui.LogValueConfig;
import com.cyteto.v20.log.gui.LogViewConfig;

import de.norvovex.pmkernel.Employee;
import de.norvovex.pmkernel.Job;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class PPLogMessage extends LogMessage
{

    
    /**
     * The pattern gives year.month.day, followed by the abbreviated weekday in parentheses, using
     * the default locale.
     */
    private static DateFormat logDateFormat =
        new SimpleDateFormat("yyyy.MM.dd (EE)");

    
    /**
     * Always shows two decimals and at least one integer digit. For example, 3 becomes "3.00" and
     * 0.456 becomes "0.46", with the default locale's decimal separator.
     */
    private static NumberFormat logNumberFormat =
        new DecimalFormat("#0.00");
    
    
    public PPLogMessage(
        LocalizeableObject message,
        Date date,
        Employee employee,
        Job job,
        double firstValue,
        double secondValue,
        double thirdValue)
    {
        super(LogLevel.INFO, message);
        
        // Value indices 0 to 5 correspond to the columns Value0 to Value5 in createLogViewConfig.
        // A null job shows as an empty cell, while employee must not be null.
        setValue(0, logDateFormat.format(date));
        setValue(1, employee.getCaption(false));
        setValue(2, job == null ? "" : job.getCaption(false));
        setValue(3, logNumberFormat.format(firstValue));
        setValue(4, logNumberFormat.format(secondValue));
        setValue(5, logNumberFormat.format(thirdValue));
    }

    
    public PPLogMessage(
        LocalizeableObject message,
        Date date,
        Employee employee,
        Job job,
        double firstValue,
        double secondValue,
        String thirdValue)
    {
        super(LogLevel.INFO, message);
        
        setValue(0, logDateFormat.format(date));
        setValue(1, employee.getCaption(false));
        setValue(2, job == null ? "" : job.getCaption(false));
        setValue(3, logNumberFormat.format(firstValue));
        setValue(4, logNumberFormat.format(secondValue));
        // The third value is already text and is stored unformatted, for example a note in place
        // of a number.
        setValue(5, thirdValue);
    }


    public PPLogMessage(Date date)
    {
        // A separator row: only the date is set, and the other cells are empty so that no column
        // shows leftover text.
        super(LogLevel.INFO, Loc.untranslated("-----------"));
        
        setValue(0, logDateFormat.format(date));
        setValue(1, "");
        setValue(2, "");
        setValue(3, "");
        setValue(4, "");
        setValue(5, "");
    }
    
    
    /**
     * The columns appear in this order: index, date, employee, message, job, A, B, C. The message
     * sits between employee and job, unlike the value order. The index and figure columns have
     * their filters turned off.
     */
    public static LogViewConfig createLogViewConfig(Application application)
    {
        LogViewConfig config = new LogViewConfig(application);
        // The level filter is hidden because every constructor logs at INFO.
        config.setShowLogLevelFilter(false);
        
        LogValueConfig value = LogValueConfig.createIndexValue();
        value.setWidth(20);
        value.setShowFilter(false);
        config.addValueConfig(value);

        value = new LogValueConfig("Value0", Loc.name("Date"));
        value.setWidth(100);
        config.addValueConfig(value);

        value = new LogValueConfig("Value1", Loc.name("Employee"));
        value.setWidth(100);
        config.addValueConfig(value);
        
        value = LogValueConfig.createMessageValue();
        value.setWidth(170);
        config.addValueConfig(value);
        
        value = new LogValueConfig("Value2", Loc.name("Job"));
        value.setWidth(200);
        config.addValueConfig(value);
        
        value = new LogValueConfig("Value3", Loc.untranslated("A"));
        value.setWidth(80);
        value.setShowFilter(false);
        config.addValueConfig(value);
        
        value = new LogValueConfig("Value4", Loc.untranslated("B"));
        value.setWidth(80);
        value.setShowFilter(false);
        config.addValueConfig(value);
        
        value = new LogValueConfig("Value5", Loc.untranslated("C"));
        value.setWidth(80);
        value.setShowFilter(false);
        config.addValueConfig(value);
        
        return config;
    }
    
    
}
