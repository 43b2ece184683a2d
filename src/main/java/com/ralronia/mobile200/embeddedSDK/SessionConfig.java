/*
 * Serializable set of record details with getters and setters; strings start empty and numbers
 * start at 0. equals and hashCode compare all twenty-one fields through values(), including those
 * without getters, so two configs are equal only when every field matches.
 */
package com.ralronia.mobile200.embeddedSDK;

import java.io.Serializable;
import java.util.Arrays;

/*
 Details of a record, filled by the session handler from the record's SessionState.
 */
public class SessionConfig implements Serializable {

	private String name = "";
	private String title = "";
	private String path = "";
	private String host = "";
	private String token = "";
	private String url = "";
	private int code;
	private int count;
	private int level;
	private int pageIndex;
	private int pages;
	private int size;
	private int total;
	private int mode;
	private int timeout;
	private int limit;
	private int offset;
	private int version;
	private int step;
	private int retries;
	private int flags;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	// The same field as setHost(String): the later call keeps its value.
	public void setHost(int host) {
		this.host = String.valueOf(host);
	}

	public void setToken(String token) {
		this.token = token;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public int getCode() {
		return code;
	}

	public void setCode(int code) {
		this.code = code;
	}

	public int getCount() {
		return count;
	}

	public int getLevel() {
		return level;
	}

	public void setLevel(int level) {
		this.level = level;
	}

	public int getPageIndex() {
		return pageIndex;
	}

	public void setPageIndex(int pageIndex) {
		this.pageIndex = pageIndex;
	}

	public int getPages() {
		return pages;
	}

	public void setPages(int pages) {
		this.pages = pages;
	}

	public int getSize() {
		return size;
	}

	public void setSize(int size) {
		this.size = size;
	}

	public int getTotal() {
		return total;
	}

	public void setTotal(int total) {
		this.total = total;
	}

	public void setMode(int mode) {
		this.mode = mode;
	}

	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}

	public void setLimit(int limit) {
		this.limit = limit;
	}

	public void setOffset(int offset) {
		this.offset = offset;
	}

	public void setVersion(int version) {
		this.version = version;
	}

	public void setStep(int step) {
		this.step = step;
	}

	public void setRetries(int retries) {
		this.retries = retries;
	}

	public void setFlags(int flags) {
		this.flags = flags;
	}

	/**
	 * The order of the fields here fixes both equals and hashCode; a new field counts in them only
	 * when it is added here.
	 */
	private Object[] values() {
		return new Object[] {name, title, path, host, token, url, code, count, level, pageIndex, pages,
				size, total, mode, timeout, limit, offset, version, step, retries, flags};
	}

	@Override
	public boolean equals(Object other) {
		// Arrays.equals compares the boxed numbers and the strings with equals, so setHost(5) and
		// setHost("5") make the same value.
		return other instanceof SessionConfig && Arrays.equals(values(), ((SessionConfig) other).values());
	}

	@Override
	public int hashCode() {
		// Built from the same array as equals, so equal configs get equal hash codes.
		return Arrays.hashCode(values());
	}
}
