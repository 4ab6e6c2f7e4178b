/*
 * Detail map for a card partner, refilled on each resume using the card-partner location setting.
 */
package de.dalvetro.umkreissuche.android.activities;

public class CardPartnerMapActivity extends DetailMapActivity {
	
	public static final String TAG = "CardPartnerMapActivity";
	
	@Override
	protected void onResume() {
		super.onResume();
		fillMapWithData("useCurrentLocationForCardPartner");
	}

}
