// Stand-in for the platform's key figure framework (not in this repository): BasicParam.
package com.cyteto.v20.figures.base;

public class BasicParam implements com.cyteto.v20.figures.FigureParam {
}
