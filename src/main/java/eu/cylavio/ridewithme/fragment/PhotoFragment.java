/*
 * Shows one photo loaded from a URL. newInstance stores the URL in the fragment arguments, and
 * onViewCreated reads it back. A null URL shows the default cover image. Otherwise a progress bar
 * is shown while Glide loads the image with a cross-fade, centre crop and full disk caching,
 * drawing a half-size thumbnail first. The progress bar is hidden whether the load succeeds or
 * fails. PhotosDisplayerFragment's adapter creates one of these fragments for each page.
 */
package eu.cylavio.ridewithme.fragment;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;

import eu.cylavio.ridewithme.R;

public class PhotoFragment extends Fragment {

    private static final String PHOTO_URL = "photo_url";

    /**
     * Passing the URL through arguments rather than a field lets the framework restore it when it
     * recreates the fragment.
     */
    public static PhotoFragment newInstance(String photoUrl){
        PhotoFragment fragment = new PhotoFragment();
        Bundle args = new Bundle();
        args.putString(PHOTO_URL, photoUrl);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout must contain the photo and photo_progress views that onViewCreated looks up.
        return inflater.inflate(R.layout.fragment_waypoint_photos, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // This relies on the fragment having been built by newInstance, because getArguments is
        // not checked for null.
        String photoUrl = getArguments().getString(PHOTO_URL);
        ImageView photo = view.findViewById(R.id.photo);
        ProgressBar photoProgress = view.findViewById(R.id.photo_progress);

        // The null branch sets the image directly and does not show the progress bar.
        if (photoUrl == null) {
            photo.setImageResource(R.drawable.defaultcover);
        } else {
            photoProgress.setVisibility(View.VISIBLE);
            Log.d(this.getClass().getSimpleName() ,"Started loading image: " + savedInstanceState);
            Glide.with(this.getContext())
                    .load(photoUrl)
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .apply(new RequestOptions().centerCrop().diskCacheStrategy(DiskCacheStrategy.ALL))
                    .listener(new RequestListener<Drawable>() {
                        @Override
                        public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                            photoProgress.setVisibility(View.GONE);
                            // Returning false lets Glide go on with its normal handling of the
                            // target, so only the progress bar is changed here.
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                            // Glide calls this for the thumbnail as well, so the progress bar can
                            // disappear before the full-size image arrives.
                            photoProgress.setVisibility(View.GONE);
                            return false;
                        }
                    }).thumbnail(0.5f)
                    .into(photo);
        }
    }
}
