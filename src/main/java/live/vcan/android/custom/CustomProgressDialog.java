/*
 * Progress dialog with an indeterminate spinner that cannot be dismissed by back or an outside
 * touch. The caller must dismiss it in code.
 */
package live.vcan.android.custom;

import android.app.ProgressDialog;
import android.content.Context;

public class CustomProgressDialog extends ProgressDialog {
    public CustomProgressDialog(Context context) {
        super(context);
        this.setIndeterminate(true);
        this.setCancelable(false);
    }

    public CustomProgressDialog(Context context, int theme) {
        super(context,theme);
        this.setIndeterminate(true);
        this.setCancelable(false);
    }

    /**
     * The text displayed comes from `show(String)`, not from this constructor's `msg` argument.
     */
    public CustomProgressDialog(Context context, int theme, String msg){
        super(context,theme);
        this.setIndeterminate(true);
        this.setCancelable(false);
    }

    public void show(){
        super.show();
    }

    /**
     * Sets the text before showing. A later plain `show()` keeps whatever message was set last.
     */
    public void show(String msg){
        this.setMessage(msg);
        super.show();
    }
}
