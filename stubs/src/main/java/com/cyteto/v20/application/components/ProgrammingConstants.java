// Stand-in for the platform's programming constants type (host program not in this repository).
package com.cyteto.v20.application.components;

import java.util.List;

/**
 * A set of constants registered as a component; its registering instance publishes the constant
 * names as the server collection getCollectionName().
 */
public interface ProgrammingConstants extends Component {

   public String getCollectionName();

   public List getAll();

   public ProgrammingConstants getDefault();

}
