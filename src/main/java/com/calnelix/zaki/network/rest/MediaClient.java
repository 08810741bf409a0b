/*
 * Retrofit interface that uploads one image as a multipart part to the media endpoint and returns
 * the created Media.
 */
package com.calnelix.zaki.network.rest;

import com.calnelix.model.media.Media;

import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;

public interface MediaClient {
    @Multipart
    @POST("/wp-api/wp/v2/media")
    Call<Media> upload(
                    @Part("file\"; filename=\"pp.jpeg\" ") RequestBody file);
}
