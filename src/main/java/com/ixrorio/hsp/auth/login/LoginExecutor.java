/*
 * Runs one login attempt as a queue of commands and delivers a single result to a handler. run()
 * picks the commands from the current internal state and the constructor arguments, then executes
 * them in order until one returns a non-null result. A null result means "continue", so a fully
 * successful run yields a success result. Commands share this object's fields: they read the
 * provider and token data, set mServiceUnavailable, and may append to mCommandList. run() reads
 * these back to choose the final internal state.
 */
package com.ixrorio.hsp.auth.login;

import android.app.Activity;
import android.content.SharedPreferences;

import com.ixrorio.hsp.HSPBip;
import com.ixrorio.hsp.HSPCore;
import com.ixrorio.hsp.HSPResult;
import com.ixrorio.hsp.HSPServiceProperties;
import com.ixrorio.hsp.auth.OAuthData;
import com.ixrorio.hsp.auth.lnc.HSPLaunchingService;
import com.ixrorio.hsp.core.HSPInternalState;
import com.ixrorio.hsp.core.HSPResHandler;
import com.ixrorio.hsp.core.HSPServiceDomain;
import com.ixrorio.hsp.core.HandlerDelegator;
import com.ixrorio.hsp.debug.ProfilingManager;
import com.ixrorio.hsp.mashup.HSPMashupService;
import com.ixrorio.hsp.tlog.HSPInternalReport;
import com.ixrorio.hsp.ui.ResourceUtil;
import com.ixrorio.hsp.util.Log;
import com.ixrorio.hsp.util.PreferenceUtil;
import com.ixrorio.hsp.util.StringUtil;
import com.ixrorio.hspls.HandleResponse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Meant to be run once, for example on a worker thread, because mCommandList is filled in run()
 * and never cleared beforehand.
 */
public final class LoginExecutor implements Runnable {
    private static final String TAG = "LoginExecutor";

    private final Activity mActivity;
    private final boolean mManualLogin;
    /**
     * Receives the final result through HandlerDelegator at the end of run().
     */
    private final HSPResHandler mHandler;

    /**
     * Returns null to let the next queued command run, or a result to stop the loop in run().
     */
    private interface Command {
        public HSPResult execute();
    }

    /**
     * Worked as a FIFO queue: run() removes index 0 before each execute, and a command may append
     * further commands while the loop is running.
     */
    private final List<Command> mCommandList = new ArrayList<Command>();
    /**
     * Set only by GetLncInfoCommand. After a failed run it selects HSP_STATE_UNAVAILABLE instead
     * of HSP_STATE_INVALID.
     */
    private boolean mServiceUnavailable;
    private String mOAuthProvider;

    /* when true, only the launching info is fetched. default false */
    private Boolean mOnlyForLnc = false;

