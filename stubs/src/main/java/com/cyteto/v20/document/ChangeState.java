// Stand-in for the platform's save state of a document com.cyteto.v20.document.ChangeState (the
// platform is not available here).
package com.cyteto.v20.document;

/**
 * Where a document stands against its stored copy.
 */
public enum ChangeState {

   /** Made and not stored. */
   New,
   /** Not stored, to be inserted by the next save. */
   NeedInsert,
   /** Stored and changed since. */
   NeedUpdate,
   /** Stored as it is. */
   Saved;

   public boolean isPersistent() {
      return this == NeedUpdate || this == Saved;
   }

   public boolean notPersistent() {
      return !isPersistent();
   }

   public boolean needSave() {
      return this == NeedInsert || this == NeedUpdate;
   }

}
