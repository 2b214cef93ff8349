package eu.cylavio.ridewithme.tasks;

import org.json.JSONObject;

/**
 * What the server says the signed-in user has: {"activepromo":{"items":[...]}}. Without a
 * session, or before the server answered, there is no active promotion.
 */
public class UserFeatures {
    private UserFeaturePromotion activePromo;

    public UserFeaturePromotion getActivePromo() {
        return activePromo;
    }

    public static UserFeatures fromJson(JSONObject jo) {
        UserFeatures features = new UserFeatures();
        if (jo != null) {
            JSONObject promo = jo.optJSONObject("activepromo");
            if (promo != null)
                features.activePromo = UserFeaturePromotion.fromJson(promo);
        }
        return features;
    }
}
