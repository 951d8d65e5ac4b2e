/*
 * Serializable record of a user id, the host name, a version number, a database-access flag and a
 * buffer of XML bytes. The constructor sets the host name from the local machine, the version to
 * 0, the flag to false and the buffer to empty, and leaves userID null. ByteArrayOutputStream is
 * not serializable, so writeObject and readObject carry the buffer as a byte array after the
 * default fields.
 */
package org.dalbevo.database.UserData;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.InetAddress;
import java.net.UnknownHostException;

public class UserData implements Serializable {

    /**
     * A fixed id keeps streams written earlier readable after the class is recompiled.
     */
    private static final long serialVersionUID = 3768431626634397148L;
    private String userID;
    private String computerName;
    private Integer versionNumber;
    // written and read as its bytes by writeObject and readObject
    public transient ByteArrayOutputStream xmlData;
    private Boolean dbAccessSuccesful;

    public UserData() {
        try {
            computerName = InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException ex) {
            // An unresolvable local host leaves an empty name rather than null.
            computerName = "";
        }
        versionNumber = 0;
        xmlData = new ByteArrayOutputStream();
        dbAccessSuccesful = false;
    }

    private void writeObject(ObjectOutputStream out) throws IOException {
        out.defaultWriteObject();
        // Must stay after defaultWriteObject, because readObject reads the array in that same
        // position.
        out.writeObject(xmlData.toByteArray());
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        // The transient field is null after default reading, so a fresh buffer is needed before
        // its bytes are restored.
        xmlData = new ByteArrayOutputStream();
        xmlData.writeBytes((byte[]) in.readObject());
    }

    public void setDbAccessSuccesful(Boolean dbAccessSuccesful) {
        this.dbAccessSuccesful = dbAccessSuccesful;
    }

    public Boolean getDbAccessSuccesful() {
        return dbAccessSuccesful;
    }

    public String getComputerName() {
        return computerName;
    }

    public Integer getVersionNumber() {
        return versionNumber;
    }

    public void setComputerName(String computerName) {
        this.computerName = computerName;
    }

    public void setVersionNumber(Integer versionNumber) {
        this.versionNumber = versionNumber;
    }

    public String getUserID() {
        return userID;
    }

    public void setUserID(String userID) {
        this.userID = userID;
    }

}
