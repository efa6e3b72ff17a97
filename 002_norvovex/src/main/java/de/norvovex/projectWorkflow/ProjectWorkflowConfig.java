/*
 * Declares the stored settings of a project workflow as one entity: state collections,
 * transitions, notification targets, absence-application switches, display flags, day limits and
 * three probabilities. Each setting has a DEFAULT_ constant plus a getter, setter, getNull_ query
 * and argument-less setNull_ method. Collection settings are raw types defaulting to null. String
 * settings default to null, empty or non-empty text, and the int settings default to 0, 365 or
 * 180.
 */
package de.norvovex.projectWorkflow;

import com.cyteto.v20.entity.Entity;

import java.util.Collection;

public interface ProjectWorkflowConfig extends Entity {

  
  /**
   * Interface fields are implicitly public static final, and the primitive and String ones are
   * compile-time constants, so code reading them gets the value copied in at compile time and must
   * be recompiled if a default here changes.
   */
  String DEFAULT_Name =
    "Default";

  /**
   * The four state collections default to null, not to an empty collection, so a caller using
   * these defaults must check for null before iterating or calling contains.
   */
  Collection DEFAULT_PassiveStates =
    null;

  Collection DEFAULT_DesignStates =
    null;

  Collection DEFAULT_ActiveStates =
    null;

  Collection DEFAULT_ClosedStates =
    null;

  /**
   * These notification defaults are held as plain String text rather than a typed value, so the
   * compiler cannot catch a misspelled setting.
   */
  String DEFAULT_InformWhenReleasedToPlanning =
    "ProjectManagers";

  String DEFAULT_InformOnResourceClearance =
    "UnitManagers";

  boolean DEFAULT_StartWorkflowOnResourceClearance =
    false;

  Collection DEFAULT_RelevantAbsences =
    null;

  boolean DEFAULT_ShowButtonAbsentTimesSheet =
    false;

  /**
   * Transitions and TransitionWorkflows are raw Collections defaulting to null, so their element
   * type is unchecked and a cast is needed on read.
   */
  Collection DEFAULT_Transitions =
    null;

  Collection DEFAULT_TransitionWorkflows =
    null;

  boolean DEFAULT_AbsenceApplicationInPast =
    false;

  boolean DEFAULT_AbsenceApplicationInPastWarning =
    false;

  boolean DEFAULT_AbsenceApplicationAgain =
    false;

  boolean DEFAULT_ApplicationExtraField1 =
    false;

  boolean DEFAULT_ApplicationExtraField2 =
    false;

  boolean DEFAULT_ApplicationExtraField3 =
    false;

  /**
   * NotifyInSubprojects and ShowRemainingHolidayBallotView are the only boolean settings that
   * default to true; every other boolean default here is false.
   */
  boolean DEFAULT_NotifyInSubprojects =
    true;

  /**
   * SendAbsentSheetToGroup and SelectToDeleteAbsences keep digit-like defaults as String, so they
   * compare as text with equals, not as numbers; for example "01" does not equal "1".
   */
  String DEFAULT_SendAbsentSheetToGroup =
    "1";

  boolean DEFAULT_ShowAbsentSheetInBallotView =
    false;

  boolean DEFAULT_ShowRemainingHolidayBallotView =
    true;

  String DEFAULT_CommentRequiredAbsenceType =
    null;

  boolean DEFAULT_ShowTopProject =
    false;

  /**
   * MandatoryLeaveDays is a primitive int, so its getter cannot return null, and the
   * getNull_/setNull_ pair sits beside it because the int itself cannot express absence.
   */
  int DEFAULT_MandatoryLeaveDays =
    0;

  String DEFAULT_MailTypeOnAssignmentProjectManager =
    null;

  String DEFAULT_AbsenceApplicationRav =
    "AbsenceApplicationView.rav";

  /**
   * AbsenceComment defaults to the empty string, while CommentRequiredAbsenceType and CommentField
   * default to null, so callers handling these defaults must treat empty and null as different
   * cases.
   */
  String DEFAULT_AbsenceComment =
    "";

  boolean DEFAULT_ShowBookings =
    false;

  boolean DEFAULT_HideChartParameterDialog =
    false;

  String DEFAULT_CommentField =
    null;

  String DEFAULT_SelectToDeleteAbsences =
    "0";

