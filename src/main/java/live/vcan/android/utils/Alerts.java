/*
 * Shows the app's modal message and confirmation dialogs from any Context, built from the
 * dialog_message and dialog_confirmation layouts on a transparent, dimmed window. The success,
 * error, exception and response helpers reduce their input to a heading, a message and a button
 * title, and pass these to the six-argument showAlert. showErrorFromResponse turns a REST Response
 * into text, taken either from its RestClientException or from the "message" field of a JSON body,
 * with a code appended. Each show method first calls dismiss and then stores its new dialog in the
 * shared static alertDialog, so only the newest dialog is tracked. Null contexts are ignored, and
 * failures while building a dialog are swallowed.
 */
package live.vcan.android.utils;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.app.AlertDialog;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.norbeto.android.restclient.Response;
import com.norbeto.android.restclient.exceptions.RestClientException;

import live.vcan.android.App;
import live.vcan.android.R;

import org.json.JSONObject;

public class Alerts {

    /**
     * Holds the most recently created dialog; dismiss and the button handlers act on whatever this
     * field holds at that moment.
     */
    static AlertDialog alertDialog;
    static AlertDialog alertDialogNoNet;

    public static void showSuccess(Context context, String message) {
        if (context == null) {
            return;
        }
        // Success dialogs pass an empty heading and the OK label.
        showAlert(context, true, "", message, context.getString(R.string.ok), null);
    }

    public static void showSuccess(Context context, String message, DialogInterface.OnClickListener listener) {
        if (context == null) {
            return;
        }
        showAlert(context, true, "", message, context.getString(R.string.ok), listener);
    }

    public static void showSuccessByKey(Context context, String key, String defaultMessage, DialogInterface.OnClickListener listener) {
        if (context == null) {
            return;
        }
        String message = parseMessage(context, key, defaultMessage);
        showAlert(context, true, "", message, context.getString(R.string.ok), listener);
    }

    public static void showError(Context context, String message) {
        if (context == null) {
            return;
        }
        showAlert(context, false, context.getString(R.string.error), message, context.getString(R.string.ok), null);
    }

    /**
     * Unlike the two-argument version, this one labels the button Retry and runs the listener
     * after the dialog closes.
     */
    public static void showError(Context context, String message, DialogInterface.OnClickListener listener) {
        if (context == null) {
            return;
        }
        showAlert(context, false, context.getString(R.string.error), message, context.getString(R.string.retry), listener);
    }

    public static void showErrorNoButton(Context context, String message) {
        if (context == null) {
            return;
        }
        // An empty button title hides the button. The dialog is neither cancelable nor closed by
        // touching outside, so only a later dismiss call or another dialog removes it.
        showAlert(context, false, context.getString(R.string.error), message, "", null);
    }

    public static void showError(Context context, String message, String buttonTitle, DialogInterface.OnClickListener listener) {
        if (context == null) {
            return;
        }
        showAlert(context, false, context.getString(R.string.error), message, buttonTitle, listener);
    }

    public static void showErrorFromResponse(Context context, Response response) {
        if (context == null || response == null) {
            return;
        }
        showErrorFromResponse(context, response, context.getString(R.string.ok), null);
    }

    public static void showErrorFromResponse(Context context, Response response, DialogInterface.OnClickListener listener) {
        if (context == null || response == null) {
            return;
        }
        showErrorFromResponse(context, response, context.getString(R.string.retry), listener);
    }

