/*
 * Small replacement of the Fast Android Networking library (no registry serves it), written
 * from this app's calls only: the app always asks for HIGH.
 */
package com.androidnetworking.common;

/**
 * Request priority; accepted by the builders and has no effect.
 */
public enum Priority {
    /**
     * Only HIGH exists here; the library's enum also has LOW, MEDIUM and IMMEDIATE.
     */
    HIGH
}
