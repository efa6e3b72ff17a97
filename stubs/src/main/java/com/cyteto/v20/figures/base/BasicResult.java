// Stand-in for the platform's key figure framework (not in this repository): BasicResult.
package com.cyteto.v20.figures.base;

public class BasicResult implements com.cyteto.v20.figures.Result {
}
