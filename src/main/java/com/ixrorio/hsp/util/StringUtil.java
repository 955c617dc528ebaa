package com.ixrorio.hsp.util;

import android.content.SharedPreferences;
import android.text.TextUtils;

import com.ixrorio.hsp.auth.lnc.LncIdpInfo;
import com.ixrorio.hsp.auth.lnc.LncInfoManager;
import com.ixrorio.hsp.ui.ResourceUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.Map;

/**
 * 문자열 처리를 위한 유틸리티 클래스
 */
public final class StringUtil {

    /** Log tag */
    private static final String TAG = "StringUtil";

    /** 기본 CharSet */
    public static final String DEFAULT_CHARSET = "UTF-8";

    private StringUtil() {}

    /**
     * @param str String
     * @return the length of an input text string in UTF-8(byte)
     *          (0)   : the input text string is invalid
     *        (1~n)   : success
     */
    public static int getTextByteLength(final String str) {
        // Returns 0 both for null and for an encoding failure, so 0 does not tell an empty string
        // apart from an error.
        int textByteLength = 0;
        if (null != str) {
            try {
                textByteLength = str.getBytes(DEFAULT_CHARSET).length;
            } catch (UnsupportedEncodingException e) {
                Log.e(TAG, e.toString(), e);
            }
        }

        return textByteLength;
    }

    /**
     * @param str String
     * @return a URL Encoded String with UTF-8
     *         If failed, it returns an input <code>String</code> without encoding.
     */
    public static String getUrlEncodedString(final String str) {
        // On failure the raw input is returned unencoded, so output may still hold reserved
        // characters.
        String encodedStr = str;
        try {
            encodedStr = URLEncoder.encode(str, DEFAULT_CHARSET);
        } catch (UnsupportedEncodingException e) {
            Log.e(TAG, e.toString(), e);
        }
        return encodedStr;
    }

    /**
     * @param str String
     * @return a URL Encoded String with UTF-8
     *         If which is already Encoded, it returns just input <code>String</code>.
     */
    public static String getSafeUrlEncodedString(final String str) {
        String encodedStr = str;
        try {
            String decodedStr = URLDecoder.decode(str, DEFAULT_CHARSET);
            // Treats input as already encoded when decoding makes it shorter. For example "a%20b"
            // (5 chars) decodes to "a b" (3 chars) and is returned unchanged. Text with a literal
            // '%' followed by two hex digits is therefore left unencoded. A '%' not followed by
            // two hex digits can't be encoded text, so that input is encoded.
            if (decodedStr.length() < str.length()) {
                Log.d(TAG, "getSafeUrlEncodedString(str) : The input string is encoded string.");
            } else {
                encodedStr = getUrlEncodedString(str);
            }
        } catch (UnsupportedEncodingException e) {
            Log.e(TAG, e.toString(), e);
        } catch (IllegalArgumentException e) {
            encodedStr = getUrlEncodedString(str);
        }

        return encodedStr;
    }

    /**
     * 문자열이 비어있는지 여부를 구한다. (null, "")
     *
     * @param str The input <code>String</code>
     * @return true if the input <code>String</code> is empty
     */
    public static boolean isEmpty(final String str) {
        return null == str || 0 == str.length();
    }

    /**
     * 전각 공백(0x3000)을 반각 공백으로 바꿔주고 문자열이 공백문자인지 여부를 구한다.
     *
     * @param str The input <code>String</code>
     * @return true if the input <code>String</code> consists only of space characters
     */
    public static boolean isSpace(final String str) {
        // Throws NullPointerException on null input. Only U+3000 and characters that trim()
        // removes count as space.
        return str.replaceAll("\u3000", " ").trim().length() == 0;
    }

