/*
 * Shows app-wide alert dialogs from any Context by launching a dedicated activity that hosts an
 * AlertDialogFragment. The static show methods put the dialog type, texts and label ids into
 * intent extras. They keep the callback in the static callbacks list and send only its hashCode;
 * custom views travel the same way through the static customViews map. onCreate keeps only the
 * matching callback and shows the fragment, whose buttons find the callback by that hash, invoke
 * it, finish the activity and drop the stored entries. A launch while the activity runs arrives in
 * onNewIntent, which recreates it to show the new dialog.
 */
package com.belrazo.binder.ui.util;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.Button;
import android.widget.TextView;

import com.belrazo.binder.core.theme.ThemeManager;
import com.belrazo.binder.ui.app.BinderAppManager;
import com.belrazo.common.framework.R;
import com.belrazo.util.Log;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Vector;

public class MXAlertDialog extends AppCompatActivity {

	private static final String LOG_TAG = MXAlertDialog.class.getSimpleName();
	/**
	 * Builds one of four dialog kinds from its arguments. callbackHashId ties its buttons to an
	 * entry in the outer callbacks list and is saved in the instance state, because the value
	 * given to the setter is not otherwise kept.
	 */
	public static class AlertDialogFragment extends DialogFragment {
		private AlertDialog dialog;
		/**
		 * Hash of the callback to invoke; 0 when none was passed, since the intent extra then
		 * defaults to 0.
		 */
		private int callbackHashId = 0;
		/**
		 * Views taken from customViews, kept so dismissAndCleanUp can drop their map entries by
		 * hashCode.
		 */
		private View itemsView;
		private View customView;

		private void applyButtonColors() {
			int color = ThemeManager.getInstance().getPrimaryColor();
			if (getDialog() instanceof AlertDialog) {
				AlertDialog alertDialog = (AlertDialog)getDialog();
				Button negButton = alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
				Button posButton = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
				Button neuButton = alertDialog.getButton(AlertDialog.BUTTON_NEUTRAL);
				if (negButton != null)
					negButton.setTextColor(color);
				if (posButton != null)
					posButton.setTextColor(color);
				if (neuButton != null)
					neuButton.setTextColor(color);
                // the message view is only reachable through the private AlertController
                try{
                    Field fieldAlert = AlertDialog.class.getDeclaredField("mAlert");
                    fieldAlert.setAccessible(true);
                    Object alert = fieldAlert.get(getDialog());
                    Field fieldMessage= alert.getClass().getDeclaredField("mMessageView");
                    fieldMessage.setAccessible(true);
                    TextView tv = (TextView)fieldMessage.get(alert);
                    tv.setTextColor(BinderAppManager.getColor2(R.color.dialog_msg_color));
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                } catch (NoSuchFieldException e) {
                    e.printStackTrace();
                }
			}
		}

