/*
 * Holds tasks in a priority blocking queue ordered by the tasks' natural ordering. Adding a task
 * rejects an equal one already queued and marks an accepted task WAITING. Consumers take tasks
 * with or without blocking. Iteration, and lookup and deletion by id, run over a snapshot copy.
 */
package com.cyteto.excomm.worker;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.PriorityBlockingQueue;

public class TaskQueue implements Iterable<Task> {
  
  private PriorityBlockingQueue<Task> queue = 
      new PriorityBlockingQueue<Task>();
  
  
  public QueueReply addTask( Task task ) {
    
    if( queue.contains( task ) ) {
      return QueueReply.DUPLICATE;
    } else if( queue.offer( task ) ) {
      task.setStatus( TaskStatus.WAITING );
      return QueueReply.OK;
    } else {
      return QueueReply.FULL;
    }

  }
  
  
  public Task removeTask( boolean block ) throws InterruptedException {
    
    if( block ) {
      return queue.take();
    } else {
      // Returns null at once when the queue is empty.
      return queue.poll();
    }
    
  }

  
  @Override
  public Iterator<Task> iterator() {

    // The copy keeps iteration stable while the queue changes; its order is not the priority
    // order.
    return new ArrayList<Task>( queue ).iterator();

  }


  public int size() {

    return queue.size();

  }


  public void clear() {

    queue.clear();

  }


  public Task find( String id ) {

    // A non-numeric or null id throws instead of returning null.
    long idLong = Long.valueOf( id );

    for( Task task : this ) {

      if( task.getId() == idLong ) {
        return task;
      }

    }

    return null;

  }

  
  public boolean deleteTask( String id ) {

    Task task = find( id );

    if( task != null ) {
      return queue.remove( task );
    } else {
      return false;
    }

  }

 


}
