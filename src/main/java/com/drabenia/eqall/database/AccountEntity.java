/*
 * Maps one row of the accounts table to a mutable, serializable object that holds a SIP account's
 * settings: credentials, host addresses and ports, outbound proxy, STUN, DSCP marks, and several
 * list or set columns stored as TEXT. Fields marked @Ignore are not columns; they carry runtime
 * state such as registration state, presence entries and feature codes. The constructor seeds
 * every list field and a one-entry feature code set, so a freshly built entity starts with no null
 * collections. The two address methods build display strings from userName plus either the LAN
 * host and port or the default domain.
 */
package com.drabenia.eqall.database;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.Ignore;
import androidx.room.PrimaryKey;

import com.drabenia.eqall.account.mailbox.FeatureCode;
import com.drabenia.eqall.contact.PersonalContact;
import com.drabenia.eqall.mpk.MPK;
import com.drabenia.eqall.presence2.PresenceStatus;
import com.drabenia.eqall.presence2.RegistrationState2;
import com.drabenia.eqall.provisioning2.HostEntry;
import com.drabenia.eqall.util2.StringUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;

@Entity(tableName = "accounts")
public class AccountEntity implements Serializable {
    /**
     * Room treats an id of 0 as unset on insert and lets SQLite assign the next row id.
     */
    @PrimaryKey(autoGenerate = true)
    @NonNull
    @ColumnInfo(name = "id")
    public long id;

    @Nullable
    @ColumnInfo(name = "account_id")
    public String accountId;

    @Nullable
    @ColumnInfo(name = "user_name")
    public String userName;

    @Nullable
    @ColumnInfo(name = "auth_id")
    public String authId;

    @Nullable
    @ColumnInfo(name = "display_name")
    public String displayName;

    @Nullable
    @ColumnInfo(name = "password")
    public String password;

    @Nullable
    @ColumnInfo(name = "nat_host_address")
    public String natHostAddress;

    /**
     * The SQL default applies only to rows written without this column, such as rows filled in by
     * a migration; a new AccountEntity() still starts at Java's 0 here, and Room's insert writes
     * that 0.
     */
    @ColumnInfo(name = "nat_port", defaultValue = "5060")
    public int natPort;

    @Nullable
    @ColumnInfo(name = "wan_host_address")
    public String wanHostAddress;

    @ColumnInfo(name = "wan_port", defaultValue = "5060")
    public int wanPort;

    @Nullable
    @ColumnInfo(name = "lan_host_address")
    public String lanHostAddress;

    @ColumnInfo(name = "lan_port", defaultValue = "5060")
    public int lanPort;

    @Nullable
    @ColumnInfo(name = "pbx_hostname")
    public String pbxHostname;

    @Nullable
    @ColumnInfo(name = "pbx_extension")
    public String pbxExtension;

    @ColumnInfo(name = "sip_registration_expires", defaultValue = "1800")
    public int sipRegistrationExpires;

    @ColumnInfo(name = "sip_subscription_expires", defaultValue = "1800")
    public int sipSubscriptionExpires;

    @ColumnInfo(name = "transport", defaultValue = "'udp'")
    public String transport;

    @ColumnInfo(name = "realm", defaultValue = "'voip'")
    public String realm;

    @ColumnInfo(name = "ob_proxy_host", defaultValue = "'proxy.sip.voip.example'")
    public String obProxyHost;

    @ColumnInfo(name = "use_outbound_proxy", defaultValue = "true")
    public boolean useOutboundProxy;

    @ColumnInfo(name = "ob_proxy_port", defaultValue = "5060")
    public int obProxyPort;

    @Nullable
    @ColumnInfo(name = "ob_proxy_auth_username")
    public String obProxyAuthUsername;

    @Nullable
    @ColumnInfo(name = "ob_proxy_auth_pswd")
    public String obProxyAuthPswd;

    @ColumnInfo(name = "enable_video", defaultValue = "false")
    public boolean enableVideo;

    @ColumnInfo(name = "line_appearance", defaultValue = "8")
    public int lineAppearance;

    @Nullable
    @ColumnInfo(name = "unit_id")
    public String unitId;

    @Nullable
    @ColumnInfo(name = "provisioning_uri")
    public String provisioningUri;

    @ColumnInfo(name = "dtmf_as_sip_info", defaultValue = "false")
    public boolean dtmfAsSipInfo;

    @ColumnInfo(name = "dtmf_as_rfc2833", defaultValue = "true")
    public boolean dtmfAsRfc2833;

    @ColumnInfo(name = "mandatorySecure", defaultValue = "false")
    public boolean mandatorySecure;

    @ColumnInfo(name = "encryption", defaultValue = "'None'")
    public String encryption;

    /**
     * Unlike the other boolean columns, enabled is NOT NULL with no SQL default, so every insert
     * must supply it.
     */
    @ColumnInfo(name = "enabled")
    public boolean enabled;

    @ColumnInfo(name = "enable_stun", defaultValue = "false")
    public boolean enableStun;

    @ColumnInfo(name = "enable_ip6", defaultValue = "false")
    public boolean enableIp6;

    @ColumnInfo(name = "stun_server", defaultValue = "'stun.voip.example'")
    public String stunServer;

