/*
 * An entity realm component that passes the datastore and world it receives to
 * AbstractEntityRealm, fixed to the TIME_TRACKER realm type.
 */
package de.norvovex.projectile;

import com.cyteto.v20.application.components.ApplicationComponent;
import com.cyteto.v20.application.config.ClientsDatastore;
import com.cyteto.v20.entity.RealmWorld;
import com.cyteto.v20.entity.base.AbstractEntityRealm;

public class ProjectileConfigRealm extends AbstractEntityRealm implements ApplicationComponent {


  public ProjectileConfigRealm( ClientsDatastore datastore, RealmWorld world ) {
    // The realm type is fixed here, so this realm always uses
    // ProjectileConfigRealmType.TIME_TRACKER and its default implementation, TimeTrackerImpl.
    super( datastore, world, ProjectileConfigRealmType.TIME_TRACKER );
  }

}
