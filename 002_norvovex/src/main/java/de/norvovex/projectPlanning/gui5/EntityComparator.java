/*
 * Sorts entities by where their ids appear in the supplied order list.
 */
package de.norvovex.projectPlanning.gui5;

import de.norvovex.pmkernel.Entity;

import java.util.Comparator;
import java.util.List;

public class EntityComparator implements Comparator<Entity> {

  private List<String> order;

  public EntityComparator( List<String> order ) {
    this.order = order;
  }

  @Override
  public int compare( Entity e1, Entity e2 ) {

    String key1 = e1.getId();
    String key2 = e2.getId();

    // Ids missing from the list get -1 and sort before all listed ones. Two missing ids compare
    // equal.
    int i1 = order.indexOf( key1 );
    int i2 = order.indexOf( key2 );

    if( i1 == i2 ) {

      return 0;
    }

    if( i1 < i2 ) {

      return -1;
    }

    return 1;
  }

}
