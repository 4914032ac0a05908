/*
 * Builds and shows CustomAlertDialog instances from string resource IDs or plain strings, with one
 * to three buttons and optionally a checkbox. Each show method wraps building and showing in a try
 * block that logs and swallows any exception, so a caller never sees a failure and cannot tell
 * whether the dialog appeared. Where several buttons exist they share one click listener, which
 * must tell them apart from the arguments it receives. getAlertDialog is the exception: it neither
 * shows nor catches, leaving both to the caller.
 */
package com.zaltafen.pmx_client.utils;

import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.widget.CompoundButton;

import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.views.CustomAlertDialog;

public class DialogHelper
{
  private final static String LOG_TAG = DialogHelper.class.getSimpleName();

  /**
   * Shorthand with no listener; it delegates to the overload that adds the standard OK label.
   */
  public static void showSingleAlertDialog(Context context, int textIdTitle, int textIdMessage)
  {
    showSingleAlertDialog(context, textIdTitle, textIdMessage, null);
  }

  public static void showSingleAlertDialog(Context context, int textIdTitle, int textIdMessage, DialogInterface.OnClickListener listener)
  {
    showSingleAlertDialog(context, R.string.ok, textIdTitle, textIdMessage, listener);
  }

  /**
   * setCancelable(false) is applied in each single-button overload, unlike the multi-button ones
   * apart from the overload taking a cancelable flag.
   */
  public static void showSingleAlertDialog(Context context, int buttonTextId, int textIdTitle, int textIdMessage, DialogInterface.OnClickListener listener)
  {
    try
    {
      CustomAlertDialog alertDialog = new CustomAlertDialog(context);
      alertDialog.setTitle(textIdTitle);
      alertDialog.setMessage(textIdMessage);
      alertDialog.setPositiveButton(buttonTextId, listener);
      alertDialog.setCancelable(false);
      alertDialog.show();
    }
    catch (Exception exc)
    {
      Log.e(LOG_TAG, ":: showSingleAlertDialog ::", exc);
    }
  }

  /**
   * Same as the resource version but with a literal message and the fixed OK label.
   */
  public static void showSingleAlertDialog(Context context, int textIdTitle, String message, DialogInterface.OnClickListener listener)
  {
    try
    {
      CustomAlertDialog alertDialog = new CustomAlertDialog(context);
      alertDialog.setTitle(textIdTitle);
      alertDialog.setMessage(message);
      alertDialog.setPositiveButton(R.string.ok, listener);
      alertDialog.setCancelable(false);
      alertDialog.show();
    }
    catch (Exception exc)
    {
      Log.e(LOG_TAG, ":: showSingleAlertDialog ::", exc);
    }
  }

  /**
   * The only overload that registers a dismiss listener; it also passes false as a third argument
   * to both button setters, which the other overloads omit.
   */
  public static void showAlertDialog(Context context, int textIdTitle, int textIdMessage, int textIdPos, int textIdNeg, DialogInterface.OnClickListener listener, CustomAlertDialog.OnDismissListener onDismissListener)
  {
    try
    {
      CustomAlertDialog alertDialog = new CustomAlertDialog(context);
      alertDialog.setTitle(textIdTitle);
      alertDialog.setMessage(textIdMessage);
      alertDialog.setNegativeButton(textIdNeg, listener, false);
      alertDialog.setPositiveButton(textIdPos, listener, false);
      alertDialog.setOnDismissListener(onDismissListener);
      alertDialog.show();
    }
    catch (Exception exc)
    {
      Log.e(LOG_TAG, ":: showAlertDialog ::", exc);
    }
  }

  /**
   * Delegates building to getAlertDialog, so the dialog shown here matches what that method
   * returns.
   */
  public static void showAlertDialog(Context context, int textIdTitle, int textIdMessage, int textIdPos, int textIdNeg, DialogInterface.OnClickListener listener)
  {
    try
    {
      CustomAlertDialog alertDialog = getAlertDialog(context, textIdTitle, textIdMessage, textIdPos, textIdNeg, listener);
      alertDialog.show();
    }
    catch (Exception exc)
    {
      Log.e(LOG_TAG, ":: showAlertDialog ::", exc);
    }
  }

  /**
   * Returns without showing and without exception handling, so any failure from the constructor or
   * setters reaches the caller.
   */
  public static CustomAlertDialog getAlertDialog(Context context, int textIdTitle, int textIdMessage, int textIdPos, int textIdNeg, DialogInterface.OnClickListener listener)
  {
    CustomAlertDialog alertDialog = new CustomAlertDialog(context);
    alertDialog.setTitle(textIdTitle);
    alertDialog.setMessage(textIdMessage);
    alertDialog.setNegativeButton(textIdNeg, listener);
    alertDialog.setPositiveButton(textIdPos, listener);
    return alertDialog;
  }

