/*
 * Holds static map state that is shared across the app: the friends shown as markers keyed by
 * string, a set of cluster keys and the user's own profile. It also offers lookups over those
 * markers. Every lookup iterates the HashMap's values, so when several entries qualify, which one
 * is returned depends on hash order.
 */
package eu.cylavio.ridewithme.common;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class MapsActivityHelper {
    public static Set<String> mClusterIndex = new HashSet<String>();
    /**
     * Because this map is static, every caller of the lookups below sees the same markers until
     * some caller changes this map.
     */
    public static HashMap<String, MyFriend> mAllFriendsMarkers = new HashMap<String, MyFriend>();
    public static MyProfile myProfile = new MyProfile(null);

    public static MyFriend findMyFriendByNumberOrEmail(String trackedDevice) {
        for (MyFriend friend : mAllFriendsMarkers.values()) {
            // Phone matching needs at least 6 characters on both sides and also accepts a suffix
            // either way, so "1234567" matches a stored "+441234567" and the reverse.
            if (friend.phone_number != null && friend.phone_number.length() >= 6 && trackedDevice.length() >= 6) {
                if (friend.phone_number.equals(trackedDevice)
                        ||trackedDevice.endsWith(friend.phone_number)
                        || friend.phone_number.endsWith(trackedDevice)) {
                    return friend;
                }
            }
            // Email must match exactly, including case. The first friend that matches by phone or
            // email is returned.
            if (friend.user_email != null) {
                if (friend.user_email.equals(trackedDevice)) {
                    return friend;
                }
            }
        }
        return null;
    }

    /**
     * Returns the last campaign visited in HashMap order, which is not necessarily the newest.
     * Returns null if there is none.
     */
    public static MyFriend findLastCampaign() {
        MyFriend lastFriend = null;
        for (MyFriend friend : mAllFriendsMarkers.values()) {
            if (friend.getContactType() == MyFriend.FriendContactType.CAMPAIGN) {
                lastFriend = friend;
            }
        }
        return lastFriend;
    }
    public static List<String> allCampaigns() {
        List<String> allCampaigns = new ArrayList<String>();
        for (MyFriend friend : mAllFriendsMarkers.values()) {
            if (friend.getContactType() == MyFriend.FriendContactType.CAMPAIGN) {
                // Campaign entries are listed by their user_email, which may be null.
                allCampaigns.add(friend.user_email);
            }
        }
        return allCampaigns;
    }
}
