package app.dalnevia.sports;

import android.view.View;
import android.widget.TextView;

/**
 * Recolours a multiview panel row's texts with its focus: dark on the amber focus background,
 * the row's own colours (amber status for a live game) otherwise.
 */
public final class RowFocus implements View.OnFocusChangeListener {
    public final TextView title, detail, status;
    public final boolean live;

    public RowFocus(TextView title, TextView detail, TextView status, boolean live) {
        this.title = title;
        this.detail = detail;
        this.status = status;
        this.live = live;
    }

    @Override
    public final void onFocusChange(View row, boolean focused) {
        title.setTextColor(focused ? 0xFF05070D : 0xFFF4F6FB);
        detail.setTextColor(focused ? 0xB805070D : 0x7AE2E8F6);
        status.setTextColor(focused ? 0xFF05070D : live ? 0xFFFBBF24 : 0x7AE2E8F6);
    }
}
