/*
 * Holds a detached, in-memory copy of one project workflow transition and serves it through the
 * ProjectTransition interface. Each of the twelve properties lives in its own SnapshotValue field,
 * where a null reference means "unset". Every getter first asks the matching getNull_ method and,
 * when that is true, returns a fixed default instead of reading the wrapper. The copy constructor
 * fills the fields from any ProjectTransition, has() reports per field name whether a wrapper is
 * present, and the id is the name under another method name. The entity and persistence methods
 * return fixed values or do nothing, so this object never loads or stores itself.
 */
package de.norvovex.projectWorkflow.impl;

import com.cyteto.v20.access.model.IndividualAccessRights;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.condition.ConditionConfig;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.datastore.UpdateHints;
import com.cyteto.v20.document.DocumentValidity;
import com.cyteto.v20.entity.Entity;
import com.cyteto.v20.entity.EntityRealm;
import com.cyteto.v20.entity.EntityType;
import com.cyteto.v20.entity.base.AbstractSnapshotEntity;
import com.cyteto.v20.entity.base.SnapshotValue;
import com.cyteto.v20.gui.View;

import de.norvovex.projectWorkflow.ProjectTransition;

import java.util.Collection;

public class ProjectTransitionSnapshot extends AbstractSnapshotEntity implements ProjectTransition {
   

   /**
    * A null reference here and in the fields below is the "unset" state that getNull_ and has()
    * both test, and the setNull_ methods restore it.
    */
   private com.cyteto.v20.entity.base.SnapshotValue name;
   private com.cyteto.v20.entity.base.SnapshotValue sourceMetaStates;
   private com.cyteto.v20.entity.base.SnapshotValue sourceStates;
   private com.cyteto.v20.entity.base.SnapshotValue targetMetaStates;
   private com.cyteto.v20.entity.base.SnapshotValue targetStates;
   private com.cyteto.v20.entity.base.SnapshotValue transitionRightsConditions;
   private com.cyteto.v20.entity.base.SnapshotValue transitionCondition;
   private com.cyteto.v20.entity.base.SnapshotValue transitionAllowed;
   private com.cyteto.v20.entity.base.SnapshotValue logTransition;
   private com.cyteto.v20.entity.base.SnapshotValue denyReason;
   private com.cyteto.v20.entity.base.SnapshotValue notifications;
   private com.cyteto.v20.entity.base.SnapshotValue postCheck;
   

   /**
    * Leaves every field null, so each getter returns its default and has() is false for all twelve
    * names.
    */
   public ProjectTransitionSnapshot () {
   }
   
