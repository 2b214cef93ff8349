/*
 * Binds one RecyclerView row to a route, in a layout chosen by a route type that is fixed per
 * holder. The constructor looks up views once and wires the listeners that read state only at
 * click time. fillRouteDetails runs on every bind: it stores the position and route, rebuilds the
 * media slider and its dots, fills the text for the route's type, and replaces the open and vote
 * handlers. The open button and the slider header both lead into the same flows: a route preview,
 * a location lookup that starts free-ride navigation, or an editor seeded by a nearby-waypoint
 * search. setProgress switches the row between a working state and its normal buttons.
 */
package eu.cylavio.ridewithme.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.location.Location;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.common.base.Joiner;

import eu.cylavio.ridewithme.LocalConfiguration;
import eu.cylavio.ridewithme.MyApplication;
import eu.cylavio.ridewithme.R;
import eu.cylavio.ridewithme.SignInActivity;
import eu.cylavio.ridewithme.activity.MapsActivity;
import eu.cylavio.ridewithme.activity.MyHistoryActivity;
import eu.cylavio.ridewithme.activity.RouteNavigationActivity3;
import eu.cylavio.ridewithme.activity.RouteNavigationService;
import eu.cylavio.ridewithme.activity.RoutePreviewActivity3;
import eu.cylavio.ridewithme.common.filters.LocationDistanceFilter;
import eu.cylavio.ridewithme.databases.RatedRoutesCache;
import eu.cylavio.ridewithme.helpers.GeoHelper;
import eu.cylavio.ridewithme.tasks.NavigationStartTask;
import eu.cylavio.ridewithme.tasks.SearchForWaypointsTaskResult;
import eu.cylavio.ridewithme.tasks.SearchWaypointsTask;
import eu.cylavio.ridewithme.tasks.ShareRouteTask;
import eu.cylavio.ridewithme.tasks.ShareRouteTaskResult;
import eu.cylavio.ridewithme.tasks.VoteRouteTask;

/**
 * One holder class serves every route type; most view lookups may return null when the inflated
 * layout lacks that id, so optional views are null-checked before use. The route type is fixed per
 * holder, while position and route change on each bind.
 */
public class RoutesListViewHolder extends RecyclerView.ViewHolder {
	/**
	 * Stays -1 until the first bind of a non-ad row; ad rows never overwrite it.
	 */
	int position = -1;
	/**
	 * Set only by fillRouteDetails; the share and open listeners read it when clicked, so they act
	 * on whichever route was bound last.
	 */
	private RideWithMeRoute route;

	/**
	 * Fixed at construction; it picks the header font and what the open button does, while
	 * fillRouteDetails switches on the bound route's own type.
	 */
	public final RideWithMeRoute.RideWithMeRouteType routeType;

	/**
	 * Null in layouts without a slider, in which case prepareTopMediaHeader builds the adapter but
	 * attaches nothing.
	 */
	public final ViewPager mvViewPager;
	public final LinearLayout ll_dots;
	/**
	 * Used only by ROUTE_ADS rows, which load a fresh ad request on each bind.
	 */
	public final AdView mAdView;

	public final LinearLayout layoutRouteParams0;
	public final LinearLayout layoutRouteParams1;
	public final LinearLayout layoutRouteParams2;
	//layoutRouteParams0
	public final TextView txtWaypointsCountValue;
	public final TextView txtDistanceValue;
	public final TextView txtTimeTotalValue;
	public final TextView txtSightseeingTimeValue;
	//layoutRouteParams1
	public final TextView txtAltitudeValue;
	public final TextView txtHeightUpValue;
	public final TextView txtHeightDownValue;
	public final TextView txtMaxSpeedValue;
	//layoutRouteParams2
	public final ImageView imgHeaderImage;
	public final ImageView imgTextPlAvailable;
	public final ImageView imgTextEnAvailable;
	public final TextView txtTextAvailablePlus;
	public final ImageView imgAudioPlAvailable;
	public final ImageView imgAudioEnAvailable;
	public final TextView txtAudioAvailablePlus;

