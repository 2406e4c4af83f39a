/*
 * Fetches the feed once, while the view model is constructed, parses the JSON body with Gson into
 * a DataModel and posts it to dataModel for observers. The request runs on OkHttp's threads, so
 * the constructor does not block; a failed call or a non-2xx reply is logged and leaves dataModel
 * without a value.
 */
package com.brivavan.live.football.tv.viewModel

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import com.brivavan.live.football.tv.R
import com.brivavan.live.football.tv.models.DataModel
import com.google.gson.Gson
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import java.io.IOException

/** Loads the feed from the address in R.string.feed_url once and keeps it for every screen. */
class ChannelViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Stays empty until a successful reply is parsed; observers then get the whole feed at once.
     */
    val dataModel = MutableLiveData<DataModel>()

    init {
        val request = Request.Builder().url(application.getString(R.string.feed_url)).build()
        OkHttpClient().newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                Log.d("Exception", "${e.message}")
            }

            override fun onResponse(call: Call, response: Response) {
                // use closes the response, and with it the body, on every path.
                response.use {
                    // postValue is needed because this callback runs off the main thread.
                    if (it.isSuccessful) dataModel.postValue(Gson().fromJson(it.body!!.string(), DataModel::class.java))
                    else Log.d("Exception", "feed: HTTP ${it.code}")
                }
            }
        })
    }
}
