/*
 * Retrofit interface for one call: a JSON POST of a KnxItemDataInfo body to api/controls/info,
 * with the given token sent as the Authorization header.
 */
package com.pelvotec.easyknx.network;

import com.pelvotec.easyknx.models.KnxItemDataInfo;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Header;
import retrofit2.http.Headers;
import retrofit2.http.POST;

public interface APIService {
    @Headers("Content-type: application/json")
    @POST("api/controls/info")
    Call<ResponseBody> postKnxItemDataInfo(@Header("Authorization") String accessToken, @Body KnxItemDataInfo knxItemDataInfo);
}
