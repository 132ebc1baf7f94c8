/*
 * Turns a push-notification intent into a dialog that the user cannot dismiss without choosing a
 * button, then carries out that choice. The extras give a type, contact id, name, phone and, for
 * low balance, a balance string. Depending on the type, a button opens the main tab screen, the
 * system contact editor or the store, or starts a server call to set alert, subscribe or block for
 * the contact. Those calls use a ticket from DataProvider and report back through the callback
 * overrides below. After a ticket timeout, the activity gets a new ticket and replays the call
 * using the contact id and status kept in fields.
 */
package com.solmeza.nozerobalance.activities;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.solmeza.nozerobalance.R;
import com.solmeza.nozerobalance.controllers.APIClientBuilder;
import com.solmeza.nozerobalance.model.ApiFunctions;
import com.solmeza.nozerobalance.model.NotificationData;
import com.solmeza.nozerobalance.model.PhoneBookContact;
import com.solmeza.nozerobalance.model.Responses.StandardResponse;
import com.solmeza.nozerobalance.services.FcmMessageListenerService;
import com.solmeza.nozerobalance.utils.DataProvider;
import com.solmeza.nozerobalance.utils.Utils;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;

public class NotificationActivity extends CustomActivity {

	/**
	 * Read from the "contact_id" extra, which gives 0 when missing; 0 makes sendContactsStatus
	 * finish without a server call. resendRequest also reuses this value on a retry.
	 */
	private long mContactId;
	/**
	 * Null when the "phone" extra is absent; the low-balance, add-contact and not-in-contacts
	 * branches pass it on as it is.
	 */
	private String phone;

