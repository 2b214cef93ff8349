package eu.cylavio.ridewithme.common;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Shared static state for the map screen; all callers see and mutate the same collections.
 */
public class MapsActivityHelper {
    public static Set<String> mClusterIndex = new HashSet<String>();
    public static HashMap<String, MyFriend> mAllFriendsMarkers = new HashMap<String, MyFriend>();
    public static MyProfile myProfile = new MyProfile(null);

    /**
     * Phone matches need at least 6 characters on both sides, then allow a suffix match either way
     * so numbers with and without a country prefix still match; e-mail must match exactly. The
     * first match in map iteration order wins.
     */
    public static MyFriend findMyFriendByNumberOrEmail(String trackedDevice) {
        for (MyFriend oldvalue2 : mAllFriendsMarkers.values()) {
            // trackedDevice must be non-null or this throws.
            if (oldvalue2.phone_number != null && oldvalue2.phone_number.length() >= 6 && trackedDevice.length() >= 6) {
                if (oldvalue2.phone_number.equals(trackedDevice)
                        ||trackedDevice.endsWith(oldvalue2.phone_number)
                        || oldvalue2.phone_number.endsWith(trackedDevice)) {
                    return oldvalue2;
                }
            }
            if (oldvalue2.user_email != null) {
                if (oldvalue2.user_email.equals(trackedDevice)) {
                    return oldvalue2;
                }
            }
        }
        return null;
    }

    /**
     * HashMap iteration order is unspecified, so "last" is whichever campaign the iteration
     * reaches last, not the newest.
     */
    public static MyFriend findLastCampaign() {
        MyFriend lastFriend = null;
        for (MyFriend oldvalue2 : mAllFriendsMarkers.values()) {
            if (oldvalue2.getContactType() == MyFriend.FriendContactType.CAMPAIGN) {
                lastFriend = oldvalue2;
            }
        }
        return lastFriend;
    }
    public static List<String> allCampaigns() {
        List<String> allCampaigns = new ArrayList<String>();
        for (MyFriend oldvalue2 : mAllFriendsMarkers.values()) {
            if (oldvalue2.getContactType() == MyFriend.FriendContactType.CAMPAIGN) {
                allCampaigns.add(oldvalue2.user_email);
            }
        }
        return allCampaigns;
    }
}
