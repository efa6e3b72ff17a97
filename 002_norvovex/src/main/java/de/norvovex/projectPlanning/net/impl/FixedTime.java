/*
 * A time node holding a value fixed at construction; Data uses it with the planning start for
 * unconstrained jobs.
 */
package de.norvovex.projectPlanning.net.impl;

import com.cyteto.v20.util.net.base.SimpleResolvable;
import com.cyteto.v20.util.time.PersonDayTime;

import de.norvovex.projectPlanning.net.ResolvableTime;

public class FixedTime extends SimpleResolvable<PersonDayTime>
                       implements ResolvableTime {

    public FixedTime (PersonDayTime value) {
        super (value);
    }


}
