// Stand-in for the platform's key figure framework (not in this repository): InvalidIdException.
package com.cyteto.v20.figures.exceptions;

public class InvalidIdException extends Exception {
}
