/*
 * Converts JSON array text into lists of chat and message models. Each parser returns an empty
 * list for an empty string. On a JSONException from a malformed array or a missing field, it logs
 * the stack trace and returns the entries parsed before the failure.
 */
package app.mobile.ui;

import com.ralronia.mobile200.model.push.chat.DMChat;
import com.ralronia.mobile200.model.push.chat.DMMessage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonParser {

    public static ArrayList<DMChat> parseChats(String response) {
        ArrayList<DMChat> result = new ArrayList<DMChat>();

        try {
            // A null response is not caught: equals throws NullPointerException out of this
            // method.
            if (response.equals("")) return result;
            JSONArray jsonArray = new JSONArray(response);
            for (int i = 0; i < jsonArray.length(); i++) {
                DMChat chat = new DMChat();
                JSONObject jo = jsonArray.getJSONObject(i);
                // getString throws when a key is absent, ending the loop at that element.
                String chatName = jo.getString("Name");
                String chatID = jo.getString("ID");
                String chatCount = jo.getString("Count");
                // Fields are stored crosswise: Name becomes the chat id, ID the title and Count
                // the description.
                chat.setChatId(chatName);
                chat.setTitle(chatID);
                chat.setDescription(chatCount);
                result.add(chat);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    public static Vector<DMMessage> parseMessages(String response) {
        Vector<DMMessage> result = new Vector<DMMessage>();

        try {
            if (response.equals("")) return result;
            JSONArray jsonArray = new JSONArray(response);
            for (int i = 0; i < jsonArray.length(); i++) {
                DMMessage msg = new DMMessage();
                JSONObject jo = jsonArray.getJSONObject(i);
                String sender = jo.getString("Sender");
                String body = jo.getString("Body");
                String sendDate = jo.getString("SendDate");
                String messageId = jo.getString("MesId");
                String receivedDate = jo.getString("ReceivedDate");
                msg.setSender(sender);
                msg.setBody(body);
                msg.setTimestamp(sendDate);
                msg.setMessageId(messageId);
                // SendDate is kept as the timestamp and ReceivedDate as the status.
                msg.setStatus(receivedDate);
                result.add(msg);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The list is reversed after parsing, so the last array element comes first; a partial
        // list after a parse error is reversed too.
        Collections.reverse(result);
        return result;
    }
}
