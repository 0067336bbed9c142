/*
 * Declares only the offer request; the data request exists on AdgateClient alone.
 */
package pay.messenger.retrofit.adgate;

import io.reactivex.Observable;

import pay.messenger.model.entity.AdgateEntity;

public interface DataResService {
    Observable<AdgateEntity> getData(String aff, String apiKey, String countries, String categories);
}
