package com.cyteto.excomm.worker;

import java.util.concurrent.atomic.AtomicLong;

/**
 * A sync job for the worker: its type, the module and account it concerns and, for single item
 * types, the item id. Two tasks for the same job are equal, so the queue keeps only one of them.
 * Single item tasks come first, otherwise tasks run in the order they were made.
 */
public class Task implements Comparable<Task> {

  /**
   * Shared by all tasks, so ids rise in creation order; compareTo uses them as the tie-breaker.
   */
  private static AtomicLong ids = new AtomicLong();

  private long id = ids.incrementAndGet();

  private TaskType type;

  private String module;

  private String account;

  private String itemId;

  /**
   * Volatile so a status set by one thread is seen by threads reading it later.
   */
  private volatile TaskStatus status = TaskStatus.NEW;


  public Task( TaskType type, String module, String account, String itemId ) {

    this.type = type;
    this.module = module;
    this.account = account;
    this.itemId = itemId;

  }

  public long getId() {
    return id;
  }

  public TaskType getType() {
    return type;
  }

  public String getModule() {
    return module;
  }

  public String getAccount() {
    return account;
  }

  public String getItemId() {
    return itemId;
  }

  public TaskStatus getStatus() {
    return status;
  }

  public void setStatus( TaskStatus status ) {
    this.status = status;
  }


  @Override
  public int compareTo( Task other ) {

    // Single item tasks sort ahead of all others, whatever their ids.
    if( type.isSingleItemTask() != other.type.isSingleItemTask() ) {
      return type.isSingleItemTask() ? -1 : 1;
    }
    // Otherwise the older task comes first. Each task gets its own id, so two distinct tasks
    // compare as 0 only if their ids coincide.
    return id < other.id ? -1 : id == other.id ? 0 : 1;

  }


  @Override
  public boolean equals( Object o ) {

    if( !( o instanceof Task ) ) {
      return false;
    }
    Task other = (Task)o;
    return type == other.type && equal( module, other.module ) && equal( account, other.account )
        && equal( itemId, other.itemId );

  }


  @Override
  public int hashCode() {
    // Uses only type and account, which equal tasks share, so equal tasks hash alike. Tasks
    // differing only in module or itemId share a hash.
    return type.hashCode() + ( account == null ? 0 : account.hashCode() );
  }


  @Override
  public String toString() {
    return type + " " + module + " " + account + ( itemId == null ? "" : " " + itemId ) + " (" + id + ")";
  }


  private static boolean equal( Object a, Object b ) {
    return a == null ? b == null : a.equals( b );
  }

}