	public final TextView txtHeaderTop;

	public final TextView txtSavedWhenAgo;
	public final TextView txtSavedWhenDetails;
	public final TextView txtSavedRouteBasedOn;
	public final LinearLayout layoutSavedRouteHistory;
	public final LinearLayout layoutSavedRouteHistoryShowMore;
	public final Button btnShowMoreHistory;

	public final View horizontalLine0;
	public final View horizontalLine1;

	public final TextView txtHeadline;
	public final TextView txtProgressInfo;
	public final TextView txtDescription;
	public final TextView txtTags;
	public final TextView txtCategories;
	public final TextView txtScore;
	public final ImageView imgThumbUp;
	public final ImageView imgLocation;
	public final TextView txtCity;
	public final Button btnOpen;
	public final Button btnShare;
	private final ProgressBar progressShare;
	public final Button btnDelete;
	private final ProgressBar progressBarWorkInProgress;
	private final View layoutBottomButtons;
	public final Button btnNavigationRunning;
	public final Button btnNavigationCancel;

	/**
	 * Every lookup may yield null, and each listener below is attached only when its view exists;
	 * the holder ends in the normal, non-working state.
	 */
	public RoutesListViewHolder(View v, RideWithMeRoute.RideWithMeRouteType _routeType) {
		super(v);

		this.routeType = _routeType;

		mvViewPager = (ViewPager) v.findViewById(R.id.vp_slider);
		ll_dots = (LinearLayout) v.findViewById(R.id.ll_dots);
		mAdView = (AdView) v.findViewById(R.id.adView);

			layoutRouteParams0 = (LinearLayout) v.findViewById(R.id.layoutRouteParams0);
		layoutRouteParams1 = (LinearLayout) v.findViewById(R.id.layoutRouteParams1);
		layoutRouteParams2 = (LinearLayout) v.findViewById(R.id.layoutRouteParams2);

		//layoutRouteParams0
		txtWaypointsCountValue = (TextView) v.findViewById(R.id.txtWaypointsCountValue);
			txtDistanceValue = (TextView) v.findViewById(R.id.txtDistanceValue);
			txtTimeTotalValue = (TextView) v.findViewById(R.id.txtTimeTotalValue);
			txtSightseeingTimeValue = (TextView) v.findViewById(R.id.txtSightseeingTimeValue);
			//layoutRouteParams1
			txtAltitudeValue = (TextView) v.findViewById(R.id.txtAltitudeValue);
			txtHeightUpValue = (TextView) v.findViewById(R.id.txtHeightUpValue);
			txtHeightDownValue = (TextView) v.findViewById(R.id.txtHeightDownValue);
			txtMaxSpeedValue = (TextView) v.findViewById(R.id.txtMaxSpeedValue);
			//layoutRouteParams2
			imgHeaderImage =  (ImageView) v.findViewById(R.id.imgHeaderImage);
			imgTextPlAvailable = (ImageView) v.findViewById(R.id.imgTextPlAvailable);
			imgTextEnAvailable = (ImageView) v.findViewById(R.id.imgTextEnAvailable);
			txtTextAvailablePlus = (TextView) v.findViewById(R.id.txtTextAvailablePlus);
			imgAudioPlAvailable = (ImageView) v.findViewById(R.id.imgAudioPlAvailable);
			imgAudioEnAvailable = (ImageView) v.findViewById(R.id.imgAudioEnAvailable);
			txtAudioAvailablePlus = (TextView) v.findViewById(R.id.txtAudioAvailablePlus);
			txtHeaderTop = (TextView) v.findViewById(R.id.txtHeaderTop);

			txtSavedWhenAgo = (TextView) v.findViewById(R.id.txtSavedWhenAgo);
			txtSavedWhenDetails = (TextView) v.findViewById(R.id.txtSavedWhenDetails);
			txtSavedRouteBasedOn = (TextView) v.findViewById(R.id.txtSavedRouteBasedOn);
			layoutSavedRouteHistory = (LinearLayout) v.findViewById(R.id.layoutSavedRouteHistory);
			layoutSavedRouteHistoryShowMore = (LinearLayout) v.findViewById(R.id.layoutSavedRouteHistoryShowMore);
			btnShowMoreHistory = (Button) v.findViewById(R.id.btnShowMoreHistory);
			// The root view's context is kept for the history button, the share task and the font
			// assets.
			final Context ctx = v.getContext();
			if (btnShowMoreHistory != null) {
				btnShowMoreHistory.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						Intent intent = new Intent(ctx, MyHistoryActivity.class);
						ctx.startActivity(intent);
					}
				});
			}

			horizontalLine0 = v.findViewById(R.id.horizontalLine0);
			horizontalLine1 = v.findViewById(R.id.horizontalLine1);


		// ROUTE rows get one asset font and every other type gets the other; the font is loaded
		// once per holder rather than per bind.
		if (this.txtHeaderTop != null) {
			if (routeType == RideWithMeRoute.RideWithMeRouteType.ROUTE) {
				this.txtHeaderTop.setTypeface(Typeface.createFromAsset(ctx.getAssets(), "fonts/adventpromedium.ttf"));
			} else {
				this.txtHeaderTop.setTypeface(Typeface.createFromAsset(ctx.getAssets(), "fonts/salaryma.ttf"));
			}
		}

		txtHeadline = (TextView) v.findViewById(R.id.txtHeadline);
		txtProgressInfo = (TextView) v.findViewById(R.id.txtProgressInfo);
		txtDescription = (TextView) v.findViewById(R.id.txtDescription);
		txtTags = (TextView) v.findViewById(R.id.txtTags);
		txtCategories = (TextView) v.findViewById(R.id.txtCategories);
		txtScore = (TextView) v.findViewById(R.id.txtScore);
		imgThumbUp = (ImageView) v.findViewById(R.id.imgThumbUp);
		imgLocation = (ImageView) v.findViewById(R.id.imgLocation);
		txtCity = (TextView) v.findViewById(R.id.txtCity);
		btnOpen = (Button) v.findViewById(R.id.btnOpen);
		btnShare = (Button) v.findViewById(R.id.btnShare);
		progressShare = (ProgressBar) v.findViewById(R.id.progressShare);
		btnDelete = (Button) v.findViewById(R.id.btnDelete);
		progressBarWorkInProgress = (ProgressBar) v.findViewById(R.id.progressBarWorkInProgress);
		layoutBottomButtons = v.findViewById(R.id.layoutBottomButtons);
		btnNavigationRunning = (Button) v.findViewById(R.id.btnNavigationRunning);

		btnNavigationCancel = (Button) v.findViewById(R.id.btnNavigationCancel);

		// progressShare is used without a null check inside this listener, so any layout with a
		// share button must also have the share progress bar.
		if (btnShare != null) {
			btnShare.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					progressShare.setVisibility(View.VISIBLE);
					btnShare.setVisibility(View.GONE);
					// The route is read when the button is clicked, not when the listener is
					// created, so after a rebind the share goes to the route currently bound. The
					// button stays hidden until the task reports back, which prevents a second
					// share while one is running.
					new ShareRouteTask(ctx, route, new ShareRouteTask.ShareRouteTaskCallback() {
						@Override
						public void onResult(ShareRouteTaskResult result) {
							progressShare.setVisibility(View.GONE);
							btnShare.setVisibility(View.VISIBLE);
						}
					}).execute();
				}
			});
		}

		if (this.btnNavigationRunning != null) {
			this.btnNavigationRunning.setOnClickListener(new View.OnClickListener() {
				// The context is taken from the clicked view at each click rather than kept from
				// construction.
				Context ctx2 = null;
				@Override
				public void onClick(View view) {
					ctx2 = view.getContext();
					Intent intent = new Intent(ctx2, RouteNavigationActivity3.class);
					ctx2.startActivity(intent);
				}
			});
		}

		if (this.btnNavigationCancel != null) {
			this.btnNavigationCancel.setOnClickListener(new View.OnClickListener() {
				Context ctx = null;
				@Override
				public void onClick(View view) {
					ctx = view.getContext();
					// Cancelling does not stop the service here; it sends a local broadcast on the
					// shared list action with the extra stopNavigationService, for a receiver in
					// the same process to act on.
					Intent i = new Intent("action-posts-list-action");
					i.putExtra("action", "stopNavigationService");
					LocalBroadcastManager.getInstance(ctx).sendBroadcast(i);
				}

			});
		}

		// Leaves the progress bar and progress text hidden and the headline, description and
		// bottom buttons shown.
		setProgress(false);
	}



	/**
	 * Dispatches on the holder's fixed routeType, not on the bound route, so a type not listed
	 * here, such as ROUTE_ADS, makes the button do nothing.
	 */
	private void processButtonOpen(RoutesListViewHolder holder, Activity act) {
		final Activity currentActivity = act;
		switch (this.routeType) {
			case BROWSER:
				Intent i = new Intent(currentActivity, MapsActivity.class);
				i.putExtra("actAsRoutesSearch", true);
				currentActivity.startActivity(i);
				break;
			case FREERIDE:
				startFreeRideNavigation(act, holder);
				break;
			case ROUTE:
				i = new Intent(currentActivity, RoutePreviewActivity3.class);
				// The bound route writes itself into the intent, so the preview receives the route
				// data rather than a reference.
				RideWithMeRoute toPass = holder.route;
				toPass.toIntent(i);
				currentActivity.startActivity(i);
				break;
			case EDITOR:
				startEditor(currentActivity);
				break;
			case WAYPOINT_CREATE:
				// Waypoint creation uses the same local broadcast action as navigation cancel,
				// told apart by the action extra openwaypointcreate.
				i = new Intent("action-posts-list-action");
				i.putExtra("action","openwaypointcreate");
				LocalBroadcastManager.getInstance(currentActivity).sendBroadcast(i);
				break;
		}
	}

	/**
	 * Must be called on every bind before the row is shown; for ROUTE it assumes the header,
	 * description, tags, categories and parameter views exist, since those are used without null
	 * checks.
	 */
	public void fillRouteDetails(final Activity activity, final RideWithMeRoute route, int position) {

		// Ad rows carry no route data; they only load an ad and return before position and
		// route are stored.
		if (this.routeType == RideWithMeRoute.RideWithMeRouteType.ROUTE_ADS) {
			AdRequest adRequest = new AdRequest.Builder()
					.build();
			this.mAdView.loadAd(adRequest);
			return;
		}

		showProgressBarWorking(false);
		this.position = position;
		// Must be stored before any listener that reads the route field can fire.
		this.route = route;

		// A new slider adapter and page listener are built on every bind, so nothing from the
		// previous route stays in the pager.
		prepareTopMediaHeader(activity, this, route);

		// Replaced on each bind so the click uses the activity passed with this bind.
		this.btnOpen.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				processButtonOpen(RoutesListViewHolder.this,activity);
			}
		});

		// Only BROWSER, FREERIDE, ROUTE and WAYPOINT_CREATE get extra binding; any other type
		// keeps just the header and open button.
		switch (route.getRouteType()) {
			case BROWSER:

				showNavigationInfoIfRunning(this, route);

				break;
			case FREERIDE:
				this.showNavigationInfoIfRunning(this, route);


				break;
			case ROUTE:

				// ROUTE rows hide the headline and put the route's local name in the top header
				// instead.
				this.txtHeadline.setVisibility(View.GONE);
				this.txtHeaderTop.setText(route.getNameLocal());
				this.txtDescription.setText(route.getDescriptionLocal());


				fillRouteParamsPanel(route, this);


				if (this.txtScore != null) {
					// Only a positive score is shown as a number: 7 shows "7", while null, 0 or a
					// negative value shows the prompt string.
					if (route.currentscore != null && route.currentscore > 0) {
						this.txtScore.setText(Long.toString(route.currentscore));
					} else {
						this.txtScore.setText(R.string.badz_pierwszy_i_polub);
					}
				}

				if (route.hasTags()) {
					// Tags are joined with " #" and given a leading "#", so ["hills", "lake"]
					// becomes "#hills #lake".
					this.txtTags.setText("#" + Joiner.on(" #").join(route.getTags()));
				} else {
					this.txtTags.setText("");
				}

				if (route.hasCategories()) {
					// All categories are listed, but the text colour comes from the first category
					// only.
					this.txtCategories.setText(Joiner.on(", ").join(route.getCategories()));
					this.txtCategories.setTextColor(activity.getResources().getColor(
							CategoryHelper.colorForCategory(route.getCategories().get(0))));
				} else {
					this.txtCategories.setText("");
				}

				// One listener is built and shared by the thumb icon and the score text, so
				// tapping either one votes.
				if (imgThumbUp != null || this.txtScore != null) {

					View.OnClickListener action = new View.OnClickListener() {
						@Override
						public void onClick(final View v2) {
							// Without a valid backend session the user is sent to sign in, and no
							// vote is cast.
							if (MapsActivityHelper.myProfile.backedSessionValid()) {
								// Whether the user already voted is read from a local cache keyed
								// by the profile's display email and the route id.
								boolean alreadyVoted = new RatedRoutesCache(activity).isAlreadyVoted(MapsActivityHelper.myProfile.getDisplayEmail(), route.id);
								if (alreadyVoted) {

									// ask before taking the vote back
									final AlertDialog.Builder builder = new AlertDialog.Builder(v2.getContext());
									builder.setTitle(R.string.take_out_vote);
									builder.setMessage(R.string.take_out_vote_message);
									builder.setPositiveButton(R.string.text_yes, new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {

											String deviceUID = LocalConfiguration.getUniqueDeviceUID(activity.getContentResolver(), activity);
											// In this branch alreadyVoted is true, so the task is
											// passed false; the confirmation dialog exists only
											// for this withdrawing case.
											new VoteRouteTask(activity, deviceUID,
													!alreadyVoted, route.id, false, null).execute();
										}

									});
									builder.setNegativeButton(R.string.text_no, new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											dialog.dismiss();
										}
									});
									builder.show();

								} else {

									// A first vote needs no confirmation; the task is passed true,
									// the negation of alreadyVoted.
									String deviceUID = LocalConfiguration.getUniqueDeviceUID(activity.getContentResolver(), activity);
									new VoteRouteTask(activity, deviceUID,
											!alreadyVoted, route.id, false, null).execute();

								}

							} else {
								Intent i = new Intent(activity, SignInActivity.class);
								activity.startActivity(i);
							}
						}

					};
					if (imgThumbUp != null) {
						imgThumbUp.setOnClickListener(action);
					}
					if (txtScore != null) {
						txtScore.setOnClickListener(action);
					}

				}

				break;
			case WAYPOINT_CREATE:
				// The location lookup is given the headline view; the callback itself does nothing
				// with the location.
				this.txtHeaderTop.setText(R.string.share_waypoint);
				GeoHelper.determineCurrentLocation(activity, this.txtHeadline, new GeoHelper.OnDetermineCurrentLocationListener() {
					@Override
					public void onLocationReady(Location currentLocation) {
					}
				});
				break;
		}


	}

	/**
	 * The waypoint count and distance views are required here, while the two time views are
	 * optional and skipped when absent.
	 */
	private void fillRouteParamsPanel(RideWithMeRoute route, RoutesListViewHolder holder) {
		holder.txtWaypointsCountValue.setText(Integer.toString(route.getWaypointsSize()));
		holder.txtDistanceValue.setText(route.getTotalDistanceFormatted());
		if (holder.txtTimeTotalValue != null) {
			holder.txtTimeTotalValue.setText(route.getTotalDurationFormatted());
		}
		if (holder.txtSightseeingTimeValue != null) {
			holder.txtSightseeingTimeValue.setText(route.getSightseeingTimeFormatted());
		}
	}

	/**
	 * Each cast relies on a BROWSER route being a RideWithMeRouteBrowser and a FREERIDE route
	 * being a RideWithMeRouteFreeRide; any other type leaves the buttons as they are.
	 */
	private void showNavigationInfoIfRunning(RoutesListViewHolder vh, RideWithMeRoute route) {
		if (route.getRouteType() == RideWithMeRoute.RideWithMeRouteType.BROWSER) {
			if (((RideWithMeRouteBrowser)route).isNavigationRunning()) {
				// For BROWSER rows the open button stays visible either way, and the cancel button
				// is optional.
				vh.btnNavigationRunning.setVisibility(View.VISIBLE);
				if (vh.btnNavigationCancel != null) {
					vh.btnNavigationCancel.setVisibility(View.VISIBLE);
				}

			} else {
				vh.btnNavigationRunning.setVisibility(View.GONE);
				if (vh.btnNavigationCancel != null) {
					vh.btnNavigationCancel.setVisibility(View.GONE);
				}
			}
		}
		if (route.getRouteType() == RideWithMeRoute.RideWithMeRouteType.FREERIDE) {
			// FREERIDE rows swap the open button for the running and cancel buttons while
			// navigation runs; both navigation buttons are used without null checks here.
			if (((RideWithMeRouteFreeRide)route).isNavigationRunning()) {
				vh.btnNavigationRunning.setVisibility(View.VISIBLE);
				vh.btnNavigationCancel.setVisibility(View.VISIBLE);
				vh.btnOpen.setVisibility(View.GONE);
			} else {
				vh.btnNavigationRunning.setVisibility(View.GONE);
				vh.btnNavigationCancel.setVisibility(View.GONE);
				vh.btnOpen.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * The slider header can start free ride or the editor directly; header clicks for any other
	 * content type are ignored.
	 */
	private void prepareTopMediaHeader(Activity ctx, RoutesListViewHolder vh,
										   RideWithMeRoute route) {

		SliderPagerAdapter adapter = new SliderPagerAdapter(ctx,route,
				true, new SliderPagerAdapter.OnMediaHeaderClickListener() {
			@Override
			public void onMediaHeaderClicked(RideWithMeRoute.RideWithMeRouteType contentType) {
				if (contentType == RideWithMeRoute.RideWithMeRouteType.FREERIDE) {
					startFreeRideNavigation(ctx, vh);
				} else if (contentType == RideWithMeRoute.RideWithMeRouteType.EDITOR) {
					startEditor(ctx);

				}
			}
		});

		if (vh.mvViewPager != null) {
			vh.mvViewPager.setAdapter(adapter);
			// The listener of the route this holder showed before goes with it.
			vh.mvViewPager.clearOnPageChangeListeners();

			vh.mvViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
				@Override
				public void onPageSelected(int position) {
					// The dots are rebuilt in full on each page change rather than just
					// recoloured.
					addBottomDots(ctx, position, vh.ll_dots, route);
				}

				@Override
				public void onPageScrolled(int arg0, float arg1, int arg2) {
				}

				@Override
				public void onPageScrollStateChanged(int arg0) {
				}
			});

			// Draws the dots for the first page straight away, since no page-change event fires
			// when the adapter is set.
			addBottomDots(ctx, 0, vh.ll_dots, route);
		}
	}

	/**
	 * One dot per slider item, counted as waypoints with an image plus extra banners: 3 + 1 gives
	 * four dots, and page 2 marks the third. The old dots are removed first; with zero items the
	 * row stays empty, and a page beyond the count leaves every dot unselected.
	 */
	private void addBottomDots(Activity ctx, int currentPage, LinearLayout ll_dots, RideWithMeRoute route) {
		if (ll_dots == null) return;

		int totalItems = route.getWaypointsWithImageCount() + route.extraBannersCount();
		ImageView[] dots = new ImageView[totalItems];
		ll_dots.removeAllViews();

		for (int i = 0; i < dots.length; i++) {
			dots[i] = new ImageView(ctx);
			dots[i].setImageResource(R.drawable.default_dot);
			// These minimums are in pixels, so the dots' size on screen varies with screen
			// density.
			dots[i].setMinimumWidth(40);
			dots[i].setMinimumHeight(40);
			ll_dots.addView(dots[i]);
		}

		if (dots.length > 0 && currentPage < dots.length)
			dots[currentPage].setImageResource(R.drawable.selected_dot);

		// Raised above its siblings so the dots draw over the slider.
		ll_dots.bringToFront();
	}

	/**
	 * The lookup uses the application context, but the dialog uses the caller's context. Without a
	 * location the user may open the location settings, which does not start the editor; continue
	 * without GPS; or cancel, which does nothing.
	 */
	private void startEditor(final Context ctx) {
		GeoHelper.determineCurrentLocation(MyApplication.context, null, new GeoHelper.OnDetermineCurrentLocationListener() {
			@Override
			public void onLocationReady(Location currentLocation) {
				if (currentLocation == null) {
					AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
					builder.setTitle(R.string.gps_is_disabled);
					builder.setMessage(R.string.gps_disabled_route_editor_message);
					builder.setPositiveButton(R.string.yes_enable, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							Intent callGPSSettingIntent = new Intent(
									android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
							ctx.startActivity(callGPSSettingIntent);
						}
					});
					builder.setNeutralButton(R.string.no_continute_without_gps, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							startEditorProgress(null, ctx);
						}
					});
					builder.setNegativeButton(R.string.text_cancel, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					});
					builder.show();

				} else {
					startEditorProgress(currentLocation, ctx);
				}

			}
		});
	}

	/**
	 * With a location, seeding is limited to a 15km radius around it, sorted nearest first;
	 * without one there is no distance filter and the sort is by current score, highest first.
	 */
	private void startEditorProgress(Location current, final Context ctx) {
		LocationDistanceFilter df = null;
		SortStruct sortStruct;
		if (current != null) {
			df = new LocationDistanceFilter();
			df.lat = current.getLatitude();
			df.lon = current.getLongitude();
			df.distance = "15km";
			sortStruct = new SortStruct(SortStruct.SortField.geo, df.lat, df.lon, SortStruct.SortOrder.asc);
		} else {
			sortStruct = new SortStruct(SortStruct.SortField.currentscore, SortStruct.SortOrder.desc);
		}

		// Saved editor forms take priority: the editor reopens in editor mode and no search is
		// run.
		if (RoutePreviewActivity3.hasSavedEditorForms(ctx)) {
			Log.d("SearchWaypointsTask", "found saved editor");
			Intent intent = new Intent(ctx, RoutePreviewActivity3.class);
			intent.putExtra("actAsEditor", true);
			ctx.startActivity(intent);
		} else {
			Log.d("SearchWaypointsTask", "starting search task");
			final long startTime = System.currentTimeMillis();
			// The 0 and 3 after the search type are the offset and the count, giving at most
			// three waypoints to seed the new editor.
			SearchWaypointsTask searchWaypointsTask = new SearchWaypointsTask(
					null, null, null, null, df, null,
					null, sortStruct, SearchWaypointsTask.SearchWaypointsType.NOT_HIDDEN_ONLY, 0, 3,
					new SearchForWaypointsTaskResult.SearchWaypointsTaskResultsListener() {
						@Override
						public void gotResults(SearchForWaypointsTaskResult result) {
							Log.d("SearchWaypointsTask", "search took:" + (System.currentTimeMillis() - startTime) + " ms");
							// A null result or a null waypoint list opens nothing, so the user
							// sees no editor and no error.
							if (result != null && result.waypoints != null) {
								RideWithMeRouteEditor editor = new RideWithMeRouteEditor();
								// Only non-hidden waypoints are numbered, from 1 upward, but every
								// waypoint is added: for visible, hidden, visible, the two visible
								// ones get orders 1 and 2, and the hidden one keeps the order it
								// had after updateBy.
								int ind = 1;
								for (RideWithMeWaypoint rwm : result.waypoints) {
									RideWithMeWaypointOrdered orderedWp = new RideWithMeWaypointOrdered();
									orderedWp.updateBy(rwm);
									if (!orderedWp.isHidden()) {
										orderedWp.order = ind;
										ind++;
									}
									editor.addWaypoint(orderedWp, null);
								}

								Intent intent = new Intent(ctx, RoutePreviewActivity3.class);
								editor.toIntent(intent);
								ctx.startActivity(intent);
							}
						}
					});
			searchWaypointsTask.execute();
		}
	}

	/**
	 * The row enters its working state before the location lookup. If no location is found, a GPS
	 * dialog is shown only while the activity is still alive, and the row is reset. Otherwise
	 * navigation starts for a new free-ride route in bicycling mode.
	 */
	private void startFreeRideNavigation(final Activity currentActivity, final RoutesListViewHolder holder) {
		holder.setProgress(true);
		GeoHelper.determineCurrentLocation(MyApplication.context, null, new GeoHelper.OnDetermineCurrentLocationListener() {
			@Override
			public void onLocationReady(Location currentLocation) {
				if (currentLocation == null) {
					if (currentActivity != null && !currentActivity.isFinishing()) {
						AlertDialog.Builder builder = new AlertDialog.Builder(currentActivity);
						builder.setTitle(R.string.gps_is_disabled);
						builder.setMessage(R.string.using_navigation_is_better_with_gps);
						builder.setPositiveButton(R.string.yes_enable, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								Intent callGPSSettingIntent = new Intent(
										android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
								currentActivity.startActivity(callGPSSettingIntent);
							}
						});
						builder.setNegativeButton(R.string.text_cancel, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
							}
						});
						builder.show();
					}
					holder.setProgress(false);
					return;
				}

				RideWithMeRouteFreeRide fr = new RideWithMeRouteFreeRide();

				NavigationStartTask task = new NavigationStartTask(currentActivity, currentActivity, fr, true,
						RouteNavigationService.RouteMode.bicycling, true, new NavigationStartTask.NavigationStartTaskListener() {
					@Override
					public void setPreparationProgress(int progress, String txtProgressInfo) {
						// Progress text goes to the dedicated progress view when the layout has
						// one and otherwise replaces the headline.
						if (holder.txtProgressInfo != null) {
							holder.txtProgressInfo.setText(txtProgressInfo);
						} else {
							holder.txtHeadline.setText(txtProgressInfo);
						}
					}

					@Override
					public void showCacheDownloadProgress(boolean visible) {
					}

					@Override
					public void manageButtonsVisibility(boolean visible) {
						// Only a request to hide the buttons ends the working state here; a
						// request to show them leaves the row as it is.
						if (!visible) {
							holder.setProgress(false);
						}
					}
				});
				task.execute();
			}
		});
	}


	/**
	 * Each view is null-checked because layouts differ. While working, the headline and
	 * description become INVISIBLE, which keeps their space so the row does not change height, and
	 * the bottom buttons are removed; the normal state reverses this and removes the progress
	 * views.
	 */
	private void setProgress(boolean visible) {
		if (visible) {
			if (this.progressBarWorkInProgress != null) {
				this.progressBarWorkInProgress.setVisibility(View.VISIBLE);
			}
			if (this.layoutBottomButtons != null) {
				layoutBottomButtons.setVisibility(View.GONE);
			}
			if (this.txtHeadline != null) {
				this.txtHeadline.setVisibility(View.INVISIBLE);
			}
			if (this.txtDescription != null) {
				this.txtDescription.setVisibility(View.INVISIBLE);
			}
			if (this.txtProgressInfo != null) {
				this.txtProgressInfo.setVisibility(View.VISIBLE);
			}
		} else {
			if (this.progressBarWorkInProgress != null) {
				this.progressBarWorkInProgress.setVisibility(View.GONE);
			}

			if (this.layoutBottomButtons != null) {
				layoutBottomButtons.setVisibility(View.VISIBLE);
			}

			if (this.txtHeadline != null) {
				this.txtHeadline.setVisibility(View.VISIBLE);
			}
			if (this.txtDescription != null) {
				this.txtDescription.setVisibility(View.VISIBLE);
			}
			if (this.txtProgressInfo != null) {
				this.txtProgressInfo.setVisibility(View.GONE);
			}
		}
	}

	public void showProgressBarWorking(boolean visible) {
	}

}