    @ColumnInfo(name = "stun_port", defaultValue = "3478")
    public int stunPort;

    @ColumnInfo(name = "enable_qos", defaultValue = "true")
    public boolean enableQos;

    @ColumnInfo(name = "sip_dscp", defaultValue = "24")
    public int sipDscp;

    @ColumnInfo(name = "audio_dscp", defaultValue = "46")
    public int audioDscp;

    @ColumnInfo(name = "video_dscp", defaultValue = "46")
    public int videoDscp;

    /**
     * SQLite's CURRENT_TIMESTAMP yields UTC text in the form "YYYY-MM-DD HH:MM:SS" when the
     * default is used.
     */
    @ColumnInfo(name = "last_missed_seen", defaultValue = "CURRENT_TIMESTAMP")
    public String lastMissedSeen;

    /**
     * The list-typed columns are stored as single TEXT values, so they depend on the type
     * converters that the database registers for the DAO.
     */
    @Nullable
    @ColumnInfo(name = "presence_status_list")
    public List<String> presenceStatusList;

    @Nullable
    @ColumnInfo(name = "mpk_list")
    public List<MPK> mpkList;

    @Nullable
    @ColumnInfo(name = "available_domains")
    public List<HostEntry> availableDomains;

    @ColumnInfo(name = "preferred_network_interfaces", defaultValue = "'[]'")
    public List<HostEntry> preferredNetworkInterfaces;
    @ColumnInfo(name = "ordered_network_interfaces", defaultValue = "'[]'")
    public List<HostEntry> orderedNetworkInterfaces;

    /**
     * This is non-null both in Java and in the schema, and it is a HashSet, so the order is not
     * kept and duplicate extensions collapse into one.
     */
    @NonNull
    @ColumnInfo(name = "configured_extension", defaultValue = "'[]'")
    public HashSet<String> configuredExtension = new HashSet<>();

    /**
     * The enum is kept in a TEXT column that defaults to 'Online' for rows written without it.
     */
    @Nullable
    @ColumnInfo(name = "presence_status", defaultValue = "'Online'")
    public PresenceStatus presenceStatus;

    /**
     * Ignored fields are not read back from the database, so a loaded entity always starts with
     * their constructor or Java defaults.
     */
    @Nullable
    @Ignore
    public RegistrationState2 registrationState;

    @Nullable
    @Ignore
    public String presenceNote;

    @Nullable
    @Ignore
    public List<PersonalContact> presenceEntries;

    /**
     * An empty string means no domain; toDisplayAddress then falls back to the bare user name.
     */
    @NonNull
    @ColumnInfo(name = "default_domain", defaultValue = "''")
    public String defaultDomain = "";

    /**
     * LinkedHashSet keeps the feature codes in insertion order, with the voicemail code first.
     */
    @Nullable
    @Ignore
    public LinkedHashSet<FeatureCode> defaultFeatureCodes;

    @Ignore
    public boolean enableCallWaiting;

    @Ignore
    public boolean autoAnswer;

    @Ignore
    public boolean registered;

    /**
     * -1 is the initial value both for a new object and for a column filled by its SQL default.
     */
    @ColumnInfo(name = "default_port", defaultValue = "-1")
    public int defaultPort = -1;

    @Ignore
    public int ringTimeout;

    @Ignore
    public int keepAliveInterval;

    @Ignore
    public int retryCount;

    /**
     * "Messages-Waiting" from the voicemail summary.
     */
    @Ignore
    public boolean hasUrgentVoicemail;

    public AccountEntity() {
        this.presenceStatusList = new ArrayList<>();
        this.mpkList = new ArrayList<>();
        this.availableDomains = new ArrayList<>();
        this.preferredNetworkInterfaces = new ArrayList<>();
        this.orderedNetworkInterfaces = new ArrayList<>();
        this.presenceEntries = new ArrayList<>();
        // The double-brace initializer creates an anonymous LinkedHashSet subclass whose instance
        // block adds one FeatureCode named "VoiceMail" with the code "*0".
        this.defaultFeatureCodes = new LinkedHashSet<FeatureCode>() {
            {
                add(new FeatureCode("VoiceMail","*0"));
            }
        };
    }

    public String toSipAddress(boolean includePort) {
        if (includePort) {
            // Locale.US keeps the %d port in ASCII digits whatever the device locale is.
            return String.format(Locale.US, "%s@%s:%d", userName, lanHostAddress, lanPort);
        } else {
            // The format here has only %s, so the default locale does not change the output.
            return String.format(Locale.getDefault(), "%s@%s", userName, lanHostAddress);
        }
    }

    /**
     * This returns "user@domain" only while a registration is active and defaultDomain is
     * non-empty; otherwise it returns userName alone.
     */
    public String toDisplayAddress() {
        // A null registrationState counts as active because it equals neither None nor Cleared.
        boolean registrationActive = registrationState != RegistrationState2.None && registrationState != RegistrationState2.Cleared;
        if (!registrationActive)
            return userName;
        if (StringUtils.isNullOrEmpty(defaultDomain))
            return userName;
        return String.format("%s@%s", userName, defaultDomain);

    }


}
