/*
 * STAND-IN for Amazon's in-app purchasing SDK: the answer to initiateGetUserIdRequest.
 */
package com.amazon.inapp.purchasing;

public class GetUserIdResponse {

    public enum GetUserIdRequestStatus { SUCCESSFUL, FAILED }

    private final String requestId;
    private final String userId;

    GetUserIdResponse(String requestId, String userId) {
        this.requestId = requestId;
        this.userId = userId;
    }

    public String getRequestId() {
        return requestId;
    }

    public GetUserIdRequestStatus getUserIdRequestStatus() {
        // Set here by a null userId; Amazon's stores its own status.
        return userId == null ? GetUserIdRequestStatus.FAILED : GetUserIdRequestStatus.SUCCESSFUL;
    }

    public String getUserId() {
        return userId;
    }
}
