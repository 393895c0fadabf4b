/*
 * Tests the contacts screen with its personal, address-book, phone-book and favourites tabs, and
 * the export to the address book. Before each test, the contacts permissions are revoked and
 * AddressBook is installed as the provider for the contacts authority, so address-book reads and
 * writes from both the app and the test go through it. The helpers find each screen by the tag of
 * its fragment in ContactsActivity: "Contacts", "ContactDetails" or "ContactEditor". They read
 * names from the list's view holders and numbers from the details screen, and they fill and save
 * the editor. pull performs the swipe-to-refresh with touch events and then calls the refresh
 * listener itself. Most tests provision accounts with HistoryTest.provision before openContacts
 * taps the contacts tab.
 */
package com.drabenia.eqall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.AccountManager;
import android.accounts.IAccountAuthenticator;
import android.accounts.IAccountAuthenticatorResponse;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.IBinder;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.drabenia.eqall.account.AccountRegistrar;
import com.drabenia.eqall.chat.ChatActivity;
import com.drabenia.eqall.contact.PhoneNumber;
import com.drabenia.eqall.presence2.PresenceStatus;
import com.drabenia.eqall.service.AccountsManager;
import com.drabenia.eqall.sync.AuthenticatorService;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.contacts.ContactsActivity;
import org.linphone.core.Call;
import org.linphone.core.Core;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * The contacts screen: personal contacts, the Android address book, alice's phone book from the
 * provisioning server, favourites, search, calls and chats from a row, presence, and the export to
 * the address book under the app's sync account.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ContactsTest {
    @Rule public final AppHost host = new AppHost();
    @Rule public final Pbx pbx = new Pbx();

    /**
     * The app's content resolver, set before each test. Its contacts queries go to the AddressBook
     * provider.
     */
    private ContentResolver resolver;

    @Before
    public void addressBook() {
        // The user has not yet allowed the contacts: the app asks for them.
        AppHost.setPermission(Manifest.permission.READ_CONTACTS, false);
        // With both permissions denied, the app has to ask. answerPermissions(true) in a test then
        // grants them.
        AppHost.setPermission(Manifest.permission.WRITE_CONTACTS, false);
        // Registers AddressBook as the provider for ContactsContract.AUTHORITY, so no real
        // contacts database is used.
        Robolectric.setupContentProvider(AddressBook.class, ContactsContract.AUTHORITY);
        resolver = AppHost.app().getContentResolver();
    }

    /** A contact another app put in the address book. */
    private void addToAddressBook(String name, String number) {
        // An empty raw contact is inserted first; the id parsed from its URI links the data rows
        // to it.
        long id = ContentUris.parseId(resolver.insert(RawContacts.CONTENT_URI, new ContentValues()));
        ContentValues row = new ContentValues();
        row.put(Data.RAW_CONTACT_ID, id);
        row.put(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
        row.put(StructuredName.DISPLAY_NAME, name);
        resolver.insert(Data.CONTENT_URI, row);
        // StructuredName.DISPLAY_NAME and Phone.NUMBER are both the DATA1 column. Reusing row for
        // the phone entry therefore replaces the name with the number and keeps RAW_CONTACT_ID.
        row.put(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
        row.put(Phone.NUMBER, number);
        resolver.insert(Data.CONTENT_URI, row);
    }

    private ContactsActivity openContacts() {
        host.tap(R.id.contacts);
        assertTrue(host.current() instanceof ContactsActivity);
        return (ContactsActivity) host.current();
    }

    private static View screen(ContactsActivity contacts, String tag) {
        // Each screen is a fragment of ContactsActivity looked up by tag, and its root view is
        // searched for widgets.
        return contacts.getSupportFragmentManager().findFragmentByTag(tag).getView();
    }

    private static View list(ContactsActivity contacts) {
        return screen(contacts, "Contacts");
    }

    private static View row(ContactsActivity contacts, int position) {
        RecyclerView rows = list(contacts).findViewById(R.id.contactsList);
        // Only positions the RecyclerView has laid out have a holder. For any other position,
        // .itemView throws a NullPointerException, which createContact treats as "not listed yet".
        return rows.findViewHolderForAdapterPosition(position).itemView;
    }

    private static List<String> names(ContactsActivity contacts) {
        RecyclerView rows = list(contacts).findViewById(R.id.contactsList);
        List<String> names = new ArrayList<>();
        // Walks every adapter position, so every row has to be laid out on the w360dp-h640dp
        // screen.
        for (int i = 0; i < rows.getAdapter().getItemCount(); i++) {
            names.add(((TextView) row(contacts, i).findViewById(R.id.name)).getText().toString());
        }
        return names;
    }

    /** The numbers the details screen lists. */
    private static List<String> numbers(View details) {
        ViewGroup numbers = details.findViewById(R.id.contact_numbers);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < numbers.getChildCount(); i++) {
            texts.add(((TextView) numbers.getChildAt(i).findViewById(R.id.number)).getText().toString());
        }
        return texts;
    }

    /** The numbers in the details of a row's contact; back to the list. */
    private List<String> numbers(ContactsActivity contacts, int position) {
        // Opens the details of the row, reads its numbers in display order, and taps cancel to
        // return to the list.
        host.tap(row(contacts, position));
        List<String> numbers = numbers(screen(contacts, "ContactDetails"));
        host.tap(R.id.cancel);
        return numbers;
    }

    private void showTab(ContactsActivity contacts, int tab) {
        host.tap(list(contacts).findViewById(tab));
    }

    /** Fills the editor (a new contact's, or the one shown) and saves. */
    private void edit(ContactsActivity contacts, String first, String last, String... numbers) {
        View editor = screen(contacts, "ContactEditor");
        ((EditText) editor.findViewById(R.id.contact_first_name)).setText(first);
        ((EditText) editor.findViewById(R.id.contact_last_name)).setText(last);
        ViewGroup fields = editor.findViewById(R.id.contact_numbers);
        for (int i = 0; i < numbers.length; i++) {
            // The editor only has as many number fields as it shows. For each number beyond those,
            // tapping add number creates a field. For example, three numbers with one field shown
            // take two taps.
            if (i >= fields.getChildCount()) {
                host.tap(editor.findViewById(R.id.contact_add_number));
            }
            ((EditText) fields.getChildAt(i)).setText(numbers[i]);
        }
        host.tap(editor.findViewById(R.id.contact_save));
        // The 500 ms run gives the save time to finish before the caller reads the list.
        host.run(500);
    }

    private void createContact(ContactsActivity contacts, String first, String last, String... numbers) {
        host.tap(list(contacts).findViewById(R.id.newContact));
        edit(contacts, first, last, numbers);
        // The wait's result is not asserted here. The callers check the list afterwards with
        // assertNames.
        host.waitFor(() -> {
            try {
                return names(contacts).contains(first + " " + last);
            } catch (RuntimeException notLaidOut) {
                return false;
            }
        }, 5000);
    }

    /** The phone-book tab, with alice's phone book as the server first gave it. */
    private void showPhoneBook(ContactsActivity contacts) {
        showTab(contacts, R.id.qx_phone_book);
        // alice's phone book, as first provisioned, lists Bob Brown and Carol Clark in that order.
        host.assertNames(Arrays.asList("Bob Brown", "Carol Clark"), () -> names(contacts));
    }

    /**
     * The user pulls the list down. The spinner then animates into place and its end starts the
     * refresh; under Robolectric the spinner's view animation does not run, so its end is given here.
     */
    private void pull(ContactsActivity contacts) throws Exception {
        SwipeRefreshLayout refresher = list(contacts).findViewById(R.id.contactsListRefresher);
        long start = SystemClock.uptimeMillis();
        float x = refresher.getWidth() / 2f;
        // The touch goes down at y=10 and moves in 30 px steps down to 900, each event timed y ms
        // after the start. The drag is long enough that the layout enters refreshing on release.
        refresher.dispatchTouchEvent(MotionEvent.obtain(start, start, MotionEvent.ACTION_DOWN, x, 10, 0));
        for (int y = 30; y <= 900; y += 30) {
            refresher.dispatchTouchEvent(MotionEvent.obtain(start, start + y, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        refresher.dispatchTouchEvent(MotionEvent.obtain(start, start + 1000, MotionEvent.ACTION_UP, x, 900, 0));
        assertTrue(refresher.isRefreshing());
        // The listener is a private field of SwipeRefreshLayout, read by reflection so that
        // onRefresh can be called as the ended animation would call it.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(refresher)).onRefresh();
        // The spinner has to stop once the refresh completes, whether the phone book was read or
        // not.
        host.waitFor(() -> !refresher.isRefreshing(), 5000);
        assertFalse(refresher.isRefreshing());
    }

    @Test
    public void personalContactIsCreatedListedSortedShownEditedAndDeleted() {
        HistoryTest.provision(host, pbx, "alice");
        ContactsActivity contacts = openContacts();
        // Zoe is created before Adam, but the list sorts Adam Ash first.
        createContact(contacts, "Zoe", "Young", "555", "2003");
        createContact(contacts, "Adam", "Ash", "556");
        host.assertNames(Arrays.asList("Adam Ash", "Zoe Young"), () -> names(contacts));

        // Row 1 is Zoe Young. Her details list the numbers in the order they were entered.
        host.tap(row(contacts, 1));
        View details = screen(contacts, "ContactDetails");
        assertEquals(Arrays.asList("555", "2003"), numbers(details));
        host.tap(details.findViewById(R.id.contact_edit));
        // The edit changes the last name and the first number. Cancel then leaves the details for
        // the list, which shows Zoe Zed.
        edit(contacts, "Zoe", "Zed", "557", "2003");
        host.tap(R.id.cancel);
        host.assertNames(Arrays.asList("Adam Ash", "Zoe Zed"), () -> names(contacts));

        // The long press selects Adam Ash at row 0, and the dialog's delete button confirms the
        // deletion.
        row(contacts, 0).performLongClick();
        host.tap(list(contacts).findViewById(R.id.selection_delete));
        host.tap(ShadowDialog.getLatestDialog().findViewById(R.id.dialog_delete_button));
        host.run(500);
        host.assertNames(Arrays.asList("Zoe Zed"), () -> names(contacts));
    }

    @Test
    public void androidContactsAreListedAfterTheSyncThatAGrantedPermissionStarts() {
        addToAddressBook("Dan Dare", "0611");
        HistoryTest.provision(host, pbx, "alice");
        ContactsActivity contacts = openContacts();
        showTab(contacts, R.id.android_contacts);
        // Before permission is granted, the address-book tab shows its empty state.
        assertEquals(View.VISIBLE, list(contacts).findViewById(R.id.noContact).getVisibility());

        // Granting the permissions starts a sync of the address book. After it, the contact added
        // by the other app, Dan Dare, is listed.
        host.answerPermissions(true);
        host.run(500);
        host.assertNames(Arrays.asList("Dan Dare"), () -> names(contacts));
    }

    @Test
    public void phoneBookIsFetchedAndReconciledOnPull() throws Exception {
        HistoryTest.provision(host, pbx, "alice");
        ContactsActivity contacts = openContacts();
        showPhoneBook(contacts);
        // Row 0 is Bob Brown, whose numbers read 0600000002 and 2002. Row 1 is Carol Clark, with
        // 555 and 2003.
        assertEquals(Arrays.asList("0600000002", "2002"), numbers(contacts, 0));
        assertEquals(Arrays.asList("555", "2003"), numbers(contacts, 1));

        // The new phone book drops Bob and adds Dave Dunn. The pull replaces the list with the new
        // contents.
        pbx.write("alice.xml", "<root_contact>"
                + "<contact first_name=\"Carol\" last_name=\"Clark\" office_number=\"2003\" mobile_number=\"\" other_number=\"555\"/>"
                + "<contact first_name=\"Dave\" last_name=\"Dunn\" office_number=\"2004\" mobile_number=\"0600000004\" other_number=\"\"/>"
                + "</root_contact>");
        pull(contacts);
        host.assertNames(Arrays.asList("Carol Clark", "Dave Dunn"), () -> names(contacts));

        // A phone book the app cannot read leaves the list as it was and stops the spinner.
        pbx.write("alice.xml", "<html/>");
        pull(contacts);
        host.assertNames(Arrays.asList("Carol Clark", "Dave Dunn"), () -> names(contacts));
    }

    /** Marks the office number of the phone book's Bob Brown favourite from his details. */
    private void markBobFavorite(ContactsActivity contacts) {
        showPhoneBook(contacts);
        host.tap(row(contacts, 0));
        ViewGroup numbers = screen(contacts, "ContactDetails").findViewById(R.id.contact_numbers);
        // Child 1 of Bob's numbers is 2002, his office number, in the order checked by the
        // phone-book test.
        host.tap(numbers.getChildAt(1).findViewById(R.id.number_favorite));
        host.tap(R.id.cancel);
        showTab(contacts, R.id.favorite_contacts);
    }

    @Test
    public void favoriteNumberIsListedAndItsStarRemovesIt() {
        HistoryTest.provision(host, pbx, "alice");
        ContactsActivity contacts = openContacts();
        markBobFavorite(contacts);
        host.assertNames(Arrays.asList("Bob Brown"), () -> names(contacts));
        // A favourite row shows the marked number, 2002, in its organisation line.
        assertEquals("2002", ((TextView) row(contacts, 0).findViewById(R.id.contactOrganization)).getText().toString());

        // Tapping the star on the favourites row unmarks the number. The tab then empties and
        // shows its no-favourite text.
        host.tap(row(contacts, 0).findViewById(R.id.mark_favorite));
        host.assertNames(Arrays.asList(), () -> names(contacts));
        assertEquals(View.VISIBLE, list(contacts).findViewById(R.id.noFavoriteNumber).getVisibility());
    }

    @Test
    public void personalNumberIsMarkedAndUnmarkedFavoriteFromTheDetails() {
        HistoryTest.provision(host, pbx, "alice");
        ContactsActivity contacts = openContacts();
        createContact(contacts, "Zoe", "Young", "555");
        // The same star is tapped twice. Pass 0 marks 555 and lists Zoe Young among the
        // favourites; pass 1 unmarks it and empties the tab.
        for (int pass = 0; pass < 2; pass++) {
            host.tap(row(contacts, 0));
            ViewGroup numbers = screen(contacts, "ContactDetails").findViewById(R.id.contact_numbers);
            host.tap(numbers.getChildAt(0).findViewById(R.id.number_favorite));
            host.tap(R.id.cancel);
            showTab(contacts, R.id.favorite_contacts);
            host.assertNames(pass == 0 ? Arrays.asList("Zoe Young") : Arrays.asList(), () -> names(contacts));
            showTab(contacts, R.id.personal_contacts);
        }
    }

    @Test
    public void searchFiltersTheCurrentTab() {
        HistoryTest.provision(host, pbx, "alice");
        ContactsActivity contacts = openContacts();
        createContact(contacts, "Carl", "Cole", "558");
        showTab(contacts, R.id.qx_phone_book);
        ((SearchView) list(contacts).findViewById(R.id.searchField)).setQuery("car", false);
        host.run(200);
        host.assertNames(Arrays.asList("Carol Clark"), () -> names(contacts));
        showTab(contacts, R.id.personal_contacts);
        host.assertNames(Arrays.asList("Carl Cole"), () -> names(contacts));
    }

    @Test
    public void rowCallsTheNumberAndOpensTheChatWithThePeer() {
        Core core = HistoryTest.provision(host, pbx, "alice", "bob");
        ContactsActivity contacts = openContacts();
        markBobFavorite(contacts);

        // The call button of the favourite row places an engine call to 2002. The call is then
        // terminated, and the 500 ms run lets it end.
        host.tap(row(contacts, 0).findViewById(R.id.make_call));
        Call call = core.getCalls()[0];
        assertEquals("2002", call.getRemoteAddress().getUsername());
        call.terminate();
        host.run(500);

        // The message button opens ChatActivity and passes 2002 as the PeerUsername extra.
        host.tap(row(contacts, 0).findViewById(R.id.send_message));
        assertTrue(host.current() instanceof ChatActivity);
        assertEquals("2002", host.current().getIntent().getStringExtra("PeerUsername"));
    }

    @Test
    public void phoneBookContactShowsThePresenceOfItsSubscribedExtension() throws Exception {
        host.launch(null);
        pbx.provision(host, "alice", "bob");
        RecyclerView accounts = host.current().findViewById(R.id.accountsList);
        // The presence button of the first account in the list opens the ACCOUNT_SETTINGS
        // fragment. The switch on its first extension subscribes to that extension's presence, and
        // two backs return to the dialer.
        host.tap(accounts.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.phonebook_presence_btn));
        View subscriptions = ((FragmentActivity) host.current()).getSupportFragmentManager().findFragmentByTag("ACCOUNT_SETTINGS").getView();
        RecyclerView extensions = subscriptions.findViewById(R.id.contactsList);
        host.tap(extensions.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.contact_presence_switch));
        host.tap(subscriptions.findViewById(R.id.back));
        host.tap(R.id.back);
        ContactsActivity contacts = openContacts();
        showPhoneBook(contacts);
        // Tapping Bob's avatar brings up his presence. The registrar of the second account, bob's,
        // then publishes Busy.
        host.tap(row(contacts, 0).findViewById(R.id.avatar_layout));
        AccountRegistrar bob = EqallManager.getInstance(AppHost.app()).findRegistratorByAccount(AccountsManager.getAccounts().get(1));
        bob.updatePresence(true, PresenceStatus.Busy, bob.getAccount());

        TextView presence = row(contacts, 0).findViewById(R.id.presence_status_text);
        // The wait's result is not asserted. The two lines after it check the text once the wait
        // ends.
        host.waitFor(() -> presence.isShown() && presence.getText().toString().equals("Busy"), 3000);
        assertTrue(presence.isShown());
        assertEquals("Busy", presence.getText().toString());

        // The phone book drops the extension: its subscription goes too, and the new row's avatar opens its presence.
        pbx.write("alice.xml", "<root_contact><contact first_name=\"Dave\" last_name=\"Dunn\" office_number=\"\" mobile_number=\"0600000004\" other_number=\"\"/></root_contact>");
        pull(contacts);
        host.assertNames(Arrays.asList("Dave Dunn"), () -> names(contacts));
        // After the pull, 2002 is no longer among the default account's configured extensions.
        assertFalse(EqallManager.getInstance(AppHost.app()).getDefaultAccount().configuredExtension.contains("2002"));
        host.tap(row(contacts, 0).findViewById(R.id.avatar_layout));
        assertTrue(row(contacts, 0).findViewById(R.id.presence_status_text).isShown());
    }

    /** The lists sort contacts by their numbers: a numeric and a named number order the same from either side. */
    @Test
    public void numericNumberSortsBeforeNamedOneFromEitherSide() {
        PhoneNumber numeric = new PhoneNumber("2002", true);
        PhoneNumber named = new PhoneNumber("bob", false);
        // compareTo returns exactly -1 and 1, so the numeric number sorts first from either side.
        assertEquals(-1, numeric.compareTo(named));
        assertEquals(1, named.compareTo(numeric));
    }

    /** The first phone number in the address book under the account type; null when there is none. */
    private String exportedNumber(String accountType) {
        // The query reads DATA1 of phone rows whose raw contact sits under the account type, using
        // a subquery on the raw_contacts table of AddressBook. try-with-resources closes the
        // cursor.
        try (Cursor rows = resolver.query(Data.CONTENT_URI, new String[]{Data.DATA1}, Data.MIMETYPE + " = ? AND " + Data.RAW_CONTACT_ID
                + " IN (SELECT _id FROM raw_contacts WHERE account_type = ?)", new String[]{Phone.CONTENT_ITEM_TYPE, accountType}, null)) {
            return rows.moveToFirst() ? rows.getString(0) : null;
        }
    }

    @Test
    public void personalContactIsExportedUnderTheSyncAccountWhichTheAuthenticatorCreates() throws Exception {
        HistoryTest.provision(host, pbx, "alice");
        ContactsActivity contacts = openContacts();
        createContact(contacts, "Zoe", "Young", "555");
        // The contact already exists when the permissions are granted. The export that the grant
        // starts writes it under the sync account type.
        host.answerPermissions(true);
        host.run(500);

        String type = AppHost.app().getString(R.string.sync_account_type);
        host.waitFor(() -> exportedNumber(type) != null, 5000);
        assertEquals("555", exportedNumber(type));

        // The account manager asks the app's authenticator to add an account and starts the screen it names.
        shadowOf(AppHost.app()).grantPermissions("android.permission.ACCOUNT_MANAGER");
        // The service is created and bound with the authenticator intent, and the binder it
        // returns is then used through the IAccountAuthenticator interface.
        IBinder authenticator = Robolectric.buildService(AuthenticatorService.class).create().get()
                .onBind(new Intent(AccountManager.ACTION_AUTHENTICATOR_INTENT));
        // A one-element array lets the anonymous response store the result bundle that is read
        // right after addAccount.
        Bundle[] answer = new Bundle[1];
        IAccountAuthenticator.Stub.asInterface(authenticator).addAccount(new IAccountAuthenticatorResponse.Stub() {
            @Override
            public void onResult(Bundle result) {
                answer[0] = result;
            }

            @Override
            public void onRequestContinued() {
            }

            @Override
            public void onError(int code, String message) {
            }
        }, type, null, null, new Bundle());
        // The result names the screen that adds the account. It is started from the application
        // context, which requires FLAG_ACTIVITY_NEW_TASK.
        Intent screen = answer[0].getParcelable(AccountManager.KEY_INTENT);
        AppHost.app().startActivity(screen.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        host.run(300);
        // After that screen has run, exactly one account of the sync type exists.
        assertEquals(1, AccountManager.get(AppHost.app()).getAccountsByType(type).length);
    }
}
