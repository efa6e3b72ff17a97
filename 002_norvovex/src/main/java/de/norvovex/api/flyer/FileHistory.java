/*
 * Holds one file of a folder as the REST API shows it: strings for its id, its folder and its file
 * name, its lock state, and the list of its revisions. It is a mutable bean with a no-argument
 * constructor and a getter and a setter for each field, so it can be filled one field at a time.
 */
package de.norvovex.api.flyer;

import java.util.Date;
import java.util.List;

/**
 * A file of a Flyer folder with all its revisions and its lock.
 */
public class FileHistory {

   private String id;
   private String folder;
   private String file;
   /**
    * A boxed Boolean, so null is a third state besides locked and unlocked.
    */
   private Boolean locked;
   private String lockComment;
   /**
    * Date is mutable and is stored and returned by reference, so changing the returned Date
    * changes this object.
    */
   private Date lockTime;
   private String lockedBy;
   private String lockedByName;
   /**
    * The setter stores the given list and the getter returns that same reference, so changes made
    * through either one show up here.
    */
   private List<String> revisions;


   /**
    * Leaves every field null until a setter fills it.
    */
   public FileHistory() {
   }


   public String getId() {
      return id;
   }


   public void setId( String id ) {
      this.id = id;
   }


   public String getFolder() {
      return folder;
   }


   public void setFolder( String folder ) {
      this.folder = folder;
   }


   public String getFile() {
      return file;
   }


   public void setFile( String file ) {
      this.file = file;
   }


   public Boolean getLocked() {
      return locked;
   }


   public void setLocked( Boolean locked ) {
      this.locked = locked;
   }


   public String getLockComment() {
      return lockComment;
   }


   public void setLockComment( String lockComment ) {
      this.lockComment = lockComment;
   }


   public Date getLockTime() {
      return lockTime;
   }


   public void setLockTime( Date lockTime ) {
      this.lockTime = lockTime;
   }


   public String getLockedBy() {
      return lockedBy;
   }


   public void setLockedBy( String lockedBy ) {
      this.lockedBy = lockedBy;
   }


   public String getLockedByName() {
      return lockedByName;
   }


   public void setLockedByName( String lockedByName ) {
      this.lockedByName = lockedByName;
   }


   public List<String> getRevisions() {
      return revisions;
   }


   public void setRevisions( List<String> revisions ) {
      this.revisions = revisions;
   }

}
