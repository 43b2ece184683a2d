/*
 * Shows a chat as a RecyclerView list whose first row is a "load more" button and whose later rows
 * are message bubbles. getItemViewType gives type 0 to position 0 and type 1 to every other
 * position. onCreateViewHolder inflates the matching layout, and onBindViewHolder fills it,
 * mapping row n to message n - 1. Each message holder aligns its own bubble left or right, using
 * the shared activity for display metrics. The chat, activity, click listener and load flag are
 * static, so every adapter shares them, and the most recent constructor sets them.
 */
package app.token.list;

import android.app.Activity;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ralronia.mobile200.R;
import com.ralronia.mobile200.model.push.chat.DMChat;
import com.ralronia.mobile200.model.push.chat.DMMessage;
import com.ralronia.mobile200.model.view.DMCachedButton;

import d.b.a.c.format.DateFormatUtil;

public class ChatAdapter extends RecyclerView.Adapter<ChatAdapter.ChatViewHolder> {
    /**
     * Static, so constructing another ChatAdapter also changes the chat shown by any existing one.
     */
    private static DMChat chat;

    private static Activity activity;
    private static View.OnClickListener loadClickListener;

    private static boolean loadEnabled;

    private String lastDate;

    public static class ChatViewHolder extends RecyclerView.ViewHolder {
        public RelativeLayout messageLayout;
        public TextView nameView;
        public TextView textView;
        public TextView dateView;
        public ViewGroup parent;
        public View itemView;

        public DMCachedButton loadButton;

        int viewType;

        /**
         * viewType 1 looks up the message views and keeps the parent and item view that
         * alignBubble needs. Any other value looks up only the load button, which leaves the
         * message fields null.
         */
        public ChatViewHolder(View itemView, int viewType, ViewGroup parent) {
            super(itemView);

            if (viewType == 1) {
                messageLayout = itemView.findViewById(R.id.db_chat_message_layout);

                nameView = itemView.findViewById(R.id.db_chat_message_name);
                textView = itemView.findViewById(R.id.db_chat_message_text);
                dateView = itemView.findViewById(R.id.db_chat_date);
                this.parent = parent;
                this.itemView = itemView;

                this.viewType = 1;
            } else {
                loadButton = itemView.findViewById(R.id.db_chat_load_button);
                this.viewType = 0;
            }
        }

        // Own messages are aligned to the right, received ones to the left
        public void alignBubble(boolean rightSide) {
            // Detaches this row's view from the parent it was given at creation before the
            // bubble's layout params are replaced.
            parent.removeView(itemView);

            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            if (rightSide) {
                lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, -1);
                // The 50 dp margin on the side away from the sender is converted to pixels for the
                // screen density; at a density of 2.0 it becomes 100 px.
                lp.setMargins((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, activity.getResources().getDisplayMetrics()), 0, 0, 0);

                messageLayout.setBackgroundResource(R.drawable.chat_bubble_right);
            } else {
                lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT, -1);
                lp.setMargins(0, 0, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, activity.getResources().getDisplayMetrics()), 0);

                messageLayout.setBackgroundResource(R.drawable.chat_bubble_left);
            }

            // Set after the side rules, so both branches get the same 8 dp gap below each bubble.
            lp.bottomMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, activity.getResources().getDisplayMetrics());

            messageLayout.setLayoutParams(lp);
        }
    }

    public ChatAdapter(DMChat chat, Activity activity, View.OnClickListener loadClickListener, boolean loadEnabled) {
        super();

        ChatAdapter.chat = chat;
        ChatAdapter.activity = activity;

        ChatAdapter.loadClickListener = loadClickListener;
        ChatAdapter.loadEnabled = loadEnabled;
    }

    // The first position holds the "load more" button
    private boolean isLoadItem(int position) {
        return position==0;
    }
    
    @Override
    public int getItemCount() {
        // One row per message plus the load row, so three messages give four rows and position 1
        // shows message 0.
        return (chat.getMessages().size() + 1);
    }

    @Override
    public void onBindViewHolder(ChatViewHolder holder, int position) {
        int viewType = holder.viewType;
        // The load row gets the listener only when loading is enabled; otherwise its button is
        // hidden.
        if (viewType == 0) {
            if (loadEnabled) {
                holder.loadButton.setOnClickListener(loadClickListener);
            } else {
                holder.loadButton.setVisibility(View.GONE);
            }
        } else if (viewType == 1) {
            // Position 0 is the load row, so positions shift down by one to index the message
            // vector.
            DMMessage message = chat.getMessages().elementAt(position - 1);

            // The body is parsed as a millisecond timestamp for the date line; a non-numeric body
            // makes parseLong throw NumberFormatException.
            Long date = Long.parseLong(message.getBody());
            holder.dateView.setText(DateFormatUtil.formatTimestamp(activity, date));
            updateDate(holder, message.getBody());
            // The sender field fills the text view, not the name view.
            holder.textView.setText(message.getSender());

            // A message id of "0" marks the user's own message, which is labelled with the "you"
            // string and placed on the right. Any other id shows the chat id on the left.
            if (message.getMessageId().equals("0")) {
                holder.nameView.setText(R.string.dbYou);

                holder.alignBubble(true);
            } else {
                holder.nameView.setText(chat.getChatId());

                holder.alignBubble(false);
            }
        }
    }

    public void updateDate(ChatAdapter.ChatViewHolder holder, String strDateTime) {
        // Keeps only the part before the first space, and a body with no space is used whole.
        // lastDate changes only when that part differs from it.
        String[] items = strDateTime.split(" ");
        String date = items[0];

        if (date.equals(lastDate) == false) {
            lastDate = date;
        }
    }

    @Override
    public int getItemViewType(int position) {
        if (isLoadItem(position)) {
            return 0;
        } else {
            return 1;
        }
    }

    @Override
    public ChatViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View view;
        ChatViewHolder holder = null;

        // Type 1 gets the message layout and any other type gets the load button layout. The
        // holder receives the same type so it looks up the matching views.
        if (viewType == 1) {
            view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.db_chat_message, viewGroup, false);

            holder = new ChatViewHolder(view, viewType, viewGroup);
        } else {
            view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.db_chat_load_button, viewGroup, false);

            holder = new ChatViewHolder(view, viewType, viewGroup);
        }

        return holder;
    }
}
