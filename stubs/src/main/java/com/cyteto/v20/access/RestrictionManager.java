// Stand-in for the platform's register of access restrictions com.cyteto.v20.access.RestrictionManager
// (the platform is not available here).
package com.cyteto.v20.access;

import com.cyteto.v20.access.constants.AccessContext;
import com.cyteto.v20.access.impl.AbstractAccessRestriction;
import com.cyteto.v20.document.Document;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the restrictions registered and cuts an access level down by those that apply.
 */
public class RestrictionManager {

   private final List<AbstractAccessRestriction> restrictions = new ArrayList<AbstractAccessRestriction>();

   public synchronized void add( AbstractAccessRestriction restriction ) {
      restrictions.add( restriction );
   }

   /**
    * The access left of the given level once every restriction for the document's type that
    * applies has cut it down to its own level.
    */
   public byte restrict( Document document, AccessContext context, byte access ) {
      List<AbstractAccessRestriction> copy;
      synchronized( this ) {
         copy = new ArrayList<AbstractAccessRestriction>( restrictions );
      }
      for( AbstractAccessRestriction restriction : copy ) {
         if( access > restriction.getLevel() && restriction.getDocumentType().equals( document.getType() )
            && restriction.applies( document, context ) ) {
            access = restriction.getLevel();
         }
      }
      return access;
   }

}
