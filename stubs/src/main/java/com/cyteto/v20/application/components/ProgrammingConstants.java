// Stand-in for the platform's constant sets
// com.cyteto.v20.application.components.ProgrammingConstants (the platform is not available here).
package com.cyteto.v20.application.components;

import java.util.List;

/**
 * A fixed set of named constants, published as a server value list of that name.
 */
public interface ProgrammingConstants {

   public String getCollectionName();

   public List getAll();

   public ProgrammingConstants getDefault();

}
