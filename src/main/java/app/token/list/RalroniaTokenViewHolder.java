/*
 * Shows one DataRecord token from app.getMenuItems as a row, choosing by status between two
 * layouts: the active one, with the grouped code, image and progress, and the inactive one, with
 * status text and icon. bind writes "<action>_<position>" tags onto seven menu items.
 * itemClickListener parses them, fetches the record again from the same list, and opens the
 * matching DCApp dialog or deletes the token. Sync disables every item and registers this holder's
 * ActionRunner with DCApp until perform() turns them back on. The expand state and arrow rotation
 * are reset on every bind because holders are reused.
 */
package app.token.list;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.ralronia.mobile200.R;
import com.ralronia.mobile200.controller.DCApp;
import com.ralronia.mobile200.embeddedSDK.DataRecord;
import com.ralronia.mobile200.model.view.DMRoundCornerProgressBar;
import com.silencedut.expandablelayout.ExpandableLayout;

import app.mobile.ui.Action;
import app.mobile.ui.ActionRunner;
import app.security.AppPrefs;

import de.hdodenhof.circleimageview.CircleImageView;

/**
 * Row holder for one token in the menu list, plus the Action whose perform() re-enables its menu
 * items after a sync.
 */
class RalroniaTokenViewHolder extends BaseViewHolder implements Action {

    /**
     * Host activity, passed as the context to system services, toasts, AppPrefs and every DCApp
     * call.
     */
    private AppCompatActivity activity;
    /**
     * Source of the shared menu list, codes and progress, and of the dialogs that each menu item
     * opens.
     */
    private DCApp app;
    /**
     * Only touched after a successful delete, and refreshed only when it is a TokenAdapter.
     */
    private RecyclerView.Adapter adapter;
    /**
     * Created once with this holder as its Action, and handed to DCApp.setDismissAction on every
     * sync from this row.
     */
    private ActionRunner actions;
    /**
     * Toggled by both the code and the footer; bind forces it collapsed.
     */
    private ExpandableLayout expandableLayout;
    /**
     * After bind, exactly one of activeLayout and notActiveLayout is visible, chosen by whether
     * status is 2.
     */
    private RelativeLayout activeLayout;
    private TextView labelText;
    private CircleImageView itemImage;
    private TextView otpText;
    private DMRoundCornerProgressBar progressBar;
    private RelativeLayout notActiveLayout;
    private TextView notActiveLabel;
    private ImageView statusImage;
    private TextView statusText;
    /**
     * Each menu item carries a "<action>_<position>" tag written in bind, which itemClickListener
     * reads back.
     */
    private LinearLayout syncItem, migrationItem, editItem, deleteItem, infoItem, unlockItem, qrCodeMigratedItem;
    /**
     * Rotated 180 while collapsed and 0 while expanded.
     */
    private ImageView footerIcon;

