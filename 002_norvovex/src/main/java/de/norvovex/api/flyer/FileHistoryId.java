package de.norvovex.api.flyer;

import com.cyteto.bsmcommons.Strings;

/**
 * The id of a file history in the REST API: the folder id and the encoded file name, joined by
 * "-" (as FileRevisionId, without the version).
 */
public class FileHistoryId {

   private String folderId;
   private String fileName;


   public FileHistoryId( String folderId, String fileName ) {
      this.folderId = folderId;
      this.fileName = fileName;
   }


   public String getFolderId() {
      return folderId;
   }


   public String getFileName() {
      return fileName;
   }


   @Override
   public String toString() {
      // The file name is encoded and the folder id is not. For example, folder "12" gives "12-"
      // followed by the encoded name.
      return folderId + "-" + FlyerApiUtils.encodeFileName( fileName );
   }


   /**
    * The id is split at the first "-". So the folder id must not contain "-", while the encoded
    * file name may contain it.
    */
   public static FileHistoryId parse( String fullId ) {
      String folderId = Strings.beforeFirst( fullId, "-" );
      String fileName = FlyerApiUtils.decodeFileName( Strings.afterFirst( fullId, "-" ) );
      return new FileHistoryId( folderId, fileName );
   }

}
