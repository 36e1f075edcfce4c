package com.vellatra.weather.api

import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient

import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.scalars.ScalarsConverterFactory

object HttpRetrofit {
    private var retrofit: Retrofit? = null


    /**
     * The system property weather.api.url, when set, replaces Constants.Http_Web as the server.
     * Builds one shared Retrofit lazily; the second null check inside the lock keeps two threads
     * from both building it.
     */
    fun getStringRetrofit(): Retrofit {
        if (retrofit == null) {
            synchronized(HttpRetrofit::class.java) {
                if (retrofit == null) {
                    // The scalars converter hands bodies back as raw String, matching ApiService's
                    // Flowable<String> and Call<String>.
                    retrofit = Retrofit.Builder()
                            .baseUrl(System.getProperty("weather.api.url", Constants.Http_Web))
                            .client(defaultOkHttpClient())
                            .addConverterFactory(ScalarsConverterFactory.create())
                            .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                            .build()
                }
            }
        }
        // Non-null here, since the locked block assigns retrofit whenever it was null.
        return retrofit!!
    }

    /**
     * Connect, write and read each get their own separate three-second limit.
     */
    private fun defaultOkHttpClient(): OkHttpClient {
        return OkHttpClient.Builder()
                .connectTimeout(3, TimeUnit.SECONDS)       //连接的超时时间
                .writeTimeout(3, TimeUnit.SECONDS)       //写入到服务器超时时间
                .readTimeout(3, TimeUnit.SECONDS)          //读取服务器返回数据时的超时时间
                .build()
    }

}