	/**
	 * Status sent by the most recent set call, so a retry after no connection, a server error or a
	 * ticket timeout sends the same true/false value.
	 */
	private boolean mActionStatus;
	/**
	 * Call that failed on an expired ticket; it is replayed once when the GET_TICKET reply
	 * arrives, then cleared.
	 */
	private ApiFunctions mTicketTimeoutFunction;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		showActionDialog(getIntent());
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// An activity that is already running may get a new notification intent; the open dialog
		// is closed first so only one dialog is on screen.
		closeDialog();
		showActionDialog(intent);
	}

	private void showActionDialog(Intent intent) {
		// Default message, used when the type id maps to no known type.
		Spannable spannable = new SpannableString(getString(R.string.app_name));
		Bundle bundle = intent.getExtras();

		if (bundle != null) {
			// Missing extras give 0 for getLong and null for getString.
			mContactId = bundle.getLong("contact_id");
			String name = bundle.getString("contact_name");
			phone = bundle.getString("phone");

			int i = bundle.getInt("type");
			Utils.getInstance(this).d("mType: " + i);

			// Can be null, and then no case runs.
			final NotificationData.NotificationsTypes type = NotificationData.NotificationsTypes.getTypeById(i);

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			// Back presses and taps outside the dialog do nothing, so the buttons are the only way
			// out.
			builder.setCancelable(false);
			builder.setTitle(R.string.app_name);

			if (type != null) {
				switch (type) {
					case low_balance_notification:
						// A missing or non-numeric "balance" extra makes this throw.
						Double balance = Double.valueOf(bundle.getString("balance"));
						final String currency = (String) mDataProvider.getParam(DataProvider.Params.CURRENCY);
						// Must match the way R.string.balance renders the number, because indexOf
						// locates the span by this text. For example, 3.5 gives "3.50", or "3,50"
						// in a locale that uses a decimal comma.
						String balString = String.format(Locale.getDefault(), "%1$.2f", balance);
						String text = "\n" + getString(R.string.popup_low_balance, name, String.format(getString(R.string.balance), balance, currency)) + "\n";
						spannable = new SpannableString(text);
						if (balance != null)
							spannable.setSpan(new RelativeSizeSpan(2.0f), text.indexOf(balString), text.indexOf(balString) + balString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
						// indexOf uses the first occurrence, so if the contact name contains the
						// currency text, the span lands on the name instead.
						spannable.setSpan(new RelativeSizeSpan(1.1f), text.indexOf(currency), text.indexOf(currency) + currency.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
						spannable.setSpan(new StyleSpan(Typeface.BOLD), text.indexOf(currency), text.indexOf(currency) + currency.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
						// A final copy of the name for the anonymous listener below.
						final String finalName = name;
						builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface, int i) {
								dialogInterface.dismiss();
								finish();
							}
						});
						builder.setPositiveButton(R.string.next, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface, int i) {
								dialogInterface.dismiss();
								// The chosen contact reaches the next screen through DataProvider,
								// not through intent extras.
								mDataProvider.setParam(DataProvider.Params.TRANSFER_NUMBER, phone);
								mDataProvider.setParam(DataProvider.Params.TRANSFER_CONTACT_NAME, finalName);

								Intent balanceIntent = new Intent(NotificationActivity.this, MainTabActivity.class);
								// If MainTabActivity is already at the top of its task, it gets
								// the intent through onNewIntent and no new instance is created.
								balanceIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
								startActivity(balanceIntent);
								finish();
							}
						});
						break;
					// None of these three buttons calls finish itself. The activity ends when the
					// server reply reaches onResponse, or at once when the contact id is 0.
					case request_confirmation:
						spannable = new SpannableString("\n" + getString(R.string.popup_request_confirmation, name) + "\n");
						builder.setNegativeButton(R.string.hide, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface, int i) {
								dialogInterface.dismiss();
								sendContactsStatus(PhoneBookContact.Action.DECLINE_REQUEST, mContactId);
							}
						});
						builder.setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface, int i) {
								dialogInterface.dismiss();
								sendContactsStatus(PhoneBookContact.Action.ACCEPT_REQUEST, mContactId);
							}
						});
						builder.setNeutralButton(R.string.block, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface, int i) {
								dialogInterface.dismiss();
								sendContactsStatus(PhoneBookContact.Action.IGNORE_REQUEST, mContactId);
							}
						});
						break;
					case contact_installed_app:
						spannable = new SpannableString("\n" + getString(R.string.popup_user_joined, name) + "\n");
						builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface, int i) {
								dialogInterface.dismiss();
								finish();
							}
						});
						builder.setPositiveButton(R.string.alert_action, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface, int i) {
								// Removes the system notification for this contact. Its id comes
								// from the contact id string, so it matches the one the messaging
								// service posted.
								NotificationManagerCompat.from(NotificationActivity.this)
									.cancel(FcmMessageListenerService.getNotificationsId(String.valueOf(mContactId)));
								dialogInterface.dismiss();

								sendContactsStatus(PhoneBookContact.Action.SEND_REQUEST, mContactId);
							}
						});
						break;
					case not_in_contacts_action:
						spannable = new SpannableString("\n" + getString(R.string.notification_7, phone) + "\n");
						builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface, int i) {
								dialogInterface.dismiss();
								finish();
							}
						});
						builder.setPositiveButton(R.string.add, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface, int i) {
								dialogInterface.dismiss();
								// Opens the system contact editor with the phone number filled in
								// as a mobile number.
								Intent intent = new Intent(Intent.ACTION_INSERT);
								intent.setType(ContactsContract.RawContacts.CONTENT_TYPE);
								intent.putExtra(ContactsContract.Intents.Insert.PHONE, phone);
								intent.putExtra(ContactsContract.Intents.Insert.PHONE_TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE);
								// NEW_TASK starts the editor in its own task, apart from this
								// activity, which finishes right after.
								intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								startActivity(intent);

								finish();
							}
						});
						break;
					case update_notification:
						spannable = new SpannableString("\n" + getString(R.string.update_required) + "\n");
						builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface, int i) {
								dialogInterface.dismiss();
								finish();
							}
						});
						builder.setPositiveButton(R.string.update, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface, int i) {
								dialogInterface.dismiss();
								// The market scheme opens this app's store listing in a store app.
								Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.solmeza.nozerobalance"));
								intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								startActivity(intent);

								finish();
							}
						});
						break;
				}
			}

			// The message is set after the switch so that it uses the spannable chosen by the
			// case, or the app name by default.
			builder.setMessage(spannable);
			mDialog = builder.create();
			mDialog.show();

			// getButton works only after show() and returns null for buttons that were never set;
			// hence the null checks, since each type sets a different set of buttons.
			Button positiveButton = mDialog.getButton(AlertDialog.BUTTON_POSITIVE);
			if (positiveButton != null)
				positiveButton.setTextColor(ContextCompat.getColor(this, R.color.button_text));
			Button negativeButton = mDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
			if (negativeButton != null)
				negativeButton.setTextColor(ContextCompat.getColor(this, R.color.button_text));
			Button neutralButton = mDialog.getButton(AlertDialog.BUTTON_NEUTRAL);
			if (neutralButton != null)
				neutralButton.setTextColor(ContextCompat.getColor(this, R.color.blocked_status));
		} else {
			finish();
		}
	}

	/**
	 * Maps an action to one server call and to a contact type position for the local refresh
	 * broadcast. For example, ACCEPT_REQUEST sends alert=true and broadcasts ALERTING;
	 * IGNORE_REQUEST sends block=true and broadcasts BLOCKED. The progress dialog started here is
	 * stopped in onResponse.
	 */
	private void sendContactsStatus(PhoneBookContact.Action status, long contactId) {
		if (contactId == 0) {
			finish();
		} else {
			startProgressDialog();

			mUtils.d("sendContactsStatuses: contactIds = " + contactId + ", status = " + status);

			// CANCEL_ALERTING, CANCEL_RECEIVING and UNBLOCK leave this at -1, so they send no
			// broadcast.
			int type = -1;
			switch (status) {
				case SEND_REQUEST:
					type = PhoneBookContact.Type.PENDING.getPosition();
					setContactSubscribe(contactId, true);
					break;
				case ACCEPT_REQUEST:
					type = PhoneBookContact.Type.ALERTING.getPosition();
					setContactAlert(contactId, true);
					break;
				case CANCEL_ALERTING:
					setContactSubscribe(contactId, false);
					break;
				case CANCEL_RECEIVING:
					setContactAlert(contactId, false);
					break;
				case UNBLOCK:
					setContactBlock(contactId, false);
					break;
				case DECLINE_REQUEST:
					setContactAlert(contactId, false);
					type = PhoneBookContact.Type.ALERT.getPosition();
					break;
				case IGNORE_REQUEST:
					type = PhoneBookContact.Type.BLOCKED.getPosition();
					setContactBlock(contactId, true);
					break;
			}

			// The broadcast goes out as soon as the call is issued, before the server replies.
			if (type != -1) {
				Intent refreshIntent = new Intent("REFRESH_CONTACTS");
				refreshIntent.putExtra("contact_id", contactId);
				refreshIntent.putExtra("status", type);
				sendBroadcast(refreshIntent);
			}
		}
	}

	/**
	 * The API takes a list of ids, so the single id is wrapped in one. This activity is passed as
	 * the callback, and the status is saved for a possible retry.
	 */
	private void setContactAlert(long contactId, boolean status) {
		mUtils.d("getLowBalanceContact Send data: contactId = " + contactId + ", status = " + status);

		mActionStatus = status;
		String ticket = (String) mDataProvider.getParam(DataProvider.Params.TICKET);
		ArrayList<Long> contactIds = new ArrayList<>();
		contactIds.add(contactId);

		APIClientBuilder.build(this).setContactAlert(ticket, contactIds, status, this);
	}

	/**
	 * Same as setContactAlert, but calls the subscribe endpoint.
	 */
	private void setContactSubscribe(long contactId, boolean status) {
		mUtils.d("getLowBalanceContact Send data: contactId = " + contactId + ", status = " + status);

		mActionStatus = status;
		String ticket = (String) mDataProvider.getParam(DataProvider.Params.TICKET);
		ArrayList<Long> contactIds = new ArrayList<>();
		contactIds.add(contactId);

		APIClientBuilder.build(this).setContactSubscribe(ticket, contactIds, status, this);
	}

	/**
	 * Same as setContactAlert, but calls the block endpoint.
	 */
	private void setContactBlock(long contactId, final boolean status) {
		mUtils.d("getLowBalanceContact Send data: contactId = " + contactId + ", status = " + status);

		mActionStatus = status;
		String ticket = (String) mDataProvider.getParam(DataProvider.Params.TICKET);
		ArrayList<Long> contactIds = new ArrayList<>();
		contactIds.add(contactId);

		APIClientBuilder.build(this).setContactBlock(ticket, contactIds, status, this);
	}

	/**
	 * Request code 1 is the one onRequestPermissionsResult checks.
	 */
	@Override
	protected void requestPhonePermissions() {
		ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_PHONE_STATE}, 1);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {
		if (requestCode == 1) {
			// An empty grantResults means the request was interrupted, and it takes the denied
			// path.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				sendGetTicketRequest();
			} else {
				// Returns false once the user has chosen not to be asked again. In that case only
				// the closing info dialog is shown; otherwise the user can ask again or skip.
				if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_PHONE_STATE)) {
					AlertDialog.Builder permissionDialogBuilder = new AlertDialog.Builder(this);
					permissionDialogBuilder.setTitle(R.string.permission_dialog_title);
					permissionDialogBuilder.setMessage("\n" + getString(R.string.permission_phone_dialog_1_message) + "\n");
					permissionDialogBuilder.setNegativeButton(R.string.skip, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							finish();
						}
					});
					permissionDialogBuilder.setPositiveButton(R.string.back, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Asks again, and the result comes back to this method.
							requestPhonePermissions();
							dialog.cancel();
						}
					});
					permissionDialogBuilder.show();
				} else {
					AlertDialog.Builder permissionDialogBuilder = new AlertDialog.Builder(this);
					permissionDialogBuilder.setTitle(R.string.permission_dialog_title);
					permissionDialogBuilder.setMessage("\n" + getString(R.string.permission_phone_dialog_2_message) + "\n");
					permissionDialogBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							finish();
						}
					});
					permissionDialogBuilder.show();
				}
			}
		}
	}

	@Override
	public void onResponse(ApiFunctions request, StandardResponse response) {
		switch (request) {
			// The superclass handles the ticket reply first. Then the call that timed out, if any,
			// runs again with the new ticket, once.
			case GET_TICKET:
				super.onResponse(request, response);
				if (mTicketTimeoutFunction != null)
					resendRequest(mTicketTimeoutFunction);
				mTicketTimeoutFunction = null;
				break;
			// The reply body is not inspected. Any reply to the three contact calls ends the
			// screen.
			case SET_CONTACT_BLOCK:
			case SET_CONTACT_ALERT:
			case SET_CONTACT_SUBSCRIBE:
				stopProgressDialog();
				finish();
				break;
		}
	}

	/**
	 * Re-issues a call using the stored mContactId and mActionStatus, so the retry repeats the
	 * last attempt exactly.
	 */
	private void resendRequest(ApiFunctions functionName) {
		startProgressDialog();

		switch (functionName) {
			case GET_TICKET:
				sendGetTicketRequest();
				break;
			case SET_CONTACT_BLOCK:
				setContactBlock(mContactId, mActionStatus);
				break;
			case SET_CONTACT_ALERT:
				setContactAlert(mContactId, mActionStatus);
				break;
			case SET_CONTACT_SUBSCRIBE:
				setContactSubscribe(mContactId, mActionStatus);
				break;
		}
	}

	/**
	 * The retry button in the no-internet dialog sends the same call again.
	 */
	@Override
	public void onNoConnection(final ApiFunctions functionName, Map<String, Object> responseParams) {
		showNoInternetDialog(new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				dialogInterface.dismiss();
				resendRequest(functionName);
			}
		});
	}

	/**
	 * The parameter has the same name as the field, so this. is needed to store it. The saved call
	 * is replayed from onResponse once the new ticket arrives.
	 */
	@Override
	public void onTicketTimeout(ApiFunctions mTicketTimeoutFunction, Map<String, Object> responseParams) {
		this.mTicketTimeoutFunction = mTicketTimeoutFunction;
		sendGetTicketRequest();
	}

	/**
	 * The retry button in the server-error dialog sends the same call again.
	 */
	@Override
	public void onServerError(final ApiFunctions functionName, Map<String, Object> responseParams) {
		showServerErrorDialog(new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				dialogInterface.dismiss();
				resendRequest(functionName);
			}
		});
	}

	/**
	 * Layout resource for this screen.
	 */
	@Override
	protected int getLayoutId() {
		return R.layout.activity_confirmation_request;
	}
}
