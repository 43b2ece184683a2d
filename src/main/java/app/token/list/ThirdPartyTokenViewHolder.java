/*
 * Shows one ConfigRecord account from app.getMenuItems as a row: label, key, a code from
 * generateCardCode split into pairs, and an image. The image comes from a stored URL through
 * Picasso, or is an icon chosen by mode. Two actions share itemClickListener through tags written
 * in bind. "0_<position>" on the image opens the third-party dialog, and "1_<position>" on the
 * delete button removes the record after confirmation. The code is computed on bind only, and bind
 * also resets the collapse state and footer arrow for reused holders.
 */
package app.token.list;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.ralronia.mobile200.R;
import com.ralronia.mobile200.controller.DCApp;
import com.silencedut.expandablelayout.ExpandableLayout;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import app.sdk.core.data.record.ConfigRecord;
import app.security.AppPrefs;
import de.hdodenhof.circleimageview.CircleImageView;

/**
 * Unlike the DataRecord holder, this one is not an Action and disables nothing while a dialog is
 * open.
 */
class ThirdPartyTokenViewHolder extends BaseViewHolder {
    private CircleImageView itemImage;
    private TextView labelView;
    private TextView emailView;
    private TextView otpView;
    private ExpandableLayout expandableLayout;
    private ImageView footerIcon;
    private LinearLayout deleteButton;

    /**
     * Passed as the context to every DCApp and AppPrefs call and to the clipboard and toast.
     */
    private AppCompatActivity activity;
    private DCApp app;
    /**
     * Refreshed after a delete only when it is a TokenAdapter.
     */
    private RecyclerView.Adapter adapter;

