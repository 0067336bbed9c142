/*
 * Shows a list of offers fetched through AdgatePresenter, building the RecyclerView in code
 * instead of from a layout. onCreate starts the request with the adgate_aff, adgate_api_key,
 * adgate_countries and adgate_categories strings. adgateResponse then installs a ListPageAdapter,
 * and onDestroy clears the presenter.
 */
package pay.messenger.messengerpay;

import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.fungame.play2048.R;

import pay.messenger.model.entity.AdgateEntity;
import pay.messenger.retrofit.presenter.AdgatePresenter;
import pay.messenger.view.ListPageAdapter;

/**
 * Lists the offers; each click URL gets the device's Android ID appended by the adapter.
 */
public class OfferActivity extends AppCompatActivity implements AdgatePresenter.response {

    RecyclerView recyclerView;
    private AdgatePresenter presenter;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        recyclerView = new RecyclerView(this);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        setContentView(recyclerView);
        // The presenter receives this activity, which implements AdgatePresenter.response to get
        // the answer back.
        presenter = new AdgatePresenter(this);
        presenter.getData(getString(R.string.adgate_aff), getString(R.string.adgate_api_key),
                getString(R.string.adgate_countries), getString(R.string.adgate_categories));
    }

    @Override
    public void adgateResponse(AdgateEntity entity) {
        // ANDROID_ID is read only when the answer arrives and is passed to the adapter as the user
        // id.
        String userId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        // A new adapter replaces any earlier one, so each answer redraws the whole list.
        recyclerView.setAdapter(new ListPageAdapter(entity.getData(), this, userId));
    }

    @Override
    protected void onDestroy() {
        presenter.clear();
        super.onDestroy();
    }
}
