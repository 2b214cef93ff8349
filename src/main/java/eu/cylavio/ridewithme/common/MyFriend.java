/*
 * Holds the state of one tracked contact (position, readings from a device or person, settings,
 * avatar bitmap) and exposes it to the map clustering library as a ClusterItem. Instances are
 * built from Intent extras (fromIntent) or JSON (fromJson), merged into a longer-lived instance
 * with updateByNewData, and written back with toIntent or toJson using the same key names, so each
 * reader and writer pair must stay in step. When showLastGPS is set and the embedded last-GPS
 * record is non-empty, that record supplies the position and location time; otherwise latlon and
 * locationdate_ do. The other methods format names, timestamps and icons for display and keep a
 * small timed CrMode flag.
 */
package eu.cylavio.ridewithme.common;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Pair;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.clustering.ClusterItem;

import eu.cylavio.ridewithme.R;
import eu.cylavio.ridewithme.helpers.GeoHelper;

import java.math.RoundingMode;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyFriend implements ClusterItem {
    /**
     * Milliseconds since the epoch: it is formatted through new Date and compared with
     * System.currentTimeMillis in validateCrModeStillActive.
     */
    public long reportdate = 0;
    /**
     * Milliseconds since the epoch, formatted by getFormattedPrivateMode; always written by
     * toIntent and toJson, even when zero.
     */
    public long private_mode_date = 0;
    public String loc_provider;
    public Float accuracy;
    public Float speed;
    public CampaignDef campaign;
    public LastGPSPosition gpsloc;
    public long heartbeat_date;
    public int battery_level;
    public int heart_pulse;
    public String fb_headicon = "";
    public String fb_background = "";
    public String user_name = "";
    public String user_email = "";
    public String phone_number;
    public String sosNumber1;
    public String sosNumber2;
    public String sosNumber3;
    public String adminNumber1;
    public String adminNumber2;
    public String devicePassword;
    public Integer hearts;
    public Integer uploadTime;
    public Integer timezone;
    public Integer soundProfile;
    /**
     * Name and phone pairs. fromJson fills the list only from array entries that have both "name"
     * and "phone", and toJson writes them back under the same keys.
     */
    public List<Pair<String, String>> phonebook;
    /**
     * Zero means no id is known yet. updateByNewData copies an id only when it is above zero, so
     * an update without an id keeps the current one.
     */
    public Long user_id = 0l;
    public int blocked = 0;
    /**
     * Raw reported position; getPosition returns it only when the last-GPS record is not selected.
     */
    private LatLng latlon;
    private int steps = 0;
    private int steps24 = 0;
    public int sleepturns24 = 0;
    public Integer paired;
    public Integer lang;
    public PedometerMode pedometerMode = PedometerMode.PedoUnknown;
    public Boolean showLastGPS;
    /**
     * Can stay null when no source supplied "locationdate"; getLocationDate then returns null, and
     * unboxing it in getFormattedLocationTimestamp throws.
     */
    private Long locationdate_;
    public Boolean showonmap;
    public Boolean removedfrommap;
    private String alarm;
    private Bitmap bitmap_ = null;
    /**
     * Set by setBitmap to the time of the last bitmap change.
     */
    private long bitmapTimestamp = 0;
    public Boolean smsAlertLowBat;
    public Boolean smsAlertSos;
    public Boolean smsAlertRemove;

    public boolean drawingDistanceTo = false;
    public boolean drawingAccuracy = false;

    /**
     * Changed only through activateCrModeFlag and validateCrModeStillActive.
     */
    private CrMode crModeActive = CrMode.CrNONE;
    public Long crModeActiveTimestamp = 0l;
    /**
     * Action name strings kept as public constants; none of them is read within this class.
     */
    public static final String BROADCAST_ACTION_FRIEND_NEW_POS = "friend-new-pos-event";
    public static final String BROADCAST_ACTION_SIGNIN_GOOGLE_PLUS = "signin-google-plus-event";
    public static final String BROADCAST_ACTION_LOCK_VIEW_PAGER = "action-lock-view-pager";
    public static final String BROADCAST_WAYPOINTS_LIST_ACTION = "action-waypoints-list-action";
    public static final String BROADCAST_POSTS_LIST_ACTION = "action-posts-list-action";
    public static final String BROADCAST_SHOW_MESSAGEBOX = "message-box-show-event";
    public static final String BROADCAST_GMAP_ACTION_EXECUTE = "gmap-action-event";
    public static final String BROADCAST_ACTION_ZOOM_TO_LOCATION = "zoom-to-location-event";
    public static final String BROADCAST_ACTION_MATCHED_NEW_FRIENDS = "matched-new-friends-event";
    public static final String BROADCAST_NAVIGATION_DIRECTIONS_CALCULATED = "action-notify-directions-calculated";
    public static final String BROADCAST_NAVIGATION_PROGRESS = "action-notify-about-navigation-progress";
    public static final String BROADCAST_ACTION_NEW_IMAGE_ARRIVED = "new-image-arrived";
    public static final String BROADCAST_ACTION_NEW_AUDIO_ARRIVED = "new-audio-arrived";
    public static final String BROADCAST_NEW_LOCATION_FROM_SERVICE = "action-new-location-from-service";
    public static final String BROADCAST_NEW_ACTION_FROM_SERVICE = "action-new-action-from-service";
    public static final String BROADCAST_ACTION_ROUTE_PREVIEW_FROM_FRAGMENT = "action-route-preview-from-fragment";
    public static final String BROADCAST_ACTION_ROUTE_PREVIEW_SAVE_ROUTE = "action-route-preview-save-route";
    public static final String BROADCAST_ACTION_ROUTE_PREVIEW_START_NAVIGATION = "action-route-preview-start-navigation";

    public static final String BROADCAST_ACTION_ROUTE_PREVIEW_MAKE_MAP_SCREENSHOT =  "action-route-preview-make-map-screenshot";
    public static final String BROADCAST_ACTION_ROUTE_PREVIEW_MAP_SCREENSHOT_READY = "action-route-preview-map-screenshot-ready";


    public void loadWatchDefaultIcon(Context context){
        if (fb_headicon != null && fb_headicon.startsWith("resid://") && bitmap_ == null){
            // strip the "resid://" prefix to get the drawable name
            String val=fb_headicon.substring(8);
            Integer id = context.getResources().getIdentifier(val, "drawable", "pl.effisoft.myfrap2");
            Bitmap bm = BitmapFactory.decodeResource(context.getResources(), id);
            setBitmap(bm);
        }
    }

    public String bottomText(Context context){
        // Short relative time of the selected location date, so it follows the same GPS-record
        // rule as getPosition.
        return GeoHelper.generateShortAgo(context, getLocationDate());
    }

    public void setLatlon(LatLng latlon){
        this.latlon = latlon;
    }

    /**
     * Moves the non-empty last-GPS record as well, so getPosition returns the new point whichever
     * source showLastGPS selects.
     */
    public void setLatlonAndGpsLoc(LatLng latlon){
        this.latlon = latlon;
        if (this.gpsloc != null && !this.gpsloc.isempty)
            this.gpsloc.position=latlon;
    }

    /**
     * Uses the same selection rule as getPosition, so a marker's time always belongs to the point
     * it is drawn at.
     */
    public Long getLocationDate(){
        if (this.showLastGPS && this.gpsloc != null && !this.gpsloc.isempty)
            return this.gpsloc.locationdate;
        return this.locationdate_;
    }

    @Override
    public LatLng getPosition() {
        if (this.showLastGPS && this.gpsloc != null && !this.gpsloc.isempty)
            return this.gpsloc.position;
        return latlon;
    }

    /**
     * Both paths scale to 96 by 96 pixels before the helper crops the image. Without a bitmap, the
     * type-specific default icon from getDefaultIconResource is used instead.
     */
    public Drawable generateDrawableForDialog(Context context){
        Bitmap personImage = bitmap_;
        int h = 96;
        int w = 96;
        Drawable d;
        if (bitmap_ == null) {
            Bitmap iconBitmap = BitmapFactory.decodeResource(context.getResources(), getDefaultIconResource());
            Bitmap iconImage = Bitmap.createScaledBitmap(iconBitmap, w, h, true);
            Bitmap iconImageRounded = MyFriendsHelper.getCroppedBitmap(iconImage);
            d = new BitmapDrawable(context.getResources(), iconImageRounded);
        } else {
            Bitmap personImageScaled = Bitmap.createScaledBitmap(personImage, w, h, true);
            Bitmap personScaledRoundedImage = MyFriendsHelper.getCroppedBitmap(personImageScaled);
            d = new BitmapDrawable(context.getResources(), personScaledRoundedImage);
        }
        return d;
    }

    /**
     * Takes speed in metres per second. Example: 5 m/s gives 5 / 1000 = 0.005 km/s, and 0.005 ×
     * 3600 = 18 km/h. Returns null for a null, zero or negative speed, so callers can hide the
     * value.
     */
    public Float speedAsKmph(){
        Float gpsSpeed = speed;
        Float returnSpeed = null;
        if (gpsSpeed != null && gpsSpeed > 0) {

            Float metersPerSec = gpsSpeed * 1f; // m/s
            Float kmPerSec = metersPerSec / 1000f;
            Float kph = kmPerSec * 3600f;
            returnSpeed = kph;
        }
        return returnSpeed;
    }

    /**
     * Falls back to the part of the email before the first '@'. Example: an empty name with
     * "anna@host" gives "anna". If '@' is missing or comes first, the original null or empty name
     * is returned.
     */
    public String generateTitle(){
        String friendsName = user_name;
        if (friendsName == null || friendsName.isEmpty()) {
            int lastAt = this.user_email.indexOf('@');
            if (lastAt > 0) friendsName = this.user_email.substring(0, lastAt);
        }
        return friendsName;
    }

    /**
     * A non-empty name gets the local part of the email appended with no space. Example: "Anna"
     * and "anna.k@host" give "Anna(anna.k)". An empty name gives the same result as generateTitle.
     */
    public String generateNiceName(){
        String friendsName = user_name;
        if (friendsName == null || friendsName.isEmpty()) {
            friendsName = generateTitle();
        } else {
            int lastAt = this.user_email.indexOf('@');
            if (lastAt > 0) friendsName += "(" + this.user_email.substring(0, lastAt) + ")";

        }
        return friendsName;
    }


    public enum CrMode {
        CrNONE, CrPREPARING, CrRUNNING
    }

    public enum  PedometerMode {
        PedoUnknown,
        PedoDisabledOrNotMoving,
        PedoEnabled,
        PedoRequested
    }

    /**
     * Static and shared by all instances, so each method that formats with these objects sets its
     * rounding mode just before use.
     */
    static final DecimalFormat decimalFormatter = new DecimalFormat("#.####");
    static final DecimalFormat decimalFormatter0 = new DecimalFormat("#");

    /**
     * Shared by all the timestamp formatters; it uses the device's default time zone.
     */
    public static final DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    public boolean iconReloadNeeded(){
        return false;
    }

    /**
     * Rounds up to whole metres. Example: 12.1 gives "13 m". A null accuracy gives an empty
     * string, not "0 m".
     */
    public String getAccuracyFormatted() {
        if (this.accuracy != null) {
            decimalFormatter0.setRoundingMode(RoundingMode.CEILING);
            return decimalFormatter0.format(this.accuracy) + " m";
        } else return "";
    }

    @Override
    public String getSnippet(){
        return "";
    }

    /**
     * Exact, case-sensitive comparison with "gps"; a null provider counts as not GPS.
     */
    public boolean isGPSPosition(){
        if (this.loc_provider == null) return false;
        return this.loc_provider.equals("gps");
    }

    @Override
    public String getTitle() {
        return "";
    }

    public MyFriend(boolean showLastGPS) {
        this.showLastGPS = showLastGPS;
    }

    public MyFriend(String user_name, String user_email, boolean showLastGPS) {
        this.user_name = user_name;
        this.user_email = user_email;
        this.showLastGPS = showLastGPS;
    }

    /**
     * Every bitmap change goes through here so that bitmapTimestamp stays current.
     */
    public void setBitmap(Bitmap bitmap) {
        bitmap_ = bitmap;
        bitmapTimestamp = System.currentTimeMillis();
    }

    public Bitmap getBitmap() {
        return bitmap_;
    }

    @Override
    public String toString(){
        return this.user_name + " (" + this.user_email + ")";
    }



    /**
     * Reads the keys that toIntent writes. Latitude and longitude default to 0, so latlon is never
     * null after this. The other keys are only applied when present, so boxed fields stay null and
     * primitives keep their defaults.
     */
    public static MyFriend fromIntent(Intent intent, boolean showLastGPS) {
        MyFriend mf = new MyFriend(showLastGPS);

        mf.user_id = intent.getLongExtra("user_id", 0);
        mf.reportdate = intent.getLongExtra("reportdate", 0);

        double lat = intent.getDoubleExtra("lat", 0.0);
        double lon = intent.getDoubleExtra("lon", 0.0);
        mf.latlon = new LatLng(lat, lon);

        if (intent.hasExtra("private_mode_date")) mf.private_mode_date = intent.getLongExtra("private_mode_date", 0);
        if (intent.hasExtra("fb_headicon")) mf.fb_headicon = intent.getStringExtra("fb_headicon");
        if (intent.hasExtra("fb_background")) mf.fb_background = intent.getStringExtra("fb_background");
        if (intent.hasExtra("user_name")) mf.user_name = intent.getStringExtra("user_name");
        if (intent.hasExtra("user_email")) mf.user_email = intent.getStringExtra("user_email");
        if (intent.hasExtra("heartbeat_date")) mf.heartbeat_date = intent.getLongExtra("heartbeat_date", 0);
        if (intent.hasExtra("battery_level")) mf.battery_level = intent.getIntExtra("battery_level", 0);
        if (intent.hasExtra("heart_pulse")) mf.heart_pulse = intent.getIntExtra("heart_pulse", 0);
        if (intent.hasExtra("steps")) mf.steps = intent.getIntExtra("steps", 0);
        if (intent.hasExtra("steps24")) mf.steps24 = intent.getIntExtra("steps24", 0);
        if (intent.hasExtra("sleepturns24")) mf.sleepturns24 = intent.getIntExtra("sleepturns24", 0);
        if (intent.hasExtra("paired")) mf.paired = intent.getIntExtra("paired",0);

        if (intent.hasExtra("loc_provider")) mf.loc_provider = intent.getStringExtra("loc_provider");
        if (intent.hasExtra("locationdate")) mf.locationdate_ = intent.getLongExtra("locationdate", 0) ;
        if (intent.hasExtra("alarm")) mf.alarm = intent.getStringExtra("alarm");
        if (intent.hasExtra("accuracy")) mf.accuracy = intent.getFloatExtra("accuracy",0);
        if (intent.hasExtra("speed")) mf.speed = intent.getFloatExtra("speed", 0);
        if (intent.hasExtra("hearts")) mf.hearts = intent.getIntExtra("hearts", 0);
        // Only the value 1 changes the mode here; any other value leaves PedoUnknown. fromJson
        // instead maps every non-1 value to PedoDisabledOrNotMoving.
        if (intent.hasExtra("pedometer_active")) if (intent.getIntExtra("pedometer_active",0)==1) mf.pedometerMode=PedometerMode.PedoEnabled;

        if (intent.getExtras().containsKey("bitmap")) {
            // The bitmap travels as a base64 string, which toIntent writes only when asked to
            // serialise it.
            mf.setBitmap(MyFriendsHelper.decodeBase64(intent.getExtras().getString("bitmap")));
        }

        // The nested objects are read from prefixed keys; a null result leaves the field unset.
        CampaignDef def=CampaignDef.fromIntent("campaign", intent);
        if (def != null)
        {
            mf.campaign = def;
        }

        LastGPSPosition gpspos=LastGPSPosition.fromIntent("gpsloc", intent);
        if (gpspos != null)
        {
            mf.gpsloc = gpspos;
        }

        return mf;
    }

    /**
     * Merges a partial update. A value is copied only when src actually carries it (non-null,
     * non-empty, or above zero), so a sparse update never wipes known data. One result is that a
     * real reading of 0, such as battery level 0, is not applied. Identity, campaign, GPS record,
     * map flags and phone settings are always merged; position, readings, avatar and names only
     * when skipGpsAndOtherPosData is false.
     */
    public void updateByNewData(MyFriend src, boolean skipGpsAndOtherPosData, boolean useBitmap){
        if (src.user_id != null && src.user_id>0) user_id=src.user_id;

        if (src.campaign != null) this.campaign=src.campaign;
        if (src.gpsloc != null) this.gpsloc = src.gpsloc;
        if (src.showonmap != null) this.showonmap = src.showonmap;
        if (src.removedfrommap != null) this.removedfrommap = src.removedfrommap;

            if (!skipGpsAndOtherPosData) {
            // Unlike the fields below, latlon is copied without a presence check, so a null
            // position in src clears this one.
            this.latlon = src.latlon;


            if (src.reportdate>0) this.reportdate = src.reportdate;

            if (src.heartbeat_date>0) this.heartbeat_date = src.heartbeat_date;
            if (src.battery_level>0) this.battery_level = src.battery_level;
            if (src.heart_pulse>0) this.heart_pulse = src.heart_pulse;
            if (src.steps>0) this.steps=src.steps;
            if (src.steps24>0) this.steps24=src.steps24;
            if (src.sleepturns24>0) this.sleepturns24=src.sleepturns24;

            if (src.paired != null) this.paired = src.paired;
            if (src.loc_provider != null && !src.loc_provider.isEmpty()) this.loc_provider = src.loc_provider;
            if (src.locationdate_ != null && src.locationdate_>0) this.locationdate_ = src.locationdate_;
            if (src.alarm != null && !src.alarm.isEmpty()) this.alarm = src.alarm;

            if (src.accuracy != null) this.accuracy = src.accuracy;
            if (src.speed != null) this.speed = src.speed;
            // PedoUnknown is the "no information" value and is never copied over a known mode.
            if (src.pedometerMode != PedometerMode.PedoUnknown) this.pedometerMode=src.pedometerMode;

            if (src.getBitmap() != null) this.setBitmap(src.getBitmap());

            if (src.fb_headicon != null && !src.fb_headicon.isEmpty()) {
                this.fb_headicon = src.fb_headicon;
            }

            if (src.fb_background != null && !src.fb_background.isEmpty()) {
                this.fb_background = src.fb_background;
            }
            if (src.user_name != null && !src.user_name.isEmpty()) {
                this.user_name = src.user_name;
            }
            if (src.user_email != null && !src.user_email.isEmpty()) {
                this.user_email = src.user_email;
            }
        }
        // These device and phone settings are merged whatever skipGpsAndOtherPosData says.
        if (src.phone_number != null && !src.phone_number.isEmpty()) this.phone_number = src.phone_number;
        if (src.phonebook != null && !src.phonebook.isEmpty()) this.phonebook = src.phonebook;
        if (src.smsAlertLowBat != null) this.smsAlertLowBat = src.smsAlertLowBat;
        if (src.smsAlertSos != null) this.smsAlertSos = src.smsAlertSos;
        if (src.smsAlertRemove != null) this.smsAlertRemove = src.smsAlertRemove;

        if (src.sosNumber1 != null && !src.sosNumber1.isEmpty()) this.sosNumber1 = src.sosNumber1;
        if (src.sosNumber2 != null && !src.sosNumber2.isEmpty()) this.sosNumber2 = src.sosNumber2;
        if (src.sosNumber3 != null && !src.sosNumber3.isEmpty()) this.sosNumber3 = src.sosNumber3;
        if (src.devicePassword != null && !src.devicePassword.isEmpty()) this.devicePassword = src.devicePassword;
        if (src.adminNumber1 != null && !src.adminNumber1.isEmpty()) this.adminNumber1 = src.adminNumber1;
        if (src.adminNumber2 != null && !src.adminNumber2.isEmpty()) this.adminNumber2 = src.adminNumber2;

        if (src.hearts != null) this.hearts=src.hearts;
        if (src.uploadTime != null && src.uploadTime>0) this.uploadTime=src.uploadTime;
        if (src.soundProfile != null && src.soundProfile>0) this.soundProfile=src.soundProfile;
        if (src.lang != null) this.lang=src.lang;
        if (src.timezone != null) this.timezone=src.timezone;
    }

    /**
     * Every key is optional and checked for presence and JSON null before it is read. A
     * JSONException in the main body logs and returns null for the whole contact. Campaign parsing
     * has its own handler, so a bad campaign never discards the contact.
     */
    public static MyFriend fromJson(JSONObject jo, Boolean showLastGPS, Boolean isThisUserMe) {
        MyFriend mf =null;
        try {
            mf = new MyFriend(showLastGPS);

            if (jo.has("user_id") && !jo.isNull("user_id")) mf.user_id = jo.getLong("user_id");
            if (jo.has("reportdate") && !jo.isNull("reportdate")) mf.reportdate = jo.getLong("reportdate");

            if (jo.has("heartbeat_date") && !jo.isNull("heartbeat_date")) mf.heartbeat_date = jo.getLong("heartbeat_date");
            if (jo.has("battery_level") && !jo.isNull("battery_level")) mf.battery_level = jo.getInt("battery_level");
            if (jo.has("heart_pulse") && !jo.isNull("heart_pulse")) mf.heart_pulse = jo.getInt("heart_pulse");
            if (jo.has("steps") && !jo.isNull("steps")) mf.steps = jo.getInt("steps");
            if (jo.has("steps24") && !jo.isNull("steps24")) mf.steps24 = jo.getInt("steps24");
            if (jo.has("sleepturns24") && !jo.isNull("sleepturns24")) mf.sleepturns24 = jo.getInt("sleepturns24");
            if (jo.has("paired") && !jo.isNull("paired")) mf.paired = jo.getInt("paired");
            if (jo.has("loc_provider") && !jo.isNull("loc_provider")) mf.loc_provider = jo.getString("loc_provider");
            if (jo.has("locationdate") && !jo.isNull("locationdate")) mf.locationdate_=jo.getLong("locationdate");
            if (jo.has("alarm") && !jo.isNull("alarm")) mf.alarm = jo.getString("alarm");
            if (jo.has("accuracy") && !jo.isNull("accuracy")) mf.accuracy = (float) jo.getDouble("accuracy");
            if (jo.has("speed") && !jo.isNull("speed")) mf.speed = (float) jo.getDouble("speed");
            // 1 maps to PedoEnabled and any other integer to PedoDisabledOrNotMoving; a missing
            // key leaves PedoUnknown.
            if (jo.has("pedometer_active") && !jo.isNull("pedometer_active")) mf.pedometerMode=jo.getInt("pedometer_active")==1?PedometerMode.PedoEnabled:PedometerMode.PedoDisabledOrNotMoving;

            if (jo.has("private_mode_date") && !jo.isNull("private_mode_date")) mf.private_mode_date = jo.getLong("private_mode_date");

            // "x" holds latitude and "y" holds longitude, matching what toJson writes.
            if (jo.has("position") && !jo.isNull("position")) {
                JSONObject position_obj = jo.getJSONObject("position");
                double lat = position_obj.getDouble("x");
                double lon = position_obj.getDouble("y");
                mf.latlon = new LatLng(lat, lon);
            }

            if (jo.has("fb_headicon") && !jo.isNull("fb_headicon")) {
                mf.fb_headicon = jo.getString("fb_headicon");
            }

            if (jo.has("fb_background") && !jo.isNull("fb_background")) {
                mf.fb_background = jo.getString("fb_background");
            }

            if (jo.has("user_name") && !jo.isNull("user_name")) mf.user_name = jo.getString("user_name");
            if (jo.has("user_email") && !jo.isNull("user_email")) mf.user_email = jo.getString("user_email");
            if (jo.has("blocked") && !jo.isNull("blocked")) mf.blocked = jo.getInt("blocked");
            if (jo.has("phone_number") && !jo.isNull("phone_number")) mf.phone_number = jo.getString("phone_number");

            if (jo.has("sosNumber1") && !jo.isNull("sosNumber1")) mf.sosNumber1 = jo.getString("sosNumber1");
            if (jo.has("sosNumber2") && !jo.isNull("sosNumber2")) mf.sosNumber2 = jo.getString("sosNumber2");
            if (jo.has("sosNumber3") && !jo.isNull("sosNumber3")) mf.sosNumber3 = jo.getString("sosNumber3");

            if (jo.has("devicePassword") && !jo.isNull("devicePassword")) mf.devicePassword = jo.getString("devicePassword");
            if (jo.has("adminNumber1") && !jo.isNull("adminNumber1")) mf.adminNumber1 = jo.getString("adminNumber1");
            if (jo.has("adminNumber2") && !jo.isNull("adminNumber2")) mf.adminNumber2 = jo.getString("adminNumber2");
            if (jo.has("hearts") && !jo.isNull("hearts")) mf.hearts = jo.getInt("hearts");
            if (jo.has("uploadTime") && !jo.isNull("uploadTime")) mf.uploadTime = jo.getInt("uploadTime");
            if (jo.has("soundProfile") && !jo.isNull("soundProfile")) mf.soundProfile = jo.getInt("soundProfile");
            if (jo.has("lang") && !jo.isNull("lang")) mf.lang = jo.getInt("lang");
            if (jo.has("timezone") && !jo.isNull("timezone")) mf.timezone = jo.getInt("timezone");

            // Entries without both "name" and "phone" are skipped. A non-object element throws,
            // which nulls the whole result.
            if (jo.has("phonebook") && !jo.isNull("phonebook")) {
                if (mf.phonebook == null) mf.phonebook = new ArrayList<>();
                JSONArray pb = jo.getJSONArray("phonebook");
                for (int i = 0; i < pb.length(); i++){
                    JSONObject itm = pb.getJSONObject(i);
                    if (itm.has("name") && !itm.isNull("name") && itm.has("phone") && !itm.isNull("phone")){
                        mf.phonebook.add(new Pair(itm.getString("name"), itm.getString("phone")));
                    }
                }
            }

            if (jo.has("smsAlertLowBat") && !jo.isNull("smsAlertLowBat")) mf.smsAlertLowBat = jo.getBoolean("smsAlertLowBat");
            if (jo.has("smsAlertSos") && !jo.isNull("smsAlertSos")) mf.smsAlertSos = jo.getBoolean("smsAlertSos");
            if (jo.has("smsAlertRemove") && !jo.isNull("smsAlertRemove")) mf.smsAlertRemove = jo.getBoolean("smsAlertRemove");


            // The campaign is looked up inside a nested "config_json" object when one exists,
            // otherwise at the top level of the same object.
            try {
                if (jo.has("config_json") && !jo.isNull("config_json")) {
                    JSONObject config_json=jo.getJSONObject("config_json");
                    fillCampaign(mf,config_json);
                }
                else
                {
                    fillCampaign(mf,jo);
                }
            } catch (JSONException e) {
                e.printStackTrace();

            }


            // The last-GPS record is read only for other users, never for the signed-in user's own
            // entry.
            if (!isThisUserMe) if (jo.has("gpsloc") && !jo.isNull("gpsloc")) {
                mf.gpsloc = LastGPSPosition.fromJson(jo.getJSONObject("gpsloc"));
            }

        } catch (JSONException e) {
            e.printStackTrace();
            mf = null;
        }


        return mf;

    }

    /**
     * Swallows its own exceptions, so a malformed campaign leaves mf.campaign as it was.
     */
    private static void fillCampaign(MyFriend mf, JSONObject config_json) {
        try {
            if (config_json.has("campaign") && !config_json.isNull("campaign"))
            {
                mf.campaign = CampaignDef.fromJson(config_json.getJSONObject("campaign"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The second element is the parse error message, or "" on success. A null contact with ""
     * means the text parsed but the inner fromJson rejected its fields.
     */
    public static Pair<MyFriend,String> fromJson(String userString, Boolean showLastGPS, Boolean thisUserMe){
        MyFriend mf=null;
        String res="";
        try {
            JSONObject jo = new JSONObject(userString);
            mf = MyFriend.fromJson(jo,showLastGPS, thisUserMe);
        } catch (JSONException e) {
            e.printStackTrace();
            res=e.getMessage();
        }
        return new Pair<MyFriend, String>(mf,res);
    }

    /**
     * Writes the keys fromIntent reads. Primitives are always written; boxed fields only when
     * non-null. Without latlon, no lat or lon keys are written, and fromIntent will then read 0,0.
     */
    public void toIntent(Intent intent, boolean serializeBitmap) {
        intent.putExtra("user_id", this.user_id);
        intent.putExtra("reportdate", this.reportdate);

        intent.putExtra("heartbeat_date", this.heartbeat_date);
        intent.putExtra("battery_level", this.battery_level);
        intent.putExtra("heart_pulse", this.heart_pulse);
        intent.putExtra("steps", this.steps);
        intent.putExtra("steps24", this.steps24);
        intent.putExtra("sleepturns24", this.sleepturns24);

        if (paired != null) intent.putExtra("paired", paired);
        if (loc_provider != null) intent.putExtra("loc_provider", loc_provider);
        if (locationdate_ != null) intent.putExtra("locationdate", locationdate_);
        if (alarm != null) intent.putExtra("alarm", alarm);
        if (accuracy != null) intent.putExtra("accuracy", accuracy);
        if (speed != null) intent.putExtra("speed", speed);
        if (hearts != null) intent.putExtra("hearts", hearts);
        // Encodes the mode as 1 for PedoEnabled and 0 for other known modes; PedoUnknown writes
        // nothing, and fromIntent then keeps PedoUnknown.
        if (pedometerMode != PedometerMode.PedoUnknown) intent.putExtra("pedometer_active", pedometerMode==PedometerMode.PedoEnabled?1:0);

        intent.putExtra("private_mode_date", this.private_mode_date);

        if (this.latlon != null) {
            intent.putExtra("lat", this.latlon.latitude);
            intent.putExtra("lon",this.latlon.longitude);
        }

        intent.putExtra("fb_headicon", this.fb_headicon);
        intent.putExtra("fb_background", this.fb_background);
        intent.putExtra("user_name", this.user_name);
        intent.putExtra("user_email", this.user_email);

        if (serializeBitmap){
            // Both the flag and a present bitmap are needed, since a base64 bitmap can make the
            // extras large.
            if (bitmap_ != null) {
                intent.putExtra("bitmap", MyFriendsHelper.encodeTobase64(bitmap_));
            }
        }

        if (this.campaign != null)
        {
            this.campaign.toIntent("campaign", intent);
        }

        if (this.gpsloc != null)
        {
            this.gpsloc.toIntent("gpsloc", intent);
        }
    }

    /**
     * Serialises into the given object. Position is written as the "position" {x,y} object that
     * fromJson reads. Any JSONException is only logged, which can leave jo partly filled.
     */
    public void toJson(JSONObject jo) {

        try {
        jo.put("user_id", this.user_id);
        jo.put("reportdate", this.reportdate);

            jo.put("heartbeat_date", this.heartbeat_date);
        jo.put("battery_level", this.battery_level);
        jo.put("heart_pulse", this.heart_pulse);
        jo.put("steps", this.steps);
        jo.put("steps24", this.steps24);
        jo.put("sleepturns24", this.sleepturns24);

        if (paired != null) jo.put("paired", paired);

        if (loc_provider != null) jo.put("loc_provider", loc_provider);

        if (locationdate_ != null) jo.put("locationdate", locationdate_);

        if (alarm != null) jo.put("alarm", alarm);

        if (accuracy != null) jo.put("accuracy", accuracy);
        if (speed != null) jo.put("speed", speed);

            if (pedometerMode != PedometerMode.PedoUnknown) jo.put("pedometer_active", pedometerMode==PedometerMode.PedoEnabled?1:0);

        jo.put("private_mode_date", this.private_mode_date);

        if (this.latlon != null) {
            jo.put("position", new JSONObject().put("x", this.latlon.latitude).put("y", this.latlon.longitude));
        }

        jo.put("fb_headicon", this.fb_headicon);
        jo.put("fb_background", this.fb_background);
        jo.put("user_name", this.user_name);
        jo.put("user_email", this.user_email);
        // For these string and Integer fields, a null value goes to JSONObject.put as null, and
        // org.json then removes the key instead of storing JSON null.
        jo.put("phone_number", this.phone_number);
            jo.put("sosNumber1", this.sosNumber1);
            jo.put("sosNumber2", this.sosNumber2);
            jo.put("sosNumber3", this.sosNumber3);
            jo.put("adminNumber1", this.adminNumber1);
            jo.put("adminNumber2", this.adminNumber2);
            if (hearts != null) jo.put("hearts", this.hearts);
            jo.put("uploadTime", this.uploadTime);
            if (soundProfile != null) jo.put("soundProfile", this.soundProfile);
            if (lang != null) jo.put("lang", this.lang);
            if (timezone != null) jo.put("timezone", this.timezone);
            jo.put("devicePassword", this.devicePassword);

            // Written as an array of {name, phone} objects, the shape fromJson reads back.
            if (this.phonebook != null){
                JSONArray pb=new JSONArray();
                for (Pair<String, String> phone : this.phonebook) {
                    JSONObject jo2 = new JSONObject();
                    jo2.put("name", phone.first);
                    jo2.put("phone", phone.second);
                    pb.put(jo2);
                }
                jo.put("phonebook", pb);
            }

            if (this.smsAlertLowBat != null) jo.put("smsAlertLowBat", this.smsAlertLowBat);
            if (this.smsAlertSos != null) jo.put("smsAlertSos", this.smsAlertSos);
            if (this.smsAlertRemove != null) jo.put("smsAlertRemove", this.smsAlertRemove);

        if (this.campaign != null)
        {
            this.campaign.toJson("campaign", jo);
        }

        if (this.gpsloc != null)
        {
            this.gpsloc.toJson("gpsloc", jo);
        }


        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Contacts that have no id yet all give the key "0".
     */
    public String uniqueStringKey() {
        return user_id.toString();
    }

    public enum FriendContactType {
        PERSON, DEVICE, CAMPAIGN
    }

    /**
     * The type is decided only by the email's domain suffix, compared case-sensitively; any other
     * email counts as a person.
     */
    public FriendContactType getContactType() {
        if (this.user_email.endsWith("@devices.tracker.example")) return FriendContactType.DEVICE;
        if (this.user_email.endsWith("@campaigns.tracker.example")) return FriendContactType.CAMPAIGN;
        return FriendContactType.PERSON;
    }

    /**
     * Uses reportdate, while generateMarkerTitle2 uses the selected location date.
     */
    public String generateMarkerTitle() {
        return user_name + " @" + this.getFormattedGPSTimestamp();
    }

    public String generateMarkerTitle2(Context context, boolean showAgo) {
        // An empty name gives only the timestamp in the "yyyy-MM-dd HH:mm:ss" pattern, with no
        // leading " @".
        String title = user_name.isEmpty() ? getFormattedLocationTimestamp() : user_name + " @" + getFormattedLocationTimestamp();
        if (showAgo) {
            title += " " + GeoHelper.generateAgo(context, getLocationDate());
        }
        return title;
    }

    public String getFormattedGPSTimestamp() {
        // A zero reportdate formats as the start of the epoch in local time, not as an empty
        // string.
        Date d = new Date(this.reportdate);
        return df.format(d);
    }

    public String getFormattedLocationTimestamp() {
        Date d = new Date(this.getLocationDate());
        return df.format(d);
    }

    /**
     * Four decimal places, rounded half-up. Throws when latlon is null.
     */
    public String getFormattedGPSPositions() {
        decimalFormatter.setRoundingMode(RoundingMode.HALF_UP);
        return decimalFormatter.format(latlon.latitude) + " , " + decimalFormatter.format(latlon.longitude);
    }

    public String getFormattedPrivateMode() {
        Date d = new Date(this.private_mode_date);
        return df.format(d);
    }

    public String getFormattedHeartbeat() {
        Date d = new Date(this.heartbeat_date);
        return df.format(d);
    }

    /**
     * Returns the 36dp variants, while getDefaultIconResource returns 24dp ones except for
     * campaigns.
     */
    public Drawable getDefaultIcon(Context context){
        Drawable icon;
        switch (this.getContactType()){
            case DEVICE:
                icon=context .getResources().getDrawable(R.drawable.ic_watch_black_36dp );
                break;
            case CAMPAIGN:
                icon=context .getResources().getDrawable(R.drawable.ic_event_available_black_36dp );
                break;
            case PERSON:
            default:
                icon=context .getResources().getDrawable(R.drawable.ic_account_circle_head_36dp);
                break;
        }
        return icon;
    }

    public int getDefaultIconResource(){
        int icon;
        switch (this.getContactType()){
            case DEVICE:
                icon=R.drawable.ic_watch_black_24dp;
                break;
            case CAMPAIGN:
                icon=R.drawable.ic_event_available_black_36dp;
                break;
            case PERSON:
            default:
                icon=R.drawable.ic_account_circle_head_24dp;
                break;
        }
        return icon;
    }


    /**
     * Only CrRUNNING can expire. It drops to CrNONE when a timestamp was set and both the last
     * report and the activation are more than 40 s old. Example: activated 50 s ago with the last
     * report 45 s ago, the mode resets; with a report 10 s ago it stays running.
     */
    public void validateCrModeStillActive() {
        if (crModeActive == CrMode.CrRUNNING)
        {
            long objectLastDataAge = System.currentTimeMillis()-this.reportdate;
            long crModeTimeout = System.currentTimeMillis()-crModeActiveTimestamp;
            if (crModeActiveTimestamp > 0 && objectLastDataAge > 40000 && crModeTimeout> 40000){
                crModeActive=CrMode.CrNONE;
            }
        }
    }
    /**
     * Any mode, including CrNONE, restarts the timeout clock.
     */
    public void activateCrModeFlag(CrMode isActive) {
        this.crModeActive = isActive;
        this.crModeActiveTimestamp=System.currentTimeMillis();
    }
    public CrMode crModeActive(){return this.crModeActive;}

    /**
     * Only the fields are lower-cased, not the filter, so the caller must pass a lower-case
     * filter. Example: "ann" matches "Anna", but "Ann" never matches.
     */
    public boolean matchesFilter(String filter) {
        if (filter==null || filter.isEmpty() ) return true;

        if (this.user_name != null) if (this.user_name.toLowerCase().contains(filter)) return true;
        if (this.user_email != null) if (this.user_email.toLowerCase().contains(filter)) return true;
        return false;
    }

    public int getStepsAll() {
        return steps;
    }
    public int getSteps24(){
        return steps24;
    }

    /**
     * Both conversions go through the shared helper, so they use the same step-to-metre rule.
     */
    public int getSteps24AsMeters(){return MyFriendsHelper.getStepsAsMeters(this.steps24);}
    public int getStepsAllAsMeters(){return MyFriendsHelper.getStepsAsMeters(this.steps);}

    public void tryToLoadDefaultHeadIcon(Context context){
        if (this.fb_headicon.isEmpty()) return;
        if (this.fb_headicon.startsWith("resid://")){
            String val=this.fb_headicon.substring(8);
            Integer id = context.getResources().getIdentifier(val, "drawable", "pl.effisoft.myfrap2");
            Bitmap bm = BitmapFactory.decodeResource(context.getResources(), id);
            this.setBitmap(bm);
        }
    }

}
