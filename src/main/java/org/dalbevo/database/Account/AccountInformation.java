/*
 * Holds the logged-in user's account as plain properties with getters and setters. Nothing here is
 * validated or filled in, so each field stays null, or 0 for credits, until its setter runs.
 */
package org.dalbevo.database.Account;

import java.sql.Date;

// The account of the logged in user, as the server answers it
public class AccountInformation {

    private String userId;
    private String userName;
    private String userEmail;
    /**
     * A java.sql.Date, whose toString gives the yyyy-mm-dd form that the example prints.
     */
    private Date expirationDate;
    /**
     * Remaining credits; the tests expect a login with 0 credits to be refused.
     */
    private int credits;
    private String type;

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getUserEmail() {
        return userEmail;
    }

    public void setUserEmail(String userEmail) {
        this.userEmail = userEmail;
    }

    public Date getExpirationDate() {
        return expirationDate;
    }

    public void setExpirationDate(Date expirationDate) {
        this.expirationDate = expirationDate;
    }

    public int getCredits() {
        return credits;
    }

    public void setCredits(int credits) {
        this.credits = credits;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
