/*
 * Holds one waypoint's data (names and descriptions in Polish and English, media file names with
 * their hosts and sizes, categories, tags, location, contacts and flags) and converts it between
 * three forms: flat JSON via toJson and toJsonString, read back through an envelope of "doc" plus
 * "id" in fromJson and fromFlatJson; prefixed Intent extras via toIntent and
 * fromIntent/fromBundle; and a field-by-field copy via updateBy. The remaining methods derive
 * display values from those fields: marker hue from the first category, shortened Polish name and
 * description, a local-or-remote image URL, route time and distance, and a count of files still
 * missing from a download directory. Thumbnails are loaded with Glide or Picasso; buildThumb's
 * callback caches the bitmap in thumbBitmap, and both thumbnail methods return early once it is
 * set.
 */
package eu.cylavio.ridewithme.common;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.common.base.Joiner;
import com.squareup.picasso.Picasso;

import eu.cylavio.ridewithme.R;
import eu.cylavio.ridewithme.helpers.FileHelper;
import eu.cylavio.ridewithme.map.utils.direction.model.GDLegs;
import eu.cylavio.ridewithme.map.utils.direction.model.GDirection;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Waypoint info
 *
 */

public class RideWithMeWaypoint {

    /**
     * Chooses which default cover drawable loadImageIntoImageView shows; it is only consulted when
     * the waypoint has no image name.
     */
    public enum ThumbsSize {
        FULL,
        th100,
        th200
    }


    /**
     * Read from the envelope's "id" rather than from "doc"; isValid checks nothing but this field
     * being non-empty.
     */
    public String id;
    /**
     * Primitive, so toJson and toIntent always write it, and it stays 0 when the input lacks the
     * key.
     */
    public long created;
    public Long updated;

    /**
     * Nullable; incCurrentScore and decCurrentScore treat null as a score of zero.
     */
    public Long currentscore;
    //name langs
    public String name_en;
    public  String name_pl;
    //description langs
    public  String description_pl;
    public  String description_en;

    /**
     * Only setTags strips '#' and trims; fromJson and fromBundle store entries exactly as they
     * arrive.
     */
    public List<String> tags;

    /**
     * These four primitives are always written by toJson and toIntent; the defaults shown apply
     * whenever a source lacks the key.
     */
    private boolean isprivate = false;
    private boolean communitywaypoint = false;
    private boolean commercial = false;
    private double commercialprice = 0.0;
    private String verified_by;
    /**
     * Boxed so that "absent" differs from false: isHidden reads null as false, isActive reads null
     * as true.
     */
    private Boolean hidden;
    private Boolean active;

    public String owner_email;

    //images, preview
    public  String image;
    /**
     * Only image feeds the download URL; imageh and imagev take part only in the size totals and
     * the download check.
     */
    public String imageh;
    public String imagev;
    public String imagehost;
    /**
     * Nullable sizes; calculateOverallResourcesSize and calculateRemainingToDownload add them as
     * bytes, with null counting as 0.
     */
    public Long imagesize;
    public Long imagehsize;
    public Long imagevsize;
    public Long audio_en_size;
    public Long audio_pl_size;
    public Float audio_pl_duration;
    public Float audio_en_duration;

    public String video;
    public Long videosize;
    public String videohost;

    /**
     * Only the success callback in buildThumb assigns it; once non-null, both buildThumb and
     * buildThumbWithPicasso return at once.
     */
    public Bitmap thumbBitmap; //temporary

    //audio spots
    //description in english
    public  String audio_en;
    public String audiohost_en; //hostname
    //description in polish
    public  String audio_pl;
    public String audiohost_pl; //hostname

    //waypoint categories
    public List<String> categorycodes;
    /**
     * getenerateInAppIdentifier lowercases and trims it and needs it non-null.
     */
    public String systemcode; //single string which identifies waypoint in system

    /**
     * Null unless both coordinates were supplied; generateGoogleMapsUri dereferences it without a
     * check.
     */
    public LatLng location;

    /**
     * Primitive, so it is always serialised, as 0 when never set.
     */
    protected long accuracy_radius;

    /**
     * Null means "no contact data" and suppresses the key entirely, whereas an empty list writes
     * an empty array or a count of 0.
     */
    public ArrayList<WaypointContact> contactdetails;

