/*
 * Declares a Retrofit GET to the extra-fields endpoint whose query string comes entirely from the
 * caller's map.
 */
package app.network.api;

import com.melrodex.network.retrofit.extrafieldmodel.ExtraFieldRetrofitResponse;

import java.util.Map;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.QueryMap;

public interface ExtraFieldApi {

    @GET("extrafields/v1/extrafields")
    Call<ExtraFieldRetrofitResponse> getExtraFields(
            @QueryMap Map<String, String> options);

}
