// Stand-in for the platform's detached entity copy
// com.cyteto.v20.entity.base.AbstractSnapshotEntity (the platform is not available here).
package com.cyteto.v20.entity.base;

import com.cyteto.v20.entity.Entity;

/**
 * Base of the in-memory copies of entities; the subclasses hold every field themselves.
 */
public abstract class AbstractSnapshotEntity implements Entity {

   public AbstractSnapshotEntity() {
   }

}
