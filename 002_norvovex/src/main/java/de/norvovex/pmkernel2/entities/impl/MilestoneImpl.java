/*
 * Exposes a milestone's fields by reading and writing them, under the MilestoneFields keys, in the
 * NamedDataSupport held in the inherited data field. The constructors differ only in where that
 * data comes from: a given store, a document wrapped in DocumentNamedDataSupport, a new
 * SimpleNamedDataSupport, or another entity's data. Every getter, setter and null test delegates
 * straight to data, so null handling and type conversion are those of the store. getId and setId
 * map onto the Milestone field, the same field name passed to the superclass.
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

import de.norvovex.pmkernel2.entities.Milestone;
import de.norvovex.pmkernel2.entities.PMKernelEntityRealmType;
import de.norvovex.pmkernel2.entities.Project;

import java.util.Collection;
import java.util.Date;

public class MilestoneImpl extends AbstractEntityImpl implements Milestone {
    
    
    /**
     * Uses the supplied store as is; all four constructors pass the MILESTONE realm type and
     * FIELD_MILESTONE to the superclass.
     */
    public MilestoneImpl(EntityRealm realm, NamedDataSupport data ) {

        super(realm, PMKernelEntityRealmType.MILESTONE, data, MilestoneFields.FIELD_MILESTONE );
    }
    
    /**
     * Wraps the document in DocumentNamedDataSupport; the realm is cast to AbstractEntityRealm, so
     * a realm of any other class throws ClassCastException here.
     */
    public MilestoneImpl( EntityRealm realm, Document document ) {
        
        super( realm, PMKernelEntityRealmType.MILESTONE, new DocumentNamedDataSupport( (AbstractEntityRealm) realm, document ), MilestoneFields.FIELD_MILESTONE );
    }
    
    /**
     * Starts from a new SimpleNamedDataSupport instead of a document or an existing store.
     */
    public MilestoneImpl(EntityRealm realm) {

        super(realm, PMKernelEntityRealmType.MILESTONE, new SimpleNamedDataSupport(), MilestoneFields.FIELD_MILESTONE );
    }
    
    /**
     * Takes its data from entity.getData(), so this milestone reads and writes whatever store that
     * call returns instead of building its own.
     */
    public MilestoneImpl(EntityRealm realm, AbstractEntityImpl entity) {

        super(realm, PMKernelEntityRealmType.MILESTONE, entity.getData(), MilestoneFields.FIELD_MILESTONE );
    }
    
    
    @Override
    public String getMilestone() {
        
        // Returns whatever stringValue yields for the key; unlike MilestoneSnapshot, no DEFAULT_
        // fallback is applied here.
        return data.stringValue( MilestoneFields.FIELD_MILESTONE );
    }

    @Override
    public void setMilestone( String value ) {
        
        data.setValue( MilestoneFields.FIELD_MILESTONE, value );
    }

    @Override
    public boolean getNull_Milestone() {
        
        return data.getNull( MilestoneFields.FIELD_MILESTONE );
    }
    
    @Override
    public void setNull_Milestone() {
        
        data.setNull( MilestoneFields.FIELD_MILESTONE );
    }
    
    
    @Override
    public String getNumber() {
        
        return data.stringValue( MilestoneFields.FIELD_NUMBER );
    }

    @Override
    public void setNumber( String value ) {
        
        data.setValue( MilestoneFields.FIELD_NUMBER, value );
    }

    @Override
    public boolean getNull_Number() {
        
        return data.getNull( MilestoneFields.FIELD_NUMBER );
    }
    
    @Override
    public void setNull_Number() {
        
        data.setNull( MilestoneFields.FIELD_NUMBER );
    }
    
    
    @Override
    public String getDescription() {
        
        return data.stringValue( MilestoneFields.FIELD_DESCRIPTION );
    }

    @Override
    public void setDescription( String value ) {
        
        data.setValue( MilestoneFields.FIELD_DESCRIPTION, value );
    }

    @Override
    public boolean getNull_Description() {
        
        return data.getNull( MilestoneFields.FIELD_DESCRIPTION );
    }
    
    @Override
    public void setNull_Description() {
        
        data.setNull( MilestoneFields.FIELD_DESCRIPTION );
    }
    
    
    @Override
    public Project getProject() throws DataNotFoundException {
        
        // entityValue resolves the stored reference and may throw DataNotFoundException; the cast
        // to Project is not preceded by a type check, while setProject accepts only Project.
        return (Project) data.entityValue( MilestoneFields.FIELD_PROJECT );
    }

    @Override
    public void setProject( Project value ) {
        
        data.setValue( MilestoneFields.FIELD_PROJECT, value );
    }

    @Override
    public boolean getNull_Project() {
        
        return data.getNull( MilestoneFields.FIELD_PROJECT );
    }
    
    @Override
    public void setNull_Project() {
        
        data.setNull( MilestoneFields.FIELD_PROJECT );
    }
    
    
    @Override
    public Date getDate() {
        
        // Both Date and DefinitionDate are read through dateValue.
        return data.dateValue( MilestoneFields.FIELD_DATE );
    }

    @Override
    public void setDate( Date value ) {
        
        data.setValue( MilestoneFields.FIELD_DATE, value );
    }

    @Override
    public boolean getNull_Date() {
        
        return data.getNull( MilestoneFields.FIELD_DATE );
    }
    
    @Override
    public void setNull_Date() {
        
        data.setNull( MilestoneFields.FIELD_DATE );
    }
    
    
    /**
     * Employee is typed as Entity in both getter and setter, so any entity can be stored and
     * returned here.
     */
    @Override
    public Entity getEmployee() throws DataNotFoundException {
        
        return data.entityValue( MilestoneFields.FIELD_EMPLOYEE );
    }

    @Override
    public void setEmployee( Entity value ) {
        
        data.setValue( MilestoneFields.FIELD_EMPLOYEE, value );
    }

    @Override
    public boolean getNull_Employee() {
        
        return data.getNull( MilestoneFields.FIELD_EMPLOYEE );
    }
    
    @Override
    public void setNull_Employee() {
        
        data.setNull( MilestoneFields.FIELD_EMPLOYEE );
    }
    
    
    @Override
    public Date getDefinitionDate() {
        
        return data.dateValue( MilestoneFields.FIELD_DEFINITION_DATE );
    }

    @Override
    public void setDefinitionDate( Date value ) {
        
        data.setValue( MilestoneFields.FIELD_DEFINITION_DATE, value );
    }

    @Override
    public boolean getNull_DefinitionDate() {
        
        return data.getNull( MilestoneFields.FIELD_DEFINITION_DATE );
    }
    
    @Override
    public void setNull_DefinitionDate() {
        
        data.setNull( MilestoneFields.FIELD_DEFINITION_DATE );
    }
    
    
    @Override
    public String getNote() {
        
        return data.stringValue( MilestoneFields.FIELD_NOTE );
    }

    @Override
    public void setNote( String value ) {
        
        data.setValue( MilestoneFields.FIELD_NOTE, value );
    }

    @Override
    public boolean getNull_Note() {
        
        return data.getNull( MilestoneFields.FIELD_NOTE );
    }
    
    @Override
    public void setNull_Note() {
        
        data.setNull( MilestoneFields.FIELD_NOTE );
    }
    
    
    @Override
    public Collection getDeadlines() {
        
        // Returns the store's collection as a raw, untyped Collection.
        return data.collectionValue( MilestoneFields.FIELD_DEADLINES );
    }

    @Override
    public void setDeadlines( Collection value ) {
        
        data.setValue( MilestoneFields.FIELD_DEADLINES, value );
    }

    @Override
    public boolean getNull_Deadlines() {
        
        return data.getNull( MilestoneFields.FIELD_DEADLINES );
    }
    
    @Override
    public void setNull_Deadlines() {
        
        data.setNull( MilestoneFields.FIELD_DEADLINES );
    }
    
    
    @Override
    public String getMSProjectId() {
        
        return data.stringValue( MilestoneFields.FIELD_MSPROJECT_ID );
    }

    @Override
    public void setMSProjectId( String value ) {
        
        data.setValue( MilestoneFields.FIELD_MSPROJECT_ID, value );
    }

    @Override
    public boolean getNull_MSProjectId() {
        
        return data.getNull( MilestoneFields.FIELD_MSPROJECT_ID );
    }
    
    @Override
    public void setNull_MSProjectId() {
        
        data.setNull( MilestoneFields.FIELD_MSPROJECT_ID );
    }
    
    
    @Override
    public String getSortIndex() {
        
        // SortIndex is read and written as a String, not as a number.
        return data.stringValue( MilestoneFields.FIELD_SORT_INDEX );
    }

    @Override
    public void setSortIndex( String value ) {
        
        data.setValue( MilestoneFields.FIELD_SORT_INDEX, value );
    }

    @Override
    public boolean getNull_SortIndex() {
        
        return data.getNull( MilestoneFields.FIELD_SORT_INDEX );
    }
    
    @Override
    public void setNull_SortIndex() {
        
        data.setNull( MilestoneFields.FIELD_SORT_INDEX );
    }
    
    
    @Override
    public boolean getFixed() {
        
        // For a null Fixed field, the result is whatever booleanValue gives; MilestoneSnapshot
        // returns false in that case.
        return data.booleanValue( MilestoneFields.FIELD_FIXED );
    }

    @Override
    public void setFixed( boolean value ) {
        
        data.setValue( MilestoneFields.FIELD_FIXED, value );
    }

    @Override
    public boolean getNull_Fixed() {
        
        return data.getNull( MilestoneFields.FIELD_FIXED );
    }
    
    @Override
    public void setNull_Fixed() {
        
        data.setNull( MilestoneFields.FIELD_FIXED );
    }


    
    // PKey Specific
    
    @Override
    public String getId() {
        
        // The identifier is the Milestone field itself, so setId and setMilestone write the same
        // value and getNull_Milestone also reports whether the id is missing.
        return getMilestone();
    }
    
    public void setId( String value ) {
        
        setMilestone( value );
    }
    
}