    /**
     * Wraps a bare document into the envelope fromJson expects, so fromFlatJson(d, "w1") gives the
     * same waypoint as fromJson({"doc": d, "id": "w1"}); the output of toJson can be read back
     * this way.
     */
    public static RideWithMeWaypoint fromFlatJson(JSONObject doc, String id) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("doc", doc);
        json.put("id", id);
        return fromJson(json);
    }

    /**
     * Always replaces the list, so null input leaves an empty list rather than null. Every '#' is
     * removed, not only a leading one, and blank results are dropped: ["#bike ", "#", " a#b"]
     * becomes ["bike", "ab"]. Elements must be non-null.
     */
    public void setTags(List<String> input) {
        tags = new ArrayList<>();
        if (input != null)
            for (int i = 0; i < input.size(); i++) {
                String tag = input.get(i).replace("#", "").trim();
                if (!tag.isEmpty())
                    tags.add(tag);
            }
    }

    /**
     * Returns the field itself, so a caller changing the list changes the waypoint.
     */
    public List<String> getTags() {
        return tags;
    }

    /**
     * Fills the caller's object with a flat layout, where id sits beside the other fields and
     * there is no "doc" wrapper. Nullable fields are omitted when null, while created, the four
     * commercial and visibility primitives and accuracy_radius are always written.
     */
    public void toJson(JSONObject json) throws JSONException {
        if (id != null)
            json.put("id", id);
        json.put("created", created);
        if (updated != null)
            json.put("updated", updated);
        if (currentscore != null)
            json.put("currentscore", currentscore);
        //name langs
        if (name_en != null)
            json.put("name_en", name_en);
        if (name_pl != null)
            json.put("name_pl", name_pl);
        //description langs
        if (description_pl != null)
            json.put("description_pl", description_pl);
        if (description_en != null)
            json.put("description_en", description_en);

        json.put("communitywaypoint", communitywaypoint);
        json.put("commercial", commercial);
        json.put("commercialprice", commercialprice);
        json.put("isprivate", isprivate);

        // Each contact writes itself into its own object, and the array keeps list order.
        if (contactdetails != null) {
            JSONArray arr = new JSONArray();
            for (WaypointContact c : contactdetails) {
                JSONObject entry = new JSONObject();
                c.toJson(entry);
                arr.put(entry);
            }
            json.put("contactdetails", arr);
        }

        if (tags != null) {
            JSONArray arr = new JSONArray();
            for (String t : tags) {
                arr.put(t);
            }
            json.put("tags", arr);
        }

        if (owner_email != null)
            json.put("owner_email", owner_email);
        if (verified_by != null)
            json.put("verified_by", verified_by);
        if (hidden != null)
            json.put("hidden", hidden);
        if (active != null)
            json.put("active", active);
        if (image != null)
            json.put("image", image);
        if (imageh != null)
            json.put("imageh", imageh);
        if (imagev != null)
            json.put("imagev", imagev);
        if (imagehost  != null)
            json.put("imagehost", imagehost);
        if (imagesize  != null)
            json.put("imagesize", imagesize);
        if (imagehsize  != null)
            json.put("imagehsize", imagehsize);
        if (imagevsize  != null)
            json.put("imagevsize", imagevsize);

        if (audio_en_size  != null)
            json.put("audio_en_size", audio_en_size);
        if (audio_pl_size  != null)
            json.put("audio_pl_size", audio_pl_size);

        if (audio_pl_duration  != null)
            json.put("audio_pl_duration", audio_pl_duration);
        if (audio_en_duration  != null)
            json.put("audio_en_duration", audio_en_duration);


        if (video  != null)
            json.put("video", video);
        if (videosize  != null)
            json.put("videosize", videosize);
        if (videohost  != null)
            json.put("videohost", videohost);
        if (audio_en != null)
            json.put("audio_en", audio_en);
        if (audiohost_en != null)
            json.put("audiohost_en", audiohost_en);
        if (audio_pl != null)
            json.put("audio_pl", audio_pl);
        if (audiohost_pl != null)
            json.put("audiohost_pl", audiohost_pl);
        if (categorycodes != null) {
            JSONArray arr = new JSONArray();
            for (String c : categorycodes) {
                arr.put(c);
            }
            json.put("categorycodes", arr);
        }
        if (systemcode != null)
            json.put("systemcode", systemcode);

        // Nested as {"lat", "lon"}, the two keys fromJson requires together.
        if (location != null) {
            JSONObject loc = new JSONObject();
            loc.put("lat", location.latitude);
            loc.put("lon", location.longitude);
            json.put("location", loc);
        }
        json.put("accuracy_radius", accuracy_radius);

    }

    /**
     * Never returns null. Fields come from the "doc" object and id from the envelope itself;
     * without "doc" only id can be filled.
     */
    public static RideWithMeWaypoint fromJson(JSONObject envelope) {
        RideWithMeWaypoint waypoint = new RideWithMeWaypoint();

        // The first read that throws ends parsing through the catch below, so every field after
        // it, including id, which is read last, keeps its default.
        try {
            if (envelope.has("doc")) {
                JSONObject doc = envelope.getJSONObject("doc");

                if (doc.has("created"))
                    waypoint.created = doc.getLong("created");
                if (doc.has("updated"))
                    waypoint.updated = doc.getLong("updated");
                if (doc.has("currentscore"))
                    waypoint.currentscore = doc.getLong("currentscore");
                if (doc.has("name_en"))
                    waypoint.name_en = doc.getString("name_en");
                if (doc.has("name_pl"))
                    waypoint.name_pl = doc.getString("name_pl");
                if (doc.has("description_pl"))
                    waypoint.description_pl = doc.getString("description_pl");
                if (doc.has("description_en"))
                    waypoint.description_en = doc.getString("description_en");

                // The instanceof check skips a non-array value, such as a JSON null, instead of
                // letting getJSONArray throw and stop the rest of the parsing.
                if (doc.has("contactdetails") && doc.get("contactdetails") instanceof JSONArray) {
                    JSONArray arr = doc.getJSONArray("contactdetails");
                    ArrayList<WaypointContact> list = new ArrayList<>();
                    for (int i = 0; i < arr.length(); i++) {
                        list.add(WaypointContact.fromJson(arr.getJSONObject(i)));
                    }
                    waypoint.contactdetails = list;
                }

                if (doc.has("communitywaypoint"))
                    waypoint.communitywaypoint = doc.getBoolean("communitywaypoint");
                if (doc.has("isprivate"))
                    waypoint.isprivate = doc.getBoolean("isprivate");

                if (doc.has("commercial"))
                    waypoint.commercial = doc.getBoolean("commercial");
                if (doc.has("commercialprice"))
                    waypoint.commercialprice = doc.getDouble("commercialprice");

                if (doc.has("tags") && doc.get("tags") instanceof JSONArray) {
                    JSONArray arr = doc.getJSONArray("tags");
                    ArrayList<String> tags = new ArrayList<String>();
                    for (int i = 0; i < arr.length(); i++) {
                        tags.add(arr.getString(i));
                    }
                    waypoint.tags = tags;
                }

                if (doc.has("verified_by"))
                    waypoint.verified_by = doc.getString("verified_by");
                if (doc.has("hidden"))
                    waypoint.hidden = doc.getBoolean("hidden");
                if (doc.has("active"))
                    waypoint.active = doc.getBoolean("active");
                // Trimming is applied to owner_email, the audio names and hosts, and systemcode,
                // but not to names, descriptions or image fields.
                if (doc.has("owner_email"))
                    waypoint.owner_email = doc.getString("owner_email").trim();

                if (doc.has("verified_by"))
                    waypoint.verified_by = doc.getString("verified_by");
                if (doc.has("hidden"))
                    waypoint.hidden = doc.getBoolean("hidden");
                if (doc.has("active"))
                    waypoint.active = doc.getBoolean("active");

                // The isNull guard leaves the field null for a JSON null, so hasValidImage and the
                // image-loading paths see no image.
                if (doc.has("image") && !doc.isNull("image"))
                    waypoint.image = doc.getString("image");
                if (doc.has("imageh") && !doc.isNull("imageh"))
                    waypoint.imageh = doc.getString("imageh");
                if (doc.has("imagev") && !doc.isNull("imagev"))
                    waypoint.imagev = doc.getString("imagev");
                if (doc.has("imagehost"))
                    waypoint.imagehost = doc.getString("imagehost");
                if (doc.has("imagesize"))
                    waypoint.imagesize = doc.getLong("imagesize");
                if (doc.has("imagehsize"))
                    waypoint.imagehsize = doc.getLong("imagehsize");
                if (doc.has("imagevsize"))
                    waypoint.imagevsize = doc.getLong("imagevsize");

                if (doc.has("audio_en_size"))
                    waypoint.audio_en_size = doc.getLong("audio_en_size");
                if (doc.has("audio_pl_size"))
                    waypoint.audio_pl_size = doc.getLong("audio_pl_size");

                // JSON numbers are read as double and narrowed to float to match the field type.
                if (doc.has("audio_pl_duration"))
                    waypoint.audio_pl_duration = (float) doc.getDouble("audio_pl_duration");
                if (doc.has("audio_en_duration"))
                    waypoint.audio_en_duration = (float) doc.getDouble("audio_en_duration");

                if (doc.has("video"))
                    waypoint.video = doc.getString("video");
                if (doc.has("videosize"))
                    waypoint.videosize = doc.getLong("videosize");
                if (doc.has("videohost"))
                    waypoint.videohost = doc.getString("videohost");
                if (doc.has("audio_en") && !doc.isNull("audio_en"))
                    waypoint.audio_en = doc.getString("audio_en").trim();
                if (doc.has("audiohost_en"))
                    waypoint.audiohost_en = doc.getString("audiohost_en").trim();
                if (doc.has("audio_pl") && !doc.isNull("audio_pl"))
                    waypoint.audio_pl = doc.getString("audio_pl").trim();
                if (doc.has("audiohost_pl"))
                    waypoint.audiohost_pl = doc.getString("audiohost_pl").trim();
                if (doc.has("categorycodes") && doc.get("categorycodes") instanceof JSONArray) {
                    JSONArray arr = doc.getJSONArray("categorycodes");
                    ArrayList<String> list = new ArrayList<>();
                    for (int i = 0; i < arr.length(); i++) {
                        list.add(arr.getString(i));
                    }
                    waypoint.categorycodes = list;
                }

                if (doc.has("systemcode"))
                    waypoint.systemcode = doc.getString("systemcode").trim();

                // Both lat and lon must be present or location stays null; a value that is not an
                // object throws here and ends parsing.
                if (doc.has("location")) {
                    JSONObject loc = doc.getJSONObject("location");
                    if (loc.has("lat") && loc.has("lon")) {
                        waypoint.location = new LatLng(loc.getDouble("lat"), loc.getDouble("lon"));
                    }
                }

                if (doc.has("accuracy_radius"))
                    waypoint.accuracy_radius = doc.getLong("accuracy_radius");
            }
            // Read after the document, so a failure anywhere in the document leaves id null and
            // isValid false.
            if (envelope.has("id")) {
                waypoint.id = envelope.getString("id");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return waypoint;
    }


    /**
     * Keys become prefix + "_" + name, or the bare name for an empty prefix, so prefix "from"
     * yields "from_name_pl"; this lets several waypoints share one Intent. The prefix must be
     * non-null. Lists are joined with commas and contacts are written as a count plus one prefixed
     * group per index.
     */
    public void toIntent(String prefix, Intent intent) {
        String p = prefix + "_";
        if (prefix.isEmpty())
            p = "";
        if (id != null)
            intent.putExtra(p + "id", id);
        // Always written, so fromBundle finds it for any Intent produced here.
        intent.putExtra(p + "created", created);
        if (updated != null)
            intent.putExtra(p + "updated", updated);
        if (currentscore != null)
            intent.putExtra(p + "currentscore", currentscore);
        //name langs
        if (name_en != null)
            intent.putExtra(p + "name_en", name_en);
        if (name_pl != null)
            intent.putExtra(p + "name_pl", name_pl);
        //description langs
        if (description_pl != null)
            intent.putExtra(p + "description_pl", description_pl);
        if (description_en != null)
            intent.putExtra(p + "description_en", description_en);

        intent.putExtra(p + "communitywaypoint", communitywaypoint);

        intent.putExtra(p + "isprivate", isprivate);

        intent.putExtra(p + "commercial", commercial);
        intent.putExtra(p + "commercialprice", commercialprice);

        // The count lets fromBundle rebuild exactly this many contacts under the keys p +
        // "contactdetails_0" upward.
        if (contactdetails != null) {
            intent.putExtra(p + "contactdetails_count", contactdetails.size());
            int i = 0;
            for (WaypointContact c : contactdetails) {
                String px = p + "contactdetails_" + i;
                c.toIntent(px, intent);
                i++;
            }
        }

        // ["a", "b"] becomes "a,b"; a tag that itself contains a comma comes back from fromBundle
        // as two tags.
        if (tags != null)
            intent.putExtra(p + "tags", Joiner.on(",").join(tags));

        if (owner_email != null)
            intent.putExtra(p + "owner_email", owner_email);
        if (verified_by != null)
            intent.putExtra(p + "verified_by", verified_by);
        if (hidden != null)
            intent.putExtra(p + "hidden", hidden);
        if (active != null)
            intent.putExtra(p + "active", active);


        if (image != null)
            intent.putExtra(p + "image", image);
        if (imageh != null)
            intent.putExtra(p + "imageh", imageh);
        if (imagev != null)
            intent.putExtra(p + "imagev", imagev);
        if (imagehost  != null)
            intent.putExtra(p + "imagehost", imagehost);
        if (imagesize  != null)
            intent.putExtra(p + "imagesize", imagesize);
        if (imagehsize  != null)
            intent.putExtra(p + "imagehsize", imagehsize);
        if (imagevsize  != null)
            intent.putExtra(p + "imagevsize", imagevsize);
        if (audio_en_size  != null)
            intent.putExtra(p + "audio_en_size", audio_en_size);
        if (audio_pl_size  != null)
            intent.putExtra(p + "audio_pl_size", audio_pl_size);
        // Unboxed to a float extra; fromBundle must use getFloat, because Bundle getters return
        // their default when the stored type differs.
        if (audio_pl_duration  != null)
            intent.putExtra(p + "audio_pl_duration", audio_pl_duration);
        if (audio_en_duration  != null)
            intent.putExtra(p + "audio_en_duration", audio_en_duration);
        if (video  != null)
            intent.putExtra(p + "video", video);
        if (videosize  != null)
            intent.putExtra(p + "videosize", videosize);
        if (videohost  != null)
            intent.putExtra(p + "videohost", videohost);
        if (audio_en != null)
            intent.putExtra(p + "audio_en", audio_en);
        if (audiohost_en != null)
            intent.putExtra(p + "audiohost_en", audiohost_en);
        if (audio_pl != null)
            intent.putExtra(p + "audio_pl", audio_pl);
        if (audiohost_pl != null)
            intent.putExtra(p + "audiohost_pl", audiohost_pl);
        if (categorycodes != null)
            intent.putExtra(p + "categorycodes", Joiner.on(",").join(categorycodes));
        if (systemcode != null)
            intent.putExtra(p + "systemcode", systemcode);

        // Stored as two separate doubles, both of which fromBundle requires.
        if (location != null) {
            intent.putExtra(p + "locationlatitude", location.latitude);
            intent.putExtra(p + "locationlongitude", location.longitude);
        }
        intent.putExtra(p + "accuracy_radius", accuracy_radius);

    }

    /**
     * Intent.getExtras returns null when the Intent carries no extras, and fromBundle dereferences
     * the bundle, so the Intent must have extras.
     */
    public static RideWithMeWaypoint fromIntent(String prefix, Intent intent) {
        return RideWithMeWaypoint.fromBundle(prefix, intent.getExtras());
    }

    /**
     * Mirrors toIntent using the same prefix rule; each field is set only when its key exists, so
     * missing keys keep the defaults of a new instance.
     */
    public static RideWithMeWaypoint fromBundle(String prefix, Bundle bundle) {
        RideWithMeWaypoint waypoint = new RideWithMeWaypoint();

        String p = prefix + "_";
        if (prefix.isEmpty())
            p = "";

        if (bundle.containsKey(p + "id"))
            waypoint.id = bundle.getString(p + "id");
        if (bundle.containsKey((p + "created")))
            waypoint.created = bundle.getLong(p + "created", 0);
        if (bundle.containsKey(p + "updated"))
            waypoint.updated = bundle.getLong(p + "updated", 0);
        if (bundle.containsKey(p + "currentscore"))
            waypoint.currentscore = bundle.getLong(p + "currentscore", 0);
        //name langs
        if (bundle.containsKey(p + "name_en"))
            waypoint.name_en = bundle.getString(p + "name_en");
        if (bundle.containsKey(p + "name_pl"))
            waypoint.name_pl = bundle.getString(p + "name_pl");
        //description langs
        if (bundle.containsKey(p + "description_pl"))
            waypoint.description_pl = bundle.getString(p + "description_pl");
        if (bundle.containsKey(p + "description_en"))
            waypoint.description_en = bundle.getString(p + "description_en");

        if (bundle.containsKey(p + "communitywaypoint"))
            waypoint.communitywaypoint = bundle.getBoolean(p + "communitywaypoint");
        if (bundle.containsKey(p + "isprivate"))
            waypoint.isprivate = bundle.getBoolean(p + "isprivate");


        if (bundle.containsKey(p + "commercial"))
            waypoint.commercial = bundle.getBoolean(p + "commercial");
        if (bundle.containsKey(p + "commercialprice"))
            waypoint.commercialprice = bundle.getDouble(p + "commercialprice");

        // Reads contacts 0 to count - 1 using the same per-index prefix that toIntent used to
        // write them.
        if (bundle.containsKey(p + "contactdetails_count")) {
            int count = bundle.getInt(p + "contactdetails_count");
            waypoint.contactdetails = new ArrayList<>();
            for (int i = 0; i < count; i++) {
                WaypointContact wc = WaypointContact.fromBundle(p+"contactdetails_"+i, bundle);
                waypoint.contactdetails.add(wc);
            }
        }

        // Splits the comma-joined string, so "a,b" gives ["a", "b"]; no '#' stripping or trimming
        // is applied here.
        if (bundle.containsKey(p + "tags")) {
            String tags = bundle.getString(p + "tags");
            waypoint.tags = new ArrayList<String>();
            String[] tagsarray = tags.split(",");
            for (String t : tagsarray) {
                waypoint.tags.add(t);
            }
        }

        if (bundle.containsKey(p + "image"))
            waypoint.image = bundle.getString(p + "image");
        if (bundle.containsKey(p + "imageh"))
            waypoint.imageh = bundle.getString(p + "imageh");
        if (bundle.containsKey(p + "imagev"))
            waypoint.imagev = bundle.getString(p + "imagev");
        if (bundle.containsKey(p + "imagehost"))
            waypoint.imagehost = bundle.getString(p + "imagehost");

        if (bundle.containsKey(p + "imagesize"))
            waypoint.imagesize = bundle.getLong(p + "imagesize");
        if (bundle.containsKey(p + "imagehsize"))
            waypoint.imagehsize = bundle.getLong(p + "imagehsize");
        if (bundle.containsKey(p + "imagevsize"))
            waypoint.imagevsize = bundle.getLong(p + "imagevsize");

        if (bundle.containsKey(p + "audio_en_size"))
            waypoint.audio_en_size = bundle.getLong(p + "audio_en_size");
        if (bundle.containsKey(p + "audio_pl_size"))
            waypoint.audio_pl_size = bundle.getLong(p + "audio_pl_size");
        if (bundle.containsKey(p + "audio_pl_duration"))
            waypoint.audio_pl_duration = bundle.getFloat(p + "audio_pl_duration");
        if (bundle.containsKey(p + "audio_en_duration"))
            waypoint.audio_en_duration = bundle.getFloat(p + "audio_en_duration");


        if (bundle.containsKey(p + "video"))
            waypoint.video = bundle.getString(p + "video");
        if (bundle.containsKey(p + "videosize"))
            waypoint.videosize = bundle.getLong(p + "videosize");
        if (bundle.containsKey(p + "videohost"))
            waypoint.videohost = bundle.getString(p + "videohost");

        if (bundle.containsKey(p + "audio_en"))
            waypoint.audio_en = bundle.getString(p + "audio_en");
        if (bundle.containsKey(p + "audiohost_en"))
            waypoint.audiohost_en = bundle.getString(p + "audiohost_en");
        if (bundle.containsKey(p + "audio_pl"))
            waypoint.audio_pl = bundle.getString(p + "audio_pl");
        if (bundle.containsKey(p + "audiohost_pl"))
            waypoint.audiohost_pl = bundle.getString(p + "audiohost_pl");

        if (bundle.containsKey(p + "owner_email"))
            waypoint.owner_email = bundle.getString(p + "owner_email");
        if (bundle.containsKey(p + "verified_by"))
            waypoint.verified_by = bundle.getString(p + "verified_by");
        if (bundle.containsKey(p + "hidden"))
            waypoint.hidden = bundle.getBoolean(p + "hidden");
        if (bundle.containsKey(p + "active"))
            waypoint.active = bundle.getBoolean(p + "active");
        if (bundle.containsKey(p + "systemcode"))
            waypoint.systemcode = bundle.getString(p + "systemcode");
        if (bundle.containsKey(p + "accuracy_radius"))
            waypoint.accuracy_radius = bundle.getLong(p + "accuracy_radius", 0);

        // Same comma split as for tags; codes are stored as they arrive.
        if (bundle.containsKey(p + "categorycodes")) {
            String categories = bundle.getString(p + "categorycodes");
            waypoint.categorycodes = new ArrayList<String>();
            String[] categoriesarray = categories.split(",");
            for (String c : categoriesarray) {
                waypoint.categorycodes.add(c);
            }
        }
        // Both coordinates must be present; the 0 defaults only matter if a key holds another
        // type.
        if (bundle.containsKey(p + "locationlatitude") && bundle.containsKey(p + "locationlongitude")) {
            waypoint.location = new LatLng(bundle.getDouble(p + "locationlatitude", 0), bundle.getDouble(p + "locationlongitude", 0));
        }

        return waypoint;
    }



    public boolean hasTags() {
        return tags != null && !tags.isEmpty();
    }

    /**
     * Null counts as zero, so the first call yields 1; otherwise 4 becomes 5.
     */
    public void incCurrentScore() {
        if (currentscore == null) {
            currentscore = 1L;
        } else {
            currentscore = currentscore + 1;
        }
    }

    /**
     * Never drops below zero: 3 becomes 2, while 0, any negative value or null all become 0.
     */
    public void decCurrentScore() {
        if (currentscore == null || currentscore < 1) {
            currentscore = 0L;
        } else {
            currentscore = currentscore - 1;
        }
    }


    /**
     * Copies every field except thumbBitmap. The tags, categorycodes and contactdetails lists are
     * shared by reference rather than copied, so later changes to other's lists also show here.
     */
    public void updateBy(RideWithMeWaypoint other) {
        id = other.id;
        created = other.created;
        updated = other.updated;
        currentscore = other.currentscore;
        name_en = other.name_en;
        name_pl = other.name_pl;
        description_pl = other.description_pl;
        description_en = other.description_en;
        tags = other.tags;

        communitywaypoint = other.communitywaypoint;

        isprivate = other.isprivate;

        commercial = other.commercial;
        commercialprice = other.commercialprice;
        contactdetails = other.contactdetails;

        owner_email = other.owner_email;
        verified_by = other.verified_by;
        hidden = other.hidden;
        active = other.active;

        image = other.image;
        imageh = other.imageh;
        imagev = other.imagev;
        imagehost = other.imagehost;
        imagesize = other.imagesize;
        imagehsize = other.imagehsize;
        imagevsize = other.imagevsize;
        audio_en_size = other.audio_en_size;
        audio_pl_size = other.audio_pl_size;
        audio_pl_duration = other.audio_pl_duration;
        audio_en_duration = other.audio_en_duration;

        video = other.video;
        videosize = other.videosize;
        videohost = other.videohost;


        audio_en = other.audio_en;
        audiohost_en = other.audiohost_en;
        audio_pl = other.audio_pl;
        audiohost_pl = other.audiohost_pl;
        categorycodes = other.categorycodes;
        systemcode = other.systemcode;
        location = other.location;
        accuracy_radius = other.accuracy_radius;

    }

    /**
     * Returns a color resource id, not a color value, taken from the first category only; with no
     * categories it falls back to the "other" category color.
     */
    public int getMarkerColor() {
        if (categorycodes == null || categorycodes.size() == 0)
            return R.color.waypointCategoryOther;
        else
            return CategoryHelper.colorForCategory(categorycodes.get(0));
    }

    /**
     * Only the Polish name counts as local; an empty name is returned as is, and only null gives
     * the fallback.
     */
    public String getNameLocal() {
        if (name_pl == null)
            return "Noname";
        return name_pl;
    }

    //calculate overall size (always full resources)
    public long calculateOverallResourcesSize() {
        // Sums the three image sizes and the two audio sizes with null as 0, and leaves video out;
        // imagesize 1000 and audio_pl_size 500 with the rest null give 1500.
        long size = 0;
        size += (imagesize != null) ? imagesize : 0;
        size += (imagehsize  != null) ? imagehsize : 0;
        size += (imagevsize  != null) ?imagevsize : 0;
        size += (audio_en_size  != null) ? audio_en_size : 0;
        size += (audio_pl_size  != null) ? audio_pl_size : 0;
        return size;
    }

    //calculate size of files which do not exist on the local storage
    public RemainingToDownload calculateRemainingToDownload(String dirid,
                                                            Context context) {
        // Each of the five media names that is non-empty raises allfilesCount; a name whose file
        // lookup in dirid returns a negative size also adds its known size to bytes and raises
        // filesCount. Image stored locally, audio_pl absent from disk with size 500 and imageh
        // empty give allfilesCount 2, filesCount 1 and bytes 500. Video is not considered.
        RemainingToDownload rem = new RemainingToDownload();
        if (image != null && !image.isEmpty()) {
            long fileSize = FileHelper.getFileSize(context, dirid,
                    image);
            rem.allfilesCount++;
            // Only a negative size marks the file as missing; a zero-size file counts as already
            // present.
            if (fileSize < 0) {
                rem.bytes += (imagesize != null) ? imagesize : 0;
                rem.filesCount++;
            }
        }

        if (imageh != null && !imageh.isEmpty()) {
            long fileSize = FileHelper.getFileSize(context, dirid,
                    imageh);
            rem.allfilesCount++;
            if (fileSize < 0) {
                rem.bytes += (imagehsize  != null) ? imagehsize : 0;
                rem.filesCount++;
            }
        }

        if (imagev != null && !imagev.isEmpty()) {
            long fileSize = FileHelper.getFileSize(context, dirid,
                    imagev);
            rem.allfilesCount++;
            if (fileSize < 0) {
                rem.bytes += (imagevsize  != null) ?imagevsize : 0;
                rem.filesCount++;
            }
        }

        if (audio_en != null && !audio_en.isEmpty()) {
            long fileSize = FileHelper.getFileSize(context, dirid,
                    audio_en);
            rem.allfilesCount++;
            if (fileSize < 0) {
                rem.bytes += (audio_en_size  != null) ? audio_en_size : 0;
                rem.filesCount++;
            }
        }
        if (audio_pl != null && !audio_pl.isEmpty()) {
            long fileSize = FileHelper.getFileSize(context, dirid,
                    audio_pl);
            rem.allfilesCount++;
            if (fileSize < 0) {
                rem.bytes += (audio_pl_size  != null) ? audio_pl_size : 0;
                rem.filesCount++;
            }
        }


        return rem;
    }

    public boolean isActive() {
        // A waypoint sent without the flag counts as active.
        return active == null || active;
    }

    /**
     * Inner, non-static class, so each instance keeps a reference to the waypoint that created it;
     * ref stays null when no reference is found.
     */
    public class DescriptionElements {
        public String desc;
        public String ref;
    }


    //splits an optional <ref>...</ref> reference out of the polish description
    public DescriptionElements getDescriptionLocal() {
        DescriptionElements e = new DescriptionElements();
        e.desc = description_pl;
        // "Old mill<ref>Archive</ref>" gives f = 8 + 5 = 13 and g = 20, so ref is "Archive" and
        // desc is "Old mill". Without a closing tag g is -1, which is less than f, so desc is left
        // unchanged and ref stays null.
        if (e.desc != null && e.desc.indexOf("<ref>") >= 0) {
            int f = e.desc.indexOf("<ref>") + 5;
            int g = e.desc.indexOf("</ref>");
            // g equal to f means "<ref></ref>", which yields an empty ref; only the first pair is
            // read, but replace removes every identical copy of that whole tag.
            if (g >= f) {
                e.ref = e.desc.substring(f, g);
                e.desc = e.desc.replace("<ref>" + e.ref + "</ref>", "");
            }
        }
        return e;
    }

    /**
     * Keeps at most 70 characters and appends "..." only when text was cut: a 100-character
     * description gives 70 characters plus "...", while exactly 70 gives no ellipsis.
     */
    public String getDescriptionNotPurchasedLocal() {
        if (description_pl == null)
            return "";
        int len = description_pl.length();
        return description_pl.substring(0, Math.min(len, 70)) + (len > 70 ? "..." : "");
    }


    /**
     * Resolves the category color resource, converts it to HSV and returns the hue, which
     * Color.colorToHSV puts in the range 0 to 360.
     */
    public float getMarkerColorHue(Context c) {
        int color = ContextCompat.getColor(c, getMarkerColor());
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        return hsv[0];
    }

    /**
     * Both a null and an empty list give ""; Guava's Joiner throws on a null element.
     */
    public String getCategoriesAsString() {
        if (categorycodes == null)
            return "";

        return Joiner.on(",").join(categorycodes);
    }

    /**
     * Uses the locally saved copy only when context and dirid are non-null, dirid is non-empty and
     * the file has a size above zero; otherwise it builds the remote https URL from imagehost and
     * image. Callers that pass a null dirid therefore always get the remote URL.
     */
    public String generateDownloadImageUrl(Context ctx, String dirid) {
        if (dirid != null && ctx != null && !dirid.isEmpty()) {
            long fileSize = FileHelper.getFileSize(ctx, dirid, image);
            if (fileSize > 0) {
                return Uri.fromFile(FileHelper.getSaveBufferFile(ctx, dirid, image)).toString();
            }
        }
        return "https://"+imagehost+":5001/image/download/"+image;
    }

    /**
     * With an image name, Glide loads the local-or-remote URL with center crop, full disk caching,
     * a cross-fade and a half-size thumbnail pass. Without one, the size argument picks the
     * default cover, and that is the only place the size argument is used.
     */
    public void loadImageIntoImageView(ImageView imageView, Context context, ThumbsSize
            size, String dirid) {
        if (image != null && !image.isEmpty()) {
            //local file if already downloaded, remote url otherwise
            String imgurl = generateDownloadImageUrl(context, dirid);

            RequestOptions myOptions = new RequestOptions()
                    .centerCrop()
                    .diskCacheStrategy(DiskCacheStrategy.ALL);
            Glide.with(context)
                    .load(imgurl)
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .apply(myOptions)
                    .thumbnail(0.5f)
                    .into(imageView);

        } else {
            // Switching on a null enum throws, so size must be non-null whenever the image name is
            // missing.
            switch (size) {
                case FULL:
                    imageView.setImageResource(R.drawable.defaultcover);
                    break;
                case th100:
                    imageView.setImageResource(R.drawable.defaultcover100);
                    break;
                case th200:
                    imageView.setImageResource(R.drawable.defaultcover200);
                    break;
            }
        }
    }

    public boolean hasTextPl() {
        return description_pl != null && !description_pl.isEmpty();
    }

    public boolean hasTextEn() {
        return description_en != null && !description_en.isEmpty();
    }

    public boolean hasAudioPl() {
        return audio_pl != null && !audio_pl.isEmpty();
    }

    public boolean hasAudioEn() {
        return audio_en != null && !audio_en.isEmpty();
    }

    public boolean hasValidImage() {
        return image != null && !image.isEmpty();
    }

    public boolean isValid() {
        return id != null && !id.isEmpty();
    }


    /**
     * Writes "-" to both views when no directions source exists, when there is no start waypoint
     * and no current location, or when no directions exist between the two ids. With no start
     * waypoint the estimate runs from the current location to waypointTo; otherwise every leg of
     * every direction is summed.
     */
    public void fillTimeToDistanceTo(TextView time, TextView distance, RideWithMeWaypointOrdered waypointFrom, RideWithMeWaypointOrdered waypointTo, Adapter.AdapterDirectionsInterface directionsInterface) {
        if (directionsInterface == null) {
            time.setText("-");
            distance.setText("-");
            return;
        }

        if (waypointFrom == null) {
            Location location = directionsInterface.requestCurrentLocation();
            if (location == null) {
                time.setText("-");
                distance.setText("-");
            } else {
                //estimate from the current location
                NearestWaypoint nw = new NearestWaypoint();
                nw.waypoint = waypointTo;
                nw.calculateEstimatedDistanceAndArriveTime(location);
                nw.fillArriveTime(time,false);
                nw.fillDistance(distance, true);
            }
        } else {
            // Looks directions up by the two waypoint ids; a null result means none are available.
            List<GDirection> directions = directionsInterface.requestDirectionsBetween(waypointFrom.id, waypointTo.id);
            if (directions == null) {
                time.setText("-");
                distance.setText("-");
            } else {
                long tdistance = 0;
                long tduration = 0;

                // Totals are kept as longs across all directions: two legs of distance 1200 and
                // 800 and duration 300 and 200 give 2000 and 500, shown as "+ " followed by the
                // formatted value.
                for (GDirection g : directions) {
                    for (GDLegs l : g.getLegsList()) {
                        tdistance += l.getmDistance();
                        tduration += l.getmDuration();
                    }
                }
                time.setText("+ " + RideWithMeRoute.getTotalDurationFormatted(tduration));
                distance.setText("+ " + RideWithMeRoute.getTotalDistanceFormatted(tdistance));
            }
        }


    }

    /**
     * Clears the container first so that repeated calls do not stack rows, then inflates one row
     * per contact with no parent and lets each contact fill its own row.
     */
    public void fillContactsLayout(Context context, LinearLayout contactFragment) {
        contactFragment.removeAllViews();
        if(contactdetails!=null)
        {
            for(WaypointContact wc:contactdetails)
            {
                View view = LayoutInflater.from(context)
                        .inflate(R.layout.list_contact_row, null);
                wc.fillContactRow(context,view);
                contactFragment.addView(view);
            }
        }

    }

    /**
     * Only an explicit true hides the waypoint; null and false both count as visible.
     */
    public boolean isHidden()
    {
        if (hidden != null && hidden)
            return true;
        else
            return false;
    }
    /**
     * Requires the flag and a price above 0.01: price 0.01 gives false, while 0.02 with the flag
     * set gives true.
     */
    public boolean isCommercial() {
        if (!commercial || commercialprice<=0.01) {
            return false;
        } else {
            return true;
        }
    }

    public boolean hasCategories() {
        return categorycodes != null && !categorycodes.isEmpty();
    }

    /**
     * Returns the live list, or null when no categories were set.
     */
    public List<String> getCategories() {
        return categorycodes;
    }

    /**
     * Keeps at most 25 characters of the Polish name: a 30-character name gives its first 25
     * characters plus "...".
     */
    public String getNameLocalShort() {
        if (name_pl == null) {
            return "Noname";
        }
        int len = name_pl.length();
        return name_pl.substring(0, Math.min(len, 25)) + (len > 25 ? "..." : "");
    }

    /**
     * Lowercases, then trims, the system code: " ABC12 " yields "commercial_abc12", or
     * "commercial_promo_abc12" when promocode is true.
     */
    public String getenerateInAppIdentifier(boolean promocode) {
        if (promocode) return "commercial_promo_"+systemcode.toLowerCase().trim();
        else return "commercial_"+systemcode.toLowerCase().trim();
    }

    /**
     * Skips the load once a bitmap is cached, always loads the remote URL because dirid is null,
     * and crops to 300 by 300 with the small default cover as placeholder; this path never sets
     * thumbBitmap.
     */
    public void buildThumbWithPicasso(Context context,Marker m,ImageView imageView) {
        if(thumbBitmap!=null) return;

        String imgurl = generateDownloadImageUrl(context,null);
        Picasso.get()
                .load(imgurl)
                .resize(300,300)
                .centerCrop()
                .placeholder(R.drawable.defaultcover100)
                .into(imageView, new InfoWindowRefresher(m));
    }

    /**
     * Asynchronous: the result arrives in the callbacks below, and a call made after a successful
     * load returns without notifying the listener.
     */
    public void buildThumb(Context context, OnThumbReadyListener listener) {
        if(thumbBitmap!=null) return;

        String imgurl = generateDownloadImageUrl(context,null);
        RequestOptions myOptions = new RequestOptions()
                .centerCrop()
                .diskCacheStrategy(DiskCacheStrategy.ALL);
        Glide.with(context)
                .asBitmap()
                .load(imgurl)
                .apply(myOptions)
                .into(new SimpleTarget<Bitmap>(300,300) {
                    @Override
                    public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                        // Cached before the listener runs, so the listener, or any later call,
                        // already sees a non-null thumbBitmap.
                        thumbBitmap = resource;
                        if(listener!=null) {
                            listener.onThumbReady(thumbBitmap);
                        }
                    }

                    @Override
                    public void onLoadFailed(Drawable errorDrawable) {
                        // Failure reports an empty message and leaves thumbBitmap null, so a later
                        // call tries again.
                        super.onLoadFailed(errorDrawable);
                        if(listener!=null) {
                            listener.onThumbFailed("");
                        }
                    }
                });
    }

    /**
     * Location (52.1, 21.0) gives "google.navigation:q=52.1,21.0&mode=b"; location must be
     * non-null.
     */
    public String generateGoogleMapsUri() {
        return "google.navigation:q="+location.latitude+","+location.longitude+"&mode=b";
    }


    /**
     * buildThumb reports through this interface, passing either the loaded bitmap or an empty
     * error string.
     */
    public static  interface OnThumbReadyListener {
        public void onThumbReady(Bitmap bitmap);
        public void onThumbFailed(String error);
    }

    /**
     * Produces the flat layout from toJson; on a JSONException it prints the trace and returns
     * whatever fields were written before it.
     */
    public  String toJsonString() {
    JSONObject json = new JSONObject();
        try {
            toJson(json);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }
}
