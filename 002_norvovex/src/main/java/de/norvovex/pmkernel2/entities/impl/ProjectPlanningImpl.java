/*
 * Store-backed implementation of ProjectPlanning. Every getter and setter reads or writes a named
 * field in the inherited data support, so the class keeps no state of its own. The four
 * constructors differ only in where that data support comes from. Each one passes the
 * PROJECT_PLANNING type and the field name "Id" to the base class. Each field has a value getter,
 * a value setter, a null test and a null setter, all keyed by the same string literal, so a
 * misspelt literal addresses a different field without any error.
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

import de.norvovex.pmkernel2.entities.PMKernelEntityRealmType;
import de.norvovex.pmkernel2.entities.ProjectPlanning;

import java.util.Date;

public class ProjectPlanningImpl
    extends
        AbstractEntityImpl
    implements
        ProjectPlanning {

    /**
     * Hands the caller's data support to the base class unchanged.
     */
    public ProjectPlanningImpl(
            EntityRealm realm,
            NamedDataSupport data ) {

        super(
            realm,
            PMKernelEntityRealmType.PROJECT_PLANNING,
            data,
            "Id" );

    }

    /**
     * Builds a DocumentNamedDataSupport over the document. The realm is cast to
     * AbstractEntityRealm, so any other EntityRealm implementation throws ClassCastException here.
     */
    public ProjectPlanningImpl(
            EntityRealm realm,
            Document document ) {

        super(
            realm,
            PMKernelEntityRealmType.PROJECT_PLANNING,
            new DocumentNamedDataSupport( ( (AbstractEntityRealm) realm ), document ),
            "Id" );

    }

    /**
     * Starts from a newly created SimpleNamedDataSupport.
     */
    public ProjectPlanningImpl(
            EntityRealm realm ) {

        super(
            realm,
            PMKernelEntityRealmType.PROJECT_PLANNING,
            new SimpleNamedDataSupport(),
            "Id");

    }

    /**
     * Uses the other entity's getData() result as this entity's data. The other entity's type is
     * not checked, so any AbstractEntityImpl is accepted.
     */
    public ProjectPlanningImpl(
            EntityRealm realm,
            AbstractEntityImpl entity ) {

        super(
            realm,
            PMKernelEntityRealmType.PROJECT_PLANNING,
            entity.getData(),
            "Id" );

    }

    public String getId() {
        return data.stringValue( "Id" );
    }

    public void setId(
            String value ) {
        data.setValue( "Id", value );
    }

    public boolean getNull_Id() {
        return data.getNull( "Id" );
    }

    public void setNull_Id() {
        data.setNull( "Id" );
    }

    /**
     * The data support may throw DataNotFoundException here. ProjectPlanningSnapshot's copy
     * constructor catches it and leaves its job reference unset.
     */
    public Entity getJob() throws DataNotFoundException {
        return data.entityValue( "Job" );
    }

    public void setJob(
            Entity value ) {
        data.setValue( "Job", value );
    }

    public boolean getNull_Job() {
        return data.getNull( "Job" );
    }

    public void setNull_Job() {
        data.setNull( "Job" );
    }

    public double getRelativeStart() {
        return data.doubleValue( "RelativeStart" );
    }

    public void setRelativeStart(
            double value ) {
        data.setValue( "RelativeStart", value );
    }

    public boolean getNull_RelativeStart() {
        return data.getNull( "RelativeStart" );
    }

    public void setNull_RelativeStart() {
        data.setNull( "RelativeStart" );
    }

    /**
     * RelativeEnd is read through dateValue as a Date, unlike RelativeStart and RelativeTime,
     * which are read through doubleValue.
     */
    public Date getRelativeEnd() {
        return data.dateValue( "RelativeEnd" );
    }

    public void setRelativeEnd(
            Date value ) {
        data.setValue( "RelativeEnd", value );
    }

    public boolean getNull_RelativeEnd() {
        return data.getNull( "RelativeEnd" );
    }

    public void setNull_RelativeEnd() {
        data.setNull( "RelativeEnd" );
    }

    public double getRelativeTime() {
        return data.doubleValue( "RelativeTime" );
    }

    public void setRelativeTime(
            double value ) {
        data.setValue( "RelativeTime", value );
    }

    public boolean getNull_RelativeTime() {
        return data.getNull( "RelativeTime" );
    }

    public void setNull_RelativeTime() {
        data.setNull( "RelativeTime" );
    }

}
