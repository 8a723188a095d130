/*
 * Shows, full screen, a View passed in through the companion object. A caller sets `view` before
 * starting this activity. onCreate hides the status and navigation bars, records itself in
 * `activity` and attaches `view` to the mainVideoView frame.
 */
package com.ralnerel.hybrid

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity

class VideoView : AppCompatActivity() {
    companion object {
        /**
         * Starts as an instance built directly and is replaced by the started activity in
         * onCreate.
         */
        var activity: VideoView = VideoView()
        var view: View? = null
    }

    @SuppressLint("InlinedApi", "SourceLockedOrientationActivity")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val decorView: View = window.decorView
        val uiOptions: Int = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_FULLSCREEN
        decorView.systemUiVisibility = uiOptions

        setContentView(R.layout.activity_video_view)

        activity = this
        // addView throws if `view` is null or already has a parent.
        findViewById<FrameLayout>(R.id.mainVideoView).addView(view)
    }
}
