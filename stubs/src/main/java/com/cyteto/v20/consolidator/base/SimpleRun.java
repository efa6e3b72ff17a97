// Stand-in for the platform's consolidator (not in this repository): SimpleRun.
package com.cyteto.v20.consolidator.base;

public class SimpleRun implements com.cyteto.v20.consolidator.Run {
}
