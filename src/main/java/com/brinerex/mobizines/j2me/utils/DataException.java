package com.brinerex.mobizines.j2me.utils;

/**
 * Thrown when stored or downloaded data can't be parsed.
 */
public class DataException extends Exception {
    public DataException(String message) {
        super(message);
    }
}
