package app.oblenex;

import app.ble.util.AppUtil;
import app.database.PreferenceStore;
import app.database.UpdateReqLocation;
import app.database.SystemInfo;
import app.logic.BleException;
import app.logic.MainLogic;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class ResourceUpdateManager {

    /**
     * Static Instance of ResourceUpdateManager. Since this is
     * a Singleton Class, this static instance is needed in classes
     * where a reference of the ResourceUpdateManager is required.
     *
     * This instance is lazily instantiated.
     */
    private static ResourceUpdateManager instance;

    /**
     * A collection of resource locations available for update
     */
    private List<ResourceGroup> resources = null;

    /**
     * A reference to the OblenexApi.
     */
    private OblenexApi client;


    /**
     * Constructor
     *
     * @param client OblenexApi instance reference
     */
    private ResourceUpdateManager(OblenexApi client) {
        this.client = client;
    }


    /**
     * Lazy instantiation of a requested instance of ResourceUpdateManager singleton class.
     *
     * @return A reference to the ResourceUpdateManager object
     */
    public static final ResourceUpdateManager getInstance(OblenexApi client) {
        if (instance == null) {
            instance = new ResourceUpdateManager(client);
        }

        return instance;
    }


    /**
     * This method fetches the resource update locations available for update on a background thread.
     *
     * It handles results for a failure due to:
     * 1. No internet connectivity
     * 2. Encounter problems communicating with the server.
     * 3. Encounter problems when trying to handle the response from the server.
     * 4. Access to the endpoint is forbidden.
     * 5. Auth Token is no longer valid.
     *
     * If the attempt to fetch succeeds then a list of available resource update locations will be
     * available.
     *
     */
     private void loadResourceLocations(ResourceGroupCallback callback) {
        // The response must not be null, since a switch on a null String throws
        // NullPointerException.
        String resultResponse         = MainLogic.getResourceUpdateLocations();
        List<ResourceGroup> _resourceGroups = null;
        ResultCode _resultCode         = new ResultCode(2, 1);

        AppUtil.logInfo("Reservation Location endpoint", "resource update location list " + resultResponse );

        switch (resultResponse) {
            case "RESULT_NO_INTERNET":
                _resultCode = new ResultCode(2, 2);
                break;
            case "RESULT_SERVER_COMMUNICATION_ERROR":
            case "ERROR_GET_RESOURCE_UPDATE_LOCATION":
                _resultCode = new ResultCode(2, 47);
                break;
            case "RESULT_GET_RESOURCE_UPDATE_LOCATION_FAILED":
                _resultCode = new ResultCode(2, 46);
                break;
            case "RESULT_ACCESS_FORBIDDEN":
                _resultCode = new ResultCode(2, 57);
                break;
            case "RESULT_AUTH_TOKEN_EXPIRED":
                _resultCode = new ResultCode(2, 29);
                break;
            // Any response not listed above counts as success. The locations come from
            // PreferenceStore, not from the response text.
            default:
                List<UpdateReqLocation> _accounts =
                        PreferenceStore.getInstance(AppUtil.getContext()).getUpdateReqLocations();
                // Without stored locations this stays an empty list, never null, so a success
                // always yields a non-null list.
                _resourceGroups = new ArrayList<>();

                if (_accounts != null && _accounts.size() > 0) {
                    for (int i = 0; i < _accounts.size(); i++) {
                        _resourceGroups.add(new ResourceGroup(_accounts.get(i)));
                    }
                }
                resources = Collections.unmodifiableList(_resourceGroups);
                _resultCode = new ResultCode(1);
                break;
        }

        // Copied into a final local because the lambda cannot capture the reassigned _resultCode.
        final ResultCode resultCode = _resultCode;
        // Failure branches leave resources untouched, so the callback gets the previous list or
        // null alongside the failure code.
        AppUtil.getMainHandler().post(() -> notifyResult(callback, resultCode));
    }


    /**
     * Entry point to request the update locations available for update
     *
     * @param refresh Refresh operation flag
     * @param callback A reference to the implementer of the ResourceGroupCallback
     */
     public void updateLocations( boolean refresh, ResourceGroupCallback callback ) {

        // Cached data is still delivered through a post, so the callback never runs inside this
        // call.
        if (resources != null && !refresh) {
            // We already have the resource update locations data with us, so we just pass it on.
            AppUtil.getMainHandler().post(() -> notifyFromCache(callback));
        }
        else {
            // We dont have the resource update locations data with us right now. So we make a call to the
            // Resource Update endpoint and fetch that data.
            AppUtil.getHandler("RESOURCE_UPDATE_SERVICE").post(() -> loadResourceLocations(callback));
        }
    }


    /**
     *
     * @param callback A reference to the implementer of the ResourceGroupCallback
     */
    private void notifyResult( ResourceGroupCallback callback, ResultCode resultCode ) {
        // Reads resources when the post runs on the main thread, not when the load finished.
        callback.onResult(resultCode, resources);
    }


    private void notifyFromCache(ResourceGroupCallback callback) {
        callback.onResult( new ResultCode( 1 ), resources ) ;
    }


    /**
     * An implementation of this interface will be required wherever an instance of
     * a ResourceGroup object is requested.
     *
     * The implementation of this interface will require implementing the callback method
     * wherein the implementer has access to the results of the request
     */
    public interface ResourceGroupCallback {
        void onResult(ResultCode resultCode, List<ResourceGroup> resources);
    }


    /**
     * An implementation of this interface will be required wherever an instance of
     * a ResourceInfo object is requested.
     *
     * The implementation of this interface will require implementing the callback method
     * wherein the implementer has access to the results of the request
     */
    public interface ResourceInfoCallback {
        void onResult(ResultCode resultCode, List<ResourceInfo> resources);
    }


    /**
     * Outcome of a request: a code (1 success, 2 failure) and a sub-code detailing a failure.
     */
    public static final class ResultCode {
        private int code;
        private int subCode;

        /**
         * The one-argument form sets sub-code 0.
         */
        private ResultCode(int code) {
            this(code, 0);
        }

        private ResultCode(int code, int subCode) {
            this.code = code;
            this.subCode = subCode;
        }

        public int getSubCode() {
            return subCode;
        }

        public int getCode() {
            return code;
        }
    }


    /**
     * Handle for a separate location storing resource information.
     */
    public static final class ResourceGroup {

        private UpdateReqLocation handle;

        private List<ResourceInfo> infos = null;

        private ResourceGroup(UpdateReqLocation _handle ) {
            this.handle = _handle;
        }

        /**
         * Creates a set of wrappers around resource structures that are loaded from the respective
         * locations and for the specific versions that the group handle represents.
         */
        private void loadInfos( boolean update, ResourceInfoCallback callbacks ) {
            try {
                List<ResourceInfo> _resources = new LinkedList<>();

                // The requests are fetched for the handle's location id.
                List<SystemInfo> resources = MainLogic.getResourceUpdateRequests(update,getLocationId());

                for (SystemInfo resourceInfo : resources)
                    _resources.add(new ResourceInfo(this, resourceInfo));

                // This list of account infos is now ready
                infos = Collections.unmodifiableList(_resources);

                final ResultCode resultCode = new ResultCode(1);

                AppUtil.getMainHandler().post(() -> notifyLoaded(callbacks, resultCode));
            }

            catch (BleException bleException) {
                // Clearing the cache makes the next requestInfos reload instead of serving stale
                // infos. Other exceptions are not caught here.
                this.infos = null;
                // Failure code 2 with sub-code 0.
                final ResultCode resultCode = new ResultCode(2);

                AppUtil.getMainHandler().post(() -> notifyFailed(callbacks, resultCode));
            }
        }

        public void requestInfos( boolean update, ResourceInfoCallback callbacks) {

            // A forced update, or no cached infos after a failure or first use, reloads on the
            // background handler.
            if (update || infos == null)
                AppUtil.getHandler("RESOURCE_UPDATE_SERVICE").post(() -> loadInfos(update, callbacks));
            else
                AppUtil.getMainHandler().post(() -> notifyCached(callbacks));
        }

        private void notifyLoaded( ResourceInfoCallback callbacks, ResultCode resultCode) {
            callbacks.onResult(resultCode, infos);
        }

        private static void notifyFailed( ResourceInfoCallback callbacks, ResultCode resultCode) {
            callbacks.onResult(resultCode, null);
        }

        private void notifyCached( ResourceInfoCallback callbacks ) {
            callbacks.onResult(new ResultCode(1), infos);
        }

        public String getStreet() {
            return handle.getStreet();
        }

        public int getLocationId() {
            return handle.getLocationId();
        }

        public String getName() {
            return handle.getName();
        }

        public int getPendingUpdates() {
            return handle.getPendingUpdates();
        }
    }


    public static final class ResourceInfo {

        private ResourceGroup group;
        private SystemInfo resource;

        private ResourceInfo( ResourceGroup group, SystemInfo resource ) {
            this.group = group;
            this.resource = resource;
        }

        /**
         * A null entry list gives null, not an empty list.
         */
        private List<ResourceLink> toLinks(List<SystemInfo.ListEntry> enties) {

            List<ResourceLink> resourceLinks = new ArrayList<>();

            if ( enties == null)
                return null;

            for (SystemInfo.ListEntry entry : enties )
                resourceLinks.add(new ResourceLink(entry) );

            return resourceLinks;
        }

        /**
         * Builds a new list of wrappers on every call.
         */
        public List<ResourceLink> getLinks() {
            return toLinks(resource.getEntries());
        }

        public String getDoorId() {
            return resource.getDoorId();
        }

        public String getFirmwareInfo() {
            return resource.getFirmwareInfo();
        }

        public byte[] getResourceId() {
            return resource.getResourceId();
        }

        public String getMacAddress() {
            return resource.getMacAddress();
        }

        public String getManufacturer() {
            return resource.getManufacturer();
        }

        public String getModelInfo() {
            return resource.getModelInfo();
        }

        public String getDoorPositionDescription() {
            return resource.getDoorPositionDescription();
        }

        public String getSerialNumber() {
            return resource.getSerialNumber();
        }

        public String getStatus() {
            return resource.getStatus();
        }

        public long getTicketId() {
            return resource.getTicketId();
        }

        public String getMessage() {
            return resource.getMessage();
        }


        public static final class ResourceLink {

            SystemInfo.ListEntry link;

            private ResourceLink( SystemInfo.ListEntry link ) {
                this.link = link;
            }

            public String getFrom() {
                return link.getFrom();
            }

            public String getTo() {
                return link.getTo();
            }

            public String getType() {
                return link.getType();
            }
        }
    }
}
