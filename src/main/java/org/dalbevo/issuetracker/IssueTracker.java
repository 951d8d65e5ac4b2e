package org.dalbevo.issuetracker;

import java.util.logging.Level;
import java.util.logging.Logger;

// Reports an exception to the application's log, at a level that follows its priority
public class IssueTracker {

    private static final Logger LOG = Logger.getLogger(IssueTracker.class.getName());

    public static void reportIssue(Exception ex) {
        reportIssue(IssueTrackerConstants.MyPriority.Normal, ex);
    }

    public static void reportIssue(IssueTrackerConstants.MyPriority priority, Exception ex) {
        LOG.log(priority == IssueTrackerConstants.MyPriority.Major ? Level.SEVERE : Level.WARNING, ex.getMessage(), ex);
    }
}