    /**
     * Fetches launching-server info and checks whether login is allowed. Returns null to continue,
     * or a failure result after marking the service unavailable.
     */
    private class GetLncInfoCommand implements Command {
        @Override
        public HSPResult execute() {
            HSPResult lncResult = null;
            Log.d(TAG, "GetLncInfoCommand");

            ProfilingManager.startTimeMeasure("LNC");
            boolean result = HSPLaunchingService.getLaunchingInfoMap(false);
            ProfilingManager.endTimeMeasure("LNC");

            // When the fetch fails, the result is code 4110. Stability reporting is skipped for
            // Line games, but the internal log dump is always written.
            if (!result) {
                Log.e(TAG, "Get Launching Server Info failed");
                mServiceUnavailable = true;

                if (!HSPServiceDomain.isLineGame()) {
                    HSPBip.reportStabilityIndex("INFO", "HSP_STAIND_LNC_FAILED",
                            String.valueOf(4110), "Get Launching Server Info failed. lnc:" + HSPCore.getInstance().getConfiguration().getAddressLaunching());
                }
                HSPInternalReport.reportLogDump(HSPInternalReport.INDEX.LNC_FAILED, "Get Launching Server Info failed. lnc:" + HSPCore.getInstance().getConfiguration().getAddressLaunching());
                lncResult = HSPResult.getResult("LOGINSERVICE", 4110);
                return lncResult;
            }

            // show notice if any.
            HSPLaunchingService.showLaunchingNotice(mActivity);

            // check LoadState
            final boolean loginable = HSPLaunchingService.checkLanuchingState(mActivity);
            // Not loginable: the result carries the launching state's own result code, with a
            // detail code chosen below for inspection states.
            if (!loginable) {
                Log.e(TAG, "Launching Server is not Loginable");
                mServiceUnavailable = true;

                // clear pref and notify impossible login to server.
                HSPServiceProperties.HSPLaunchingState lncState = HSPCore.getInstance().getServiceProperties().getLaunchingState();
                if (!HSPServiceDomain.isLineGame()) {
                    HSPBip.reportStabilityIndex("INFO", "HSP_STAIND_LNC_FAILED",
                            String.valueOf(lncState.getResultCode()), "Launching Server is not Loginable");
                }
                HSPInternalReport.reportLogDump(HSPInternalReport.INDEX.LNC_FAILED, "Launching Server is not Loginable. " + String.valueOf(lncState.getResultCode()));

                if (lncState == HSPServiceProperties.HSPLaunchingState.HSP_LAUNCHINGSTATE_IXRORIO_INSPECTION
                        || lncState == HSPServiceProperties.HSPLaunchingState.HSP_LAUNCHINGSTATE_GAME_INSPECTION
                        || lncState == HSPServiceProperties.HSPLaunchingState.HSP_LAUNCHINGSTATE_PLATFORM_INSPECTION) {
                    // The preference file and its key share the name "inspection.pref". The value
                    // is removed with a synchronous commit, so it affects one login result only.
                    // "false" adds detail 8205, "true" adds 8206, and a missing or other value
                    // adds no detail.
                    SharedPreferences inspectionPref = ResourceUtil.getContext().getSharedPreferences("inspection.pref", 0);
                    final String isJaJP = inspectionPref.getString("inspection.pref", null);
                    inspectionPref.edit().remove("inspection.pref").commit();
                    if ("false".equals(isJaJP)) {
                        lncResult = HSPResult.getResult("LOGINSERVICE", lncState.getResultCode(), 8205);
                    } else if ("true".equals(isJaJP)) {
                        lncResult = HSPResult.getResult("LOGINSERVICE", lncState.getResultCode(), 8206);
                    } else {
                        lncResult = HSPResult.getResult("LOGINSERVICE", lncState.getResultCode());
                    }
                } else {
                    lncResult = HSPResult.getResult("LOGINSERVICE", lncState.getResultCode());
                }

                return lncResult;
            }

            // continue login
            return null;
        }

    }

