/*
 * Holds a session token string with a sliding expiry. touch, called at construction and on each
 * authenticated request, sets the expiry to now plus the validity in minutes. isExpired is true
 * once that moment has passed, and two tokens are equal when their strings are equal.
 */
package org.dalmevex.dicompasscamera.api;

import java.util.Calendar;
import java.util.Date;

public class AuthToken {
    private String token;
    private int validity;
    private Date expires;

    public AuthToken(String token, int validityMinutes) {
        this.token = token;
        this.validity = validityMinutes;
        touch();
    }

    public void touch() {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.MINUTE, validity);
        expires = c.getTime();
    }

    public boolean isExpired() {
        return expires.before(new Date());
    }

    public String getToken() {
        return token;
    }

    @Override public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        AuthToken authToken = (AuthToken) o;

        return token.equals(authToken.token);

    }

    @Override public int hashCode() {
        return token.hashCode();
    }
}
