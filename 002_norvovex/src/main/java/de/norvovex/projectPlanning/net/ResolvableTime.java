/*
 * A Resolvable whose resolved value is a PersonDayTime.
 */
package de.norvovex.projectPlanning.net;

import com.cyteto.v20.util.net.Resolvable;
import com.cyteto.v20.util.time.PersonDayTime;

public interface ResolvableTime extends Resolvable<PersonDayTime> {

}
