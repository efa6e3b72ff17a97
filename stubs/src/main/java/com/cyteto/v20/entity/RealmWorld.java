// Stand-in for the platform's container of entity realms com.cyteto.v20.entity.RealmWorld (the
// platform is not available here).
package com.cyteto.v20.entity;

/**
 * The world the realms of one server live in.
 */
public class RealmWorld {

   public RealmWorld() {
   }

}
