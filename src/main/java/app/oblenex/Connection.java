package app.oblenex;

/**
 * One resource installation task run by OblenexApi: the installation request, the resource (set
 * when installing over BLE, found by the listener over NFC) and the app's listeners. state starts
 * at 1 and is changed by the service through setState.
 */
public class Connection {

    private final OblenexApi service;
    private final InstallationRequest installationInfo;
    private ScanResult2 resource;
    private int state = 1;
    private final RangeListener progressListener;
    private final CompletionListener successListener;
    private final ChangeListener errorListener;

    private Connection(OblenexApi service, Builder builder) {
        this.service = service;
        this.installationInfo = builder.installationInfo;
        this.resource = builder.resource;
        this.progressListener = builder.progressListener;
        this.successListener = builder.successListener;
        this.errorListener = builder.errorListener;
    }

    /** The task the service holds now, or null. */
    public static Connection getCurrent() {
        OblenexApi api = OblenexApi.getInstance();
        return api == null ? null : api.getInstallTask();
    }

    public void start() throws CodedException {
        service.processResourceInstallTask(this);
    }

    public void cancel() throws CodedException {
        service.cancelOblenexInstallTask(this);
    }

    /** Ends the installation: the service finalizes it, then calls the callback. */
    public void finish(FinalizeCallback callback) {
        service.finalizeOblenexInstallTask(this, callback);
    }

    public InstallationRequest getInstallationInfo() {
        return installationInfo;
    }

    public ScanResult2 getResource() {
        return resource;
    }

    protected void setResource(ScanResult2 resource) {
        this.resource = resource;
    }

    public int getState() {
        return state;
    }

    protected void setState(int state) {
        this.state = state;
    }

    protected RangeListener getProgressListener() {
        return progressListener;
    }

    protected CompletionListener getSuccessListener() {
        return successListener;
    }

    protected ChangeListener getErrorListener() {
        return errorListener;
    }

    public interface RangeListener {
        void onProgress(Connection connection, int step, int status);
    }

    public interface CompletionListener {
        void onComplete(Connection connection);
    }

    /** Told the error code when the installation fails. */
    public interface ChangeListener {
        void onError(Connection connection, int errorCode);
    }

    public interface FinalizeCallback {
        void onFinalized(Connection connection);
    }

    public static class Builder {
        private final InstallationRequest installationInfo;
        private ScanResult2 resource;
        private RangeListener progressListener = (connection, step, status) -> {
        };
        private CompletionListener successListener = connection -> {
        };
        private ChangeListener errorListener = (connection, errorCode) -> {
        };

        public Builder(InstallationRequest installationInfo) {
            this.installationInfo = installationInfo;
        }

        public Builder setResource(ScanResult2 resource) {
            this.resource = resource;
            return this;
        }

        public Builder setProgressListener(RangeListener listener) {
            this.progressListener = listener;
            return this;
        }

        public Builder setSuccessListener(CompletionListener listener) {
            this.successListener = listener;
            return this;
        }

        public Builder setErrorListener(ChangeListener listener) {
            this.errorListener = listener;
            return this;
        }

        public Connection build(OblenexApi service) {
            return new Connection(service, this);
        }
    }
}
