// Stand-in for the platform's consolidator (not in this repository): Run.
package com.cyteto.v20.consolidator;

public interface Run {
}
