package de.norvovex.api.flyer;

/**
 * The upload of files into a Flyer folder (multipart form posted to the folder upload
 * resource); it has no stored properties of its own.
 */
public class FolderUpload {



   /**
    * This class has no state, so it is only a marker for the upload resource.
    */
   public FolderUpload() {
   }

}
