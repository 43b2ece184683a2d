/*
 * Shows one chat channel's saved messages in a vertical RecyclerView and appends text the user
 * sends. onCreate picks the chat: a ChannelName extra is matched against the channels saved in
 * AppPrefs and overrides any parcelled Chat, and with no match a new DMChat with that id is built.
 * loadMessages reads the saved messages for the chat id into the chat and builds a ChatAdapter
 * over it. addMessage appends one message, builds a fresh adapter each time and scrolls to the
 * last item. While the screen is resumed, chatListener is given to DCApp for incoming push chat
 * messages, and onPause replaces it with null.
 */
package com.ralronia.mobile200.view.activity;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ralronia.mobile200.R;
import com.ralronia.mobile200.controller.AppConfig;
import com.ralronia.mobile200.embeddedSDK.BlinkException;
import com.ralronia.mobile200.model.push.chat.ChatEventListener;
import com.ralronia.mobile200.model.push.chat.DMChat;
import com.ralronia.mobile200.model.push.chat.DMMessage;

import app.security.AppPrefs;

import app.token.list.ChatAdapter;

import d.b.a.c.callback.DefaultResponseListener;
import d.b.a.c.callback.ResponseListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

// =================================================================================================
public class DVChat extends DVTemplateToolbar
{
// -------------------------------------------------------------------------------------------------
    private TextView emptyView;

    private EditText inputText;
    /**
     * Chat id; after onCreate it equals chat.getChatId() when a chat was found.
     */
    private String channelName;
    /**
     * The chat whose message list the adapters show; addMessage adds to that list directly.
     */
    private DMChat chat;

    private LinearLayoutManager layoutManager;
    private RecyclerView messageList;
    /**
     * Replaced by a new ChatAdapter on every load and every added message.
     */
    private RecyclerView.Adapter adapter;

    /**
     * Handed to DCApp in onResume and replaced with null in onPause.
     */
    ChatEventListener chatListener = new ChatEventListener()
    {
    };

    /**
     * True when at least 20 messages were loaded, e.g. 20 gives true and 19 false; passed to each
     * ChatAdapter and not updated by addMessage.
     */
    private boolean hasMore;
    /**
     * Given to every ChatAdapter this screen builds.
     */
    View.OnClickListener emptyClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {

        }
    };

// =================================================================================================
    DefaultResponseListener resultCallback = new DefaultResponseListener()
    {
        @Override
        public void onStatus(int theStatus)
        {

        }

        @Override
        public void onStatusError(int theCode, Exception e)
        {
            List<String> keys = new ArrayList<>();
            List<String> values = new ArrayList<>();

            // Code 9000 adds no replacements; any other code gets #{msg}, the localized message or
            // an empty string when e is null, and #{code}.
            if (theCode != 9000)
            {
                keys.add("#{msg}");
                if (e != null)
                    values.add(e.getLocalizedMessage());
                else
                    values.add("");

                keys.add("#{code}");
                values.add("" + theCode);
            }
        }

        @Override
        public void onStatusMessage(int theCode, String theMessage)
        {
            List<String> keys = new ArrayList<String>();
            List<String> values = new ArrayList<String>();

            // Code 1444 builds a click listener that returns to the start screen, 1445 builds one
            // with an empty click, and any other code records #{code}.
            if (theCode == 1444)
            {
                new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        dbGetApp().goToStart(DVChat.this);
                    }
                };
            }
            else if (theCode == 1445)
            {
                new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {

                    }
                };
            }
            else
            {
                keys.add("#{code}");
                values.add("" + theCode);
            }
        }

        @Override
        public void onResponse(BlinkException theException)
        {
            List<String> keys = new ArrayList<String>();
            List<String> values = new ArrayList<String>();

            // Type 60 records only the message; other types record subcode, type and message, with
            // "" + turning a null into "null".
            if (theException.getCode() == 60)
            {
                keys.add("#{msg}");
                values.add("" + theException.getErrorMessage());
            }
            else
            {
                keys.add("#{code}");
                values.add("" + theException.getSubCode());

                keys.add("#{type}");
                values.add("" + theException.getCode());

                keys.add("#{msg}");
                values.add("" + theException.getErrorMessage());
            }
        }

        @Override
        public void onException(Exception theException)
        {
            List<String> keys = new ArrayList<String>();
            List<String> values = new ArrayList<String>();

            // Records the exception's message under #{msg}, as "null" when it has none.
            keys.add("#{msg}");
            values.add("" + theException.getMessage());
        }
    };

