/*
 * Base for presenters. It keeps the view, a new AdgateClient, and a CompositeDisposable that
 * subclasses fill through addDisposableObserver.
 */
package pay.messenger.retrofit.presenter;

import android.content.Context;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

import pay.messenger.retrofit.adgate.AdgateClient;

/**
 * The context passed in is the view itself (an Activity implementing V); subscriptions are kept
 * in one composite.
 */
public class BasePresenter<V extends BasePresenter.View> {

    protected AdgateClient dataClient;
    private V view;
    private CompositeDisposable compositeDisposable = new CompositeDisposable();

    @SuppressWarnings("unchecked")
    public BasePresenter(Context context) {
        // After erasure this cast targets View, so a context that does not implement View fails
        // here. A mismatch with the concrete V surfaces only when the view is used.
        this.view = (V) context;
        this.dataClient = new AdgateClient();
    }

    public V getView() {
        return view;
    }

    protected void addDisposableObserver(Disposable disposable) {
        compositeDisposable.add(disposable);
    }

    public interface View {
    }
}
