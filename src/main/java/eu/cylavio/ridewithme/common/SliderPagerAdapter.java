package eu.cylavio.ridewithme.common;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.VideoView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import eu.cylavio.ridewithme.R;

/**
 * The pages of a route card's header (RoutesListViewHolder's ViewPager): for a route, its video
 * and banner image (RideWithMeRoute.extraBannersCount) followed by the images of its waypoints,
 * filled by RideWithMeRoute.fillMediaHeader; for the other cards (browser, editor, free ride,
 * new waypoint) one picture of what the card does. The page count matches the dots the holder
 * draws. When clickable, a tap on a page reports the card's route type to the listener.
 */
public class SliderPagerAdapter extends PagerAdapter {

    public interface OnMediaHeaderClickListener {
        void onMediaHeaderClicked(RideWithMeRoute.RideWithMeRouteType contentType);
    }

    private final Activity activity;
    private final RideWithMeRoute route;
    private final boolean clickable;
    private final OnMediaHeaderClickListener listener;

    public SliderPagerAdapter(Activity activity, RideWithMeRoute route, boolean clickable,
                              OnMediaHeaderClickListener listener) {
        this.activity = activity;
        this.route = route;
        this.clickable = clickable;
        this.listener = listener;
    }

    @Override
    public int getCount() {
        if (route == null || !route.waypointsNotNull())
            return route != null ? route.extraBannersCount() : 0;
        return route.getWaypointsWithImageCount() + route.extraBannersCount();
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        View page = LayoutInflater.from(activity).inflate(R.layout.slider_media_page, container, false);
        ImageView image = page.findViewById(R.id.imgSliderImage);
        VideoView video = page.findViewById(R.id.videoSlider);

        if (route.getRouteType() == RideWithMeRoute.RideWithMeRouteType.ROUTE) {
            route.fillMediaHeader(activity, position, route.id, video, image);
        } else {
            video.setVisibility(View.GONE);
            image.setVisibility(View.VISIBLE);
            image.setImageResource(headerPicture(route.getRouteType()));
        }

        if (clickable && listener != null) {
            page.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onMediaHeaderClicked(route.getRouteType());
                }
            });
        }

        container.addView(page);
        return page;
    }

    /** The picture of a card that has no media of its own. */
    static int headerPicture(RideWithMeRoute.RideWithMeRouteType type) {
        switch (type) {
            case BROWSER:
                return R.drawable.header_routes_browser;
            case EDITOR:
                return R.drawable.header_route_editor;
            case FREERIDE:
                return R.drawable.header_free_ride;
            case WAYPOINT_CREATE:
                return R.drawable.header_waypoint_create;
            default:
                return R.drawable.defaultcover;
        }
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        return view == object;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        View page = (View) object;
        VideoView video = page.findViewById(R.id.videoSlider);
        if (video != null)
            video.stopPlayback();
        container.removeView(page);
    }
}
