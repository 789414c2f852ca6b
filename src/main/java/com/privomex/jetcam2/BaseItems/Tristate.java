/*
 * Three-valued status: FALSE, or a NORMAL or ABNORMAL state.
 */
package com.privomex.jetcam2.BaseItems;

/**
 * Tri-state values.
 */
public enum Tristate {
    FALSE,
    NORMAL,
    ABNORMAL
}
