/*
 * Full-screen TV playback for live channels, on-demand episodes and stored recordings, built on
 * one ExoPlayer that this activity owns between onStart and onStop. onCreate turns intent extras,
 * or a restored Bundle, into the current item's fields and builds the view, while onStart creates
 * a player or takes over the guide preview's player, attaches one shared listener and loads the
 * item through prepare(). From then on, save() copies the player's position and play state back
 * into the fields and records on-demand progress both in the profile's local library and through
 * ViewingSync. For an episode queue, nextEpisode() may first refresh synced progress, and
 * nextEpisodeReady() then rewrites the item fields and calls prepare() again on the same player.
 * Live playback can also swap in a rebuilt player through LiveRecovery, or hand the running player
 * back to the guide instead of releasing it.
 */
package com.lorlatra.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MediaMetadata;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.TrackSelectionOverride;
import androidx.media3.common.VideoSize;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.AspectRatioFrameLayout;
import androidx.media3.ui.PlayerView;

import java.util.ArrayList;
import java.util.Objects;
import java.util.function.Consumer;

import org.json.JSONArray;

public final class PlayerActivity extends Activity {
  /**
   * Null before onStart, after onStop and after returnToGuide hands it off, so most methods check
   * it before use.
   */
  ExoPlayer player;
  PlayerView view;
  PlayerOverlay controls;
  RemoteSettings.Input remote;
  LivePlayback live;
  SharedPreferences settings;
  SharedPreferences library;
  String libraryItemKey;
  WatchTime watchTime;
  Player.Listener playbackListener;
  /**
   * Sync session for the current on-demand key; viewingMediaKey records which key it was opened
   * for, so beginViewing reuses it instead of opening a second one.
   */
  ViewingSync.Handle viewingHandle;
  ViewingSync.Binding viewingBinding;
  ViewingSync.Bookmark viewingBookmark;
  String viewingProfile, viewingMediaKey;
  /**
   * skipViewingSync means only this TV's saved positions are used; recoveryVisible gates whether
   * rebuildLivePlayer may swap players.
   */
  boolean skipViewingSync, recoveryVisible;
  AlertDialog episodeCheck;
  LiveRecovery recovery;
  String url, key, name, scope;
  /**
   * These fields and position describe the item being played; save() refreshes position and play
   * from the player, and prepare() feeds them back into it.
   */
  boolean vod, resetProgress, play = true, episodePrompt;
  long position;
  JSONArray queue = new JSONArray();
  /**
   * next indexes the queue entry to play after the current one; episodeRequest is bumped to make
   * pending sync callbacks stale.
   */
  int next, episodeRequest;
  ChannelFrame channelFrame;
  Runnable frameChange = () -> {};
  /**
   * Text describing the outcome of the last pip() attempt.
   */
  String pipStatus = "Not requested";

  /**
   * All callbacks run on the main thread, the same thread as the lifecycle methods that touch the
   * player.
   */
  final Handler timer = new Handler(Looper.getMainLooper());
  /**
   * Checkpoint posted 10 seconds after onStart and every 10 seconds after that; it is removed in
   * onStop and returnToGuide. When the sleep timer has expired it closes the whole task instead of
   * saving.
   */
  final Runnable checkpoint = new Runnable() {
    @Override public void run() {
      if (SleepTimer.expired()) {
        finishAffinity();
        return;
      }
      save();
      timer.postDelayed(this, 10_000);
    }
  };

