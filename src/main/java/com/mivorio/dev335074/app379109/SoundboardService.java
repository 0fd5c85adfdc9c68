/*
 * Adapts AudioService for short soundboard clips by mapping soundboard action strings to the base
 * playback methods. Playback positions are not saved, and the remote-control overrides are empty.
 * A receiver registered on the application context in onCreate, and removed in onDestroy, turns
 * AUDIO_BECOMING_NOISY into a pause intent that goes straight to onStartCommand. Audio focus goes
 * through audioFocusHelper, using a cached AudioFocusRequest on API 26 and later and the older
 * call below that.
 */
package com.mivorio.dev335074.app379109;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioFocusRequest;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;

public class SoundboardService extends AudioService
{
    private BroadcastReceiver noisyReceiver;
    /**
     * Built lazily in getAudioFocusRequest and then reused, so requestAudioFocus and
     * abandonAudioFocus pass the very same request object.
     */
    protected AudioFocusRequest audioFocusRequest;
    
    public SoundboardService() {
        this.audioFocusRequest = null;
        // Pauses playback when the audio output is about to become noisy
        this.noisyReceiver = new BroadcastReceiver() {
            @Override
            public final void onReceive(final Context context, final Intent intent) {
                if (intent.getAction().equals("android.media.AUDIO_BECOMING_NOISY")) {
                    // The pause intent is handed directly to onStartCommand rather than started
                    // through the system, so the pause runs synchronously inside this receiver
                    // callback.
                    final Intent pauseIntent = new Intent("com.mivorio.dev335074.app379109.soundboard.action.PAUSE", null, context, AudioService.class);
                    pauseIntent.putExtra("com.mivorio.dev335074.app379109.extra.IGNORE_PAUSE_IF_STOPPED", true);
                    SoundboardService.this.onStartCommand(pauseIntent, 0, 0);
                }
            }
        };
    }
    
    @Override
    final void play(final Intent intent) {
        // If a clip is already playing and the controller supports seeking, playback is moved back
        // to position 0 before the base play runs.
        if (this.state == AudioService.PlaybackState.Playing && this.playbackController != null && this.playbackController.isActionSupported(PlaybackController.Action.SEEK_TO)) {
            this.playbackController.seekTo(0);
        }
        super.play(intent);
    }
    
    @Override
    protected final void savePlaybackPosition(final String s, final long n) {
    }
    
    @Override
    final int getAudioUsage() {
        // 1 is AudioAttributes.USAGE_MEDIA.
        return 1;
    }
    
    @Override
    final int getAudioContentType() {
        // 2 is AudioAttributes.CONTENT_TYPE_MUSIC.
        return 2;
    }
    
    @Override
    protected final void clearPlaybackPosition(final String s) {
    }
    
    @Override
    public final String getPlayAction() {
        return "com.mivorio.dev335074.app379109.soundboard.action.PLAY";
    }
    
    @Override
    public final String getPauseAction() {
        return "com.mivorio.dev335074.app379109.soundboard.action.PAUSE";
    }
    
    @Override
    public final String getStopAction() {
        return "com.mivorio.dev335074.app379109.soundboard.action.STOP";
    }
    
    @Override
    public final String getSkipAction() {
        return "com.mivorio.dev335074.app379109.soundboard.action.SKIP";
    }
    
    @Override
    public final String getRewindAction() {
        return "com.mivorio.dev335074.app379109.soundboard.action.REWIND";
    }
    
    @Override
    final AudioFocusRequest getAudioFocusRequest() {
        if (this.audioFocusRequest == null) {
            // 3 is AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK. The request accepts delayed
            // focus gain and pauses rather than ducking, and focus changes are delivered to
            // audioFocusHelper.
            this.audioFocusRequest = new AudioFocusRequest.Builder(3).setAudioAttributes(this.getAudioAttributes()).setAcceptsDelayedFocusGain(true).setWillPauseWhenDucked(true).setOnAudioFocusChangeListener(this.audioFocusHelper).build();
        }
        return this.audioFocusRequest;
    }
    
