package de.dalvetro.umkreissuche.android.activities;

import android.app.Activity;
import android.content.Intent;
import android.provider.ContactsContract;

/**
 * Base of the detail screens.
 */
public class DetailActivity extends Activity {

	/**
	 * Opens the contacts app's insert screen, filled with the given name, phone and address.
	 */
	protected void addContact(String name, String phone, String street, String city, String zip) {
		Intent intent = new Intent(ContactsContract.Intents.Insert.ACTION);
		intent.setType(ContactsContract.RawContacts.CONTENT_TYPE);
		intent.putExtra(ContactsContract.Intents.Insert.NAME, name);
		intent.putExtra(ContactsContract.Intents.Insert.PHONE, phone);
		intent.putExtra(ContactsContract.Intents.Insert.POSTAL, street + "\n" + zip + " " + city); //$NON-NLS-1$ //$NON-NLS-2$
		startActivity(intent);
	}
}
