/*
 * Holds the state of the absence Gantt dialog: its rows, a fixed earliest start and the employee.
 * The chart's end is taken from the latest row end. Removal is passed on to the employee, and
 * commitViewData pushes the dialog's current start and end into every row. save does nothing; the
 * comparator, column and config accessors return null and ignore what is set.
 */
package de.norvovex.tracking.absence.application;

import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.util.BaseException;
import com.cyteto.v20.util.ComparableUtils;
import com.cyteto.v20.util.time.PersonDayTime;

import de.norvovex.gantt.GanttColumn;
import de.norvovex.gantt.GanttConfiguration;
import de.norvovex.gantt.dialog.impl.DocumentBasedGanttDialogModel;
import de.norvovex.pmkernel.Employee;
import de.norvovex.pmkernel.Entity;
import de.norvovex.pmkernel.WorkingTimeType;

import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class AbsenceGanttDialogModel
  extends DocumentBasedGanttDialogModel
{


  /**
   * A raw list; getMaxEnd and commitViewData cast every element to AbsenceGanttRow.
   */
  private List rows;

  private Date start;

  private Employee employee;


  public
  AbsenceGanttDialogModel(
                             Document document,
                             GanttConfiguration defaults,
                             List rows,
                             Date start,
                             Employee employee )
  {
    super( document, defaults );
    this.rows = rows;
    this.start = start;
    this.employee = employee;
  }


  /**
   * Walks all rows and keeps the latest end day, passing null for rows without an end; with no
   * rows the result stays null.
   */
  public Date getMaxEnd()
  {

    Date max = null;

    Iterator i = rows.iterator();
    while ( i.hasNext() )
    {
      PersonDayTime rowEnd = ( (AbsenceGanttRow) i.next() ).getEnd();
      max = (Date) ComparableUtils.getMax( max, rowEnd == null ? null :
                                                                 rowEnd.getDay() );
    }

    return max;
  }


  public Date getMinStart()
  {
    // Returns the start given at construction, not one derived from the rows.
    return start;
  }


  public void save() throws BaseException
  {
  }

  public void removeAbsence(
                               Date start,
                               Date end,
                               WorkingTimeType absenceType )
                                                            throws ApplicationException,
                                                            DatastoreException
  {
    // Delegated to the employee; its exceptions propagate unchanged.
    employee.removeAbsence( start, end, absenceType );
  }

  public void commitViewData()
  {

    // The superclass runs first; each row then receives the model's start and end as its display
    // range.
    super.commitViewData();

    Iterator i = rows.iterator();
    while ( i.hasNext() )
    {
      AbsenceGanttRow row = (AbsenceGanttRow) i.next();
      row.setDisplayStart( getStart() );
      row.setDisplayEnd( getEnd() );
    }
  }

  public Employee getEmployee()
  {
    return this.employee;
  }

  public Comparator<Entity> getComparator()
  {
    return null;
  }

  public void setComparator( Comparator<Entity> c )
  {
  }

  public List<GanttColumn> getChartColumns()
  {
    return null;
  }

  public void setChartColumns( List<GanttColumn> chartColumns )
  {
  }

  public DocumentLink getConfig()
  {
    return null;
  }

  public void setConfig( DocumentLink config )
  {
  }
}
