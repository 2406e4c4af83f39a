/*
 * Plays one channel: it reads the Channel from the "channel" argument, shows its name above a
 * VideoView that streams the channel's link, and starts playback at once. When the video ends it
 * sets the shared AdsConfig.videoFinish flag, which other screens can read.
 */
package com.brivavan.live.football.tv.ui.app.fragments

import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.VideoView
import androidx.fragment.app.Fragment
import com.brivavan.live.football.tv.models.Channel
import com.brivavan.live.football.tv.utils.objects.AdsConfig

/** Plays the chosen channel's link; a finished video sets AdsConfig.videoFinish. */
class PlayerFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // The cast fails if the argument is missing, so this screen must be opened with directions
        // that carry a channel.
        val channel = requireArguments().getSerializable("channel") as Channel
        val video = VideoView(requireContext())
        // Set before playback starts so a very short stream cannot end unseen.
        video.setOnCompletionListener { AdsConfig.videoFinish = true }
        // A null link becomes an empty Uri, which gives the player nothing to play.
        video.setVideoURI(Uri.parse(channel.link ?: ""))
        video.start()
        return LinearLayout(requireContext()).apply {
            orientation = LinearLayout.VERTICAL
            addView(TextView(context).apply { text = channel.name; textSize = 20f })
            // Full width, height following the video's own size.
            addView(video, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
        }
    }
}
