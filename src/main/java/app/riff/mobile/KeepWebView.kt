package app.riff.mobile

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.webkit.WebView

/**
 * A WebView that keeps running behind the screen while audio plays.
 *
 * While `riffAllowed` and `riffPlaying` are both true, [onWindowVisibilityChanged],
 * [onVisibilityAggregated] and [onVisibilityChanged] are told the view is visible,
 * and [onPause] is skipped, so the page's timers and EQ animation keep going.
 * The rest of the time the real values pass straight through.
 */
class KeepWebView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : WebView(context, attrs) {

  /**
   * Ungated, a hidden window would report a non-visible state and the renderer would stop drawing
   * mid-song.
   */
  override fun onWindowVisibilityChanged(visibility: Int) {
    // While a song is actually playing, pretend we're visible so the renderer
    // keeps drawing. We tell the truth the rest of the time.
    val effective =
      if (riffAllowed && riffPlaying) View.VISIBLE else visibility
    super.onWindowVisibilityChanged(effective)
  }

  /**
   * Outside playback the real pause runs and the page's timers stop as usual.
   */
  override fun onPause() {
    // [WebView.onPause] stops the page's timers. Skip it while playing so the
    // page keeps running.
    if (riffAllowed && riffPlaying) return
    super.onPause()
  }

  override fun onVisibilityAggregated(isVisible: Boolean) {
    // Same idea: force "visible" while playing.
    val effective = (riffAllowed && riffPlaying) || isVisible
    super.onVisibilityAggregated(effective)
  }

  override fun onVisibilityChanged(changedView: View, visibility: Int) {
    // Only the view's own visibility is forced; changes reported for an ancestor pass through
    // unchanged.
    val effective = if (riffAllowed && riffPlaying && changedView === this)
      View.VISIBLE
    else visibility
    super.onVisibilityChanged(changedView, effective)
  }
}
