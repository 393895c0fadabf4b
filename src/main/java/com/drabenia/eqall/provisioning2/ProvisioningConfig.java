/*
 * Holds one provisioning record that Gson maps from snake_case JSON keys, and turns it into
 * account settings. sanitizeFields passes the string fields and lists through
 * StringUtils.unwrapQuotes and replaces null lists with empty ones. applyTo then copies identity,
 * server, proxy, presence, transport, DTMF, SRTP, expiry and key settings into an AccountEntity.
 * Server candidates become HostEntry objects that are ordered, numbered by priority and matched
 * against the account's preferred and ordered interface lists, and both lists are then sorted by
 * priority. Multi-purpose keys are rebuilt from three fixed keys followed by up to twenty
 * MpkConfig slots.
 */
package com.drabenia.eqall.provisioning2;

import com.drabenia.eqall.database.AccountEntity;
import com.drabenia.eqall.mpk.MPK;
import com.drabenia.eqall.mpk.TypeMPK;
import com.drabenia.eqall.presence2.PresenceStatus;
import com.drabenia.eqall.util2.PresenceLabels;
import com.drabenia.eqall.util2.StringUtils;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.linphone.core.MediaEncryption;
import org.linphone.core.TransportType;
import org.linphone.core.tools.Log;

/*
        Provisioning data; applyTo() copies it into an account object.
 */

public class ProvisioningConfig implements Serializable {

    /**
     * Only a value of 1 makes applyTo build server candidates; with any other value
     * availableDomains ends up empty.
     */
    @SerializedName("version")
    public int version;

    @SerializedName("unit_id")
    public String unitId;

    @SerializedName("pbx_extension")
    public String pbxExtension;

    @SerializedName("sip_display_name")
    public String sipDisplayName;

    @SerializedName("sip_auth_username")
    public String sipAuthUsername;

    @SerializedName("sip_auth_password")
    public String sipAuthPassword;

    @SerializedName("sip_realm")
    public String sipRealm;

    /**
     * Each entry reads kind:name:host with an optional :port and is split on colons by applyTo;
     * the constructor gives this no default.
     */
    @SerializedName("sip_server_host")
    public ArrayList<String> sipServerHosts;

    @SerializedName("stun_server")
    public String stunServer;

    @SerializedName("enabled_audio_codecs")
    public ArrayList<String> enabledAudioCodecs;

    @SerializedName("enabled_video_codecs")
    public ArrayList<String> enabledVideoCodecs;

    @SerializedName("presence_online_statuses")
    public ArrayList<String> presenceOnlineStatuses;

    /**
     * In applyTo, 1 selects RFC 2833, 2 SIP INFO, 3 both, and any other value neither.
     */
    @SerializedName("media_dtmf_type")
    public int mediaDtmfType;

    /**
     * A value of 0 or less falls back in applyTo: registration to 1800 seconds, subscription to
     * the registration value.
     */
    @SerializedName("sip_registration_expires")
    public int sipRegistrationExpires;

    @SerializedName("sip_subscription_expires")
    public int sipSubscriptionExpires;

    @SerializedName("sip_transport")
    public String sipTransport;

    @SerializedName("media_enable_video")
    public boolean mediaEnableVideo;

    @SerializedName("media_srtp_encryption")
    public int mediaSrtpEncryption;

    @SerializedName("sip_ob_proxy_host")
    public String sipObProxyHost;

    @SerializedName("sip_ob_proxy_port")
    public int sipObProxyPort;

    @SerializedName("sip_ob_proxy_auth_username")
    public String obProxyAuthUsername;

    @SerializedName("sip_ob_proxy_auth_pswd")
    public String obProxyAuthPassword;

    @SerializedName("sip_server_nat_host")
    public String sipServerNatHost;

    /**
     * A non-zero value overrides the port of every nat-kind entry from sip_server_host as well as
     * the port of the NAT host.
     */
    @SerializedName("sip_server_nat_port")
    public int sipServerNatPort;

    @SerializedName("sip_server_wan_host")
    public String sipServerWanHost;

    @SerializedName("sip_server_wan_port")
    public int sipServerWanPort;

    @SerializedName("sip_server_lan_host")
    public String sipServerLanHost;

    @SerializedName("sip_server_lan_port")
    public int sipServerLanPort;

    @SerializedName("pbx_hostname")
    public String pbxHostname;

    @SerializedName("line_appearance")
    public int lineAppearance;

