/*
 * Runs a full-screen dialog where the user reports a new waypoint: they choose a point on a map,
 * write a description, and can attach a photo from the gallery or the camera before submitting.
 * onCreateView wires the views and starts a location lookup, and onMapReady attaches the
 * long-press and marker-drag handlers. Both paths write mCurrentLocation, which feeds the marker,
 * the coordinate text and the final request. Pressing send runs processSend, which validates the
 * fields and then either asks about a photo or starts UploadImageTask. The uid that task returns
 * goes to processWaypointCreate, which posts the JSON through ReportNewWaypointTask. Text fields
 * are saved to shared preferences before leaving for the picker or camera, and are restored when a
 * picture comes back.
 */
package eu.cylavio.ridewithme.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.firebase.analytics.FirebaseAnalytics;

import eu.cylavio.ridewithme.R;
import eu.cylavio.ridewithme.common.AlertDialogHelper;
import eu.cylavio.ridewithme.common.ImageHelper;
import eu.cylavio.ridewithme.common.MapsActivityHelper;
import eu.cylavio.ridewithme.fragment.WorkaroundMapFragment;
import eu.cylavio.ridewithme.helpers.GeoHelper;
import eu.cylavio.ridewithme.http.HttpHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DecimalFormat;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implementing OnMapReadyCallback lets the embedded map fragment call onMapReady once the map is
 * loaded; getMapAsync(this) in onCreateView registers it.
 */
public class ReportNewWaypointWindow extends DialogFragment implements OnMapReadyCallback {

    /**
     * Keeps at most four fraction digits and drops trailing zeros, so 52.229675 prints as 52.2297
     * and 21.0 as 21. Symbols follow the default locale.
     */
    static final DecimalFormat decimalFormatter = new DecimalFormat("#.####");

    private FirebaseAnalytics mFirebaseAnalytics;

    private EditText txtWaypointName;
    private View txtWaypointNameLayout;
    private EditText txtEmailName;
    private EditText txtLoggedUser;
    private View txtLoggedUserLayout;
    private View txtEmailNameLayout;

    private EditText txtDescription;
    private ImageView imgImagePreview;
    private ImageView imgImagePreviewPlaceHolder;
    private ImageView imgImagePreviewPlaceHolderBg;
    /**
     * Stays null until useImage runs; processSend branches on it to decide between asking for a
     * photo and uploading one.
     */
    private Bitmap selectedBitmap;
    private Button btnSend;
    private Button btnPromoteLocalBusiness;
    private View btnClose;
    private TextView txtLocationName;
    private CheckBox chkSendAnonymously;
    /**
     * Shown in place of btnSend while a submission is running, so the send button is gone until
     * the task finishes or fails.
     */
    private View progressReporting;

    /**
     * The point to report. It stays null until a GPS fix, a "not now" answer, a long press or a
     * marker drag sets it, and processSend refuses to send while it is null.
     */
    private LatLng mCurrentLocation;
    /**
     * Static, so the inflated root outlives a single dialog instance. onCreateView detaches it
     * from its old parent and reuses it when inflation throws InflateException.
     */
    private static View view;

    /**
     * Written by createImageFile before the camera starts, and read back in onActivityResult to
     * load the captured file.
     */
    String currentPhotoPath;


    /**
     * Request codes that onActivityResult uses to tell a gallery result from a camera result; they
     * must differ.
     */
    private static final int SELECT_EXISTING_PICTURE_REQUEST = 1011;
    private static final int CAMERA_MAKE_PICTURE_REQUEST = 1012;

    /**
     * Set only on a successful GPS fix. Tapping the location text uses it to put the marker back
     * on the device position.
     */
    private Location mDeterminedLocation;
    /**
     * Text shown for the GPS position, restored into txtLocationName when the user taps it after
     * moving the marker elsewhere.
     */
    private String mDeterminedLocationText;
    private WorkaroundMapFragment mMapFragment;
    private GoogleMap mMap;
    /**
     * Becomes true the first time setMapLocation draws a marker. The location callbacks check it
     * so a late GPS answer does not move a point already shown.
     */
    private boolean mMarkerLocated = false;
    private ScrollView mScrollView;
    private Marker mPositionMarker;
    /**
     * Defaults used when no arguments are given: waypoint name field hidden, email and name fields
     * shown.
     */
    private boolean mShowWaypointNameField = false;
    private boolean mShowEmailNameField = true;


