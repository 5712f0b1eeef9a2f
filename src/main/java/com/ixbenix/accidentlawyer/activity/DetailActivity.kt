/*
 * Shows a bare spinner while it asks the backend for a post's detail, then starts PlayerActivity
 * with the post and the answer and closes itself; on an error answer or a failed call it shows a
 * toast and closes instead. The post must arrive as the Serializable extra postModel, and both
 * callbacks run on the main thread, so they can start activities and show toasts directly.
 */
package com.ixbenix.accidentlawyer.activity

import android.content.Intent
import android.os.Bundle
import android.widget.ProgressBar
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.ixbenix.accidentlawyer.model.DetailResponse
import com.ixbenix.accidentlawyer.model.PostModel
import com.ixbenix.accidentlawyer.retrofit.ApiClient
import com.ixbenix.accidentlawyer.retrofit.ApiService

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

// Fetches the post's detail, then hands both on to PlayerActivity.
class DetailActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(ProgressBar(this))
        val postModel = intent.getSerializableExtra("postModel") as PostModel
        title = postModel.post_title

        val apiService = ApiClient.client.create(ApiService::class.java)
        apiService.getDetail(postModel.id).enqueue(object : Callback<DetailResponse> {
            override fun onResponse(call: Call<DetailResponse>, response: Response<DetailResponse>) {
                val detailResponse = response.body()
                // Retrofit gives a null body for an error status, such as the 404 a detail request
                // can get, so that counts as a failure too.
                if (detailResponse == null) {
                    failed()
                    return
                }
                val intent = Intent(this@DetailActivity, PlayerActivity::class.java)
                intent.putExtra("postModel", postModel)
                intent.putExtra("detailResponse", detailResponse)
                startActivity(intent)
                // Finishing after the start keeps this spinner out of the back stack, so back from
                // the player does not return here.
                finish()
            }

            override fun onFailure(call: Call<DetailResponse>, t: Throwable) {
                failed()
            }
        })
    }

    private fun failed() {
        Toast.makeText(applicationContext, "Failed to load, cek your internet connection", Toast.LENGTH_SHORT).show()
        finish()
    }
}
