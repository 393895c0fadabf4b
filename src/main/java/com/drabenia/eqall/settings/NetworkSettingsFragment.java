/*
 * Edits one account's network options: the outbound proxy and STUN switches, the STUN server text,
 * and a drag-sortable list of switches, one per host, for choosing and ordering the account's
 * network interfaces. The account comes from the fragment arguments or saved state under the key
 * "Account", and views are bound only when both it and the core exist. Accepted changes are
 * written into the shared account object and pushed through AccountsManager.updateAccount.
 * interfaceItems follows the order of views in the drag layout, so swaps, priorities and the
 * preferred list all depend on that positional match.
 */
package com.drabenia.eqall.settings;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ScrollView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatTextView;

import com.drabenia.eqall.EqallManager;
import com.drabenia.eqall.R;
import com.drabenia.eqall.database.AccountEntity;
import com.drabenia.eqall.provisioning2.HostEntry;
import com.drabenia.eqall.service.AccountsManager;
import com.jmedeisis.draglinearlayout.DragLinearLayout;

import framework.core.fragment.BaseFragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.linphone.core.Core;
import org.linphone.core.tools.Log;
import org.linphone.settings.widget.SwitchSetting;
import org.linphone.settings.widget.TextSetting;
import org.linphone.settings.widget.SettingListener;

public class NetworkSettingsFragment extends BaseFragment {
    private View view;
    private SwitchSetting outboundProxySwitch, stunSwitch;
    private TextSetting stunServerSetting;

    private DragLinearLayout interfacesLayout;
    /**
     * One item per distinct host, kept in the same order as the switch views in interfacesLayout.
     */
    private List<NetworkInterfaceItem> interfaceItems;
    private AccountEntity account;
    /**
     * Sorts account.availableDomains in place by ascending priority, so the account's own list is
     * reordered, then keeps only the first entry per host. E.g. (A,1),(B,0),(A,2) sorts to
     * B,A(1),A(2) and yields items B and A(1).
     */
    private void buildInterfaceList() {
        interfaceItems = new ArrayList<>();
        List<HostEntry> interfaces = account.availableDomains;
        Collections.sort(interfaces, new Comparator<HostEntry>() {
            @Override
            public int compare(HostEntry hostEntry, HostEntry t1) {
                return Integer.compare(hostEntry.getPriority(), t1.getPriority());
            }
        });
        // Keep only one item per host
        for (HostEntry networkInterface : interfaces) {
            // The probe item compares by host only, so entries that differ only in port collapse
            // into one item.
            if (!interfaceItems.contains(new NetworkInterfaceItem(networkInterface.getHost()))) {
                interfaceItems.add(new NetworkInterfaceItem(networkInterface));
            }
        }

        interfacesLayout.removeAllViews();

        for (NetworkInterfaceItem item : interfaceItems) {
            item.switchSetting.setTitle(item.getName());
            item.switchSetting.setSubtitle(item.getLabel());
            // Default is off; the switch turns on only under the empty-list rule or when a
            // preferred entry matches both host and port.
            item.setChecked(false);
            // An empty preferred list means every interface is enabled
            if (account.preferredNetworkInterfaces.size() == 0) {
                item.setChecked(true);
            }else {
                for (HostEntry preferredInterface: account.preferredNetworkInterfaces) {
                    if (preferredInterface.getHost().equals(item.getName()) && (preferredInterface.getPort() == item.getPort())){
                        item.setChecked(true);
                    }
                }
            }

            item.switchSetting.setListener(new SettingListener() {
                @Override
                public void onBoolValueChanged(boolean newValue) {
                    // The switch takes the new value first; interfacesExcluding may turn it back
                    // on when it refuses the change.
                    item.setChecked(newValue);
                    final List<HostEntry> preferredInterfaces;
                    if (newValue) {
                         preferredInterfaces = interfacesIncluding(item);
                    } else {
                         preferredInterfaces = interfacesExcluding(item);
                    }
                    // Null means the change was refused or over the limit, so the account is left
                    // as it was.
                    if (preferredInterfaces == null) return;
                    if (AccountsManager.getInstance() == null) return;
                    account.preferredNetworkInterfaces = preferredInterfaces;
                    AccountsManager.getInstance().updateAccount(account);
                }
            });
            // The switch is both the dragged view and its own drag handle.
            interfacesLayout.addDragView(item.switchSetting,item.switchSetting);
        }
    }

