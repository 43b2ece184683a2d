/*
 * Holds an embedded SDK configuration and lazily creates one session and one push client, reusing
 * them on later calls. createSession replaces both the config and the session, while getSession
 * builds a session only when none exists yet.
 */
package app.security;

import android.content.Context;

import com.ralronia.mobile200.controller.AppConfig;
import com.ralronia.mobile200.embeddedSDK.EmbeddedSdk;
import com.ralronia.mobile200.embeddedSDK.PushClient;
import com.ralronia.mobile200.embeddedSDK.SdkSession;

/**
 * Lazily creates and holds the embedded SDK session and client.
 *
 *
 */
public class SdkProvider {
    private PushClient client;
    private SdkSession session;

    EmbeddedSdk config;

    public SdkProvider(EmbeddedSdk config) {
        this.config = config;
    }

    /**
     * Uses the lazily created client and the configured connect timeout.
     */
    public int queryStatus(final Context context) {
        return getClient(context).countPushes(AppConfig.getConnectTimeout());
    }

    /**
     * Replaces the current session, so later getSession and getDao calls return this one.
     */
    public SdkSession createSession(Context context, EmbeddedSdk config) {
        this.config = config;
        session = new SdkSession(context, this.config);
        return session;
    }

    public boolean isConfigMissing() {
        return config == null;
    }

    /**
     * Builds with whatever config is held, which may be null; isConfigMissing reports that case.
     */
    public SdkSession getSession(Context context) {
        if (session == null) {
            session = new SdkSession(context, config);
        }

        return session;
    }

    public SdkSession getDao(Context context) {
        return getSession(context);
    }

    /**
     * Removes every stored token.
     */
    public void reset(Context context) {
        new BlobDatabase(context).deleteAll();
    }


    public PushClient getClient(Context context) {
        if (client == null) {
            client = new PushClient(context);
        }

        return client;
    }
}
