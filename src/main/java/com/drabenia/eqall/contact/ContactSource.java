package com.drabenia.eqall.contact;

import c.b.b.x.c_2;

import java.io.Serializable;

/**
 * Each constant carries a c_2 annotation holding its exact name. Keep both in step when renaming.
 */
public enum ContactSource implements Serializable {
	@c_2("ANDROID")
	ANDROID,
	@c_2("PERSONAL")
	PERSONAL,

	@c_2("QxPHONEBOOK")
	QxPHONEBOOK,

	@c_2("FAVORITES")
	FAVORITES
}
