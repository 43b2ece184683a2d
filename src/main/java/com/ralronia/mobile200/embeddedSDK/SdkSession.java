/*
 * Maps DataRecord objects to rows of _blobInfos and back. Reading wraps each row's blob in a new
 * record bound to this sdk, so the record's details are read from the blob through it. Writing
 * stores the blob and also copies the URL, serial and kind into columns, so rows can be matched
 * without decoding. Each method opens its own BlobDatabase and closes it after writes, so no
 * connection is held between calls. The static PIN methods use SecureStorage and wrap any failure
 * in IOException.
 */
package com.ralronia.mobile200.embeddedSDK;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import app.security.BlobDatabase;
import app.security.SecureStorage;
import app.security.BlobInfo;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/*
 The token store of one context: every token is a row of BlobDatabase's _blobInfos holding the
 record's blob, its server URL, its session id (_label, the key of an update) and its kind. The records
 are read through the given SDK. The app PIN is kept in SecureStorage under "pin".
 */
public class SdkSession {

	private final Context context;
	private final EmbeddedSdk sdk;

	public SdkSession(Context context, EmbeddedSdk sdk) {
		this.context = context;
		this.sdk = sdk;
	}

	public static String getPin(Context context) throws IOException {
		try {
			return new SecureStorage(context, "pin").load(context);
		} catch (Exception e) {
			throw new IOException(e);
		}
	}

	/**
	 * A null PIN removes the saved one.
	 */
	public static void setPin(Context context, String pin) throws IOException {
		try {
			if (pin == null)
				new SecureStorage(context, "pin").remove(context);
			else
				new SecureStorage(context, "pin").store(context, pin);
		} catch (Exception e) {
			throw new IOException(e);
		}
	}

	/**
	 * Every stored token, selected rows first.
	 */
	public List<DataRecord> loadRecords() {
		List<DataRecord> records = new ArrayList<>();
		for (BlobInfo row : new BlobDatabase(context).getSortedBlobInfos()) {
			DataRecord record = new DataRecord(sdk);
			// Only the blob is read back; the _url, _label and _type columns are not, so the
			// record's details come from the blob alone.
			record.getBlob().setData(row.getBlob());
			records.add(record);
		}
		return records;
	}

	/**
	 * The token with this name (serial) and server URL, null when none.
	 */
	public DataRecord findRecord(String serial, String url) throws IOException, SQLException, ClassNotFoundException {
		for (DataRecord record : loadRecords()) {
			// Both fields must match; Objects.equals counts two nulls as equal.
			if (Objects.equals(record.getDetailName(), serial) && Objects.equals(record.getDetailNote(), url))
				return record;
		}
		return null;
	}

	/**
	 * Writes the token over its row, or adds a row for a new one. 0 when stored.
	 */
	public int updateRecord(DataRecord record) throws SQLException, ClassNotFoundException {
		ContentValues values = new ContentValues();
		values.put("_blob", record.getBlob().getData());
		values.put("_url", record.getDetailNote());
		values.put("_label", record.getDetailSource());
		values.put("_type", String.valueOf(record.getDetailOffset()));
		SQLiteDatabase db = new BlobDatabase(context).getWritableDatabase();
		try {
			// Matches by _label; when no row has this serial, the method goes on to insert one.
			if (db.update("_blobInfos", values, "_label = ?", new String[]{record.getDetailSource()}) > 0)
				return 0;
			// New rows start unselected, so they sort after any selected token.
			values.put("_selected", "false");
			// insert returns -1 on failure, which maps to 1.
			return db.insert("_blobInfos", null, values) > 0 ? 0 : 1;
		} finally {
			db.close();
		}
	}

	public int update(DataRecord record) throws SQLException, ClassNotFoundException {
		return updateRecord(record);
	}

	/**
	 * Removes the row holding the token's blob, also when the blob no longer decodes; returns the
	 * number of rows removed.
	 */
	public int deleteRecord(DataRecord record) {
		SQLiteDatabase db = new BlobDatabase(context).getWritableDatabase();
		try {
			// Matches the blob exactly, so a record whose blob changed after loading matches no
			// row and 0 is returned.
			return db.delete("_blobInfos", "_blob = ?", new String[]{record.getBlob().getData()});
		} finally {
			db.close();
		}
	}

	/**
	 * The app's own entry: state 1 once an app PIN is saved.
	 */
	public Account getCurrent() throws IOException, ClassNotFoundException {
		// A storage error is thrown as IOException rather than giving state 0.
		return new Account(getPin(context) != null ? 1 : 0);
	}

	/**
	 * One entry per stored token, its state being the token's kind.
	 */
	public List<Account> getRecords() throws SQLException, ClassNotFoundException {
		List<Account> accounts = new ArrayList<>();
		for (DataRecord record : loadRecords()) {
			// getDetailOffset is the value written to the _type column.
			accounts.add(new Account(record.getDetailOffset()));
		}
		return accounts;
	}
}
