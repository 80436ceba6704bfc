package com.dordavo.client.network.model;

import com.google.gson.annotations.SerializedName;

/**
 * The answer of the auth paths and of the profile. The guest path reads getToken(), login and
 * register read getAccessToken(); both give the token that the server sent under either name.
 */
public class AuthResponse {
    private String token;
    @SerializedName("access_token")
    private String accessToken;
    private UserProfileResponse user;

    public String getToken() { return token != null ? token : accessToken; }
    public String getAccessToken() { return accessToken != null ? accessToken : token; }
    public UserProfileResponse getUser() { return user; }
}
