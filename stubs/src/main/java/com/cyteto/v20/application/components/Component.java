// Stand-in for the platform's component marker (host program not in this repository).
package com.cyteto.v20.application.components;

/**
 * Marker of the classes a component repository registers and the host creates.
 */
public interface Component {
}
