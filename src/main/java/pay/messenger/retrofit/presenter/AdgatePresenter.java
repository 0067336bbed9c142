package pay.messenger.retrofit.presenter;

import android.util.Log;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import pay.messenger.model.entity.AdgateEntity;
import pay.messenger.retrofit.adgate.AdgateClient;

/**
 * Owns one client for its lifetime and delivers results to the callback on the main thread.
 */
public class AdgatePresenter {

    private response response;
    private CompositeDisposable compositeDisposable;
    private AdgateClient adgateClient;

    public AdgatePresenter(response response) {
        this.response = response;
        compositeDisposable = new CompositeDisposable();
        this.adgateClient = new AdgateClient();
    }

    /**
     * The request runs on the io scheduler, and the entity arrives on the main thread; a failure is
     * logged. The subscription is kept in the composite until clear().
     */
    public void getData(String aff, String apiKey, String countries, String categories) {
        Disposable disposable =  adgateClient.getData(aff, apiKey, countries, categories).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe((data) -> {
                    response.adgateResponse(data);
                }, (error) -> Log.e("AdgatePresenter", "Offer request failed", error));
        compositeDisposable.add(disposable);
    }

    /**
     * Disposes the running requests, so none reaches the callback after its screen is gone.
     */
    public void clear() {
        compositeDisposable.clear();
    }

    /**
     * Callback that receives the parsed offer response.
     */
    public interface response {
        public void adgateResponse(AdgateEntity entity);
    }
}
