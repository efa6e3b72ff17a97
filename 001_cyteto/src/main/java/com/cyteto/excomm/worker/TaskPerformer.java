package com.cyteto.excomm.worker;

/**
 * Runs one task; the worker passes each task it takes off the queue here.
 */
public interface TaskPerformer {
  
  void perform( Task task );

}
