/*
 * Models one contact entry of a waypoint and moves it between three forms: a JSON object, Intent
 * extras under a key prefix, and a row of the contacts list. Both createActionIntent and
 * fillContactRow switch on getTypeOrOther, so an unknown or missing type gets the generic icon and
 * no tap action together. A row becomes tappable only when createActionIntent yields an intent.
 */
package eu.cylavio.ridewithme.common;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import eu.cylavio.ridewithme.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One contact entry of a waypoint (a business's phone, e-mail, web page ...), as found in the
 * waypoint document's "contactdetails" array: {"type": "phone", "value": "+48 ...",
 * "description": "Reception"}.
 */
public class WaypointContact {

    public static final String TYPE_PHONE = "phone";
    public static final String TYPE_EMAIL = "email";
    public static final String TYPE_WWW = "www";
    public static final String TYPE_OTHER = "other";

    public String type;
    public String value;
    public String description;

    public static WaypointContact fromJson(JSONObject json) {
        WaypointContact c = new WaypointContact();
        // Absent or JSON-null keys leave the field null, which toJson then skips, so a round trip
        // keeps such a key absent.
        if (json.has("type") && !json.isNull("type"))
            c.type = json.optString("type");
        if (json.has("value") && !json.isNull("value"))
            c.value = json.optString("value");
        if (json.has("description") && !json.isNull("description"))
            c.description = json.optString("description");
        return c;
    }

    /**
     * Writes into the caller's object instead of building one; null fields are left out.
     */
    public void toJson(JSONObject json) throws JSONException {
        if (type != null)
            json.put("type", type);
        if (value != null)
            json.put("value", value);
        if (description != null)
            json.put("description", description);
    }

    /** Keys are prefix + "_" + field, the way RideWithMeWaypoint.toIntent names its contacts. */
    public void toIntent(String prefix, Intent intent) {
        // An empty prefix gives bare keys ("type"), while "c1" gives "c1_type"; fromBundle applies
        // the same rule, so the keys written here are found again.
        String p = prefix.isEmpty() ? "" : prefix + "_";
        if (type != null)
            intent.putExtra(p + "type", type);
        if (value != null)
            intent.putExtra(p + "value", value);
        if (description != null)
            intent.putExtra(p + "description", description);
    }

    /**
     * Missing keys read back as null; the prefix must not be null, since isEmpty is called on it.
     */
    public static WaypointContact fromBundle(String prefix, Bundle bundle) {
        String p = prefix.isEmpty() ? "" : prefix + "_";
        WaypointContact c = new WaypointContact();
        c.type = bundle.getString(p + "type");
        c.value = bundle.getString(p + "value");
        c.description = bundle.getString(p + "description");
        return c;
    }

    /**
     * Any type other than the three known ones, null included, reports TYPE_OTHER.
     */
    public String getTypeOrOther() {
        if (TYPE_PHONE.equals(type) || TYPE_EMAIL.equals(type) || TYPE_WWW.equals(type))
            return type;
        return TYPE_OTHER;
    }

    /** The intent that opens the contact (dialer, mail, browser), or null when there is none. */
    public Intent createActionIntent() {
        if (value == null || value.trim().isEmpty())
            return null;
        String v = value.trim();
        switch (getTypeOrOther()) {
            case TYPE_PHONE:
                // Spaces are removed for the tel: URI, so "+48 12 345" becomes "tel:+4812345";
                // ACTION_DIAL only opens the dialer with the number filled in and places no call.
                return new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + v.replace(" ", "")));
            case TYPE_EMAIL:
                return new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + v));
            case TYPE_WWW:
                if (!v.startsWith("http://") && !v.startsWith("https://"))
                    v = "https://" + v;
                return new Intent(Intent.ACTION_VIEW, Uri.parse(v));
            default:
                // Contacts of type other have no action, so fillContactRow sets no click listener
                // for them.
                return null;
        }
    }

    /**
     * Fills a row inflated from R.layout.list_contact_row: the type icon, the value and the
     * description (hidden when empty); a tap opens the contact when it has an action.
     */
    public void fillContactRow(final Context context, View view) {
        ImageView imgType = view.findViewById(R.id.imgContactType);
        TextView txtValue = view.findViewById(R.id.txtContactValue);
        TextView txtDescription = view.findViewById(R.id.txtContactDescription);

        switch (getTypeOrOther()) {
            case TYPE_PHONE:
                imgType.setImageResource(R.drawable.ic_contact_phone);
                break;
            case TYPE_EMAIL:
                imgType.setImageResource(R.drawable.ic_contact_email);
                break;
            case TYPE_WWW:
                imgType.setImageResource(R.drawable.ic_contact_www);
                break;
            default:
                imgType.setImageResource(R.drawable.ic_contact_other);
                break;
        }

        txtValue.setText(value != null ? value : "");
        // GONE rather than INVISIBLE, so an empty description takes no space in the row.
        if (description != null && !description.isEmpty()) {
            txtDescription.setVisibility(View.VISIBLE);
            txtDescription.setText(description);
        } else {
            txtDescription.setVisibility(View.GONE);
        }

        final Intent action = createActionIntent();
        if (action != null) {
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // Starting an activity from a context that is not an Activity needs
                        // FLAG_ACTIVITY_NEW_TASK.
                        if (!(context instanceof android.app.Activity))
                            action.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(action);
                    } catch (ActivityNotFoundException e) {
                        // When no installed app can handle the intent, the error is logged and the
                        // tap does nothing.
                        e.printStackTrace();
                    }
                }
            });
        }
    }
}
