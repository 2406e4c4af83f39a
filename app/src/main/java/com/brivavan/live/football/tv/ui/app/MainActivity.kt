package com.brivavan.live.football.tv.ui.app

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.brivavan.live.football.tv.R

/** The launcher: hosts the navigation graph, which starts at the home screen. */
class MainActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.football_main)
    }
}