    @Override
    final void abandonAudioFocus() {
        // AudioFocusRequest exists only from API 26, so older devices take the legacy branch
        // below.
        if (Build.VERSION.SDK_INT >= 26) {
            // The state drops to NoFocus only when the helper reports success; otherwise it stays
            // Focused.
            if (this.audioFocus == AudioService.AudioFocus.Focused && this.audioFocusHelper != null && this.audioFocusHelper.abandonFocus(this.getAudioFocusRequest())) {
                this.audioFocus = AudioService.AudioFocus.NoFocus;
            }
            return;
        }
        if (this.audioFocus == AudioService.AudioFocus.Focused && this.audioFocusHelper != null && this.audioFocusHelper.abandonFocus()) {
            this.audioFocus = AudioService.AudioFocus.NoFocus;
        }
    }
    
    @Override
    public IBinder onBind(final Intent intent) {
        // Each bind returns a new binder wrapping this service instance.
        return new ServiceBinder<>(this);
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        // Any exception from registering is swallowed, so onCreate still completes and playback
        // works without the noisy-output pause.
        try {
            this.getApplicationContext().registerReceiver(this.noisyReceiver, new IntentFilter("android.media.AUDIO_BECOMING_NOISY"));
        }
        catch (Exception ex) {}
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            // Unregistering a receiver that was never registered throws IllegalArgumentException,
            // which is ignored here, for example when registration failed in onCreate.
            this.getApplicationContext().unregisterReceiver(this.noisyReceiver);
        }
        catch (Exception ex) {}
    }
    
    @Override
    public void onPrepared(final MediaPlayer mediaPlayer) {
        // The state is set to Playing and the notification updated before the player is configured
        // and started.
        this.setState(PlaybackState.Playing);
        this.updateNotification(this.getCurrentTitle() + " (" + this.getString(R.string.audio_notification_playing) + ")");
        this.configAndStartMediaPlayer();
    }
    
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Each action is compared against this service's own action strings; an unknown action
            // or a null intent does nothing.
            if (this.getPlayAction().equals(action)) {
                this.play(intent);
            }
            else if (this.getPauseAction().equals(action)) {
                this.pause(true);
            }
            else if (this.getSkipAction().equals(action)) {
                this.skip();
            }
            else if (this.getStopAction().equals(action)) {
                this.stop();
            }
            else if (this.getRewindAction().equals(action)) {
                this.rewind();
            }
            else if ("com.mivorio.dev335074.app379109.soundboard.action.URL".equals(action)) {
                this.openUrl(intent);
            }
            else if ("com.mivorio.dev335074.app379109.soundboard.action.PAUSE_IF_PLAYING".equals(action)) {
                this.pauseIfPlaying();
            }
            else if ("com.mivorio.dev335074.app379109.soundboard.action.PLAY_IF_PAUSED".equals(action)) {
                this.playIfPaused(intent);
            }
        }
        // 2 is Service.START_NOT_STICKY, so the system does not recreate the service after killing
        // it when no start requests are pending.
        return 2;
    }
    
    @Override
    protected final void setUpRemoteControls() {
    }
    
    @Override
    protected final void tearDownRemoteControls() {
    }
    
    @Override
    protected final void updateRemoteControlState() {
    }
    
    @Override
    protected final void updateRemoteControlMetadata() {
    }
    
    @Override
    final void requestAudioFocus() {
        if (Build.VERSION.SDK_INT >= 26) {
            // Focus is requested only when it is not already held, and the state becomes Focused
            // only if the helper reports the request was granted.
            if (this.audioFocus != AudioService.AudioFocus.Focused && this.audioFocusHelper != null && this.audioFocusHelper.requestFocus(this.getAudioFocusRequest())) {
                this.audioFocus = AudioService.AudioFocus.Focused;
            }
            return;
        }
        if (this.audioFocus != AudioService.AudioFocus.Focused && this.audioFocusHelper != null && this.audioFocusHelper.requestFocus(3)) {
            this.audioFocus = AudioService.AudioFocus.Focused;
        }
    }
}
