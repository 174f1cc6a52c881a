package com.talrifen.deviceAPI;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.provider.Telephony;
import android.telephony.SmsMessage;

/**
 * Relays an incoming SMS (android.provider.Telephony.SMS_RECEIVED, declared in the manifest) to the
 * app's own package as "<packageName>.SMS_RECEIVED" with extras "phonenumber" and "mmsg", which
 * SmsHandler listens for while receiving is started.
 */
public class SmsReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if (!Telephony.Sms.Intents.SMS_RECEIVED_ACTION.equals(intent.getAction())) {
			return;
		}
		SmsMessage[] messages = Telephony.Sms.Intents.getMessagesFromIntent(intent);
		if (messages == null || messages.length == 0 || messages[0] == null) {
			return;
		}
		// The parts of one long message arrive together; their bodies are joined in order.
		StringBuilder body = new StringBuilder();
		for (SmsMessage message : messages) {
			if (message != null && message.getMessageBody() != null) {
				body.append(message.getMessageBody());
			}
		}
		Intent relay = new Intent(context.getPackageName() + ".SMS_RECEIVED");
		relay.setPackage(context.getPackageName());
		relay.putExtra("phonenumber", messages[0].getOriginatingAddress());
		relay.putExtra("mmsg", body.toString());
		context.sendBroadcast(relay);
	}
}