// =================================================================================================
    public DVChat()
    {
        // Forwards everything to resultCallback; the instance is not kept
        new DefaultResponseListener()
        {
            @Override
            public void onStatus(int theStatus)
            {
                resultCallback.onStatus(theStatus);
            }

            @Override
            public void onStatusError(int theCode, Exception e)
            {
                resultCallback.onStatusError(theCode, e);
            }

            @Override
            public void onStatusMessage(int theCode, String theMessage)
            {
                resultCallback.onStatusMessage(theCode, theMessage);
            }

            @Override
            public void onResponse(BlinkException theException)
            {
                resultCallback.onResponse(theException);
            }

            @Override
            public void onException(Exception theException)
            {
                resultCallback.onException(theException);
            }
        };

        // Repeats resultCallback's branching in its own methods instead of forwarding to it.
        new ResponseListener()
        {
            @Override
            public void onStatus(int theStatus)
            {

            }

            @Override
            public void onStatusError(int theCode, Exception e)
            {
                List<String> keys = new ArrayList<String>();
                List<String> values = new ArrayList<String>();

                if (theCode != 9000)
                {
                    keys.add("#{msg}");
                    if (e != null)
                        values.add(e.getLocalizedMessage());
                    else
                        values.add("");

                    keys.add("#{code}");
                    values.add("" + theCode);
                }
            }

            @Override
            public void onStatusMessage(int theCode, String theMessage)
            {
                List<String> keys = new ArrayList<String>();
                List<String> values = new ArrayList<String>();

                if (theCode == 1444)
                {
                    new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            dbGetApp().goToStart(DVChat.this);
                        }
                    };
                }
                else if (theCode == 1445)
                {
                    new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {

                        }
                    };
                }
                else
                {
                    keys.add("#{code}");
                    values.add("" + theCode);
                }
            }

            @Override
            public void onResponse(BlinkException theException)
            {
                List<String> keys = new ArrayList<String>();
                List<String> values = new ArrayList<String>();

                if (theException.getCode() == 60)
                {
                    keys.add("#{msg}");
                    values.add("" + theException.getErrorMessage());
                }
                else
                {
                    keys.add("#{code}");
                    values.add("" + theException.getSubCode());

                    keys.add("#{type}");
                    values.add("" + theException.getCode());

                    keys.add("#{msg}");
                    values.add("" + theException.getErrorMessage());
                }
            }

            @Override
            public void onException(Exception theException)
            {
                List<String> keys = new ArrayList<String>();
                List<String> values = new ArrayList<String>();

                keys.add("#{msg}");
                values.add("" + theException.getMessage());
            }
        };
    }

