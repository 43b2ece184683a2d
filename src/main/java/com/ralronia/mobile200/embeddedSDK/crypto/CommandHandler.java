/*
 * Declares a contract of many overloaded operations that all return int, nearly all taking a
 * UserInfo and a KeyHolder plus some mix of strings, a Vector of tokens, an int code, a flag, a
 * SessionState and StringBuffer arguments. CommandHandlerFactory.create gives callers a
 * CommandHandlerImpl typed as this interface. No method declares a checked exception, so an
 * implementation can report failure only through its int result or an unchecked exception.
 */
package com.ralronia.mobile200.embeddedSDK.crypto;

import java.util.Vector;
import com.ralronia.mobile200.embeddedSDK.session.KeyHolder;

public interface CommandHandler {

	/**
	 * Java picks among these dispatch overloads at compile time from the static argument types,
	 * not from the runtime objects, so changing a variable's declared type can change which method
	 * runs.
	 */
	public int dispatch(final KeyHolder keyHolder, final String value,
			final Vector<String> tokens);

	public int dispatch(final KeyHolder keyHolder, final Vector<String> tokens,
			final StringBuffer response);

	public int dispatch(final UserInfo userInfo, final KeyHolder keyHolder);

	public int dispatch(final UserInfo userInfo, final KeyHolder keyHolder,
			final int code);

	public int dispatch(final UserInfo userInfo, final KeyHolder keyHolder,
			final SessionState state);

	public int dispatch(final UserInfo userInfo, final KeyHolder keyHolder,
			final String value);

	public int dispatch(final UserInfo userInfo, final KeyHolder keyHolder,
			final String first, final String second, final String third,
			final StringBuffer response);

	public int dispatch(final UserInfo userInfo, final KeyHolder keyHolder,
			final String value, final StringBuffer response);

	public int dispatch(final UserInfo userInfo, final KeyHolder keyHolder,
			final String value, final StringBuffer firstResponse,
			final StringBuffer secondResponse, final Vector<String> tokens);

	public int dispatch(final UserInfo userInfo, final KeyHolder keyHolder,
			final String value, final Vector<String> tokens, final StringBuffer response);

	/**
	 * Passing a literal null as the third argument is ambiguous at least between this StringBuffer
	 * overload and the String one, and will not compile without a cast; an int argument always
	 * selects the code overload.
	 */
	public int dispatch(final UserInfo userInfo, final KeyHolder keyHolder,
			final StringBuffer response);

	public int dispatch(final UserInfo userInfo, final KeyHolder keyHolder,
			final Vector<String> tokens, final StringBuffer response);

	public int dispatch(final UserInfo userInfo, final KeyHolder keyHolder,
			final boolean flag, final String value,
			final StringBuffer firstResponse, final StringBuffer secondResponse);

	/**
	 * Has the same parameter types as the dispatch overload taking String, Vector, StringBuffer,
	 * only in a different order, so swapping the last two arguments silently selects that other
	 * method.
	 */
	public int dispatch(final UserInfo userInfo, final KeyHolder keyHolder,
			final String value, final StringBuffer response,
			final Vector<String> tokens);

	/**
	 * query, update and remove reuse parameter shapes already used by dispatch, so only the method
	 * name distinguishes these operations at a call site.
	 */
	public int query(final KeyHolder keyHolder, final String value,
			final Vector<String> tokens);

	public int query(final KeyHolder keyHolder, final Vector<String> tokens,
			final StringBuffer response);

	public int query(final UserInfo userInfo, final KeyHolder keyHolder);

	public int query(final UserInfo userInfo, final KeyHolder keyHolder, final String value);

	public int query(final UserInfo userInfo, final KeyHolder keyHolder,
			final String value, final StringBuffer response);

	public int query(final UserInfo userInfo, final KeyHolder keyHolder,
			final StringBuffer response);

	public int query(final UserInfo userInfo, final KeyHolder keyHolder,
			final Vector<String> tokens, final StringBuffer response);

	public int update(final KeyHolder keyHolder, final String value,
			final Vector<String> tokens);

	public int update(final UserInfo userInfo, final KeyHolder keyHolder);

	public int update(final UserInfo userInfo, final KeyHolder keyHolder, final String value);

	public int update(final UserInfo userInfo, final KeyHolder keyHolder,
			final String value, final StringBuffer response);

	public int update(final UserInfo userInfo, final KeyHolder keyHolder,
			final StringBuffer response);

	public int update(final UserInfo userInfo, final KeyHolder keyHolder,
			final Vector<String> tokens, final StringBuffer response);

	public int remove(final KeyHolder keyHolder, final String value,
			final Vector<String> tokens);

	public int remove(final UserInfo userInfo, final KeyHolder keyHolder,
			final String value);

	public int remove(final UserInfo userInfo, final KeyHolder keyHolder,
			final Vector<String> tokens, final StringBuffer response);

	public int insert(final UserInfo userInfo, final KeyHolder keyHolder,
			final String value);

	public int insert(final UserInfo userInfo, final KeyHolder keyHolder,
			final Vector<String> tokens, final StringBuffer response);

	public int apply(final UserInfo userInfo, final KeyHolder keyHolder,
			final String value);

	/**
	 * From here the parameters are not declared final; final on an interface parameter binds no
	 * implementation, so both forms look the same to callers and implementers.
	 */
	public int fetch(UserInfo userInfo, KeyHolder keyHolder, String value);

	public int process(UserInfo userInfo, KeyHolder keyHolder, String value);

	public int handle(UserInfo userInfo, KeyHolder keyHolder, String value);

	public int invoke(UserInfo userInfo, KeyHolder keyHolder, String value);

	public int check(UserInfo userInfo, KeyHolder keyHolder, String value);

	public int resolve(UserInfo userInfo, KeyHolder keyHolder, String value);

}
