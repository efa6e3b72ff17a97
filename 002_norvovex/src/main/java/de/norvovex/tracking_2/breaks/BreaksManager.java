/*
 * Declares one boolean check, validate, which takes a day, its DayManager, the application, a job
 * id, and flags for strict and silent checking.
 */
package de.norvovex.tracking_2.breaks;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.util.DateTime;

public interface BreaksManager {


    public boolean validate ( DateTime day, DayManager dayManager, Application application, String jobId, boolean strictChecking, boolean silent );

}