   /**
    * Copies every field from the given transition. Each setter wraps the value, including a null
    * one, so after this constructor no field reference is null and has() reports true for all of
    * them.
    */
   public ProjectTransitionSnapshot (
      ProjectTransition original
   ) {
   
      setName (original.getName ());
      setSourceMetaStates (original.getSourceMetaStates ());
      setSourceStates (original.getSourceStates ());
      setTargetMetaStates (original.getTargetMetaStates ());
      setTargetStates (original.getTargetStates ());
      setTransitionRightsConditions (original.getTransitionRightsConditions ());
      
      // If the original throws DataNotFoundException, the field keeps its null reference, so
      // getTransitionCondition then returns DEFAULT_TransitionCondition and
      // has("transitionCondition") is false, although all other fields were copied.
      try {
         setTransitionCondition (original.getTransitionCondition ());
      } catch (com.cyteto.v20.datastore.DataNotFoundException ex) {
         // ignore
      }
      
      setTransitionAllowed (original.getTransitionAllowed ());
      setLogTransition (original.getLogTransition ());
      setDenyReason (original.getDenyReason ());
      setNotifications (original.getNotifications ());
      setPostCheck (original.getPostCheck ());
   
   }
   
   
   /**
    * An unset or cleared name reads as "Default", and getId inherits that fallback.
    */
   public String getName () {
      if (getNull_Name ()) {
         return "Default";
      } else {
   
         return name.stringValue ();
   
      }
   }
   public void setName (String value) {
      this.name = new SnapshotValue (value);
   }
   /**
    * True both when the wrapper is missing and when the wrapper itself reports isNull, so the
    * getter's fallback covers either case while has() tells them apart.
    */
   public boolean getNull_Name () {
      return name == null || name.isNull ();
   }
   /**
    * Drops the wrapper entirely, which is the only way besides the no-arg constructor to make
    * has("name") false.
    */
   public void setNull_Name () {
      this.name = null;
   }
   /**
    * The fallback is the interface constant itself, so every unset snapshot hands out the same
    * collection object; the other collection getters follow this pattern with their own DEFAULT_
    * constants.
    */
   public Collection getSourceMetaStates () {
      if (getNull_SourceMetaStates ()) {
         return ProjectTransition.DEFAULT_SourceMetaStates;
      } else {
   
         return sourceMetaStates.collectionValue ();
   
      }
   }
   public void setSourceMetaStates (Collection value) {
      this.sourceMetaStates = new SnapshotValue (value);
   }
   public boolean getNull_SourceMetaStates () {
      return sourceMetaStates == null || sourceMetaStates.isNull ();
   }
   public void setNull_SourceMetaStates () {
      this.sourceMetaStates = null;
   }
   public Collection getSourceStates () {
      if (getNull_SourceStates ()) {
         return ProjectTransition.DEFAULT_SourceStates;
      } else {
   
         return sourceStates.collectionValue ();
   
      }
   }
   public void setSourceStates (Collection value) {
      this.sourceStates = new SnapshotValue (value);
   }
   public boolean getNull_SourceStates () {
      return sourceStates == null || sourceStates.isNull ();
   }
   public void setNull_SourceStates () {
      this.sourceStates = null;
   }
   public Collection getTargetMetaStates () {
      if (getNull_TargetMetaStates ()) {
         return ProjectTransition.DEFAULT_TargetMetaStates;
      } else {
   
         return targetMetaStates.collectionValue ();
   
      }
   }
   public void setTargetMetaStates (Collection value) {
      this.targetMetaStates = new SnapshotValue (value);
   }
   public boolean getNull_TargetMetaStates () {
      return targetMetaStates == null || targetMetaStates.isNull ();
   }
   public void setNull_TargetMetaStates () {
      this.targetMetaStates = null;
   }
   public Collection getTargetStates () {
      if (getNull_TargetStates ()) {
         return ProjectTransition.DEFAULT_TargetStates;
      } else {
   
         return targetStates.collectionValue ();
   
      }
   }
   public void setTargetStates (Collection value) {
      this.targetStates = new SnapshotValue (value);
   }
   public boolean getNull_TargetStates () {
      return targetStates == null || targetStates.isNull ();
   }
   public void setNull_TargetStates () {
      this.targetStates = null;
   }
   public Collection getTransitionRightsConditions () {
      if (getNull_TransitionRightsConditions ()) {
         return ProjectTransition.DEFAULT_TransitionRightsConditions;
      } else {
   
         return transitionRightsConditions.collectionValue ();
   
      }
   }
   public void setTransitionRightsConditions (Collection value) {
      this.transitionRightsConditions = new SnapshotValue (value);
   }
   public boolean getNull_TransitionRightsConditions () {
      return transitionRightsConditions == null || transitionRightsConditions.isNull ();
   }
   public void setNull_TransitionRightsConditions () {
      this.transitionRightsConditions = null;
   }
   /**
    * The wrapper holds a generic entity value, which is cast back to ConditionConfig on read; a
    * value of any other type would fail here with ClassCastException.
    */
   public com.cyteto.v20.condition.ConditionConfig getTransitionCondition () throws com.cyteto.v20.datastore.DataNotFoundException {
      if (getNull_TransitionCondition ()) {
         return ProjectTransition.DEFAULT_TransitionCondition;
      } else {
   
         return (com.cyteto.v20.condition.ConditionConfig) transitionCondition.entityValue ();
   
      }
   }
   public void setTransitionCondition (com.cyteto.v20.condition.ConditionConfig value) {
      this.transitionCondition = new SnapshotValue (value);
   }
   public boolean getNull_TransitionCondition () {
      return transitionCondition == null || transitionCondition.isNull ();
   }
   public void setNull_TransitionCondition () {
      this.transitionCondition = null;
   }
   /**
    * An unset transitionAllowed reads as false, whereas logTransition and postCheck read as true
    * when unset, so the boolean defaults are not uniform.
    */
   public boolean getTransitionAllowed () {
      if (getNull_TransitionAllowed ()) {
         return false;
      } else {
   
         return transitionAllowed.booleanValue ();
   
      }
   }
   /**
    * The primitive parameter cannot carry null, so this field is unset only before the first set
    * or after setNull_TransitionAllowed.
    */
   public void setTransitionAllowed (boolean value) {
      this.transitionAllowed = new SnapshotValue (value);
   }
   public boolean getNull_TransitionAllowed () {
      return transitionAllowed == null || transitionAllowed.isNull ();
   }
   public void setNull_TransitionAllowed () {
      this.transitionAllowed = null;
   }
   /**
    * Defaults to true when unset or cleared.
    */
   public boolean getLogTransition () {
      if (getNull_LogTransition ()) {
         return true;
      } else {
   
         return logTransition.booleanValue ();
   
      }
   }
   public void setLogTransition (boolean value) {
      this.logTransition = new SnapshotValue (value);
   }
   public boolean getNull_LogTransition () {
      return logTransition == null || logTransition.isNull ();
   }
   public void setNull_LogTransition () {
      this.logTransition = null;
   }
   public String getDenyReason () {
      if (getNull_DenyReason ()) {
         return ProjectTransition.DEFAULT_DenyReason;
      } else {
   
         return denyReason.stringValue ();
   
      }
   }
   public void setDenyReason (String value) {
      this.denyReason = new SnapshotValue (value);
   }
   public boolean getNull_DenyReason () {
      return denyReason == null || denyReason.isNull ();
   }
   public void setNull_DenyReason () {
      this.denyReason = null;
   }
   public Collection getNotifications () {
      if (getNull_Notifications ()) {
         return ProjectTransition.DEFAULT_Notifications;
      } else {
   
         return notifications.collectionValue ();
   
      }
   }
   public void setNotifications (Collection value) {
      this.notifications = new SnapshotValue (value);
   }
   public boolean getNull_Notifications () {
      return notifications == null || notifications.isNull ();
   }
   public void setNull_Notifications () {
      this.notifications = null;
   }
   /**
    * Defaults to true when unset or cleared, like logTransition.
    */
   public boolean getPostCheck () {
      if (getNull_PostCheck ()) {
         return true;
      } else {
   
         return postCheck.booleanValue ();
   
      }
   }
   public void setPostCheck (boolean value) {
      this.postCheck = new SnapshotValue (value);
   }
   public boolean getNull_PostCheck () {
      return postCheck == null || postCheck.isNull ();
   }
   public void setNull_PostCheck () {
      this.postCheck = null;
   }
   
   
   /**
    * The id is the name: after setId("A") getName returns "A", and after setNull_Name getId
    * returns "Default".
    */
   public String getId () {
      
      return getName ();
   
   }
   
