/*
 * Immutable record pairing a phone number with a status text and a three-state online status.
 */
package com.zaldatia.syncadapter;

public class UserStatus {
     /**
      * NOT_ZALDATIA_USER is a third value apart from ONLINE and OFFLINE, so a check for OFFLINE
      * alone does not cover it.
      */
     public enum OnlineStatus {ONLINE, OFFLINE, NOT_ZALDATIA_USER};

     private final String phoneNumber;
     private final String statusString;
     private final OnlineStatus onlineStatus;

     public UserStatus(String phoneNumber, String statusString, OnlineStatus onlineStatus) {
          this.phoneNumber = phoneNumber;
          this.statusString = statusString;
          this.onlineStatus = onlineStatus;
     }

     public String getPhoneNumber() {
          return phoneNumber;
     }

     public String getStatusString() {
          return statusString;
     }

     public OnlineStatus getOnlineStatus() {
          return onlineStatus;
     }
}
