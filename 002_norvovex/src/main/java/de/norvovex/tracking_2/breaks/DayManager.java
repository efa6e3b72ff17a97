/*
 * Gives access to one set of tracked time periods. Callers can read periods by TTType, optionally
 * filtered by id, find a period's index and fetch a period by day and position. They can also
 * remove a period by index, add a fully described period, and attach localized messages to a date.
 */
package de.norvovex.tracking_2.breaks;

import com.cyteto.v20.common.constants.LogLevel;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.TimePeriod;
import com.cyteto.v20.util.TimePeriods;

import de.norvovex.tracking_2.DependentTimePeriod;
import de.norvovex.tracking_2.TTType;

public interface DayManager {

    public void addMessage ( DateTime date, LogLevel warn, LocalizedString warning );

    public TimePeriods getPeriods ( TTType type, String id );

    public TimePeriods getPeriods ( TTType type );

    public int getPeriodIndex ( DependentTimePeriod period );

    public DependentTimePeriod getPeriod ( int day, int period, boolean addStartEnd, boolean useJobPeriods );

    public void remove(int index);

    /**
     * Every attribute is passed by position, so callers must keep the exact order of the many job,
     * location, hour-limit and flag arguments.
     */
    public byte add ( TTType type, String name, String note, String jobId, Value starts, Value ends, TimePeriod timePeriod, Double hours, DocumentLink occupation,
    DocumentLink location, String projectId, DocumentLink costUnit, DocumentLink taskType, DocumentLink activity, byte addStartEnd, boolean changeDefaultTimesOnFirstUse,
    String editValue, Double remainingHours, String projectNo, String jobNo, String location2, String jobTitle, Integer quantity, Double maxJobHours, Double minJobHours,
    String location3, boolean createPauses );


}
