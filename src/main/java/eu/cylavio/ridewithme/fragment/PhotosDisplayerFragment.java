/*
 * Shows a list of photo URLs as swipeable pages. newInstance copies the URLs into the arguments
 * together with a full-screen flag. onViewCreated reads them back and attaches PhotosAdapter,
 * which builds a PhotoFragment for each position. A TabLayout is linked to the pager only in
 * full-screen mode when there is more than one photo.
 */
package eu.cylavio.ridewithme.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import eu.cylavio.ridewithme.R;

import java.util.ArrayList;
import java.util.List;

public class PhotosDisplayerFragment extends Fragment {

    private static final String PHOTOS = "photos";
    private static final String FULL_SCREEN = "fullScreen";
    private List<String> photosUrl;
    private boolean fullScreen;

    /**
     * The list is copied into an ArrayList because the Bundle stores string lists only in that
     * form; a null list throws in addAll.
     */
    public static PhotosDisplayerFragment newInstance(List<String> photosUrl, boolean fullScreen) {
        ArrayList<String> photos = new ArrayList<>();
        photos.addAll(photosUrl);

        Bundle args = new Bundle();
        args.putStringArrayList(PHOTOS, photos);
        args.putBoolean(FULL_SCREEN, fullScreen);

        PhotosDisplayerFragment fragment = new PhotosDisplayerFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_photos_displayer, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Bundle arguments = getArguments();
        photosUrl = arguments.getStringArrayList(PHOTOS);
        fullScreen = arguments.getBoolean(FULL_SCREEN, false);

        ViewPager photosViewPager = view.findViewById(R.id.photos_viewpager);
        // The child fragment manager is used because the pages are fragments nested inside this
        // one.
        photosViewPager.setAdapter(new PhotosAdapter(getChildFragmentManager(), photosUrl));
        // With a single photo, or outside full-screen mode, the tab layout is left unconnected to
        // the pager.
        if (fullScreen && photosUrl.size() > 1) {
            TabLayout tabLayout = view.findViewById(R.id.tab_layout);
            tabLayout.setupWithViewPager(photosViewPager, true);
        }
    }

    /**
     * FragmentStatePagerAdapter asks getItem only when a page is needed and may drop off-screen
     * pages while keeping their saved state. Each call therefore creates a new PhotoFragment.
     */
    public class PhotosAdapter extends FragmentStatePagerAdapter {

        private final List<String> photosUrl;

        public PhotosAdapter(FragmentManager fm, List<String> photosUrl) {
            super(fm);
            this.photosUrl = photosUrl;
        }

        @Override
        public Fragment getItem(int position) {
            return PhotoFragment.newInstance(photosUrl.get(position));
        }

        @Override
        public int getCount() {
            // An empty list gives a pager with no pages.
            return photosUrl.size();
        }
    }

}
