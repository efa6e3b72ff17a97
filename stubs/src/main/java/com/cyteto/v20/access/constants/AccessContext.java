// Stand-in for the platform's access context com.cyteto.v20.access.constants.AccessContext (the
// platform is not available here): says why a document's access is asked for.
package com.cyteto.v20.access.constants;

public class AccessContext {

   /** Plain access to the document itself. */
   public static final AccessContext STANDARD = new AccessContext( "Standard", false, false );

   /** The document itself is being archived. */
   public static final AccessContext ARCHIVE = new AccessContext( "Archive", true, false );

   /** The document is archived along with the document it depends on. */
   public static final AccessContext DEPENDENT_ARCHIVE = new AccessContext( "DependentArchive", true, true );

   /** The document is deleted along with the document it depends on. */
   public static final AccessContext DEPENDENT_DELETE = new AccessContext( "DependentDelete", false, true );

   private final String name;
   private final boolean archiving;
   private final boolean dependent;

   private AccessContext( String name, boolean archiving, boolean dependent ) {
      this.name = name;
      this.archiving = archiving;
      this.dependent = dependent;
   }

   public boolean isArchiving() {
      return archiving;
   }

   public boolean isDependent() {
      return dependent;
   }

   public String toString() {
      return name;
   }

}
