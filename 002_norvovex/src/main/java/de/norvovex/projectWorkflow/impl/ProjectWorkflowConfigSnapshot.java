/*
 * Holds a detached, in-memory copy of a project workflow configuration, with each of its 39
 * settings in its own SnapshotValue field; a null field means the setting is unset. Every setting
 * uses the same four methods: the setter wraps the value in a new SnapshotValue, getNull_ reports
 * whether the field is null or the wrapper reports isNull, setNull_ sets the field back to null,
 * and the getter returns either the wrapped value or a fixed fallback. The copy constructor fills
 * every field from any ProjectWorkflowConfig, and has(String) lets callers ask by field name which
 * settings are present. The persistence, view and access-control methods of the entity contract
 * are stubs, so the snapshot only holds values and never stores, reloads or removes anything
 * itself.
 */
package de.norvovex.projectWorkflow.impl;

import com.cyteto.v20.access.model.IndividualAccessRights;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.datastore.UpdateHints;
import com.cyteto.v20.document.DocumentValidity;
import com.cyteto.v20.entity.Entity;
import com.cyteto.v20.entity.EntityRealm;
import com.cyteto.v20.entity.EntityType;
import com.cyteto.v20.entity.base.AbstractSnapshotEntity;
import com.cyteto.v20.entity.base.SnapshotValue;
import com.cyteto.v20.gui.View;

import de.norvovex.projectWorkflow.ProjectWorkflowConfig;

import java.util.Collection;

/**
 * Reading a setting never needs a prior write, because each getter substitutes its fallback while
 * the field is unset; a freshly built instance therefore answers every getter with defaults. The
 * setters validate nothing, and the id is simply the name (see getId and setId).
 */
