package unnamed;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;

import com.oblenex.streamradio.R;

/**
 * Plays a short sound asset using {@link android.media.MediaPlayer}
 * and pitch shifting.
 *
 * <ul>
 * <li>{@link android.media.MediaPlayer.OnPreparedListener
 * OnPreparedListener} is used for intercepting start of playback and apply
 * pitch shifting to output sound.
 * <li>{@link android.media.MediaPlayer.OnCompletionListener
 * CompletionListener} is used for intercepting end of playback and reset
 * instance.
 * </ul>
 */
public final class ScrollSoundPlayer {
    private Context context = null;
    /** Listener for playback start. */
    private PlaybackListener listener = null;
    /** Listener for playback completion. */
    private CompletionListener completionListener = null;
    /** The media player. */
    public MediaPlayer player = null;

    /** Resource id of the loaded sound. */
    private int soundResId = -1;
    private Uri dataUri = null;
    private String dataPath = null;
    /** The audio stream type for this media player (AudioManager.STREAM_...). */
    private int streamType = DEFAULT_STREAM_TYPE;
    /** Percent of max volume level, -1 for full volume. */
    private int volumePercent = -1;
    /** Value of pitch shifting. */
    public float pitch = DEFAULT_PITCH;
    /** Whether playback is enabled. */
    private boolean enabled = true;
    /** Set while a sound is loaded or playing. */
    public boolean prepared = false;

    public static int DEFAULT_STREAM_TYPE = AudioManager.STREAM_MUSIC;
    private static final int PERCENT_DEFAULT = 90;
    public static float DEFAULT_PITCH = 1.0f;

    /** Playback listener for notify owner about player events. */
    public interface PlaybackListener {
    }

    /** Playback completion listener. */
    public interface CompletionListener {
    }

    public static final int[] VALID_STREAMS = {
        AudioManager.STREAM_VOICE_CALL,
        AudioManager.STREAM_SYSTEM,
        AudioManager.STREAM_RING,
        AudioManager.STREAM_MUSIC,
        AudioManager.STREAM_ALARM,
        AudioManager.STREAM_NOTIFICATION
    };

    /** Creates player instance with default stream type. */
    public ScrollSoundPlayer(Context context) {
        this(context, DEFAULT_STREAM_TYPE);
    }

