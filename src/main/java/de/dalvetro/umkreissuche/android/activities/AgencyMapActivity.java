package de.dalvetro.umkreissuche.android.activities;

/**
 * This class represents the map view for agency entries.
 */
public class AgencyMapActivity extends DetailMapActivity
{
	public final static String	TAG			= "AgencyMapActivity";

	@Override
	protected void onResume()
	{
		super.onResume();

		// Same property name as AgencyResultActivity's currentPositionPropertyName.
		this.fillMapWithData("useCurrentLocationForAgency");
	}
}