  @Override public void onCreate(Bundle state) {
    super.onCreate(state);
    PipControl.close();
    settings = getSharedPreferences("settings", MODE_PRIVATE);
    scope = getIntent().getStringExtra("scope");
    key = getIntent().getStringExtra("mediaKey");
    libraryItemKey = getIntent().getStringExtra("libraryItemKey");
    vod = getIntent().getBooleanExtra("vod", false);
    viewingProfile = Profiles.active;
    // The binding is captured under the profile active at launch; beginViewing later refuses to
    // use it under a different profile.
    viewingBinding = ViewingSync.capture(this, scope);
    resetProgress = getIntent().getBooleanExtra("resetProgress", false);
    skipViewingSync = getIntent().getBooleanExtra("skipViewingSync", false);
    // Opting out of sync drops both the binding and any bookmark passed in the intent.
    if (skipViewingSync) viewingBinding = null;
    viewingBookmark = skipViewingSync ? null : ViewingSync.readBookmark(this, getIntent());
    // Local progress is stored per scope and per profile, under "playback" when no scope was
    // given.
    library = getSharedPreferences(Profiles.store("library-" + (scope == null
        ? "playback" : scope), viewingProfile), MODE_PRIVATE);
    url = getIntent().getStringExtra("url");
    name = getIntent().getStringExtra("name");
    var recording = getIntent().getStringExtra("recording");
    // A recording replaces the url with its stored URI; other urls must pass validation. Either
    // failure finishes the activity before any view exists, which is why onStart checks url and
    // view for null.
    if (recording != null) {
      try { url = RecordStore.uri(this, recording); } catch (Exception e) { finish(); return; }
    }
    else {
      try { Playlist.validateUrl(url); } catch (Exception e) { finish(); return; }
    }
    // After recreation the saved Bundle wins over the intent. On a fresh on-demand start, a synced
    // bookmark wins over this TV's saved position.
    if (state != null) {
      position = state.getLong("position");
      play = state.getBoolean("play", true);
      url = state.getString("url", url);
      key = state.getString("key", key);
      name = state.getString("name", name);
      next = state.getInt("next");
    }
    else if (vod && key != null) {
      position = viewingBookmark != null ? viewingBookmark.position
          : Library.savedPosition(library, key);
    }
    // A missing or unparsable queue leaves the empty array, so every next < queue.length() check
    // fails and no next episode is offered.
    try { queue = new JSONArray(getIntent().getStringExtra("queue")); } catch (Exception e) {}
    remote = new RemoteSettings.Input(this, vod ? "vod" : "live", this::remoteAction);
    view = new PlayerView(this);
    view.setKeepScreenOn(true);
    view.setUseController(false);
    // Unless the blackSwitch setting is on, the last frame stays on screen while the player is
    // reset, for example during a channel change.
    view.setKeepContentOnPlayerReset(!settings.getBoolean("blackSwitch", false));
    channelFrame = new ChannelFrame(view);
    view.setShowBuffering(PlayerView.SHOW_BUFFERING_WHEN_PLAYING);
    var root = new android.widget.FrameLayout(this);
    if (vod) {
      getWindow().setBackgroundDrawable(new ColorDrawable(Color.BLACK));
      root.setBackgroundColor(Color.BLACK);
      view.setBackgroundColor(Color.BLACK);
      view.setShutterBackgroundColor(Color.BLACK);
    }
    root.addView(view, new android.widget.FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.MATCH_PARENT));
    root.addView(controls = new PlayerOverlay(this),
        new android.widget.FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    setContentView(root);
    resize();
    // Only live, non-recording playback gets a LivePlayback; with live left null, channel
    // stepping, multiview return and automatic recovery are all disabled.
    if (!vod && recording == null) {
      live = new LivePlayback(this);
      live.load();
    }
  }

