package de.dalvetro.umkreissuche.android.model;

import com.foound.widget.AmazingListEntry;

import de.dalvetro.umkreissuche.android.utils.FormatterUtil;

public class DistanceAmazingListEntry extends AmazingListEntry implements
		Comparable<DistanceAmazingListEntry> {

	private static final long serialVersionUID = 5321327313324901241L;
	
	public static final float INVALID_LOCATION = -1;
	
	public static final String LATIITUDE = "latitude"; //$NON-NLS-1$
	public static final String LONGITUDE = "longitude"; //$NON-NLS-1$

	/**
	 * Defaults to 0 until a subclass sets it. It must not be null, because compareTo unboxes it.
	 */
	protected Float distance = 0.0f;

	public Float getDistance() {
		return distance;
	}

	public String formattedDistance() {
		return FormatterUtil.getFormattedDistance(distance);
	}

	@Override
	public int compareTo(DistanceAmazingListEntry another) {
	
		// An entry whose distance is INVALID_LOCATION (-1) sorts before every valid one, and two
		// such entries are equal; otherwise entries sort by ascending distance.
		if(distance == INVALID_LOCATION && another.distance != INVALID_LOCATION){
			return -1;			
		}else{
			return distance.compareTo(another.distance);
		}
	}
}
