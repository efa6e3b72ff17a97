// Stand-in for the platform's background task run for a user of a client, written from the application's
// callers: the task does its work in callImpl and hands back how to present the result.
package com.cyteto.v20.background.task;

import com.cyteto.v20.application.Application;

import java.io.Serializable;

public abstract class BsmUserTask implements Serializable
{
   private static final long serialVersionUID = 1L;

   /** A task of the user (by id) of the client. */
   public BsmUserTask( String clientId, int userId )
   {
   }

   public abstract PresentResultAction callImpl( Application application ) throws Exception;
}
