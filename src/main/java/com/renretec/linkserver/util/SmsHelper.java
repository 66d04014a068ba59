/*
 * Sends one Unicode text SMS through a Clickatell sender built from the server configuration,
 * after checking that sending is enabled. An info event is fired before the message goes out.
 */
package com.renretec.linkserver.util;

import com.renretec.aggregate.common.event.EventLevel;
import com.renretec.aggregate.common.util.StringUtils;
import com.renretec.linkserver.Lsres;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.event.EventHelper;

import java.io.IOException;
import java.text.MessageFormat;

import org.marre.SmsSender;
import org.marre.sms.SmsException;

public class SmsHelper {

  public static void sendSms(String recipient, String message) throws SmsException, IOException {
    if (!Server.getConfig().isSmsSendingEnabled()) {
      throw new SmsException(Lsres.get().getString("alSmsSendingDisabled"));
    }

    SmsSender smsSender = SmsSender.getClickatellSender(Server.getConfig().getSmsClickatellUsername(), Server.getConfig().getSmsClickatellPassword(), Server.getConfig().getSmsClickatellApiId());
    String sender = StringUtils.remoteNonDigits(Server.getConfig().getSmsSender());

    smsSender.connect();

    // The logged recipient is the original text, before non-digits are stripped.
    String logMsg = MessageFormat.format(Lsres.get().getString("alSendingSms"), message, recipient);
    EventHelper.fireInfoEvent("administration", EventLevel.INFO, logMsg);

    // Only digits are passed on, so "+12 34-56" becomes "123456". The configured sender is reduced
    // the same way.
    recipient = StringUtils.remoteNonDigits(recipient);

    smsSender.sendUnicodeTextSms(message, recipient, sender);

    smsSender.disconnect();
  }
}
