/*
 * Manages locally stored account records for clock-based codes. It opens a codec-backed record
 * store keyed by a per-install identifier, then adds records parsed from a URI, lists, finds and
 * deletes them, and computes codes and period progress. openDatabase must succeed before any store
 * call can work. loadRecords, findRecord, deleteRecord and activate call it lazily while the
 * static repository codec is still null. The static timeOffset is set asynchronously by
 * requestTimeSync and shifts both generateCode and getProgress. Failures come back as nonzero int
 * codes, not exceptions.
 */
package com.ralronia.mobile200.controller;

import android.app.Activity;
import android.content.Context;

import app.account.AccountFactory;
import app.account.AccountParser;
import app.account.AccountSettings;
import app.account.NamedImpl;
import app.account.providers.BaseProvider;
import app.sdk.core.data.record.BaseRecord;
import app.sdk.core.data.record.ConfigRecord;
import app.sdk.core.data.record.api.Callback;
import app.sdk.core.data.record.api.Codec;
import app.sdk.core.data.record.crypto.BasicRecord;
import app.sdk.core.data.record.crypto.DefaultCodec;
import app.sdk.core.data.record.crypto.DeviceCodec;
import app.net.fetch.FetchRequest;
import app.net.fetch.NetworkFetcher;
import app.sdk.core.data.record.store.DefaultRecordDatabase;
import app.sdk.core.data.record.store.RecordDatabase;
import app.sdk.core.data.record.store.SharedPrefsStore;
import app.util.AppUtils;
import app.security.AppPrefs;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONObject;

public class ActivationManager {

    /**
     * Record built by activate. It is replaced on each call, even when a later step fails. The
     * other methods never read it: generateCode and deleteRecord take their own draft parameter.
     */
    private ConfigRecord draft = new ConfigRecord();
    /**
     * Codec for the record database, keyed by the stored device label. It is static, so once
     * openDatabase sets it, every instance reuses it and the lazy openDatabase calls are skipped.
     */
    private static Codec repository;
    /**
     * Codec used only to read and write the identifier record in the shared-preferences store; it
     * is rebuilt on every openDatabase call.
     */
    private static Codec client;
    private static String dbName = "a";

    /**
     * Seconds to add to the local clock. It stays 0 until requestTimeSync gets a valid reply, and
     * it is shared by all instances.
     */
    private static int timeOffset;

    // difference in seconds between the given server time and the local clock
    private static int secondsAheadOfClock(long d) {
        // Integer division drops the milliseconds before subtracting: a server value of 1005 with
        // a local clock of 1000999 ms gives 1005 - 1000 = 5.
        return (int)(d - System.currentTimeMillis()/1000L);
    }

    private int getTimeOffset() {
        return timeOffset;
    }

    /**
     * Returns 0 once repository is ready. It loads the record with id 2 from the store named by
     * dbName. On first run that record is absent, so a random UUID label is saved and used; later
     * runs read that label back, which keeps the device id stable. Codes: 2030 if the device codec
     * fails, 2028 if saving the label yields an id of 0 or less, 2031 if the repository codec
     * fails, 2029 for any other failure.
     */
    private int openDatabase(Context context) {
        try {

            client = new DeviceCodec(context);

        } catch (Exception err) {
            err.printStackTrace();
            return 2030;
        }

        try {

            BasicRecord one = new BasicRecord();
            one.setId(2L);

            SharedPrefsStore store = new SharedPrefsStore(context, dbName);
            store.setCodec(client);

            BasicRecord master = (BasicRecord) store.load(one);
            if (master == null) {
                one.setLabel(UUID.randomUUID().toString());
                long uid = store.save(one);
                if (uid <= 0)
                    return 2028;
            } else
                one = master;

            try {
                String deviceId = one.getLabel();
                repository = new DefaultCodec(context, deviceId);
            } catch (Exception er) {
                er.printStackTrace();
                return 2031;
            }

        } catch (Exception err) {
            err.printStackTrace();
            return 2029;
        }

        return 0;
    }

