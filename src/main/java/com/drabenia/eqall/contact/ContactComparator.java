/*
 * Compares two PersonalContact values using each one's star flag, display name, identity, number
 * list and organization. It moves to the next key only while the earlier keys tie and returns the
 * first nonzero result.
 */
package com.drabenia.eqall.contact;

import java.util.Comparator;
import java.util.List;

/**
 * Orders starred contacts first, then by trimmed lower-cased display name, then identity, phone
 * count, phone numbers and organization. A null name, identity or organization counts as "".
 */
public class ContactComparator implements Comparator<PersonalContact> {
    @Override
    public int compare(PersonalContact object1, PersonalContact object2) {
        // A null display name becomes an empty string so the trim, toLowerCase and compareTo calls
        // below can run.
        String displayName1 = object1.getDisplayName();
        if (displayName1 == null)
            displayName1 = "";
        else
            displayName1 = object1.getDisplayName();

        String displayName2 = object2.getDisplayName();
        if (displayName2 == null)
            displayName2 = "";
        else
            displayName2 = object2.getDisplayName();

        boolean starred1 = object1.isStarred();
        boolean starred2 = object2.isStarred();

        // Trimming and lower-casing make " Bob" and "bob" tie here, so such pairs are ordered by
        // identity instead.
        String name1 = displayName1.trim();
        String name2 = displayName2.trim();
        name1 = name1.toLowerCase();
        name2 = name2.toLowerCase();

        // Star state is tested before the name, so a starred contact comes before every unstarred
        // one whatever its name.
        if (starred1 == starred2) {
            // String.compareTo orders by UTF-16 code unit, so "zoe" sorts before "émile" because é
            // has a higher code than z.
            int result = name1.compareTo(name2);
            if (result != 0) {
                return result;
            } else {
                String identity1 = "";

                if (object1.getIdentity() != null){
                    identity1 = object1.getIdentity();
                }

                String identity2 = "";

                if (object2.getIdentity() != null){
                    identity2 = object2.getIdentity();
                }

                if (identity1.equals(identity2)) {
                    // Both lists must be non-null, since size is called on them without a check.
                    List<PhoneNumber> phoneList1 = object1.getNumbers();
                    List<PhoneNumber> phoneList2 = object2.getNumbers();

                    // Positional comparison needs equal, nonzero lengths. Two empty lists fall to
                    // the size comparison below and give 0 without consulting organization.
                    if ((phoneList1.size() == phoneList2.size()) && (phoneList1.size() > 0)) {
                        // Numbers are compared by position only when the lists differ as sets. The
                        // same numbers in another order fall through to organization.
                        if (!phoneList1.containsAll(phoneList2) || !phoneList2.containsAll(phoneList1)) {
                            for (int i = 0; i < phoneList1.size(); i++) {
                                PhoneNumber pn1 = phoneList1.get(i);
                                PhoneNumber pn2 = phoneList2.get(i);
                                result = pn1.compareTo(pn2);
                                if (result != 0) {
                                    return result;
                                }
                            }
                        }

                        //looking for organization
                        String orgDetail1 = "";
                        String orgDetail2 = "";
                        if (object1.getOrganization() != null){
                            orgDetail1 = object1.getOrganization();
                        }
                        if (object2.getOrganization() != null){
                            orgDetail2 = object2.getOrganization();
                        }

                        // Unlike names, organizations are compared as given: case-sensitive and
                        // untrimmed.
                        return orgDetail1.compareTo(orgDetail2);
                    } else {
                        // Fewer numbers sort first, so two numbers against three gives -1.
                        return ((Integer) phoneList1.size()).compareTo(phoneList2.size());
                    }
                } else {
                    return identity1.compareTo(identity2);
                }
            }
        } else if (starred1) {
            return -1;
        } else {
            return 1;
        }
    }
}