  /**
   * Leaves live playback for the guide without stopping the stream. Every attachment this activity
   * made to the player (checkpoint, listener, watch time, view, recovery) is removed before the
   * hand-off, and player is nulled so onStop, running after finish(), does not release the player
   * the guide now owns. With no live player there is nothing to hand over, so it simply finishes.
   */
  void returnToGuide() {
    if (vod || live == null || player == null) { finish(); return; }
    save();
    closeRecovery();
    timer.removeCallbacks(checkpoint);
    player.removeListener(playbackListener);
    if (watchTime != null) { watchTime.close(); watchTime = null; }
    view.setPlayer(null);
    // Hand the running player over to the guide preview instead of releasing it.
    GuidePlayback.offer(player, url);
    player = null;
    startActivity(new Intent(this, GuideActivity.class)
        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
    overridePendingTransition(0, 0);
    finish();
  }

  /**
   * Maps action names from the remote mapping to player operations; unknown names do nothing.
   * Seeks use the overlay's current step in both directions.
   */
  void remoteAction(String action) {
    switch (action) {
      case "pause" -> toggle();
      case "rewind" -> seek(-controls.seekStep());
      case "forward" -> seek(controls.seekStep());
      case "restart" -> restart();
      case "favorite" -> { if (!vod) controls.toggleFavorite(); }
      case "episode" -> {
        // Only offered for on-demand playback while queue entries remain after the current one.
        if (vod && next < queue.length()) nextEpisode();
      }
      case "channelPrevious" -> { if (live != null) live.step(-1); }
      case "channelNext" -> { if (live != null) live.step(1); }
      case "guide" -> returnToGuide();
      case "controls" -> controls.show(1);
      case "tools" -> { controls.tool = 0; controls.show(2); }
      case "settings" -> startActivity(new Intent(this, SettingsActivity.class));
      case "stop" -> finish();
    }
  }

  /**
   * Reads the stored aspect; any value other than "fill" or "zoom", including a missing one, falls
   * back to fit.
   */
  void resize() {
    String aspect = settings.getString("aspect", "fit");
    view.setResizeMode(aspect.equals("fill")
        ? AspectRatioFrameLayout.RESIZE_MODE_FILL
        : aspect.equals("zoom") ? AspectRatioFrameLayout.RESIZE_MODE_ZOOM
            : AspectRatioFrameLayout.RESIZE_MODE_FIT);
  }

  @Override protected void onActivityResult(int code, int result, Intent data) {
    super.onActivityResult(code, result, data);
    // A channel picked in multiview switches this live playback to it,
    // unless it is hidden or already playing.
    if (code != MultiviewReturn.REQUEST || live == null || live.rules == null) return;
    var selected = MultiviewReturn.selected(result, data);
    if (selected == null || live.rules.hidden(selected)
        || selected.url.equals(url)) return;
    live.quickChange(selected);
  }

  @Override protected void onStart() {
    super.onStart();
    recoveryVisible = true;
    if (url == null || view == null || isFinishing()) return;
    // The "vod" choice sends only on-demand items out because && binds tighter than ||; local
    // file: urls are always played here. If no app can open the stream, playback falls through to
    // the built-in player.
    var playerChoice = settings.getString("externalPlayer", "never");
    if (!url.startsWith("file:")
        && (playerChoice.equals("always") || playerChoice.equals("vod") && vod)) {
      try {
        startActivity(new Intent(Intent.ACTION_VIEW)
            .setDataAndType(Uri.parse(url), "video/*")
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
        finish();
        return;
      } catch (ActivityNotFoundException ignored) {
        android.widget.Toast.makeText(this,
            "No external player installed. Using Hit Fire TV.",
            android.widget.Toast.LENGTH_SHORT).show();
      }
    }
    // Taking over the guide's player is allowed only when the intent asks for it and the guide is
    // showing the same url full screen with a pending player. That player is already loaded, so
    // prepare() is skipped for it below.
    var handoff = getIntent().getBooleanExtra("previewHandoff", false)
        && GuidePlayback.fullscreen && url.equals(GuidePlayback.url)
        && GuidePlayback.pending != null;
    player = handoff ? GuidePlayback.take() : PlayerFactory.create(this);
    view.setPlayer(player);
    // Watch time is tracked for anything that is not on-demand, so recordings count too.
    if (!vod) watchTime = new WatchTime(this, player);
    if (live != null) recovery = new LiveRecovery(player, this::rebuildLivePlayer);
    // Passing true lets the player manage audio focus itself.
    player.setAudioAttributes(new AudioAttributes.Builder()
        .setUsage(C.USAGE_MEDIA).setContentType(C.AUDIO_CONTENT_TYPE_MOVIE).build(), true);
    player.setHandleAudioBecomingNoisy(true);
    // The preferred audio language comes from settings, and text tracks stay disabled unless
    // subtitles were switched on.
    player.setTrackSelectionParameters(player.getTrackSelectionParameters().buildUpon()
        .setPreferredAudioLanguage(settings.getString("audio", ""))
        .setTrackTypeDisabled(C.TRACK_TYPE_TEXT,
            !settings.getBoolean("subtitles", false)).build());
    player.addListener(playbackListener = new Player.Listener() {
      @Override public void onPlayWhenReadyChanged(boolean ready, int reason) {
        // Saving on every play or pause change while ready keeps progress current between
        // checkpoints.
        if (vod && player != null && player.getPlaybackState() == Player.STATE_READY) save();
      }
      @Override public void onPlaybackStateChanged(int state) {
        if (vod && state == Player.STATE_READY) save();
        if (state == Player.STATE_ENDED) {
          if (key != null) {
            // Completion is saved as finished progress; live channels drop their position.
            if (vod) saveViewing(true); else library.edit().remove("position-" + key).apply();
          }
          position = 0;
          // Position is reset first, so an ended item with no further queue entry restarts from 0
          // if prepared again. With autonext, which defaults to on, the next entry starts without
          // asking.
          if (next >= queue.length()) return;
          if (settings.getBoolean("autonext", true)) nextEpisode();
          else new TvDialog(PlayerActivity.this)
              .setTitle("Play next episode?")
              .setPositiveButton("Play", (dialog, which) -> nextEpisode())
              .setNegativeButton("Back", (dialog, which) -> finish()).show();
        }
      }
      @Override public void onPlayerError(PlaybackException error) {
        // Live failures only show a notice; the error dialog below is for everything else.
        if (live != null) {
          android.widget.Toast.makeText(PlayerActivity.this,
              "Connection interrupted. Reconnecting…",
              android.widget.Toast.LENGTH_SHORT).show();
          return;
        }
        if (isFinishing()) return;
        var dialog = new TvDialog(PlayerActivity.this)
            .setTitle("Unable to play this stream")
            .setMessage("Check your connection and service access, then try again.")
            .setPositiveButton("Retry", (ignored, which) -> {
              // Retry prepares the same player again at its current item.
              if (player != null) { player.prepare(); player.play(); }
            })
            .setNegativeButton("Back", (ignored, which) -> finish());
        if (live != null) dialog.setNeutralButton("Next channel", (ignored, which) -> live.step(1));
        dialog.show();
      }

      @Override public void onVideoSizeChanged(VideoSize size) {
        FrameRate.apply(PlayerActivity.this);
      }
      @Override public void onRenderedFirstFrame() {
        channelFrame.rendered();
      }
    });
    // The first checkpoint is posted only after the player exists, because save() needs it.
    if (!handoff) prepare();
    controls.requestFocus();
    if (getIntent().getBooleanExtra("quietEntry", false)) controls.hide();
    else controls.show(1);
    timer.postDelayed(checkpoint, 10_000);
  }

  /**
   * LiveRecovery calls this with the player it was watching. The swap runs only while that player
   * is still the current one, was meant to be playing without suppression, is visible, and is
   * still on this url; so a late request after a channel change, a stop or a pause does nothing.
   */
  void rebuildLivePlayer(ExoPlayer old, LiveRecoveryPolicy policy) {
    if (vod || live == null || player != old || !recoveryVisible
        || isFinishing() || isDestroyed() || !old.getPlayWhenReady()
        || old.getPlaybackSuppressionReason() != Player.PLAYBACK_SUPPRESSION_REASON_NONE) return;
    var item = old.getCurrentMediaItem();
    if (item == null || item.localConfiguration == null
        || !url.equals(item.localConfiguration.uri.toString())) return;
    // The replacement is built before the old player is torn down, and the watchers tied to the
    // old one (recovery, pending frame change, listener, watch time) are detached before the field
    // is switched.
    var replacement = RecoverySwap.prepare(this, old, item);
    closeRecovery();
    view.removeCallbacks(frameChange);
    channelFrame.clear();
    old.removeListener(playbackListener);
    if (watchTime != null) { watchTime.close(); watchTime = null; }
    player = replacement;
    // The new recovery keeps the policy handed in, so recovery state carries across rebuilds.
    recovery = new LiveRecovery(replacement, policy, this::rebuildLivePlayer);
    try {
      view.setPlayer(null);
      RecoverySwap.release(old);
      view.setPlayer(replacement);
      replacement.addListener(playbackListener);
      watchTime = new WatchTime(this, replacement);
      replacement.prepare();
      controls.invalidate();
    } catch (RuntimeException e) {
      RecoverySwap.release(old);
      RecoverySwap.failed(recovery, "fullscreen-bind", e);
    }
  }

  void closeRecovery() {
    if (recovery != null) { recovery.close(); recovery = null; }
  }

  @Override protected void onPause() {
    // Bumping the counter makes any in-flight saved-progress check stale, and the dismissed check
    // dialog no longer blocks nextEpisode.
    episodeRequest++;
    if (episodeCheck != null) { episodeCheck.dismiss(); episodePrompt = false; }
    // Playback stays visible while paused only in picture-in-picture.
    recoveryVisible = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
        && isInPictureInPictureMode();
    // Recovery keeps running while paused only when the playback is still visible in
    // picture-in-picture.
    if (recovery != null) recovery.setActive(recoveryVisible);
    save();
    super.onPause();
  }

  /**
   * Loads the current fields into the player. A url the active profile may not open ends the
   * activity. For on-demand items it opens the sync session, records the episode against its
   * library item, and applies a pending reset as zero progress both locally and in sync, using the
   * stored duration for the key (0 if none).
   */
  void prepare() {
    if (!Profiles.allowedUrl(url)) { finish(); return; }
    if (vod) {
      beginViewing();
      Library.trackEpisode(library, libraryItemKey, key);
      if (resetProgress) {
        position = 0;
        Library.saveProgress(library, libraryItemKey, key, 0,
            library.getLong("duration-" + key, 0), false);
        ViewingSync.progress(viewingHandle, 0,
            library.getLong("duration-" + key, 0), false);
        resetProgress = false;
        // Consume the one-shot reset across Activity recreation.
        getIntent().removeExtra("resetProgress");
      }
    }
    player.setMediaItem(new MediaItem.Builder().setUri(url)
        .setMediaMetadata(new MediaMetadata.Builder().setTitle(name).build()).build());
    // Seeking before prepare starts loading at the saved position, for example 90_000 ms for a
    // bookmark at 1:30.
    player.seekTo(position);
    player.prepare();
    player.setPlayWhenReady(play);
  }

  /**
   * Starts the next queue entry, first refreshing synced progress when sync is in use. Without
   * sync (skipped, no binding, or the service not enabled) it goes straight to nextEpisodeReady,
   * where a skipped sync also forces the local position. Nothing happens while another prompt is
   * open or no entry exists at next.
   */
  void nextEpisode() {
    if (episodePrompt || queue.optJSONObject(next) == null) return;
    if (skipViewingSync || viewingBinding == null
        || !ViewingSync.enabled(this, viewingBinding.api)) {
      nextEpisodeReady(skipViewingSync);
      return;
    }
    // The request number and current key are captured so the refresh callback can tell whether it
    // still applies.
    var request = ++episodeRequest;
    var expectedKey = key;
    // Playback is paused during the check and resumed on cancel only if it was playing before.
    boolean resume = player != null && player.getPlayWhenReady();
    if (player != null) player.pause();
    episodePrompt = true;
    var loading = new TvDialog(this)
        .setTitle("Checking saved progress…")
        .setMessage("Looking for where you left off in the next episode.")
        .setNegativeButton("Cancel", (ignored, which) -> cancelEpisodeCheck(resume))
        .create();
    episodeCheck = loading;
    loading.setOnCancelListener(ignored -> cancelEpisodeCheck(resume));
    loading.setOnDismissListener(ignored -> {
      if (episodeCheck == loading) episodeCheck = null;
    });
    loading.show();
    ViewingSync.refreshForPlayback(viewingBinding, refreshed -> {
      // Ignore results made stale by cancel, a newer request, a profile
      // or service change, or a different current episode.
      if (request != episodeRequest || isFinishing() || isDestroyed()
          || !viewingProfile.equals(Profiles.active)
          || !Profiles.current(viewingBinding.api)
          || !Objects.equals(expectedKey, key)) return;
      // A failed refresh offers another check, this TV's saved position, or going back; a
      // successful one continues with the synced bookmark.
      loading.dismiss();
      episodePrompt = false;
      if (!refreshed) {
        episodePrompt = true;
        var unavailable = new TvDialog(this)
            .setTitle("Saved progress could not be checked")
            .setMessage("Try again or use this TV’s saved position for the next episode.")
            .setPositiveButton("Try again", (ignored, which) -> {
              episodePrompt = false;
              nextEpisode();
            })
            .setNeutralButton("Use this TV", (ignored, which) -> {
              episodePrompt = false;
              nextEpisodeReady(true);
            })
            .setNegativeButton("Back", (ignored, which) -> cancelEpisodeCheck(resume))
            .create();
        unavailable.setOnCancelListener(ignored -> cancelEpisodeCheck(resume));
        unavailable.show();
        return;
      }
      nextEpisodeReady(false);
    });
  }

  /**
   * Bumping the counter discards any refresh result still on its way. An item that has already
   * ended is not resumed.
   */
  void cancelEpisodeCheck(boolean resume) {
    episodeRequest++;
    episodePrompt = false;
    if (resume && player != null && player.getPlaybackState() != Player.STATE_ENDED)
      player.play();
  }

  /** @param useLocal true to skip the synced bookmark and use this TV's
   * saved position. */
  void nextEpisodeReady(boolean useLocal) {
    // Switches to the queue entry at next, but only while the bound service's scope matches this
    // playback's scope and the launch profile is still active.
    if (episodePrompt) return;
    var candidate = queue.optJSONObject(next);
    if (candidate == null) return;
    var boundApi = Profiles.currentApi();
    if (boundApi == null || !Objects.equals(scope, boundApi.scope)
        || !viewingProfile.equals(Profiles.active)) return;
    var nextKey = candidate.optString("key");
    var bookmark = useLocal ? null
        : ViewingSync.bookmark(viewingBinding, libraryItemKey, nextKey);
    // Resume position: the synced bookmark unless useLocal or none exists, else the locally saved
    // position for the next key.
    var resume = bookmark != null ? bookmark.position
        : Library.savedPosition(library, nextKey);
    // Rechecked when it runs, because a dialog may be answered after a profile or service change.
    // save() runs before key changes so the finished episode's progress is stored under its own
    // key, and the intent extras are rewritten so a recreated activity replays the new episode.
    Consumer<Boolean> start = startOver -> {
      if (!Profiles.current(boundApi) || !viewingProfile.equals(Profiles.active)) return;
      save();
      skipViewingSync = useLocal;
      viewingHandle = null;
      viewingBookmark = bookmark;
      next++;
      url = candidate.optString("url");
      key = nextKey;
      name = candidate.optString("name");
      // Starting over also sets resetProgress, so prepare() writes zero progress for the new key.
      position = startOver ? 0 : resume;
      resetProgress = startOver;
      play = true;
      getIntent().putExtra("skipViewingSync", useLocal)
          .putExtra("mediaKey", key).putExtra("url", url).putExtra("name", name);
      ViewingSync.putBookmark(getIntent(), bookmark);
      prepare();
    };
    // Only positions past 15 seconds ask first: a saved 12_000 ms starts directly at 12 s, while
    // 90_000 ms offers to resume at 1:30 or start over.
    if (resume > 15_000) {
      boolean resumePlayback = player.getPlayWhenReady();
      player.pause();
      episodePrompt = true;
      var resumeDialog = new TvDialog(this)
          .setTitle("Continue watching?")
          .setMessage("Pick up where you left off at "
              + TvDialog.position(resume) + ".")
          .setPositiveButton("Resume", (dialog, which) -> start.accept(false))
          .setNeutralButton("Start over", (dialog, which) -> start.accept(true))
          .setNegativeButton("Cancel", (dialog, which) -> player.setPlayWhenReady(resumePlayback))
          .create();
      resumeDialog.setOnCancelListener(ignored -> player.setPlayWhenReady(resumePlayback));
      // Dismissal clears the prompt flag after any of the three choices, so a later nextEpisode is
      // not blocked.
      resumeDialog.setOnDismissListener(ignored -> episodePrompt = false);
      resumeDialog.show();
    } else start.accept(false);
  }

  /**
   * Opens, or reuses, the sync session for the current on-demand key. The opt-out is checked
   * before anything else and clears any handle.
   */
  void beginViewing() {
    if (skipViewingSync) { viewingHandle = null; return; }
    if (!vod || key == null) return;
    // A binding missing at launch is captured late, but only while the launch profile is still
    // active.
    if (viewingBinding == null && viewingProfile.equals(Profiles.active))
      viewingBinding = ViewingSync.capture(this, scope);
    if (viewingBinding != null && !viewingProfile.equals(viewingBinding.profile)) {
      // Never relabel progress captured under one profile as another.
      viewingBinding = null;
      return;
    }
    // A session already open for this key is kept, so repeated saves report to the same handle.
    if (viewingHandle != null && key.equals(viewingMediaKey)) return;
    // Reuse the launch bookmark when it belongs to this exact item.
    viewingHandle = viewingBookmark != null && key.equals(viewingBookmark.key)
        && Objects.equals(libraryItemKey, viewingBookmark.item)
        ? ViewingSync.begin(viewingBinding, viewingBookmark)
        : ViewingSync.begin(viewingBinding, libraryItemKey, key);
    // Recorded after begin so the reuse check above compares against the key the handle was opened
    // for.
    viewingMediaKey = key;
  }

  /**
   * Local progress is always written for an on-demand key. Sync is only told when the item
   * completed, the player is ready, or the position is past 0, so an early save at 0 while loading
   * does not reach the service.
   */
  void saveViewing(boolean completed) {
    if (player == null || !vod || key == null) return;
    beginViewing();
    var current = player.getCurrentPosition();
    var duration = player.getDuration();
    var durableProgress = current > 0;
    Library.saveProgress(library, libraryItemKey, key, current, duration, completed);
    // getDuration returns C.TIME_UNSET, a negative value, while the duration is unknown, so it is
    // clamped to 0 for sync.
    if (completed || player.getPlaybackState() == Player.STATE_READY || durableProgress)
      ViewingSync.progress(viewingHandle, current, Math.max(0, duration), completed);
  }

  /**
   * Copies the player's state into the fields read by prepare() and onSaveInstanceState; an ended
   * player is saved as completed.
   */
  void save() {
    if (player == null) return;
    position = player.getCurrentPosition();
    play = player.getPlayWhenReady();
    saveViewing(player.getPlaybackState() == Player.STATE_ENDED);
  }

  /**
   * Menu positions map by index: 2 opens the size list, whose index picks "fit", "fill" or "zoom",
   * and 3 the speed list, where index 2 sets 1.25.
   */
  void options() {
    android.app.AlertDialog.Builder dialog = new TvDialog(this).setTitle(name == null ? "Playback" : name)
        .setItems(new String[] {"Audio track", "Subtitles", "Video size", "Playback speed", "Restart", "Sleep timer", "Picture in picture"}, (menu, which) -> {
          if (which == 0) tracks(C.TRACK_TYPE_AUDIO);
          else if (which == 1) tracks(C.TRACK_TYPE_TEXT);
          else if (which == 2) new TvDialog(this).setTitle("Video size").setItems(new String[] {"Fit", "Fill", "Zoom"}, (sizeMenu, mode) -> {
            settings.edit().putString("aspect", new String[] {"fit", "fill", "zoom"}[mode]).apply(); resize();
          }).show();
          else if (which == 3) new TvDialog(this).setTitle("Playback speed").setItems(new String[] {"0.75×", "1×", "1.25×", "1.5×", "2×"}, (speedMenu, speed) -> {
            if (player != null) player.setPlaybackSpeed(new float[] {0.75f, 1f, 1.25f, 1.5f, 2f}[speed]);
          }).show();
          else if (which == 4) restart();
          else if (which == 5) SleepTimer.choose(this);
          else if (which == 6) pip();
        });
    dialog.show();
  }

  /**
   * Lists the supported tracks of one type in the overlay panel. labels and overrides are kept
   * parallel, and entry 0 has no override: "Off" for subtitles, "Automatic" otherwise.
   */
  void tracks(int type) {
    if (player == null) return;
    ArrayList<String> labels = new ArrayList<>();
    ArrayList<TrackSelectionOverride> overrides = new ArrayList<>();
    labels.add(type == C.TRACK_TYPE_TEXT ? "Off" : "Automatic");
    overrides.add(null);
    for (var group : player.getCurrentTracks().getGroups()) {
      if (group.getType() != type) continue;
      for (int track = 0; track < group.length; track++) {
        if (!group.isTrackSupported(track)) continue;
        var format = group.getTrackFormat(track);
        String label;
        // Video is labelled by size; other tracks by label, then language, then a numbered
        // fallback counted from the list so far, so the first unnamed track right after entry 0
        // becomes "Track 1".
        if (type == C.TRACK_TYPE_VIDEO) label = format.width + " × "
            + format.height;
        else label = format.label != null ? format.label :
            format.language != null ? format.language :
                "Track " + labels.size();
        if (type == C.TRACK_TYPE_AUDIO && format.channelCount > 0)
          label += " · " + format.channelCount + " channels";
        labels.add(label + (group.isTrackSelected(track) ? "  ✓" : ""));
        overrides.add(new TrackSelectionOverride(group.getMediaTrackGroup(), track));
      }
    }
    // Each pick clears this type's overrides first, so at most one chosen track applies; only
    // "Off" disables text, and any subtitle choice enables it again.
    controls.panel(type == C.TRACK_TYPE_TEXT ? "Subtitles"
        : type == C.TRACK_TYPE_VIDEO ? "Video tracks" : "Audio tracks", labels, index -> {
      if (player == null) return;
      var parameters = player.getTrackSelectionParameters().buildUpon()
          .clearOverridesOfType(type)
          .setTrackTypeDisabled(type, type == C.TRACK_TYPE_TEXT && index == 0);
      if (index > 0) parameters.setOverrideForType(overrides.get(index));
      player.setTrackSelectionParameters(parameters.build());
    });
  }

  void toggle() {
    if (player == null) return;
    // An ended item restarts from 0 and plays when toggled.
    boolean ended = player.getPlaybackState() == Player.STATE_ENDED;
    // Seeking to 0 first makes the toggle replay an ended item instead of pausing it.
    if (ended) player.seekTo(0);
    player.setPlayWhenReady(ended || !player.getPlayWhenReady());
    save();
    controls.show(1);
  }

  /**
   * Moves by delta milliseconds, clamped to 0 and, when the duration is known, to duration - 1: at
   * 55_000 of 60_000 a 10_000 step lands on 59_999, and at 3_000 a -10_000 step lands on 0. With
   * an unknown duration only the 0 floor applies.
   */
  void seek(long delta) {
    if (player == null || !player.isCurrentMediaItemSeekable()) { android.widget.Toast.makeText(this, "Seeking is unavailable for this stream.", android.widget.Toast.LENGTH_SHORT).show(); return; }
    long duration = player.getDuration();
    player.seekTo(Math.max(0, duration > 0 ? Math.min(duration - 1, player.getCurrentPosition() + delta)
        : player.getCurrentPosition() + delta));
    save();
    controls.show(1);
  }

  /**
   * Streams that cannot seek are left unchanged here, without the notice that seek() shows.
   */
  void restart() {
    if (player == null || !player.isCurrentMediaItemSeekable()) return;
    player.seekTo(0);
    player.play();
    save();
    controls.show(1);
  }

  void pip() {
    // Picture-in-picture needs Android 8.0 and the system feature. Whether entered or declined,
    // the method returns without the unavailable notice; an exception is recorded in pipStatus and
    // falls through to the notice.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
        && getPackageManager().hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE)) try {
      var entered = enterPictureInPictureMode(PipControl.params(this));
      pipStatus = entered ? "Entered" : "Device declined PiP";
      if (entered) {
        // A weak reference, so the registered owner does not keep a finished activity alive.
        PipControl.owner = new java.lang.ref.WeakReference<>(this);
        android.widget.Toast.makeText(this,
            "Press Menu in Hit Fire TV to close picture-in-picture",
            android.widget.Toast.LENGTH_LONG).show();
      }
      return;
    } catch (Exception e) { pipStatus = e.getClass().getSimpleName() + ": " + e.getMessage(); }
    android.widget.Toast.makeText(this, "Picture in picture is unavailable on this device.",
        android.widget.Toast.LENGTH_SHORT).show();
  }