  /**
   * The two day limits are the only non-zero int defaults, 365 and 180. The other four int
   * settings, MandatoryLeaveDays and the three probabilities, default to 0.
   */
  int DEFAULT_AbsenceApplicationMaxDays =
    365;

  int DEFAULT_TrackEmployeePresencesMaxDays =
    180;

  boolean DEFAULT_AllowBackToPassive =
    false;

  /**
   * The three probabilities are plain ints with no range enforced by this interface, so any bound
   * on them must come from implementations or callers.
   */
  int DEFAULT_Probability_Advance =
    0;

  int DEFAULT_Probability_Active =
    0;

  int DEFAULT_Probability_Lost =
    0;

  boolean DEFAULT_VacationEntitlementOnlyCurrentYear =
    false;


  /**
   * Every setting below follows the same four-method pattern. Adding a setting means adding its
   * DEFAULT_ constant and all four methods, and each implementing class must then supply them or
   * fail to compile.
   */
  public String getName();
  public void setName( String value );
  public boolean getNull_Name();
  public void setNull_Name();

  public Collection getPassiveStates();
  public void setPassiveStates( Collection value );
  public boolean getNull_PassiveStates();
  public void setNull_PassiveStates();

  public Collection getDesignStates();
  public void setDesignStates( Collection value );
  public boolean getNull_DesignStates();
  public void setNull_DesignStates();

  public Collection getActiveStates();
  public void setActiveStates( Collection value );
  public boolean getNull_ActiveStates();
  public void setNull_ActiveStates();

  public Collection getClosedStates();
  public void setClosedStates( Collection value );
  public boolean getNull_ClosedStates();
  public void setNull_ClosedStates();

  public String getInformWhenReleasedToPlanning();
  public void setInformWhenReleasedToPlanning( String value );
  public boolean getNull_InformWhenReleasedToPlanning();
  public void setNull_InformWhenReleasedToPlanning();

  public String getInformOnResourceClearance();
  public void setInformOnResourceClearance( String value );
  public boolean getNull_InformOnResourceClearance();
  public void setNull_InformOnResourceClearance();

  public boolean getStartWorkflowOnResourceClearance();
  public void setStartWorkflowOnResourceClearance( boolean value );
  public boolean getNull_StartWorkflowOnResourceClearance();
  public void setNull_StartWorkflowOnResourceClearance();

  public Collection getRelevantAbsences();
  public void setRelevantAbsences( Collection value );
  public boolean getNull_RelevantAbsences();
  public void setNull_RelevantAbsences();

  public boolean getShowButtonAbsentTimesSheet();
  public void setShowButtonAbsentTimesSheet( boolean value );
  public boolean getNull_ShowButtonAbsentTimesSheet();
  public void setNull_ShowButtonAbsentTimesSheet();

  public Collection getTransitions();
  public void setTransitions( Collection value );
  public boolean getNull_Transitions();
  public void setNull_Transitions();

  public Collection getTransitionWorkflows();
  public void setTransitionWorkflows( Collection value );
  public boolean getNull_TransitionWorkflows();
  public void setNull_TransitionWorkflows();

  public boolean getAbsenceApplicationInPast();
  public void setAbsenceApplicationInPast( boolean value );
  public boolean getNull_AbsenceApplicationInPast();
  public void setNull_AbsenceApplicationInPast();

  public boolean getAbsenceApplicationInPastWarning();
  public void setAbsenceApplicationInPastWarning( boolean value );
  public boolean getNull_AbsenceApplicationInPastWarning();
  public void setNull_AbsenceApplicationInPastWarning();

  public boolean getAbsenceApplicationAgain();
  public void setAbsenceApplicationAgain( boolean value );
  public boolean getNull_AbsenceApplicationAgain();
  public void setNull_AbsenceApplicationAgain();

  public boolean getApplicationExtraField1();
  public void setApplicationExtraField1( boolean value );
  public boolean getNull_ApplicationExtraField1();
  public void setNull_ApplicationExtraField1();

  public boolean getApplicationExtraField2();
  public void setApplicationExtraField2( boolean value );
  public boolean getNull_ApplicationExtraField2();
  public void setNull_ApplicationExtraField2();

  public boolean getApplicationExtraField3();
  public void setApplicationExtraField3( boolean value );
  public boolean getNull_ApplicationExtraField3();
  public void setNull_ApplicationExtraField3();

