package eu.cylavio.ridewithme.tasks;

import org.json.JSONObject;

/**
 * One line of a promotion, as the server describes it.
 */
public class UserFeaturePromotionItem {
    public String description;

    public static UserFeaturePromotionItem fromJson(JSONObject jo) {
        UserFeaturePromotionItem item = new UserFeaturePromotionItem();
        if (jo.has("description") && !jo.isNull("description"))
            item.description = jo.optString("description");
        return item;
    }
}
