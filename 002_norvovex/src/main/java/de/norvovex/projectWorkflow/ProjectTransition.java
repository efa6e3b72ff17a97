/*
 * Declares the stored shape of a workflow transition entity: each property has a DEFAULT_
 * constant, a getter, a setter, a getNull_ query and an argument-less setNull_ method, all
 * implemented elsewhere. The source and target state collections, rights conditions and
 * notifications are raw Collection types, so the compiler does not check their element types. Only
 * getTransitionCondition declares a checked exception, so callers reading it must handle
 * DataNotFoundException.
 */
package de.norvovex.projectWorkflow;

import com.cyteto.v20.condition.ConditionConfig;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.entity.Entity;

import java.util.Collection;

public interface ProjectTransition extends Entity {

  
  /**
   * Interface fields are implicitly public static final, so every DEFAULT_ value here is a shared
   * constant that cannot be reassigned.
   */
  String DEFAULT_Name =
    "Default";

  /**
   * Every collection default is null rather than an empty collection, so code that falls back to
   * these defaults needs a null check before iterating.
   */
  Collection DEFAULT_SourceMetaStates =
    null;

  Collection DEFAULT_SourceStates =
    null;

  Collection DEFAULT_TargetMetaStates =
    null;

  Collection DEFAULT_TargetStates =
    null;

  Collection DEFAULT_TransitionRightsConditions =
    null;

  ConditionConfig DEFAULT_TransitionCondition =
    null;

  /**
   * A transition is not allowed by default, while LogTransition and PostCheck default to true.
   */
  boolean DEFAULT_TransitionAllowed =
    false;

  boolean DEFAULT_LogTransition =
    true;

  String DEFAULT_DenyReason =
    null;

  Collection DEFAULT_Notifications =
    null;

  boolean DEFAULT_PostCheck =
    true;


  public String getName();
  public void setName( String value );
  /**
   * A primitive boolean or String setter alone cannot express an unset state for booleans, so each
   * property also gets the getNull_ query and the argument-less setNull_ method.
   */
  public boolean getNull_Name();
  public void setNull_Name();

  public Collection getSourceMetaStates();
  public void setSourceMetaStates( Collection value );
  public boolean getNull_SourceMetaStates();
  public void setNull_SourceMetaStates();

  public Collection getSourceStates();
  public void setSourceStates( Collection value );
  public boolean getNull_SourceStates();
  public void setNull_SourceStates();

  public Collection getTargetMetaStates();
  public void setTargetMetaStates( Collection value );
  public boolean getNull_TargetMetaStates();
  public void setNull_TargetMetaStates();

  public Collection getTargetStates();
  public void setTargetStates( Collection value );
  public boolean getNull_TargetStates();
  public void setNull_TargetStates();

  public Collection getTransitionRightsConditions();
  public void setTransitionRightsConditions( Collection value );
  public boolean getNull_TransitionRightsConditions();
  public void setNull_TransitionRightsConditions();

  /**
   * This is the only getter that declares DataNotFoundException; the matching setter declares
   * none, so reading can fail where writing cannot.
   */
  public ConditionConfig getTransitionCondition()
    throws DataNotFoundException;

  public void setTransitionCondition( ConditionConfig value );
  public boolean getNull_TransitionCondition();
  public void setNull_TransitionCondition();

  public boolean getTransitionAllowed();
  public void setTransitionAllowed( boolean value );
  public boolean getNull_TransitionAllowed();
  public void setNull_TransitionAllowed();

  public boolean getLogTransition();
  public void setLogTransition( boolean value );
  public boolean getNull_LogTransition();
  public void setNull_LogTransition();

  public String getDenyReason();
  public void setDenyReason( String value );
  public boolean getNull_DenyReason();
  public void setNull_DenyReason();

  public Collection getNotifications();
  public void setNotifications( Collection value );
  public boolean getNull_Notifications();
  public void setNull_Notifications();

  public boolean getPostCheck();
  public void setPostCheck( boolean value );
  public boolean getNull_PostCheck();
  public void setNull_PostCheck();

}
