// Stand-in for the platform's consolidator (not in this repository): SimpleRequest.
package com.cyteto.v20.consolidator.base;

public class SimpleRequest {
}
