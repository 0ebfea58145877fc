package api;

import java.util.List;

import login.LoginDetails;
import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;

/**
 * The backend's login-options call: the corporate login details published for an app variant.
 */
public interface LoginService {
    @GET("loginDetails/{appVariant}")
    Call<List<LoginDetails>> getLoginDetails(@Path("appVariant") String appVariant);
}
