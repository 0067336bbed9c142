/*
 * Start screen with three buttons. The policy button opens PolictyActivity on top of this screen.
 * The play and reward buttons each start their own screen and finish this one, so pressing back
 * there does not return here.
 */
package pay.messenger.view;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;

import com.fungame.play2048.R;

import pay.messenger.messengerpay.OfferActivity;

public class MainPlayActivity extends AppCompatActivity {
	private Button btnPlay;
	private Button btnOffer;


	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main_play);
		btnPlay = findViewById(R.id.play);
		btnOffer = findViewById(R.id.reward);
		// The policy view is looked up only to attach this listener, and this screen stays open
		// beneath the policy page.
		findViewById(R.id.policy).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(MainPlayActivity.this, PolictyActivity.class));
			}
		});

		btnPlay.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				//Intent start game
				Intent intent = new Intent(MainPlayActivity.this, GamePlayActivity.class);
				startActivity(intent);
				finish();

			}
		});

		btnOffer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Like the play button, this finishes the start screen after launching the offer
				// screen.
				Intent intent = new Intent(MainPlayActivity.this, OfferActivity.class);
				startActivity(intent);
				finish();
			}
		});
	}
}
