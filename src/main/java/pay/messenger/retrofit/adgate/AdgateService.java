/*
 * Declares two GET endpoints relative to the client's base URL. Retrofit maps each parameter to
 * the named query parameter, and the RxJava2 adapter returns the result as an Observable.
 */
package pay.messenger.retrofit.adgate;

import io.reactivex.Observable;

import pay.messenger.model.DataResponse;
import pay.messenger.model.entity.AdgateEntity;

import retrofit2.http.GET;
import retrofit2.http.Query;

public interface AdgateService {
	@GET("offers")
	Observable<AdgateEntity> getOffer(@Query("aff") String aff,
									  @Query("api_key") String apiKey,
									  @Query("countries") String countries,
									  @Query("categories") String categories);

	@GET("data")
	Observable<DataResponse> getData(@Query("data") String data);
}
