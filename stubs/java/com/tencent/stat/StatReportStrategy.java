// Stand-in for the Tencent MTA analytics SDK: accepts and drops events.
package com.tencent.stat;

/**
 * How the analytics SDK would send its events. The stand-in sends nothing, so the choice has no
 * effect.
 */
public enum StatReportStrategy {
    DEVELOPER
}