    /**
     * Field initializers run before this body, so itemClickListener is already assigned when it is
     * attached to the image and the delete button.
     */
    ThirdPartyTokenViewHolder(AppCompatActivity activity, DCApp app, RecyclerView.Adapter adapter, View itemView) {
        super(itemView);

        this.activity = activity;
        this.app = app;
        this.adapter = adapter;

        expandableLayout = itemView.findViewById(R.id.expandable_layout);
        itemImage = itemView.findViewById(R.id.itemImage);
        // The image doubles as the button for action 0, the third-party dialog.
        itemImage.setOnClickListener(itemClickListener);
        labelView = itemView.findViewById(R.id.itemLabel);
        emailView = itemView.findViewById(R.id.itemEmail);
        otpView = itemView.findViewById(R.id.itemOtp);

        otpView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                ClipboardManager clipboard = (ClipboardManager)activity.getSystemService(Activity.CLIPBOARD_SERVICE);
                // Whitespace is stripped, so "12 34 5" copies as "12345" and "Erro 3" as "Erro3".
                ClipData clip = ClipData.newPlainText("otp", otpView.getText().toString().replaceAll("\\s", ""));
                clipboard.setPrimaryClip(clip);

                Toast copied = Toast.makeText(activity, R.string.dbCopyToClipboard, Toast.LENGTH_SHORT);

                // Centering is skipped when the toast has no view or no children.
                LinearLayout lv = (LinearLayout) copied.getView();
                if (lv != null && lv.getChildCount() > 0) {
                    TextView tv = (TextView) lv.getChildAt(0);

                    tv.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
                }

                copied.show();

                // Returning true keeps the long press from also toggling the menu.
                return true;
            }
        });

        // Tapping the code and tapping the footer toggle the same menu; the listener set in bind
        // turns the arrow.
        otpView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (expandableLayout.isExpanded()) {
                    expandableLayout.collapse();
                } else {
                    expandableLayout.expand();
                }
            }
        });
        deleteButton = itemView.findViewById(R.id.childItemDelete);
        deleteButton.setOnClickListener(itemClickListener);

        View footerView = itemView.findViewById(R.id.expandableFooter);
        footerIcon = footerView.findViewById(R.id.footerIcon);
        footerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (expandableLayout.isExpanded()) {
                    expandableLayout.collapse();
                } else {
                    expandableLayout.expand();
                }
            }
        });
    }

    View.OnClickListener itemClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            // Tag format: "<action>_<position>"
            String[] items = view.getTag().toString().split("_");
            int action = Integer.valueOf(items[0]);
            // A tag "1_2" means deleting the record at position 2 of the current menu list.
            int position = Integer.valueOf(items[1]);

            // Fetched at click time from the current list, and the cast expects a ConfigRecord at
            // that position.
            final ConfigRecord record = (ConfigRecord) app.getMenuItems(activity).get(position);
            switch (action) {
                case 0:
                    Bundle bundle = new Bundle();
                    // The dialog receives only the record id, under blobId.
                    bundle.putLong("blobId", record.getId());
                    app.showThirdPartyDialog(activity, bundle);
                    break;
                case 1:
                    DCApp.showResourceDialog(activity, R.string.dbWarnDeleteToken,
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    DCApp.clearMessages();
                                    // 0 means removed. Any other value is shown as the error code
                                    // in the dialog.
                                    int status = app.removeToken(activity, record);

                                    if (status == 0) {
                                        // Removes by object, so the record itself is dropped
                                        // wherever it now sits in the list.
                                        app.getMenuItems(activity).remove(record);

                                        // If the last remaining entry is an Integer rather than a
                                        // record, it is dropped too. A list holding only that
                                        // entry therefore counts as empty below.
                                        Object obj = app.getMenuItems(activity).get(app.getMenuItems(activity).size()-1);
                                        if (obj instanceof Integer) {
                                            app.getMenuItems(activity).remove(obj);
                                        }

                                        // If we removed all items, show welcome page
                                        if (app.getMenuItems(activity).isEmpty()) {
                                            app.checkWelcome(activity);
                                        } else {
                                            if (adapter instanceof TokenAdapter) {
                                                ((TokenAdapter) adapter).refresh();
                                            }
                                        }
                                    } else {
                                        DCApp.showErrorDialog(activity, R.string.dbAddAccountFailed, String.valueOf(status));
                                    }
                                }
                            });
                    break;
            }
        }
    };

    /**
     * Pairs characters with a space between pairs and appends an odd last character on its own:
     * "123456" gives "12 34 56", "12345" gives "12 34 5", and "" gives "".
     */
    private String spaceOut(String str) {
        char[] charArray = str.toCharArray();
        StringBuilder builder = new StringBuilder();
        for (int i=0; i < (charArray.length-1); i += 2) {
            builder.append(charArray[i]);
            builder.append(charArray[i+1]);

            // The space is added only when more characters follow, so no space trails the last
            // pair.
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
     * Maps a mode to a built-in account icon. Unlisted modes, such as 103, keep db_icon_token; for
     * example, 105 gives db_accounts_microsoft.
     */
    private int iconForType(int mode) {
        int result = R.drawable.db_icon_token;
        switch (mode) {
            case 101:
                result = R.drawable.db_accounts_facebook;
                break;
            case 102:
                result = R.drawable.db_accounts_google;
                break;
            case 104:
                result = R.drawable.db_accounts_dropbox;
                break;
            case 105:
                result = R.drawable.db_accounts_microsoft;
                break;
            case 106:
                result = R.drawable.db_accounts_amazon;
                break;
            case 107:
                result = R.drawable.db_accounts_wordpress;
                break;
            case 108:
                result = R.drawable.db_accounts_dreamhost;
                break;
            case 111:
                result = R.drawable.db_accounts_teamviwer;
                break;
        }

        return result;
    }

    /**
     * Reads the record again for position and resets the collapse state and arrow, since holders
     * are reused.
     */
    @Override
    public void bind(int position) {
        expandableLayout.setExpand(false);
        footerIcon.setRotation(180);

        ConfigRecord record = (ConfigRecord) app.getMenuItems(activity).get(position);
        // getExtra is shown as the label and getKey on the second line.
        labelView.setText(record.getExtra());
        emailView.setText(record.getKey());
        String imageUrl = AppPrefs.getTpImage(activity, record);
        // A URL that is null, empty or only spaces falls back to the icon for the record's mode.
        if (imageUrl != null && !imageUrl.trim().equals("")) {
            // fit() scales the image to the view's size, and centerCrop fills the view and crops
            // any overflow.
            RequestCreator creator = Picasso.get().load(imageUrl);
            creator.centerCrop();
            creator.fit();
            creator.into(itemImage);
        } else {
            int iconType = iconForType(record.getMode());
            itemImage.setImageResource(iconType);
        }

        // generateCardCode writes the code into buffer and returns a status. The code is shown
        // only when that status is 0.
        StringBuffer buffer = new StringBuffer();
        int status = app.generateCardCode(activity, record, buffer);
        if (status == 0) {
            otpView.setText(spaceOut(buffer.toString()));
        } else {
            // Otherwise the row shows "Erro " followed by the status, for example "Erro 5".
            otpView.setText("Erro " + status);
        }

        // Tags are rewritten on every bind, so clicks act on this row's current position.
        itemImage.setTag("0_" + position);
        deleteButton.setTag("1_" + position);
        // Replaced on each bind so the arrow follows the menu: 0 when open, 180 when closed.
        expandableLayout.setOnExpandListener(new ExpandableLayout.OnExpandListener() {
            @Override
            public void onExpand(boolean expand) {
                if (expand) {
                    footerIcon.setRotation(0);
                } else {
                    footerIcon.setRotation(180);
                }
            }
        });
    }
}
