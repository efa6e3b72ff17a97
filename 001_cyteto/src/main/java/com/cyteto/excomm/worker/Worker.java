package com.cyteto.excomm.worker;

/**
 * Runs queued tasks one at a time on its own thread until stopped.
 */
public class Worker {
  
  private volatile boolean stopped = false;
  
  private volatile Thread thread;
  
  private TaskQueue queue;
  
  private TaskPerformer performer;
  
  
  public Worker( TaskQueue queue, TaskPerformer performer ) {
    
    this.queue = queue;
    this.performer = performer;
    
  }
  
  
  /**
   * The interrupt wakes the thread if it is blocked in take(), so it can see the stopped flag.
   */
  public void stop() {
    
    stopped = true;
    
    if( thread != null ) {
      thread.interrupt();
      thread = null;
    }
    
  }
  

  public void start() {

    // An existing thread is stopped before it is replaced.
    if( thread != null ) {

      stopped = true;
      thread.interrupt();
      thread = null;

    }

    thread = new Thread() {

      public void run() {

        setName( "excomm.worker" );

        // An exception other than an interrupt thrown by perform ends this thread.
        while( !stopped && Worker.this.thread == this ) {

          try {
            Task task = queue.removeTask( true );
            task.setStatus( TaskStatus.EXECUTING );
            performer.perform( task );
          } catch( InterruptedException ex ) {
            // OK
          }

        }

      }

    };
    
    // Reset after creating the new thread. An old thread also ends once it is no longer the
    // current thread, so it does not depend on seeing the true value.
    stopped = false;
    
    thread.start();

  }

}