   public void setId (String value) {
   
      setName (value);
   
   }
   
   /**
    * Returns true when the field reference is not null, that is, when it was set and not cleared
    * with its setNull_ method. A wrapped null value counts as set. Unknown field names give
    * false.
    */
   public boolean has (String field) {
   
      // Names are matched with case-sensitive equals against the lowercase field names, so
      // has("Name") gives false; a null argument throws NullPointerException on this first call.
      if (field.equals ("name")) return name != null;
      if (field.equals ("sourceMetaStates")) return sourceMetaStates != null;
      if (field.equals ("sourceStates")) return sourceStates != null;
      if (field.equals ("targetMetaStates")) return targetMetaStates != null;
      if (field.equals ("targetStates")) return targetStates != null;
      if (field.equals ("transitionRightsConditions")) return transitionRightsConditions != null;
      if (field.equals ("transitionCondition")) return transitionCondition != null;
      if (field.equals ("transitionAllowed")) return transitionAllowed != null;
      if (field.equals ("logTransition")) return logTransition != null;
      if (field.equals ("denyReason")) return denyReason != null;
      if (field.equals ("notifications")) return notifications != null;
      if (field.equals ("postCheck")) return postCheck != null;
      return false;
   
   }

	@Override
	public EntityType getEntityType() {
		return null;
	}

	@Override
	public EntityRealm getRealm() {
		return null;
	}

	@Override
	public DocumentValidity checkValid() {
		return null;
	}

	/**
	 * save, remove and reload have empty bodies, so these calls leave the snapshot's values
	 * unchanged and write nothing.
	 */
	@Override
	public void save() throws ApplicationException, DatastoreException {
	}

	@Override
	public void save (UpdateHints updateHints) throws ApplicationException, DatastoreException {
	}

	@Override
	public void remove() throws ApplicationException, DatastoreException {
	}

	/**
	 * Removal is reported as not allowed, while update and read are reported as allowed.
	 */
	@Override
	public boolean getRemoveAllowed() {
		return false;
	}

	@Override
	public boolean getUpdateAllowed() {
		return true;
	}

	@Override
	public String getCaption (boolean includeType) {
		return null;
	}

	@Override
	public void reload() throws DatastoreException {
	}

   public boolean equals (Entity entity) {
      return false;
   }

	/**
	 * Always false, so the snapshot reports itself as not persistent.
	 */
	public boolean isPersistent() {
		return false;
	}
	
	@Override
	public boolean getReadAllowed() {
		return true;
	}
	
	@Override
	public View createView (Application application) {
		
		return null;
		
	}
	public IndividualAccessRights getIndividualAccessRights () {
		return null;
	}
	public void setIndividualAccessRights (IndividualAccessRights individualAccessRights) {
		
	}
	@Override
	public boolean rightsHaveChanged () {
		
		return false;
		
	}
}