    /**
     * Reads the two visibility flags from the arguments. A missing key falls back to the same
     * defaults as the fields.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mShowWaypointNameField = getArguments().getBoolean("showWaypointNameField", false);
            mShowEmailNameField = getArguments().getBoolean("showEmailNameField", true);
        }
    }

    /**
     * Reapplies full width and height to the dialog window on every resume, in addition to the
     * setLayout call in onCreateView.
     */
    @Override
    public void onResume() {
        super.onResume();
        WindowManager.LayoutParams params = getDialog().getWindow().getAttributes();
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.MATCH_PARENT;
        getDialog().getWindow().setAttributes(params);
    }

    /**
     * Removes the map fragment, a child of this dialog fragment, when the dialog view goes away.
     * IllegalStateException from the commit, such as a commit after the state was saved, is
     * printed and ignored.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();

        if (mMapFragment != null) {
            try {
                getChildFragmentManager().beginTransaction().remove(mMapFragment).commit();
            }
            catch (IllegalStateException ex)
            {
                ex.printStackTrace();
            }
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // A view can have only one parent, so the kept static view must be detached before it is
        // returned to a new container.
        if (view != null) {
            ViewGroup parent = (ViewGroup) view.getParent();
            if (parent != null)
                parent.removeView(view);
        }
        try {
            view = inflater.inflate(R.layout.report_new_waypoint_layout, container, false);
        } catch (InflateException e) {
            /* map is already there, just return view as it is */
        }

        Context context = getContext();
        // Analytics events here and in promoteLocalBusiness carry an empty bundle; only the event
        // name is recorded.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);

        Bundle bundle = new Bundle();
        mFirebaseAnalytics.logEvent("rwm_new_waypoint_open",bundle);


        // Strips the dialog title and sizes the window to the screen; onResume repeats the size on
        // every resume.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        imgImagePreview = view.findViewById(R.id.imgImagePreview);
        imgImagePreview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickupNewImage();
            }
        });

        imgImagePreviewPlaceHolderBg = view.findViewById(R.id.imgImagePreviewPlaceHolderBg);

        imgImagePreviewPlaceHolder = view.findViewById(R.id.imgImagePreviewPlaceHolder);
        imgImagePreviewPlaceHolder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickupNewImage();
            }
        });

        // The map fragment inflated from this dialog's layout lands in the child fragment manager.
        // getMapAsync leads to onMapReady later, which may come before or after the location
        // callback.
        mMapFragment = ((WorkaroundMapFragment) getChildFragmentManager().findFragmentById(R.id.fragment_map));
        mMapFragment.getMapAsync(this);

        mScrollView = (ScrollView) view.findViewById(R.id.sv_container);
        // While the map is being touched, the scroll view is told not to intercept the gesture, so
        // panning the map is not taken over as scrolling.
        mMapFragment.setListener(new WorkaroundMapFragment.OnTouchListener() {
            @Override
            public void onTouch() {
                mScrollView.requestDisallowInterceptTouchEvent(true);
            }
        });
        /*end of map*/

        chkSendAnonymously = view.findViewById(R.id.chkSendAnonymously);
        // Checking "anonymous" hides the user and email rows. processSend then skips the email
        // check, and ReportNewWaypointTask replaces the owner fields with fixed anonymous values.
        chkSendAnonymously.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    //show / hide profile informations
                    if (b) {
                        txtLoggedUserLayout.setVisibility(View.GONE);
                        txtEmailNameLayout.setVisibility(View.GONE);
                    } else {
                        txtLoggedUserLayout.setVisibility(View.VISIBLE);
                        txtEmailNameLayout.setVisibility(View.VISIBLE);
                    }
            }
        });

        txtWaypointNameLayout = view.findViewById(R.id.txtWaypointNameLayout);
        txtWaypointName = view.findViewById(R.id.txtWaypointName);

        txtEmailName = view.findViewById(R.id.txtEmailName);
        txtLoggedUser = view.findViewById(R.id.txtLoggedUser);
        txtLoggedUserLayout = view.findViewById(R.id.txtLoggedUserLayout);
        txtEmailNameLayout = view.findViewById(R.id.txtEmailNameLayout);
        progressReporting = view.findViewById(R.id.progressReporting);
        // Progress starts hidden; updateProgressTracker toggles it against btnSend afterwards.
        progressReporting.setVisibility(View.GONE);

        // Applied only after every layout reference is found, because showEmailNameField touches
        // chkSendAnonymously and both profile layouts.
        showWaypointNameField(mShowWaypointNameField);
        showEmailNameField(mShowEmailNameField);


        txtLocationName = view.findViewById(R.id.txtLocationName);
        txtDescription = view.findViewById(R.id.txtDescription);
        btnClose = view.findViewById(R.id.btnClose);
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });


        // Tapping the coordinate text snaps the point back to the last GPS fix, restores its text
        // and recentres the camera at the default zoom.
        txtLocationName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mDeterminedLocation == null) return; // no GPS fix to go back to
                ReportNewWaypointWindow.this.mCurrentLocation = new LatLng(mDeterminedLocation.getLatitude(), mDeterminedLocation.getLongitude());
                txtLocationName.setText(mDeterminedLocationText);
                setMapLocation(null,true);
            }
        });


        // Starts the asynchronous location lookup and passes txtLocationName to it. On success the
        // callback copies whatever text that view then shows into mDeterminedLocationText.
        GeoHelper.determineCurrentLocation(context, txtLocationName, new GeoHelper.OnDetermineCurrentLocationListener() {
            @Override
            public void onLocationReady(Location location) {
                // A null location means no fix. The user can open the location settings, or
                // decline and fall back to a placeholder point.
                if (location == null) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle(R.string.gps_is_disabled);
                    builder.setMessage("Please enable GPS so we could determine your current location. Do you want to enable GPS now?");
                    builder.setPositiveButton(R.string.yes_enable, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent i = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                            startActivity(i);
                        }
                    });
                    builder.setNegativeButton(R.string.not_now, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The fallback point 0,0 is drawn with zoom 2 for a wide view, and
                            // only if no marker exists yet. The fallback text is stored but not
                            // put into txtLocationName here.
                            if (!mMarkerLocated)
                                mCurrentLocation = new LatLng(0.0, 0.0);
                            mDeterminedLocationText = "Cannot determine, GPS disabled :-(";
                            if (!mMarkerLocated)
                                setMapLocation(2f,true);
                        }
                    });

                    builder.show();
                } else {
                    // Keeps both the LatLng used for the marker and request (unless the user already
                    // placed the marker), and the Location used by the tap-to-reset handler.
                    if (!mMarkerLocated)
                        ReportNewWaypointWindow.this.mCurrentLocation = new LatLng(location.getLatitude(), location.getLongitude());
                    ReportNewWaypointWindow.this.mDeterminedLocation = location;
                    mDeterminedLocationText = txtLocationName.getText().toString();
                    // Skipped once a marker is drawn, so a point the user already set by long
                    // press or drag is not overwritten by a slower GPS answer.
                    if (!mMarkerLocated)
                        setMapLocation(null,true);

                }
            }
        });

        // Send only runs processSend; all checks and the upload chain start there.
        btnSend = view.findViewById(R.id.btnSend);
        btnSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                processSend();
            }
        });

        // Fonts are loaded from assets on every view creation.
        Typeface face= Typeface.createFromAsset(getContext().getAssets(), "fonts/salaryma.ttf");
        btnSend.setTypeface(face);

        btnPromoteLocalBusiness = view.findViewById(R.id.btnPromoteLocalBusiness);
        Typeface promoteFace= Typeface.createFromAsset(getContext().getAssets(), "fonts/adventpromedium.ttf");
        btnPromoteLocalBusiness.setTypeface(promoteFace);
        btnPromoteLocalBusiness.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                promoteLocalBusiness();
            }
        });

        // Prefill runs last, after txtEmailName and txtLoggedUser have been found.
        FillMe();

        return view;
    }

    /**
     * Keeps the map for setMapLocation and installs the handlers. The final call draws the marker
     * only if the location callback already set mCurrentLocation; otherwise that callback draws it
     * later.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        this.mMap = googleMap;

        mMap.setOnMapLongClickListener(new GoogleMap.OnMapLongClickListener() {

            @Override
            public void onMapLongClick(LatLng latLng) {

                // A long press moves the point there, shows its coordinates and redraws the marker
                // without moving the camera, so the view stays where the user is looking.
                ReportNewWaypointWindow.this.mCurrentLocation = latLng;
                invalidatePositionText();
                setMapLocation(null,false);


            }
        });


        mMap.setOnMarkerDragListener(new GoogleMap.OnMarkerDragListener() {
            @Override
            public void onMarkerDragStart(Marker marker) {
            }

            @Override
            public void onMarkerDrag(Marker marker) {
            }

            @Override
            public void onMarkerDragEnd(Marker marker) {
                // After a drag, the marker position becomes the reported point. The marker is
                // recreated at the same place so mPositionMarker stays the single marker.
                ReportNewWaypointWindow.this.mCurrentLocation = marker.getPosition();
                invalidatePositionText();
                setMapLocation(null,false);
            }
        });
        setMapLocation(null,true);


    }

    /**
     * Does nothing until both the map and a location exist, which is why both onMapReady and the
     * location callback call it; whichever finishes last draws the marker. Any old marker is
     * removed first so only one exists. Zoom defaults to 13, so setMapLocation(2f, true) zooms to
     * 2 and setMapLocation(null, true) to 13.
     */
    private void setMapLocation(Float zoom, boolean moveCamera) {
        if ((mMap != null) && (mCurrentLocation != null)) {
            LatLng position = new LatLng(this.mCurrentLocation.latitude, this.mCurrentLocation.longitude);

            //refresh marker location
            if (mPositionMarker != null)
                mPositionMarker.remove();

            mPositionMarker = mMap.addMarker(new MarkerOptions().position(position).draggable(true));


            if (moveCamera)
                mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(position, (zoom != null) ? zoom : 13));

            // Map type is set on every redraw.
            mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
            mMarkerLocated = true;
        }
    }

    /**
     * Shows the point as formatted coordinates; for example 52.229675, 21.012229 becomes "52.2297
     * , 21.0122". A null location leaves the text unchanged.
     */
    private void invalidatePositionText() {
        if (mCurrentLocation != null) {
            txtLocationName.setText(decimalFormatter.format(mCurrentLocation.latitude) + " , " + decimalFormatter.format(mCurrentLocation.longitude));
        }
    }

    /**
     * Logs the event, opens the promotion window against the hosting activity, and closes this
     * dialog.
     */
    private void promoteLocalBusiness() {
        Bundle bundle = new Bundle();
        mFirebaseAnalytics.logEvent("rwm_promote_business_rep",bundle);

        FragmentActivity ctx = getActivity();
        PromoteLocalBusinessWindow promoteWindow = new PromoteLocalBusinessWindow(ctx);
        promoteWindow.show();
        dismiss();
    }


    /**
     * Saves the fields first, then checks in order: location, description, email (unless
     * anonymous), and waypoint name (only if its field is shown). The first failure shows a
     * message and returns before the progress indicator appears.
     */
    private void processSend() {
        saveTextFields();

        Context ctx = getContext();

        //test if coordinates are provided (required)
        if (mCurrentLocation == null) {

            AlertDialogHelper.showInformationMessage(ctx
                    , ctx.getString(R.string.unknown_location)
                    , ctx.getString(R.string.unknown_location_message2a));
            return;
        }

        //test if theres a description, that is important
        if (this.txtDescription.getText().toString().isEmpty()) {
            AlertDialogHelper.showInformationMessage(ctx
                    , ctx.getString(R.string.description_missing)
                    , ctx.getString(R.string.please_write_few_words_about_waypoint));
            return;
        }

        // The email is checked only for being non-empty; its format is not checked.
        if (this.txtEmailName.getText().toString().isEmpty() && (!this.chkSendAnonymously.isChecked())) {
            AlertDialogHelper.showInformationMessage(ctx
                    , ctx.getString(R.string.email_missing)
                    , ctx.getString(R.string.please_provide_email));
            return;
        }

        //waypoint name is required only when its field is shown
        if ((this.txtWaypointNameLayout.getVisibility()==View.VISIBLE) && (this.txtWaypointName.getText().toString().trim().isEmpty())) {
            // The name is trimmed before the check, so a name of only spaces counts as missing.
            AlertDialogHelper.showInformationMessage(ctx
                    , getString(R.string.waypoint_name_missing)
                    , getString(R.string.waypoint_name_missing_message));
            return;
        }
        //method to show/hide progress tracker for submitting!
        updateProgressTracker(true);

        // With no picture, the user is asked. Yes hides the progress again and opens the picker,
        // so send must be pressed again. No creates the waypoint without an image, and the
        // progress stays up until that task ends. With a picture, the upload runs first and the
        // create step follows in its onPostExecute.
        if (this.selectedBitmap == null) {

            AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
            builder.setTitle(R.string.add_picture);
            builder.setMessage(R.string.add_picture_message)
                    .setCancelable(false)
                    .setPositiveButton(R.string.text_yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            pickupNewImage();
                            //method to show/hide progress tracker for submitting!
                            updateProgressTracker(false);
                            dialog.cancel();
                        }
                    })
                    .setNegativeButton(R.string.no_thanks, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            //continue with waypoint creation...
                            processWaypointCreate(null);
                            dialog.cancel();
                        }
                    });
            AlertDialog alert = builder.create();
            alert.show();
            return;
        } else {
            //first upload the image; the waypoint is created once the upload completes
            new UploadImageTask(this.selectedBitmap).execute();
        }

    }

    /**
     * Reads the field values at call time on the main thread. The waypoint name becomes null when
     * its field is hidden or blank after trimming, and imageUid is null when no photo was
     * uploaded.
     */
    private void processWaypointCreate(String imageUid) {
        ReportNewWaypointTask reportTask = new ReportNewWaypointTask(
                txtEmailName.getText().toString()
                , txtLoggedUser.getText().toString()
                , chkSendAnonymously.isChecked()
                ,(this.txtWaypointNameLayout.getVisibility()==View.VISIBLE)?              //null allowed here
                    ((this.txtWaypointName.getText().toString().trim().isEmpty())?null:this.txtWaypointName.getText().toString().trim()): null
                , txtDescription.getText().toString()
                , imageUid
                , this.mCurrentLocation);
        reportTask.execute();
    }

    /* to show/hide progress tracker for submitting */
    private void updateProgressTracker(boolean reporting) {
        // true swaps the send button for the progress view and false swaps back. Every failure
        // path must call it with false or the button stays hidden.
        if (reporting) {
            progressReporting.setVisibility(View.VISIBLE);
            btnSend.setVisibility(View.GONE);
        } else {
            progressReporting.setVisibility(View.GONE);
            btnSend.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Prefills email and display name from the shared profile object. After a picture returns,
     * loadTextFields overwrites them with the values saved before leaving.
     */
    private void FillMe() {
        txtEmailName.setText(MapsActivityHelper.myProfile.getDisplayEmail());
        txtLoggedUser.setText(MapsActivityHelper.myProfile.getDisplayName());
    }

    /**
     * Saves the fields before offering gallery or camera, because the chosen path leaves the
     * dialog and onActivityResult restores them through loadTextFields. Cancel only closes the
     * chooser.
     */
    private void pickupNewImage() {

        saveTextFields();

        Context ctx = getContext();
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        builder.setTitle(R.string.selct_picture);
        builder.setIcon(R.drawable.image_plus);
        builder.setMessage(R.string.use_gallery_or_camera);

        builder.setNeutralButton(R.string.text_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });

        builder.setPositiveButton(R.string.text_gallery, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                openImageIntent();
            }
        });

        builder.setNegativeButton(R.string.text_camera, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                openCameraIntent();
            }
        });

        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * commit writes synchronously, so the values are stored before another
     * activity starts. Only email, user name, the anonymous flag and the description are kept; the
     * waypoint name and the point are not.
     */
    private void saveTextFields() {

        SharedPreferences sharedPref;
        sharedPref = getContext().getSharedPreferences("waypoint_report_dialog_fields", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putString("txtEmailName", txtEmailName.getText().toString());
            editor.putString("txtLoggedUser", txtLoggedUser.getText().toString());
            editor.putBoolean("chkSendAnonymously", chkSendAnonymously.isChecked());
            editor.putString("txtDescription", txtDescription.getText().toString());

            editor.commit();
    }

    /**
     * Restores what saveTextFields stored, with empty strings and false as defaults when nothing
     * was saved.
     */
    public void loadTextFields() {

        SharedPreferences sharedPref;
        sharedPref = getContext().getSharedPreferences("waypoint_report_dialog_fields", Context.MODE_PRIVATE);
        txtEmailName.setText(sharedPref.getString("txtEmailName", ""));
        txtLoggedUser.setText(sharedPref.getString("txtLoggedUser", ""));
        chkSendAnonymously.setChecked(sharedPref.getBoolean("chkSendAnonymously", false));
        txtDescription.setText(sharedPref.getString("txtDescription", ""));
    }

    /**
     * Always uses the same file name in the app's pictures folder, so each new camera shot
     * replaces the previous one. It records the absolute path for onActivityResult.
     */
    private File createImageFile() throws IOException {

        File storageDir = getContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES);

        File image = new File(storageDir + "/JPEG_newwaypoint_.jpg");

        currentPhotoPath = image.getAbsolutePath();

        return image;
    }


    /**
     * The camera writes its output to the content URI built here by FileProvider. The authority
     * string must match the provider declared for the app. If the file cannot be created, the
     * camera starts without EXTRA_OUTPUT.
     */
    private void openCameraIntent() {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        File photoFile = null;
        try {
            photoFile = createImageFile();
        } catch (IOException ex) {
            // Error occurred while creating the File
            ex.printStackTrace();
        }
        // Attach the output file only if it was created
        if (photoFile != null) {
            Uri photoURI = FileProvider.getUriForFile(this.getContext(),
                    "eu.cylavio.ridewithme.fileprovider",
                    photoFile);
            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
        }
        startActivityForResult(takePictureIntent, CAMERA_MAKE_PICTURE_REQUEST);
    }

    /**
     * Opens a chooser for any image type; the result returns under
     * SELECT_EXISTING_PICTURE_REQUEST.
     */
    private void openImageIntent() {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(Intent.createChooser(intent, "Select Source"), SELECT_EXISTING_PICTURE_REQUEST);
    }


    /**
     * The two request codes are handled by separate ifs. A camera result other than RESULT_OK is
     * ignored silently, while the gallery path shows a toast for cancel and for other codes.
     */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent imageReturnedIntent) {

        if (requestCode == CAMERA_MAKE_PICTURE_REQUEST) {

            if (resultCode == Activity.RESULT_OK) {
                Bitmap photo = null;
                try {
                    // Reads the captured file by path rather than from the intent, then passes it
                    // to ImageHelper.modifyOrientation with the same path. An IOException leaves
                    // photo null, so the preview stays as it was.
                    photo = MediaStore.Images.Media.getBitmap(getContext().getContentResolver(), Uri.parse("file://" + currentPhotoPath));
                    photo = ImageHelper.modifyOrientation(photo, currentPhotoPath);


                } catch (IOException e) {
                    e.printStackTrace();
                }

                if (photo != null)
                    useImage(photo);
                // Runs for any RESULT_OK camera result, even when the bitmap could not be loaded,
                // so the saved fields are always restored.
                loadTextFields();
            }

        }
        if (requestCode == SELECT_EXISTING_PICTURE_REQUEST) {
            if (resultCode == Activity.RESULT_OK) {

                // The gallery app returns the picked image as the intent data; a null intent
                // leaves the URI null.
                Uri selectedImageUri = null;
                //get result
                if (imageReturnedIntent != null) {
                    selectedImageUri = imageReturnedIntent.getData();
                }

                Bitmap photo;
                try {
                    photo = MediaStore.Images.Media.getBitmap(getContext().getContentResolver(), selectedImageUri);
                    useImage(photo);
                    loadTextFields();

                } catch (IOException e) {
                    e.printStackTrace();
                    // On a read failure the fields are not restored from preferences, but the
                    // views keep their current contents.
                    AlertDialogHelper.showInformationMessage(getContext(), getString(R.string.text_error)
                            , getString(R.string.cannot_use_selected_picture));

                }

            }
            else if (resultCode == Activity.RESULT_CANCELED) {
                Toast.makeText(getContext(), "User cancelled image capture", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(getContext(), "Sorry! Failed to capture image", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Stores the bitmap that processSend checks and UploadImageTask scales, shows it, and hides
     * both placeholder views so the preview itself takes taps.
     */
    public void useImage(Bitmap selectedBitmap) {

        this.selectedBitmap = selectedBitmap;

        imgImagePreview.setImageBitmap(selectedBitmap);
        imgImagePreviewPlaceHolder.setVisibility(View.GONE);
        imgImagePreviewPlaceHolderBg.setVisibility(View.GONE);
    }

    /**
     * This visibility is also what processSend and processWaypointCreate test to decide whether
     * the waypoint name is required and sent.
     */
    private void showWaypointNameField(boolean show) {
        if (show)
        {
            txtWaypointNameLayout.setVisibility(View.VISIBLE);
        }
        else
        {
            txtWaypointNameLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Hiding also removes the anonymous checkbox. processSend still checks txtEmailName text
     * whenever the checkbox is unchecked, whatever the visibility.
     */
    private void showEmailNameField(boolean show) {
        if (show)
        {
            chkSendAnonymously.setVisibility(View.VISIBLE);
            txtLoggedUserLayout.setVisibility(View.VISIBLE);
            txtEmailNameLayout.setVisibility(View.VISIBLE);
        }
        else
        {
            chkSendAnonymously.setVisibility(View.GONE);
            txtLoggedUserLayout.setVisibility(View.GONE);
            txtEmailNameLayout.setVisibility(View.GONE);
        }
    }


    //region async uploaders, submitters

    class ReportNewWaypointTask extends AsyncTask<String, Void, Boolean> {
        /**
         * All values are captured in the constructor on the main thread, so doInBackground never
         * touches views.
         */
        private final String urlStr;
        private final String email;
        private final String name;
        private final boolean isAnonymous;
        private final String waypointname;
        private final String desc;
        private final String image;
        private final LatLng loc;

        public ReportNewWaypointTask(String email, String name,  boolean isAnonymous, String waypointname, String desc, String image, LatLng loc) {

            this.email = email;
            this.name = name;
            this.isAnonymous = isAnonymous;
            this.waypointname = waypointname;
            this.desc = desc;
            this.image = image;
            this.loc = loc;
            // The endpoint is fixed here; the strings passed to execute are not used.
            this.urlStr = "https://api.example:5001/waypoints/communitycreate/";

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * Builds the request with the name under both language keys (falling back to a default
         * title), the description twice, one category code, lat/lon, the optional image uid and
         * the owner fields. It passes 10000 to openHttpsConnection and reads the reply. Only
         * JSONException is caught, and that returns false.
         */
        @Override
        protected Boolean doInBackground(String... strings) {
            boolean result = false;
            try {

                //form object
                JSONObject waypointRequest = new JSONObject();
                // Null is expected here because processWaypointCreate passes null for a hidden or
                // blank name.
                if ((waypointname != null) && (!waypointname.isEmpty()))
                {
                    waypointRequest.put("name_pl", this.waypointname);
                    waypointRequest.put("name_en", this.waypointname);
                }
                else
                {
                    waypointRequest.put("name_pl", "New waypoint from community");
                    waypointRequest.put("name_en", "New waypoint from community");
                }
                waypointRequest.put("description_pl", desc);
                waypointRequest.put("description_en", desc);
                JSONArray catcodes = new JSONArray();
                catcodes.put("fun");
                waypointRequest.put("categorycodes",catcodes);

                JSONObject locationPart = new JSONObject();
                locationPart.put("lat", loc.latitude);
                locationPart.put("lon", loc.longitude);
                waypointRequest.put("location", locationPart);

                // The image key is left out entirely when no photo was uploaded.
                if ((image != null) && (!image.isEmpty()))
                     waypointRequest.put("image", image);

                waypointRequest.put("owner_email", isAnonymous?"anonymous@mail.example":email);
                waypointRequest.put("owner_name", isAnonymous?"Anonymous":name);
                String response = HttpHelper.readFromHttpStandardOutput(
                        HttpHelper.openHttpsConnection(urlStr,waypointRequest, "POST", 10000).is);
                JSONObject responseObj = new JSONObject(response);
                // A reply without "success", or with it false, counts as failure.
                if (responseObj.has("success") && (responseObj.getBoolean("success")==true))
                {
                    result = true;
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
            return result;
        }

        /**
         * Always hides the progress first. On success it thanks the user and closes the dialog; on
         * failure it shows an error and keeps the dialog and its contents so the user can resend.
         */
        @Override
        protected void onPostExecute(Boolean success) {
            super.onPostExecute(success);

            Context ctx = getContext();
            updateProgressTracker(false);
            if (ctx == null) return; // the dialog was closed meanwhile
            if (success) {
                Toast.makeText(ctx, R.string.thanks_for_waypoint_reporting, Toast.LENGTH_SHORT).show();
                dismiss();
            } else {
                AlertDialogHelper.showInformationMessage(ctx
                        , ctx.getString(R.string.waypoint_upload_error)
                        , ctx.getString(R.string.waypoint_upload_error_message));
            }

        }

    }

    class UploadImageTask extends AsyncTask<String, Void, String> {

        /**
         * The scaled copy made in the constructor; doInBackground recycles it after writing, so
         * one task instance can upload only once.
         */
        private Bitmap bmp;
        private DefaultHttpClient mHttpClient;
        private final String urlStr;
        private String UIDResult = "";

        /**
         * Scales to a width of 2000 and keeps the aspect ratio with integer division: 4000×3000
         * becomes 2000×1500, and 1000×1500 is enlarged to 2000×3000. Scaling runs on the calling
         * thread, before execute.
         */
        public UploadImageTask(Bitmap bitmap) {
            int reqWidth = 2000;
            int reqHeight = (bitmap.getHeight() * reqWidth) / bitmap.getWidth();

            this.bmp = Bitmap.createScaledBitmap(bitmap, reqWidth, reqHeight, true);

            // Fixed upload endpoint; the execute parameters are ignored.
            urlStr = "https://api.example:5001/image/rawupload/";

        }

        protected void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * Writes the bitmap as JPEG at quality 90 to a fixed cache file, then posts it as a
         * multipart part named "file". Any failure yields an empty string, which onPostExecute
         * treats as an upload error.
         */
        protected String doInBackground(String... params) {
            Context ctx = getContext();
            // The fixed name means each upload overwrites the previous cached file.
            String filename = ctx.getCacheDir() + "/repotednewwaypointimage.jpg";
            try (FileOutputStream out = new FileOutputStream(filename)) {

                bmp.compress(Bitmap.CompressFormat.JPEG, 90, out);
                // Recycling frees the pixel memory right after compression; bmp is nulled so no
                // later code touches the recycled bitmap.
                bmp.recycle();
                bmp = null;
            } catch (IOException ex) {
                ex.printStackTrace();
                return "";
            }

            String resultedImagePictureUID = "";
            try {

                HttpParams paramsNew = new BasicHttpParams();
                // Forces HTTP/1.1 for the legacy Apache client used here.
                paramsNew.setParameter(org.apache.http.params.CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_1);
                mHttpClient = new DefaultHttpClient(paramsNew);
                HttpPost httppost = new HttpPost(urlStr);
                MultipartEntity reqEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);

                File f = new File(filename);
                FileBody fileBody = new FileBody(f);

                reqEntity.addPart("file", fileBody);

                httppost.setEntity(reqEntity);

                HttpResponse response = mHttpClient.execute(httppost);
                String responseAsString = EntityUtils.toString(response.getEntity());
                JSONObject mJson = new JSONObject(responseAsString);
                // The uid is taken only when success is true and a hits object with a uid is
                // present; otherwise the empty default is returned.
                if (mJson.has("success") && mJson.getBoolean("success") && mJson.has("hits")) {

                    JSONObject hits = mJson.getJSONObject("hits");
                    if (hits.has("uid")) {
                        resultedImagePictureUID = hits.getString("uid");
                    }

                }

            } catch (Exception ex) {
                ex.printStackTrace();
            }
            if (mHttpClient != null)
                mHttpClient.getConnectionManager().shutdown();

            return resultedImagePictureUID;
        }


        public synchronized boolean waitTillChange() throws InterruptedException {
            UIDResult.wait();
            return true;
        }

        private String parseResponse(HttpResponse result) throws JSONException, IOException {
            String resultedImagePictureUID = "";

            String responseAsString = EntityUtils.toString(result.getEntity());
            JSONObject mJson = new JSONObject(responseAsString);
            if (mJson.has("success") && mJson.getBoolean("success") && mJson.has("hits")) {

                JSONObject hits = mJson.getJSONObject("hits");
                if (hits.has("uid")) {
                    resultedImagePictureUID = hits.getString("uid");
                }

            }

            synchronized (UIDResult) {
                UIDResult = resultedImagePictureUID;

                UIDResult.notify();
            }


            return resultedImagePictureUID;
        }

        private class PhotoUploadResponseHandler implements ResponseHandler<Object> {

            @Override
            public Object handleResponse(HttpResponse response) throws ClientProtocolException, IOException {

                try {
                    parseResponse(response);
                } catch (JSONException e) {
                    e.printStackTrace();

                    //PROPAGATE ERROR NOTIFY
                    synchronized (UIDResult) {
                        UIDResult.notify();
                    }

                }
                return null;
            }
        }

        /**
         * An empty or null uid hides the progress and shows an error, with no waypoint created.
         * Otherwise the create task starts with the uid, and the progress stays visible until that
         * task finishes.
         */
        @Override
        protected void onPostExecute(String resultedImagePictureUID) {
            super.onPostExecute(resultedImagePictureUID);

            Context ctx = getContext();
            if ((resultedImagePictureUID == null) || (resultedImagePictureUID.isEmpty())) {
                //hide progress tracker for error...
                updateProgressTracker(false);
                if (ctx == null) return; // the dialog was closed meanwhile

                AlertDialogHelper.showInformationMessage(ctx
                        , ctx.getString(R.string.image_upload_error)
                        , ctx.getString(R.string.image_upload_error_message));
                return;
            }

            //if uid exists, submit reported waypoint to the server
            processWaypointCreate(resultedImagePictureUID);
        }


    }
    //endregion

}
