/*
 * Runs a Facebook SDK login and then logs in to the game server with the Facebook access token.
 * facebookSdkLogin stores the login type in LoginUtil's static state, logs the app's signing key
 * hashes, closes any active session for non-LOGIN types, sets the application id and opens an
 * active session. The session callback first asks for any pending publish or read permissions held
 * in LoginUtil's static fields. Once none are pending, it builds a tokenLogin URL and hands it to
 * a login or mapping view (toast type) or to LoginUtil.loginByOAuthWithTokenUrl with a FacebookCB.
 * Failed opens fill LoginUtil.mResultObj and report it.
 */
package com.obdano.hsp.auth.fblogin;

import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.util.Base64;

import com.facebook.Session;
import com.facebook.SessionDefaultAudience;
import com.facebook.SessionState;
import com.facebook.Settings;
import com.ixrorio.hsp.HSPConfiguration;
import com.ixrorio.hsp.HSPResult;
import com.ixrorio.hsp.auth.lnc.LncIdpInfo;
import com.ixrorio.hsp.auth.lnc.LncInfoManager;
import com.ixrorio.hsp.auth.login.HSPSilosService;
import com.ixrorio.hsp.ui.DialogManager;
import com.ixrorio.hsp.ui.HSPUiFactory;
import com.ixrorio.hsp.ui.HSPUiLauncher;
import com.ixrorio.hsp.ui.HSPUiUri;
import com.ixrorio.hsp.ui.ResourceUtil;
import com.ixrorio.hsp.util.LocaleUtil;
import com.ixrorio.hsp.util.Log;
import com.ixrorio.hsp.util.PreferenceUtil;
import com.ixrorio.hsp.util.StringUtil;
import com.toastgamenew.hsp.auth.login.LoginUtil;
import com.toastgamenew.hsp.auth.login.LoginUtilCB;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Map;

public final class FbLoginUtil {
	private static final String TAG = "FbLoginUtil";
	
