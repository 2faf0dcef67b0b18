package unnamed;

import android.annotation.TargetApi;
import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.util.SparseIntArray;

/**
 * Plays short sound resources using {@link android.media.SoundPool SoundPool}.
 */
public final class SoundEffectPlayer {
    private Context context = null;
    private LoadListener listener = null;
    /** Instance for sound effect handling simultaneous playback. */
    public SoundPool soundPool = null;
    /**
     * Key is the sound resource id, value is the SoundPool sample id.
     */
    private SparseIntArray soundIds = new SparseIntArray();

    /** The audio stream type for this player (AudioManager.STREAM_...). */
    public int streamType = DEFAULT_STREAM_TYPE;
    /** Percent of max volume level, -1 for full volume. */
    public int volumePercent = -1;
    /** Whether playback is enabled. */
    private boolean enabled = true;

    public static int DEFAULT_STREAM_TYPE = AudioManager.STREAM_MUSIC;

    /** Sound load listener for notify owner about SoundPool events. */
    public interface LoadListener {
    }

    /** Creates player instance with default stream type. */
    public SoundEffectPlayer(Context context) {
        this(context, DEFAULT_STREAM_TYPE);
    }

    /**
     * Creates player instance with stream type.
     *
     * @param streamType Stream type. Use from AudioManager.
     */
    private SoundEffectPlayer(Context context, int streamType) {
        this.context = context;
        this.enabled = true;
        // The stream type is stored unchecked. On API 21 and later an unknown type gets game
        // usage.
        this.streamType = streamType;
        createSoundPool();
    }

    /** Recycles pool instance and sound effects. */
    public final void release() {
        if (soundPool == null) return;
        // After release soundPool stays null, because the pool is created only in the constructor.
        // loadSound and playSound then return early.
        for (int i = 0; i < soundIds.size(); i++)
            soundPool.stop(soundIds.valueAt(i));
        soundPool.release();
        soundPool.setOnLoadCompleteListener(null);
        soundPool = null;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void createSoundPool() {
        if (soundPool != null) return;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Audio attributes matching the stream type.
            AudioAttributes.Builder attributesBuilder = new AudioAttributes.Builder();
            switch (streamType) {
                case AudioManager.STREAM_VOICE_CALL:
                    attributesBuilder.setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION);
                    attributesBuilder.setContentType(AudioAttributes.CONTENT_TYPE_SPEECH);
                    break;
                case AudioManager.STREAM_RING:
                    attributesBuilder.setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE);
                    attributesBuilder.setContentType(AudioAttributes.CONTENT_TYPE_MUSIC);
                    break;
                case AudioManager.STREAM_ALARM:
                    attributesBuilder.setUsage(AudioAttributes.USAGE_ALARM);
                    attributesBuilder.setContentType(AudioAttributes.CONTENT_TYPE_MUSIC);
                    break;
                case AudioManager.STREAM_NOTIFICATION:
                    attributesBuilder.setUsage(AudioAttributes.USAGE_NOTIFICATION);
                    attributesBuilder.setContentType(AudioAttributes.CONTENT_TYPE_MUSIC);
                    break;
                case AudioManager.STREAM_SYSTEM:
                    attributesBuilder.setUsage(AudioAttributes.USAGE_NOTIFICATION_EVENT);
                    attributesBuilder.setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION);
                    break;
                default:
                    attributesBuilder.setUsage(AudioAttributes.USAGE_GAME);
                    attributesBuilder.setContentType(AudioAttributes.CONTENT_TYPE_MUSIC);
                    break;
            }
            // At most 10 samples can sound at the same time.
            soundPool = new SoundPool.Builder()
                .setAudioAttributes(attributesBuilder.build())
                .setMaxStreams(10)
                .build();
        }
        else {
            // Before API 21 the pool uses the legacy constructor. A source quality of 0 is the
            // default.
            soundPool = new SoundPool(10, streamType, 0);
        }
        soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
            @Override
            public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
                if (listener == null) return;
                // Maps the sample id back to its resource id.
                int index = soundIds.indexOfValue(sampleId);
                if (index >= 0 && index < soundIds.size()) {
                    // No callback is defined on the listener.
                    soundIds.keyAt(index);
                }
            }
        });
        // Reload all previously loaded sound resources into the new pool.
        for (int i = 0; i < soundIds.size(); i++)
            loadSound(soundIds.keyAt(i));
    }

    /**
     * Loads a sound resource into the SoundPool.
     *
     * @param resId Sound resource id.
     */
    public final void loadSound(int resId) {
        if (soundPool == null) return;
        // Resource ids are positive, so zero or negative ids are ignored.
        if (resId <= 0) return;
        // Loading is asynchronous. The id is returned at once, but playing it before loading
        // completes may give no sound.
        int soundId = soundPool.load(context, resId, 1);
        if (soundIds.indexOfKey(resId) == -1) {
            // Adding.
            soundIds.put(resId, soundId);
        }
        else {
            // Replacing: the old sample is unloaded so it frees its pool memory.
            soundPool.unload(soundIds.get(resId));
            soundIds.append(resId, soundId);
        }
    }

    /** Computes volume percent to decimal, from 0.0 to 1.0. */
    public final float getVolume() {
        if (volumePercent == -1)
            return 1.0f;
        return (volumePercent * 1.0f / 100.0f);
    }

    /**
     * Plays sample from source identifier.
     *
     * @param resId Sound source identifier.
     */
    public final void playSound(int resId) {
        if (!enabled) return;
        // Resources never passed to loadSound are ignored.
        if (soundIds.indexOfKey(resId) == -1) return;
        int soundId = soundIds.get(resId);
        // A zero id is not played.
        if (soundId <= 0) return;
        if (soundPool == null) return;

        float volume = getVolume();

        // Both channels use the same volume, for example 0.5 for volumePercent 50.
        soundPool.play(
            soundId,
            volume,
            volume,
            1, // Priority
            0, // No repeat
            1.0f // Rate
        );
    }
}