    /**
     * Fallback port for any candidate whose own port is 0 or not given.
     */
    @SerializedName("sip_server_port")
    public int sipServerPort;

    @SerializedName("bwLimit")
    public String bwLimit;

    /**
     * Twenty fixed slots, applied in numeric order after the three default keys; a slot missing
     * from the JSON stays null and is skipped.
     */
    @SerializedName("mpk_1")
    public MpkConfig mpkSlot1;

    @SerializedName("mpk_2")
    public MpkConfig mpkSlot2;

    @SerializedName("mpk_3")
    public MpkConfig mpkSlot3;

    @SerializedName("mpk_4")
    public MpkConfig mpkSlot4;

    @SerializedName("mpk_5")
    public MpkConfig mpkSlot5;

    @SerializedName("mpk_6")
    public MpkConfig mpkSlot6;

    @SerializedName("mpk_7")
    public MpkConfig mpkSlot7;

    @SerializedName("mpk_8")
    public MpkConfig mpkSlot8;

    @SerializedName("mpk_9")
    public MpkConfig mpkSlot9;

    @SerializedName("mpk_10")
    public MpkConfig mpkSlot10;

    @SerializedName("mpk_11")
    public MpkConfig mpkSlot11;

    @SerializedName("mpk_12")
    public MpkConfig mpkSlot12;

    @SerializedName("mpk_13")
    public MpkConfig mpkSlot13;

    @SerializedName("mpk_14")
    public MpkConfig mpkSlot14;

    @SerializedName("mpk_15")
    public MpkConfig mpkSlot15;

    @SerializedName("mpk_16")
    public MpkConfig mpkSlot16;

    @SerializedName("mpk_17")
    public MpkConfig mpkSlot17;

    @SerializedName("mpk_18")
    public MpkConfig mpkSlot18;

    @SerializedName("mpk_19")
    public MpkConfig mpkSlot19;

    @SerializedName("mpk_20")
    public MpkConfig mpkSlot20;

    /**
     * Gson builds objects through this no-argument constructor, so these values stand for keys
     * absent from the JSON; sipServerHosts and the host strings get no default here.
     */
    public ProvisioningConfig() {
        this.version = 0;

        this.enabledAudioCodecs = new ArrayList<String>();
        this.enabledAudioCodecs.add("G.711");

        this.enabledVideoCodecs = new ArrayList<String>();
        this.enabledVideoCodecs.add("H.264");
        this.enabledVideoCodecs.add("VP8");
        this.enabledVideoCodecs.add("H.265");

        this.presenceOnlineStatuses = (ArrayList<String>) PresenceLabels.presenceLabels;
        // Selects RFC 2833 DTMF in applyTo.
        this.mediaDtmfType = 1;
        this.sipRegistrationExpires = 1800;
        this.sipSubscriptionExpires = 1800;
        this.sipServerPort = 5060;
        this.sipTransport = "udp";
        this.lineAppearance = 4;
        this.mediaEnableVideo = true;
        this.stunServer = "stun.pbxvendor.example";
        this.bwLimit = "high-fps";
        this.mediaSrtpEncryption = 0;
        this.sipRealm = "pbxvendor";
    }

    /**
     * Called right after mpkList is emptied, so these three keys sit ahead of the provisioned
     * slots.
     */
    private void addDefaultMpks(AccountEntity account) {
        account.mpkList.add(new MPK("VOICEMAIL", TypeMPK.MWI, "*0"));
        account.mpkList.add(new MPK("DND", TypeMPK.Blf, "*72"));
        account.mpkList.add(new MPK("UCF", TypeMPK.Blf, "*4"));
    }

    /**
     * Resolves the key type from its text, then lets the dial prefix override it; a null slot, a
     * null or unknown type, or an empty value adds nothing.
     */
    private void addMpk(MpkConfig mpkConfig, AccountEntity account) {
        if(mpkConfig == null){
            return;
        }

        TypeMPK mpkType;

        try {
            // valueOf needs the exact, case-sensitive constant name: "Blf" is accepted, "blf" is
            // logged and the slot skipped.
            mpkType = TypeMPK.valueOf(mpkConfig.type);
        } catch (NullPointerException | IllegalArgumentException e) {
            Log.e("UpdateMpk() " + e);
            e.printStackTrace();
            return;
        }

        // Example: type SpeedDial with value *8310 is stored as Acd. The *2 test comes last and
        // matches only values starting with *2, so values such as *0 or *72 keep their declared
        // type.
        if (mpkConfig.value.startsWith("*83")) {
            mpkType = TypeMPK.Acd;

        } else if (mpkConfig.value.startsWith("*86")) {
            mpkType = TypeMPK.Schedule;
        } else if (mpkConfig.value.startsWith("*85")) {
            mpkType = TypeMPK.SharedVoiceMail;
        } else if (mpkConfig.value.startsWith("*74")) {
            mpkType = TypeMPK.LineInfo;
        } else if (mpkConfig.value.startsWith("*2")) {
            mpkType = TypeMPK.Callback;
        } else if(mpkConfig.value.isEmpty()){
            mpkType = TypeMPK.None;
            return;
        }

        account.mpkList.add(new MPK(mpkConfig.label, mpkType, mpkConfig.value));
    }

