/*
 * Represents an open decision whose properties live in the inherited data object. Every property
 * is read and written under a key from OpenDecisionFields, and the class keeps no fields of its
 * own. The four constructors differ only in where that data comes from: a supplied
 * NamedDataSupport, a document wrapped in DocumentNamedDataSupport, a new empty
 * SimpleNamedDataSupport, or another entity's getData(). Each property has a typed getter, a
 * setter, a getNull_ check and a setNull_ that go to the same key. Getters for referenced entities
 * cast the result of entityValue and pass on DataNotFoundException.
 */
package de.norvovex.pmkernel2.entities.impl;

import static de.norvovex.pmkernel2.entities.impl.OpenDecisionFields.*;

import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.entity.EntityRealm;
import com.cyteto.v20.entity.base.AbstractEntityImpl;
import com.cyteto.v20.entity.base.AbstractEntityRealm;
import com.cyteto.v20.entity.base.DocumentNamedDataSupport;
import com.cyteto.v20.entity.base.NamedDataSupport;
import com.cyteto.v20.entity.base.SimpleNamedDataSupport;

import de.norvovex.pmkernel2.entities.Employee;
import de.norvovex.pmkernel2.entities.Issue;
import de.norvovex.pmkernel2.entities.OpenDecision;
import de.norvovex.pmkernel2.entities.PMKernelEntityRealmType;
import de.norvovex.pmkernel2.entities.Unit;

import java.util.Collection;
import java.util.Date;

public class OpenDecisionImpl extends AbstractEntityImpl implements OpenDecision
{

    /**
     * Every constructor passes the realm type OPEN_DECISION and the name "OpenDecision", so these
     * two values stay the same whichever data source is used.
     */
    public OpenDecisionImpl( EntityRealm realm, NamedDataSupport data )
    {
        super( realm, PMKernelEntityRealmType.OPEN_DECISION, data, "OpenDecision" );
    }

    public OpenDecisionImpl( EntityRealm realm, Document doc )
    {
        // The realm is cast to AbstractEntityRealm before super runs, so a realm of any other
        // class throws ClassCastException during construction.
        super( 
            realm, PMKernelEntityRealmType.OPEN_DECISION, 
            new DocumentNamedDataSupport( (AbstractEntityRealm) realm, doc ), 
            "OpenDecision" );
    }

    public OpenDecisionImpl( EntityRealm realm )
    {
        // Starts from an empty SimpleNamedDataSupport, so no key is set until a setter writes it.
        super( realm, PMKernelEntityRealmType.OPEN_DECISION, new SimpleNamedDataSupport(), "OpenDecision" );
    }

    public OpenDecisionImpl( EntityRealm realm, AbstractEntityImpl original )
    {
        // Takes whatever original.getData() returns instead of building a new store. The realm and
        // the open-decision type are set here regardless of the original's own type.
        super( realm, PMKernelEntityRealmType.OPEN_DECISION, original.getData(), "OpenDecision" );
    }
	
	@Override
	public String getId()
	{
		// Unlike the snapshot classes, the ID is kept under its own FIELD_ID key rather than taken
		// from another property.
		return data.stringValue( FIELD_ID );
	}
    
	@Override
	public void setId( String value )
	{
		data.setValue( FIELD_ID, value );
	}
    
	@Override
	public boolean getNull_Id()
	{
		return data.getNull( FIELD_ID );
	}
    
	@Override
	public void setNull_Id()
	{
		data.setNull( FIELD_ID );
	}
    
   
	@Override
	public String getDescription()
	{
		return data.stringValue( FIELD_DESCRIPTION );
	}
    
	@Override
	public void setDescription( String value )
	{
		data.setValue( FIELD_DESCRIPTION, value );
	}
    
	@Override
	public boolean getNull_Description()
	{
		return data.getNull( FIELD_DESCRIPTION );
	}
    
	@Override
	public void setNull_Description()
	{
		data.setNull( FIELD_DESCRIPTION );
	}
    
   
	@Override
	public Issue getProjectIssue() throws DataNotFoundException
	{
		// The stored entity is cast to Issue, so an entity of another type under this key fails
		// with ClassCastException. A reference that cannot be resolved is reported as
		// DataNotFoundException from entityValue.
		return (Issue) data.entityValue( FIELD_PROJECT_ISSUE );
	}
    
	@Override
	public void setProjectIssue( Issue value )
	{
		data.setValue( FIELD_PROJECT_ISSUE, value );
	}
    
	@Override
	public boolean getNull_ProjectIssue()
	{
		return data.getNull( FIELD_PROJECT_ISSUE );
	}
    
	@Override
	public void setNull_ProjectIssue()
	{
		data.setNull( FIELD_PROJECT_ISSUE );
	}
    
   
	@Override
	public boolean getChecked()
	{
		// The getter returns a primitive boolean, so only getNull_Checked() can tell an unset flag
		// from a stored value.
		return data.booleanValue( FIELD_CHECKED );
	}
    