    /**
     * http request url String을 만들어 리턴한다.
     *
     * @param requestUrl Request URL String
     * @param requestParams Request parameters Map
     * @return String and parameters in request.
     */
    public static String makeRequestURLString(String requestUrl, Map<String, String> requestParams) {
        String retString = null;

        if (null == requestUrl) {
            return retString;
        }

        if (null != requestParams) {
            // Anchors parsing to create url string
            String anchorsString = "";
            // The fragment is cut off before parameters are added and appended again at the end,
            // so the query stays ahead of '#'. replace removes every occurrence of the fragment
            // text, not just the trailing one.
            if (requestUrl.contains("#")) {
                anchorsString = requestUrl.substring(requestUrl.indexOf("#"));
                requestUrl = requestUrl.replace(anchorsString, "");
            }

            StringBuilder sbRequest = new StringBuilder();
            sbRequest.append(requestUrl);

            boolean firstParam = true;
            for (final Map.Entry<String, String> paramEntry : requestParams.entrySet()) {
                final String key = paramEntry.getKey();

                // 이미 request Url내에 파라메터 값이 존재하면 추가하지 않는다.
                if (requestUrl.contains("?")
                        && (requestUrl.matches(".*\\?" + key + "\\=.*")
                        || requestUrl.matches(".*\\&" + key + "\\=.*"))) {
                    continue;
                }

                if (firstParam) {
                    // Uses '&' when the URL already has a query, so the first added parameter
                    // joins it instead of starting a second '?'.
                    sbRequest.append(requestUrl.contains("?") ? "&" : "?");

                    firstParam = false;
                } else {
                    sbRequest.append('&');
                }
                sbRequest.append(key);
                sbRequest.append('=');
                // A null value is written as an empty value, for example "key=". Keys are appended
                // without encoding.
                if (null == paramEntry.getValue()) {
                    sbRequest.append(getUrlEncodedString(""));
                } else {
                    sbRequest.append(getUrlEncodedString(paramEntry.getValue()));
                }
            }

            if(!TextUtils.isEmpty(anchorsString)){
                sbRequest.append(anchorsString);
            }

            retString = sbRequest.toString();

        } else {
            retString = requestUrl;
        }

        return retString;
    }

    /**
     * 파라미터 Map으로 파라미터 문자열을 만들어 리턴한다.
     *
     * @param requestParams Request parameters Map
     * @return parameter string, or "" if the map is null.
     */
    public static String makeParamString(final Map<String, String> requestParams) {
        // Parameter order follows the map's iteration order. A null map gives "", the same as an
        // empty map.
        String retString = "";

        final StringBuilder sbRequest = new StringBuilder();

        if (null != requestParams) {

            boolean firstParam = true;
            for (final Map.Entry<String, String> paramEntry : requestParams.entrySet()) {
                final String key = paramEntry.getKey();

                if (firstParam) {
                    firstParam = false;
                } else {
                    sbRequest.append('&');
                }
                sbRequest.append(key);
                sbRequest.append('=');
                if (null == paramEntry.getValue()) {
                    sbRequest.append(getUrlEncodedString(""));
                } else {
                    sbRequest.append(getUrlEncodedString(paramEntry.getValue()));
                }
            }

            retString = sbRequest.toString();

        } else {
            retString = "";
        }

        return retString;
    }

    /**
     * <code>InputStream</code>을 문자열로 변환
     * <code>InputStream</code>을 닫지 않고 문자열만 리턴함
     *
     * @param input  The <code>InputStream</code> to read from
     * @return The requested string
     * @exception IOException In case of an I/O problem
     */
    public static String toString(InputStream input) throws IOException {
        StringBuilder writer = new StringBuilder();
        // Decodes with the platform default charset, not DEFAULT_CHARSET. The stream is left open
        // for the caller.
        InputStreamReader reader = new InputStreamReader(input);
        char[] tempBuffer = new char[4096];
        int charRead;

        while ((charRead = reader.read(tempBuffer)) != -1)  {
            writer.append(tempBuffer, 0, charRead);
        }

        return writer.toString();
    }

