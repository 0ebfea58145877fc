/*
 * Describes one resource update task that OblenexApi runs. A builder collects the owner, an
 * optional resource and three listeners, and build binds them to a service. start, cancel and
 * finish each pass the task itself back to that service. The service reads the listeners through
 * the protected getters and changes the state and resource through the protected setters. Any
 * listener left unset on the builder falls back to a shared do-nothing lambda.
 */
package app.oblenex;

/**
 * Holds the resource, owner and listeners of one update task run by OblenexApi. state starts at 1
 * and is changed by the service through setState.
 */
public class ReservationRequest {

    private ScanResult2 resource;
    private ResourceUpdateManager.ResourceInfo owner;
    private int state = 1;

    private OnErrorCallback errorListener;
    private OnStartedCallback successListener;
    private OnProgressCallback progressListener;

    private OblenexApi service;

    private ReservationRequest(OblenexApi service, ScanResult2 resource, ResourceUpdateManager.ResourceInfo owner, OnProgressCallback progressListener, OnStartedCallback successListener, OnErrorCallback errorListener) {
        this.service = service;
        this.resource = resource;
        this.owner = owner;
        this.progressListener = progressListener;
        this.successListener = successListener;
        this.errorListener = errorListener;
    }


    /**
     * Returns null when no OblenexApi instance exists. Otherwise it returns the task the service
     * currently holds.
     */
    public static ReservationRequest getCurrent() {
        OblenexApi api = OblenexApi.getInstance();
        if (api == null) {
            return null;
        } else {
            return api.getResourceUpdateTask();
        }
    }

    /**
     * Each callback type has one shared do-nothing instance. They hold no state, so every builder
     * can reuse the same objects.
     */
    private static OnErrorCallback noOpError = (ReservationRequest request, int code) -> {
    };
    private static OnFinishedCallback noOpFinish = (ReservationRequest request) -> {
    };
    private static OnStartedCallback noOpSuccess = (ReservationRequest request) -> {
    };
    private static OnProgressCallback noOpProgress = (ReservationRequest request, int progress, int total) -> {
    };
    static OnErrorCallback noOpErrorListener() {
        return ReservationRequest.noOpError;
    }

    static OnStartedCallback noOpSuccessListener() {
        return ReservationRequest.noOpSuccess;
    }

    static OnProgressCallback noOpProgressListener() {
        return ReservationRequest.noOpProgress;
    }


    /**
     * Hands this task to the service's cancel path; a CodedException raised there passes straight
     * to the caller.
     */
    public void cancel() throws CodedException {
        this.service.cancelOblenexResourceUpdateTask(this);
    }


    /**
     * Unlike cancel and start, this declares no checked exception; the callback goes to the
     * service, which decides when to invoke it.
     */
    public void finish(OnFinishedCallback callback) {
        this.service.finalizeOblenexResourceUpdateTask(this, callback);
    }


    public ScanResult2 getResource() {
        return resource;
    }

    protected OnErrorCallback getErrorListener() {
        return errorListener;
    }

    protected OnStartedCallback getSuccessListener() {
        return successListener;
    }

    protected OnProgressCallback getProgressListener() {
        return progressListener;
    }

    public ResourceUpdateManager.ResourceInfo getOwner() {
        return owner;
    }

    public int getState() {
        return state;
    }

    /**
     * Protected, so only code in this package or a subclass can replace the resource or change the
     * state after build.
     */
    protected void setResource(ScanResult2 resource) {
        this.resource = resource;
    }

    protected void setState(int state) {
        this.state = state;
    }

    /**
     * The state is not touched here, so any change to it comes from the service's processing of
     * this task.
     */
    public void start() throws CodedException {
        this.service.processResourceUpdateTask(this);
    }

    public interface OnErrorCallback {
        void onError(ReservationRequest request, int errorCode);
    }

    public interface OnFinishedCallback {
        void onFinished(ReservationRequest request);
    }

    public interface OnProgressCallback {
        void onProgress(ReservationRequest request, int progress, int total);
    }

    public interface OnStartedCallback {
        void onSucceeded(ReservationRequest request);
    }

    /**
     * The constructor requires only the owner. The resource stays null unless setResource is
     * called, and each listener is the shared no-op until it is replaced.
     */
    public static class ReservationRequestBuilder {
        private ScanResult2 resource = null;
        private ResourceUpdateManager.ResourceInfo owner = null;
        private OnProgressCallback progressListener = ReservationRequest.noOpProgressListener();
        private OnStartedCallback successListener = ReservationRequest.noOpSuccessListener();
        private OnErrorCallback errorListener = ReservationRequest.noOpErrorListener();

        public ReservationRequestBuilder(ResourceUpdateManager.ResourceInfo owner) {
            this.owner = owner;
        }

        /**
         * Each call makes a new task from the builder's current values, so one builder can produce
         * several tasks; later setter calls do not reach tasks already built.
         */
        public ReservationRequest build(OblenexApi service) {
            return new ReservationRequest(service, this.resource, this.owner, this.progressListener, this.successListener, this.errorListener);
        }


        /**
         * Setters return the builder so calls can be chained; passing null for a listener replaces
         * the no-op default with null.
         */
        public ReservationRequestBuilder setResource(ScanResult2 resource) {
            this.resource = resource;
            return this;
        }

        public ReservationRequestBuilder setErrorListener(OnErrorCallback errorListener) {
            this.errorListener = errorListener;
            return this;
        }

        public ReservationRequestBuilder setSuccessListener(OnStartedCallback successListener) {
            this.successListener = successListener;
            return this;
        }

        public ReservationRequestBuilder setProgressListener(OnProgressCallback progressListener) {
            this.progressListener = progressListener;
            return this;
        }
    }
}
