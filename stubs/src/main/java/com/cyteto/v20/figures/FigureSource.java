// Stand-in for the platform's key figure framework (not in this repository): where a key figure's
// values come from (planned, tracked, estimated, ...).
package com.cyteto.v20.figures;

public interface FigureSource {

   String getName();
}
