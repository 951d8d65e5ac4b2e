/*
 * Priorities for reported issues: IssueTracker logs Major as SEVERE and Normal as WARNING.
 */
package org.dalbevo.issuetracker;

public class IssueTrackerConstants {

    public enum MyPriority {
        Major,
        Normal
    }
}