  @Override protected void onUserLeaveHint() {
    super.onUserLeaveHint();
    // Acts only when the pipHome setting is on and something is actually playing.
    if (!settings.getBoolean("pipHome", false) || player == null ||
        !player.isPlaying()) return;
    // Leaving with Home while playing continues in picture-in-picture when enabled.
    pip();
  }

  /**
   * Coming back to the foreground turns recovery on again, refreshes live data when a service is
   * bound, and re-applies the aspect in case it changed elsewhere.
   */
  @Override protected void onResume() {
    super.onResume();
    recoveryVisible = true;
    if (recovery != null) recovery.setActive(true);
    if (live != null && live.api != null) live.fetch();
    if (controls != null) { controls.invalidate(); controls.arm(); }
    if (view != null) resize();
  }

  /**
   * Saving must run before release, because save() reads from the player. The player is released
   * on every stop, and onStart builds a new one that prepare() puts back at the saved position.
   */
  @Override protected void onStop() {
    recoveryVisible = false;
    closeRecovery();
    if (channelFrame != null) channelFrame.clear();
    if (controls != null) controls.hide();
    timer.removeCallbacks(checkpoint);
    save();
    if (player != null) {
      if (watchTime != null) { watchTime.close(); watchTime = null; }
      view.setPlayer(null);
      player.release();
      player = null;
    }
    super.onStop();
  }