    /**
     * There are two paths. A transport failure shows the exception message plus its code, so a
     * message "Failed" with code 12 shows "Failed (12)". Otherwise the body is parsed and the HTTP
     * status appended, so body {"message":"Bad input"} with status 400 shows "Bad input (400)".
     */
    private static void showErrorFromResponse(Context context, Response response, String buttonTitle, DialogInterface.OnClickListener listener) {
        if (context == null || response == null) {
            return;
        }
        try {
            if (response.isException()) {
                String message;
                // The inner try stops a failure while reading the exception from reaching the
                // outer handler; that failure's own message is shown instead.
                try {
                    RestClientException exception = response.getException();
                    App.logException(exception);
                    message = exception.getMessage() + " (" + exception.getCode() + ")";
                } catch (Exception e) {
                    App.logException(e);
                    message = e.getMessage();
                }
                showError(context, message, buttonTitle, listener);
                return;
            }

            String message = parseJsonErrors(context, response.getResponseBody());
            message += " (" + response.getStatusCode() + ")";
            showAlert(context, false, context.getString(R.string.error), message, buttonTitle, listener);
        } catch (Exception e) {
            App.logException(e);
            showException(context, e);
        }
    }

    /**
     * Returns the "message" string when the key exists, or else the generic service-error text; a
     * JSON error while reading returns that exception's message.
     */
    private static String parseJsonErrors(Context context, JSONObject json) {
        try {
            if (json.has("message")) {
                String message = json.getString("message");
                return parseMessage(context, "", message);
            } else {
                return context.getString(R.string.msg_toast_service_error);
            }
        } catch (Exception e) {
            App.logException(e);
            e.printStackTrace();
            return e.getMessage();
        }
    }

    /**
     * Body text that is not valid JSON does not throw: the parse exception's message becomes the
     * dialog text.
     */
    private static String parseJsonErrors(Context context, String data) {
        try {
            JSONObject jsonObject = new JSONObject(data);
            return parseJsonErrors(context, jsonObject);
        } catch (Exception e) {
            App.logException(e);
            e.printStackTrace();
            return e.getMessage();
        }
    }

    public static void showException(Context context, Exception exception) {
        // Logging comes before the null check, so the exception is recorded even when no dialog
        // can appear.
        App.logException(exception);
        if (context == null) {
            return;
        }
        String message = exception.getMessage();
        showAlert(context, false, context.getString(R.string.error), message, context.getString(R.string.ok), null);
    }

    public static void showException(Context context, Exception exception, DialogInterface.OnClickListener listener) {
        App.logException(exception);
        if (context == null) {
            return;
        }
        String message = exception.getMessage();
        showAlert(context, false, context.getString(R.string.error), message, context.getString(R.string.retry), listener);
    }

