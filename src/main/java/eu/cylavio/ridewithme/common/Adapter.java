package eu.cylavio.ridewithme.common;

import android.location.Location;

import androidx.annotation.Nullable;

import eu.cylavio.ridewithme.map.utils.direction.model.GDirection;

import java.util.List;

/**
 * What the waypoint lists of the navigation screen ask their host for: directions between two
 * waypoints and the current location, and the playing of a waypoint's audio.
 */
public class Adapter {

    public interface AdapterDirectionsInterface {
        /** Directions from one waypoint to the next; null when none are known. */
        List<GDirection> requestDirectionsBetween(@Nullable String idfrom, @Nullable String idto);

        @Nullable
        Location requestCurrentLocation();
    }

    public interface PlayAudioInterface {
        void playAudioRequest(String waypointid, String audioid);

        void pauseWaypointAudio(String waypointid, String audioid);

        void playWaypointAudio(String waypointid, String audioid);

        void seekWaypointAudioTo(int msec, String audioid);

        boolean boundedToService();

        int waypointAudioDuration();

        int waypointAudioCurrentPosition();

        boolean isWaypointPlaying(String fileid);
    }
}
