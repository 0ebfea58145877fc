package app.oblenex;

import app.ble.util.AppUtil;
import app.logic.BleException;
import app.logic.MainLogic;

import java.util.LinkedList;
import java.util.List;

/**
 * Singleton. Only the first call to getInstance stores its service.
 */
public class AdminService {


    private OblenexApi service;
    private static AdminService instance = null;

    private AdminService(OblenexApi service) {
        this.service = service;
    }

    public static AdminService getInstance(OblenexApi service) {
        if (instance == null) {
            instance = new AdminService(service);
        }
        return instance;
    }

    /**
     * Runs on the admin handler. Exactly one of onSuccess or onError is posted to the main
     * thread.
     */
    private void loadAdmins(AdminsCallback callback) {
        try {
            List<Admin> admins = fetchAdmins();
            AppUtil.getMainHandler().post(() -> {
                AdminService.deliverAdmins(callback, admins);
            });
        } catch (CodedException error) {
            AppUtil.getMainHandler().post(() -> {
                deliverError(callback, error);
            });
        }
    }

    /**
     * Each entry is {name, https base url, custom base url}: the url goes in as email, the name as
     * name and the custom url as role. A BleException is wrapped in CodedException, keeping its
     * message and cause.
     */
    public List<Admin> fetchAdmins() throws CodedException {
        try {
            List<String[]> admins = MainLogic.getNfcUrls();
            List<Admin> resources = new LinkedList<>();
            for (String[] resourceData : admins) {
                Admin admin = new Admin(resourceData[1], resourceData[0], resourceData[2]);
                resources.add(admin);
            }
            return resources;
        } catch (BleException error) {
            throw new CodedException(error.getMessage(), error);
        }
    }

    private static void deliverAdmins(AdminsCallback callback, List<Admin> admins) {
        callback.onSuccess(admins);
    }

    private static void deliverError(AdminsCallback callback, CodedException error) {
        callback.onError(error);
    }

    /**
     * Loads the admin list on the admin service handler and reports the result on the main thread.
     *
     * @param callback The admins callback to notify when the result is ready
     */
    public void requestAdmins(AdminsCallback callback) {
        AppUtil.getHandler("OBLENEX_ADMIN_SERVICE").post(() -> {
            loadAdmins(callback);
        });
    }

    public static class Admin {
        private String email;
        private String name;
        private String role;

        private Admin(String email, String name, String role) {
            this.email = email;
            this.name = name;
            this.role = role;
        }

        public String getName() {
            return name;
        }

        public String getEmail() {
            return email;
        }
    }

    public interface AdminsCallback {
        /**
         * Receives the List of Admin built by fetchAdmins.
         */
        void onSuccess(Object result);

        void onError(CodedException error);
    }
}
