/*
 * Join row that links one card partner to one category through ORMLite foreign fields. Each row
 * has a generated id and stores the two referenced ids in the columns "cartpartner_id" and
 * "category_id".
 */
package de.dalvetro.umkreissuche.android.model;

import com.j256.ormlite.field.DatabaseField;

public class CardPartnerCategory {

	@DatabaseField(generatedId = true)
	int id;
	
	public static final String CARDPARTNER_ID_FIELD_NAME = "cartpartner_id"; //$NON-NLS-1$
	@DatabaseField(columnName = CARDPARTNER_ID_FIELD_NAME, foreign = true)
	CardPartner cardPartner;
	
	public static final String CATEGORY_ID_FIELD_NAME = "category_id"; //$NON-NLS-1$
	@DatabaseField(columnName = CATEGORY_ID_FIELD_NAME, foreign = true)
	Category category;
	
	/**
	 * Package-private no-argument constructor that ORMLite uses when it reads rows.
	 */
	CardPartnerCategory(){
		
	}
	
	public CardPartnerCategory(CardPartner cardPartner, Category category){
		this.category = category;
		this.cardPartner = cardPartner;
	}

}
