/*
 * Shows the details of one event. onCreate disables the web and phone buttons, reads the uid from
 * the intent and starts FindDataTask, which loads the event off the main thread through the app's
 * event loader. onPostExecute then stores the event in result, fills the text views and enables a
 * button only when the event has a link or a phone number, so onClick reads result only after a
 * load has succeeded. A failed load shows an error toast and leaves both buttons disabled.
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
import de.dalvetro.umkreissuche.android.model.Event;

/**
 * Shows one event, looked up by the uid passed in SELECTED_ID; call and web are enabled only when
 * the loaded event has a phone number or a link.
 */
public class EventDetailActivity extends DetailActivity implements View.OnClickListener {

	/**
	 * Intent extra key under which the caller, such as the event result list, passes the event's
	 * uid.
	 */
	public final static String SELECTED_ID = "selectedId";
	public static final String TAG = "EventDetailActivity";

	private ImageButton webButton;
	private ImageButton phoneButton;
	private Event result;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.event_detail);

		webButton = (ImageButton) findViewById(R.id.detail_web_button);
		// Both buttons stay disabled until the event has loaded, because onClick reads result.
		webButton.setEnabled(false);
		phoneButton = (ImageButton) findViewById(R.id.detail_phone_button);
		phoneButton.setEnabled(false);

		String uid = (String) getIntent().getSerializableExtra(SELECTED_ID);
		new FindDataTask().execute(uid);

		((MainActivity) getParent().getParent()).setButtonVisibility(false);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.detail_web_button:
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(result.getLink())));
			break;
		case R.id.detail_phone_button:
			Intent phoneintent = new Intent(Intent.ACTION_CALL);
			// Everything but digits is stripped before dialling, e.g. "0351 4" becomes
			// "tel:03514".
			phoneintent.setData(Uri.parse("tel:" + result.getPhone().replaceAll("[^0-9]", "")));
			startActivity(phoneintent);
			break;
		}
	}

	private class FindDataTask extends AsyncTask<String, Void, Event> {

		/**
		 * Written in doInBackground and read in onPostExecute, which AsyncTask runs afterwards on
		 * the main thread; this hands the background failure over to the main thread.
		 */
		private Exception e = null;

		@Override
		protected Event doInBackground(String... params) {
			Event event = null;
			try {
				event = ((App) getApplicationContext()).getEventLoader().findEventsById(params[0]);
			} catch (Exception e) {
				this.e = e;
			}
			return event;
		}

		@Override
		protected void onPostExecute(Event result) {
			if (e != null) {
				Toast.makeText(EventDetailActivity.this, "ERROR!", Toast.LENGTH_LONG).show();
			} else {
				// An empty link or phone keeps that button disabled and without a listener.
				if (!result.getLink().isEmpty()) {
					webButton.setEnabled(true);
					webButton.setOnClickListener(EventDetailActivity.this);
				}
				if (!result.getPhone().isEmpty()) {
					phoneButton.setEnabled(true);
					phoneButton.setOnClickListener(EventDetailActivity.this);
				}

				EventDetailActivity.this.result = result;
				((MainActivity) getParent().getParent()).setTitleBarText(R.string.detailTitle);

				setText(R.id.detailTitle, result.getTitle());
				setText(R.id.timeSpan, result.getTimeSpan());
				setText(R.id.description, result.getDescription());
				setText(R.id.organizer, result.getOrganizer());
				setText(R.id.contactPerson, result.getContactPerson());
				setText(R.id.town, result.getZip() + " " + result.getCity());
				setText(R.id.phone, getResources().getString(R.string.cardPartnerDetailPhoneLabel) + " " + result.getPhone());
				setText(R.id.email, result.getEmail());
				setText(R.id.link, result.getLink());
			}
		}
	}

	private void setText(int id, String text) {
		((TextView) findViewById(id)).setText(text);
	}
}
