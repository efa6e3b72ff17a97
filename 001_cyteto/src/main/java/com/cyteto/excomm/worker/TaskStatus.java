/*
 * Lifecycle states of a task; the queue sets WAITING and the worker sets EXECUTING.
 */
package com.cyteto.excomm.worker;

public enum TaskStatus {
  
  NEW,
  WAITING,
  EXECUTING,
  FINISHED

}
