// Stand-in for the platform's "every client" query scope
// com.cyteto.v20.multiclient.impl.AllClients (the platform is not available here).
package com.cyteto.v20.multiclient.impl;

/**
 * Lets a query find the documents of all clients, not only the current one's.
 */
public class AllClients {

   public static final AllClients ALL_CLIENTS = new AllClients();

   private AllClients() {
   }

}
