/*
 * Shows a full-screen options panel for a running route navigation: bike or walk mode, following
 * the user's location, voice guidance and, in free-ride mode, a category filter. It binds to
 * RouteNavigationService in onStart only when that service is already running, and unbinds in
 * onStop. Every control reads or changes the service and does nothing while mBound is false.
 * Because binding is asynchronous, the controls show real state only after onServiceConnected
 * calls invalidateButtons. The category filter is saved to preferences on each label tap but
 * handed to the service only when the close button is pressed.
 */
package eu.cylavio.ridewithme.activity;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.IBinder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import eu.cylavio.ridewithme.R;
import eu.cylavio.ridewithme.autolabel.AutoLabelUI;
import eu.cylavio.ridewithme.autolabel.Label;
import eu.cylavio.ridewithme.common.CategoryHelper;
import eu.cylavio.ridewithme.common.filters.CategoriesFilter;

public class RouteNavigationOptionsWindow extends DialogFragment {

    private static final String TAG = "NavigationOptionsWindow";

    private ImageView imgBikeModeBg;
    private ImageView imgWalkModeBg;

    private ImageView imgTrackMyLocationBg;
    private TextView txtTrackMyLocation;

    private ImageView imgVoiceOnOffBg;
    private ImageView imgVoiceOnOff;
    private TextView txtVoiceOnOff;

    private Button btnClose;

    private AutoLabelUI mAutoLabelCategories;

    private CategoriesFilter mCategoriesFilter;

    private View layoutCategoriesFilter;
    private View layoutCategoriesFilterSeparator;
    private View layoutBikeMode;
    private View layoutWalkMode;
    private View layoutTrackMyLocation;
    private View layoutVoiceOnOff;

    /**
     * Set on connect and not cleared on disconnect or stop. mBound is the flag that gates its use.
     */
    private RouteNavigationService mService;

    /**
     * True only between onServiceConnected and either a disconnect or onStop. Every manage and
     * invalidate method checks it first.
     */
    private boolean mBound = false;