    private List<HostEntry> interfacesExcluding(NetworkInterfaceItem disabled) {
        if (account.preferredNetworkInterfaces.size() < 1) {
            Log.i("[AccountSettingsFragment] ", "preferredNetworkInterfaces is empty");
            // An empty preferred list means every interface is implicitly on, so switching one off
            // makes the list explicit: items A,B,C with B switched off give [A,C].
            List<NetworkInterfaceItem> remainingItems = new ArrayList<>(interfaceItems);
            List<HostEntry> enabled = new ArrayList<>();
            remainingItems.remove(disabled);
            for (NetworkInterfaceItem nt : remainingItems) {
                enabled.add(nt.getInterface());
            }
            return enabled;
        }
        // At least one interface has to stay enabled
        if (account.preferredNetworkInterfaces.size() == 1) {
            // The dialog only informs and its OK button does nothing; the switch is turned back on
            // and null tells the caller to store nothing, so with one preferred entry no switch
            // can be turned off.
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getContext());
            dialogBuilder.setTitle(getContext().getString(R.string.settings_network_connect_via));
            dialogBuilder.setMessage(getContext().getString(R.string.info_network_interface_quantity));
            dialogBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                }
            });
            dialogBuilder.setIcon(android.R.drawable.ic_dialog_info);
            dialogBuilder.show();
            disabled.setChecked(true);
            return null;
        }
        // Keeps the remaining preferred entries in their order, dropping those equal to the
        // disabled item's HostEntry.
        final List<HostEntry> enabledInterfaces = new ArrayList<>();
        for (int i = 0; i < account.preferredNetworkInterfaces.size(); i++){
            if (!account.preferredNetworkInterfaces.get(i).equals(disabled.getInterface())){
                enabledInterfaces.add(account.preferredNetworkInterfaces.get(i));
            }
        }
        return enabledInterfaces;
    }

    private List<HostEntry> interfacesIncluding(NetworkInterfaceItem enabled) {
        // The enlarged list may not exceed the item count: with 3 items and 3 preferred entries, 3
        // + 1 > 3 returns null.
        if ((account.preferredNetworkInterfaces.size() + 1) > interfaceItems.size()) {
            Log.e("[AccountSettingsFragment] ", "preferredInterfaces Out of bounds");
            return null;
        }
        // Works on a copy so the account is changed only when the caller assigns the result; the
        // enabled entry is appended and so ranks last among preferred ones.
        List<HostEntry> entries =  new ArrayList<>(account.preferredNetworkInterfaces);
        for (int i = 0; i < interfaceItems.size(); i++) {
            if (interfaceItems.get(i).getInterface().equals(enabled.getInterface())){
                entries.add(interfaceItems.get(i).getInterface());
            }
        }
        return entries;
    }

    /**
     * Pairs one HostEntry with its own switch view; identity is the host.
     */
    class NetworkInterfaceItem {
        private HostEntry networkInterface;

        public HostEntry getInterface() {
            return networkInterface;
        }

        /**
         * Built with every item, including probe items used only for lookup, so getActivity must
         * be non-null when an item is created.
         */
        final SwitchSetting switchSetting = new SwitchSetting(getActivity(), true);

        String getName(){
            return networkInterface.getHost();
        }

        /**
         * Chooses the subtitle: with no name, a kind other than fqdn or nat, else the host; with a
         * name, the host for fqdn or nat, otherwise kind upper-cased plus the name in brackets,
         * e.g. kind "lan" and name "office" give "LAN (office)", or just the name when kind is
         * empty.
         */
        String getLabel(){
            if (this.networkInterface.getName().isEmpty()){
                if (!this.networkInterface.getKind().isEmpty() && !  this.networkInterface.getKind().equals("fqdn") && !  this.networkInterface.getKind().equals("nat") ){
                    return this.networkInterface.getKind();
                }
                return networkInterface.getHost();
            }else {
                if (this.networkInterface.getKind().equals("fqdn") || this.networkInterface.getKind().equals("nat")){
                    return networkInterface.getHost();
                }
                if (! networkInterface.getKind().isEmpty()) {
                    return networkInterface.getKind().toUpperCase() + " (" + this.networkInterface.getName() + ")";
                } else {
                    return this.networkInterface.getName();
                }
            }
        }

        int getPort(){
            return this.networkInterface.getPort();
        }

        void setChecked(boolean value){
            this.switchSetting.setChecked(value);
        }

        NetworkInterfaceItem(HostEntry networkInterface) {
            this.networkInterface = networkInterface;
        }

        /**
         * Equality uses the host alone; port, name and kind are ignored.
         */
        @Override
        public boolean equals(Object o) {
            if (o instanceof NetworkInterfaceItem)
                return  ((NetworkInterfaceItem) o).getName().equals(this.getName());
            return false;
        }

        @Override
        public int hashCode() {
            int hash = 7;
            hash = 17 * hash + (this.networkInterface != null ? this.networkInterface.hashCode() : 0);
            return hash;
        }

        /**
         * Builds a probe from a bare host string for the duplicate check in buildInterfaceList.
         */
        NetworkInterfaceItem(String ipv4){
            this.networkInterface = new HostEntry(ipv4);
        }
    }
    /**
     * Needs a non-null account; fills the views from it and then builds the interface list.
     */
    protected void bindViews() {
        outboundProxySwitch = view.findViewById(R.id.pref_enable_outbound_proxy);
        stunSwitch = view.findViewById(R.id.pref_enable_stun);
        stunServerSetting = view.findViewById(R.id.pref_stun_server);

        AppCompatTextView interfacesHeader =  view.findViewById(R.id.pref_network_interfaces_header);
        interfacesLayout = view.findViewById(R.id.pref_network_interfaces);
        interfacesLayout.setContainerScrollView((ScrollView) view.findViewById(R.id.scrollView_net_interfaces));
        interfacesLayout.setOnViewSwapListener(new DragLinearLayout.OnViewSwapListener() {
            @Override
            public void onSwap(View firstView, int firstPosition, View secondView, int secondPosition) {
                // The ordered list is rebuilt from scratch after each swap.
                account.orderedNetworkInterfaces.clear();
                Collections.swap(interfaceItems, firstPosition, secondPosition);
                // The account's domain list is swapped at the same indexes as the items.
                Collections.swap(account.availableDomains, firstPosition, secondPosition);
                // Store the new order as priorities
                for (int i = 0; i < interfaceItems.size(); i++){

                    // Priority becomes the position: swapping 0 and 2 in A,B,C gives C,B,A with
                    // priorities 0,1,2, so the next sort in buildInterfaceList keeps that order.
                    interfaceItems.get(i).getInterface().setPriority(i);
                    account.orderedNetworkInterfaces.add(interfaceItems.get(i).getInterface());
                }
                if (AccountsManager.getInstance() != null) AccountsManager.getInstance().updateAccount(account);
            }
        });

        outboundProxySwitch.setChecked(account.useOutboundProxy);
        stunSwitch.setChecked(account.enableStun);

        stunServerSetting.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        stunServerSetting.setValue(account.stunServer);

        buildInterfaceList();
    }

    protected void bindListeners() {
        outboundProxySwitch.setListener(new SettingListener() {
            @Override
            public void onBoolValueChanged(boolean newValue) {
                // Each of these listeners writes one account field and saves the whole account at
                // once.
                account.useOutboundProxy = newValue;
                AccountsManager.getInstance().updateAccount(account);
            }
        });

        stunSwitch.setListener(new SettingListener() {
            @Override
            public void onBoolValueChanged(boolean newValue) {
                account.enableStun = newValue;
                AccountsManager.getInstance().updateAccount(account);
            }
        });

        stunServerSetting.setListener(new SettingListener() {
            @Override
            public void onTextValueChanged(String newValue) {
                // The text is stored as given, with no checking here.
                account.stunServer = newValue;
                AccountsManager.getInstance().updateAccount(account);
            }
        });
    }

    /**
     * This runs on every resume, re-reading the account and attaching fresh listeners each time;
     * it does nothing when bindViews never ran (no account or no core).
     */
    protected void refreshSettings() {
        // A null switch shows bindViews never ran, so there is nothing to refresh.
        if (outboundProxySwitch == null) return;
        outboundProxySwitch.setChecked(account.useOutboundProxy);
        stunSwitch.setChecked(account.enableStun);
        stunServerSetting.setValue(account.stunServer);
        bindListeners();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.network_settings, container, false);
        // Arguments win; saved state is only read when the arguments carry no account.
        if (getArguments() != null && getArguments().containsKey("Account")) {
            account = (AccountEntity) getArguments().getSerializable("Account");
        }

        if (account == null && savedInstanceState != null) {
            account = (AccountEntity) savedInstanceState.getSerializable("Account");
        }

        // Without a core the views stay unbound, but the back button below is still wired.
        Core core = EqallManager.getCore(getContext());
        if (account != null && core != null) {
            bindViews();
        }
        ImageView back = view.findViewById(R.id.back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Leaves the screen by popping the fragment back stack.
                getFragmentManager().popBackStack();
            }
        });
        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        refreshSettings();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Saves the account with its in-memory edits so onCreateView can restore it when the
        // arguments lack it.
        outState.putSerializable("Account", account);
    }
}