    /**
     * Creates player instance with stream type.
     *
     * @param streamType Stream type. Use from AudioManager.
     */
    private ScrollSoundPlayer(Context context, int streamType) {
        this.context = context;
        this.enabled = true;
        // Check stream type.
        this.streamType = DEFAULT_STREAM_TYPE;
        if (streamType >= 0 && streamType < VALID_STREAMS.length)
            this.streamType = streamType;

        // Create player now.
        createPlayer();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private static AudioAttributes buildAudioAttributes(int streamType) {
        // AudioAttributes exist only from API 21. Below that null is returned, and createPlayer
        // uses setAudioStreamType instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
            return null;

        AudioAttributes.Builder builder = new AudioAttributes.Builder();

        // Maps the stream type to a usage and content type. Unlisted types, STREAM_MUSIC among
        // them, get game usage.
        switch (streamType) {
            case AudioManager.STREAM_VOICE_CALL:
                builder.setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION);
                builder.setContentType(AudioAttributes.CONTENT_TYPE_SPEECH);
                break;
            case AudioManager.STREAM_RING:
                builder.setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE);
                builder.setContentType(AudioAttributes.CONTENT_TYPE_MUSIC);
                break;
            case AudioManager.STREAM_ALARM:
                builder.setUsage(AudioAttributes.USAGE_ALARM);
                builder.setContentType(AudioAttributes.CONTENT_TYPE_MUSIC);
                break;
            case AudioManager.STREAM_NOTIFICATION:
                builder.setUsage(AudioAttributes.USAGE_NOTIFICATION);
                builder.setContentType(AudioAttributes.CONTENT_TYPE_MUSIC);
                break;
            case AudioManager.STREAM_SYSTEM:
                builder.setUsage(AudioAttributes.USAGE_NOTIFICATION_EVENT);
                builder.setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION);
                break;
            default:
                builder.setUsage(AudioAttributes.USAGE_GAME);
                builder.setContentType(AudioAttributes.CONTENT_TYPE_MUSIC);
                break;
        }
        return builder.build();
    }

    /**
     * Maps a percent value to a pitch factor, rounded to two decimals:
     * 0 gives 0.5, 50 gives 1.0 (no shifting), 100 gives 2.0.
     *
     * @param percent Percent value.
     *
     * @return The pitch factor.
     */
    public static float percentToPitch(float percent) {
        // Two octaves across 0..100. For example, 25 gives 2^-0.5 ≈ 0.7071, which rounds to 0.71,
        // and 75 gives 1.41. The float multiply may leave a tiny error.
        return Math.round(Math.pow(2.0, percent * 0.02 - 1.0) * 100) * 0.01f;
    }

    private boolean loadSource(float pitch) {
        if (player == null) return false;
        try {
            // The scroll tone is always loaded. The pitch must be stored before prepare(), because
            // the prepared listener reads it.
            AssetFileDescriptor descriptor = context
                .getResources().openRawResourceFd(R.raw.scroll_tone);
            if (descriptor == null) return false;

            // Store desired pitch for the prepared listener.
            this.pitch = pitch;

            player.setDataSource(
                descriptor.getFileDescriptor(),
                descriptor.getStartOffset(),
                descriptor.getLength()
            );

            player.prepare();
            descriptor.close();
        }
        catch (Exception ex) {
            return false;
        }
        return true;
    }

    @TargetApi(Build.VERSION_CODES.M)
    private void createPlayer() {
        // The player is created only once. Repeated calls do nothing while player is non-null.
        if (player != null) return;
        prepared = false;
        // Create the player.
        player = new MediaPlayer();

        // From API 21 audio attributes replace the stream type.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            player.setAudioAttributes(buildAudioAttributes(streamType));
        }
        else {
            player.setAudioStreamType(streamType);
        }

        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // Prevents play() from reloading while the sound is playing.
                prepared = true;

                // setPlaybackParams needs API 23. Older devices play at the tone's natural pitch.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // Change playback pitch based on given shift.
                    if (pitch > 0 && pitch != DEFAULT_PITCH) {
                        mp.setPlaybackParams(mp.getPlaybackParams().setPitch(pitch));
                    }
                }
                // Set correct volume level for the player.
                applyVolume();
                mp.start();
                // No callback is defined on the listener.
                if (listener != null) {
                }
            }
        });

        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // reset() returns the player to its idle state so the next play() can set a data
                // source again.
                player.reset();
                // Clear any resource set pitch:
                pitch = -1;
                // Clearing prepared lets the next play() load the tone again.
                prepared = false;

                // No callback is defined on the listener.
                if (completionListener != null) {
                }
            }
        });
    }

    /** Applies opened player with percent value of maximum volume. */
    private void applyVolume() {
        if (player == null) return;
        float volume = computeVolume();
        player.setVolume(volume, volume); // MediaPlayer
    }

    /** Computes volume level. Default is 1.0, value is from 0.0 to 1.0. */
    private float computeVolume() {
        // -1 means full volume. Otherwise the percent is scaled, for example 90 gives 0.9.
        if (volumePercent == -1)
            return 1.0f;
        return (volumePercent * 1.0f / 100.0f);
    }

    /**
     * Plays the scroll tone.
     * NOTE: Silently ignore when a sound is already loaded or playing.
     *
     * @param pitchShift Pitch shifting. Default(no change) is 1.0. See percentToPitch for details.
     */
    public final void play(float pitchShift) {
        // Calls made while a tone is loaded or playing are dropped, not queued. They are accepted
        // again after completion.
        if (!enabled || prepared) return;

        if (player == null) createPlayer();
        // If loading fails, prepared stays false, so the next call tries again.
        if (!loadSource(pitchShift)) return;

        // Remember the loaded source.
        soundResId = R.raw.scroll_tone;
        dataUri = null;
        dataPath = null;

        // Prevents reloading until playback completes.
        prepared = true;
    }

    /** Indicates playback ready. */
    public final boolean isReady() { return enabled && prepared; }

    /** Indicates player has released. */
    public final boolean isReleased() {
        return (this.player == null);
    }

    /**
     * Sets volume to 90 percent.
     */
    public final void resetVolume() {
        // 90 percent gives volume 0.9 on both channels, applied at once to the current player.
        volumePercent = PERCENT_DEFAULT;
        applyVolume();
    }
}
