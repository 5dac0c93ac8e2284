/*
 * Carries the outcome of one HTTP exchange: the body, status code and headers are fixed at
 * construction, and callers set the rest after the request. That rest covers an auth status, an
 * app-server status, an error message, a success flag, and retry and transport flags. The
 * constructor is package-private, so instances are built inside this package or come from
 * getEmptyResponse, which stands for a request that got no server reply. toMap and toJSONMap
 * flatten a subset of the fields into string or JSON form.
 */
package com.branerix.secconnect.net;

import com.branerix.secconnect.util.CommonsUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class LsResponse {

    /**
     * Status codes for authentication, profile and app-server results; each constant's text equals
     * its own name, so toString returns the same value as name().
     */
    public enum AuthResponseStatus {
        INVALID_URL("INVALID_URL"),
        REMOTE_CONFIG_UNAVAILABLE("REMOTE_CONFIG_UNAVAILABLE"),
        GENERAL_FAILURE("GENERAL_FAILURE"),
        NETWORK_FAILURE("NETWORK_FAILURE"),
        NETWORK_TIMEOUT("NETWORK_TIMEOUT"),
        HOST_NOT_REACHABLE("HOST_NOT_REACHABLE"),
        AUTH_STILL_PROCESSING("AUTH_STILL_PROCESSING"),
        TIMED_OUT("TIMED_OUT"),
        LOGGED_IN("LOGGED_IN"),
        LOGGED_OUT("LOGGED_OUT"),
        EMPTY_CREDENTIAL("EMPTY_CREDENTIAL"),
        INVALID_CREDENTIAL("INVALID_CREDENTIAL"),
        NEEDS_RESET_LOGIN("NEEDS_RESET_LOGIN"),
        PROFILE_CREATED("PROFILE_CREATED"),
        PROFILE_CREATE_FAILED("PROFILE_CREATE_FAILED"),
        PROFILE_DELETED("PROFILE_DELETED"),
        PROFILE_DELETE_FAILED_SELECTED("PROFILE_DELETE_FAILED_SELECTED"),
        PROFILE_DELETE_FAILED_INITIAL("PROFILE_DELETE_FAILED_INITIAL"),
        NO_STATUS("NO_STATUS"),
        APPSERVER_ON("APPSERVER_ON"),
        APPSERVER_OFF("APPSERVER_OFF");

        private final String status;

        private AuthResponseStatus(String status){
            this.status = status;
        }

        public String toString(){
            return this.status;
        }
    }

    /**
     * Stored as given, not copied; null when there is no body, as in getEmptyResponse.
     */
    public final byte[] responseContents;
    public final int httpStatusCode;
    public final Map<String, List<String>> headers;
    private String exceptionMsg;
    /**
     * Both status fields stay null until set; detailedStatus feeds both maps below, while
     * appServerStatus appears in neither.
     */
    private AuthResponseStatus detailedStatus;
    private AuthResponseStatus appServerStatus;
    private boolean isSuccess;
    private String userName;
    private String endpoint;
    /**
     * Retryable and secured both default to true and change only through their setters.
     */
    private boolean retryable = true;
    private boolean isSecuredConnection = true;

    /**
     *
     * @param contents the response body received from the server.
     * @param ahttpStatusCode the HTTP status code of this response from the server.
     * @param aheaders the list of response headers received from the server.
     */
    LsResponse(byte[] contents, int ahttpStatusCode, Map<String, List<String>> aheaders) {
        this.responseContents = contents;
        this.httpStatusCode = ahttpStatusCode;
        this.headers = aheaders;
        // A response starts out successful; callers must call setSuccess(false) to mark a failed
        // exchange.
        this.isSuccess = true;
    }

    public void setExceptionMessage(String msg) {
        this.exceptionMsg = msg;
    }

    public String getExceptionMessage() {
        return this.exceptionMsg;
    }

    public AuthResponseStatus getAuthStatus() {
        return this.detailedStatus;
    }

    public void setAuthStatus(AuthResponseStatus status) {
        this.detailedStatus = status;
    }

    public AuthResponseStatus getAppServerStatus() {
        return this.appServerStatus;
    }

    public void setAppServerStatus(AuthResponseStatus status) {
        this.appServerStatus = status;
    }

    public void setSuccess(boolean success) {
        this.isSuccess = success;
    }

    public boolean isSuccess() {
        return this.isSuccess;
    }

    public String getUserName() {
        return this.userName;
    }

    public void setUserName(String username) {
        this.userName = username;
    }

    public String getEndpoint() {
        return this.endpoint;
    }

    public void setEndpoint(String endpoint) {
        this.endpoint = endpoint;
    }

    public boolean isRetryable() {
        return this.retryable;
    }

    public void setRetryable(boolean retryable) {
        this.retryable = retryable;
    }

    public boolean isSecuredConnection() {
        return this.isSecuredConnection;
    }

    public void setSecuredConnection(boolean isSecuredConnection) {
        this.isSecuredConnection = isSecuredConnection;
    }

    public int getHttpStatusCode() {
        return this.httpStatusCode;
    }

    /**
     * Builds a string-only view: httpStatusCode and isSuccess are always present, detailedStatus
     * only when set, and exception only when CommonsUtil.isEmptyString rejects it; endpoint and
     * userName are left out. For example, getEmptyResponse() maps to httpStatusCode "-1",
     * detailedStatus "NO_STATUS" and isSuccess "false".
     */
    public Map<String, String> toMap() {
        Map<String, String> map = new HashMap<String, String>();
        map.put("httpStatusCode",  String.valueOf(this.httpStatusCode));
        if (this.detailedStatus != null) { map.put("detailedStatus", this.detailedStatus.toString()); }
        if (!CommonsUtil.isEmptyString(this.exceptionMsg)) { map.put("exception", this.exceptionMsg); }
        map.put("isSuccess", this.isSuccess ? "true" : "false");
        return map;
    }

    /**
     * Uses the same keys as toMap, plus endpoint and userName when non-empty; httpStatusCode is
     * stored as a number but isSuccess stays the string "true" or "false". A JSONException from
     * any put stops the filling, and the partly filled object is returned.
     */
    public JSONObject toJSONMap() {
        JSONObject jobj = new JSONObject();
        try {
            jobj.put("httpStatusCode",  this.httpStatusCode);
            if (this.detailedStatus != null) { jobj.put("detailedStatus", this.detailedStatus.toString()); }
            if (!CommonsUtil.isEmptyString(this.exceptionMsg)) { jobj.put("exception", this.exceptionMsg); }
            jobj.put("isSuccess", this.isSuccess ? "true" : "false");
            if (!CommonsUtil.isEmptyString(this.endpoint)) { jobj.put("endpoint", this.endpoint); }
            if (!CommonsUtil.isEmptyString(this.userName)) { jobj.put("userName", this.userName); }
        } catch (JSONException e) {}
        return jobj;
    }

    /**
     * Return an empty response referencing cases like network down.
     * @return LsResponse
     */
    public static LsResponse getEmptyResponse() {
        // Status -1 and a null body mark that no server reply exists; headers get an empty map
        // rather than null, and NO_STATUS with success false lets both maps report the case.
        LsResponse resp = new LsResponse(null, -1, new HashMap<String, List<String>>());
        resp.setAuthStatus(AuthResponseStatus.NO_STATUS);
        resp.setSuccess(false);
        return resp;
    }
}
