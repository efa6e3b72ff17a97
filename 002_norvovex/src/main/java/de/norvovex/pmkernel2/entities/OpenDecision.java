/*
 * Holds an open decision attached to a project issue. It stores an id, a name and a description;
 * the creating employee and unit; the employee and unit for the next step; creation and follow-up
 * dates; to-dos; a decider; a state collection; a decision date; three boolean flags; a note; and
 * two free text fields. Each property has a getter, a setter, a getNull_ test, a setNull_ clear
 * and a DEFAULT_ constant. The getters for Issue, Employee and Unit references declare
 * DataNotFoundException.
 */
package de.norvovex.pmkernel2.entities;

import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.entity.Entity;

import java.util.Collection;
import java.util.Date;

/**
 * An open decision belonging to a project {@code Issue}.
 */
public interface OpenDecision
  extends Entity {

  static final String DEFAULT_Id = null;
  static final String DEFAULT_Description = null;
  /**
   * Typed as Issue, unlike Message, whose issue link is a plain Entity, so setProjectIssue accepts
   * only Issue instances.
   */
  static final Issue DEFAULT_ProjectIssue = null;
  /**
   * Checked, SelectedDecision and Reported are primitive booleans that default to false. Their
   * getNull_ methods tell an unset flag from a false one.
   */
  static final boolean DEFAULT_Checked = false;
  static final String DEFAULT_Name = null;
  /**
   * The creator is kept as an Employee and a Unit in two independent properties. Either, both or
   * neither may be set, and nothing here keeps them consistent.
   */
  static final Employee DEFAULT_CreatedBy = null;
  static final Unit DEFAULT_CreatedUnit = null;
  /**
   * The next step is likewise split into an employee and a unit. Neither property depends on the
   * other, so a maintainer must check both.
   */
  static final Employee DEFAULT_NextStepBy = null;
  static final Unit DEFAULT_NextStepUnit = null;
  static final Date DEFAULT_CreatedAt = null;
  static final Date DEFAULT_FollowUpDate = null;

  static final Collection DEFAULT_ToDos = null;

  static final Employee DEFAULT_Decider = null;
  /**
   * The state is a raw Collection rather than a single value, and it defaults to null, not to an
   * empty collection.
   */
  static final Collection DEFAULT_State = null;
  static final Date DEFAULT_DecisionDate = null;
  static final boolean DEFAULT_SelectedDecision = false;

  static final boolean DEFAULT_Reported = false;
  static final String DEFAULT_Note = null;
  static final String DEFAULT_Text1 = null;
  static final String DEFAULT_Text2 = null;

  @Override
  String getId();
  void setId( String value );
  boolean getNull_Id();
  void setNull_Id();

  String getDescription();
  void setDescription( String value );
  boolean getNull_Description();
  void setNull_Description();

  Issue getProjectIssue() throws DataNotFoundException;
  void setProjectIssue( Issue value );
  boolean getNull_ProjectIssue();
  void setNull_ProjectIssue();

  boolean getChecked();
  void setChecked( boolean value );
  boolean getNull_Checked();
  void setNull_Checked();

  String getName();
  void setName( String value );
  boolean getNull_Name();
  void setNull_Name();

  Employee getCreatedBy() throws DataNotFoundException;
  void setCreatedBy( Employee value );
  boolean getNull_CreatedBy();
  void setNull_CreatedBy();

  Unit getCreatedUnit() throws DataNotFoundException;
  void setCreatedUnit( Unit value );
  boolean getNull_CreatedUnit();
  void setNull_CreatedUnit();

  Employee getNextStepBy() throws DataNotFoundException;
  void setNextStepBy( Employee value );
  boolean getNull_NextStepBy();
  void setNull_NextStepBy();

  Unit getNextStepUnit() throws DataNotFoundException;
  void setNextStepUnit( Unit value );
  boolean getNull_NextStepUnit();
  void setNull_NextStepUnit();

  Date getCreatedAt();
  void setCreatedAt( Date value );
  boolean getNull_CreatedAt();
  void setNull_CreatedAt();

  Date getFollowUpDate();
  void setFollowUpDate( Date value );
  boolean getNull_FollowUpDate();
  void setNull_FollowUpDate();

  Collection getToDos();
  void setToDos( Collection value );
  boolean getNull_ToDos();
  void setNull_ToDos();

  Employee getDecider() throws DataNotFoundException;
  void setDecider( Employee value );
  boolean getNull_Decider();
  void setNull_Decider();

  Collection getState();
  void setState( Collection value );
  boolean getNull_State();
  void setNull_State();

  Date getDecisionDate();
  void setDecisionDate( Date value );
  boolean getNull_DecisionDate();
  void setNull_DecisionDate();

  boolean getSelectedDecision();
  void setSelectedDecision( boolean value );
  boolean getNull_SelectedDecision();
  void setNull_SelectedDecision();

  boolean getReported();
  void setReported( boolean value );
  boolean getNull_Reported();
  void setNull_Reported();

  String getNote();
  void setNote( String value );
  boolean getNull_Note();
  void setNull_Note();

  String getText1();
  void setText1( String value );
  boolean getNull_Text1();
  void setNull_Text1();

  String getText2();
  void setText2( String value );
  boolean getNull_Text2();
  void setNull_Text2();
}
