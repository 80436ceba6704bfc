/*
 * Declares Retrofit endpoints for services, SOS categories and orders, prices, unlock requests,
 * chat sending and coin claims. Most bodies and replies are untyped Gson JSON, so the caller
 * chooses and reads the field names.
 */
package com.dordavo.client.network;

import com.dordavo.client.network.model.PostChatMessageRequest;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.PATCH;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface ServiceApi {
    @GET("services")
    Call<JsonElement> getServices(@Query("category") String category);

    @GET("sos/categories")
    Call<List<SosCategoryDto>> getSosCategories();

    @POST("orders/sos")
    Call<JsonObject> createSosOrder(@Body JsonObject params);

    @GET("config/prices")
    Call<JsonObject> getPrices();

    @POST("orders/{id}/accept")
    Call<JsonObject> acceptOrder(@Path("id") int orderId);

    @PATCH("orders/{id}/status")
    Call<JsonObject> updateOrderStatus(
        @Path("id") int orderId,
        @Body JsonObject data
    );

    @POST("orders/{id}/finish")
    Call<JsonObject> finishOrder(
        @Path("id") int orderId,
        @Body JsonObject review
    );

    @POST("sos/unlock-request")
    Call<JsonObject> sendUnlockRequest(@Body JsonObject data);

    @POST("chat/send")
    Call<JsonObject> sendMessage(@Body PostChatMessageRequest message);

    @POST("coins/claim/{id}")
    Call<JsonObject> claimCoin(@Path("id") int coinId);

}
