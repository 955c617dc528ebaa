/*
 * Bridges Unity calls to the HSP SDK through two static entry points keyed by an integer.
 * hspUtilGet answers at once with a string, while hspUtilCall starts an SDK action and replies
 * later through a UnityMessage named after a Unity-side callback. Arguments arrive packed in
 * paramMsg and are read in order with UnityMessage getters, so each case must read values in the
 * same order the caller wrote them. Replies put the caller's handle first so Unity can match each
 * reply to its request. sendMessage also respects the SDK offline state, while sendInstantMessage
 * sends straight away.
 */
package com.milevo.hsp.unity;

import com.ixrorio.hsp.HSPBip;
import com.ixrorio.hsp.HSPMessage;
import com.ixrorio.hsp.HSPResult;
import com.ixrorio.hsp.HSPUtil;
import com.ixrorio.hsp.HSPWebClient;
import com.ixrorio.hsp.util.PermissionsUtil;
import com.ixrorio.hsp.util.contact.AddressBookPersonalInfo;
import com.unity3d.player.UnityPlayer;

import java.util.List;
import java.util.Locale;
import java.util.Map;

public class HspUtil {

  /**
   * Returns null for any funcKey without a case, for example 10 through 19; boolean answers come
   * back as "true" or "false" through String.valueOf.
   */
  public static String hspUtilGet(int funcKey, String paramMsg) {
    String ret = null;
    switch (funcKey) {
    case 0: {
      ret = HSPUtil.getHSPVersion();
      break;
    }

    case 1: {
      ret = HSPUtil.getUniqueDeviceID();
      break;
    }

    case 2: {
      // Uses the JVM default locale's toString form, language and country joined by an underscore,
      // not a value from the SDK.
      ret = Locale.getDefault().toString();
      break;
    }

    case 3: {
      ret = HSPUtil.getCountryCode();
      break;
    }

    case 4: {
      ret = HSPUtil.getCarrierName();
      break;
    }

    case 5: {
      ret = HSPUtil.getCarrierCode();
      break;
    }

    case 6: {
      ret = HSPUtil.ixrorioUserAuthValidUrl();
      break;
    }

    case 7: {
      UnityMessage msg = new UnityMessage();
      msg.setMessage(paramMsg);
      // paramMsg holds one length-prefixed string; if it has no delimiter at all, getStringValue
      // yields "" and the default type below is kept.
      String sType = msg.getStringValue();
      HSPUtil.HSPUserAuthValidType type = HSPUtil.HSPUserAuthValidType.HSP_TOAST_REAUTH_TYPE;
      // Only "TP", in any letter case, selects the payment type; every other value falls back to
      // the toast reauth type.
      if(sType.equalsIgnoreCase("TP")){
        type = HSPUtil.HSPUserAuthValidType.HSP_TOAST_REAUTH_PAYMENT_TYPE;
      }
      ret = HSPUtil.toastUserAuthValidUrl(type);
      break;
    }

    case 8: {
      ret = String.valueOf(HSPMessage.isEnablePushNotification());
      break;
    }
    case 9: {
      // Reads the intent of whatever activity Unity currently holds, so the answer depends on how
      // that activity was started.
      ret = String.valueOf(HSPUtil.isLaunchFromPush(UnityPlayer.currentActivity.getIntent()));
      break;
    }

    case 20: {
      UnityMessage msg = new UnityMessage();
      msg.setMessage(paramMsg);
      String uri = msg.getStringValue();
      ret = String.valueOf(HSPWebClient.isSupportedURI(uri));
      break;
    }
    case 21: {
      UnityMessage msg = new UnityMessage();
      msg.setMessage(paramMsg);
      // paramMsg is a count followed by that many strings, for example "2$3$abc$1$x$" gives the
      // list ["abc", "x"].
      List<String> permissionList = msg.getStringList();
      ret = String.valueOf(PermissionsUtil.checkPermissions(permissionList));
      break;
    }
    }
    return ret;
  }