    /**
     * Returns 1 without touching storage when repository is still null, 2003 if building the store
     * throws, and 0 otherwise. The store it configures is local and dropped on return.
     */
    private int persistDatabase(Activity owner) {

        try {
            if (repository == null)
                return 1;
            SharedPrefsStore store = new SharedPrefsStore(owner, dbName);
            store.setCodec(repository);
        } catch (Exception err) {
            err.printStackTrace();
            return 2003;
        }
        return 0;
    }

    /**
     * Fills buffer with every stored record and returns 0, or 2006 on any exception. The buffer is
     * cleared in both branches, so it ends empty, with 0 returned, when the database cannot be
     * opened. Every stored record must be a ConfigRecord; otherwise the cast throws and the buffer
     * keeps only the records copied before it.
     */
    int loadRecords(Context context, List<ConfigRecord> buffer) {

        try {
            RecordDatabase db;

            // The code returned by openDatabase is ignored; success is judged only by whether
            // repository became non-null.
            if (repository == null)
                openDatabase(context);

            if (repository != null) {
                db = new DefaultRecordDatabase(context);
                db.setCodec(repository);

                ArrayList<BaseRecord> records = db.findAll();

                buffer.clear();
                for (BaseRecord rec : records) {
                    buffer.add((ConfigRecord) rec);
                }

            } else
                buffer.clear();

        } catch(Exception e) {
            e.printStackTrace();
            return 2006;
        }

        return 0;
    }

    /**
     * Runs openDatabase, persistDatabase and loadRecords in that order and returns the first
     * nonzero code; 2000 covers an unexpected exception. The loaded records are discarded, and
     * only their count is passed on.
     */
    int initialize(Activity owner) {
        try {
            int rc = this.openDatabase(owner);
            if (rc != 0) return rc;

            rc = this.persistDatabase(owner);
            if (rc != 0) return rc;

            ArrayList<ConfigRecord> recs = new ArrayList<>();
            rc = this.loadRecords(owner, recs);

            AppUtils.touch(recs.size());

            return rc == 0 ? 0 : rc;
        } catch (Exception e) {
            e.printStackTrace();
            return 2000;
        }
    }

    /**
     * Returns whatever findById gives for the id, or null if any step throws.
     */
    ConfigRecord findRecord(Context ctxt, long id) {
        ConfigRecord target = null;
        try {

            RecordDatabase db;

            if (repository == null)
                openDatabase(ctxt);

            db = new DefaultRecordDatabase(ctxt);
            db.setCodec(repository);
            target = db.findById(id);

        } catch(Exception ex) {
            ex.printStackTrace();
            target = null;
        }
        return target;
    }

    /**
     * Returns 0 when the delete reports an id above 0, 2007 when it reports 0 or less, and 2008 if
     * opening or deleting throws.
     */
    int deleteRecord(Activity context, ConfigRecord draft) {

        long newId;
        try {
            RecordDatabase db;

            if (repository == null)
                openDatabase(context);

            db = new DefaultRecordDatabase(context);
            db.setCodec(repository);

            newId = db.delete(draft);
        } catch (Exception e) {
            e.printStackTrace();
            return 2008;
        }

        if (newId <= 0) {
            return 2007;
        }
        return 0;
    }

    /**
     * Starts a fetch of the time URL from AppPrefs and returns without waiting; timeOffset changes
     * only later, inside the callback.
     */
    void requestTimeSync(Context ctxt) {
        FetchRequest params = new FetchRequest();
        params.url = AppPrefs.getTimeUrl(ctxt);
        params.context = ctxt;

        new NetworkFetcher().fetch(1, params, new Callback() {
            @Override
            public void onResult(int resultCode, List buffer) {

                // A failed fetch, or a reply that is not exactly one body, leaves timeOffset as it
                // was.
                if (resultCode != 0)
                    return;

                if (buffer.size() != 1)
                    return;

                try {
                    // The body must be JSON with a numeric time field in seconds, such as
                    // {"time":1005}; anything else throws and is swallowed below.
                    String body = (String) buffer.get(0);
                    JSONObject jsonObject = new JSONObject(body);
                    long timeValue = jsonObject.getLong("time");
                    timeOffset = secondsAheadOfClock(timeValue);

                } catch (Throwable th) {
                    // keep the previous offset on a malformed response
                }
            }
        });
    }

