package pay.messenger.retrofit.presenter;

import android.content.Context;
import android.util.Log;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import pay.messenger.model.DataResponse;

/**
 * dataClient, getView() and addDisposableObserver are inherited from BasePresenter, typed to this
 * View.
 */
public class DataPresenter extends BasePresenter<DataPresenter.View> {

    public DataPresenter(Context context) {
        super(context);

    }

    /**
     * Fetches on the io scheduler, then hands the response to the view on the main thread, or logs
     * the failure; the base class holds the subscription.
     */
    public void getData(String data) {
        addDisposableObserver(dataClient.getData(data).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe((response) -> {
                    getView().dataResponse(response);
                }, (error) -> Log.e("DataPresenter", "Data request failed", error)));
    }

    public interface View extends BasePresenter.View {
        void dataResponse(DataResponse response);
    }


}