  /**
   * Cancelability is left to the caller here, while the other multi-button overloads keep
   * CustomAlertDialog's own setting.
   */
  public static void showAlertDialog(Context context, int textIdTitle, int textIdMessage, int textIdPos, int textIdNeg, boolean cancelable, DialogInterface.OnClickListener listener)
  {
    try
    {
      CustomAlertDialog alertDialog = new CustomAlertDialog(context);
      alertDialog.setTitle(textIdTitle);
      alertDialog.setMessage(textIdMessage);
      alertDialog.setNegativeButton(textIdNeg, listener);
      alertDialog.setPositiveButton(textIdPos, listener);
      alertDialog.setCancelable(cancelable);
      alertDialog.show();
    }
    catch (Exception exc)
    {
      Log.e(LOG_TAG, ":: showAlertDialog ::", exc);
    }
  }

  /**
   * Parameters come in the order positive, neutral, negative, but the buttons are added as
   * negative, neutral, positive, so match caller arguments to the parameter names.
   */
  public static void showAlertDialog(Context context, int textIdTitle, int textIdMessage, int textIdPos, int textIdNeutral, int textIdNeg, DialogInterface.OnClickListener listener)
  {
    try
    {
      CustomAlertDialog alertDialog = new CustomAlertDialog(context);
      alertDialog.setTitle(textIdTitle);
      alertDialog.setMessage(textIdMessage);
      alertDialog.setNegativeButton(textIdNeg, listener);
      alertDialog.setNeutralButton(textIdNeutral, listener);
      alertDialog.setPositiveButton(textIdPos, listener);
      alertDialog.show();
    }
    catch (Exception exc)
    {
      Log.e(LOG_TAG, ":: showAlertDialog ::", exc);
    }
  }

  /**
   * Uses the standard cancel and OK labels, and the same listener receives both buttons.
   */
  public static void showAlertDialog(Context context, int textIdTitle, int textIdMessage, DialogInterface.OnClickListener listener)
  {
    try
    {
      CustomAlertDialog alertDialog = new CustomAlertDialog(context);
      alertDialog.setTitle(textIdTitle);
      alertDialog.setMessage(textIdMessage);
      alertDialog.setNegativeButton(R.string.cancel, listener);
      alertDialog.setPositiveButton(R.string.ok, listener);
      alertDialog.show();
    }
    catch (Exception exc)
    {
      Log.e(LOG_TAG, ":: showAlertDialog ::", exc);
    }
  }

  /**
   * String version of the overload above.
   */
  public static void showAlertDialog(Context context, String title, String message, DialogInterface.OnClickListener listener)
  {
    try
    {
      CustomAlertDialog alertDialog = new CustomAlertDialog(context);
      alertDialog.setTitle(title);
      alertDialog.setMessage(message);
      alertDialog.setNegativeButton(R.string.cancel, listener);
      alertDialog.setPositiveButton(R.string.ok, listener);
      alertDialog.show();
    }
    catch (Exception exc)
    {
      Log.e(LOG_TAG, ":: showAlertDialog ::", exc);
    }
  }

  /**
   * Button clicks and checkbox changes go to separate listeners, so the checkbox state can be
   * tracked before a button is pressed.
   */
  public static void showDialogWithCheckBox(Context context, int textIdTitle, int textIdMessage, int textIdPos, int textIdNeg, int textIdCheckBox,
    DialogInterface.OnClickListener buttonListener, CompoundButton.OnCheckedChangeListener checkBoxListener)
  {
    try
    {
      CustomAlertDialog alertDialog = new CustomAlertDialog(context);
      alertDialog.setTitle(textIdTitle);
      alertDialog.setMessage(textIdMessage);
      alertDialog.setNegativeButton(textIdNeg, buttonListener);
      alertDialog.setPositiveButton(textIdPos, buttonListener);
      alertDialog.setCheckBox(textIdCheckBox, checkBoxListener);
      alertDialog.show();
    }
    catch (Exception exc)
    {
      Log.e(LOG_TAG, ":: showAlertDialog ::", exc);
    }
  }

  /**
   * Only a positive button is added and the checkbox gets a null listener, so its state is never
   * reported to the caller through this overload.
   */
  public static void showDialogWithCheckBox(Context context, int textIdTitle, int textIdMessage, int textIdPos, int textIdCheckMark, DialogInterface.OnClickListener listener)
  {
    try
    {
      CustomAlertDialog alertDialog = new CustomAlertDialog(context);
      alertDialog.setTitle(textIdTitle);
      alertDialog.setMessage(textIdMessage);
      alertDialog.setPositiveButton(textIdPos, listener);
      alertDialog.setCheckBox(textIdCheckMark, null);
      alertDialog.show();
    }
    catch (Exception exc)
    {
      Log.e(LOG_TAG, ":: showAlertDialog ::", exc);
    }
  }
}
