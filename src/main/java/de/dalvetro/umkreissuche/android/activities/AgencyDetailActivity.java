/*
 * Shows one agency's details. onCreate reads the uid extra, disables the phone button and starts
 * FindDataTask, which looks the agency up through the app's agency loader off the UI thread.
 * onPostExecute fills the text views, stores the agency in result and attaches onClick to the map
 * and save-contact buttons, and to the phone button when the phone is non-empty. onClick then
 * dials, opens the map through the activity group with start and target coordinates, or saves a
 * contact.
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
import de.dalvetro.umkreissuche.android.model.Agency;
import de.dalvetro.umkreissuche.android.model.SelectedLocation;

public class AgencyDetailActivity extends DetailActivity implements View.OnClickListener
{
	public final static String	TAG							= "AgencyDetailActivity";
	public static final String	SELECTED_ID					= "selectedId";

	/**
	 * Assigned in onPostExecute in the same UI-thread step that attaches the click listeners, so
	 * onClick always finds it filled.
	 */
	private Agency				result;
	private ImageButton			phoneButton;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.agency_detail);

		phoneButton = (ImageButton) this.findViewById(R.id.detail_phone_button);
		// Remains disabled unless the loaded agency has a non-empty phone number.
		phoneButton.setEnabled(false);

		String uid = (String) this.getIntent().getSerializableExtra(SELECTED_ID);

		// Load data asynch
		new FindDataTask().execute(new String[] {uid});

		// Expects this activity to sit in an activity group whose parent is MainActivity, and
		// hides that activity's buttons while the detail is shown.
		MainActivity mainActivity = (MainActivity) getParent().getParent();
		mainActivity.setButtonVisibility(false);
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
		case R.id.detail_phone_button:
			Intent intent = new Intent(Intent.ACTION_CALL);
			// Every non-digit is stripped, including a leading plus. For example, "+49 (351)
			// 12-34" becomes "tel:493511234".
			intent.setData(Uri.parse("tel:" + result.getPhone().replaceAll("[^0-9]", "")));
			startActivity(intent);
			break;

		case R.id.detail_map_button:

			Intent mapActivity = new Intent(this, AgencyMapActivity.class);

			// The map's starting point is the location chosen for the agency search, and the
			// target is this agency.
			SelectedLocation location = ((App) getApplicationContext()).getSelectedAgencyLocation(this);

			mapActivity.putExtra(DetailMapActivity.CURRENT_LATITUDE, location.getLatitude());
			mapActivity.putExtra(DetailMapActivity.CURRENT_LONGTITUDE, location.getLongitude());

			mapActivity.putExtra(DetailMapActivity.TARGET_LATITUDE, result.getLatitude());
			mapActivity.putExtra(DetailMapActivity.TARGET_LONGTITUDE, result.getLongitude());
			mapActivity.putExtra(DetailMapActivity.TARGET_TITLE, result.getTitle());
			mapActivity.putExtra(DetailMapActivity.TARGET_ADDRESS, result.getStreet());

			// Started through the agency group so the map is pushed onto that group's view stack.
			AgencyActivityGroup.group.startView(mapActivity, AgencyMapActivity.TAG);

			break;

		case R.id.detail_save_contact_button:

			// The contact name is a fixed prefix followed by the agency's city.
			String saveContactName = "AOK PLUS Filiale " + result.getCity();
			this.addContact(saveContactName, result.getPhone(), result.getStreet(), result.getCity(), result.getZip());

			break;

		default:
			break;
		}
	}

	private class FindDataTask extends AsyncTask<String, Void, Agency>
	{
		/**
		 * Captures a failure from the background thread so onPostExecute, on the UI thread, can
		 * report it.
		 */
		private Exception	e		= null;

		@Override
		protected Agency doInBackground(String... params)
		{
			Agency result = null;

			try
			{
				// params[0] is the uid passed from onCreate.
				result = ((App) getApplicationContext()).getAgencyLoader().findAgenciesById(params[0]);
			}
			catch (Exception e)
			{
				this.e = e;
			}
			return result;
		}

		@Override
		protected void onPostExecute(Agency result)
		{
			// On failure only a toast appears, and no listeners are attached, so onClick is never
			// reached.
			if (e != null)
			{
				Toast.makeText(AgencyDetailActivity.this, "ERROR!", Toast.LENGTH_LONG).show();
			}
			else
			{
				// enable phone
				if (!result.getPhone().isEmpty())
				{
					phoneButton.setOnClickListener(AgencyDetailActivity.this);
					phoneButton.setEnabled(true);
				}

				// enable map
				ImageButton mapButton = (ImageButton) findViewById(R.id.detail_map_button);
				mapButton.setOnClickListener(AgencyDetailActivity.this);

				// enable save contact
				ImageButton saveContactButton = (ImageButton) findViewById(R.id.detail_save_contact_button);
				saveContactButton.setOnClickListener(AgencyDetailActivity.this);

				AgencyDetailActivity.this.result = result;

				// set title
				MainActivity mainActivity = (MainActivity) getParent().getParent();
				mainActivity.setTitleBarText(R.string.detailTitle);

				TextView titleBox = (TextView) AgencyDetailActivity.this.findViewById(R.id.detailTitle);
				titleBox.setText(result.getTitle());

				TextView streetBox = (TextView) AgencyDetailActivity.this.findViewById(R.id.street);
				streetBox.setText(result.getStreet());

				TextView townBox = (TextView) AgencyDetailActivity.this.findViewById(R.id.town);
				townBox.setText(result.getZip() + " " + result.getCity());

				TextView phoneBox = (TextView) AgencyDetailActivity.this.findViewById(R.id.phone);
				// The phone and fax lines are each built as a label, a space, the value and a
				// trailing asterisk.
				phoneBox.setText(AgencyDetailActivity.this.getResources().getString(R.string.cardPartnerDetailPhoneLabel) + " "
						 + result.getPhone() + "*");

				TextView faxBox = (TextView) AgencyDetailActivity.this.findViewById(R.id.fax);
				faxBox.setText(AgencyDetailActivity.this.getResources().getString(R.string.agencyDetailFaxLabel) + " " + result.getFax()
						+ "*");

				TextView openingBox = (TextView) AgencyDetailActivity.this.findViewById(R.id.openings);
				openingBox.setText(result.getOpening());
			}
		}
	}
}