    public static String convertStreamToString(InputStream is) {
        if (is == null) {
            return null;
        }

        StringBuilder sb = new StringBuilder();
        String line;

        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(is));
            while ((line = reader.readLine()) != null) {
                // Every line, the last included, ends with "\n", and original "\r\n" endings are
                // normalized. The stream is always closed, and on a read error the text read so
                // far is returned.
                sb.append(line + "\n");
            }
        } catch (IOException e) {
            Log.e(TAG, e.toString(), e);
        } finally {
            try {
                is.close();
            } catch (IOException e) {
                Log.e(TAG, e.toString(), e);
            }
        }

        return sb.toString();
    }

    public static String getToastLoginUrl(String idp_key, Map<String, String> authenticationParams) {
        return getToastLoginUrl(idp_key, authenticationParams, true);
    }
    /**
     * @param idp_key Authentication type name(authType) used in <code>HSPCore.login(authType, authenticationParams, profileParams)</code>
     * @return Toast Login url for Unified after separation of Auth and LNC configuration files
     */
    public static String getToastLoginUrl(String idp_key, Map<String, String> authenticationParams, boolean flag) {

        String authApi = "tokenLogin";
        LncIdpInfo mLncIdpInfo = null;
        String tokenKey = "snsToken";
        String toastLoginUrl = "";
        String tokenValue = "";
        Map<String, Object> loginUrl = null;

        // 1. LncIdpInfo정보 확인
        try {
            mLncIdpInfo = LncInfoManager.getIdpInfo(idp_key);
        } catch(Exception e) {
            Log.e(TAG, "getToastLoginUrl : LncInfoManager.getIdpInfo(" + idp_key + ") ERROR!");
            return toastLoginUrl;
        }

        if(mLncIdpInfo == null) {
            Log.d(TAG, "getToastLoginUrl : " + toastLoginUrl);
            return toastLoginUrl;
        }

        // 2. snsCD값 설정.
        if(!authenticationParams.containsKey("snsCd")) {
            authenticationParams.put("snsCd", idp_key);
        }

        // 3. clientId값 설정.
        if(!authenticationParams.containsKey("clientId") && mLncIdpInfo.getClientId() != null && !mLncIdpInfo.getClientId().isEmpty()) {
            authenticationParams.put("clientId", mLncIdpInfo.getClientId());
        }

        // 4. snsClientId 설정
        if(!authenticationParams.containsKey("snsClientId") && mLncIdpInfo.getId() != null && !mLncIdpInfo.getId().isEmpty()) {
            authenticationParams.put("snsClientId", mLncIdpInfo.getId());
        }

        // 5. snsClientSecret 설정
        if(!authenticationParams.containsKey("snsClientSecret") && mLncIdpInfo.getSecret() != null && !mLncIdpInfo.getSecret().isEmpty()) {
            authenticationParams.put("snsClientSecret", mLncIdpInfo.getSecret());
        }

        // 6. snsToken or authorizationCode 설정.
        if(authenticationParams.containsKey("accessToken")){
            tokenValue = authenticationParams.get("accessToken");
            Log.d(TAG, "input token received");
            authenticationParams.remove("accessToken");
            authenticationParams.put(tokenKey, tokenValue);

            // When flag is true, the token is also saved to preferences. The two-argument overload
            // always saves it.
            if(flag){
                SharedPreferences pref = PreferenceUtil.getPreferencesWithPackageNm(ResourceUtil.getContext());
                PreferenceUtil.savePreference(pref, "silos.login.accesstoken", authenticationParams.get(tokenKey));
            }

        }else if(authenticationParams.containsKey("code")){
            // The "code" branch is checked only when no accessToken is present, so a token wins
            // when both are given.
            authApi = "googleCodeLogin";
        }

        // 7. loginUrl 확인.
        try {
            loginUrl = LncInfoManager.getLoginUrlMap();
        } catch(Exception e) {
            Log.e(TAG, "getToastLoginUrl : LncInfoManager.getLoginUrlMap() ERROR!");
            return toastLoginUrl;
        }

        if(loginUrl == null) {
            Log.d(TAG, "getToastLoginUrl : " + toastLoginUrl);
            return toastLoginUrl;
        }

        // 8. ToastLoginUrl 조합
        toastLoginUrl = (String)loginUrl.get("toastLoginUrl");
        // Assumes the base URL ends where the API name can follow directly. A missing
        // "toastLoginUrl" entry gives a URL that starts with "null".
        toastLoginUrl += authApi + ".nhn?agreeYn=N&returnType=JSON";

        Iterator<Map.Entry<String, String>> iter = authenticationParams.entrySet().iterator();
        while(iter.hasNext()) {
            Map.Entry<String, String> entry = iter.next();
            // Uses the safe encoder so that values already encoded by the caller are not encoded
            // twice.
            toastLoginUrl += '&' + StringUtil.getSafeUrlEncodedString(entry.getKey()) + '=' + StringUtil.getSafeUrlEncodedString(entry.getValue());
        }

        // The URL carries the token and client secret, so only the API name is logged.
        Log.d(TAG, "toastLoginUrl created : " + authApi);
        return toastLoginUrl;
    }
}