    // Strips wrapping quotes from every entry; a null list becomes an empty one
    private ArrayList<String> sanitizeList(ArrayList<String> inc) {
        if (inc == null) {
            return new ArrayList<String>();
        }

        // Edits the given list in place and returns that same instance.
        for (int i = 0; i < inc.size(); i++) {
            inc.set(i, StringUtils.unwrapQuotes(inc.get(i)));
        }

        return inc;
    }

    /**
     * Call before applyTo: sipServerHosts has no constructor default and applyTo calls size() on
     * it, so a null list from JSON would throw there.
     */
    public void sanitizeFields() {
        pbxExtension = StringUtils.unwrapQuotes(pbxExtension);
        sipDisplayName = StringUtils.unwrapQuotes(sipDisplayName);
        sipAuthUsername = StringUtils.unwrapQuotes(sipAuthUsername);
        sipAuthPassword = StringUtils.unwrapQuotes(sipAuthPassword);
        sipTransport = StringUtils.unwrapQuotes(sipTransport);
        stunServer = StringUtils.unwrapQuotes(stunServer);

        enabledAudioCodecs = sanitizeList(enabledAudioCodecs);
        enabledVideoCodecs = sanitizeList(enabledVideoCodecs);
        sipServerHosts = sanitizeList(sipServerHosts);

        bwLimit = StringUtils.unwrapQuotes(bwLimit);

        sipServerNatHost = StringUtils.unwrapQuotes(sipServerNatHost);
        sipServerWanHost = StringUtils.unwrapQuotes(sipServerWanHost);
        sipServerLanHost = StringUtils.unwrapQuotes(sipServerLanHost);

        pbxHostname = StringUtils.unwrapQuotes(pbxHostname);

        sipObProxyHost = StringUtils.unwrapQuotes(sipObProxyHost);
        obProxyAuthUsername = StringUtils.unwrapQuotes(obProxyAuthUsername);
        obProxyAuthPassword = StringUtils.unwrapQuotes(obProxyAuthPassword);

        presenceOnlineStatuses = sanitizeList(presenceOnlineStatuses);

        enabledVideoCodecs = sanitizeList(enabledVideoCodecs);
        enabledAudioCodecs = sanitizeList(enabledAudioCodecs);
        sipServerHosts = sanitizeList(sipServerHosts);

    }