    /**
     * Initializes the Silos and mashup services, logs in by one of four routes, and reports the
     * outcome. On success it returns null so run() treats the whole chain as successful.
     */
    private class LoginCommand implements Command {
        @Override
        public HSPResult execute() {
            Log.d(TAG, "LoginCommand");
            HSPResult result = null;
            HSPResult loginResult = null;

            // reportIndex
            if (!HSPServiceDomain.isLineGame()) {
                HSPBip.reportStabilityIndex("INFO", "HSP_STAIND_LOGIN_START", "0");
            }

            // The IDP tag is the provider name when one was given; otherwise it is "ManualLogin"
            // or "AutoLogin" depending on mManualLogin.
            Map<String, String> param = new HashMap<String, String>();
            if (mOAuthProvider != null) {
                param.put("IDP", mOAuthProvider);
            } else if (mManualLogin) {
                param.put("IDP", "ManualLogin");
            } else if (!mManualLogin) {
                param.put("IDP", "AutoLogin");
            }
            HSPInternalReport.reportIndex(HSPInternalReport.INDEX.LOGIN_START, param, null);

            // do Login
            try {
                // init Silos
                HSPSilosService.initialize();

                // initialize HSPMashupService
                result = HSPMashupService.initialize(mActivity.getApplicationContext());
                Log.d(TAG, "Mashup Init : " + result);
                // An early return here still passes through the finally block, so the failure is
                // profiled and reported.
                if (!result.isSuccess()) {
                    return result;
                }

                // Login to service server
                if (mOAuthProvider != null && tokenData != null) {
                    final String toastLoginUrl = StringUtil.getToastLoginUrl(mOAuthProvider, tokenData);
                    loginResult = HSPSilosService.login(mActivity, mOAuthProvider, toastLoginUrl);
                } else if (mOAuthProvider != null && authData != null) {
                    loginResult = HSPSilosService.login(mActivity, mOAuthProvider, authData);
                } else if (mOAuthProvider != null && authData == null) {
                    loginResult = HSPSilosService.login(mActivity, mOAuthProvider);
                } else {
                    loginResult = HSPSilosService.login(mActivity, mManualLogin);

                }
                // On success the state goes online and the heartbeat starts before the toast is
                // shown. Clearing result tells run() to continue rather than stop.
                if (loginResult.isSuccess()) {
                    HSPInternalState.setCurrentStateWithUnlock(HSPInternalState.HSP_STATE_MASHUP_ONLINE);

                    // start HeartBeatingTask
                    HSPMashupService.startHeartBeatTask();
                    BridgeToast.showToast(mActivity);
                    result = null;
                } else {
                    // Each alert is triggered by either of two codes. Codes not listed here get no
                    // alert, but their result is still returned.
                    if (loginResult.getCode() == -2130706321 || loginResult.getCode() == 1310831) {
                        // show LoginAlert for punish

                        HSPSilosService.showPunishAlert(mActivity);
                    } else if (loginResult.getCode() == -2130706320 || loginResult.getCode() == 1310832) {
                        // show LoginAlert for realbind

                        HSPSilosService.showLoginAlert(mActivity, loginResult);
                    }
                    result = loginResult;
                }
            } catch (final Exception e) {
                Log.e(TAG, e.toString(), e);
                // Any exception from initialization or login becomes code 61446 carrying the
                // exception's message, and the finally block still reports it.
                result = HSPResult.getResult("LOGINSERVICE", 61446, e.getLocalizedMessage());
            } finally {
                // Closes the "Complete" measurement and, outside Line games, sends the profiling
                // data together with the success or failure index.
                ProfilingManager.endTimeMeasure("Complete");

                // reportIndex
                if (!HSPServiceDomain.isLineGame()) {
                    Map<String, String> map = new HashMap<String, String>();
                    if (!StringUtil.isEmpty(mOAuthProvider)) {
                        map.put("IDPType", mOAuthProvider);
                    }
                    String profilingJsonString = ProfilingManager.getProfileJsonString(map);
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("Profiling", profilingJsonString);
                    if (mOAuthProvider != null) {
                        params.put("IDP", mOAuthProvider);
                    } else if (mManualLogin) {
                        params.put("IDP", "ManualLogin");
                    } else if (!mManualLogin) {
                        // For automatic login the stored provider is read back from preferences.
                        // If none is stored, the tag becomes "AutoLogin(null)" through string
                        // concatenation.
                        String oAuth = PreferenceUtil.getPreferences().getString("login.oauthprovider", null);
                        params.put("IDP", "AutoLogin(" + oAuth + ")");
                    }

                    // Without a login result (mashup init failed or login threw), the failure is
                    // reported with the result this command returns.
                    if (loginResult == null) {
                        loginResult = result;
                    }
                    // Success and failure go to separate index entries and stability keys; the
                    // failure key uses the fixed value 16385.
                    if (loginResult != null && loginResult.isSuccess()) {
                        HSPInternalReport.reportIndex(HSPInternalReport.INDEX.LOGIN_COMPLETE, params, loginResult);
                        HSPBip.reportStabilityIndex("INFO", "HSP_STAIND_LOGIN_COMPLETE", String.valueOf(0), loginResult.getDetail());
                    } else {
                        HSPInternalReport.reportIndex(HSPInternalReport.INDEX.LOGIN_FAILED, params, loginResult);
                        HSPBip.reportStabilityIndex("ERROR", "HSP_STAIND_LOGIN_FAILED", String.valueOf(16385), loginResult.getDetail());
                    }

                    String bipMessage = ProfilingManager.getProfileString();
                    if (!StringUtil.isEmpty(mOAuthProvider)) {
                        bipMessage += "&IDPType=" + mOAuthProvider;
                    }
                    // The profiling record is tagged with the login result's code, and the
                    // provider is appended as an IDPType query-style suffix when it is non-empty.
                    HSPBip.reportStabilityIndex("INFO", "HSP_STAIND_LOGIN_PROFILING", String.valueOf(loginResult.getCode()), bipMessage);
                }
            }

            return result;
        }
    }

