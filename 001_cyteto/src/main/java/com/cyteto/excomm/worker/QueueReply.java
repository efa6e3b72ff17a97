package com.cyteto.excomm.worker;

/**
 * Outcomes of adding a task to a queue: accepted, full, or duplicate.
 */
public enum QueueReply {
  
  OK,
  FULL,
  DUPLICATE
  

}
