// Stand-in for the platform's key figure framework (not in this repository): JavaFigure.
package com.cyteto.v20.figures.base;

public interface JavaFigure {
}
