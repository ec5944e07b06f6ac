/*
 * Names integer HTTP status codes used to compare response codes, as the job list does with 401
 * and 426 to pick a dialog.
 */
package com.cyvorio.mobileserver;

public class POHttpStatusCode {
    public static final int Ok = 200;
    public static final int Created = 201;
    public static final int BadRequest = 400;
    public static final int NotFound = 404;

    public static final int NotAuthorized = 401;
    public static final int InternalServerError = 500;
    public static final int ServiceUnavailable = 503;
    public static final int IncompleteContent = 308;
    public static final int UpgradeRequired = 426;
}
