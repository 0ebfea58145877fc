package api;

import java.util.List;

import login.LoginDetails;
import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;

/**
 * Backend calls made before login: the corporate (OAuth2) login options of an app variant.
 */
public interface LoginService {

    @GET("loginDetails/{appVariant}")
    Call<List<LoginDetails>> getLoginDetails(@Path("appVariant") String appVariant);
}
