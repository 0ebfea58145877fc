package resource.reservation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;

import fi.oblenex.bitwardskeyapp.HomeActivity;
import fi.oblenex.bitwardskeyapp.OblenexUtil;
import fi.oblenex.bitwardskeyapp.ResourceInfoActivity;
import fi.oblenex.bitwardskeyapp.reservation.ReLockResourceActivity;
import fi.oblenex.bitwardskeyapp.resource.schedule.ResourceScheduleActivity;
import fi.securitas.securitasapp.R;
import standin.StandInLock;
import testutil.AppTest;

/** The "find free resource" tab of home, the re-lock and schedule screens, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ReservationJobsTest extends AppTest {
    private static final String ROOM2 = "5566778899AABBCC";
    private HomeActivity home;

    /** The app's server work a test started ends in that test, not in the next one. */
    @After
    public void settle() {
        await(() -> HomeActivity.apiClient == null || !HomeActivity.apiClient.isBusy());
    }

    protected HomeActivity openTab() {
        home = startLoggedIn();
        ((BottomNavigationView) home.findViewById(R.id.bottom_navigation_for_home_view)).setSelectedItemId(R.id.bottom_navigation_item_find_free_resource);
        await(() -> row(R.id.reservation_location_recycle_view, 0) != null);
        return home;
    }

    /** The list's row at the position once it is laid out, or null. */
    private View row(int list, int position) {
        RecyclerView view = home.findViewById(list);
        if (view == null || view.getAdapter() == null || view.getAdapter().getItemCount() <= position) {
            return null;
        }
        view.measure(0, 0);
        view.layout(0, 0, 1000, 2000);
        return view.getChildAt(position);
    }

    private String text(int id) {
        return ((TextView) home.findViewById(id)).getText().toString();
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** Opens the location's floor (or, with categories on, its category) at the position. */
    protected void openList(boolean categories, int position) {
        row(R.id.reservation_location_recycle_view, 0).findViewById(R.id.card_view_reservation_location).performClick();
        await(() -> row(R.id.floor_or_category_list_recycle_view, position) != null);
        if (categories) {
            home.findViewById(R.id.floor_or_category_switch).performClick();
        }
        row(R.id.floor_or_category_list_recycle_view, position).findViewById(R.id.card_view_floor_or_category).performClick();
        await(() -> home.findViewById(R.id.resource_reservation_recycle_view) != null && !text(R.id.resource_reservation_header).isEmpty());
    }

    /** A server call as the seed user (another one than the app's, or the app's own for setup). */
    static JsonObject call(String email, String password, String method, String path, String body) throws Exception {
        HttpClient http = HttpClient.newHttpClient();
        String base = "http://127.0.0.1:" + server.port() + "/api";
        String login = "{\"email\":\"" + email + "\",\"password\":\"" + password + "\"}";
        String token = JsonParser.parseString(http.send(HttpRequest.newBuilder(URI.create(base + "/login")).header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(login)).build(), HttpResponse.BodyHandlers.ofString()).body()).getAsJsonObject().get("token").getAsString();
        HttpRequest request = HttpRequest.newBuilder(URI.create(base + path)).header("Authorization", "Bearer " + token).header("Content-Type", "application/json")
                .method(method, HttpRequest.BodyPublishers.ofString(body)).build();
        String reply = http.send(request, HttpResponse.BodyHandlers.ofString()).body();
        return reply.startsWith("{") ? JsonParser.parseString(reply).getAsJsonObject() : new JsonObject();
    }

    /** The lock advertises; the scanner's checks, which run on a timer, get to see it. */
    private static void hear(StandInLock lock) {
        lock.advertise(BluetoothAdapter.getDefaultAdapter());
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
    }

    private static JsonObject reservation(String resourceId) {
        for (com.google.gson.JsonElement r : server.state().getAsJsonArray("resources")) {
            if (resourceId.equals(r.getAsJsonObject().get("resourceId").getAsString())) {
                return r.getAsJsonObject().getAsJsonObject("reservation");
            }
        }
        return null;
    }

    private static String reserveBody(String resourceId) {
        long now = System.currentTimeMillis();
        return "{\"resourceId\":\"" + resourceId + "\",\"startTime\":" + now + ",\"endTime\":" + (now + 3600000) + "}";
    }

    /** The seed's bookings of both rooms are over (Meeting room 3's has ended, Meeting room 2's release time has passed): both count as free. */
    @Test
    public void locationsListWithTheirFreeCounts() {
        openTab();
        View location = row(R.id.reservation_location_recycle_view, 0);
        assertEquals("Harbour Meeting Centre", text(location, R.id.location_name));
        assertEquals(home.getString(R.string.free) + 2, text(location, R.id.free_resource_number));
    }

    @Test
    public void floorsAndCategoriesFilterTheFreeResources() {
        openTab();
        openList(false, 1);
        assertEquals("3rd floor", text(R.id.resource_reservation_header));
        // the nearest filter starts on; off, the floor's free resources show
        home.findViewById(R.id.switch_resource_reservation_filter_by_nearest).performClick();
        await(() -> row(R.id.resource_reservation_recycle_view, 0) != null);
        assertEquals(1, ((RecyclerView) home.findViewById(R.id.resource_reservation_recycle_view)).getAdapter().getItemCount());
        assertEquals("Meeting room 3", text(row(R.id.resource_reservation_recycle_view, 0), R.id.reservation_resource_name));

        home.getSupportFragmentManager().popBackStackImmediate();
        assertEquals(home.getString(R.string.free) + 1, text(row(R.id.floor_or_category_list_recycle_view, 1), R.id.floor_category_free_resource_number));
        home.findViewById(R.id.floor_or_category_switch).performClick();
        View category = row(R.id.floor_or_category_list_recycle_view, 0);
        assertEquals("Meeting rooms", text(category, R.id.floor_or_category_name));
        assertEquals(home.getString(R.string.free) + 2, text(category, R.id.floor_category_free_resource_number));
    }

    /** Going back while the category list reloads: the reload's result comes to a detached screen. */
    @Test
    public void aReloadThatEndsAfterGoingBackIsDropped() {
        openTab();
        row(R.id.reservation_location_recycle_view, 0).findViewById(R.id.card_view_reservation_location).performClick();
        await(() -> row(R.id.floor_or_category_list_recycle_view, 0) != null);
        home.findViewById(R.id.floor_or_category_switch).performClick();
        home.findViewById(R.id.floor_category_refresh_button_layout).performClick();
        home.findViewById(R.id.floor_category_back_button_layout).performClick();
        settle();
        assertTrue(row(R.id.reservation_location_recycle_view, 0) != null);
    }

    /** The nearest list of the first location, which lists Meeting room 2 once its lock is heard. */
    private StandInLock nearestRoom2() throws Exception {
        openTab();
        openList(false, 0);
        StandInLock lock = StandInLock.fromSeed(Paths.get("stubs/server/seed.json"), ROOM2);
        await(() -> {
            hear(lock);
            return row(R.id.resource_reservation_recycle_view, 0) != null && ResourceReservationListFragment.rssiByResourceId.size() > 0;
        });
        return lock;
    }

    @Test
    public void bookingAFreeResourceOpensItsLockAndConfirms() throws Exception {
        StandInLock lock = nearestRoom2();
        row(R.id.resource_reservation_recycle_view, 0).findViewById(R.id.reservation_resource_list_item_wrapper).performClick();
        await(() -> home.findViewById(R.id.book_resource_status_header) != null);

        assertTrue(lock.granted);
        assertEquals(home.getString(R.string.booking_successful), text(R.id.book_resource_status_header));
        assertEquals("Meeting room 2", text(R.id.reservation_resource_name));
        assertEquals(USER, reservation(ROOM2).get("reservedBy").getAsString());
        assertTrue(reservation(ROOM2).get("confirmed").getAsBoolean());
        long end = reservation(ROOM2).get("endTime").getAsLong();
        assertTrue(end > System.currentTimeMillis() + 3000_000);
        // the row's end time is read as the list loads, a little before the booking is made: the same minute or the one before
        String shown = text(R.id.reservation_time), ends = home.getString(R.string.booking_ends_at) + " ";
        assertTrue(shown, shown.equals(ends + OblenexUtil.timeFormat.format(new java.util.Date(end))) || shown.equals(ends + OblenexUtil.timeFormat.format(new java.util.Date(end - 60_000))));
    }

    @Test
    public void bookingAResourceAnotherUserHoldsShowsTheMessage() throws Exception {
        StandInLock lock = nearestRoom2();
        call("ada.admin@harbour.test", "Admin#2024", "POST", "/r1/reserve", reserveBody(ROOM2));
        row(R.id.resource_reservation_recycle_view, 0).findViewById(R.id.reservation_resource_list_item_wrapper).performClick();
        await(() -> home.findViewById(R.id.book_resource_status_header) != null);

        assertEquals(home.getString(R.string.booking_failed), text(R.id.book_resource_status_header));
        assertTrue(text(R.id.reservation_status).startsWith(home.getString(R.string.booking_failed) + "\n"));
        assertEquals(null, lock.granted);
        assertEquals("ada.admin@harbour.test", reservation(ROOM2).get("reservedBy").getAsString());
    }

    private ReLockResourceActivity reLock(StandInLock lock, boolean releasing) throws Exception {
        home = startLoggedIn();
        call(USER, PASSWORD, "POST", "/r1/reserve", reserveBody(ROOM2));
        call(USER, PASSWORD, "POST", "/r1/confirmReservation", "{\"resourceId\":\"" + ROOM2 + "\",\"success\":true}");
        if (releasing) {
            // the lock reported locked again: the booking's release countdown runs
            call(USER, PASSWORD, "PUT", "/r1/updateResourceStatus", "{\"resourceId\":\"" + ROOM2 + "\",\"status\":\"RESERVATION_STATUS_BOOKED_LOCKED\"}");
        }
        hear(lock);
        Intent intent = new Intent(home, ReLockResourceActivity.class).putExtra("RESOURCE_ID", "VWZ3iJmqu8w=");
        return Robolectric.buildActivity(ReLockResourceActivity.class, intent).setup().get();
    }

    @Test
    public void reLockReopensABookingWithoutReleaseTimeAndReleasesIt() throws Exception {
        StandInLock lock = StandInLock.fromSeed(Paths.get("stubs/server/seed.json"), ROOM2);
        ReLockResourceActivity screen = reLock(lock, false);
        await(() -> {
            hear(lock);
            return lock.granted != null && !reservation(ROOM2).has("reservedBy");
        });
        assertTrue(lock.granted);
        assertEquals(screen.getString(R.string.access_granted), ((TextView) screen.findViewById(R.id.re_lock_status)).getText().toString());
    }

    @Test
    public void reLockExtendsABookingInItsReleaseTimeAndReleaseGoesHome() throws Exception {
        StandInLock lock = StandInLock.fromSeed(Paths.get("stubs/server/seed.json"), ROOM2);
        ReLockResourceActivity screen = reLock(lock, true);
        assertTrue(reservation(ROOM2).has("releaseTime"));
        assertTrue(screen.findViewById(R.id.re_lock_button).isEnabled());
        screen.findViewById(R.id.re_lock_button).performClick();
        await(() -> {
            hear(lock);
            return !reservation(ROOM2).has("releaseTime");
        });
        assertTrue(lock.granted);
        assertEquals(USER, reservation(ROOM2).get("reservedBy").getAsString());
        assertEquals(screen.getString(R.string.booking_successful), ((TextView) screen.findViewById(R.id.re_lock_status)).getText().toString());

        screen.onClickReleaseLockButton(null);
        assertEquals(HomeActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void scheduleShowsTheResourcesRulesAndExceptionDays() {
        home = startLoggedIn();
        Intent intent = new Intent(home, ResourceScheduleActivity.class).putExtra("RESOURCE_ID", "ChssPU5fYHE=");
        ResourceScheduleActivity screen = Robolectric.buildActivity(ResourceScheduleActivity.class, intent).setup().get();
        assertEquals("07:00 - 18:00", ((TextView) screen.findViewById(R.id.resource_schedule_table_monday_time)).getText().toString());
        assertEquals("07:00 - 18:00", ((TextView) screen.findViewById(R.id.resource_schedule_table_friday_time)).getText().toString());
        assertFalse(((TextView) screen.findViewById(R.id.resource_schedule_table_sunday_time)).getText().toString().contains("07:00"));
        RecyclerView exceptions = screen.findViewById(R.id.resource_schedule_exception_day_list);
        await(() -> {
            exceptions.measure(0, 0);
            exceptions.layout(0, 0, 1000, 1000);
            return exceptions.getChildCount() > 0;
        });
        assertEquals("Midsummer 2025-06-20", ((TextView) exceptions.getChildAt(0).findViewById(android.R.id.text1)).getText().toString());
        assertEquals("00:00:00 - 23:59:59", ((TextView) exceptions.getChildAt(0).findViewById(android.R.id.text2)).getText().toString());
    }

    @Test
    public void anAdminSeesTheResourcesAdminContacts() {
        home = startLoggedIn("olga.owner@harbour.test", "Owner#2024");
        await(() -> HomeActivity.resourcesByKey != null && !HomeActivity.resourcesByKey.isEmpty());
        Intent intent = new Intent(home, ResourceInfoActivity.class).putExtra("RESOURCE_ID", "ChssPU5fYHE=");
        ResourceInfoActivity info = Robolectric.buildActivity(ResourceInfoActivity.class, intent).setup().get();
        Spinner companies = info.findViewById(R.id.companies_spinner);
        await(() -> companies.getAdapter() != null);
        // the app's own entry first, then the account's from the server
        assertEquals(2, companies.getAdapter().getCount());
        assertEquals("Harbour Offices", companies.getAdapter().getItem(1));
    }
}