    private ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // We've bound to RouteNavigationService, cast the IBinder and get the service instance
            RouteNavigationService.LocalBinder binder = (RouteNavigationService.LocalBinder) service;
            // The cast to the local binder type works only for a service running in this process.
            mService = binder.getService();
            mBound = true;
            // This is the first moment the service state is known, so all four controls are
            // refreshed here.
            invalidateButtons();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // mService keeps its old reference, but the mBound checks stop the controls from using
            // it until the next connect.
            mBound = false;
        }
    };

    private void invalidateButtons() {
        invalidateTrackingMyLocationIcon();
        invalidateSoundIcon();
        invalidateRouteMode();
        showHideCategoriesFilter();
    }

    /**
     * Shown only in free-ride mode. Until the service is bound, the section keeps the visibility
     * from the layout.
     */
    private void showHideCategoriesFilter() {

        if (!mBound) {
            return;
        }

        if (mService != null) {
            if (mService.isFreeRideMode()) {
                layoutCategoriesFilterSeparator.setVisibility(View.VISIBLE);
                layoutCategoriesFilter.setVisibility(View.VISIBLE);
            } else {
                layoutCategoriesFilterSeparator.setVisibility(View.GONE);
                layoutCategoriesFilter.setVisibility(View.GONE);
            }
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reapplies full-screen width and height to the window attributes on every resume, in
        // addition to the setLayout call in onCreateView.
        ViewGroup.LayoutParams params = getDialog().getWindow().getAttributes();
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.MATCH_PARENT;
        getDialog().getWindow().setAttributes((WindowManager.LayoutParams) params);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Binds only when the service is already running, and BIND_AUTO_CREATE keeps it alive
        // while bound. If the service is not running, the panel stays inert for this start.
        if (RouteNavigationService.checkServiceRunning(getContext())) {
            // Bind to RouteNavigationService
            Intent intent = new Intent(getContext(), RouteNavigationService.class);
            getContext().bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Unbind from the service
        try {
            // unbindService throws IllegalArgumentException when nothing is bound, for example
            // when onStart skipped binding. The exception is caught so stopping still completes
            // and mBound is cleared.
            getContext().unbindService(mConnection);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        mBound = false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View root = inflater.inflate(R.layout.navigation_options_window, container, false);
        // Requested here, before the fragment's view is placed into the dialog, because a window
        // feature cannot be requested after content is set.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);

        btnClose = root.findViewById(R.id.btnClose);
        btnClose.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Only this button pushes the edited filter to the service, and it does so before
                // the dialog closes.
                manageCategoriesFiltering();

                dismiss();
            }
        });

        final Context ctx = getContext();

        // The filter is kept between sessions under the key "categories_filter".
        final SharedPreferences settings = ctx.getSharedPreferences("navigation_freeride_categories_filter", Context.MODE_PRIVATE);

        mAutoLabelCategories = root.findViewById(R.id.autoLabelCategories);
        mCategoriesFilter = CategoriesFilter.loadFilter("categories_filter", settings);

        // Each label tap redraws the labels from the filter and saves the filter with commit,
        // which writes synchronously. The service is not told until close.
        CategoryHelper.setupCategoriesFilter(ctx, mAutoLabelCategories, mCategoriesFilter, new CategoryHelper.CategoriesFilterInterface() {
            @Override
            public void onClickLabel(Label label) {
                CategoryHelper.reloadCategories(ctx, mAutoLabelCategories, mCategoriesFilter);

                SharedPreferences.Editor edit = settings.edit();
                mCategoriesFilter.saveFilter("categories_filter", edit);
                edit.commit();
            }
        });

        // Draws the labels once for the loaded filter, before any tap.
        CategoryHelper.reloadCategories(ctx, mAutoLabelCategories, mCategoriesFilter);

        Typeface typeface = Typeface.createFromAsset(getContext().getAssets(), "fonts/salaryma.ttf");
        btnClose.setTypeface(typeface);

        imgBikeModeBg = root.findViewById(R.id.imgBikeModeBg);
        imgWalkModeBg = root.findViewById(R.id.imgWalkModeBg);

        layoutBikeMode = root.findViewById(R.id.layoutBikeMode);
        layoutWalkMode = root.findViewById(R.id.layoutWalkMode);

        imgTrackMyLocationBg = root.findViewById(R.id.imgTrackMyLocationBg);
        txtTrackMyLocation = root.findViewById(R.id.txtTrackMyLocation);
        layoutTrackMyLocation = root.findViewById(R.id.layoutTrackMyLocation);
        layoutTrackMyLocation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                manageTrackingMyLocation();
            }
        });

        layoutCategoriesFilterSeparator = root.findViewById(R.id.layoutCategoriesFilterSeparator);
        layoutCategoriesFilter = root.findViewById(R.id.layoutCategoriesFilter);

        imgVoiceOnOffBg = root.findViewById(R.id.imgVoiceOnOffBg);
        imgVoiceOnOff = root.findViewById(R.id.imgVoiceOnOff);
        txtVoiceOnOff = root.findViewById(R.id.txtVoiceOnOff);
        layoutVoiceOnOff = root.findViewById(R.id.layoutVoiceOnOff);
        layoutVoiceOnOff.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                manageVoiceOnOff();
            }
        });

        layoutBikeMode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                manageSetBikeMode();
            }
        });

        layoutWalkMode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                manageSetWalkMode();
            }
        });

        return root;
    }

    /**
     * Colours the selected mode's background with colorPrimary and the other with
     * colorPrimaryLight. Any mode other than bicycling is drawn as walking.
     */
    private void invalidateRouteMode() {

        if (!mBound) {
            return;
        }

        if (mService != null) {

            if (mService.getRouteMode() == RouteNavigationService.RouteMode.bicycling) {
                imgBikeModeBg.setColorFilter(ContextCompat.getColor(getContext(), R.color.colorPrimary), PorterDuff.Mode.SRC_IN);

                imgWalkModeBg.setColorFilter(ContextCompat.getColor(getContext(), R.color.colorPrimaryLight), PorterDuff.Mode.SRC_IN);

            } else {
                imgBikeModeBg.setColorFilter(ContextCompat.getColor(getContext(), R.color.colorPrimaryLight), PorterDuff.Mode.SRC_IN);

                imgWalkModeBg.setColorFilter(ContextCompat.getColor(getContext(), R.color.colorPrimary), PorterDuff.Mode.SRC_IN);
            }

        }
    }

    private void invalidateTrackingMyLocationIcon() {

        if (!mBound) {
            return;
        }

        if (mService != null) {
            // On uses colorPrimary and off uses colorPrimaryLight, each with the matching on or
            // off text.
            if (mService.isZoomingToMyLocation()) {
                imgTrackMyLocationBg.setColorFilter(ContextCompat.getColor(getContext(), R.color.colorPrimary), PorterDuff.Mode.SRC_IN);

                txtTrackMyLocation.setText(R.string.text_on);
            } else {
                imgTrackMyLocationBg.setColorFilter(ContextCompat.getColor(getContext(), R.color.colorPrimaryLight), PorterDuff.Mode.SRC_IN);

                txtTrackMyLocation.setText(R.string.text_off);
            }
        }
    }

    /**
     * Flips location following on the service, then repaints from the service's new value.
     */
    private void manageTrackingMyLocation() {

        if (!mBound) {
            return;
        }

        if (mService != null) {
            mService.setZoomingToMyLocation(!mService.isZoomingToMyLocation());
            invalidateTrackingMyLocationIcon();
        }

    }

    /**
     * An all-selected filter is sent as null rather than as the object. Otherwise the same
     * CategoriesFilter instance this panel edits is handed to the service.
     */
    private void manageCategoriesFiltering() {

        if (!mBound) {
            return;
        }

        if (mService != null) {
            if (mCategoriesFilter.isAllSelected()) {
                mService.setCategoriesFilter(null);
            } else {
                mService.setCategoriesFilter(mCategoriesFilter);
            }
        }

    }

    /**
     * Sets bicycling on the service and repaints both mode buttons. A tap while unbound is
     * ignored.
     */
    private void manageSetBikeMode() {
        if (!mBound) {
            return;
        }

        if (mService != null) {
            mService.setNavigationMode(RouteNavigationService.RouteMode.bicycling);
            invalidateRouteMode();
        }

    }

    /**
     * Walking counterpart of manageSetBikeMode, with the same unbound guard.
     */
    private void manageSetWalkMode() {
        if (!mBound) {
            return;
        }

        if (mService != null) {
            mService.setNavigationMode(RouteNavigationService.RouteMode.walking);
            invalidateRouteMode();
        }

    }

    /**
     * Flips voice through the separate on and off setters, then repaints from the service.
     */
    private void manageVoiceOnOff() {
        if (!mBound) {
            return;
        }

        if (mService != null) {
            if (mService.isVoiceOn()) {
                mService.setVoiceOff();
            } else {
                mService.setVoiceOn();
            }

            invalidateSoundIcon();
        }

    }

    /**
     * The off state swaps the icon and uses colorHeart, not colorPrimaryLight, for its background.
     */
    private void invalidateSoundIcon() {

        if (!mBound) {
            return;
        }

        if (mService != null) {
            if (mService.isVoiceOn()) {
                imgVoiceOnOff.setImageResource(R.drawable.volume_high);
                imgVoiceOnOffBg.setColorFilter(ContextCompat.getColor(getContext(), R.color.colorPrimary), PorterDuff.Mode.SRC_IN);
                txtVoiceOnOff.setText(R.string.text_on);
            } else {
                imgVoiceOnOff.setImageResource(R.drawable.volume_off);
                imgVoiceOnOffBg.setColorFilter(ContextCompat.getColor(getContext(), R.color.colorHeart), PorterDuff.Mode.SRC_IN);
                txtVoiceOnOff.setText(R.string.text_off);
            }
        }

    }
}