    /**
     * Minimal variant: the button keeps the layout's own text and only closes the dialog.
     */
    public static void showAlert(Context context, String message) {
        if (context == null) {
            return;
        }
        try {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(new ContextThemeWrapper(context, android.R.style.Theme_DeviceDefault_Light_Dialog));

            View convertView = LayoutInflater.from(context).inflate(R.layout.dialog_message, null);
            alertDialogBuilder.setView(convertView);

            alertDialogBuilder.setCancelable(false);

            // The previous dialog is dismissed before the field is overwritten; otherwise it would
            // stay on screen with no reference left to close it.
            dismiss();
            alertDialog = alertDialogBuilder.create();
            // The title feature and the transparent background are applied here and again on the
            // window before show; the transparent background leaves only the inflated layout
            // visible over the dimmed screen.
            alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

            WindowManager.LayoutParams lp = alertDialog.getWindow().getAttributes();
            // 0.5 dims the content behind the dialog to half brightness.
            lp.dimAmount = 0.5f;
            alertDialog.getWindow().setAttributes(lp);

            TextView textViewMessage = convertView.findViewById(R.id.textViewMessage);
            textViewMessage.setText(message);

            Button btn = convertView.findViewById(R.id.tvOK);
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    alertDialog.dismiss();
                }
            });
            btn.setVisibility(View.VISIBLE);

            alertDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            alertDialog.setCanceledOnTouchOutside(false);
            alertDialog.getWindow().setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
            alertDialog.getWindow().setGravity(Gravity.CENTER_VERTICAL);
            alertDialog.show();
        } catch (Exception e) {

        }
    }

    public static void showAlert(Context context, boolean success, String heading, String message, String buttonTitle, final DialogInterface.OnClickListener onClickListener) {
        if (context == null) {
            return;
        }
        try {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(new ContextThemeWrapper(context, android.R.style.Theme_DeviceDefault_Light_Dialog));

            View convertView = LayoutInflater.from(context).inflate(R.layout.dialog_message, null);
            alertDialogBuilder.setView(convertView);

            alertDialogBuilder.setCancelable(false);

            dismiss();
            alertDialog = alertDialogBuilder.create();
            alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

            WindowManager.LayoutParams lp = alertDialog.getWindow().getAttributes();
            lp.dimAmount = 0.5f;
            alertDialog.getWindow().setAttributes(lp);

            TextView textViewMessage = convertView.findViewById(R.id.textViewMessage);
            textViewMessage.setText(message);

            Button btn = convertView.findViewById(R.id.tvOK);
            // A null or empty title hides the button; any other title replaces its text and wires
            // the close handler.
            if ((buttonTitle != null) && (buttonTitle.length() > 0)) {
                btn.setText(buttonTitle);
                btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The dialog is dismissed before the callback runs, so a callback that
                        // opens another dialog is not closed by this dismissal.
                        alertDialog.dismiss();
                        if (onClickListener != null) {
                            // The listener receives which value 0 and the current alertDialog
                            // field as its DialogInterface.
                            onClickListener.onClick(alertDialog, 0);
                        }
                    }
                });
                btn.setVisibility(View.VISIBLE);
            } else {
                btn.setVisibility(View.GONE);
            }

            alertDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            alertDialog.setCanceledOnTouchOutside(false);
            alertDialog.getWindow().setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
            alertDialog.getWindow().setGravity(Gravity.CENTER_VERTICAL);
            alertDialog.show();
        } catch (Exception e) {

        }
    }

    /**
     * Returns defaultMessage unchanged; key and context are not read.
     */
    public static String parseMessage(Context context, String key, String defaultMessage) {
        return defaultMessage;
    }

    /**
     * Two-button dialog: Yes closes it and runs the listener, while No only closes it, so the
     * listener hears nothing on refusal.
     */
    public static void showConfirmation(Context context, String message, final DialogInterface.OnClickListener onClickListener) {
        if (context == null) {
            return;
        }
        try {

            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(new ContextThemeWrapper(context, android.R.style.Theme_DeviceDefault_Light_Dialog));
            View convertView = LayoutInflater.from(context).inflate(R.layout.dialog_confirmation, null);
            alertDialogBuilder.setView(convertView);
            alertDialogBuilder.setCancelable(false);

            dismiss();
            alertDialog = alertDialogBuilder.create();
            alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

            WindowManager.LayoutParams lp = alertDialog.getWindow().getAttributes();
            lp.dimAmount = 0.5f;
            alertDialog.getWindow().setAttributes(lp);

            TextView textViewMessage = convertView.findViewById(R.id.textViewMessage);
            textViewMessage.setText(message);

            Button btnYes = convertView.findViewById(R.id.tvYes);
            btnYes.setOnClickListener(v -> {
                alertDialog.dismiss();
                if (onClickListener != null) {
                    onClickListener.onClick(alertDialog, 0);
                }
            });

            Button btnNo = convertView.findViewById(R.id.tvNo);
            btnNo.setOnClickListener(v -> {
                alertDialog.dismiss();
            });

            alertDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            alertDialog.setCanceledOnTouchOutside(false);
            alertDialog.getWindow().setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
            alertDialog.getWindow().setGravity(Gravity.CENTER_VERTICAL);
            alertDialog.show();

        } catch (Exception e) {

        }
    }

    /**
     * Does nothing when no dialog has been stored; any exception from dismissing is ignored.
     */
    public static void dismiss() {
        try {
            if (alertDialog != null) {
                alertDialog.dismiss();
            }
        } catch (Exception e) {

        }
    }
}
