// Stand-in for the platform's key figure framework (not in this repository): BasicParamId.
package com.cyteto.v20.figures.base;

public class BasicParamId {
}
