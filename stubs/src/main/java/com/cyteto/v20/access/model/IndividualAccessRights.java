// Stand-in for the platform's per-document access rights
// com.cyteto.v20.access.model.IndividualAccessRights (the platform is not available here).
package com.cyteto.v20.access.model;

import java.io.Serializable;

/**
 * The access rights a single document or entity carries of its own.
 */
public class IndividualAccessRights implements Serializable {

   public IndividualAccessRights() {
   }

}
