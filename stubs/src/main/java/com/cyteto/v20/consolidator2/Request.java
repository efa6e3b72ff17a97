// Stand-in for the platform's consolidator (not in this repository): Request.
package com.cyteto.v20.consolidator2;

public abstract class Request {
}