  /**
   * save() runs first so the Bundle gets the player's latest position and play state, not the last
   * checkpoint's.
   */
  @Override protected void onSaveInstanceState(Bundle state) {
    save();
    state.putLong("position", position);
    state.putBoolean("play", play);
    state.putString("url", url);
    state.putString("key", key);
    state.putString("name", name);
    state.putInt("next", next);
    super.onSaveInstanceState(state);
  }

  @Override protected void onDestroy() {
    // Only clear the PiP owner if it is still this activity.
    if (PipControl.owner.get() == this) PipControl.owner.clear();
    // Closes the helpers this activity created; the player itself was already released in onStop
    // or handed off.
    if (live != null) live.close();
    if (controls != null) controls.close();
    if (remote != null) remote.close();
    if (view != null) view.removeCallbacks(frameChange);
    super.onDestroy();
  }

  @Override public void onPictureInPictureModeChanged(boolean active, android.content.res.Configuration config) {
    super.onPictureInPictureModeChanged(active, config);
    // The overlay is removed in picture-in-picture so only the video shows.
    controls.setVisibility(active ? View.GONE : View.VISIBLE);
    if (active) {
      recoveryVisible = true;
      // Keep automatic recovery running while the playback is shown in PiP.
      if (recovery != null) recovery.setActive(true);
      PipControl.owner = new java.lang.ref.WeakReference<>(this);
      controls.hide();
    } else if (PipControl.owner.get() == this) {
      PipControl.owner.clear();
    }
  }

  @Override public boolean dispatchKeyEvent(KeyEvent event) {
    // Remote actions take keys first unless a panel is open; with the
    // controls open, only keys above Enter go to the remote mapping.
    if (remote != null && remote.key(event, controls != null && !controls.panelOpen
        && (controls.mode == 0 || event.getKeyCode() > KeyEvent.KEYCODE_ENTER)))
      return true;
    // Keys the remote mapping did not take go to the overlay, and then to normal dispatch.
    if (controls != null && controls.key(event)) return true;
    return super.dispatchKeyEvent(event);
  }
}
