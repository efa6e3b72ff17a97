// Stand-in for the platform's key figure framework (not in this repository): FigureContext.
package com.cyteto.v20.figures.base;

public class FigureContext {
}
