// Stand-in for the platform's reply of a file store lookup or change: what was found or made, or why not.
package com.cyteto.v20.flyer2.base;

import com.cyteto.v20.flyer.Folder;
import com.cyteto.v20.flyer2.FileHistory;
import com.cyteto.v20.flyer2.FileRevision;

public class FlyerReply
{
   private final Folder folder;
   private final FileHistory fileHistory;
   private final FileRevision fileRevision;
   private final boolean notFound;
   private final boolean accessDenied;
   private final String errorMessage;

   private FlyerReply( Folder folder, FileHistory fileHistory, FileRevision fileRevision, boolean notFound,
      boolean accessDenied, String errorMessage )
   {
      this.folder = folder;
      this.fileHistory = fileHistory;
      this.fileRevision = fileRevision;
      this.notFound = notFound;
      this.accessDenied = accessDenied;
      this.errorMessage = errorMessage;
   }

   public static FlyerReply ok( Folder folder, FileHistory fileHistory, FileRevision fileRevision )
   {
      return new FlyerReply( folder, fileHistory, fileRevision, false, false, null );
   }

   public static FlyerReply notFound( String what )
   {
      return new FlyerReply( null, null, null, true, false, what + " not found" );
   }

   public static FlyerReply error( String message )
   {
      return new FlyerReply( null, null, null, false, false, message );
   }

   public boolean isOk()
   {
      return !notFound && !accessDenied && errorMessage == null;
   }

   public boolean isNotFound()
   {
      return notFound;
   }

   public boolean isAccessDenied()
   {
      return accessDenied;
   }

   public String getErrorMessage()
   {
      return errorMessage;
   }

   public Folder getFolder()
   {
      return folder;
   }

   public FileHistory getFileHistory()
   {
      return fileHistory;
   }

   public FileRevision getFileRevision()
   {
      return fileRevision;
   }
}
