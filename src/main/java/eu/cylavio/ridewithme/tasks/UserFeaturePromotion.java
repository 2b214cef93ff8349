/*
 * Turns the promotion JSON into a list of items in array order. Entries of "items" that are not
 * objects are skipped, and a missing "items" leaves the list empty.
 */
package eu.cylavio.ridewithme.tasks;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A promotion offered to the user: {"items":[{"description":...}, ...]}.
 */
public class UserFeaturePromotion {
    /**
     * Never null: it starts empty and fromJson only appends to it.
     */
    public List<UserFeaturePromotionItem> items = new ArrayList<UserFeaturePromotionItem>();

    public static UserFeaturePromotion fromJson(JSONObject jo) {
        UserFeaturePromotion promotion = new UserFeaturePromotion();
        JSONArray ja = jo.optJSONArray("items");
        if (ja != null) {
            for (int i = 0; i < ja.length(); i++) {
                JSONObject itemJo = ja.optJSONObject(i);
                if (itemJo != null)
                    promotion.items.add(UserFeaturePromotionItem.fromJson(itemJo));
            }
        }
        return promotion;
    }
}
