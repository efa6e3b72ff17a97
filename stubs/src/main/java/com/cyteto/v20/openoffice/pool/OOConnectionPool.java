// Stand-in for the platform's com.cyteto.v20.openoffice.pool.OOConnectionPool (the pool of office
// suite connections that renders documents; no office suite here). A plain component that the
// TemplateProcessor stand-in is handed; it hands out connections and takes them back.
package com.cyteto.v20.openoffice.pool;

import com.cyteto.v20.openoffice.OOConnection;

import java.util.ArrayDeque;
import java.util.Deque;

public class OOConnectionPool {

   private final Deque<OOConnection> free = new ArrayDeque<OOConnection>();

   /** A free connection, a new one if none is free. */
   public synchronized OOConnection fetch() {
      return free.isEmpty() ? new OOConnection() : free.pop();
   }

   /** Gives the connection back; null (none was fetched) is ignored. */
   public synchronized void release( OOConnection connection ) {
      if( connection != null && !free.contains( connection ) ) {
         free.push( connection );
      }
   }

}