    /**
     * Copies settings in a fixed order. An unknown transport returns midway: credentials, servers,
     * proxy, presence and availableDomains are already set, but video, realm, DTMF, SRTP, expiry,
     * unit, keys and the interface lists are left as they were.
     */
    public void applyTo(AccountEntity account){

        List<HostEntry> updatedCandidates = new ArrayList<HostEntry>();

        account.displayName = this.sipDisplayName;

        account.pbxExtension = pbxExtension;

        // A disabled account is forced to Offline presence; an enabled one keeps its current
        // status.
        if( ! account.enabled){
            account.presenceStatus = PresenceStatus.Offline;
        }

        // Credentials are replaced only when the helper reports the new value as not
        // null-or-blank, so a provisioning without credentials keeps the account's current ones.
        if( ! StringUtils.isNullOrBlank(sipAuthUsername)) {
            account.userName = this.sipAuthUsername;
        }
        if( ! StringUtils.isNullOrBlank(sipAuthPassword)) {
            account.password = this.sipAuthPassword;
        }

        // Copied as given on every path, including when the candidates come from the
        // sip_server_host list.
        account.lanHostAddress = this.sipServerLanHost;
        account.lanPort = this.sipServerLanPort;

        account.wanHostAddress = this.sipServerWanHost;
        account.wanPort = this.sipServerWanPort;

        account.natHostAddress = this.sipServerNatHost;
        account.natPort = this.sipServerNatPort;

        // Becomes true only when at least one sip_server_host entry is parsed into a candidate.
        boolean requireSort = false;

        if(this.version == 1 ){

            if (sipServerHosts.size() > 0) {

                for(String host : this.sipServerHosts) {

                    // Limit -1 keeps trailing empty fields, so "lan:office:h:" yields four fields
                    // with an empty port, while "lan:h" has only two and is skipped below.
                    String[] parsedHost = host.split(":", -1);

                    if(parsedHost.length < 3){
                        // malformed entry, skipped
                        continue;
                    }

                    HostEntry current = new HostEntry();

                    current.setKind(parsedHost[0]);
                    current.setName(parsedHost[1]);
                    current.setHost(parsedHost[2]);

                    // Only exactly four fields read a port; with five or more the extra fields are
                    // ignored and the three-field port rules apply.
                    if( parsedHost.length == 4 ) {
                        // For nat entries a non-zero sip_server_nat_port beats the port field:
                        // with nat port 5080, "nat:edge:h:6000" gets 5080, and with nat port 0 it
                        // gets 6000.
                        if (parsedHost[0].equals("nat")) {

                            if(sipServerNatPort != 0) {
                                current.setPort(sipServerNatPort);
                            }
                            else{
                                current.setPort(StringUtils.parseIntOrDefault(parsedHost[3], sipServerPort));
                            }

                        } else {
                            current.setPort(StringUtils.parseIntOrDefault(parsedHost[3], sipServerPort));
                        }

                    } else {
                        // Three fields: nat entries take the NAT port when it is set, all other
                        // kinds take sip_server_port.
                        if (parsedHost[0].equals("nat")) {

                            if(sipServerNatPort != 0) {
                                current.setPort(sipServerNatPort);
                            }
                            else {
                                current.setPort(sipServerPort);
                            }
                        } else {
                            current.setPort(sipServerPort);
                        }
                    }

                    updatedCandidates.add(current);

                    // requireSort to trigger sortByLan logic in code below
                    requireSort = true;


                }
            }
            else{

                // With an empty host list, candidates come from the LAN, WAN and NAT fields in
                // that order, each with its own port or sip_server_port when that is 0; they keep
                // kind "" and are not sorted by prefix.
                if (!this.sipServerLanHost.isEmpty()) {
                    HostEntry host = new HostEntry();

                    host.setHost(this.sipServerLanHost);

                    if (this.sipServerLanPort == 0) {
                        host.setPort(sipServerPort);
                    } else {
                        host.setPort(sipServerLanPort);
                    }

                    updatedCandidates.add(host);
                }

                if (!this.sipServerWanHost.isEmpty()) {
                    HostEntry host = new HostEntry();

                    host.setHost(this.sipServerWanHost);

                    if (this.sipServerWanPort == 0) {
                        host.setPort(sipServerPort);
                    } else {
                        host.setPort(sipServerWanPort);
                    }
                    updatedCandidates.add(host);
                }

                if (!this.sipServerNatHost.isEmpty()) {
                    HostEntry host = new HostEntry();

                    host.setHost(this.sipServerNatHost);

                    if (sipServerNatPort == 0) {

                        host.setPort(sipServerPort);
                    } else {
                        host.setPort(sipServerNatPort);
                    }

                    updatedCandidates.add(host);
                }

                // The PBX hostname adds one candidate per positive LAN, WAN and NAT port: with LAN
                // 5060, WAN 0 and NAT 5080 it yields pbxHostname:5060 and pbxHostname:5080.
                if (!pbxHostname.isEmpty()) {
                    if (sipServerLanPort > 0) {
                        HostEntry current = new HostEntry();

                        current.setHost(pbxHostname);
                        current.setPort(sipServerLanPort);
                        updatedCandidates.add(current);
                    }
                    if (sipServerWanPort > 0) {
                        HostEntry current = new HostEntry();

                        current.setHost(pbxHostname);
                        current.setPort(sipServerWanPort);
                        updatedCandidates.add(current);
                    }
                    if (sipServerNatPort > 0) {
                        HostEntry current = new HostEntry();

                        current.setHost(pbxHostname);
                        current.setPort(sipServerNatPort);
                        updatedCandidates.add(current);
                    }
                }
            }
        }

        account.obProxyHost = this.sipObProxyHost;
        account.obProxyPort = this.sipObProxyPort;
        account.obProxyAuthUsername = this.obProxyAuthUsername;
        account.obProxyAuthPswd = this.obProxyAuthPassword;

        /* When dealing with presence group list, if none is found than fall back to default */
        account.presenceStatusList.clear();
        account.presenceStatusList.addAll(presenceOnlineStatuses);

        // An empty provisioned list, including one that sanitizeFields created from null, falls
        // back to the default labels.
        if (account.presenceStatusList.size() == 0) {
            account.presenceStatusList.addAll(PresenceLabels.presenceLabels);
        }

        /* Hosts taken from the sip_server_host list are sorted by private network prefix;
           otherwise the candidates keep their order.
         */
        account.availableDomains.clear();

        if (requireSort) {

            // Order matters: the comparator keeps the first matching index, so 172.30., 172.28.
            // and 172.40. rank ahead of the general 172. entry, and 10. ranks last.
            final List<String> sortByLan = new ArrayList<String>();
            sortByLan.add("192.168.");
            sortByLan.add("172.30.");
            sortByLan.add("172.28.");
            sortByLan.add("172.40.");
            sortByLan.add("172.");
            sortByLan.add("10.");

            // Collections.sort is stable, so hosts of equal rank keep their sip_server_host order.
            Collections.sort(updatedCandidates, new Comparator<HostEntry>() {
                @Override public int compare(HostEntry o1, HostEntry o2) {

                    int p1 = -1;
                    int p2 = -1;

                    for(int j = 0; j < sortByLan.size(); j++){

                        if(o1.getHost().startsWith(sortByLan.get(j)) && p1 == -1){
                            p1 = j;
                        }

                        if(o2.getHost().startsWith(sortByLan.get(j))&& p2 == -1){
                            p2 = j;
                        }
                    }

                    return Integer.compare(p1,p2);

                }
            });

            account.availableDomains.addAll(updatedCandidates);

        } else {
            account.availableDomains.addAll(updatedCandidates);
        }

        for (int i = 0; i < account.availableDomains.size(); i++) {
            HostEntry candidate = account.availableDomains.get(i);
            candidate.setPriority(i);
        }

        // toLowerCase makes the match case-insensitive, so "TLS" works; the account stores the
        // TransportType name as text.
        switch (sipTransport.toLowerCase()) {
            case "tcp": account.transport = TransportType.Tcp.toString(); break;
            case "udp": account.transport = TransportType.Udp.toString(); break;
            case "tls": account.transport = TransportType.Tls.toString(); break;
            default:
                // unknown transport: nothing further is applied
                return;
        }

        account.enableVideo = this.mediaEnableVideo;
        account.realm = this.sipRealm;

        // Select RFC 2833 and/or SIP INFO-based DTMF from media_dtmf_type
        account.dtmfAsSipInfo = false;
        account.dtmfAsRfc2833 = false;

        switch (this.mediaDtmfType) {
            case 1:
                account.dtmfAsRfc2833 = true;
                break;
            case 2:
                account.dtmfAsSipInfo = true;
                break;
            case 3:
                account.dtmfAsSipInfo = true;
                account.dtmfAsRfc2833 = true;
                break;
            default:
                break;
        }

        // 0 or unknown: no encryption, 1: optional SRTP, 2: mandatory SRTP
        switch (mediaSrtpEncryption) {
            default: // falls through
            case 0:
                account.mandatorySecure = false;
                account.encryption = MediaEncryption.None.toString();
                break;

            case 1:
                account.mandatorySecure = false;
                account.encryption = MediaEncryption.SRTP.toString();
                break;

            case 2:
                account.mandatorySecure = true;
                account.encryption = MediaEncryption.SRTP.toString();
                break;
        }

        // Example: registration 0 and subscription 0 give 1800 and 1800; registration 600 and
        // subscription 0 give 600 and 600.
        int regExpires = 1800;
        if(this.sipRegistrationExpires > 0){
            regExpires = this.sipRegistrationExpires;
        }

        int subExpires = regExpires;
        if(this.sipSubscriptionExpires > 0){
            subExpires = this.sipSubscriptionExpires;
        }

        account.sipRegistrationExpires = regExpires;
        account.sipSubscriptionExpires = subExpires;

        account.lineAppearance = this.lineAppearance;
        account.unitId = this.unitId;

        // The key list is rebuilt from scratch, so keys from an earlier apply do not survive.
        if(account.mpkList == null){
            account.mpkList = new ArrayList<MPK>();
        }else{
            account.mpkList.clear();
        }

        addDefaultMpks(account);

        // Keys keep slot order after the three defaults, and skipped slots close up, so mpk_3 can
        // end up fourth when mpk_1 and mpk_2 are missing.
        addMpk(this.mpkSlot1, account);
        addMpk(this.mpkSlot2, account);
        addMpk(this.mpkSlot3, account);
        addMpk(this.mpkSlot4, account);
        addMpk(this.mpkSlot5, account);
        addMpk(this.mpkSlot6, account);
        addMpk(this.mpkSlot7, account);
        addMpk(this.mpkSlot8, account);
        addMpk(this.mpkSlot9, account);
        addMpk(this.mpkSlot10, account);
        addMpk(this.mpkSlot11, account);
        addMpk(this.mpkSlot12, account);
        addMpk(this.mpkSlot13, account);
        addMpk(this.mpkSlot14, account);
        addMpk(this.mpkSlot15, account);
        addMpk(this.mpkSlot16, account);
        addMpk(this.mpkSlot17, account);
        addMpk(this.mpkSlot18, account);
        addMpk(this.mpkSlot19, account);
        addMpk(this.mpkSlot20, account);

        // A stored preferred list is rebuilt in its own order from availableDomains, matching on
        // host only: each kept entry becomes the very object of the first available entry with
        // that host, and hosts no longer available are dropped.
        if(!account.preferredNetworkInterfaces.isEmpty()) {
            List<HostEntry> temp = new ArrayList<HostEntry>();

            for( int i = 0; i< account.preferredNetworkInterfaces.size(); i++){

                HostEntry target = null;

                for(HostEntry capableInterface : account.availableDomains){

                    if(capableInterface.getHost().equals(account.preferredNetworkInterfaces.get(i).getHost())){

                        target = capableInterface;
                        break;
                    }
                }
                if(target != null){
                    temp.add(target);
                }
            }
            account.preferredNetworkInterfaces.clear();
            account.preferredNetworkInterfaces.addAll(temp);
        }else{
            // default preferred list: every available host except the "vlan" and "ovpn" kinds
            for (int i = 0; i < account.availableDomains.size(); i++) {
                HostEntry candidate = account.availableDomains.get(i);

                // Candidates built from the LAN, WAN and NAT fields have kind "", so all of them
                // pass this filter.
                if (!candidate.getKind().equals("vlan") && !candidate.getKind().equals("ovpn")){
                    // A copy rather than the shared object; its priority starts at 100 until the
                    // loop below renumbers it.
                    account.preferredNetworkInterfaces.add(new HostEntry(candidate));
                }
            }
        }

        /*
            Each entry's priority is its list position, replaced by the priority of a matching
            entry (same host and port) in the ordered interface list when there is one.
         */

        for (int i = 0; i < account.availableDomains.size(); i++) {
            HostEntry candidate = account.availableDomains.get(i);
            candidate.setPriority(i);

            if(account.orderedNetworkInterfaces.size() > 0) {
                HostEntry match = null;

                for (HostEntry item : account.orderedNetworkInterfaces) {
                    // Host and port must both match here, unlike the host-only match used to
                    // rebuild the preferred list.
                    if (item.getHost().equals(candidate.getHost()) && item.getPort() == candidate.getPort()) {
                        match = item;
                        break;
                    }
                }

                if (match != null) {
                    candidate.setPriority(match.getPriority());
                }
            }
        }

        // Entries shared with availableDomains by the rebuild above get their priority overwritten
        // here, so the availableDomains sort below also sees these preferred-list positions.
        for (int i = 0; i < account.preferredNetworkInterfaces.size(); i++) {
            HostEntry candidate = account.preferredNetworkInterfaces.get(i);
            candidate.setPriority(i);

            if(account.orderedNetworkInterfaces.size() > 0) {
                HostEntry match = null;

                for (HostEntry item : account.orderedNetworkInterfaces) {
                    if (item.getHost().equals(candidate.getHost()) && item.getPort() == candidate.getPort()) {
                        match = item;
                        break;
                    }
                }
                if (match != null) {
                    candidate.setPriority(match.getPriority());
                }
            }
        }

        // Stable sort by priority: entries with equal priority keep their current order.
        Collections.sort(account.availableDomains, new Comparator<HostEntry>() {
            @Override public int compare(HostEntry o1, HostEntry o2) {
                return Integer.compare(o1.getPriority(), o2.getPriority());
            }
        });

        Collections.sort(account.preferredNetworkInterfaces, new Comparator<HostEntry>() {
            @Override
            public int compare(HostEntry o1, HostEntry o2) {
                return Integer.compare(o1.getPriority(), o2.getPriority());
            }
        });
    }

}
