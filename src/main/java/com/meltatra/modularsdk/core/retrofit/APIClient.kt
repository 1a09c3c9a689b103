package com.meltatra.modularsdk.core.retrofit

import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class APIClient {

    companion object {

        /**
         * Builds a new OkHttpClient and Retrofit on every call. Each request logs full bodies and
         * has 30-second connect, write and read timeouts.
         */
        fun getClient(): Retrofit {
            val interceptor = HttpLoggingInterceptor().apply {
                level = HttpLoggingInterceptor.Level.BODY
            }

            val client = OkHttpClient.Builder()
                .connectTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .addInterceptor(interceptor)
                .build()

            // The base URL ends in a slash so relative paths such as data/ingest resolve under v1.
            return Retrofit.Builder()
                .baseUrl("https://api-dev.example/v1/")
                .addConverterFactory(GsonConverterFactory.create())
                .client(client)
                .build()
        }
    }

}
