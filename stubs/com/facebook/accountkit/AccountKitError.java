// Stand-in for Facebook Account Kit's AccountKitError (com.facebook.accountkit.AccountKitError).
package com.facebook.accountkit;

public final class AccountKitError {
    public enum Type {
        /**
         * Only this one type exists here; Account Kit defines several more, such as SERVER_ERROR.
         */
        LOGIN_INVALIDATED("Login invalidated");

        private final String message;

        Type(String message) {
            this.message = message;
        }

        public String getMessage() { return message; }
    }

    private final Type errorType;
    private final String userFacingMessage;

    AccountKitError(Type errorType, String userFacingMessage) {
        this.errorType = errorType;
        this.userFacingMessage = userFacingMessage;
    }

    public Type getErrorType() { return errorType; }

    public String getUserFacingMessage() { return userFacingMessage; }
}
