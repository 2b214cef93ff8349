package eu.cylavio.ridewithme.helpers;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

/**
 * The small audio player row used by the waypoint preview, the navigation screen and the goodbye
 * window: a play/pause button (icon over a background), a seek bar counted in seconds and a
 * "position - duration" label. The screen owns the MediaPlayer; this only wires the views to it
 * through AudioPlayerBasicInterface.
 */
public class UIUtils {

    /** What the player row asks of the screen that owns the audio. Positions are milliseconds. */
    public interface AudioPlayerBasicInterface {
        /** Redraws the label; with a position, shows that one instead of the player's own. */
        void invalidateInvitationDurationLabel(Integer mediaPlayerPosition);

        void pauseInvitationAudio();

        /** The play/pause button: pauses when playing, otherwise (loads and) plays. */
        void playStopInvitationAudio();

        /** Plays, after seeking to the position when one is given. */
        void playInvitationAudio(Integer mediaPlayerPosition);
    }

    /**
     * Wires the row: both button images toggle play/pause; dragging the seek bar pauses, shows
     * the dragged position in the label and, when let go, plays from there. The label is reset
     * now; with autoplay the audio starts right away.
     */
    public static void setupAudioPlayer(Context context, SeekBar seekBar, TextView txtDuration,
                                        ImageView imgPlayBg, ImageView imgPlay, boolean autoplay,
                                        final AudioPlayerBasicInterface player) {
        View.OnClickListener playStop = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                player.playStopInvitationAudio();
            }
        };
        if (imgPlayBg != null)
            imgPlayBg.setOnClickListener(playStop);
        if (imgPlay != null)
            imgPlay.setOnClickListener(playStop);

        if (seekBar != null) {
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                    if (fromUser)
                        player.invalidateInvitationDurationLabel(progress * 1000);
                }

                @Override
                public void onStartTrackingTouch(SeekBar bar) {
                    player.pauseInvitationAudio();
                }

                @Override
                public void onStopTrackingTouch(SeekBar bar) {
                    player.playInvitationAudio(bar.getProgress() * 1000);
                }
            });
        }

        player.invalidateInvitationDurationLabel(null);

        if (autoplay)
            player.playStopInvitationAudio();
    }
}
