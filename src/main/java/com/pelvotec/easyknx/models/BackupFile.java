package com.pelvotec.easyknx.models;

/**
 * One backup file as listed on the backups screen: its name, its creation date as display text and
 * its absolute path.
 */
public class BackupFile {

    private String name;
    private String creationDate;
    private String path;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCreationDate() {
        return creationDate;
    }

    public void setCreationDate(String creationDate) {
        this.creationDate = creationDate;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }
}
