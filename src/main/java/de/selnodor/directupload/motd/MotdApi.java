/*
 * Declares the Retrofit endpoint that fetches a package's message of the day as JSON.
 */
package de.selnodor.directupload.motd;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;

public interface MotdApi {

    @GET("/android/{packageName}/motd.json")
    Call<MotdMessage> loadMotd(@Path("packageName") String packageName);
}