    /**
     * Marks the mashup online when the check returns code 0 or -2130702317. For any other response
     * it appends a LoginCommand to the shared queue. In both cases it wraps the response's code
     * and string in a result.
     */
    private class CheckLoginStatusCommand implements Command {
        @Override
        public HSPResult execute() {
            // check login status
            Log.d(TAG, "CheckLoginStatusCommand");
            final HandleResponse response = HSPSilosService.checkLoggedIn();
            if (response != null && (response.getResultCode() == 0 || response.getResultCode() == -2130702317)) {
                HSPInternalState.setCurrentStateWithUnlock(HSPInternalState.HSP_STATE_MASHUP_ONLINE);
            } else {
                // continue login
                mCommandList.add(new LoginCommand());
            }
            return HSPResult.getResult("LOGINSERVICE", response.getResultCode(), response.getResultString());
        }
    }

    /**
     * Restores an existing session instead of logging in again. On success it sets the state
     * online, restarts the heartbeat, and returns null.
     */
    private class ResumeCommand implements Command {
        @Override
        public HSPResult execute() {
            Log.d(TAG, "ResumeCommand");

            // resume to current state
            final HSPResult updateResult = HSPSilosService.updateLoginStatus();
            Log.d(TAG, "HSPSilosService.updateLoginStatus : " + updateResult);
            if (updateResult.isSuccess()) {
                HSPInternalState.setCurrentStateWithUnlock(HSPInternalState.HSP_STATE_MASHUP_ONLINE);
                // start HeartBeatingTask
                HSPMashupService.startHeartBeatTask();
                return null;
            }
            return updateResult;
        }
    }

    /**
     * Launching-only variant: passing true makes run() queue just GetLncInfoCommand. Manual login
     * is fixed to false, and the provider and authentication data stay null.
     */
    public LoginExecutor(final Activity activity, final HSPResHandler handler, Boolean active) {
        mActivity = activity;
        mManualLogin = false;
        mHandler = handler;
        mOnlyForLnc = active;
    }

    /**
     * OAuth login using already obtained authentication data. In run() a non-null provider always
     * leads to LoginCommand unless the state is LNC online or launching-only mode is set.
     */
    public LoginExecutor(final Activity activity, final String oauthProvder, final OAuthData authData, final HSPResHandler handler) {
        mActivity = activity;
        mManualLogin = false;
        mHandler = handler;
        mServiceUnavailable = false;
        mOAuthProvider = oauthProvder;
        this.authData = authData;
    }

    /**
     * OAuth login with only the provider name, so LoginCommand calls the provider-only login
     * route.
     */
    public LoginExecutor(final Activity activity, final String oauthProvder, final HSPResHandler handler) {
        mActivity = activity;
        mManualLogin = false;
        mHandler = handler;
        mServiceUnavailable = false;
        mOAuthProvider = oauthProvder;
        authData = null;
    }

