/*
 * Snapshot tied to a parent WorkingTimeSnapshot. It stores its own index, start and end times,
 * duration-only flag, duration in minutes and note, all set once in the constructor. Date,
 * presence and employee are read from the parent on each call, so they always match it.
 */
package de.norvovex.entity.adapter.snapshot;

import com.cyteto.v20.util.time.PureDate;
import com.cyteto.v20.util.time.Time;

import de.norvovex.entity.entities.EmployeeLink;
import de.norvovex.entity.entities.WorkingTimeBitSnapshot;
import de.norvovex.entity.entities.WorkingTimeSnapshot;

public class WorkingTimeBitSnapshotImpl implements WorkingTimeBitSnapshot
{

	private Time start;

	private Time end;

	private boolean durationOnly;

	/**
	 * Boxed, so it may be null; getDurationMinutes returns it exactly as given.
	 */
	private Integer durationMinutes;

	private WorkingTimeSnapshot workingTime;

	private int index;

	private String note;

	public WorkingTimeBitSnapshotImpl( WorkingTimeSnapshot workingTime, int index, boolean durationOnly, Time start, Time end, Integer durationMinutes, String note )
	{
		this.workingTime = workingTime;
		this.index = index;
		this.durationOnly = durationOnly;
		this.start = start;
		this.end = end;
		this.durationMinutes = durationMinutes;
		this.note = note;
	}



	@Override
    public PureDate getDate()
    {
	    return workingTime.getDate();
    }


	@Override
    public Time getStart()
	{
		return start;
	}


	@Override
    public Time getEnd()
    {
	    return end;
    }


	@Override
    public String getPresence()
    {
	    return workingTime.getPresence();
    }


	@Override
    public boolean durationOnly()
    {
	    return durationOnly;
    }


	@Override
    public Integer getDurationMinutes()
    {
		return durationMinutes;
    }


	@Override
    public EmployeeLink getEmployee()
    {
	    return workingTime.getEmployee();
    }


	@Override
    public int getIndex()
	{
		return index;
	}


	@Override
    public String getNote()
    {
		return note;
    }

}
