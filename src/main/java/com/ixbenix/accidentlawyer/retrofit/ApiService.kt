/*
 * Retrofit endpoints resolved against BASE_URL: getPost(2) sends GET posts?page=2, getDetail(7)
 * sends GET detail?id=7, and getMore takes no parameters.
 */
package com.ixbenix.accidentlawyer.retrofit

import com.ixbenix.accidentlawyer.model.DetailResponse
import com.ixbenix.accidentlawyer.model.MoreResponse
import com.ixbenix.accidentlawyer.model.PostResponse
import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Query

interface ApiService {
    @GET("posts")
    fun getPost(@Query("page") page: Int): Call<PostResponse>

    @GET("more")
    fun getMore(): Call<MoreResponse>

    @GET("detail")
    fun getDetail(@Query("id") id: Int): Call<DetailResponse>
}
