/*
 * Shows one card partner's details. onCreate reads the partner id from the intent and starts
 * FindDataTask, which loads the partner off the UI thread, then fills the text views and wires up
 * the buttons. onClick works on the loaded partner held in result: it opens the homepage, dials,
 * opens the map screen or saves a contact. Listeners are attached only after a successful load, so
 * no click can reach onClick while result is still null.
 */
package de.dalvetro.umkreissuche.android.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import de.dalvetro.umkreissuche.android.R;
import de.dalvetro.umkreissuche.android.model.CardPartner;
import de.dalvetro.umkreissuche.android.model.SelectedLocation;

public class CardPartnerDetailActivity extends DetailActivity implements View.OnClickListener {

	public final static String SELECTED_ID = "selectedId";
	public static final String TAG = "CardPartnerDetailActivity";
	
	private ImageButton webButton;
	private ImageButton phoneButton;
	/**
	 * Partner loaded by FindDataTask; stays null until a load succeeds.
	 */
	private CardPartner result;
	   
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.card_partner_detail);
		
		webButton = (ImageButton) findViewById(R.id.detail_web_button);
	    // The web and phone buttons start disabled and are enabled only when the loaded partner
	    // has a non-empty homepage or phone number.
	    webButton.setEnabled(false);
	    phoneButton = (ImageButton) findViewById(R.id.detail_phone_button);
	    phoneButton.setEnabled(false);

	    // The id reaches the background task as params[0].
	    String uid = (String) getIntent().getSerializableExtra(SELECTED_ID);
	    new FindDataTask().execute(uid);
	   	
	    ((MainActivity) getParent().getParent()).setButtonVisibility(false);
	}


	@Override
	public void onClick(View view) {
		
		switch (view.getId()) {
		case R.id.detail_web_button:
			Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(result.getHomepage()));
            startActivity(i);
            break;
		case R.id.detail_phone_button:
			Intent phoneintent = new Intent(Intent.ACTION_CALL);
			// Every non-digit is dropped before the tel URI is built, so "030 / 123-45" becomes
			// "tel:03012345".
			phoneintent.setData(Uri.parse("tel:" + result.getPhone().replaceAll("[^0-9]","")));    
	        startActivity(phoneintent);
	        break;
		case R.id.detail_map_button:
			Intent mapintent = new Intent(this, CardPartnerMapActivity.class);
			// The current position comes from the app's selected card-partner location and the
			// target from the loaded partner.
			SelectedLocation location = ((App) getApplicationContext()).getSelectedCardPartnerLocation(this);
			mapintent.putExtra(DetailMapActivity.CURRENT_LATITUDE, location.getLatitude());
			mapintent.putExtra(DetailMapActivity.CURRENT_LONGTITUDE, location.getLongitude());
			mapintent.putExtra(DetailMapActivity.TARGET_LATITUDE, result.getLatitude());
			mapintent.putExtra(DetailMapActivity.TARGET_LONGTITUDE, result.getLongitude());
			mapintent.putExtra(DetailMapActivity.TARGET_TITLE, result.getLabel());
			mapintent.putExtra(DetailMapActivity.TARGET_ADDRESS, result.getStreet() + ", " + result.getCity());
			// Started through the activity group under the map screen's TAG rather than with
			// startActivity.
			CardPartnerActivityGroup.group.startView(mapintent, CardPartnerMapActivity.TAG);
			break;
		case R.id.detail_save_contact_button:
			addContact(result.getTitle(), result.getPhone(), result.getStreet(),
					 result.getCity(), result.getZip());
			break;
		}
	}

	
	private class FindDataTask extends AsyncTask<String, Void, CardPartner> {

		/**
		 * Holds any exception from doInBackground so that onPostExecute, which runs on the UI
		 * thread, can report it.
		 */
		private Exception e = null;
		
		@Override
		protected CardPartner doInBackground(String... params) {
			CardPartner partner = null;
			try {
				partner = ((App) getApplicationContext()).getCardPartnerLoader().findCardPartnersById(params[0]);
			} catch (Exception e) {
				this.e = e;
			}
			return partner;
		}
		
		
		@Override
		protected void onPostExecute(CardPartner result) {
			// On failure only a toast appears; the buttons stay disabled and result stays null.
			if (e != null) {
				Toast.makeText(CardPartnerDetailActivity.this, "ERROR!", Toast.LENGTH_LONG).show();
			} else {
				if (!result.getHomepage().isEmpty()) {
					webButton.setEnabled(true);
					webButton.setOnClickListener(CardPartnerDetailActivity.this);
				}
				
				if (!result.getPhone().isEmpty()) {
					phoneButton.setOnClickListener(CardPartnerDetailActivity.this);
					phoneButton.setEnabled(true);
				}
				
				((ImageButton) findViewById(R.id.detail_map_button)).setOnClickListener(CardPartnerDetailActivity.this);
				((ImageButton) findViewById(R.id.detail_save_contact_button)).setOnClickListener(CardPartnerDetailActivity.this);
				
				// Stored here; the listeners attached above read it only on a later click.
				CardPartnerDetailActivity.this.result = result;
			    ((MainActivity) getParent().getParent()).setTitleBarText(R.string.detailTitle);
				TextView titleBox = (TextView) findViewById(R.id.detailTitle);
				titleBox.setText(result.getLabel());
				
				TextView streetBox = (TextView) findViewById(R.id.street);
				streetBox.setText(result.getStreet());
				
				TextView townBox = (TextView) findViewById(R.id.town);
				townBox.setText(result.getZip() + " " + result.getCity());
				
				TextView phoneBox = (TextView) findViewById(R.id.phone);
				// The phone line is prefixed with a label from the string resources.
				phoneBox.setText(getResources().getString(R.string.cardPartnerDetailPhoneLabel) + " " + result.getPhone());
				
				TextView benefitBox = (TextView) findViewById(R.id.benefit);
				benefitBox.setText(result.getBenefit());
				
			}
		}
	
	}
	
}