    /**
     * Builds an account from the record's label alone and lets the parser write the code into
     * codeValue, shifted by timeOffset. A nonzero parser code is passed through; otherwise 0 is
     * returned.
     */
    int generateCode(Activity caller, ConfigRecord draft, StringBuffer codeValue) {
        NamedImpl account = new NamedImpl();
        account.setName(draft.getLabel());
        AccountParser parser;

        parser = new AccountFactory().createParser();
        int rc = parser.generateCode(account, codeValue, getTimeOffset());
        if (rc != 0)
            return rc;

        return 0;
    }

    /**
     * Parses the URI into a new record and saves it, returning 0 on success. Codes: 2021 if the
     * URI does not parse, 2022 if settings cannot be derived, 2027 if a stored record has the same
     * mode and key, 2020 if saving throws, 2019 if the save returns an id of 0 or less.
     */
    int activate(Activity context, String uri) {

        NamedImpl parsed = new NamedImpl();
        AccountSettings settings;

        AccountParser parser;
        parser = new AccountFactory().createParser();

        int rc = parser.parseUri(uri, parsed);
        if (rc != 0)
            return 2021;

        draft = new ConfigRecord();
        draft.setLabel(parsed.getName());

        settings = new AccountSettings();
        rc = parser.parseToSettings(parsed, settings);
        if (rc != 0)
            return 2022;

        draft.setLabel(parsed.getName());
        draft.setKey(settings.getLabel());
        draft.setExtra(settings.getIssuer());
        draft.setMode(settings.getType());

        List<ConfigRecord> buffer = new ArrayList<ConfigRecord>();

        // Duplicates are matched on mode and key joined by an underscore, so mode M with key K
        // gives M_K on both sides. The check is skipped, and saving goes ahead, when loadRecords
        // returns nonzero.
        if (this.loadRecords(context, buffer) == 0 && buffer.size() > 0) {
            for(ConfigRecord rec : buffer) {
                String tag = rec.getMode() + "_" + rec.getKey();
                String tag2 = draft.getMode() + "_" + draft.getKey();
                if (tag.equals(tag2))
                    return 2027;
            }
        }

        long newId;
        try {
            RecordDatabase recordDb;

            if (repository == null)
                openDatabase(context);

            recordDb = new DefaultRecordDatabase(context);
            recordDb.setCodec(repository);

            newId = recordDb.save(draft);

        } catch (Exception e) {
            e.printStackTrace();
            return 2020;
        }

        if (newId <= 0) {
            return 2019;
        }
        return 0;
    }

    /**
     * Returns {period index, percent of the current period elapsed} using the offset-corrected
     * clock. With a period of 30 and a corrected time of 1000, the index is 33, and (1001 % 30) =
     * 11 gives 11 * 100 / 30 = 36.
     */
    int[] getProgress(Activity caller) {
        int[] result = new int[2];
        int totalValue;
        int timeValue;

        BaseProvider settings = new BaseProvider();

        int now = (int) (System.currentTimeMillis() / 1000);

        now += getTimeOffset();

        timeValue = now / settings.getPeriod();

        totalValue = (int) ((((now + 1) % settings.getPeriod()) * 100.0F) / settings.getPeriod());

        // At the last second of a period, (now + 1) % period is 0, which would give 0%; 100 is
        // reported instead. Example: time 1019 with period 30, since 1020 % 30 = 0.
        if (0 == ((now + 1) % settings.getPeriod())) {
            totalValue = 100;
        }

        result[0] = timeValue;
        result[1] = totalValue;

        return result;
    }

    /**
     * Package-private and empty; storage is opened lazily or through initialize.
     */
    ActivationManager() {

    }
}
