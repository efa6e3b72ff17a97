/*
 * An empty component repository that adds no classes and returns true for both context checks.
 */
package de.norvovex.projectile;

import com.cyteto.v20.application.components.Component;
import com.cyteto.v20.application.components.impl.AbstractComponentRepository;

import java.util.Set;

public class ProjectileClientComponents extends AbstractComponentRepository {


  /**
   * Client and Server context
   */
  protected void addClasses( Set<Class<? extends Component>> classes ) {
  }


  /**
   * Server Context
   */
  public boolean isServerContext() {
    // Returns true, in contrast to ProjectileApplicationComponents, which returns false for both
    // checks.
    return true;
  }


  /**
   * Client Context
   */
  public boolean isClientContext() {
    return true;
  }

}
