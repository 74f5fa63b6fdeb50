/*
 * Holds a notification id plus two untyped object and int payload slots; the constructor sets only
 * the id, which matchesId compares.
 */
package com.elmetia.notification;

public class Notification {

    public int notificationId;
    
    public Object firstObject;
    public int firstInt;
    
    public Object secondObject;
    public int secondInt;
    
    public Notification(int notificationId)
    {
        this.notificationId = notificationId;
    }
    
    public boolean matchesId(int notificationId)
    {
        return this.notificationId == notificationId;
    }

}
