package com.ixbenix.accidentlawyer.retrofit

import android.os.Handler
import android.os.Looper
import com.ixbenix.accidentlawyer.BASE_URL
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object ApiClient {
    private val mainThread = Handler(Looper.getMainLooper())

    // Built on each use, so it always follows the BASE_URL setting. Answers come on the main
    // thread, where the activities touch their views.
    val client: Retrofit
        get() = Retrofit.Builder()
            .baseUrl(BASE_URL)
            .callbackExecutor { mainThread.post(it) }
            .addConverterFactory(GsonConverterFactory.create())
            .build()
}
