/*
 * A dependency from job1 to job2 of one of four start/end types, with a buffer that is absolute in
 * person days or relative to the predecessor. Jobs are reached through JobAdapters, so they are
 * looked up only when asked for. Equality rests on the type and the two adapters, and invert
 * builds the mirrored relation used for backward planning.
 */
package de.norvovex.projectPlanning.net.impl;

import com.cyteto.v20.util.SimpleCompoundKey;
import com.cyteto.v20.util.time.PersonDayTime;

import de.norvovex.projectPlanning.net.CalendarModel;
import de.norvovex.projectPlanning.net.Job;
import de.norvovex.projectPlanning.net.JobAdapter;
import de.norvovex.projectPlanning.net.Relation;

public class RelationImpl implements Relation {

    private RelationType type;
    private double absoluteBufferDays;
    private double relativeBuffer;
    private JobAdapter job1, job2;
    private SimpleCompoundKey key;

    public RelationImpl (RelationType type, double absoluteBufferDays,
            double relativeBuffer, JobAdapter job1Id, JobAdapter job2Id) {
        this.type = type;
        this.absoluteBufferDays = absoluteBufferDays;
        this.relativeBuffer = relativeBuffer;
        this.job1 = job1Id;
        this.job2 = job2Id;
    }

    @Override
    public RelationType getType () {
        return this.type;
    }

    @Override
    public double getAbsoluteBufferDays () {
        return this.absoluteBufferDays;
    }

    @Override
    public double getRelativeBuffer () {
        return this.relativeBuffer;
    }

    /**
     * A relative buffer takes precedence over the absolute one whenever it is non-zero.
     */
    @Override
    public PersonDayTime applyBuffer (PersonDayTime currentTime,
            PersonDayTime predecessorStart, PersonDayTime predecessorEnd,
            double predecessorCompletion, CalendarModel calendar) {
        if (this.relativeBuffer != 0.0) {
            // For START_* types the relative buffer is a completion threshold: currentTime is
            // returned once the predecessor's completion reaches it, null until then.
            if (this.type == RelationType.START_END
                    || this.type == RelationType.START_START) {
                if (predecessorCompletion >= this.relativeBuffer)
                    return currentTime;
                else
                    return null;
            } // if
            // Example: a predecessor spanning 4 days with relative buffer 0.5 gives its end plus 2
            // person days.
            double diff =
                calendar.diff (predecessorStart, predecessorEnd);
            diff *= this.relativeBuffer;
            return calendar.addPersonDays (predecessorEnd, diff);
        }
        else {
            // With an absolute buffer, START_* types count from the predecessor's start and END_*
            // types from its end.
            if (this.type == RelationType.START_END
                    || this.type == RelationType.START_START)
                return calendar.addPersonDays (predecessorStart,
                        this.absoluteBufferDays);
            else
                return calendar.addPersonDays (predecessorEnd,
                        this.absoluteBufferDays);
        } // if
    }

    @Override
    public Job getJob1 () {
        return this.job1.getJob();
    }

    @Override
    public Job getJob2 () {
        return this.job2.getJob ();
    }

    @Override
    public String toString () {
        // Example: "A->B END_START 2.0d"; a relative buffer is shown with "%" instead and takes
        // precedence.
        StringBuffer result = new StringBuffer (this.job1.toString ());
        result.append ("->");
        result.append (this.job2.toString ());
        result.append (" ");
        result.append (this.type.name ());
        if (this.relativeBuffer != 0) {
            result.append (" ");
            result.append (this.relativeBuffer);
            result.append ("%");
        } else if (this.absoluteBufferDays != 0) {
            result.append (" ");
            result.append (this.absoluteBufferDays);
            result.append ("d");
        } // if
        return result.toString ();
    }

    @Override
    public int hashCode () {
        return getKey ().hashCode ();
    }

    /**
     * Built on first use and cached; buffers are not part of it, so they do not affect equals or
     * hashCode.
     */
    private SimpleCompoundKey getKey () {
        if (this.key == null)
            this.key = new SimpleCompoundKey (this.type, this.job1, this.job2);
        return this.key;
    }

    @Override
    public boolean equals (Object o) {
        if (o instanceof RelationImpl)
            return getKey ().equals (((RelationImpl) o).getKey ());
        else
            return false;
    }

    /**
     * Swaps the jobs, maps the type, negates the absolute buffer and rescales the relative one by
     * the ratio of total times.
     */
    @Override
    public Relation invert () {
        RelationType inverseType = invert (this.type);
        double inverseAbsoluteBufferDays = -this.absoluteBufferDays;
        double inverseRelativeBuffer = 0.0;
        // Example: relative 0.5, job1 total 10 and job2 total 5 give 1.0; a zero job2 total leaves
        // 0.0 and avoids dividing by zero.
        if (this.job2.getJob().getTotalTime () != 0.0)
            inverseRelativeBuffer =
                this.relativeBuffer *
                        (this.job1.getJob().getTotalTime () / this.job2.getJob().getTotalTime ());
        return new RelationImpl (inverseType, inverseAbsoluteBufferDays,
                inverseRelativeBuffer, this.job2, this.job1);
    }

    /**
     * START_START and END_END swap; END_START is returned as is, and every other type yields
     * START_END.
     */
    static public RelationType invert (RelationType type) {
        if (type == RelationType.END_START)
            return RelationType.END_START;
        else if (type == RelationType.START_START)
            return RelationType.END_END;
        else if (type == RelationType.END_END)
            return RelationType.START_START;
        else
            return RelationType.START_END;
    }

}