		private Dialog createAlertDialog(Bundle args) {
			Log.d(LOG_TAG, "createAlertDialog args=" + args);
			String message = args.getString(ALERT_DIALOG_PARAM_MESSAGE);
			String title = args.getString(ALERT_DIALOG_PARAM_TITLE);
			int posButtonMsg = args.getInt(ALERT_DIALOG_PARAM_POSITIVE_MSG);
			// A zero or missing label id falls back to the platform OK string.
			if (posButtonMsg == 0) {
				posButtonMsg = android.R.string.ok;
			}
			
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), defaultTheme)
				.setMessage(message)
				.setPositiveButton(BinderAppManager.getLocalizedString(posButtonMsg), 
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							// The normal dialog has only this button, so it reports onDismiss
							// rather than onPositive.
							AlertCallback callback = findCallbackByHash(callbackHashId);
 							if (callback != null)
 								callback.onDismiss();
							dismissAndCleanUp();
						}
					});
			if (!TextUtils.isEmpty(title)) {
				builder.setTitle(title);
			}
			dialog = builder.create();
			return dialog;
		}

		private Dialog createNegativeAlertDialog(Bundle args) {
			String title = args.getString(ALERT_DIALOG_PARAM_TITLE);
			String message = args.getString(ALERT_DIALOG_PARAM_MESSAGE);
			int posButtonMsg = args.getInt(ALERT_DIALOG_PARAM_POSITIVE_MSG);
			// -1 marks an absent negative label. showPositiveDialog passes -1,
			// showDialogWithCallbacks then omits the extra, and the button reads Cancel.
			int negButtonMsg = args.getInt(ALERT_DIALOG_PARAM_NEGATIVE_MSG,-1);

			AlertDialog dialog = new AlertDialog.Builder(getActivity(), defaultTheme)
					.setMessage(message)
					.setPositiveButton(BinderAppManager.getLocalizedString(posButtonMsg),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									// The cast holds for the callbacks that the launchers for this
									// type register, since they take a PositiveCallback.
									PositiveCallback callback =(PositiveCallback) findCallbackByHash(callbackHashId);
 									if(callback!=null)
 										callback.onPositive();
									dismissAndCleanUp();
								}
							}).setNegativeButton(BinderAppManager.getLocalizedString(negButtonMsg == -1 ? R.string.Cancel : negButtonMsg), new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialoginterface, int i) {
							AlertCallback callback = findCallbackByHash(callbackHashId);
							if (callback != null)
								callback.onDismiss();
							dismissAndCleanUp();
						}
					}).create();
			if (!TextUtils.isEmpty(title))
				dialog.setTitle(title);
			return dialog;
		}

		private Dialog createCustomViewDialog(Bundle args) {
			String title = args.getString(ALERT_DIALOG_PARAM_TITLE);
			// The view is looked up by the hashCode that showCustomViewDialog stored it under.
			int hashId = getArguments().getInt(ALERT_DIALOG_PARAM_CUSTOMIZE_VIEW);
			customView = customViews.get(hashId);

			int posButtonMsg = args.getInt(ALERT_DIALOG_PARAM_POSITIVE_MSG);
			AlertDialog dialog =  new AlertDialog.Builder(getActivity(), defaultTheme)
					.setPositiveButton(BinderAppManager.getLocalizedString(posButtonMsg),  new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							PositiveCallback callback =(PositiveCallback) findCallbackByHash(callbackHashId);
 							if(callback!=null)
 								callback.onPositive();
							dismissAndCleanUp();
						}
					}).setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialoginterface, int i) {
						  AlertCallback callback = findCallbackByHash(callbackHashId);
						  if(callback!=null) callback.onDismiss();
						  dismissAndCleanUp();
						}
					}).create();
			if (!TextUtils.isEmpty(title)) {
				dialog.setTitle(title);
			}

			if (customView != null) {
				// A view can have only one parent, so it is detached from its previous container
				// first; removeAllViews clears every child of that container, not just this one.
				ViewParent parent = customView.getParent();
				if (parent instanceof ViewGroup) {
					ViewGroup grp = (ViewGroup)parent;
					grp.removeAllViews();
				}
				dialog.setView(customView);
			}
			this.dialog = dialog;
			return dialog;
		}
		private Dialog createItemsDialog(Bundle args) {
			// Items are string resource ids, each resolved to text for display.
			final ArrayList<Integer> items = args.getIntegerArrayList(ALERT_DIALOG_PARAM_ITEMS);
			String title = args.getString(ALERT_DIALOG_PARAM_TITLE);
			int hashId = getArguments().getInt(ALERT_DIALOG_PARAM_CUSTOMIZE_VIEW);
			itemsView = customViews.get(hashId);

			AlertDialog dialog;
			String[] _items = new String[items.size()];
			for (int i = 0; i < items.size(); i++) {
				_items[i] = getString(items.get(i));
			}
			dialog = new AlertDialog.Builder(getActivity(), defaultTheme)
					.setItems(_items,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									// Orientation was locked when the dialog was built and is
									// unlocked before any callback runs.
									AppUtils.lockOrientation(false, getActivity());
									ItemCallback callback = (ItemCallback) findCallbackByHash(callbackHashId);
									if (callback != null)
										callback.onItemSelected(items.get(id));
									dismissAndCleanUp();
								}
							}).setNegativeButton(getText(R.string.Cancel), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							AppUtils.lockOrientation(false, getActivity());
							AlertCallback callback = findCallbackByHash(callbackHashId);
							if (callback != null)
								callback.onDismiss();
							dismissAndCleanUp();
						}
					}).create();
			this.dialog = dialog;
			// A supplied view replaces the title text as a custom title, and the title argument is
			// then unused.
			if (itemsView != null) {
				ViewParent parent = itemsView.getParent();
				if (parent instanceof ViewGroup) {
					ViewGroup grp = (ViewGroup) parent;
					grp.removeAllViews();
				}
				this.dialog.setCustomTitle(itemsView);
			} else {
				dialog.setTitle(title);
			}

			AppUtils.lockOrientation(true, getActivity());
			return dialog;
		}

		public void setCallbackHashId(int hashId) {
			callbackHashId = hashId;
		}
		
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			Log.d(LOG_TAG, "showNormalDialog savedInstance=" + savedInstanceState);
			// Restores the hash the setter gave before the fragment was recreated.
			if (savedInstanceState != null) {
				callbackHashId = savedInstanceState.getInt(ALERTACTIVITY_CALLBACK_HASHID);
			}
			if (getArguments() == null) {
				// nothing to show without arguments, close the host activity
				getActivity().finish();
			}
		}		
		
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			Dialog dialog = null;
			
			// A missing type reads as 0, the normal alert; an unknown type returns a null dialog
			// and skips the setup below.
			int type = getArguments().getInt(ALERT_DIALOG_TYPE);
			Log.d(LOG_TAG, "onCreateDialog args=" + getArguments());
			switch (type) {
			case ALERT_DIALOG_TYPE_NORMAL:
				dialog = createAlertDialog(getArguments());
				break;
			case ALERT_DIALOG_TYPE_NEGATIVE:
				dialog = createNegativeAlertDialog(getArguments());
				break;
			case ALERT_DIALOG_TYPE_ITEMS:
				dialog = createItemsDialog(getArguments());
				break;
			case ALERT_DIALOG_TYPE_CUSTOMIZE_VIEW:
				dialog = createCustomViewDialog(getArguments());
				break;
			default:
				break;
			}
			
			if (dialog != null) {
				// swallow the back key so the dialog can only be closed by its buttons
				dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
					@Override
					public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
						return (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP &&
								!event.isCanceled());
					}
				});
				dialog.setCanceledOnTouchOutside(false);
				dialog.setCancelable(false);				
			}
			
			return dialog;
		}

		@Override
		public void onDestroy() {
			// Unsets the views borrowed from customViews so the destroyed dialog no longer refers
			// to them; their map entries are removed only in dismissAndCleanUp.
			if (dialog != null) {
				dialog.setView(null);
				dialog.setCustomTitle(null);
			}
			super.onDestroy();
		}

		@Override
		public void onSaveInstanceState(Bundle outState) {
			super.onSaveInstanceState(outState);
			outState.putInt(ALERTACTIVITY_CALLBACK_HASHID, callbackHashId);
		}

		@Override
		public void onStart() {
			// This runs after super.onStart, which shows the dialog, because the AlertDialog
			// buttons exist only once it is shown.
			super.onStart();
			applyButtonColors();
		}
		
		public void dismissAndCleanUp() {
			// Ending the host activity also removes this fragment; passing 0, 0 right after finish
			// suppresses the exit animation.
			getActivity().finish();
            getActivity().overridePendingTransition(0, 0);
			// Drops the callback and any custom view entries so the static collections do not keep
			// them after the dialog closes.
			removeCallbackByHash(callbackHashId);
			if (itemsView != null) {
				removeCustomView(itemsView.hashCode());
			}
			if (customView != null) {
				removeCustomView(customView.hashCode());
			}
		}
	}
	
	/**
	 * Base callback. onDismiss fires for the normal dialog's only button and for every Cancel
	 * button.
	 */
	public static interface AlertCallback {
		public void onDismiss();
	}
	
	public static interface PositiveCallback extends AlertCallback {
		public void onPositive();
	}
	
	/**
	 * Receives the chosen item's string resource id.
	 */
	public static interface ItemCallback extends AlertCallback {
		public void onItemSelected(int buttonMsgId);
	}
	
	public static interface ConfirmCallback extends PositiveCallback {
	}
	/**
	 * Set in onCreate and cleared in onDestroy so dismissAlertByListener can close the running
	 * dialog activity.
	 */
	private static MXAlertDialog currentActivity;

	/**
	 * Closes whichever dialog activity is current, whatever dialog it shows, and removes the given
	 * listener from the callback list.
	 */
	public static void dismissAlertByListener(AlertCallback listener) {
		Log.i(LOG_TAG, "dismissAlertByListener: gAlertActivity={}", currentActivity);
		if (currentActivity != null) {
			currentActivity.finish();
			currentActivity = null;
		}
		if (callbacks != null) {
			callbacks.remove(listener);
		}
	}
	
	/**
	 * Linear search by hashCode; two callbacks with equal hashes resolve to the earlier one in the
	 * list.
	 */
	private static AlertCallback findCallbackByHash(int hash) {
		for (AlertCallback cb : callbacks) {
			if (cb.hashCode() == hash) {
				return cb;
			}
		}
		return null;
	}
	
	private static void removeCallbackByHash(int hash) {
		// Vector.remove works by equals on the found instance, so only its first occurrence is
		// removed.
		if (findCallbackByHash(hash) != null) {
			callbacks.remove(findCallbackByHash(hash));
		}
	}
	
	private static int defaultTheme = R.style.MXAlertDialog;
	/**
	 * Shared by all launches: the show methods add entries, and they are removed when a dialog
	 * closes or a newer launch replaces it.
	 */
	private static Vector<AlertCallback> callbacks = new Vector<>();
	private static HashMap<Integer, View> customViews = new HashMap<>();
	
	
	/**
	 * Extra keys shared by the launching intent and the fragment, whose arguments are that
	 * intent's extras.
	 */
	private static final String ALERT_DIALOG_TYPE = "@alert_dialog_type@";
	private static final String ALERT_DIALOG_PARAM_MESSAGE = "@alert_dialog_param_message@";
	private static final String ALERT_DIALOG_PARAM_TITLE = "@alert_dialog_param_title@";
	private static final String ALERT_DIALOG_PARAM_POSITIVE_MSG = "@alert_dialog_param_positive_msg@";
	private static final String ALERT_DIALOG_PARAM_NEGATIVE_MSG = "@alert_dialog_param_negative_msg@";
	private static final String ALERT_DIALOG_PARAM_ITEMS = "@alert_dialog_param_items@";
	private static final String ALERT_DIALOG_PARAM_CUSTOMIZE_VIEW = "@mxalertactivity_customize_view_hashid@";
	private static final String ALERTACTIVITY_CALLBACK_HASHID = "@mxalertactivity_callback_hashid@";	
	
	private static final int ALERT_DIALOG_TYPE_NORMAL = 0;
	private static final int ALERT_DIALOG_TYPE_NEGATIVE = 1;
	private static final int ALERT_DIALOG_TYPE_ITEMS = 2;
	private static final int ALERT_DIALOG_TYPE_CUSTOMIZE_VIEW = 3;
	
	public static void showAlert(Context context, String message, int posButtonMsg, AlertCallback callback) {
		showDialog(context, ALERT_DIALOG_TYPE_NORMAL, null, message, posButtonMsg, callback);
	}
	
	public static void showAlert(Context context, String message, AlertCallback callback) {
		// Passing 0 as the label makes createAlertDialog use the platform OK string.
		showDialog(context, ALERT_DIALOG_TYPE_NORMAL, null, message, 0, callback);
	}
	
	public static void showAlertWithTitle(Context context, String title, String message, 
			int posButtonMsg, AlertCallback callback) {
		showDialog(context, ALERT_DIALOG_TYPE_NORMAL, title, message, posButtonMsg, callback);
	}

	public static void showDialogWithCallbacks(Context ctx,
	                                           String title,
	                                           String message,
	                                           int posButtonMsg,
	                                           int negButtonMsg,
	                                           PositiveCallback callback) {
		Intent i = new Intent(ctx, MXAlertDialog.class);
		// NEW_TASK lets a non-activity Context, such as the application, start the dialog
		// activity.
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		Bundle extras = new Bundle();
		extras.putInt(ALERT_DIALOG_TYPE, ALERT_DIALOG_TYPE_NEGATIVE);
		extras.putString(ALERT_DIALOG_PARAM_TITLE, title);
		extras.putString(ALERT_DIALOG_PARAM_MESSAGE, message);
		extras.putInt(ALERT_DIALOG_PARAM_POSITIVE_MSG, posButtonMsg);
		if(negButtonMsg!=-1){
			extras.putInt(ALERT_DIALOG_PARAM_NEGATIVE_MSG,negButtonMsg);
		}
		i.putExtras(extras);
		if (callback != null) {
			callbacks.add(callback);
			// Only the hashCode travels in the intent; the callback object stays in the static
			// list for the fragment to find.
			i.putExtra(ALERTACTIVITY_CALLBACK_HASHID, callback.hashCode());
		}
		ctx.startActivity(i);
	}

	public static void showPositiveDialog(Context ctx,
		String title,
		String message,
		int posButtonMsg,
		PositiveCallback callback) {
			showDialogWithCallbacks(ctx, title, message, posButtonMsg, -1, callback);
	}

	public static void showCustomViewDialog(Context ctx,
	                                        String title,
	                                        View view,
	                                        int posButtonMsgId,
	                                        ConfirmCallback callback) {
		Intent i = new Intent(ctx, MXAlertDialog.class);
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		Bundle extras = new Bundle();
		extras.putInt(ALERT_DIALOG_TYPE, ALERT_DIALOG_TYPE_CUSTOMIZE_VIEW);
		if (title != null) {
			extras.putString(ALERT_DIALOG_PARAM_TITLE, title);
		}
		extras.putInt(ALERT_DIALOG_PARAM_POSITIVE_MSG, posButtonMsgId);
		// A View cannot go into a Bundle, so it is parked in customViews under its hashCode, which
		// the fragment uses to fetch it.
		customViews.put(view.hashCode(), view);
		extras.putInt(ALERT_DIALOG_PARAM_CUSTOMIZE_VIEW, view.hashCode());
		i.putExtras(extras);
		if (callback != null) {
			callbacks.add(callback);
			i.putExtra(ALERTACTIVITY_CALLBACK_HASHID, callback.hashCode());
		}
		ctx.startActivity(i);		
	}

	private static void removeCustomView(int hash) {
		if (customViews != null)
		customViews.remove(hash);
	}
	
	private static void showDialog(Context context, int dialogType, String title, 
			String message, int posButtonMsg, AlertCallback callback) {
		// A null context only logs a warning; no dialog is shown and the callback is not
		// registered.
		if (context == null) {
			Log.w(LOG_TAG, "showDialog: no context!");
			return;
		}
		Log.d(LOG_TAG, "showDialog type=" + dialogType + " title=" + title
				+ " message=" + message);
		Intent i = new Intent(context, MXAlertDialog.class);
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		Bundle extras = new Bundle();
		extras.putInt(ALERT_DIALOG_TYPE, dialogType);
		if (title != null) {
			extras.putString(ALERT_DIALOG_PARAM_TITLE, title);
		}
		if (message != null) {
			extras.putString(ALERT_DIALOG_PARAM_MESSAGE, message);
		}
		extras.putInt(ALERT_DIALOG_PARAM_POSITIVE_MSG, posButtonMsg);
		i.putExtras(extras);
		if (callback != null) {
			callbacks.add(callback);
			i.putExtra(ALERTACTIVITY_CALLBACK_HASHID, callback.hashCode());
		}
		context.startActivity(i);
	}
	
	private void showNormalDialog(int callbackHashId, Bundle args) {
		Log.d(LOG_TAG, "showNormalDialog args=" + args);
		FragmentManager fm = getSupportFragmentManager();
		AlertDialogFragment dialog = new AlertDialogFragment();
		dialog.setCallbackHashId(callbackHashId);
		dialog.setArguments(args);
		// The fragment is tagged with the callback hash so a later onCreate can find and dismiss
		// it by the same value.
		dialog.show(fm, String.valueOf(callbackHashId));
	}
	
	/**
	 * Marks an intent delivered through onNewIntent, so the recreated activity shows its dialog
	 * even though savedInstanceState is non-null.
	 */
	static final String EXTRA_NEW_DIALOG = "@extra_new_dialog@";
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        currentActivity = this;
		Log.d(LOG_TAG, "onCreate");
		
		Intent intent = super.getIntent();
		if (intent != null) {
			// A dialog is shown on a first launch or a new intent. A plain recreation such as
			// rotation skips this, and the fragment manager restores the existing fragment.
			// Removing the flag keeps a later recreation from showing the dialog twice.
			if (intent.getBooleanExtra(EXTRA_NEW_DIALOG, false) || savedInstanceState == null) {
				intent.removeExtra(EXTRA_NEW_DIALOG);
				// A missing hash reads as 0. Then no entry matches, every registered dialog
				// fragment is dismissed and the list is left as is.
				int hashId = intent.getIntExtra(ALERTACTIVITY_CALLBACK_HASHID, 0);
				AlertCallback callbackSave = null;
				for (AlertCallback hash : callbacks) {
					if (hash.hashCode()!= hashId) {
						String dialogTag =  String.valueOf(hash.hashCode());
						DialogUtils.dismissFragment(getSupportFragmentManager(), dialogTag);
					} else {
						callbackSave = hash;
					}
				}
				// Only the current dialog's callback survives; callbacks of replaced dialogs are
				// dropped without being invoked.
				if (callbackSave != null) {
					callbacks.clear();
					callbacks.add(callbackSave);
				}
				showNormalDialog(hashId, intent.getExtras());
			}
		}
	}

	@Override
	public void onDestroy() {
		Log.d(LOG_TAG, "onDestroy");
		super.onDestroy();
        currentActivity = null;
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		Log.d(LOG_TAG, "onNewIntent");
		super.onNewIntent(intent);
		if (intent != null) {
			// The flag is set before recreate because the recreated onCreate sees a non-null
			// savedInstanceState.
			intent.putExtra(EXTRA_NEW_DIALOG, true);
			super.setIntent(intent);
			super.recreate(); // let recreate call onCreate
		}
	}

    @Override
    protected void onPause() {
        super.onPause();
        // Registers this activity with BinderAppManager only while it is in the foreground;
        // onResume sets it back.
        BinderAppManager.setCurrentActivity(null);
    }

    @Override
    protected void onResume() {
        super.onResume();
        BinderAppManager.setCurrentActivity(this);
    }
}
