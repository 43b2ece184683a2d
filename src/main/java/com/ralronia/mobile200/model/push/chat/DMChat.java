/*
 * Holds a chat identifier, a title and a vector of DMMessage objects, and makes them Parcelable so
 * a chat can be passed between Android components. writeToParcel and readFromParcel must use the
 * same field order. CREATOR rebuilds instances through the Parcel constructor.
 */
package com.ralronia.mobile200.model.push.chat;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Vector;

public class DMChat implements Parcelable {

    private String chatId;
    private Vector<DMMessage> messages;

    public DMChat() {
    }

    public DMChat(Parcel in) {
        readFromParcel(in);
    }

    public String getChatId() {
        return chatId;
    }

    /**
     * Reads chatId then title, in the order writeToParcel writes them. The message vector is not
     * in the parcel, so it stays null on a rebuilt chat.
     */
    public void readFromParcel(Parcel in) {
        chatId = in.readString();
        title = in.readString();
    }

    public void setTitle(String title) {
        /// Not implemented yet.
    }

    public void setMessages(Vector<DMMessage> messages) {
        this.messages = messages;
    }

    public Vector<DMMessage> getMessages() {
        return messages;
    }

    public void setChatId(String chatId) {
        this.chatId = chatId;
    }

    public void setDescription(String description) {
        /// Not implemented yet.
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(chatId);
        dest.writeString(title);
    }

    private String title;

    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        public DMChat createFromParcel(Parcel in) {
            return new DMChat(in);
        }

        public DMChat[] newArray(int size) {
            return new DMChat[size];
        }
    };

}
