/*
 * Shows a list header row. The header text view is found once at construction. Each bind looks up
 * the app's menu items for the activity and shows the entry at that position.
 */
package app.token.list;

import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.ralronia.mobile200.R;
import com.ralronia.mobile200.controller.DCApp;

class HeaderViewHolder extends BaseViewHolder {

    private TextView headerText;
    private AppCompatActivity activity;
    private DCApp app;

    HeaderViewHolder(View itemView,
                     AppCompatActivity activity,
                     DCApp app) {

        super(itemView);
        headerText = itemView.findViewById(R.id.list_view_header);
        this.activity = activity;
        this.app = app;
    }

    @Override
    public void bind(final int position) {
        // Only Integer entries are shown, as string resource ids; any other entry leaves the
        // previous text in place.
        if (app.getMenuItems(activity).get(position) instanceof Integer) {
            int id = (int) app.getMenuItems(activity).get(position);
            headerText.setText(id);
        }
    }
}
