/*
 * Lets a component be handed the AddressText widget it should use.
 */
package com.drabenia.eqall.views;

import org.linphone.dialer.views.AddressText;

public interface AddressWidgetHolder {
	void setAddressWidget(AddressText widget);
}
