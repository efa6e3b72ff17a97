/*
 * Holds the planning data, a calendar day and a person-time start and end, all set only in the
 * constructor. It is the context that per-job limits are observed against when time is
 * distributed.
 */
package de.norvovex.projectPlanning.net;

import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.time.PersonTime;

import de.norvovex.projectPlanning.net.impl.Data;

import java.util.Date;

public class Context {

  private Data data;
  private PersonTime start;
  private PersonTime end;
  private Date date;

  public Context( Data data, Date date, PersonTime start, PersonTime end ) {
    this.data = data;
    this.date = date;
    this.start = start;
    this.end = end;
  }

  public Data getData() {
    return data;
  }

  public Date getDate() {
    return date;
  }

  public PersonTime getStart() {
    return start;
  }

  public PersonTime getEnd() {
    return end;
  }

  @Override
  public String toString() {
    // Prints the date string, then the span, e.g. "date: start - end".
    return new DateTime(date).getDateString() + ": " + start + " - " + end;
  }

}
