/*
 * Plays a local audio or video file with one shared set of controls. Audio gets a MediaPlayer
 * built in a disposable effect, while video uses a VideoView whose internal MediaPlayer is handed
 * over by its prepared callback. Either way the prepared player lands in the `player` state, and
 * the slider, play/pause button and speed chips stay disabled while it is null. A polling effect
 * copies the playback position into the slider while playing, and the completion listeners clear
 * `isPlaying`.
 */
package com.torrobex.reader.ui.viewer

import android.media.MediaPlayer
import android.widget.VideoView
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.AudioFile
import androidx.compose.material.icons.rounded.Pause
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import com.torrobex.reader.R
import com.torrobex.reader.data.model.DocumentItem
import com.torrobex.reader.engine.FileTypeDetector
import java.io.File
import kotlinx.coroutines.delay

/**
 * Plays audio through a MediaPlayer of its own and video in a VideoView; both are driven through
 * the MediaPlayer once it is prepared: play/pause, seek and playback speed.
 */
@Composable
fun MediaViewerScreen(
    document: DocumentItem,
    localFile: File,
    onBack: () -> Unit
) {
    // Decided from the name and MIME type; it picks both which player is built and what fills the
    // centre box.
    val isAudio = FileTypeDetector.isAudio(document.name, document.mimeType)
    // Stays null until a player reports it is prepared, so the controls below only act on a
    // prepared player.
    var player by remember { mutableStateOf<MediaPlayer?>(null) }
    var isPlaying by remember { mutableStateOf(false) }
    // Milliseconds, the unit that MediaPlayer.currentPosition and seekTo use.
    var position by remember { mutableIntStateOf(0) }
    // Only marks which chip is selected; the player's own speed is set in the chip's click
    // handler.
    var speed by remember { mutableFloatStateOf(1f) }

    if (isAudio) {
        // Keyed on the path, so a new file disposes and releases the old player before a fresh one
        // is built; video files skip this block.
        DisposableEffect(localFile.absolutePath) {
            val mediaPlayer = MediaPlayer().apply {
                setDataSource(localFile.absolutePath)
                // The player is published only after preparation finishes, which keeps the
                // controls disabled until then.
                setOnPreparedListener { player = it }
                setOnCompletionListener { isPlaying = false }
                // Returns at once; the prepared listener above runs later, when preparation is
                // done.
                prepareAsync()
            }
            onDispose {
                // The state is cleared before release, so a recomposition does not hand the
                // released player to the controls.
                player = null
                mediaPlayer.release()
            }
        }
    }

    // The slider follows the playback position only while playing.
    LaunchedEffect(player, isPlaying) {
        // The effect restarts whenever isPlaying or player changes, so a pause ends this loop and
        // a new start begins a fresh one. Polling every 500 ms means the slider can lag the real
        // position by up to half a second.
        while (isPlaying) {
            // Reads 0 while no player is set.
            position = player?.currentPosition ?: 0
            delay(500)
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(document.name, maxLines = 1, overflow = TextOverflow.Ellipsis) },
                navigationIcon = { BackNavigationIcon(onBack) }
            )
        }
    ) { padding ->
        Column(Modifier.fillMaxSize().padding(padding).padding(16.dp)) {
            // Takes all height left over after the controls below.
            Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) {
                if (isAudio) {
                    Icon(Icons.Rounded.AudioFile, null, Modifier.size(96.dp), tint = MaterialTheme.colorScheme.primary)
                } else {
                    // The VideoView owns its MediaPlayer; only the reference from its prepared
                    // callback is kept, and stopPlayback runs when the view is released.
                    AndroidView(
                        factory = { context ->
                            VideoView(context).apply {
                                setVideoPath(localFile.absolutePath)
                                // The same hand-over as the audio branch, so the controls work the
                                // same way for both.
                                setOnPreparedListener { player = it }
                                setOnCompletionListener { isPlaying = false }
                            }
                        },
                        onRelease = { it.stopPlayback() }
                    )
                }
            }
            // Read once per composition, so the slider, button and chips all act on the same
            // player.
            val mediaPlayer = player
            // Each drag step seeks at once. The upper bound is the duration coerced to at least 1,
            // so the range stays non-empty when there is no player or the duration is not
            // positive: with no player it is 0..1.
            Slider(
                value = position.toFloat(),
                onValueChange = {
                    position = it.toInt()
                    mediaPlayer?.seekTo(position)
                },
                valueRange = 0f..(mediaPlayer?.duration ?: 0).coerceAtLeast(1).toFloat(),
                enabled = mediaPlayer != null
            )
            // Calls pause or start, then flips isPlaying; the flip is what starts or stops the
            // position loop.
            IconButton(enabled = mediaPlayer != null, onClick = {
                if (isPlaying) mediaPlayer?.pause() else mediaPlayer?.start()
                isPlaying = !isPlaying
            }) {
                Icon(if (isPlaying) Icons.Rounded.Pause else Icons.Rounded.PlayArrow, null)
            }
            Text(stringResource(R.string.playback_speed), style = MaterialTheme.typography.labelLarge)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Four fixed speeds; the chip equal to speed is selected, which is 1x at first.
                listOf(0.5f, 1f, 1.5f, 2f).forEach { value ->
                    FilterChip(
                        selected = speed == value,
                        enabled = mediaPlayer != null,
                        onClick = {
                            // Setting a speed on a paused player starts it, so the pause is kept.
                            mediaPlayer!!.playbackParams = mediaPlayer.playbackParams.setSpeed(value)
                            if (!isPlaying) mediaPlayer.pause()
                            speed = value
                        },
                        label = { Text("${value}x") }
                    )
                }
            }
        }
    }
}
