/*
 * Watches one job's remaining time and, on each change, writes the job's real start and work end
 * into the Data carried by the change's context.
 */
package de.norvovex.projectPlanning.net.impl;

import com.cyteto.v20.util.net.Observable;
import com.cyteto.v20.util.net.Observer;
import com.cyteto.v20.util.time.PersonDayTime;

import de.norvovex.projectPlanning.net.Context;
import de.norvovex.projectPlanning.net.Job;

public class RemainingTimeObserver
        implements Observer<Double, Context> {

    private Job job;

    public RemainingTimeObserver (Job job) {
        this.job = job;
    }

    /**
     * @see com.cyteto.v20.util.net.Observer#valueChanged(com.cyteto.v20.util.net.Observable,
     *      java.lang.Object)
     */
    @Override
    public void valueChanged (Observable<Double, Context> value,
                              Context context) {
        Data data = context.getData ();
        double remainingTime = value.getValue ();
        // The tolerance absorbs floating-point leftovers, so a remaining of 0.00001 counts as
        // done; each such change rewrites the work end.
        if (remainingTime < 1e-4) {
            // job has ended
            data.setWorkEnd (job,
                             new PersonDayTime (context.getDate (), context
                                     .getEnd ()));
        }
        // Example: total 3.0 and remaining 2.0 give 1.0 booked, so the job has started; only the
        // first start found is kept.
        if (job.getTotalTime () - remainingTime > 1e-4) {
            // job has started
            if (data.getRealStart (job) == null) {
                data.setRealStart (job, new PersonDayTime (context.getDate (),
                                                           context.getStart ()));
            }
        }
    }

    @Override
    public String toString () {
        return "obs.remaining:" + job;
    }

}
