package com.cyteto.excomm.worker;

/**
 * Runs queued tasks one at a time on its own thread until stopped.
 */
public class Worker {
  
  private boolean stopped = false;
  
  private Thread thread;
  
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
        while( !stopped ) {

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
    
    // Reset after creating the new thread, so the old thread can see the true value only until
    // then. The flag is not volatile.
    stopped = false;
    
    thread.start();

  }

}
