package eu.cylavio.ridewithme.common;

import android.content.Intent;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A campaign shown on the map as a contact of type CAMPAIGN (see MyFriend.campaign): an id, a
 * name, a description, a link, a picture and the time it runs (epoch milliseconds, 0 = open).
 * Travels in a MyFriend's intent extras under a prefix and in its JSON under a key.
 */
public class CampaignDef {
    public String id;
    public String name;
    public String description;
    public String url;
    public String imageUrl;
    public long validFrom = 0;
    public long validTo = 0;

    /**
     * Keys are prefix+".id" and so on; fromIntent must use the same prefix. Null fields are not
     * written.
     */
    public void toIntent(String prefix, Intent intent) {
        if (id != null) intent.putExtra(prefix + ".id", id);
        if (name != null) intent.putExtra(prefix + ".name", name);
        if (description != null) intent.putExtra(prefix + ".description", description);
        if (url != null) intent.putExtra(prefix + ".url", url);
        if (imageUrl != null) intent.putExtra(prefix + ".imageUrl", imageUrl);
        intent.putExtra(prefix + ".validFrom", validFrom);
        intent.putExtra(prefix + ".validTo", validTo);
    }

    /** Null when the intent carries no campaign under this prefix (no id). */
    public static CampaignDef fromIntent(String prefix, Intent intent) {
        if (intent == null || !intent.hasExtra(prefix + ".id"))
            return null;
        CampaignDef c = new CampaignDef();
        c.id = intent.getStringExtra(prefix + ".id");
        c.name = intent.getStringExtra(prefix + ".name");
        c.description = intent.getStringExtra(prefix + ".description");
        c.url = intent.getStringExtra(prefix + ".url");
        c.imageUrl = intent.getStringExtra(prefix + ".imageUrl");
        c.validFrom = intent.getLongExtra(prefix + ".validFrom", 0);
        c.validTo = intent.getLongExtra(prefix + ".validTo", 0);
        return c;
    }

    /** Writes this campaign as an object under key; null fields are left out. */
    public void toJson(String key, JSONObject json) {
        try {
            json.put(key, toJson());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public JSONObject toJson() {
        JSONObject jo = new JSONObject();
        try {
            jo.put("id", id);
            jo.put("name", name);
            jo.put("description", description);
            jo.put("url", url);
            jo.put("imageUrl", imageUrl);
            jo.put("validFrom", validFrom);
            jo.put("validTo", validTo);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jo;
    }

    /**
     * Reads the object toJson wrote; missing or null keys keep their defaults. A wrongly typed
     * value throws.
     */
    public static CampaignDef fromJson(JSONObject jo) throws JSONException {
        CampaignDef c = new CampaignDef();
        if (jo.has("id") && !jo.isNull("id")) c.id = jo.getString("id");
        if (jo.has("name") && !jo.isNull("name")) c.name = jo.getString("name");
        if (jo.has("description") && !jo.isNull("description")) c.description = jo.getString("description");
        if (jo.has("url") && !jo.isNull("url")) c.url = jo.getString("url");
        if (jo.has("imageUrl") && !jo.isNull("imageUrl")) c.imageUrl = jo.getString("imageUrl");
        if (jo.has("validFrom") && !jo.isNull("validFrom")) c.validFrom = jo.getLong("validFrom");
        if (jo.has("validTo") && !jo.isNull("validTo")) c.validTo = jo.getLong("validTo");
        return c;
    }
}
