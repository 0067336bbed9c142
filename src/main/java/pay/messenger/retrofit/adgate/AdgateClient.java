/*
 * Forwards each call unchanged to the Retrofit service that the base constructor builds, and
 * returns that service's Observable.
 */
package pay.messenger.retrofit.adgate;

import io.reactivex.Observable;

import pay.messenger.model.DataResponse;
import pay.messenger.model.entity.AdgateEntity;

public class AdgateClient extends RetrofitAdgateClient implements DataResService {

    public AdgateClient() {
        super();
    }

    @Override
    public Observable<AdgateEntity> getData(String aff, String apiKey, String countries, String categories) {
        return getService().getOffer(aff, apiKey, countries, categories);
    }

    /**
     * Not declared by DataResService, so callers can reach it only through the concrete type.
     */
    public Observable<DataResponse> getData(String data) {
        return getService().getData(data);
    }
}
