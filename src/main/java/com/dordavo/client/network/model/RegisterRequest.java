/*
 * Register call body holding the phone and password as given.
 */
package com.dordavo.client.network.model;

public class RegisterRequest {
    private final String phone;
    private final String password;

    public RegisterRequest(String phone, String password) {
        this.phone = phone;
        this.password = password;
    }
}