	@Override
	public void setChecked( boolean value )
	{
		data.setValue( FIELD_CHECKED, value );
	}
    
	@Override
	public boolean getNull_Checked()
	{
		return data.getNull( FIELD_CHECKED );
	}
    
	@Override
	public void setNull_Checked()
	{
		data.setNull( FIELD_CHECKED );
	}
    
   
	@Override
	public String getName()
	{
		return data.stringValue( FIELD_NAME );
	}
    
	@Override
	public void setName( String value )
	{
		data.setValue( FIELD_NAME, value );
	}
    
	@Override
	public boolean getNull_Name()
	{
		return data.getNull( FIELD_NAME );
	}
    
	@Override
	public void setNull_Name()
	{
		data.setNull( FIELD_NAME );
	}
    
   
	@Override
	public Employee getCreatedBy() throws DataNotFoundException
	{
		// The creator is read through entityValue and cast to Employee, in the same way as the
		// issue reference.
		return (Employee) data.entityValue( FIELD_CREATED_BY );
	}
    
	@Override
	public void setCreatedBy( Employee value )
	{
		data.setValue( FIELD_CREATED_BY, value );
	}
    
	@Override
	public boolean getNull_CreatedBy()
	{
		return data.getNull( FIELD_CREATED_BY );
	}
    
	@Override
	public void setNull_CreatedBy()
	{
		data.setNull( FIELD_CREATED_BY );
	}
    
   
	@Override
	public Unit getCreatedUnit() throws DataNotFoundException
	{
		// The creating unit is cast to Unit, so only Unit entities should be stored under
		// FIELD_CREATED_UNIT.
		return (Unit) data.entityValue( FIELD_CREATED_UNIT );
	}
    
	@Override
	public void setCreatedUnit( Unit value )
	{
		data.setValue( FIELD_CREATED_UNIT, value );
	}
    
	@Override
	public boolean getNull_CreatedUnit()
	{
		return data.getNull( FIELD_CREATED_UNIT );
	}
    
	@Override
	public void setNull_CreatedUnit()
	{
		data.setNull( FIELD_CREATED_UNIT );
	}
    
   
	@Override
	public Employee getNextStepBy() throws DataNotFoundException
	{
		// The person responsible for the next step is cast to Employee, while the next-step unit
		// below is cast to Unit.
		return (Employee) data.entityValue( FIELD_NEXT_STEP_BY );
	}
    
	@Override
	public void setNextStepBy( Employee value )
	{
		data.setValue( FIELD_NEXT_STEP_BY, value );
	}
    
	@Override
	public boolean getNull_NextStepBy()
	{
		return data.getNull( FIELD_NEXT_STEP_BY );
	}
    
	@Override
	public void setNull_NextStepBy()
	{
		data.setNull( FIELD_NEXT_STEP_BY );
	}
    
   
	@Override
	public Unit getNextStepUnit() throws DataNotFoundException
	{
		return (Unit) data.entityValue( FIELD_NEXT_STEP_UNIT );
	}
    
	@Override
	public void setNextStepUnit( Unit value )
	{
		data.setValue( FIELD_NEXT_STEP_UNIT, value );
	}
    
	@Override
	public boolean getNull_NextStepUnit()
	{
		return data.getNull( FIELD_NEXT_STEP_UNIT );
	}
    
	@Override
	public void setNull_NextStepUnit()
	{
		data.setNull( FIELD_NEXT_STEP_UNIT );
	}
    
   
	@Override
	public Date getCreatedAt()
	{
		// Dates are read through dateValue. Setting null through setCreatedAt passes null to
		// setValue, which is not the same call as setNull_CreatedAt.
		return data.dateValue( FIELD_CREATED_AT );
	}
    
	@Override
	public void setCreatedAt( Date value )
	{
		data.setValue( FIELD_CREATED_AT, value );
	}
    
	@Override
	public boolean getNull_CreatedAt()
	{
		return data.getNull( FIELD_CREATED_AT );
	}
    
	@Override
	public void setNull_CreatedAt()
	{
		data.setNull( FIELD_CREATED_AT );
	}
    
   
	@Override
	public Date getFollowUpDate()
	{
		return data.dateValue( FIELD_FOLLOW_UP_DATE );
	}
    
	@Override
	public void setFollowUpDate( Date value )
	{
		data.setValue( FIELD_FOLLOW_UP_DATE, value );
	}
    
	@Override
	public boolean getNull_FollowUpDate()
	{
		return data.getNull( FIELD_FOLLOW_UP_DATE );
	}
    
	@Override
	public void setNull_FollowUpDate()
	{
		data.setNull( FIELD_FOLLOW_UP_DATE );
	}
    
   
	@Override
	public Collection getToDos()
	{
		return data.collectionValue( FIELD_TO_DOS );
	}
    
