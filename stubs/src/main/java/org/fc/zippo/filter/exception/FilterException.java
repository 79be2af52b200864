package org.fc.zippo.filter.exception;

/**
 * Stand-in for the zippo filter failure.
 */
public class FilterException extends Exception {
}
