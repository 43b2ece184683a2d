package com.ralronia.mobile200.controller;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class AppConfig {

    public static boolean isPushEnabled() {
        boolean pushService = true;
        return pushService;
    }

    static boolean isTestMode() {
        return false;
    }

    public static boolean isQrScanEnabled() {
        return true;
    }

    static boolean isAutoActivate() {
        boolean enabled = true;
        return enabled;
    }

    static boolean isOfflineMode() {
        boolean offlineMode = false;
        return offlineMode;
    }

    public static boolean isServerInputEnabled() {
        boolean syncService = true;
        return syncService;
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
        boolean tracingEnabled = true;
        return tracingEnabled;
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
        boolean legacy = false;
        return legacy;
    }

    public static int getRetryLimit() {
        int count = 5*4;
        return count;
    }

    public static LinkedHashMap<String, String> getServers() {
        LinkedHashMap<String, String> items = new LinkedHashMap<>();
        items.put("Demo Server", "https://demo.example");
        items.put("Internal", "https://internal.example");
        return items;
    }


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

    static String getAuthenticationPushOperation() {
        String ws = "WSRalroNiaReceiveAuthenticationPush";
        return ws;
    }

    static String getAuthorizationPushOperation() {
        String ws = "WSRalroNiaReceiveAuthorizationPush";
        return ws;
    }

    static String getRegisterCodePushOperation() {
        String ws = "WSRalroNiaRegisterCodePush";
        return ws;
    }

    static String getChallengePushOperation() {
        String ws = "WSRalroNiaReceiveChallengeResponsePush";
        return ws;
    }

    static String getSignaturePushOperation() {
        String ws = "WSRalroNiaReceiveSignaturePush";
        return ws;
    }

    static String getSyncOperation() {
        String ws = "WSRalroNiaMobileSync";
        return ws;
    }

    static String getConfigOperation() {
        String ws = "WSRalroNiaMobileGetConfig";
        return ws;
    }

    static String getMigrateOperation() {
        String ws = "WSRalroNiaMobileMigrate";
        return ws;
    }

    static String getBlockOperation() {
        String ws = "WSRalroNiaMobileBlock";
        return ws;
    }

    public static String getEmulatorPolicy() {
        return "block";
    }

    public static String getRootPolicy() {
        return "block";
    }

    static String getUnblockOperation() {
        String ws = "WSRalroNiaMobileUnblock";
        return ws;
    }

    static String getActivate1Operation() {
        String ws = "WSDataBlinkMobileActivate1";
        return ws;
    }

    static String getActivate2Operation() {
        String ws = "WSDataBlinkMobileActivate2";
        return ws;
    }

    static String getManagementEndpoint() {
        String ws = "/wsmp/wsdatablinkmobilepluginmanagement?wsdl";
        return ws;
    }

    static String getRequestEndpoint() {
        String ws = "/wsmp/wsdatablinkmobilepluginrequest?wsdl";
        return ws;
    }

    public static int getVersion() {
        return 1;
    }

}
