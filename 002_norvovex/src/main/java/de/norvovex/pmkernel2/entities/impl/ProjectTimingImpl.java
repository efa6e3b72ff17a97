/*
 * Store-backed implementation of ProjectTiming that reads and writes each field by name through
 * the inherited data support and holds no state of its own. It keeps the entity references JobA,
 * JobB and Project, a String order, the ints MinTime, MaxTime and DaysPerWeek, and a note. Unlike
 * ProjectPlanningImpl, it passes an empty key field name to the base class and stores no Id.
 * Instead, getId derives one from the two job references, and setId ignores its argument.
 */
package de.norvovex.pmkernel2.entities.impl;

import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.entity.Entity;
import com.cyteto.v20.entity.EntityRealm;
import com.cyteto.v20.entity.base.AbstractEntityImpl;
import com.cyteto.v20.entity.base.AbstractEntityRealm;
import com.cyteto.v20.entity.base.DocumentNamedDataSupport;
import com.cyteto.v20.entity.base.NamedDataSupport;
import com.cyteto.v20.entity.base.SimpleNamedDataSupport;
import com.cyteto.v20.entity.util.EntityUtils;

import de.norvovex.pmkernel2.entities.PMKernelEntityRealmType;
import de.norvovex.pmkernel2.entities.ProjectTiming;

public class ProjectTimingImpl
    extends
        AbstractEntityImpl
    implements
        ProjectTiming {

    /**
     * Hands the caller's data support to the base class unchanged.
     */
    public ProjectTimingImpl(
            EntityRealm realm,
            NamedDataSupport data ) {

        super(
            realm,
            PMKernelEntityRealmType.PROJECT_TIMING,
            data,
            "" );

    }

    /**
     * Casts the realm to AbstractEntityRealm to build a DocumentNamedDataSupport over the
     * document. Any other EntityRealm implementation throws ClassCastException.
     */
    public ProjectTimingImpl(
            EntityRealm realm,
            Document document ) {

        super(
            realm,
            PMKernelEntityRealmType.PROJECT_TIMING,
            new DocumentNamedDataSupport( ( (AbstractEntityRealm) realm ), document ),
            "" );

    }

    /**
     * Starts from a newly created SimpleNamedDataSupport.
     */
    public ProjectTimingImpl(
            EntityRealm realm ) {

        super(
            realm,
            PMKernelEntityRealmType.PROJECT_TIMING,
            new SimpleNamedDataSupport(),
            "");

    }

    /**
     * Uses the other entity's getData() result as this entity's data, without checking that
     * entity's type.
     */
    public ProjectTimingImpl(
            EntityRealm realm,
            AbstractEntityImpl entity ) {

        super(
            realm,
            PMKernelEntityRealmType.PROJECT_TIMING,
            entity.getData(),
            "" );

    }

    /**
     * The three entity getters may throw DataNotFoundException from the data support. getId below
     * catches it.
     */
    public Entity getJobA() throws DataNotFoundException {
        return data.entityValue( "JobA" );
    }

    public void setJobA(
            Entity value ) {
        data.setValue( "JobA", value );
    }

    public boolean getNull_JobA() {
        return data.getNull( "JobA" );
    }

    public void setNull_JobA() {
        data.setNull( "JobA" );
    }

    public Entity getJobB() throws DataNotFoundException {
        return data.entityValue( "JobB" );
    }

    public void setJobB(
            Entity value ) {
        data.setValue( "JobB", value );
    }

    public boolean getNull_JobB() {
        return data.getNull( "JobB" );
    }

    public void setNull_JobB() {
        data.setNull( "JobB" );
    }

    public Entity getProject() throws DataNotFoundException {
        return data.entityValue( "Project" );
    }

    public void setProject(
            Entity value ) {
        data.setValue( "Project", value );
    }

    public boolean getNull_Project() {
        return data.getNull( "Project" );
    }

    public void setNull_Project() {
        data.setNull( "Project" );
    }

    public String getProjectOrder() {
        return data.stringValue( "ProjectOrder" );
    }

    public void setProjectOrder(
            String value ) {
        data.setValue( "ProjectOrder", value );
    }

    public boolean getNull_ProjectOrder() {
        return data.getNull( "ProjectOrder" );
    }

    public void setNull_ProjectOrder() {
        data.setNull( "ProjectOrder" );
    }

    /**
     * MinTime, MaxTime and DaysPerWeek are read through intValue. This class enforces no range on
     * them and no order between MinTime and MaxTime.
     */
    public int getMinTime() {
        return data.intValue( "MinTime" );
    }

    public void setMinTime(
            int value ) {
        data.setValue( "MinTime", value );
    }

    public boolean getNull_MinTime() {
        return data.getNull( "MinTime" );
    }

    public void setNull_MinTime() {
        data.setNull( "MinTime" );
    }

    public int getMaxTime() {
        return data.intValue( "MaxTime" );
    }

    public void setMaxTime(
            int value ) {
        data.setValue( "MaxTime", value );
    }

    public boolean getNull_MaxTime() {
        return data.getNull( "MaxTime" );
    }

    public void setNull_MaxTime() {
        data.setNull( "MaxTime" );
    }

    public int getDaysPerWeek() {
        return data.intValue( "DaysPerWeek" );
    }

    public void setDaysPerWeek(
            int value ) {
        data.setValue( "DaysPerWeek", value );
    }

    public boolean getNull_DaysPerWeek() {
        return data.getNull( "DaysPerWeek" );
    }

    public void setNull_DaysPerWeek() {
        data.setNull( "DaysPerWeek" );
    }

    public String getNote() {
        return data.stringValue( "Note" );
    }

    public void setNote(
            String value ) {
        data.setValue( "Note", value );
    }

    public boolean getNull_Note() {
        return data.getNull( "Note" );
    }

    public void setNull_Note() {
        data.setNull( "Note" );
    }

    /**
     * Combines the JobA and JobB references through EntityUtils.getId. Any exception, including
     * DataNotFoundException from either getter, is caught and turned into a null id, so callers
     * must handle null.
     */
    public String getId() {
		try {
            return EntityUtils.getId( getJobA(), getJobB() );
        } catch( Exception x ) {
            return null;
        }
	}

    /**
     * The id is derived from the two jobs, so this setter stores nothing and discards its
     * argument.
     */
    public void setId(
            String id ) {
    }

}