	public static void facebookSdkLogin(final LoginUtil.LoginType loginType) {
		// Kept in a static field because the session callback reads it later, after this method
		// has returned, to choose between the login and mapping views.
		LoginUtil.mLoginTp = loginType;
		Log.d(TAG, "facebookSdkLogin : " + LoginUtil.mLoginTp.toString());
		LncIdpInfo idpInfo = LncInfoManager.getIdpInfo("facebook");
		final String fbConsumerKey = idpInfo.getId();
		final String fbConsumerSecret = idpInfo.getSecret();
		final String fbClientId = idpInfo.getClientId();
		
		
		try {
			// Diagnostic only: each signing certificate is hashed and logged in Base64, and any
			// lookup or digest error is logged while the login goes on.
			PackageInfo info = ResourceUtil.getContext().getPackageManager().getPackageInfo(ResourceUtil.getActivity().getPackageName(), PackageManager.GET_SIGNATURES);
	        for (Signature signature : info.signatures) {
	            MessageDigest md = MessageDigest.getInstance("SHA");
	            md.update(signature.toByteArray());
	            Log.d(TAG, "KeyHash:" + 
	                    Base64.encodeToString(md.digest(), Base64.DEFAULT));
	        }
	    } catch (PackageManager.NameNotFoundException e) {
	    	Log.e(TAG, e.toString());
		} catch (NoSuchAlgorithmException e) {
			Log.e(TAG, e.toString());
		}
		
		// For every type other than LOGIN, an existing active session is closed and its token
		// cleared, so openActiveSession starts a new login instead of reusing the cached token.
		if(loginType.getValue() != LoginUtil.LoginType.LOGIN.getValue()) {
			if(Session.getActiveSession() != null) {
				Log.d(TAG, "Session.getActiveSession():" + Session.getActiveSession().toString());
				try {
					Session.getActiveSession().closeAndClearTokenInformation();
					Session.getActiveSession().close();
				} catch (Exception ex) {
					Log.e(TAG, "logout error", ex);
				}
			}

		}
		if(HSPConfiguration.getInstance(ResourceUtil.getContext()).isEnforceApp2WebFacebook()) {
		    Settings.setEnforceApp2WebFacebook(true);
		}
		// Must run before openActiveSession so the SDK opens the session under the consumer key
		// from the "facebook" idp info.
		Settings.setApplicationId(fbConsumerKey);
		
		
		// The callback runs on each session state change, so the opened branch can run again after
		// a permission request completes.
		Session.openActiveSession(ResourceUtil.getActivity(), true, Arrays.asList("email", "user_friends", "public_profile"), new Session.StatusCallback() {
			public void call(final Session session, final SessionState state, final Exception exception) {

				Log.d(TAG, "SessionState::"+session);
				if(session.isOpened()) {
					
					// At most one permission request is made per callback, publish before read.
					// Each field is nulled after its request so the next opened callback moves on
					// to the next request or to the server login.
					if(LoginUtil.mFBPublishPermissions != null) {
						
						Session.NewPermissionsRequest newPermissionsRequest = new Session.NewPermissionsRequest(ResourceUtil.getActivity(), LoginUtil.mFBPublishPermissions);
				        newPermissionsRequest.setDefaultAudience(SessionDefaultAudience.EVERYONE);
				        session.requestNewPublishPermissions(newPermissionsRequest);
				        LoginUtil.mFBPublishPermissions = null;
					} else if(LoginUtil.mFBReadPermissions != null) {
						
						Session.NewPermissionsRequest newPermissionsRequest = new Session.NewPermissionsRequest(ResourceUtil.getActivity(), LoginUtil.mFBReadPermissions);
				        newPermissionsRequest.setDefaultAudience(SessionDefaultAudience.EVERYONE);
				        session.requestNewReadPermissions(newPermissionsRequest);
				        LoginUtil.mFBReadPermissions = null;
						
					} else {
						
						DialogManager.showProgressDialog(false);
						
						 
						Log.d(TAG, "@@@@ facebook consumerkey:"+fbConsumerKey+" channelId:"+fbClientId);
						PreferenceUtil.savePreference("silos.login.facebook.accesstoken", session.getAccessToken());
						final Map<String, Object> map = LncInfoManager.getLoginUrlMap();
						String toastLoginUrl = (String)map.get("toastLoginUrl");
						String agreeYn = null;
						// With a base URL ending in "/", this yields base +
						// "tokenLogin.nhn?snsCd=facebook&clientId=...&snsToken=...". Only the
						// access token is URL-encoded.
						toastLoginUrl +=
							"tokenLogin.nhn?"
							+ "snsCd=" + "facebook"
							+ "&clientId=" + fbClientId
							+ "&snsClientId=" + fbConsumerKey
							+ "&snsClientSecret=" + fbConsumerSecret
							+ "&snsToken=" + StringUtil.getUrlEncodedString(session.getAccessToken());
						
						
						
						// agreeYn is "Y" only when the country is KR and the configuration is
						// toast type. Every other case gets "N" plus returnType=JSON.
						if("KR".equalsIgnoreCase(LocaleUtil.getCountry().toUpperCase()) && HSPConfiguration.getInstance(ResourceUtil.getContext()).isToastType()) {
							agreeYn = "Y";
							toastLoginUrl += "&agreeYn=" + agreeYn;
						} else {
							agreeYn = "N";
							toastLoginUrl += "&agreeYn=" + agreeYn + "&returnType=JSON";
						}
						if(HSPConfiguration.getInstance(ResourceUtil.getContext()).isToastType()) {
							HSPUiUri uri;
							// LOGIN opens auth.login. MAPPING opens auth.mapping with
							// mappingOverwriteYN=N, and any other type opens auth.mapping with Y.
							if(LoginUtil.mLoginTp.getValue() == LoginUtil.LoginType.LOGIN.getValue()) {
								uri = HSPUiFactory.getUiUri("auth.login");
							} else if(LoginUtil.mLoginTp.getValue() == LoginUtil.LoginType.MAPPING.getValue()) {
								uri = HSPUiFactory.getUiUri("auth.mapping");
								uri.setParameter("mappingOverwriteYN", "N");
							} else {
								uri = HSPUiFactory.getUiUri("auth.mapping");
								uri.setParameter("mappingOverwriteYN", "Y");
							}
							uri.setParameter("weburl", toastLoginUrl);
							uri.setParameter("oAuthProviderName", "facebook");
							uri.setParameter("_closecurrentview", "true");
							
							// The progress dialog shown above is closed on both paths before
							// control leaves this callback.
							DialogManager.closeAllProgressDialog();
							HSPUiLauncher.getInstance().launch(uri);
						} else {
							DialogManager.closeAllProgressDialog();
							LoginUtil.loginByOAuthWithTokenUrl(toastLoginUrl, new FacebookCB());
						}
					}
				} else {
					// A state that is not opened and has no exception is ignored, so intermediate
					// transitions report nothing.
					if(exception != null) {
						Log.e(TAG, exception.toString());
						// Messages starting with "Log in attempt" are skipped silently and no
						// result is reported.
						if(exception.getMessage() != null && exception.getMessage().startsWith("Log in attempt")) {
							
						} else {
							LoginUtil.mResultObj.setDetail(exception.getMessage());
							LoginUtil.mResultObj.setDetailCode(-2130653182);
							// Non-toast builds report the result at once. Toast builds wait for
							// the alert's OK, then report and close the current view.
							if(!HSPConfiguration.getInstance(ResourceUtil.getContext()).isToastType()) {
								HSPSilosService.setLoginResult(LoginUtil.mResultObj);
								LoginUtil.handleResult(LoginUtil.mResultObj);
							} else {
								DialogManager.showAlertDialogWithOkButton(ResourceUtil.getString("hsp.auth.facebook.login.fail.alert.title")
											, ResourceUtil.getString("hsp.auth.facebook.login.fail.alert")
											, new DialogInterface.OnClickListener() {
														@Override
														public void onClick(final DialogInterface dialog, final int which) {
															HSPSilosService.setLoginResult(LoginUtil.mResultObj);
															HSPUiLauncher.getInstance().closeCurrentView();
														}
												});
							}
						}
					}
				}
			}
		});
	
		return;
	}
	/**
	 * Callback for the non-toast token login. On IdP logout it clears the active session's token,
	 * closes the session and closes all views.
	 */
	public static class FacebookCB extends LoginUtilCB {
		private static final String TAG = "FacebookCB";
		@Override
		protected void onOAuthLoginListener(HSPResult hspResult) {
			Log.d(TAG, "onOAuthLoginListener");
		}

		@Override
		protected void onIdpLogout() {
			Log.d(TAG, "onIdpLogout");
			if(Session.getActiveSession() != null) {
				Log.d(TAG, "Session.getActiveSession():close" + Session.getActiveSession().toString());
				Session.getActiveSession().closeAndClearTokenInformation();
		        Session.getActiveSession().close();
		     }
			HSPUiLauncher.getInstance().closeAllView();
		}
	}
}