    /**
     * OAuth login from token data, which LoginCommand turns into a login URL before calling Silos.
     * This route is chosen ahead of authData.
     */
    public LoginExecutor(final Activity activity, final String oauthProvder, Map<String, String> tokenData, final HSPResHandler handler) {
        mActivity = activity;
        mManualLogin = false;
        mHandler = handler;
        mServiceUnavailable = false;
        mOAuthProvider = oauthProvder;
        this.tokenData = tokenData;
        authData = null;
    }

    /**
     * Set by the OAuth constructors and read in LoginCommand to pick the login route. Null means
     * that route is not used.
     */
    private Map<String, String> tokenData;
    private OAuthData authData;

    /**
     * Non-OAuth login: manualLogin chooses between the manual and automatic login calls and their
     * report tags.
     */
    public LoginExecutor(final Activity activity, final boolean manualLogin, final HSPResHandler handler) {
        mActivity = activity;
        mManualLogin = manualLogin;
        mHandler = handler;
        mServiceUnavailable = false;
        mOAuthProvider = null;
        authData = null;
    }

    @Override
    public void run() {
        final HSPInternalState state = HSPInternalState.getCurrentState();
        Log.d(TAG, "LoginExecutor: state = " + state + " manual login: " + mManualLogin);

        // Add Command
        if (mOnlyForLnc) {
            mCommandList.add(new GetLncInfoCommand());
        } else if (state == HSPInternalState.HSP_STATE_LNC_ONLINE) {
            mCommandList.add(new LoginCommand());
        } else {
            mCommandList.add(new GetLncInfoCommand());
            if (mOAuthProvider != null) {
                mCommandList.add(new LoginCommand());
            } else if (state == HSPInternalState.HSP_STATE_MASHUP_OFFLINE) {
                mCommandList.add(new ResumeCommand());
            } else if (state == HSPInternalState.HSP_STATE_MASHUP_ONLINE) {
                mCommandList.add(new ResumeCommand());
            } else {
                mCommandList.add(new LoginCommand());
            }
        }

        // Execute Command
        HSPResult ret = null;

        boolean isLitmusInitFailed = false;
        // Stops at the first non-null result, or when the queue empties after every command has
        // returned null.
        while (!mCommandList.isEmpty() && ret == null) {
            try {
                final Command command = mCommandList.remove(0);
                ret = command.execute();
                if (ret != null) {
                    // a Litmus initialization failure is remembered and reported with its own code after the loop
                    if (ret.getDetailCode() == 24577) {
                        ret = null;
                        isLitmusInitFailed = true;
                    }
                }
            } catch (final Throwable e) {
                Log.e(TAG, e.toString(), e);
                // The message is preferred. If it is null, every stack frame's text is
                // concatenated without separators, and the result is code 61441, which also ends
                // the loop.
                String stackTrace = e.getLocalizedMessage();
                if (stackTrace == null) {
                    stackTrace = "";
                    for (final StackTraceElement element : e.getStackTrace()) {
                        stackTrace += element.toString();
                    }
                }
                ret = HSPResult.getResult("LOGINSERVICE", 61441, stackTrace);
            }
        }

        // Handle Last HSPResult
        if (isLitmusInitFailed) {
            ret = HSPResult.getResult("LOGINSERVICE", 4107, 24577);
        } else if (ret == null) {
            ret = HSPResult.getSuccessResult("LOGINSERVICE");
        } else if (!ret.isSuccess()) {
            // A failed run moves the state to UNAVAILABLE when launching checks failed, and
            // otherwise to INVALID, so later logins start from that state.
            if (mServiceUnavailable) {
                HSPInternalState.setCurrentStateWithUnlock(HSPInternalState.HSP_STATE_UNAVAILABLE);
            } else {
                HSPInternalState.setCurrentStateWithUnlock(HSPInternalState.HSP_STATE_INVALID);
            }
        }

        // Exactly one result is delivered per run, whether success, failure, or the Litmus result.
        HandlerDelegator.delegateEventHolder(mHandler, null, ret);
    }

}
