/*
 * Retrofit interface declaring one GET call to the getinfo endpoint, returning a Pinpojo.
 */
package app.openconnect.Services;

import app.openconnect.Pojos.Pinpojo;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

public interface IWebmethods {

    /**
     * The pinrequest argument is sent as the vacations query parameter.
     */
    @GET("getinfo")
    Call<Pinpojo> getinfo(@Query("vacations") String pinrequest);

}