    /**
     * Looks up every view once and attaches listeners that hold no item. Row-specific data reaches
     * them only through tags written in bind or through the fields above.
     */
    RalroniaTokenViewHolder(AppCompatActivity activity,
                     DCApp app,
                     RecyclerView.Adapter adapter,
                     View itemView) {
        super(itemView);

        this.activity = activity;
        this.app = app;
        this.adapter = adapter;
        this.actions = new ActionRunner(this);

        expandableLayout = itemView.findViewById(R.id.expandable_layout);

        activeLayout = itemView.findViewById(R.id.dbLayoutActive);

        labelText = itemView.findViewById(R.id.itemLabel);
        itemImage = itemView.findViewById(R.id.itemImage);
        otpText = itemView.findViewById(R.id.itemOtp);
        progressBar = itemView.findViewById(R.id.itemProgressBarRalronia);

        // Returning true consumes the long press, so the click listener below does not also toggle
        // the expandable menu.
        otpText.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                ClipboardManager clipboardManager = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
                // Strips all whitespace, so the grouped display "12 34 56" is copied as "123456",
                // and the placeholder " ERRO " as "ERRO".
                ClipData clip = ClipData.newPlainText("otp", otpText.getText().toString().replaceAll("\\s",""));
                clipboardManager.setPrimaryClip(clip);

                // The toast's default view is centered by hand. The null and child-count checks
                // skip that step when there is no view or no child to center.
                Toast toast = Toast.makeText(activity, R.string.dbCopyToClipboard, Toast.LENGTH_SHORT);
                LinearLayout layout = (LinearLayout) toast.getView();
                if (layout != null && layout.getChildCount() > 0) {
                    TextView tv = (TextView) layout.getChildAt(0);
                    tv.setGravity(Gravity.CENTER);
                }
                toast.show();

                return true;
            }
        });

        // Tapping the code and tapping the footer both toggle the same expandable menu.
        otpText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (expandableLayout.isExpanded()) {
                    expandableLayout.collapse();
                } else {
                    expandableLayout.expand();
                }
            }
        });

        notActiveLayout = itemView.findViewById(R.id.dbLayoutNotActive);

        notActiveLabel = itemView.findViewById(R.id.itemNotActiveLabel);
        statusImage = itemView.findViewById(R.id.itemStatusImage);
        statusText = itemView.findViewById(R.id.itemStatusText);

        syncItem = itemView.findViewById(R.id.item_sync);
        migrationItem = itemView.findViewById(R.id.item_migration);
        editItem = itemView.findViewById(R.id.item_edit);
        deleteItem = itemView.findViewById(R.id.item_delete);
        infoItem = itemView.findViewById(R.id.item_info);
        unlockItem = itemView.findViewById(R.id.item_unlock);
        qrCodeMigratedItem = itemView.findViewById(R.id.item_qrcode_migrated);

        // itemClickListener is a field initializer, so it is already set when the constructor body
        // runs here.
        syncItem.setOnClickListener(itemClickListener);
        migrationItem.setOnClickListener(itemClickListener);
        editItem.setOnClickListener(itemClickListener);
        deleteItem.setOnClickListener(itemClickListener);
        infoItem.setOnClickListener(itemClickListener);
        unlockItem.setOnClickListener(itemClickListener);
        qrCodeMigratedItem.setOnClickListener(itemClickListener);

        // footer is looked up once, and footerIcon inside it is the arrow that bind and the expand
        // listener rotate.
        View footer = itemView.findViewById(R.id.expandableFooter);
        footerIcon = footer.findViewById(R.id.footerIcon);
        footer.setOnClickListener(new View.OnClickListener() {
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

    /**
     * Any exception from getOtp or groupDigits leaves the " ERRO " placeholder as the shown
     * code instead of failing the bind.
     */
    private String formatOtp(DataRecord item) {

        String otp = " ERRO ";

        try {
            // getOtp runs on every bind, so the shown code is only as fresh as the last bind of
            // this row.
            otp = groupDigits(app.getOtp(activity, item));
        } catch (Exception ignored) {
        }

        return otp;
    }

    // Groups the characters in pairs separated by spaces
    private String groupDigits(String str) {
        // For an even length, "123456" becomes "12 34 56". The space is appended only while index
        // is still inside the array, so no trailing space follows the last pair. An empty string
        // gives "".
        char[] chars = str.toCharArray();
        StringBuilder sb = new StringBuilder();
        int index = 0;
        int next = index + 1;
        while (next < chars.length) {
            sb.append(chars[index]);
            sb.append(chars[next]);
            index += 2;
            next = index + 1;
            if (index < chars.length) {
                sb.append(" ");
            }
        }
        return sb.toString();
    }

    /**
     * Reads the record for position from app.getMenuItems on every bind instead of storing it, so
     * text, tags and visibility all follow the current list.
     */
    @Override
    public void bind(final int position) {
        // Holders are recycled, so the collapsed state and the footer arrow are reset on every
        // bind. A rotation of 180 means collapsed and 0 means expanded, matching the listener
        // below.
        expandableLayout.setExpand(false);
        footerIcon.setRotation(180);

        // The cast expects a DataRecord at this position; the same list supplies ConfigRecord
        // entries to ThirdPartyTokenViewHolder.
        DataRecord item = (DataRecord) app.getMenuItems(activity).get(position);

        // getDetailOffset serves as the token status here. It picks the layout below, the status
        // text and icon, and which menu items setButtonsVisibility shows.
        int status = item.getDetailOffset();
        // Status 2 is the activated state in getStatusResources. Only that state shows the code,
        // image and progress bar.
        boolean isActive = status == 2;

        // The label is set for every status, and the inactive layout repeats it in notActiveLabel.
        labelText.setText(item.getDetailTag());
        // Joins the trimmed source and note with "&", the key the status poller updates the row by.
        labelText.setTag(item.getDetailSource().trim() + "&" + item.getDetailNote().trim());

        if (isActive) {
            activeLayout.setVisibility(View.VISIBLE);
            notActiveLayout.setVisibility(View.GONE);
            // A null image falls back to the default token icon.
            Bitmap bmImage = AppPrefs.getDbImage(activity, item);
            if (bmImage == null || bmImage.equals(""))
                itemImage.setImageResource(R.drawable.db_icon_token);
            else
                itemImage.setImageBitmap(bmImage);

            otpText.setText(formatOtp(item));
            // Progress is set only here, so like the code it advances only when the row is bound
            // again.
            int progressStatus = app.getOtpProgress(activity, item);
            progressBar.setProgress(progressStatus);
        } else {
            // Every status other than 2 lands here, including statuses that getStatusResources
            // does not list.
            activeLayout.setVisibility(View.GONE);
            notActiveLayout.setVisibility(View.VISIBLE);
            notActiveLabel.setText(item.getDetailTag());

            // Index 0 is a string resource and index 1 is a drawable resource.
            int[] statusResources = getStatusResources(status);
            statusText.setText(statusResources[0]);
            // setBackgroundResource draws the status drawable as the view's background rather than
            // as image content.
            statusImage.setBackgroundResource(statusResources[1]);
        }

        // Tags use "<action>_<position>": 0 sync, 1 migration, 2 edit, 3 delete, 4 info, 5 unlock,
        // 6 QR code. They are rewritten on each bind because the click handler looks up the item
        // by this position, and a recycled holder would otherwise act on its previous row.
        syncItem.setTag("0" + "_" + position);
        migrationItem.setTag("1" + "_" + position);
        editItem.setTag("2" + "_" + position);
        deleteItem.setTag("3" + "_" + position);
        infoItem.setTag("4" + "_" + position);
        unlockItem.setTag("5" + "_" + position);
        qrCodeMigratedItem.setTag("6" + "_" + position);

        // Runs after the tags are written. For status 5 it also reads the stored migrated packet.
        setButtonsVisibility(status, item);

        // Replaced on each bind so the footer arrow follows expand and collapse.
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

    /**
     * Delete and info are visible in every status. Unlock is shown only for 3, 4 and 6, and sync,
     * migration and edit only for 2.
     */
    private void setButtonsVisibility(int status, final DataRecord item) {
        // Every case sets all six shared items explicitly, because a recycled holder may still
        // carry the visibility of a row with another status.
        switch (status) {
            // Status 0 matches the default branch: delete and info only.
            case 0:
                syncItem.setVisibility(View.GONE);
                migrationItem.setVisibility(View.GONE);
                editItem.setVisibility(View.GONE);
                deleteItem.setVisibility(View.VISIBLE);
                infoItem.setVisibility(View.VISIBLE);
                unlockItem.setVisibility(View.GONE);
                break;
            // Active tokens get sync, migration, edit, delete and info, but not unlock.
            case 2:
                syncItem.setVisibility(View.VISIBLE);
                migrationItem.setVisibility(View.VISIBLE);
                editItem.setVisibility(View.VISIBLE);
                deleteItem.setVisibility(View.VISIBLE);
                infoItem.setVisibility(View.VISIBLE);
                unlockItem.setVisibility(View.GONE);
                break;
            // Blocked statuses 3, 4 and 6 add unlock to delete and info.
            case 3:
            case 4:
            case 6:
                syncItem.setVisibility(View.GONE);
                migrationItem.setVisibility(View.GONE);
                editItem.setVisibility(View.GONE);
                deleteItem.setVisibility(View.VISIBLE);
                infoItem.setVisibility(View.VISIBLE);
                unlockItem.setVisibility(View.VISIBLE);
                break;
            // Only status 5 reads the migrated packet. The QR item is shown when a non-empty
            // packet is stored for this source and note.
            case 5:
                syncItem.setVisibility(View.GONE);
                migrationItem.setVisibility(View.GONE);
                editItem.setVisibility(View.GONE);
                deleteItem.setVisibility(View.VISIBLE);
                infoItem.setVisibility(View.VISIBLE);
                unlockItem.setVisibility(View.GONE);

                // The lookup uses the raw source and note, not the trimmed pair written into the
                // label tag.
                String encryptedBlob = AppPrefs.getMigratedPacket(activity, item.getDetailSource(), item.getDetailNote());
                if (encryptedBlob == null || encryptedBlob.equals("")) {
                    qrCodeMigratedItem.setVisibility(View.GONE);
                } else {
                    qrCodeMigratedItem.setVisibility(View.VISIBLE);
                }

                // Returns early so the hide below cannot override the QR visibility just set.
                return;
            // Unlisted statuses, for example 1 or 7, get the same set as status 0.
            default:
                syncItem.setVisibility(View.GONE);
                migrationItem.setVisibility(View.GONE);
                editItem.setVisibility(View.GONE);
                deleteItem.setVisibility(View.VISIBLE);
                infoItem.setVisibility(View.VISIBLE);
                unlockItem.setVisibility(View.GONE);
        }

        // Every status other than 5 hides the QR item.
        qrCodeMigratedItem.setVisibility(View.GONE);
    }

    /**
     * Statuses 3, 4 and 6 share the blocked resources. Any unlisted status falls back to the
     * disabled ones.
     */
    private int[] getStatusResources(int status) {
        // Example: status 4 fills index 0 with dbTokenStatusBlocked and index 1 with
        // db_token_status_blocked. Status 9 falls to default and gets the disabled pair.
        int[] resources = new int[2];

        switch (status) {
            case 2:
                resources[0] = R.string.dbTokenStatusActivated;
                resources[1] = R.drawable.db_token_status_active;
                break;
            case 3:
                resources[0] = R.string.dbTokenStatusBlocked;
                resources[1] = R.drawable.db_token_status_blocked;
                break;
            case 4:
                resources[0] = R.string.dbTokenStatusBlocked;
                resources[1] = R.drawable.db_token_status_blocked;
                break;
            case 0:
                resources[0] = R.string.dbTokenStatusDisabled;
                resources[1] = R.drawable.db_token_status_disabled;
                break;
            case 5:
                resources[0] = R.string.dbTokenStatusMigrated;
                resources[1] = R.drawable.db_token_status_migrated;
                break;
            case 6:
                resources[0] = R.string.dbTokenStatusBlocked;
                resources[1] = R.drawable.db_token_status_blocked;
                break;
            default:
                resources[0] = R.string.dbTokenStatusDisabled;
                resources[1] = R.drawable.db_token_status_disabled;
        }

        return resources;
    }

    /**
     * Shared by all seven menu items. The action code and the list position both come from the tag
     * set in bind.
     */
    View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // tag format: "<action>_<position>"
            String[] data = v.getTag().toString().split("_");
            // A tag "3_4" gives id 3, which is delete, and position 4.
            int id = Integer.valueOf(data[0]);
            final int position = Integer.valueOf(data[1]);
            // The record is fetched again from the current menu list at click time, at the
            // position read from the tag.
            final DataRecord item = (DataRecord) app.getMenuItems(activity).get(position);

            switch (id) {
                case 0:
                    // All items stay disabled while sync runs. This holder is the Action inside
                    // the ActionRunner passed to setDismissAction, and its perform() turns them back
                    // on.
                    disableButtons();

                    // Sync, migration, edit, info and unlock all pass getDetailName as
                    // blobSerialNumber and getDetailNote as blobUrlActivation.
                    Bundle bundleSync = new Bundle();
                    bundleSync.putString("blobSerialNumber", item.getDetailName());
                    bundleSync.putString("blobUrlActivation", item.getDetailNote());

                    DCApp.setDismissAction(actions);
                    app.showSyncDialog(activity, bundleSync);
                    break;
                case 1:
                    // Migration opens its dialog without disabling items or registering a dismiss
                    // action, unlike sync.
                    Bundle bundleMigrate = new Bundle();
                    bundleMigrate.putString("blobSerialNumber", item.getDetailName());
                    bundleMigrate.putString("blobUrlActivation", item.getDetailNote());

                    app.showMigrateDialog(activity, bundleMigrate);
                    break;
                case 2:
                    Bundle bundleEdit = new Bundle();
                    bundleEdit.putString("blobSerialNumber", item.getDetailName());
                    bundleEdit.putString("blobUrlActivation", item.getDetailNote());

                    app.showEditTokenDialog(activity, bundleEdit);
                    break;
                case 3:
                    // The delete runs only after it is confirmed in the dialog. position and item
                    // are captured from when the menu item was tapped.
                    DCApp.showResourceDialog(activity, R.string.dbWarnDeleteToken, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Messages are cleared before the removal is tried, so both the
                            // success and the failure path start clean.
                            DCApp.clearMessages();
                            try {
                                // position is an int, so the later remove drops the entry by
                                // index, whereas ThirdPartyTokenViewHolder removes its record by
                                // object.
                                int result = app.removeToken(activity, item);
                                // Only a result of 0 removes the row. Any other value is shown to
                                // the user as the error code.
                                if (result == 0) {
                                    // The entry is removed from the shared menu list only after
                                    // removeToken has succeeded.
                                    app.getMenuItems(activity).remove(position);

                                    // if not token present, check pending transaction
                                    if (!app.hasValidPrimaryToken(activity)) {
                                        // Runs only when no valid primary token remains after the
                                        // removal.
                                        app.processPendingTransaction(activity);
                                    }

                                    // if there are not tokens, show welcome screen
                                    if (app.getMenuItems(activity).size() <= 1) {
                                        // Reached when one entry or none is left. Otherwise a
                                        // TokenAdapter is refreshed, and any other adapter type is
                                        // left as it is.
                                        app.checkWelcome(activity);
                                    } else if (adapter instanceof TokenAdapter) {
                                        ((TokenAdapter) adapter).refresh();
                                    }
                                } else {
                                    // The numeric result is passed as the dialog's detail, for
                                    // example "3" for a result of 3.
                                    DCApp.showErrorDialog(activity, R.string.dbDeleteTokenFailed, String.valueOf(result));
                                }
                            } catch (Exception e) {
                                // Any exception gets the generic failure message, with no code.
                                DCApp.showMessage(activity, R.string.dbDeleteTokenFailed);
                            }
                        }
                    });
                    break;
                case 4:
                    Bundle bundleInfo = new Bundle();
                    bundleInfo.putString("blobSerialNumber", item.getDetailName());
                    bundleInfo.putString("blobUrlActivation", item.getDetailNote());
                    // Info also carries blobTime, which app.formatExpiry builds from the record.
                    bundleInfo.putString("blobTime", app.formatExpiry(item));

                    app.showInfoDialog(activity, bundleInfo);
                    break;
                case 5:
                    Bundle bundleUnlock = new Bundle();
                    bundleUnlock.putString("blobSerialNumber", item.getDetailName());
                    bundleUnlock.putString("blobUrlActivation", item.getDetailNote());

                    app.showUnlockDialog(activity, bundleUnlock);
                    break;
                case 6:
                    Bundle bundleQrCode = new Bundle();
                    // The QR action sends getDetailSource as blobSerialNumber.
                    // setButtonsVisibility used the same source, with the note, to find the
                    // migrated packet.
                    bundleQrCode.putString("blobSerialNumber", item.getDetailSource());
                    bundleQrCode.putString("blobUrlActivation", item.getDetailNote());

                    app.showQrMigratedDialog(activity, bundleQrCode);
                    break;
            }

        }
    };

    /**
     * Counterpart of perform(). Covers all seven items, including the hidden ones.
     */
    public void disableButtons() {
        // Called from the sync branch before the dialog opens. Disabled items do not deliver
        // clicks, so taps on them never reach itemClickListener until perform() runs.
        syncItem.setEnabled(false);
        migrationItem.setEnabled(false);
        editItem.setEnabled(false);
        deleteItem.setEnabled(false);
        infoItem.setEnabled(false);
        unlockItem.setEnabled(false);
        qrCodeMigratedItem.setEnabled(false);
    }

    /**
     * Called through the ActionRunner registered with DCApp. It changes only the enabled state and
     * leaves the visibility from setButtonsVisibility in place.
     */
    @Override
    public void perform() {
        syncItem.setEnabled(true);
        migrationItem.setEnabled(true);
        editItem.setEnabled(true);
        deleteItem.setEnabled(true);
        infoItem.setEnabled(true);
        unlockItem.setEnabled(true);
        qrCodeMigratedItem.setEnabled(true);
    }
}