  /**
   * Arguments are read from paramMsg into msg before the switch. Each callback declares its own
   * msg, which shadows this one, so replies never carry leftover input. A funcKey without a case
   * does nothing and no reply is ever sent for it. handle is final so the anonymous callbacks can
   * capture it.
   */
  public static void hspUtilCall(int funcKey, final int handle, String paramMsg) {
    final UnityMessage msg = new UnityMessage();
    msg.setMessage(paramMsg);
    switch (funcKey) {
    // Methods for ad push Agreement
    case 26: {
      // Cases 26, 27 and 28 all reply through "onAdPushAgreement" with the same two booleans, so
      // Unity parses one shape whichever call started it.
      HSPMessage.alertAdPushAgreement(UnityPlayer.currentActivity, new HSPMessage.HSPAlertAdPushAgreementCB() {
        @Override
        public void onCheckResult(Boolean isAgreedAD, Boolean isAgreedNight, HSPResult result) {
          UnityMessage msg = new UnityMessage("onAdPushAgreement");
          msg.addBoolValue(isAgreedAD);
          msg.addBoolValue(isAgreedNight);
          msg.sendMessage(handle, result);
        }
      } );
      break;
    }

    case 28: {
      HSPMessage.getAdPushAgreement(new HSPMessage.HSPAlertAdPushAgreementCB() {
        @Override
        public void onCheckResult(Boolean isAgreedAD, Boolean isAgreedNight, HSPResult result) {
          UnityMessage msg = new UnityMessage("onAdPushAgreement");
          msg.addBoolValue(isAgreedAD);
          msg.addBoolValue(isAgreedNight);
          msg.sendMessage(handle, result);
        }

      });
      break;
    }

    case 27: {
      // The three booleans are read in this order; if Unity writes them in another order the
      // values shift, and any missing one reads as false.
      boolean isAgreedAD = msg.getBoolValue();
      boolean isAgreedNight = msg.getBoolValue();
      boolean isShowResultUI = msg.getBoolValue();

      HSPMessage.setAdPushAgreement(UnityPlayer.currentActivity, isAgreedAD, isAgreedNight, isShowResultUI,
          new HSPMessage.HSPAlertAdPushAgreementCB() {
            @Override
            public void onCheckResult(Boolean isAgreedAD, Boolean isAgreedNight, HSPResult result) {
              UnityMessage msg1 = new UnityMessage("onAdPushAgreement");
              msg1.addBoolValue(isAgreedAD);
              msg1.addBoolValue(isAgreedNight);
              msg1.sendMessage(handle, result);
            }
          });
      break;
    }

    //Methods for HSPUtil
    case 5: {
      HSPUtil.queryAddressBookInfos(new HSPUtil.HSPAddressBookInfoCB() {
        @Override
        public void onReceive(List<AddressBookPersonalInfo> addressBookPersonalInfos, HSPResult result) {
          UnityMessage msg = new UnityMessage("onAddressBookInfosLoad");
          // The reply is a count, then a name and a phone number for each entry. A null list still
          // sends a count of 0 so Unity's count-driven reader stays aligned.
          if (addressBookPersonalInfos != null) {
            msg.addIntValue(addressBookPersonalInfos.size());
            for (AddressBookPersonalInfo addressBookPersonalInfo : addressBookPersonalInfos) {
              msg.addStringValue(addressBookPersonalInfo.getName());
              msg.addStringValue(addressBookPersonalInfo.getPhoneNo());
            }
          } else {
            msg.addIntValue(0);
          }
          msg.sendMessage(handle, result);
        }
      });
      break;
    }

    case 2: {
      HSPUtil.alertViewWithAgeRequirement(UnityPlayer.currentActivity, new HSPUtil.HSPAlertViewWithAgeRequirementCB() {
        @Override
        public void onCheckResult(HSPUtil.HSPAgeRequirement adultResult) {
          UnityMessage msg = new UnityMessage("onAgeRequirementCheck");
          // The age and terms dialogs reply with sendInstantMessage and a null result, so only the
          // handle and the value are sent, with no result fields, and they bypass the offline
          // check.
          msg.addIntValue(adultResult.getVal());
          msg.sendInstantMessage(handle, null);
        }
      });
      break;
    }

    case 4: {
      HSPUtil.alertViewWithToastTerms(UnityPlayer.currentActivity, new HSPUtil.HSPAlertViewWithToastTermsCB() {
        @Override
        public void onCheckResult(Boolean isAgree) {
          UnityMessage msg = new UnityMessage("onToastTermsCheck");
          msg.addBoolValue(isAgree);
          msg.sendInstantMessage(handle, null);
        }
      });
      break;
    }

    case 3: {
      HSPUtil.jogaWebView(new HSPUtil.HSPJogaWebViewCB() {
        @Override
        public void onResult(HSPUtil.HSPJogaResult jogaResult) {
          // Maps the joga result to an int for Unity: agree gives 0, canceled gives 1, already
          // agreed gives 2. Any other value, including null, stays -1.
          int result = -1;
          if(jogaResult == HSPUtil.HSPJogaResult.HSP_JOGA_AGREE)
            result = 0;
          else if(jogaResult == HSPUtil.HSPJogaResult.HSP_JOGA_CANCELED)
            result = 1;
          else if(jogaResult == HSPUtil.HSPJogaResult.HSP_JOGA_ALREADY_AGREED)
            result = 2;

          UnityMessage msg = new UnityMessage("onJogaWebviewCheck");
          msg.addIntValue(result);
          msg.sendInstantMessage(handle, null);
        }
      });
      break;
    }

    case 6: {
      HSPUtil.checkIxrorioUserAuthValid(new HSPUtil.HSPIxrorioCheckUserAuthValidCB() {
        @Override
        public void onCheckResult(HSPResult result, String lastCertDate, boolean isCertTarget) {
          UnityMessage msg = new UnityMessage("onIxrorioUserAuthValid");
          // A null lastCertDate is written as an empty string by addStringValue, so Unity cannot
          // tell null from "".
          msg.addStringValue(lastCertDate);
          msg.addBoolValue(isCertTarget);
          msg.sendMessage(handle, result);
        }
      });
      break;
    }

    case 7: {
      HSPUtil.checkToastUserAuthValid(new HSPUtil.HSPToastCheckUserAuthValidCB() {
        @Override
        public void onCheckResult(HSPResult result, String lastCertDate, boolean isCertTarget) {
          UnityMessage msg = new UnityMessage("onToastUserAuthValid");
          msg.addStringValue(lastCertDate);
          msg.addBoolValue(isCertTarget);
          msg.sendMessage(handle, result);
        }
      });
      break;
    }


    //Methods for push notification
    case 9: {
      boolean isAgree = msg.getBoolValue();
      HSPResult result;
      // setPushNotification answers synchronously, so the reply is built here and not in a
      // callback. A false return is reported as a result with code 61441 under the same domain
      // string as the success case.
      if (HSPMessage.setPushNotification(isAgree)) {
        result = HSPResult.getSuccessResult("MASHUP");
      } else {
        result = HSPResult.getResult("MASHUP", 61441);
      }
      // Carries no payload, only the handle followed by the result fields.
      UnityMessage callbackMsg = new UnityMessage("onPushNotificationSet");
      callbackMsg.sendMessage(handle, result);
      break;
    }

    case 8: {
      // Expected argument order is member number, message text, then a count-prefixed map of
      // string keys and values.
      long toMemberNo = msg.getLongValue();
      String message = msg.getStringValue();
      Map<String, String> extData = msg.getMap();

      HSPMessage.sendPushNotification(toMemberNo, message, extData, new HSPMessage.HSPSendPushNotificationCB() {
        @Override
        public void onPushNotificationSend(HSPResult result) {
          UnityMessage msg1 = new UnityMessage("onPushNotificationSend");
          msg1.sendMessage(handle, result);
        }
      });
      break;
    }

    //methods for BIP
    case 21: {
      String type = msg.getStringValue();
      Map<String, String> reportData = msg.getMap();

      HSPBip.reportGameMetaInfo(type, reportData, new HSPBip.HSPReportGameMetaInfoCB() {
        @Override
        public void onGameMetaInfoReport(HSPResult result) {
          UnityMessage msg = new UnityMessage("onGameMetaInfoReport");
          msg.sendMessage(handle, result);
        }
      });
      break;
    }

    case 22: {
      int step = msg.getIntValue();

      HSPBip.reportInflowStep(step, new HSPBip.HSPReportInflowStepCB() {
        @Override
        public void onInflowStepReport(HSPResult result) {
          UnityMessage msg = new UnityMessage("onInflowStepReport");
          msg.sendMessage(handle, result);
        }
      });
      break;
    }

    case 23: {
      HSPBip.reportConnectedInfo(new HSPBip.HSPReportConnectedInfoCB() {
        @Override
        public void onConnectedInfoReport(HSPResult result) {
          UnityMessage msg = new UnityMessage("onConnectedInfoReport");
          msg.sendMessage(handle, result);
        }
      });
      break;
    }

    // Cases 10, 11, 24 and 25 pass data on without a callback, so Unity gets no reply and its
    // handle is unused.
    case 10: {
      String gameLogType = msg.getStringValue();
      Map<String, String> extraField = msg.getMap();

      HSPBip.reportGameLogData(gameLogType, extraField);
      break;
    }
    case 11: {
      String type = msg.getStringValue();
      String message = msg.getStringValue();

      HSPBip.reportLog(type, message);
      break;
    }

    case 24: {
      // The level int is read first and mapped by convertToNeloLogLevel, followed by four strings
      // in this order.
      HSPBip.HSPNeloLogLevel logLevel = convertToNeloLogLevel(msg.getIntValue());
      String type = msg.getStringValue();
      String message = msg.getStringValue();
      String messageArg1 = msg.getStringValue();
      String messageArg2 = msg.getStringValue();

      HSPBip.reportNeloLog(logLevel, type, message, messageArg1, messageArg2);
      break;
    }

    case 25: {
      HSPBip.HSPNeloLogLevel logLevel = convertToNeloLogLevel(msg.getIntValue());
      String repositoryName = msg.getStringValue();
      String message = msg.getStringValue();
      HSPBip.reportNeloStabilityIndex(logLevel, repositoryName, message);

      break;
    }

    //methods for WebClient
    case 20: {

      String uri = msg.getStringValue();

      // The reply holds the string value from the SDK (an empty string if it is null), then the
      // handle and result fields.
      HSPWebClient.process(uri, new HSPWebClient.HSPWebClientCB() {
        @Override
        public void onResult(String value, HSPResult result) {
          UnityMessage msg = new UnityMessage("onWebClientProcess");
          msg.addStringValue(value);
          msg.sendMessage(handle, result);
        }
      });
      break;
    }

    // other methods
    case 30: {
      boolean showBtnAdPush = msg.getBoolValue();
      HSPUtil.showTermsView(UnityPlayer.currentActivity, showBtnAdPush, new HSPUtil.HSPShowTermsViewCB() {
        @Override
        public void onCheckResult(Boolean isAgree) {
          UnityMessage msg = new UnityMessage("onShowTermsView");
          msg.addBoolValue(isAgree);
          msg.sendInstantMessage(handle, null);
        }
      });
      break;
    }
    // request permissions.
    case 29: {
      // This is the only reply that uses sendInstantMessage with a non-null result, so the result
      // fields are appended but the message is never held back while offline.
      List<String> permissionList = msg.getStringList();
      PermissionsUtil.requestPermissions(permissionList, new PermissionsUtil.HSPPermissionCB() {

        @Override
        public void onReceive(HSPResult result) {
          UnityMessage msg = new UnityMessage("onCompleted");
          msg.sendInstantMessage(handle, result);
        }
      });
      break;
    }
    }
  }

  /**
   * Maps 0 through 4 to debug, info, warn, error and fatal; any other value, for example -1 or 7,
   * falls back to error.
   */
  private static HSPBip.HSPNeloLogLevel convertToNeloLogLevel(int neloLogLevelValue){
    HSPBip.HSPNeloLogLevel logLevel = HSPBip.HSPNeloLogLevel.HSP_NELOLOGLEVEL_ERROR;
    if (neloLogLevelValue == 0){
      logLevel = HSPBip.HSPNeloLogLevel.HSP_NELOLOGLEVEL_DEBUG;
    }else if (neloLogLevelValue == 1){
      logLevel = HSPBip.HSPNeloLogLevel.HSP_NELOLOGLEVEL_INFO;
    }else if (neloLogLevelValue == 2){
      logLevel = HSPBip.HSPNeloLogLevel.HSP_NELOLOGLEVEL_WARN;
    }else if (neloLogLevelValue == 3){
      logLevel = HSPBip.HSPNeloLogLevel.HSP_NELOLOGLEVEL_ERROR;
    }else if (neloLogLevelValue == 4){
      logLevel = HSPBip.HSPNeloLogLevel.HSP_NELOLOGLEVEL_FATAL;
    }
    return logLevel;
  }

}
