/*
 * Application settings with defaults for startup, locking, storage, directory login and the remote
 * API; Lombok @Data supplies the accessors, equals and toString.
 */
package org.dalmevex.dicompasscamera.config;

import lombok.Data;

@Data
public class AppConfig {
    public static final String AUTH_NONE = "none";
    public static final String AUTH_PIN = "pin";
    public static final String AUTH_LDAP = "ldap";

    private Boolean autoStart = false;
    private Boolean lockSettings = false;
    private Boolean lockApp = false;
    private Boolean lockApi = false;
    /**
     * Stored as an Integer, so a PIN with leading zeros such as 0123 reads back as 123.
     */
    private Integer unlockPin = 1234;
    /**
     * Unlike the other fields, this defaults to null, so any caller reading it must handle the
     * unset case.
     */
    private String storagePath = null;
    private Boolean disableWifiSettings = false;

    // ldap
    private String ldapHost;
    private Integer ldapPort = 389;
    private Boolean ldapSsl = false;
    /**
     * Defaults to verifying the directory's certificate whenever ldapSsl is switched on.
     */
    private Boolean ldapSslTrustAll = false;
    /**
     * Holds one of the AUTH_ constants.
     */
    private String auth = AUTH_PIN;
    private String ldapDomain = "example.com";

    // api
    private Boolean apiServer = false;
    private String masterName = "primary";
    private String slaves = "";
    private String allowOrigin = "http://localhost:8080";
    private Boolean remoteFullScreen = true;
    private String allowedRemotes = "*";
}
