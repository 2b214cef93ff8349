package eu.cylavio.ridewithme.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import eu.cylavio.ridewithme.Wait;
import eu.cylavio.ridewithme.common.CategoryHelper;
import eu.cylavio.ridewithme.common.RideWithMeWaypoint;
import eu.cylavio.ridewithme.common.filters.CategoriesFilter;
import eu.cylavio.ridewithme.common.filters.FreeCommercialFilter;
import eu.cylavio.ridewithme.common.filters.LocationDistanceFilter;
import eu.cylavio.ridewithme.http.HttpHelper;
import eu.cylavio.ridewithme.tasks.SearchWaypointsTask.SearchWaypointsType;
import stubserver.StubServer;

/** The search rules of the server replacement that the waypoint browser rests on, through SearchWaypointsTask. */
@RunWith(RobolectricTestRunner.class)
public class SearchWaypointsTaskTest {

    @Before
    public void setUp() {
        StubServer.ensureStarted();
    }

    private static SearchForWaypointsTaskResult search(String lang, List<String> terms, List<String> skip, LocationDistanceFilter geo,
                                                       CategoriesFilter categories, FreeCommercialFilter free,
                                                       SearchWaypointsType type, int from, int size) throws Exception {
        SearchForWaypointsTaskResult[] got = new SearchForWaypointsTaskResult[1];
        new SearchWaypointsTask(lang, terms, terms, skip, geo, categories, free, null, type, from, size, r -> got[0] = r).execute();
        Wait.until(() -> got[0] != null);
        assertTrue(got[0].isSuccess());
        return got[0];
    }

    /** The ids found among the seeded waypoints (kd-…, mi-…), in the order of the reply. */
    private static List<String> seeded(SearchForWaypointsTaskResult r) {
        List<String> ids = new ArrayList<>();
        for (RideWithMeWaypoint w : r.waypoints)
            if (!w.id.startsWith("community-"))
                ids.add(w.id);
        return ids;
    }

    private static List<String> seeded(List<String> terms) throws Exception {
        return seeded(search("pl", terms, null, null, null, null, SearchWaypointsType.BOTH, 0, 50));
    }

    private static List<String> sorted(List<String> ids) {
        Collections.sort(ids);
        return ids;
    }

    @Test
    public void termIsFoundInNameDescriptionOrTagWhateverCaseAndAccents() throws Exception {
        // "Port nad Wisłą" by its name, the windmill by "nad Wisłą" in its description
        assertEquals(Arrays.asList("kd-vistula-port", "mi-windmill"), sorted(seeded(Arrays.asList("WISŁA"))));
        assertEquals(Arrays.asList("kd-castle"), seeded(Arrays.asList("castle")));   // a tag
    }

    @Test
    public void everyTermMustBeFound() throws Exception {
        assertEquals(Arrays.asList("kd-vistula-port"), seeded(Arrays.asList("wisla", "port")));
    }

    @Test
    public void textIsLookedForInTheAskedLanguageOnly() throws Exception {
        assertTrue(seeded(Arrays.asList("ruins")).isEmpty());   // "Castle ruins" is the English name
        assertEquals(Arrays.asList("kd-castle"),
                seeded(search(null, Arrays.asList("ruins"), null, null, null, null, SearchWaypointsType.BOTH, 0, 50)));
    }

    @Test
    public void distanceFromAPoint() throws Exception {
        LocationDistanceFilter nearWindmill = new LocationDistanceFilter(51.3035, 21.9253, "1km");
        assertEquals(Arrays.asList("mi-windmill"),
                seeded(search("pl", null, null, nearWindmill, null, null, SearchWaypointsType.BOTH, 0, 50)));
    }

    @Test
    public void categoriesAndNoneCountsAsOther() throws Exception {
        CategoriesFilter onlyNature = new CategoriesFilter();
        CategoriesFilter onlyOther = new CategoriesFilter();
        for (String code : CategoryHelper.getCategoryCodes(RuntimeEnvironment.getApplication())) {
            onlyNature.setSelected(code, code.equals("nature"));
            onlyOther.setSelected(code, code.equals("other"));
        }
        assertEquals(Arrays.asList("kd-ravine", "kd-three-crosses", "kd-vistula-port"),
                sorted(seeded(search("pl", null, null, null, onlyNature, null, SearchWaypointsType.BOTH, 0, 50))));

        String name = "Uncategorised " + System.nanoTime();   // a community waypoint without categories
        JSONObject doc = new JSONObject().put("name_pl", name).put("description_pl", "")
                .put("location", new JSONObject().put("lat", 50.5).put("lon", 20.5));
        assertEquals(200, HttpHelper.openHttpsConnection("https://api.example:5001/waypoints/communitycreate", doc, 10000).code);
        List<RideWithMeWaypoint> found = search("pl", Arrays.asList(name), null, null, onlyOther, null, SearchWaypointsType.BOTH, 0, 50).waypoints;
        assertEquals(1, found.size());
        assertTrue(search("pl", Arrays.asList(name), null, null, onlyNature, null, SearchWaypointsType.BOTH, 0, 50).waypoints.isEmpty());
    }

    @Test
    public void freeOrPaid() throws Exception {
        FreeCommercialFilter paidOnly = new FreeCommercialFilter();
        paidOnly.setFreeSelected(false);
        FreeCommercialFilter freeOnly = new FreeCommercialFilter();
        freeOnly.setCommercialSelected(false);
        assertEquals(Arrays.asList("kd-cafe"), seeded(search("pl", null, null, null, null, paidOnly, SearchWaypointsType.BOTH, 0, 50)));
        List<String> free = seeded(search("pl", null, null, null, null, freeOnly, SearchWaypointsType.BOTH, 0, 50));
        assertEquals(8, free.size());
        assertFalse(free.contains("kd-cafe"));
    }

    @Test
    public void hiddenOnesByType() throws Exception {
        assertEquals(Arrays.asList("kd-granary"), seeded(search("pl", null, null, null, null, null, SearchWaypointsType.HIDDEN_ONLY, 0, 50)));
        assertFalse(seeded(search("pl", null, null, null, null, null, SearchWaypointsType.NOT_HIDDEN_ONLY, 0, 50)).contains("kd-granary"));
        assertEquals(9, seeded(search("pl", null, null, null, null, null, SearchWaypointsType.BOTH, 0, 50)).size());
    }

    @Test
    public void skippedIdsAreLeftOut() throws Exception {
        List<String> found = seeded(search("pl", null, Arrays.asList("kd-castle", "kd-tower"), null, null, null, SearchWaypointsType.BOTH, 0, 50));
        assertEquals(7, found.size());
        assertFalse(found.contains("kd-castle"));
    }

    @Test
    public void pagesFollowEachOtherAndAnEmptyOneEndsThem() throws Exception {
        SearchForWaypointsTaskResult first = search("pl", null, null, null, null, null, SearchWaypointsType.BOTH, 0, 3);
        SearchForWaypointsTaskResult second = search("pl", null, null, null, null, null, SearchWaypointsType.BOTH, 3, 3);
        assertEquals(3, first.size);
        assertEquals(3, second.from);
        assertEquals(3, second.size);
        assertEquals(first.total, second.total);
        List<String> ids = new ArrayList<>();
        for (RideWithMeWaypoint w : first.waypoints) ids.add(w.id);
        for (RideWithMeWaypoint w : second.waypoints) assertFalse(ids.contains(w.id));
        SearchForWaypointsTaskResult after = search("pl", null, null, null, null, null, SearchWaypointsType.BOTH, first.total, 3);
        assertEquals(0, after.size);
    }
}