// =================================================================================================
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_dvchat);
        emptyView = findViewById(R.id.textViewNoMessage);

        @SuppressWarnings("unused") Resources r = getResources();
        @SuppressWarnings("unused") String max_retry_count = "" + AppConfig.getRetryLimit();

        Intent i = getIntent();

        // The intent must carry extras, or getExtras() is null and this throws; the Chat parcel
        // itself may be absent.
        chat = i.getExtras().getParcelable("Chat");
        channelName = i.getExtras().getString("ChannelName");

        // A ChannelName overrides the parcelled chat when a saved channel has that id.
        if (channelName != null)
        {
            ArrayList<DMChat> channels = AppPrefs.getChannels(this);

            for (int c = 0; c < channels.size(); c++)
            {
                // There is no break, so if several saved channels share the id, the last one wins.
                if (channels.get(c).getChatId().equals(channelName))
                    chat = channels.get(c);
            }
        }
        // A found chat supplies the id; otherwise an empty DMChat is built around channelName,
        // which is also null when neither extra was given.
        if (chat != null)
        {
            channelName = chat.getChatId();

        }
        else
        {
            chat = new DMChat();
            chat.setChatId(channelName);
        }

        dbSetToolbar(this, true);

        inputText = findViewById(R.id.db_chat_text);

        // Losing focus hides the soft keyboard for the input.
        inputText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus)
            {
                if (!hasFocus)
                {
                    hideKeyboardFor(v);
                }
            }
        });

        messageList = findViewById(R.id.db_chat_list);
        // Tells RecyclerView that content changes do not alter its own size.
        messageList.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);

        messageList.setLayoutManager(layoutManager);

        // Called last, once messageList and its layout manager exist, since it sets the adapter on
        // messageList.
        loadMessages();
    }

// -------------------------------------------------------------------------------------------------
    private void hideKeyboardFor(View view)
    {
        InputMethodManager imm =  (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    private String currentTimestamp()
    {
        // Milliseconds since the epoch as decimal digits.
        Long timestamp = System.currentTimeMillis();
        return timestamp.toString();
    }

// -------------------------------------------------------------------------------------------------
    private void loadMessages()
    {
        Vector<DMMessage> result = new Vector<>();
        try
        {
            // If reading throws, the stack trace is printed and result stays the empty vector, so
            // an empty list with hasMore false is still shown.
            result = AppPrefs.getMessages(this, chat.getChatId());
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }

        // A null from AppPrefs skips setup, leaving adapter unset.
        if (result != null)
        {
            hasMore = (result.size() >= 20);

            if (chat != null)
                chat.setMessages(result);

            // Called from onCreate on the UI thread, so runOnUiThread runs the body at once rather
            // than posting it.
            runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    adapter = new ChatAdapter(chat, DVChat.this, emptyClickListener, hasMore);
                    messageList.setAdapter(adapter);

                    if (chat != null)
                    {
                        // Scrolls to the last index; with 5 messages that is position 4.
                        int size = chat.getMessages().size() -1;
                        messageList.scrollToPosition(size);
                    }
                }
            });
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_dvchat_detail, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();
        if (id == R.id.db_help)
        {
            dbGetApp().showHelpIndex(this);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        dbGetApp().onPushChatMessage(null);
    }

    @Override
    protected void onResume() {
        super.onResume();
        dbGetApp().onPushChatMessage(chatListener);
    }

    /**
     * Can be called off the UI thread: the list change, the adapter rebuild and the scroll all run
     * in a body posted to it.
     */
    public void addMessage(final DMMessage message)
    {
        final DMMessage fMessage = message;

        runOnUiThread(new Runnable() {
            @Override
            public void run()
            {
                // The message goes into the chat's own list, so later adapters include it.
                chat.getMessages().add(fMessage);
                adapter = new ChatAdapter(chat, DVChat.this, emptyClickListener, hasMore);
                messageList.setAdapter(adapter);

                int size = chat.getMessages().size() - 1;
                messageList.scrollToPosition((size));
            }
        });
    }

    public void sendText(View v)
    {
        String textToSend = inputText.getText().toString();
        // Blank or whitespace-only text is ignored and the field keeps it; otherwise the field is
        // cleared and the untrimmed text is sent.
        if (textToSend.trim().equals(""))
        {
            return;
        }
        inputText.setText("");

        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                // Once a message is sent, the empty-list notice is hidden.
                emptyView.setVisibility(View.GONE);
                emptyView.setText(R.string.dbNoChatMessage);
            }
        });

        // Built with "0", the text, the current timestamp, two empty strings and this chat's id,
        // then shown through addMessage.
        addMessage(new DMMessage("0", textToSend, currentTimestamp(), "", "", chat.getChatId()));
    }
}
