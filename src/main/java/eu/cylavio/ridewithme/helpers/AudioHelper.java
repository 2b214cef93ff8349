package eu.cylavio.ridewithme.helpers;

import android.media.AudioManager;
import android.media.MediaPlayer;

/**
 * Volume changes for audio focus: while another app speaks briefly (a navigation prompt) the
 * player is "ducked" to a low volume, and brought back when the focus returns.
 */
public class AudioHelper {
    public static final float VOLUME_DUCK = 0.2f;
    public static final float VOLUME_NORMAL = 1.0f;

    public static void setVolumeDuck(MediaPlayer mediaPlayer, AudioManager audioManager) {
        if (mediaPlayer == null)
            return;
        try {
            mediaPlayer.setVolume(VOLUME_DUCK, VOLUME_DUCK);
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    public static void setVolumeNormal(MediaPlayer mediaPlayer) {
        if (mediaPlayer == null)
            return;
        try {
            mediaPlayer.setVolume(VOLUME_NORMAL, VOLUME_NORMAL);
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }
}
