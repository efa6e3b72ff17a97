/*
 * Kinds of sync tasks; the two Item kinds count as single-item tasks.
 */
package com.cyteto.excomm.worker;

public enum TaskType {
  
  SyncProjectile,
  SyncExchange,
  SyncProjectileItem,
  SyncExchangeItem;

  public boolean isSingleItemTask() {
    
    return this == SyncExchangeItem || this == SyncProjectileItem;
    
  }

}
