/*
 * Builds the Retrofit client and declares the HTTP endpoints it serves, each a GET whose answer
 * Gson parses into a raw JsonObject. The base URL is read from SlideshowPrefs when the client is
 * built, so calls made after a preference change go to the new host only if createRetrofit runs
 * again.
 */
package com.example.games.retrofit;

import android.os.Handler;
import android.os.Looper;

import com.example.coman.MyApplication;
import com.example.ringtone.storage.SlideshowPrefs;
import com.google.gson.JsonObject;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.GET;
import retrofit2.http.Query;

public class APIClient {
    /**
     * Holds the most recently built client, and each createRetrofit call replaces it.
     */
    private static  Retrofit retrofit = null;

    /**
     * The setting (in SlideshowPrefs) that holds the API base URL. Unset, the app uses the built-in
     * host; a run against another server, such as the stand-in in stubs/, sets it.
     */
    public static final String PREF_BASE_URL = "pref_api_base_url";

    /**
     * Each call builds a fresh client rather than reusing the field. Retrofit rejects a base URL
     * that does not end in "/", so the stored preference must keep that slash.
     * Retrofit.create(ApiInterface.class) on the result gives callers the endpoint methods.
     */
    public static Retrofit createRetrofit(){
        retrofit = new Retrofit.Builder()
                .baseUrl(SlideshowPrefs.getInstance(MyApplication.getInstance()).getString(PREF_BASE_URL, "https://api.themes.example/master/api/v4/"))
                .addConverterFactory(GsonConverterFactory.create())
                // Replies come on the main thread, where the callers update their views (Retrofit
                // picks it by itself only when it sees a device).
                .callbackExecutor(new Handler(Looper.getMainLooper())::post)
                .build();
        return retrofit;
    }

    /**
     * Paths are relative to the base URL, so "getallthemes" under the default host becomes
     * ".../api/v4/getallthemes?Application_Id=...&page=...". No request is sent until the returned
     * Call is executed or enqueued.
     */
    public interface ApiInterface {
        @GET("getallthemes")
        Call<JsonObject> doGetUserList(@Query("Application_Id") String Application_Id, @Query("page") String page, @Query("languages") String languages, @Query("timestamps") String timestamps);

        /*Wallpaper*/
        @GET("getallwallpapers")
        Call<JsonObject> getWallPaper(@Query("Application_Id") String Application_Id, @Query("page") String page);

        /**
         * Same path as getWallPaper, with category_id added as a filter.
         */
        @GET("getallwallpapers")
        Call<JsonObject> loadMoreWallPaper(@Query("Application_Id") String Application_Id, @Query("page") String page, @Query("category_id") String category_id);

        @GET("getallsounds")
        Call<JsonObject> getSounds(@Query("Application_Id") String Application_Id);

        @GET("getallthemes")
        Call<JsonObject> getSliderData(@Query("Application_Id") String Application_Id, @Query("page") String page, @Query("languages") String languages);

        @GET("getallthemes")
        Call<JsonObject> loadStickers(@Query("Application_Id") String Application_Id, @Query("page") String page, @Query("languages") String languages);

        @GET("getcategorysounds")
        Call<JsonObject> loadMoreSounds(@Query("Application_Id") String Application_Id, @Query("Sound_Category_Id") String Category_Id);

        @GET("getallthemes")
        Call<JsonObject> loadFrame(@Query("Application_Id") String Application_Id, @Query("page") String page, @Query("languages") String languages, @Query("category_id") String category_id);

        /**
         * Same path and query parameters as loadFrame.
         */
        @GET("getallthemes")
        Call<JsonObject> loadMoreList(@Query("Application_Id") String Application_Id, @Query("page") String page, @Query("languages") String languages, @Query("category_id") String category_id);
    }

}
