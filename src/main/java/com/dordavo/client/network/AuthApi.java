/*
 * Declares the Retrofit auth endpoints; every method returns an AuthResponse Call that the caller
 * must execute or enqueue. Login and register send their request objects as the JSON body.
 */
package com.dordavo.client.network;

import com.dordavo.client.network.model.AuthResponse;
import com.dordavo.client.network.model.LoginRequest;
import com.dordavo.client.network.model.RegisterRequest;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;

public interface AuthApi {

    /**
     * Takes no arguments and sends no body.
     */
    @POST("auth/guest-token")
    Call<AuthResponse> getGuestToken();

    @POST("client/auth/login")
    Call<AuthResponse> login(@Body LoginRequest request);

    @POST("client/auth/register")
    Call<AuthResponse> register(@Body RegisterRequest request);

    @GET("client/auth/profile")
    Call<AuthResponse> getProfile();
}
