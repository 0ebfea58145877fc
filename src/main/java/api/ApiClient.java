package api;

import app.ble.util.AppUtil;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Retrofit client for the calls made outside the app's server layer, on the backend that the
 * manifest meta-data oblenex.environment.url names.
 */
public class ApiClient {
    private static ApiClient instance;
    private final LoginService loginService;

    private ApiClient(String baseUrl) {
        Retrofit retrofit = new Retrofit.Builder().baseUrl(baseUrl.endsWith("/") ? baseUrl : baseUrl + "/")
                .addConverterFactory(GsonConverterFactory.create()).build();
        loginService = retrofit.create(LoginService.class);
    }

    public static synchronized ApiClient getInstance() {
        if (instance == null) {
            instance = new ApiClient(AppUtil.getMetaDataString("oblenex.environment.url"));
        }
        return instance;
    }

    public LoginService getLoginService() {
        return loginService;
    }
}