public class ProjectWorkflowConfigSnapshot
         extends
            AbstractSnapshotEntity
         implements
            ProjectWorkflowConfig {

   /**
    * All fields start null, which has() and the getNull_ methods both treat as unset. A field
    * becomes non-null only through its own typed setter or the copy constructor, and returns to
    * null only through its setNull_ method. Each field is written only by its own typed setter, so
    * the accessor its getter calls (stringValue, collectionValue, booleanValue or intValue)
    * matches the kind of value that was stored.
    */
   private SnapshotValue name;
   private SnapshotValue passiveStates;
   private SnapshotValue designStates;
   private SnapshotValue activeStates;
   private SnapshotValue closedStates;
   private SnapshotValue informWhenReleasedToPlanning;
   private SnapshotValue informOnResourceClearance;
   private SnapshotValue startWorkflowOnResourceClearance;
   private SnapshotValue relevantAbsences;
   private SnapshotValue showButtonAbsentTimesSheet;
   private SnapshotValue transitions;
   private SnapshotValue transitionWorkflows;
   private SnapshotValue absenceApplicationInPast;
   private SnapshotValue absenceApplicationInPastWarning;
   private SnapshotValue absenceApplicationAgain;
   private SnapshotValue applicationExtraField1;
   private SnapshotValue applicationExtraField2;
   private SnapshotValue applicationExtraField3;
   private SnapshotValue notifyInSubprojects;
   private SnapshotValue sendAbsentSheetToGroup;
   private SnapshotValue showAbsentSheetInBallotView;
   private SnapshotValue showRemainingHolidayBallotView;
   private SnapshotValue commentRequiredAbsenceType;
   private SnapshotValue showTopProject;
   private SnapshotValue mandatoryLeaveDays;
   private SnapshotValue mailTypeOnAssignmentProjectManager;
   private SnapshotValue absenceApplicationRav;
   private SnapshotValue absenceComment;
   private SnapshotValue showBookings;
   private SnapshotValue hideChartParameterDialog;
   private SnapshotValue commentField;
   private SnapshotValue selectToDeleteAbsences;
   private SnapshotValue absenceApplicationMaxDays;
   private SnapshotValue trackEmployeePresencesMaxDays;
   private SnapshotValue allowBackToPassive;
   /**
    * The three probability fields keep their underscores exactly as written, and has() matches
    * them by these exact strings.
    */
   private SnapshotValue probability_Advance;
   private SnapshotValue probability_Active;
   private SnapshotValue probability_Lost;
   private SnapshotValue vacationEntitlementOnlyCurrentYear;


   /**
    * Leaves every field null, so each getter returns its fallback, has() returns false for every
    * name, and getId() returns "Default" until setName or setId is called.
    */
   public ProjectWorkflowConfigSnapshot() {
   }

   /**
    * Copies each setting by calling the getter on original and the matching setter here, so all 39
    * fields end up holding a SnapshotValue and has() returns true for every known name afterwards.
    * Only values are copied, not unset state: if a getter on original returns a fallback, that
    * fallback is stored here as an explicit value and the copy cannot tell it apart from a real
    * setting. A null original throws NullPointerException on the first call, before any field is
    * assigned.
    */
   public ProjectWorkflowConfigSnapshot( ProjectWorkflowConfig original ) {
      setName( original.getName() );
      setPassiveStates( original.getPassiveStates() );
      setDesignStates( original.getDesignStates() );
      setActiveStates( original.getActiveStates() );
      setClosedStates( original.getClosedStates() );
      setInformWhenReleasedToPlanning(
              original.getInformWhenReleasedToPlanning() );
      setInformOnResourceClearance(
              original.getInformOnResourceClearance() );
      setStartWorkflowOnResourceClearance(
              original.getStartWorkflowOnResourceClearance() );
      setRelevantAbsences( original.getRelevantAbsences() );
      setShowButtonAbsentTimesSheet(
              original.getShowButtonAbsentTimesSheet() );
      setTransitions( original.getTransitions() );
      setTransitionWorkflows( original.getTransitionWorkflows() );
      setAbsenceApplicationInPast(
              original.getAbsenceApplicationInPast() );
      setAbsenceApplicationInPastWarning(
              original.getAbsenceApplicationInPastWarning() );
      setAbsenceApplicationAgain(
              original.getAbsenceApplicationAgain() );
      setApplicationExtraField1(
              original.getApplicationExtraField1() );
      setApplicationExtraField2(
              original.getApplicationExtraField2() );
      setApplicationExtraField3(
              original.getApplicationExtraField3() );
      setNotifyInSubprojects( original.getNotifyInSubprojects() );
      setSendAbsentSheetToGroup( original.getSendAbsentSheetToGroup() );
      setShowAbsentSheetInBallotView(
              original.getShowAbsentSheetInBallotView() );
      setShowRemainingHolidayBallotView(
              original.getShowRemainingHolidayBallotView() );
      setCommentRequiredAbsenceType(
              original.getCommentRequiredAbsenceType() );
      setShowTopProject( original.getShowTopProject() );
      setMandatoryLeaveDays( original.getMandatoryLeaveDays() );
      setMailTypeOnAssignmentProjectManager(
              original.getMailTypeOnAssignmentProjectManager() );
      setAbsenceApplicationRav( original.getAbsenceApplicationRav() );
      setAbsenceComment( original.getAbsenceComment() );
      setShowBookings( original.getShowBookings() );
      setHideChartParameterDialog(
              original.getHideChartParameterDialog() );
      setCommentField( original.getCommentField() );
      setSelectToDeleteAbsences( original.getSelectToDeleteAbsences() );
      setAbsenceApplicationMaxDays(
              original.getAbsenceApplicationMaxDays() );
      setTrackEmployeePresencesMaxDays(
              original.getTrackEmployeePresencesMaxDays() );
      setAllowBackToPassive( original.getAllowBackToPassive() );
      setProbability_Advance( original.getProbability_Advance() );
      setProbability_Active( original.getProbability_Active() );
      setProbability_Lost( original.getProbability_Lost() );
      setVacationEntitlementOnlyCurrentYear(
              original.getVacationEntitlementOnlyCurrentYear() );
   }

   @Override
   public String getName() {
      // Worked example: a new instance returns "Default"; after setName("Sales") it returns
      // "Sales"; after setNull_Name() it returns "Default" again. getId depends on this fallback,
      // so the id is never null while the name is unset.
      if ( getNull_Name() ) {
         return "Default";
      }
      return name.stringValue();
   }

   @Override
   public void setName( String value ) {
      // Always replaces the wrapper instead of updating it. Even setName(null) leaves a non-null
      // field behind, so has("name") becomes true.
      name = new SnapshotValue( value );
   }

   @Override
   public boolean getNull_Name() {
      // Two cases count as unset: the field is null, because it was never assigned or was cleared
      // by setNull_Name, or it holds a wrapper whose isNull() is true. has("name") checks only the
      // first case, so the two methods can disagree.
      return name == null || name.isNull();
   }

   @Override
   public void setNull_Name() {
      // Sets the field to null instead of storing a wrapper around null, which is what makes
      // has("name") return false again.
      name = null;
   }

   @Override
   public Collection getPassiveStates() {
      if ( getNull_PassiveStates() ) {
         // Returns the DEFAULT_PassiveStates constant itself, the same object on every call while
         // the setting is unset, not a fresh collection. The other collection getters below behave
         // the same way with their own DEFAULT_ constants.
         return DEFAULT_PassiveStates;
      }
      return passiveStates.collectionValue();
   }

   @Override
   public void setPassiveStates( Collection value ) {
      // The collection is passed to SnapshotValue as given, and the raw Collection type means
      // element types are not checked here.
      passiveStates = new SnapshotValue( value );
   }

   @Override
   public boolean getNull_PassiveStates() {
      return passiveStates == null || passiveStates.isNull();
   }

   @Override
   public void setNull_PassiveStates() {
      passiveStates = null;
   }

   @Override
   public Collection getDesignStates() {
      if ( getNull_DesignStates() ) {
         return DEFAULT_DesignStates;
      }
      // Reached only when the field holds a wrapper that is not null, so collectionValue is never
      // called on a missing field.
      return designStates.collectionValue();
   }

   @Override
   public void setDesignStates( Collection value ) {
      designStates = new SnapshotValue( value );
   }

   @Override
   public boolean getNull_DesignStates() {
      return designStates == null || designStates.isNull();
   }

   @Override
   public void setNull_DesignStates() {
      designStates = null;
   }

   @Override
   public Collection getActiveStates() {
      if ( getNull_ActiveStates() ) {
         return DEFAULT_ActiveStates;
      }
      return activeStates.collectionValue();
   }

   @Override
   public void setActiveStates( Collection value ) {
      activeStates = new SnapshotValue( value );
   }

   @Override
   public boolean getNull_ActiveStates() {
      return activeStates == null || activeStates.isNull();
   }

   @Override
   public void setNull_ActiveStates() {
      activeStates = null;
   }

   @Override
   public Collection getClosedStates() {
      // As with the other state lists, a setting that was explicitly set to an empty collection is
      // not unset and is returned as it is, not replaced by DEFAULT_ClosedStates.
      if ( getNull_ClosedStates() ) {
         return DEFAULT_ClosedStates;
      }
      return closedStates.collectionValue();
   }

   @Override
   public void setClosedStates( Collection value ) {
      closedStates = new SnapshotValue( value );
   }

   @Override
   public boolean getNull_ClosedStates() {
      return closedStates == null || closedStates.isNull();
   }

   @Override
   public void setNull_ClosedStates() {
      closedStates = null;
   }

   @Override
   public String getInformWhenReleasedToPlanning() {
      if ( getNull_InformWhenReleasedToPlanning() ) {
         // Unlike the collection settings, the fallback here is the literal "ProjectManagers"
         // written inline, not a DEFAULT_ constant.
         return "ProjectManagers";
      }
      return informWhenReleasedToPlanning.stringValue();
   }

   @Override
   public void setInformWhenReleasedToPlanning( String value ) {
      informWhenReleasedToPlanning = new SnapshotValue( value );
   }

   @Override
   public boolean getNull_InformWhenReleasedToPlanning() {
      return informWhenReleasedToPlanning == null
              || informWhenReleasedToPlanning.isNull();
   }

   @Override
   public void setNull_InformWhenReleasedToPlanning() {
      informWhenReleasedToPlanning = null;
   }

   @Override
   public String getInformOnResourceClearance() {
      if ( getNull_InformOnResourceClearance() ) {
         // The fallback is the literal "UnitManagers", so an unset value and one explicitly set to
         // "UnitManagers" read the same; only getNull_InformOnResourceClearance tells them apart.
         return "UnitManagers";
      }
      return informOnResourceClearance.stringValue();
   }

   @Override
   public void setInformOnResourceClearance( String value ) {
      informOnResourceClearance = new SnapshotValue( value );
   }

   @Override
   public boolean getNull_InformOnResourceClearance() {
      return informOnResourceClearance == null
              || informOnResourceClearance.isNull();
   }

   @Override
   public void setNull_InformOnResourceClearance() {
      informOnResourceClearance = null;
   }

   @Override
   public boolean getStartWorkflowOnResourceClearance() {
      if ( getNull_StartWorkflowOnResourceClearance() ) {
         // Most boolean settings in this class fall back to false, as this one does. The only
         // exceptions are notifyInSubprojects and showRemainingHolidayBallotView, which fall back
         // to true.
         return false;
      }
      return startWorkflowOnResourceClearance.booleanValue();
   }

   @Override
   public void setStartWorkflowOnResourceClearance( boolean value ) {
      // Takes a primitive boolean, so the value passed in can never be null; clearing the setting
      // is possible only through setNull_StartWorkflowOnResourceClearance.
      startWorkflowOnResourceClearance = new SnapshotValue(
              value );
   }

   @Override
   public boolean getNull_StartWorkflowOnResourceClearance() {
      return startWorkflowOnResourceClearance == null
              || startWorkflowOnResourceClearance.isNull();
   }

   @Override
   public void setNull_StartWorkflowOnResourceClearance() {
      startWorkflowOnResourceClearance = null;
   }

   @Override
   public Collection getRelevantAbsences() {
      if ( getNull_RelevantAbsences() ) {
         // The same DEFAULT_RelevantAbsences object is returned to every caller while this setting
         // is unset.
         return DEFAULT_RelevantAbsences;
      }
      return relevantAbsences.collectionValue();
   }

   @Override
   public void setRelevantAbsences( Collection value ) {
      relevantAbsences = new SnapshotValue( value );
   }

   @Override
   public boolean getNull_RelevantAbsences() {
      return relevantAbsences == null || relevantAbsences.isNull();
   }

   @Override
   public void setNull_RelevantAbsences() {
      relevantAbsences = null;
   }

   @Override
   public boolean getShowButtonAbsentTimesSheet() {
      if ( getNull_ShowButtonAbsentTimesSheet() ) {
         return false;
      }
      return showButtonAbsentTimesSheet.booleanValue();
   }

   @Override
   public void setShowButtonAbsentTimesSheet(
           boolean value ) {
      // Any call, even with false, marks the setting as present for
      // has("showButtonAbsentTimesSheet"), although the getter returns false either way.
      showButtonAbsentTimesSheet = new SnapshotValue(
              value );
   }

   @Override
   public boolean getNull_ShowButtonAbsentTimesSheet() {
      return showButtonAbsentTimesSheet == null
              || showButtonAbsentTimesSheet.isNull();
   }

   @Override
   public void setNull_ShowButtonAbsentTimesSheet() {
      showButtonAbsentTimesSheet = null;
   }

   @Override
   public Collection getTransitions() {
      if ( getNull_Transitions() ) {
         // Uses the DEFAULT_Transitions constant while unset; setTransitions and
         // setTransitionWorkflows are independent, so setting one leaves the other on its own
         // fallback.
         return DEFAULT_Transitions;
      }
      return transitions.collectionValue();
   }

   @Override
   public void setTransitions( Collection value ) {
      transitions = new SnapshotValue( value );
   }

   @Override
   public boolean getNull_Transitions() {
      return transitions == null || transitions.isNull();
   }

   @Override
   public void setNull_Transitions() {
      transitions = null;
   }

   @Override
   public Collection getTransitionWorkflows() {
      if ( getNull_TransitionWorkflows() ) {
         return DEFAULT_TransitionWorkflows;
      }
      return transitionWorkflows.collectionValue();
   }

   @Override
   public void setTransitionWorkflows( Collection value ) {
      transitionWorkflows = new SnapshotValue( value );
   }

   @Override
   public boolean getNull_TransitionWorkflows() {
      // Cleared or never-set transition workflows both count as unset here, and both make the
      // getter return DEFAULT_TransitionWorkflows.
      return transitionWorkflows == null
              || transitionWorkflows.isNull();
   }

   @Override
   public void setNull_TransitionWorkflows() {
      transitionWorkflows = null;
   }

   @Override
   public boolean getAbsenceApplicationInPast() {
      if ( getNull_AbsenceApplicationInPast() ) {
         // Unset reads as false, so this flag and the warning flag below are both off on a new
         // instance; each must be enabled with its own setter.
         return false;
      }
      return absenceApplicationInPast.booleanValue();
   }

   @Override
   public void setAbsenceApplicationInPast( boolean value ) {
      absenceApplicationInPast = new SnapshotValue( value );
   }

   @Override
   public boolean getNull_AbsenceApplicationInPast() {
      return absenceApplicationInPast == null
              || absenceApplicationInPast.isNull();
   }

   @Override
   public void setNull_AbsenceApplicationInPast() {
      absenceApplicationInPast = null;
   }

   @Override
   public boolean getAbsenceApplicationInPastWarning() {
      if ( getNull_AbsenceApplicationInPastWarning() ) {
         // Independent of getAbsenceApplicationInPast: this flag can be true while that one is
         // false, because neither getter consults the other.
         return false;
      }
      return absenceApplicationInPastWarning.booleanValue();
   }

   @Override
   public void setAbsenceApplicationInPastWarning( boolean value ) {
      absenceApplicationInPastWarning = new SnapshotValue( value );
   }

   @Override
   public boolean getNull_AbsenceApplicationInPastWarning() {
      return absenceApplicationInPastWarning == null
              || absenceApplicationInPastWarning.isNull();
   }

   @Override
   public void setNull_AbsenceApplicationInPastWarning() {
      absenceApplicationInPastWarning = null;
   }

   @Override
   public boolean getAbsenceApplicationAgain() {
      if ( getNull_AbsenceApplicationAgain() ) {
         // Falls back to false like the other absence flags; only an explicit
         // setAbsenceApplicationAgain(true) makes it return true.
         return false;
      }
      return absenceApplicationAgain.booleanValue();
   }

   @Override
   public void setAbsenceApplicationAgain( boolean value ) {
      absenceApplicationAgain = new SnapshotValue( value );
   }

   @Override
   public boolean getNull_AbsenceApplicationAgain() {
      return absenceApplicationAgain == null
              || absenceApplicationAgain.isNull();
   }

   @Override
   public void setNull_AbsenceApplicationAgain() {
      absenceApplicationAgain = null;
   }

   @Override
   public boolean getApplicationExtraField1() {
      // The three numbered extra-field flags are separate settings with identical logic, and each
      // falls back to false on its own.
      if ( getNull_ApplicationExtraField1() ) {
         return false;
      }
      return applicationExtraField1.booleanValue();
   }

   @Override
   public void setApplicationExtraField1( boolean value ) {
      applicationExtraField1 = new SnapshotValue( value );
   }

   @Override
   public boolean getNull_ApplicationExtraField1() {
      return applicationExtraField1 == null
              || applicationExtraField1.isNull();
   }

   @Override
   public void setNull_ApplicationExtraField1() {
      applicationExtraField1 = null;
   }

   @Override
   public boolean getApplicationExtraField2() {
      if ( getNull_ApplicationExtraField2() ) {
         // Same pattern as extra field 1; setting field 1 or field 3 has no effect on what this
         // getter returns.
         return false;
      }
      return applicationExtraField2.booleanValue();
   }

   @Override
   public void setApplicationExtraField2( boolean value ) {
      applicationExtraField2 = new SnapshotValue( value );
   }

   @Override
   public boolean getNull_ApplicationExtraField2() {
      return applicationExtraField2 == null
              || applicationExtraField2.isNull();
   }

   @Override
   public void setNull_ApplicationExtraField2() {
      applicationExtraField2 = null;
   }

   @Override
   public boolean getApplicationExtraField3() {
      if ( getNull_ApplicationExtraField3() ) {
         return false;
      }
      return applicationExtraField3.booleanValue();
   }

   @Override
   public void setApplicationExtraField3( boolean value ) {
      applicationExtraField3 = new SnapshotValue( value );
   }

   @Override
   public boolean getNull_ApplicationExtraField3() {
      return applicationExtraField3 == null
              || applicationExtraField3.isNull();
   }

   @Override
   public void setNull_ApplicationExtraField3() {
      applicationExtraField3 = null;
   }

   @Override
   public boolean getNotifyInSubprojects() {
      if ( getNull_NotifyInSubprojects() ) {
         // One of only two boolean settings whose fallback is true: an unset value reads as
         // enabled, so setNull_NotifyInSubprojects switches the reported value to true, not false.
         return true;
      }
      return notifyInSubprojects.booleanValue();
   }

   @Override
   public void setNotifyInSubprojects( boolean value ) {
      notifyInSubprojects = new SnapshotValue( value );
   }

   @Override
   public boolean getNull_NotifyInSubprojects() {
      return notifyInSubprojects == null
              || notifyInSubprojects.isNull();
   }

   @Override
   public void setNull_NotifyInSubprojects() {
      notifyInSubprojects = null;
   }

   @Override
   public String getSendAbsentSheetToGroup() {
      if ( getNull_SendAbsentSheetToGroup() ) {
         // While unset this returns the string "1", not a number; getSelectToDeleteAbsences
         // follows the same style with "0".
         return "1";
      }
      return sendAbsentSheetToGroup.stringValue();
   }

   @Override
   public void setSendAbsentSheetToGroup( String value ) {
      sendAbsentSheetToGroup = new SnapshotValue( value );
   }

   @Override
   public boolean getNull_SendAbsentSheetToGroup() {
      return sendAbsentSheetToGroup == null
              || sendAbsentSheetToGroup.isNull();
   }

   @Override
   public void setNull_SendAbsentSheetToGroup() {
      sendAbsentSheetToGroup = null;
   }

   @Override
   public boolean getShowAbsentSheetInBallotView() {
      if ( getNull_ShowAbsentSheetInBallotView() ) {
         // Falls back to false, unlike getShowRemainingHolidayBallotView below, even though both
         // relate to the ballot view.
         return false;
      }
      return showAbsentSheetInBallotView.booleanValue();
   }

   @Override
   public void setShowAbsentSheetInBallotView(
           boolean value ) {
      showAbsentSheetInBallotView = new SnapshotValue(
              value );
   }

   @Override
   public boolean getNull_ShowAbsentSheetInBallotView() {
      return showAbsentSheetInBallotView == null
              || showAbsentSheetInBallotView.isNull();
   }

   @Override
   public void setNull_ShowAbsentSheetInBallotView() {
      showAbsentSheetInBallotView = null;
   }

   @Override
   public boolean getShowRemainingHolidayBallotView() {
      if ( getNull_ShowRemainingHolidayBallotView() ) {
         // The second boolean setting with a true fallback; a caller must store false explicitly
         // to turn it off.
         return true;
      }
      return showRemainingHolidayBallotView.booleanValue();
   }

   @Override
   public void setShowRemainingHolidayBallotView(
           boolean value ) {
      showRemainingHolidayBallotView = new SnapshotValue(
              value );
   }

   @Override
   public boolean getNull_ShowRemainingHolidayBallotView() {
      return showRemainingHolidayBallotView == null
              || showRemainingHolidayBallotView.isNull();
   }

   @Override
   public void setNull_ShowRemainingHolidayBallotView() {
      showRemainingHolidayBallotView = null;
   }

   @Override
   public String getCommentRequiredAbsenceType() {
      if ( getNull_CommentRequiredAbsenceType() ) {
         // Falls back to the DEFAULT_CommentRequiredAbsenceType constant, while the neighbouring
         // string settings use inline literals.
         return DEFAULT_CommentRequiredAbsenceType;
      }
      return commentRequiredAbsenceType.stringValue();
   }

   @Override
   public void setCommentRequiredAbsenceType( String value ) {
      commentRequiredAbsenceType = new SnapshotValue(
              value );
   }

   @Override
   public boolean getNull_CommentRequiredAbsenceType() {
      return commentRequiredAbsenceType == null
              || commentRequiredAbsenceType.isNull();
   }

   @Override
   public void setNull_CommentRequiredAbsenceType() {
      commentRequiredAbsenceType = null;
   }

   @Override
   public boolean getShowTopProject() {
      if ( getNull_ShowTopProject() ) {
         // Unset reads as false, which is the same result as an explicit setShowTopProject(false).
         return false;
      }
      return showTopProject.booleanValue();
   }

   @Override
   public void setShowTopProject( boolean value ) {
      showTopProject = new SnapshotValue( value );
   }

   @Override
   public boolean getNull_ShowTopProject() {
      return showTopProject == null
              || showTopProject.isNull();
   }

   @Override
   public void setNull_ShowTopProject() {
      showTopProject = null;
   }

   @Override
   public int getMandatoryLeaveDays() {
      if ( getNull_MandatoryLeaveDays() ) {
         // Worked example: unset returns 0; after setMandatoryLeaveDays(5) it returns 5; after
         // setNull_MandatoryLeaveDays() it returns 0 again. A stored 0 reads the same as an unset
         // value, so only getNull_MandatoryLeaveDays can tell them apart.
         return 0;
      }
      return mandatoryLeaveDays.intValue();
   }

   @Override
   public void setMandatoryLeaveDays( int value ) {
      mandatoryLeaveDays = new SnapshotValue( value );
   }

   @Override
   public boolean getNull_MandatoryLeaveDays() {
      return mandatoryLeaveDays == null
              || mandatoryLeaveDays.isNull();
   }

   @Override
   public void setNull_MandatoryLeaveDays() {
      mandatoryLeaveDays = null;
   }

   @Override
   public String getMailTypeOnAssignmentProjectManager() {
      if ( getNull_MailTypeOnAssignmentProjectManager() ) {
         // Falls back to DEFAULT_MailTypeOnAssignmentProjectManager; the setter stores any string
         // without checking it against known values.
         return DEFAULT_MailTypeOnAssignmentProjectManager;
      }
      return mailTypeOnAssignmentProjectManager.stringValue();
   }

   @Override
   public void setMailTypeOnAssignmentProjectManager(
           String value ) {
      mailTypeOnAssignmentProjectManager = new SnapshotValue(
              value );
   }

   @Override
   public boolean getNull_MailTypeOnAssignmentProjectManager() {
      return mailTypeOnAssignmentProjectManager == null
              || mailTypeOnAssignmentProjectManager.isNull();
   }

   @Override
   public void setNull_MailTypeOnAssignmentProjectManager() {
      mailTypeOnAssignmentProjectManager = null;
   }

   @Override
   public String getAbsenceApplicationRav() {
      if ( getNull_AbsenceApplicationRav() ) {
         // The fallback is the inline literal "AbsenceApplicationView.rav"; any string passed to
         // setAbsenceApplicationRav replaces it as given.
         return "AbsenceApplicationView.rav";
      }
      return absenceApplicationRav.stringValue();
   }

   @Override
   public void setAbsenceApplicationRav( String value ) {
      absenceApplicationRav = new SnapshotValue( value );
   }

   @Override
   public boolean getNull_AbsenceApplicationRav() {
      return absenceApplicationRav == null
              || absenceApplicationRav.isNull();
   }

   @Override
   public void setNull_AbsenceApplicationRav() {
      absenceApplicationRav = null;
   }

   @Override
   public String getAbsenceComment() {
      if ( getNull_AbsenceComment() ) {
         // Returns an empty string rather than null while unset, so callers reading an unset
         // comment receive a non-null String.
         return "";
      }
      return absenceComment.stringValue();
   }

   @Override
   public void setAbsenceComment( String value ) {
      absenceComment = new SnapshotValue( value );
   }

   @Override
   public boolean getNull_AbsenceComment() {
      return absenceComment == null || absenceComment.isNull();
   }

   @Override
   public void setNull_AbsenceComment() {
      absenceComment = null;
   }

   @Override
   public boolean getShowBookings() {
      if ( getNull_ShowBookings() ) {
         // Falls back to false; like every boolean setter here, setShowBookings takes a primitive,
         // so it cannot store a null value.
         return false;
      }
      return showBookings.booleanValue();
   }

   @Override
   public void setShowBookings( boolean value ) {
      showBookings = new SnapshotValue( value );
   }

   @Override
   public boolean getNull_ShowBookings() {
      return showBookings == null || showBookings.isNull();
   }

   @Override
   public void setNull_ShowBookings() {
      showBookings = null;
   }

   @Override
   public boolean getHideChartParameterDialog() {
      if ( getNull_HideChartParameterDialog() ) {
         // Unset reads as false, so on a new instance the flag behaves as if it had been
         // explicitly turned off.
         return false;
      }
      return hideChartParameterDialog.booleanValue();
   }

   @Override
   public void setHideChartParameterDialog( boolean value ) {
      hideChartParameterDialog = new SnapshotValue( value );
   }

   @Override
   public boolean getNull_HideChartParameterDialog() {
      return hideChartParameterDialog == null
              || hideChartParameterDialog.isNull();
   }

   @Override
   public void setNull_HideChartParameterDialog() {
      hideChartParameterDialog = null;
   }

   @Override
   public String getCommentField() {
      if ( getNull_CommentField() ) {
         // Falls back to the DEFAULT_CommentField constant while the field is null or the wrapper
         // reports isNull.
         return DEFAULT_CommentField;
      }
      return commentField.stringValue();
   }

   @Override
   public void setCommentField( String value ) {
      commentField = new SnapshotValue( value );
   }

   @Override
   public boolean getNull_CommentField() {
      return commentField == null || commentField.isNull();
   }

   @Override
   public void setNull_CommentField() {
      commentField = null;
   }

   @Override
   public String getSelectToDeleteAbsences() {
      if ( getNull_SelectToDeleteAbsences() ) {
         // While unset this returns the string "0", not an int, in contrast to the int-valued day
         // limits below.
         return "0";
      }
      return selectToDeleteAbsences.stringValue();
   }

   @Override
   public void setSelectToDeleteAbsences( String value ) {
      selectToDeleteAbsences = new SnapshotValue( value );
   }

   @Override
   public boolean getNull_SelectToDeleteAbsences() {
      return selectToDeleteAbsences == null
              || selectToDeleteAbsences.isNull();
   }

   @Override
   public void setNull_SelectToDeleteAbsences() {
      selectToDeleteAbsences = null;
   }

   @Override
   public int getAbsenceApplicationMaxDays() {
      if ( getNull_AbsenceApplicationMaxDays() ) {
         // Worked example: unset returns 365; after setAbsenceApplicationMaxDays(30) it returns
         // 30; after setNull_AbsenceApplicationMaxDays() it returns 365 again. The setter does not
         // check the range, so zero or negative values are stored as given.
         return 365;
      }
      return absenceApplicationMaxDays.intValue();
   }

   @Override
   public void setAbsenceApplicationMaxDays( int value ) {
      absenceApplicationMaxDays = new SnapshotValue( value );
   }

   @Override
   public boolean getNull_AbsenceApplicationMaxDays() {
      return absenceApplicationMaxDays == null
              || absenceApplicationMaxDays.isNull();
   }

   @Override
   public void setNull_AbsenceApplicationMaxDays() {
      absenceApplicationMaxDays = null;
   }

   @Override
   public int getTrackEmployeePresencesMaxDays() {
      if ( getNull_TrackEmployeePresencesMaxDays() ) {
         // Unset returns 180, which is independent of the 365 fallback of
         // getAbsenceApplicationMaxDays; setting one limit does not change the other.
         return 180;
      }
      return trackEmployeePresencesMaxDays.intValue();
   }

   @Override
   public void setTrackEmployeePresencesMaxDays( int value ) {
      trackEmployeePresencesMaxDays = new SnapshotValue( value );
   }

   @Override
   public boolean getNull_TrackEmployeePresencesMaxDays() {
      return trackEmployeePresencesMaxDays == null
              || trackEmployeePresencesMaxDays.isNull();
   }

   @Override
   public void setNull_TrackEmployeePresencesMaxDays() {
      trackEmployeePresencesMaxDays = null;
   }

   @Override
   public boolean getAllowBackToPassive() {
      if ( getNull_AllowBackToPassive() ) {
         // Falls back to false, so a snapshot without this setting reports the option as off.
         return false;
      }
      return allowBackToPassive.booleanValue();
   }

   @Override
   public void setAllowBackToPassive( boolean value ) {
      allowBackToPassive = new SnapshotValue( value );
   }

   @Override
   public boolean getNull_AllowBackToPassive() {
      return allowBackToPassive == null
              || allowBackToPassive.isNull();
   }

   @Override
   public void setNull_AllowBackToPassive() {
      allowBackToPassive = null;
   }

   @Override
   public int getProbability_Advance() {
      if ( getNull_Probability_Advance() ) {
         // All three probability settings fall back to 0. The setters do not enforce a range, so a
         // negative int or one above 100 is stored as given.
         return 0;
      }
      return probability_Advance.intValue();
   }

   @Override
   public void setProbability_Advance( int value ) {
      probability_Advance = new SnapshotValue( value );
   }

   @Override
   public boolean getNull_Probability_Advance() {
      return probability_Advance == null
              || probability_Advance.isNull();
   }

   @Override
   public void setNull_Probability_Advance() {
      probability_Advance = null;
   }

   @Override
   public int getProbability_Active() {
      // Same fallback as the other probabilities; an explicit 0 and an unset value read the same
      // here.
      if ( getNull_Probability_Active() ) {
         return 0;
      }
      return probability_Active.intValue();
   }

   @Override
   public void setProbability_Active( int value ) {
      probability_Active = new SnapshotValue( value );
   }

   @Override
   public boolean getNull_Probability_Active() {
      return probability_Active == null
              || probability_Active.isNull();
   }

   @Override
   public void setNull_Probability_Active() {
      probability_Active = null;
   }

   @Override
   public int getProbability_Lost() {
      if ( getNull_Probability_Lost() ) {
         // Falls back to 0 like the other two probability settings; use getNull_Probability_Lost
         // to tell whether the value was set.
         return 0;
      }
      return probability_Lost.intValue();
   }

   @Override
   public void setProbability_Lost( int value ) {
      probability_Lost = new SnapshotValue( value );
   }

   @Override
   public boolean getNull_Probability_Lost() {
      return probability_Lost == null
              || probability_Lost.isNull();
   }

   @Override
   public void setNull_Probability_Lost() {
      probability_Lost = null;
   }

   @Override
   public boolean getVacationEntitlementOnlyCurrentYear() {
      if ( getNull_VacationEntitlementOnlyCurrentYear() ) {
         // Falls back to false; the last of the 39 settings, and the last branch that has() checks
         // by name.
         return false;
      }
      return vacationEntitlementOnlyCurrentYear.booleanValue();
   }

   @Override
   public void setVacationEntitlementOnlyCurrentYear(
           boolean value ) {
      vacationEntitlementOnlyCurrentYear = new SnapshotValue(
              value );
   }

   @Override
   public boolean getNull_VacationEntitlementOnlyCurrentYear() {
      // Counts as unset when the field is null or the wrapper reports isNull, the same rule every
      // getNull_ method here uses.
      return vacationEntitlementOnlyCurrentYear == null
              || vacationEntitlementOnlyCurrentYear.isNull();
   }

   @Override
   public void setNull_VacationEntitlementOnlyCurrentYear() {
      vacationEntitlementOnlyCurrentYear = null;
   }

   /**
    * Derives the id from getName, so an unnamed snapshot has the id "Default" and renaming the
    * snapshot changes its id. Two unnamed snapshots therefore share the same id.
    */
   @Override
   public String getId() {
      return getName();
   }

   /**
    * Setter for id; the id is the name of this config.
    *
    * @param value value
    */
   @SuppressWarnings( "Duplicates" )
   public void setId( String value ) {
      // Delegates to setName with no check of its own, so setId(null) still stores a wrapper and
      // has("name") becomes true.
      setName( value );
   }

   /**
    * Answers whether the named field currently holds a wrapper, matching the argument exactly and
    * case-sensitively against the field names declared above. Unlike the getNull_ methods, it
    * never asks the wrapper for isNull. A null argument throws NullPointerException from
    * field.equals. A new setting must be added here by hand as well, or has() will report false
    * for it.
    */
   @Override
   public boolean has( String field ) {
      if ( field.equals( "name" ) ) {
         return name != null;

      } else if ( field.equals( "passiveStates" ) ) {
         return passiveStates != null;

      } else if ( field.equals( "designStates" ) ) {
         return designStates != null;

      } else if ( field.equals( "activeStates" ) ) {
         return activeStates != null;

      } else if ( field.equals( "closedStates" ) ) {
         return closedStates != null;

      } else if ( field.equals( "informWhenReleasedToPlanning" ) ) {
         return informWhenReleasedToPlanning != null;

      } else if ( field.equals( "informOnResourceClearance" ) ) {
         return informOnResourceClearance != null;

      } else if ( field.equals( "startWorkflowOnResourceClearance" ) ) {
         return startWorkflowOnResourceClearance != null;

      } else if ( field.equals( "relevantAbsences" ) ) {
         return relevantAbsences != null;

      } else if ( field.equals( "showButtonAbsentTimesSheet" ) ) {
         return showButtonAbsentTimesSheet != null;

      } else if ( field.equals( "transitions" ) ) {
         return transitions != null;

      } else if ( field.equals( "transitionWorkflows" ) ) {
         return transitionWorkflows != null;

      } else if ( field.equals( "absenceApplicationInPast" ) ) {
         return absenceApplicationInPast != null;

      } else if ( field.equals( "absenceApplicationInPastWarning" ) ) {
         return absenceApplicationInPastWarning != null;

      } else if ( field.equals( "absenceApplicationAgain" ) ) {
         return absenceApplicationAgain != null;

      } else if ( field.equals( "applicationExtraField1" ) ) {
         return applicationExtraField1 != null;

      } else if ( field.equals( "applicationExtraField2" ) ) {
         return applicationExtraField2 != null;

      } else if ( field.equals( "applicationExtraField3" ) ) {
         return applicationExtraField3 != null;

      } else if ( field.equals( "notifyInSubprojects" ) ) {
         return notifyInSubprojects != null;

      } else if ( field.equals( "sendAbsentSheetToGroup" ) ) {
         return sendAbsentSheetToGroup != null;

      } else if ( field.equals( "showAbsentSheetInBallotView" ) ) {
         return showAbsentSheetInBallotView != null;

      } else if ( field.equals( "showRemainingHolidayBallotView" ) ) {
         return showRemainingHolidayBallotView != null;

      } else if ( field.equals( "commentRequiredAbsenceType" ) ) {
         return commentRequiredAbsenceType != null;

      } else if ( field.equals( "showTopProject" ) ) {
         return showTopProject != null;

      } else if ( field.equals( "mandatoryLeaveDays" ) ) {
         return mandatoryLeaveDays != null;

      } else if ( field.equals( "mailTypeOnAssignmentProjectManager" ) ) {
         return mailTypeOnAssignmentProjectManager != null;

      } else if ( field.equals( "absenceApplicationRav" ) ) {
         return absenceApplicationRav != null;

      } else if ( field.equals( "absenceComment" ) ) {
         return absenceComment != null;

      } else if ( field.equals( "showBookings" ) ) {
         return showBookings != null;

      } else if ( field.equals( "hideChartParameterDialog" ) ) {
         return hideChartParameterDialog != null;

      } else if ( field.equals( "commentField" ) ) {
         return commentField != null;

      } else if ( field.equals( "selectToDeleteAbsences" ) ) {
         return selectToDeleteAbsences != null;

      } else if ( field.equals( "absenceApplicationMaxDays" ) ) {
         return absenceApplicationMaxDays != null;

      } else if ( field.equals( "trackEmployeePresencesMaxDays" ) ) {
         return trackEmployeePresencesMaxDays != null;

      } else if ( field.equals( "allowBackToPassive" ) ) {
         return allowBackToPassive != null;

      } else if ( field.equals( "probability_Advance" ) ) {
         return probability_Advance != null;

      } else if ( field.equals( "probability_Active" ) ) {
         return probability_Active != null;

      } else if ( field.equals( "probability_Lost" ) ) {
         return probability_Lost != null;

      } else if ( field.equals( "vacationEntitlementOnlyCurrentYear" ) ) {
         return vacationEntitlementOnlyCurrentYear != null;

      } else {
         // Any name not listed above lands here, including a name that differs only in letter
         // case, such as "Name".
         return false;

      }
   }

   /**
    * Returns null, so code that receives a snapshot must handle a missing entity type itself.
    */
   @Override
   public EntityType getEntityType() {
      return null;
   }

   @Override
   public EntityRealm getRealm() {
      // Returns null; the snapshot is tied to no realm.
      return null;
   }

   @Override
   public DocumentValidity checkValid() {
      // Returns null rather than a DocumentValidity, so a snapshot provides no validity result to
      // inspect.
      return null;
   }

   /**
    * Both save overloads and remove have empty bodies, so changes made through the setters stay in
    * this object alone.
    */
   @Override
   public void save()
           throws ApplicationException, DatastoreException {
   }

   @Override
   public void save( UpdateHints updateHints )
           throws ApplicationException, DatastoreException {
   }

   @Override
   public void remove() throws ApplicationException, DatastoreException {
   }

   @Override
   public boolean getRemoveAllowed() {
      // Reports removal as not allowed, while getUpdateAllowed and getReadAllowed below both
      // return true.
      return false;
   }

   @Override
   public boolean getUpdateAllowed() {
      return true;
   }

   @Override
   public String getCaption( boolean includeType ) {
      // Returns null whatever includeType is, so callers that show a caption must supply their own
      // text.
      return null;
   }

   /**
    * Does nothing, so every field keeps its current value and nothing is read back from a
    * datastore.
    */
   @Override
   public void reload() throws DatastoreException {
   }

   /**
    * Because its parameter is Entity, this overloads rather than overrides Object.equals(Object);
    * it returns false for every argument, while calls through an Object reference use the
    * inherited equals.
    */
   public boolean equals( Entity entity ) {
      return false;
   }

   public boolean isPersistent() {
      // Returns false for every instance, consistent with save and remove being no-ops.
      return false;
   }

   @Override
   public boolean getReadAllowed() {
      return true;
   }

   @Override
   public View createView( Application application ) {
      // Returns null for any application, so no View is built for a snapshot.
      return null;
   }

   @Override
   public IndividualAccessRights getIndividualAccessRights() {
      // Returns null, and the setter below ignores its argument, so it stays null even after
      // setIndividualAccessRights is called.
      return null;
   }

   @Override
   public void setIndividualAccessRights( IndividualAccessRights individualAccessRights ) {
   }

   @Override
   public boolean rightsHaveChanged() {
      // Returns false for every instance, since the access rights of a snapshot are never stored.
      return false;
   }
}
