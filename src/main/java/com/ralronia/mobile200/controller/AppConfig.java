/*
 * Holds fixed build settings as static methods: feature switches, PIN length bounds, retry and
 * timeout numbers, security check policies, a named server list, and the operation names and
 * endpoint paths used for service calls. Every value is a literal, so no state is kept and nothing
 * is read at runtime. getServerName is the only method with logic: it maps a server address back
 * to its display name through getServers.
 */
package com.ralronia.mobile200.controller;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class AppConfig {

    public static boolean isPushEnabled() {
        return true;
    }

    static boolean isTestMode() {
        return false;
    }

    public static boolean isQrScanEnabled() {
        return true;
    }

    static boolean isAutoActivate() {
        return true;
    }

    static boolean isOfflineMode() {
        return false;
    }

    public static boolean isServerInputEnabled() {
        return true;
    }

    static boolean isEmulatorCheckEnabled() {
        return true;
    }

    public static boolean isWelcomeButtonEnabled() {
        return true;
    }

    public static boolean isFingerprintAllowed() {
        return true;
    }

    static boolean isRootCheckEnabled() {
        return true;
    }

    public static boolean isVerboseLogging() {
        return true;
    }

    static int getMaxPinLength() {
        return 8;
    }

    static int getMinPinLength() {
        return 4;
    }

    public static String getAlphanumericPattern() {
        return "^[A-Za-z0-9]$";
    }

    static boolean isLegacyMode() {
        return false;
    }

    public static int getRetryLimit() {
        return 20;
    }

    /**
     * A new map is built on every call, so a caller editing the result does not affect later
     * calls. Insertion order sets both the listing order and the search order in getServerName.
     */
    public static LinkedHashMap<String, String> getServers() {
        LinkedHashMap<String, String> items = new LinkedHashMap<>();
        items.put("Demo Server", "https://demo.example");
        items.put("Internal", "https://internal.example");
        return items;
    }


    /**
     * Searches by value in insertion order, and the first server whose address equals the argument
     * wins. An unmatched or null address returns custom_server.
     */
    public static String getServerName(String address) {
        Set<Map.Entry<String, String>> set = getServers().entrySet();
        Iterator<Map.Entry<String, String>> it = set.iterator();
        while (it.hasNext()) {
            Map.Entry<String, String> entry = it.next();
            if (entry.getValue().equals(address))
                return entry.getKey();
        }
        return "custom_server";
    }

    public static int getMaxAttempts() {
        return 3;
    }

    public static int getConnectTimeout() {
        return 20;
    }

    /**
     * Operation names are plain string literals, so a misspelling is not caught at compile time
     * and only surfaces when a request is made.
     */
    static String getAuthenticationPushOperation() {
        return "WSRalroNiaReceiveAuthenticationPush";
    }

    static String getAuthorizationPushOperation() {
        return "WSRalroNiaReceiveAuthorizationPush";
    }

    static String getRegisterCodePushOperation() {
        return "WSRalroNiaRegisterCodePush";
    }

    static String getChallengePushOperation() {
        return "WSRalroNiaReceiveChallengeResponsePush";
    }

    static String getSignaturePushOperation() {
        return "WSRalroNiaReceiveSignaturePush";
    }

    static String getSyncOperation() {
        return "WSRalroNiaMobileSync";
    }

    static String getConfigOperation() {
        return "WSRalroNiaMobileGetConfig";
    }

    static String getMigrateOperation() {
        return "WSRalroNiaMobileMigrate";
    }

    static String getBlockOperation() {
        return "WSRalroNiaMobileBlock";
    }

    public static String getEmulatorPolicy() {
        return "block";
    }

    public static String getRootPolicy() {
        return "block";
    }

    static String getUnblockOperation() {
        return "WSRalroNiaMobileUnblock";
    }

    static String getActivate1Operation() {
        return "WSDataBlinkMobileActivate1";
    }

    static String getActivate2Operation() {
        return "WSDataBlinkMobileActivate2";
    }

    static String getManagementEndpoint() {
        return "/wsmp/wsdatablinkmobilepluginmanagement?wsdl";
    }

    static String getRequestEndpoint() {
        return "/wsmp/wsdatablinkmobilepluginrequest?wsdl";
    }

    public static int getVersion() {
        return 1;
    }

}
