/*
 * Declares the Retrofit chat endpoints. Replies come back as raw Gson JsonObjects, so callers read
 * fields by name.
 */
package com.dordavo.client.network;

import com.dordavo.client.network.model.PostChatMessageRequest;
import com.google.gson.JsonObject;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface ChatApi {

    @POST("chat/messages")
    Call<JsonObject> postSosSignal(@Body PostChatMessageRequest request);

    /**
     * recipientId is a long and is placed in the URL path.
     */
    @POST("chat/private/{recipientId}")
    Call<JsonObject> postPrivateMessage(
        @Path("recipientId") long recipientId,
        @Body PostChatMessageRequest request
    );

    @GET("chat/messages")
    Call<List<JsonObject>> getDialogueHistory(@Query("limit") int limit, @Query("offset") int offset);
}
