/*
 * Receives a callback that carries a cron task name as a string.
 */
package com.cyteto.excomm.worker;

public interface CronCallback {
  
  void call( String crontask );

}
