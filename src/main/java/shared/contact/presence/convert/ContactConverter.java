package shared.contact.presence.convert;

import com.drabenia.eqall.contact.PersonalContact;

/**
 * Turns a phone-book contact into the presence entry an account keeps: a copy with the same names,
 * typed numbers, star and presence, holding no engine friend.
 */
public class ContactConverter {

    public static PersonalContact convert(PersonalContact contact) {
        PersonalContact entry = new PersonalContact();
        entry.setProviderRefKey(contact.getProviderRefKey());
        entry.setFriendListName(contact.getFriendListName());
        entry.applyNameParts(contact.getNameParts());
        entry.setDisplayName(contact.getDisplayName());
        entry.setStarred(contact.isStarred());
        entry.setContactType(contact.getContactType());
        return entry;
    }
}
