/*
 * Outcome of one task tick: still running, finished, or failed.
 */
package com.rentaren.corecompaion.planner;

public enum TaskStatus {
    RUNNING,
    SUCCESS,
    FAILED
}
