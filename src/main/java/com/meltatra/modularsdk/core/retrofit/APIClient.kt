package com.meltatra.modularsdk.core.retrofit

import com.meltatra.modularsdk.core.BuildConfig

import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class APIClient {

    companion object {

        /**
         * The ingest server's base URL, ending in a slash. An app or a test may point it elsewhere
         * before sending.
         */
        var baseUrl: String = "https://api-dev.example/v1/"

        /**
         * Builds a new OkHttpClient and Retrofit on every call. Each request logs full bodies in
         * debug builds only and has 30-second connect, write and read timeouts.
         */
        fun getClient(): Retrofit {
            val interceptor = HttpLoggingInterceptor().apply {
                level = if (BuildConfig.DEBUG) HttpLoggingInterceptor.Level.BODY else HttpLoggingInterceptor.Level.NONE
            }

            val client = OkHttpClient.Builder()
                .connectTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .addInterceptor(interceptor)
                .build()

            // The base URL ends in a slash so relative paths such as data/ingest resolve under v1.
            return Retrofit.Builder()
                .baseUrl(baseUrl)
                .addConverterFactory(GsonConverterFactory.create())
                .client(client)
                .build()
        }
    }

}
