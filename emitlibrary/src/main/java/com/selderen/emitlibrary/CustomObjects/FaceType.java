/*
 * Pairs an icon resource ID and a description with an int face type value. Each field is set and
 * read directly, with no checks and no defaults beyond Java's zero and null.
 */
package com.selderen.emitlibrary.CustomObjects;

public class FaceType
{
    private int icon_ResID;
    private String description;
    private int faceType;

    public void setIcon_ResID(int icon_ResID)
    {
        this.icon_ResID = icon_ResID;
    }

    public void setDescription(String description)
    {
        this.description = description;
    }

    public void setFaceType(int faceType)
    {
        this.faceType = faceType;
    }

    public int getIcon_ResID()
    {
        return icon_ResID;
    }

    public String getDescription()
    {
        return description;
    }

    public int getFaceType()
    {
        return faceType;
    }
}
