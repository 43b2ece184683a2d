/*
 * Declares the record-level command set. Every operation returns an int status and hands results
 * back through StringBuffer and Vector arguments that the caller supplies and the implementation
 * fills. Most calls take a DataRecord, some take a Session, or a
 * RalroniaMobile200EmbeddedSDK_AppBlob with a Counter, and a few take only strings and vectors.
 * Overloads share names such as dispatch, query and update and are told apart by their parameter
 * types alone.
 */
package com.ralronia.mobile200.embeddedSDK.handler;

import com.ralronia.mobile200.embeddedSDK.ColumnSet;
import com.ralronia.mobile200.embeddedSDK.Counter;
import com.ralronia.mobile200.embeddedSDK.DataRecord;
import com.ralronia.mobile200.embeddedSDK.RalroniaMobile200EmbeddedSDK_AppBlob;
import com.ralronia.mobile200.embeddedSDK.Session;
import com.ralronia.mobile200.embeddedSDK.SessionConfig;

import java.util.Vector;

public interface CommandHandler {

	public int check(DataRecord s, String s1);

	public int count(DataRecord s, String s1);

	public int delete(DataRecord record, String property);

	public int delete(DataRecord s, Vector<String> byKey, StringBuffer ilength);

	public int delete(String serviceName, Vector<String> ivalues);

	public int dispatch(DataRecord record);

	public int dispatch(DataRecord record, ColumnSet value);

	public int dispatch(DataRecord record, SessionConfig config);

	/**
	 * Because the dispatch overloads on a DataRecord differ only in their second parameter's type
	 * (String, ColumnSet, SessionConfig, StringBuffer), passing a bare null there is ambiguous at
	 * compile time and needs a cast.
	 */
	public int dispatch(DataRecord userInfo, String eventName);

	public int dispatch(DataRecord userInfo, String s, StringBuffer ivalue1);

	public int dispatch(DataRecord userInfo, String s, StringBuffer ivalue1, StringBuffer ilength, Vector<String> ivalues);

	public int dispatch(DataRecord userInfo, String s, StringBuffer ivalue1, Vector<String> ivalues);

	public int dispatch(DataRecord userInfo, String s, Vector<String> ivalues, StringBuffer ivalue);

	public int dispatch(DataRecord userInfo, String s1, String s2, String s3, StringBuffer ivalue);

	public int dispatch(DataRecord userInfo, StringBuffer ilength);

	public int dispatch(DataRecord userInfo, Vector<String> ivalues, StringBuffer ivalue1);

	public int dispatch(DataRecord userInfo, boolean createIfNeeded, String s, StringBuffer ivalue, StringBuffer ivalue1);

	public int dispatch(RalroniaMobile200EmbeddedSDK_AppBlob userData);

	public int dispatch(RalroniaMobile200EmbeddedSDK_AppBlob userData, Counter counter);

	public int dispatch(Session s, String s1);

	public int dispatch(String eventName, Vector<String> byKey);

	public int dispatch(Vector<String> byKey, StringBuffer ilength);

	public int fetch(DataRecord s, String s1);

	public int find(DataRecord s, String s1);

	public int insert(DataRecord s, String serviceName);

	public int insert(DataRecord s, Vector<String> byKey, StringBuffer ilength);

	public int query(DataRecord record, ColumnSet value);

	public int query(DataRecord s);

	public int query(DataRecord s, String s1);

	public int query(DataRecord s, String s1, StringBuffer ibody);

	public int query(DataRecord s, Vector<String> byKey, StringBuffer ibody);

	public int query(Session s, String s1);

	public int query(String serviceName, Vector<String> ivalues);

	public int query(Vector<String> ikey, StringBuffer idata0);

	public int update(DataRecord record, ColumnSet value);

	public int update(DataRecord s, String property);

	public int update(DataRecord s, Vector<String> byKey, StringBuffer ibody);

	public int update(String serviceName, Vector<String> ivalues);

	public int verify(DataRecord s, String s1);
}
