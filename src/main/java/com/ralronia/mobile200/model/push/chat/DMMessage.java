/*
 * Holds one chat message as six strings: id, sender, body, timestamp, status and an extra value.
 * It is Parcelable so it can be passed between Android components. writeToParcel and
 * readFromParcel move all six fields in one fixed order, and CREATOR rebuilds a message through
 * the Parcel constructor, which delegates to readFromParcel.
 */
package com.ralronia.mobile200.model.push.chat;

import android.os.Parcel;
import android.os.Parcelable;

public class DMMessage implements Parcelable {

    private String messageId;

    private String sender;

    private String body;

    private String timestamp;

    private String status;

    private String extra;

    public DMMessage() {
    }

    public DMMessage(String messageId, String sender, String body, String timestamp, String status, String extra) {
        this.messageId = messageId;
        this.sender = sender;
        this.body = body;
        this.timestamp = timestamp;
        this.status = status;
        this.extra = extra;
    }

    public String getSender() {
        return sender;
    }

    /**
     * Reads the six strings in exactly the order writeToParcel writes them. Adding or reordering a
     * field in one method without the other shifts every later value into the wrong field.
     */
    public void readFromParcel(Parcel in) {
        messageId = in.readString();
        sender = in.readString();
        body = in.readString();
        timestamp = in.readString();
        status = in.readString();
        extra = in.readString();
    }

    public void setSender(String sender) {
        this.sender = sender;
    }

    public String getBody() {
        return body;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    public String getMessageId() {
        return messageId;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setBody(String body) {
        this.body = body;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(messageId);
        dest.writeString(sender);
        dest.writeString(body);
        dest.writeString(timestamp);
        dest.writeString(status);
        dest.writeString(extra);
    }



    /**
     * Raw Creator that Android uses to rebuild DMMessage objects and arrays from a Parcel;
     * newArray returns an array of nulls for the caller to fill.
     */
    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        public DMMessage createFromParcel(Parcel in) {
            return new DMMessage(in);
        }

        public DMMessage[] newArray(int size) {
            return new DMMessage[size];
        }
    };

    public DMMessage(Parcel in) {
        readFromParcel(in);
    }
}
