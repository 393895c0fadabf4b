package com.drabenia.eqall.contact;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Each constant carries a SerializedName annotation holding its exact name. Keep both in step when renaming.
 */
public enum ContactSource implements Serializable {
	@SerializedName("ANDROID")
	ANDROID,
	@SerializedName("PERSONAL")
	PERSONAL,

	@SerializedName("QxPHONEBOOK")
	QxPHONEBOOK,

	@SerializedName("FAVORITES")
	FAVORITES
}
