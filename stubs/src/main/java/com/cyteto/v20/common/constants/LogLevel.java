// Stand-in for the platform's LogLevel constants, written from the application's callers.
package com.cyteto.v20.common.constants;

public enum LogLevel
{
   DEBUG, INFO, WARNING, ERROR;
}
