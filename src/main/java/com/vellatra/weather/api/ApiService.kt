/*
 * Declares Retrofit POST endpoints whose path picks an .ashx handler; every map entry is sent as a
 * query parameter.
 */
package com.vellatra.weather.api

import io.reactivex.Flowable

import java.util.HashMap

import retrofit2.Call
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.QueryMap

/**
 * @Function: 网络请求
 */
interface ApiService {

    @POST("{Get}.ashx")
    fun getData(@Path("Get") api: String, @QueryMap map: HashMap<String, String>): Flowable<String>

    /**
     * Unlike getData, this returns a Call that the caller must execute or enqueue.
     */
    @POST("{Get}.ashx")
    fun getString(@Path("Get") api: String, @QueryMap map: Map<String, String>): Call<String>

}
