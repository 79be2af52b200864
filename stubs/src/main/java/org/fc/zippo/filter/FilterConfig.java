package org.fc.zippo.filter;

/**
 * Stand-in for the zippo filter settings that the host hands to a filter's init and destroy.
 */
public class FilterConfig {
}