  public boolean getNotifyInSubprojects();
  public void setNotifyInSubprojects( boolean value );
  public boolean getNull_NotifyInSubprojects();
  public void setNull_NotifyInSubprojects();

  public String getSendAbsentSheetToGroup();
  public void setSendAbsentSheetToGroup( String value );
  public boolean getNull_SendAbsentSheetToGroup();
  public void setNull_SendAbsentSheetToGroup();

  public boolean getShowAbsentSheetInBallotView();
  public void setShowAbsentSheetInBallotView( boolean value );
  public boolean getNull_ShowAbsentSheetInBallotView();
  public void setNull_ShowAbsentSheetInBallotView();

  public boolean getShowRemainingHolidayBallotView();
  public void setShowRemainingHolidayBallotView( boolean value );
  public boolean getNull_ShowRemainingHolidayBallotView();
  public void setNull_ShowRemainingHolidayBallotView();

  public String getCommentRequiredAbsenceType();
  public void setCommentRequiredAbsenceType( String value );
  public boolean getNull_CommentRequiredAbsenceType();
  public void setNull_CommentRequiredAbsenceType();

  public boolean getShowTopProject();
  public void setShowTopProject( boolean value );
  public boolean getNull_ShowTopProject();
  public void setNull_ShowTopProject();

  public int getMandatoryLeaveDays();
  public void setMandatoryLeaveDays( int value );
  public boolean getNull_MandatoryLeaveDays();
  public void setNull_MandatoryLeaveDays();

  public String getMailTypeOnAssignmentProjectManager();
  public void setMailTypeOnAssignmentProjectManager( String value );
  public boolean getNull_MailTypeOnAssignmentProjectManager();
  public void setNull_MailTypeOnAssignmentProjectManager();

  public String getAbsenceApplicationRav();
  public void setAbsenceApplicationRav( String value );
  public boolean getNull_AbsenceApplicationRav();
  public void setNull_AbsenceApplicationRav();

  public String getAbsenceComment();
  public void setAbsenceComment( String value );
  public boolean getNull_AbsenceComment();
  public void setNull_AbsenceComment();

  public boolean getShowBookings();
  public void setShowBookings( boolean value );
  public boolean getNull_ShowBookings();
  public void setNull_ShowBookings();

  public boolean getHideChartParameterDialog();
  public void setHideChartParameterDialog( boolean value );
  public boolean getNull_HideChartParameterDialog();
  public void setNull_HideChartParameterDialog();

  public String getCommentField();
  public void setCommentField( String value );
  public boolean getNull_CommentField();
  public void setNull_CommentField();

  public String getSelectToDeleteAbsences();
  public void setSelectToDeleteAbsences( String value );
  public boolean getNull_SelectToDeleteAbsences();
  public void setNull_SelectToDeleteAbsences();

  /**
   * Getters of primitive int and boolean settings always return a value, unlike the String and
   * Collection getters, which can return null.
   */
  public int getAbsenceApplicationMaxDays();
  public void setAbsenceApplicationMaxDays( int value );
  public boolean getNull_AbsenceApplicationMaxDays();
  public void setNull_AbsenceApplicationMaxDays();

  public int getTrackEmployeePresencesMaxDays();
  public void setTrackEmployeePresencesMaxDays( int value );
  public boolean getNull_TrackEmployeePresencesMaxDays();
  public void setNull_TrackEmployeePresencesMaxDays();

  public boolean getAllowBackToPassive();
  public void setAllowBackToPassive( boolean value );
  public boolean getNull_AllowBackToPassive();
  public void setNull_AllowBackToPassive();

  public int getProbability_Advance();
  public void setProbability_Advance( int value );
  public boolean getNull_Probability_Advance();
  public void setNull_Probability_Advance();

  public int getProbability_Active();
  public void setProbability_Active( int value );
  public boolean getNull_Probability_Active();
  public void setNull_Probability_Active();

  public int getProbability_Lost();
  public void setProbability_Lost( int value );
  public boolean getNull_Probability_Lost();
  public void setNull_Probability_Lost();

  public boolean getVacationEntitlementOnlyCurrentYear();
  public void setVacationEntitlementOnlyCurrentYear( boolean value );
  public boolean getNull_VacationEntitlementOnlyCurrentYear();
  public void setNull_VacationEntitlementOnlyCurrentYear();

}
