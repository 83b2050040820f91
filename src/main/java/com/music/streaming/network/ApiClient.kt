/*
 * Declares the server endpoints for Retrofit. Each method returns an unexecuted Call, which the
 * caller must execute or enqueue.
 */
package com.music.streaming.network

import com.music.streaming.models.ChannelsResponse
import com.music.streaming.models.ConfigResponse
import com.music.streaming.models.LikeCountRequest
import com.music.streaming.models.LikeCountResponse
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

interface ApiClient {

    /**
     * Pages through channels filtered by the isBest value; page defaults to 0 and appId to 18.
     */
    @GET("channels")
    fun getChannels(
        @Query("isBest") is_best_channel: Int,@Query("page") page: Int = 0,@Query("appId") app_id:Int =18
    ): Call<ChannelsResponse>

    @GET("applications/{app_id}")
    fun getConfig(
        @Path("app_id") app_id: String = "18"
    ): Call<ConfigResponse>

    /**
     * Reuses the channels path with a name filter, so results arrive as ChannelsResponse; this
     * method sends the app id under the key app_id, not appId.
     */
    @GET("channels")
    fun search(
        @Query("name") name: String,
        @Query("page") page: Int,
        @Query("app_id") app_id: Int = 18
    ): Call<ChannelsResponse>

    /**
     * channel_id is put into the path, and the request object is sent as the JSON body.
     */
    @POST("channels/{channel_id}/like")
    fun likeCount(
        @Path("channel_id") channel_id: String,
        @Body likeCountRequest: LikeCountRequest
    ): Call<LikeCountResponse>



}
