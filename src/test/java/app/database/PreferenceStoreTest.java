package app.database;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PreferenceStoreTest {
    private static final String USER = "user@example.com";
    private PreferenceStore store;

    @Before
    public void loggedIn() throws Exception {
        // each test gets a new application, so the singleton is built again on its database
        Field instance = PreferenceStore.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        store = PreferenceStore.getInstance(RuntimeEnvironment.getApplication());
        store.saveUserCredentials(USER, "{\"token\":\"t\"}");
    }

    private TokenInfo token(byte data, long notBefore, long notAfter) {
        return new TokenInfo().setResourceId("AQI=").setData(new byte[]{data}).setMacAddress("AABBCCDDEEFF")
                .setValidFrom(String.valueOf(notBefore)).setValidUntil(String.valueOf(notAfter));
    }

    @Test
    public void synchronizedResourceReadsBackWithTheTokenValidNow() {
        store.saveUserResource(USER, new DbResource().setResourceId("AQI=").setDescription("Front door")
                .setLocationName("Lobby").setMacAddress("AABBCCDDEEFF"));
        long now = System.currentTimeMillis();
        store.saveUserResourceToken(token((byte) 1, now - 120_000, now - 60_000));
        store.saveUserResourceToken(token((byte) 2, now - 60_000, now + 60_000));

        List<DbResource> resources = store.getAllUserResources();
        assertEquals(1, resources.size());
        DbResource resource = resources.get(0);
        assertEquals("Lobby", resource.getLocationName());
        assertEquals("AA:BB:CC:DD:EE:FF", resource.getMacAddress());
        assertArrayEquals(new byte[]{2}, resource.getCurrentToken());
        assertArrayEquals(new byte[]{2}, resource.getActiveToken().getData());
    }

    @Test
    public void installationRequestStatusIsSetPerRequest() {
        store.saveInstallationRequest(new ResourceMessage().setResourceId(new byte[]{1}).setId(7).setInstallationStatus("NEW"));
        store.saveInstallationRequest(new ResourceMessage().setResourceId(new byte[]{2}).setId(8).setInstallationStatus("NEW"));
        store.setInstallationStatus(8, "TESTING");

        List<ResourceMessage> requests = store.getInstallationRequests();
        assertEquals(2, requests.size());
        for (ResourceMessage request : requests) {
            assertEquals(request.getId() == 8 ? "TESTING" : "NEW", request.getInstallationStatus());
        }
    }

    @Test
    public void blackListDeliveredToTheResourceWaitsOnlyForTheServerReport() {
        store.saveUserResource(USER, new DbResource().setResourceId("AQI="));
        ResourceQuery blackList = new ResourceQuery().setResourceId("AQI=").setVersion("3").setTags(List.of("card-1"));
        store.saveBlackListServerStatus(blackList, "NOT_DELIVERED");
        store.saveBlackListResourceStatus(blackList, "NOT_DELIVERED");
        assertEquals(1, store.getResourceBlackLists("AQI=").size());
        assertTrue(store.getBlackListsPendingServerReceipt("AQI=").isEmpty());

        store.updateResourceBlackList(store.getResourceBlackList("AQI="), "DELIVERED");

        assertTrue(store.getResourceBlackLists("AQI=").isEmpty());
        assertEquals(List.of("card-1"), store.getBlackListsPendingServerReceipt("AQI=").get(0).getTags());
    }

    @Test
    public void logoutClearsResourcesAndTheirChildRows() {
        store.saveUserResource(USER, new DbResource().setResourceId("AQI="));
        store.saveUserResourceToken(token((byte) 1, 0, Long.MAX_VALUE));
        store.saveResourcePinCode(new ResourceAuth().setAccessToken("AQI=").setScopes(List.of("1234")).setIssuer("1"), "NOT_DELIVERED");

        store.clearResourceData();
        store.clearAllData();

        assertTrue(store.getAllUserResources().isEmpty());
        assertEquals(0, store.getResourcePinCode("AQI=").getScopes().size());
        assertEquals("noUserEmail", store.getUserEmail());
    }

    @Test
    public void upgradeFromAnOlderSchemaStartsWithEmptyTables() {
        store.saveUserResource(USER, new DbResource().setResourceId("AQI="));
        store.close();
        SQLiteDatabase old = SQLiteDatabase.openDatabase(RuntimeEnvironment.getApplication()
                .getDatabasePath("OBLENEX_USER_DATABASE").getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        old.setVersion(25);
        old.close();

        assertEquals("noUserEmail", store.getUserEmail());
        assertTrue(store.getAllUserResources().isEmpty());
    }
}
