/*
 * Lists the menu items held by DCApp in a RecyclerView and keeps their one-time codes current. The
 * item count and view types come from the app's menu items, and each holder binds its own row by
 * position. refresh reloads the menu items and redraws the list on the UI thread. refreshOtps
 * rewrites the code text of rows already on screen by matching each row's label against the loaded
 * card records.
 */
package app.token.list;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.ralronia.mobile200.R;
import com.ralronia.mobile200.controller.DCApp;

import app.sdk.core.data.record.ConfigRecord;

public class TokenAdapter extends RecyclerView.Adapter<BaseViewHolder> {
    /**
     * Set by onCreateViewHolder and read by refreshOtps; it stays null until the first row is
     * created.
     */
    ViewGroup parent;

    private DCApp app;
    private AppCompatActivity activity;

    public TokenAdapter(AppCompatActivity activity, DCApp app) {
        this.activity = activity;
        this.app = app;
        // Menu items are refreshed once here, and refresh repeats this later.
        app.refreshMenuItems(activity);
    }

    /**
     * Groups characters in pairs separated by spaces, so "123456" becomes "12 34 56". With an odd
     * length the last character stands alone, so "12345" becomes "12 34 5", and an empty string
     * stays empty.
     */
    private String spaceOut(String str) {
        char[] charArray = str.toCharArray();
        StringBuilder builder = new StringBuilder();
        for (int i=0; i < (charArray.length-1); i += 2) {
            builder.append(charArray[i]);
            builder.append(charArray[i+1]);

            // No space is added after the final pair, so the result never ends in a space.
            if (i+2 < charArray.length) {
                builder.append(" ");
            }
        }
        if (charArray.length % 2 != 0) {
            builder.append(charArray[charArray.length - 1]);
        }

        return builder.toString();
    }

    /**
     * Returns the first card whose extra equals the label, or null if none does; the cards are
     * reloaded on every call.
     */
    private ConfigRecord findAccountByLabel(String label) {
        ConfigRecord result = null;

        for (ConfigRecord record : app.loadCards(activity)) {
            if (record.getExtra().equals(label)) {
                result = record;
                break;
            }
        }

        return result;
    }

    @Override
    public int getItemCount() {
        return app.getMenuItems(activity).size();
    }

    @Override
    public void onBindViewHolder(BaseViewHolder baseViewHolder, int position) {
        baseViewHolder.bind(position);
    }

    @Override
    public int getItemViewType(int position) {
        return app.getMenuItemType(activity, position);
    }

    @Override
    public BaseViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        parent = viewGroup;
        View view;
        // Types 1 and 2 get expandable item layouts, and any other value gets a header row.
        if (viewType == 1) {
            view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.db_item_expandable_active, viewGroup, false);

            return new RalroniaTokenViewHolder(activity, app, this, view);
        } else if (viewType == 2) {
            view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.db_item_expandable_tp, viewGroup, false);

            return new ThirdPartyTokenViewHolder(activity, app, this, view);
        } else {
            view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.db_item_header, viewGroup, false);

            return new HeaderViewHolder(view, activity, app);
        }
    }

    public void refresh() {
        // Menu items are refreshed on the calling thread; only the change notification is posted
        // to the UI thread.
        app.refreshMenuItems(activity);

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                TokenAdapter.this.notifyDataSetChanged();
            }
        });
    }

    public void refreshOtps() {
        // Before the first row is created there is no parent and nothing to refresh.
        int childCount = parent == null ? 0 : parent.getChildCount();
        // Only rows currently attached to the parent are visited, and rows without an itemLabel
        // view are skipped.
        for (int i=0; i < childCount; i++) {
            View child = parent.getChildAt(i);
            TextView labelView = child.findViewById(R.id.itemLabel);

            if (labelView != null) {
                ConfigRecord record = findAccountByLabel(labelView.getText().toString());
                if (record != null) {
                    TextView otpView = child.findViewById(R.id.itemOtp);
                    StringBuffer buffer = new StringBuffer();

                    // The code is written into the buffer. Status 0 shows the code spaced in
                    // pairs, and any other status is shown as "Erro " followed by its number.
                    int status = app.generateCardCode(activity, record, buffer);
                    if (status == 0) {
                        otpView.setText(spaceOut(buffer.toString()));
                    } else {
                        otpView.setText("Erro " + status);
                    }
                }
            }
        }
    }
}
