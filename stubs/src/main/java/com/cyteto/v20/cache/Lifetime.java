// Stand-in for the platform's lifetimes of cached data com.cyteto.v20.cache.Lifetime (the platform
// is not available here).
package com.cyteto.v20.cache;

/**
 * How long computed data stays valid: for one transaction, for the user's session, or until the
 * server stops.
 */
public enum Lifetime {
   Transaction, Session, Server
}