	@Override
	public void setToDos( Collection value )
	{
		data.setValue( FIELD_TO_DOS, value );
	}
    
	@Override
	public boolean getNull_ToDos()
	{
		return data.getNull( FIELD_TO_DOS );
	}
    
	@Override
	public void setNull_ToDos()
	{
		data.setNull( FIELD_TO_DOS );
	}
    
   
	@Override
	public Employee getDecider() throws DataNotFoundException
	{
		// The decider is cast to Employee, following the same pattern as the other person
		// references.
		return (Employee) data.entityValue( FIELD_DECIDER );
	}
    
	@Override
	public void setDecider( Employee value )
	{
		data.setValue( FIELD_DECIDER, value );
	}
    
	@Override
	public boolean getNull_Decider()
	{
		return data.getNull( FIELD_DECIDER );
	}
    
	@Override
	public void setNull_Decider()
	{
		data.setNull( FIELD_DECIDER );
	}
    
   
	@Override
	public Collection getState()
	{
		// State is stored and returned as a raw Collection rather than a single value.
		return data.collectionValue( FIELD_STATE );
	}
    
	@Override
	public void setState( Collection value )
	{
		data.setValue( FIELD_STATE, value );
	}
    
	@Override
	public boolean getNull_State()
	{
		return data.getNull( FIELD_STATE );
	}
    
	@Override
	public void setNull_State()
	{
		data.setNull( FIELD_STATE );
	}
    
   
	@Override
	public Date getDecisionDate()
	{
		return data.dateValue( FIELD_DECISION_DATE );
	}
    
	@Override
	public void setDecisionDate( Date value )
	{
		data.setValue( FIELD_DECISION_DATE, value );
	}
    
	@Override
	public boolean getNull_DecisionDate()
	{
		return data.getNull( FIELD_DECISION_DATE );
	}
    
	@Override
	public void setNull_DecisionDate()
	{
		data.setNull( FIELD_DECISION_DATE );
	}
    
   
	@Override
	public boolean getSelectedDecision()
	{
		// Primitive boolean, so getNull_SelectedDecision() is needed to tell an unset value from a
		// stored one.
		return data.booleanValue( FIELD_SELECTED_DECISION );
	}
    
	@Override
	public void setSelectedDecision( boolean value )
	{
		data.setValue( FIELD_SELECTED_DECISION, value );
	}
    
	@Override
	public boolean getNull_SelectedDecision()
	{
		return data.getNull( FIELD_SELECTED_DECISION );
	}
    
	@Override
	public void setNull_SelectedDecision()
	{
		data.setNull( FIELD_SELECTED_DECISION );
	}
    
   
	@Override
	public boolean getReported()
	{
		// The reported flag follows the same rule as the other boolean fields: the getter never
		// yields null, and the getNull_ method shows whether it is unset.
		return data.booleanValue( FIELD_REPORTED );
	}
    
	@Override
	public void setReported( boolean value )
	{
		data.setValue( FIELD_REPORTED, value );
	}
    
	@Override
	public boolean getNull_Reported()
	{
		return data.getNull( FIELD_REPORTED );
	}
    
	@Override
	public void setNull_Reported()
	{
		data.setNull( FIELD_REPORTED );
	}
    
   
	@Override
	public String getNote()
	{
		// The note is plain text under FIELD_NOTE, read through stringValue.
		return data.stringValue( FIELD_NOTE );
	}
    
	@Override
	public void setNote( String value )
	{
		data.setValue( FIELD_NOTE, value );
	}
    
	@Override
	public boolean getNull_Note()
	{
		return data.getNull( FIELD_NOTE );
	}
    
	@Override
	public void setNull_Note()
	{
		data.setNull( FIELD_NOTE );
	}
    
   
	@Override
	public String getText1()
	{
		// Text1 and Text2 use the same string accessors under their own keys, so adding another
		// text field means adding a key in OpenDecisionFields and another set of these four
		// methods.
		return data.stringValue( FIELD_TEXT1 );
	}
    
	@Override
	public void setText1( String value )
	{
		data.setValue( FIELD_TEXT1, value );
	}
    
	@Override
	public boolean getNull_Text1()
	{
		return data.getNull( FIELD_TEXT1 );
	}
    
	@Override
	public void setNull_Text1()
	{
		data.setNull( FIELD_TEXT1 );
	}
    
   
	@Override
	public String getText2()
	{
		return data.stringValue( FIELD_TEXT2 );
	}
    
	@Override
	public void setText2( String value )
	{
		data.setValue( FIELD_TEXT2, value );
	}
    
	@Override
	public boolean getNull_Text2()
	{
		return data.getNull( FIELD_TEXT2 );
	}
    
	@Override
	public void setNull_Text2()
	{
		// Clears only FIELD_TEXT2, and the other keys in the data object are left as they are.
		data.setNull( FIELD_TEXT2 );
	}
    
    
}
