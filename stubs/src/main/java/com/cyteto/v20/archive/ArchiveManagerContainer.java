// Stand-in for the platform's archive managers (not in this repository): the names of the archives
// a deleted document is handed to. Only what the project calls.
package com.cyteto.v20.archive;

import com.cyteto.v20.application.components.ProgrammingConstants;
import com.cyteto.v20.application.components.ServerComponent;
import com.cyteto.v20.application.ServerCollectionManager;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;

import java.util.ArrayList;
import java.util.List;

public class ArchiveManagerContainer implements ServerComponent {

   /** The archive that deleted documents go to unless another is named. */
   public static final String DEFAULT = "Default";

   /** The "archive" that keeps nothing: deleted documents are gone. */
   public static final String SHREDDER = "Shredder";

   /** The server collection of the archive names plus the shredder. */
   public static final String NAMES_PLUS_SHREDDER = "ArchiveNamesPlusShredder";

   private static final ArchiveManager DEFAULT_ARCHIVE = new ArchiveManager( DEFAULT );

   private static final ArchiveManager SHREDDER_ARCHIVE = new ArchiveManager( SHREDDER, new ArchiveManager.Config( true ) );

   public static ArchiveManagerContainer getInstance( com.cyteto.v20.application.Application application ) {
      return new ArchiveManagerContainer();
   }

   public void reload() {
   }

   /**
    * The archive deleted documents of the type in the datastore go to: the default one here.
    */
   public ArchiveManager getDefault( String datastoreName, String documentType ) {
      return DEFAULT_ARCHIVE;
   }

   /** The archive deleted documents of the datastore go to: the default one here. */
   public ArchiveManager getDefault( String datastoreName ) {
      return DEFAULT_ARCHIVE;
   }

   /** The archive of that name; null if there is none. */
   public ArchiveManager get( String name ) {
      return SHREDDER.equals( name ) ? SHREDDER_ARCHIVE : DEFAULT.equals( name ) ? DEFAULT_ARCHIVE : null;
   }

   /** The names of the archives plus the shredder, published as a server collection. */
   public ProgrammingConstants getNamesPlusShredder() {
      final List<String> names = new ArrayList<String>();
      names.add( DEFAULT );
      names.add( SHREDDER );
      ValueList values = new ValueList();
      for( String name : names ) {
         values.add( new Value( name ) );
      }
      ServerCollectionManager.getInstance().setCollection( NAMES_PLUS_SHREDDER, values );
      return new ProgrammingConstants() {
         public String getCollectionName() {
            return NAMES_PLUS_SHREDDER;
         }
         public List getAll() {
            return names;
         }
         public ProgrammingConstants getDefault() {
            return this;
         }
      };
   }

}
