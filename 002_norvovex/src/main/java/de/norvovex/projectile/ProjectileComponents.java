/*
 * Supplies the framework with two component repositories, an application one and a server one,
 * each created once when the class is initialised.
 */
package de.norvovex.projectile;

import com.cyteto.v20.application.components.ApplicationComponents;
import com.cyteto.v20.application.components.impl.AbstractComponentRepository;

public class ProjectileComponents implements ApplicationComponents {


  /**
   * Both repositories are static, so every ProjectileComponents instance returns the same two
   * objects.
   */
  private static AbstractComponentRepository applicationRepository = new ProjectileApplicationComponents();
  private static AbstractComponentRepository serverRepository = new ProjectileServerComponents();


  @Override
  public AbstractComponentRepository getApplicationRepository() {
    return applicationRepository;
  }


  @Override
  public AbstractComponentRepository getServerRepository() {
    return serverRepository;
  }


}
