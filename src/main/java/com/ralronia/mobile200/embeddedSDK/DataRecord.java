/*
 * Wraps a blob and a SessionConfig whose contents come from a CommandHandler. The constructor
 * registers the record with the handler, and the setters pass their argument to the handler
 * instead of storing it. Every detail getter first has the handler refresh the SessionConfig, so
 * reading several details makes one handler call per value.
 */
package com.ralronia.mobile200.embeddedSDK;

import com.ralronia.mobile200.embeddedSDK.handler.CommandHandler;

import java.io.Serializable;
import java.util.Objects;

public class DataRecord implements Serializable {

	protected RalroniaMobile200EmbeddedSDK_Blob blob;
	protected SessionConfig details;
	protected int version;
	private int recordId;

	private CommandHandler handler;

	/**
	 * The handler must be non-null, since dispatch is called on it at once. Its return value
	 * becomes recordId, which has no setter.
	 */
	public DataRecord(CommandHandler provider) {
		this.handler = provider;
		blob = new RalroniaMobile200EmbeddedSDK_Blob();
		details = new SessionConfig();
		recordId = handler.dispatch(this);
	}

	public RalroniaMobile200EmbeddedSDK_Blob getBlob() {
		return this.blob;
	}

	public void setVersion(int version) {
		this.version = version;
	}

	public void setBlob(RalroniaMobile200EmbeddedSDK_Blob blob) {
		this.blob = blob;
	}

	/**
	 * None of the four forwarding setters keeps its argument: label, description, title and owner
	 * go to update, check, find and delete respectively.
	 */
	public void setLabel(String label) {
		this.handler.update(this, label);
	}

	/**
	 * Detail getters read differently named SessionConfig fields; for example, getDetailCode
	 * returns getCount and getDetailStatus returns getSize.
	 */
	public int getDetailCode() {
		return getDetails().getCount();
	}

	public void setDescription(String description) {
		this.handler.check(this, description);
	}

	public int getVersion() {
		return version;
	}

	public void setTitle(String title) {
		this.handler.find(this, title);
	}

	/**
	 * Creates details when null, then refreshes it through the handler on every call if a handler
	 * is set.
	 */
	public SessionConfig getDetails() {
		if (details==null) {
			details = new SessionConfig();
		}
		if (handler !=null) {
			handler.dispatch(this, details);
		}
		return details;
	}

	public void setOwner(String owner) {
		this.handler.delete(this, owner);
	}

	public int getRecordId() {
		return recordId;
	}

	/**
	 * Compares recordId, version, handler, the blob's string and details. The stored details are
	 * compared as they are, without the refresh getDetails would do.
	 */
	@Override
	public boolean equals(Object other) {
		if (this==other) {
			return true;
		}
		if (other==null||DataRecord.class!=other.getClass()) {
			return false;
		}
		DataRecord obj = (DataRecord) other;
		if (recordId!=obj.recordId) {
			return false;
		} else if (version!=obj.version) {
			return false;
		}
		if (handler != null ? !handler.equals(obj.handler)
				: obj.handler != null) {
			return false;
		}
		if (blob != null ? obj.blob == null || !Objects.equals(blob.getData(), obj.blob.getData())
				: obj.blob != null) {
			return false;
		}
		if (details != null ? !details.equals(obj.details)
				: obj.details != null) {
			return false;

		}

		return true;
	}

	public String getDetailName() {
		return getDetails().getTitle();
	}

	public int getDetailStatus() {
		return getDetails().getSize();
	}

	public int getDetailSize() {
		return getDetails().getPages();
	}

	public int getDetailLimit() {
		return getDetails().getPageIndex();
	}

	public String getDetailTag() {
		return getDetails().getPath();
	}

	public int getDetailFlags() {
		return getDetails().getTotal();
	}

	public String getDetailSource() {
		return getDetails().getName();
	}

	public int getDetailLevel() {
		return getDetails().getLevel();
	}

	public int getDetailOffset() {
		return getDetails().getCode();
	}

	public String getDetailNote() {
		return getDetails().getHost();
	}

}
