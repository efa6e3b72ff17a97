// Stand-in for the platform's reload hook (host program not in this repository).
package com.cyteto.v20.application;

/**
 * Something the host reloads when the server reloads; hooks are run in their sort order, and a
 * hook is registered once per unique id.
 */
public interface ReloadHook extends Comparable<ReloadHook> {

   public String getUniqueId();

   public void reload();

}
