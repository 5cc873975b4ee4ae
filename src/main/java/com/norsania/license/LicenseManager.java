/*
 * Decides whether this client may run under its license, using the key file and a locally stored
 * timestamp read through FileManager, plus requests to a license server through ConnectionManager.
 * authenticateLicense skips the server when the stored timestamp carries this machine's MAC
 * address and the current time lies in its issue-to-expiry window, with ten minutes of tolerance;
 * otherwise it sends a REGISTER request. renewClient sends RENEW only when the MAC matches and
 * expiry is at most a day away, and falls back to REGISTER when the MAC differs or no timestamp
 * exists. The register and renew callbacks pass the server's message to
 * fileManager.updateTimestamp only on SUCCESS. While the server is DISCONNECTED, a key issued less
 * than three days earlier is accepted as a temporary license.
 */
package com.norsania.license;

import com.norsania.license.data.AuthResult;
import com.norsania.license.data.KeyFileInfo;
import com.norsania.license.data.LicenseRequestResult;
import com.norsania.license.data.LicenseUsageRequestResult;
import com.norsania.license.data.Timestamp;
import com.norsania.license.util.Util;
import com.norsania.mi.exception.ScannerEngineVersionExceptionWrapper;
import com.norsania.mi.exception.ScannerInitExceptionWrapper;

import java.io.File;
import java.util.Calendar;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LicenseManager {

    public static String LOGGER_PACKAGE = "com.norsania.license";

    /**
     * Messages go to the logger named for the engine package, not to LOGGER_PACKAGE or this class,
     * so logging settings for that name control them.
     */
    Logger logger = LoggerFactory.getLogger("com.norsania.mi.engine");

    /**
     * Used to parse the key file's issue date and the timestamp's issue and expiry strings; the
     * pattern requires milliseconds and a zone offset.
     */
    static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSSXXX";

    /**
     * Shared instance, created lazily by getInstance.
     */
    static LicenseManager licenseManager;
    FileManager fileManager;
    ConnectionManager connManager;
    KeyFileInfo keyInfo;

    /**
     * Days after the key's issue date during which a DISCONNECTED server still counts as success.
     */
    final int TEMP_DAY = 3;

    final long RENEW_AVAILABLE_SECONDS = 86400L ; // 60 * 60 * 24, RENEW_AVAILABLE_SECONDS seconds before this time
                                                                    // stamp expires, call renew API of license
                                                                    // server

    LicenseManager() throws ScannerInitExceptionWrapper, ScannerEngineVersionExceptionWrapper {
        // The key info is read once here and cached for the life of the singleton; it may be null,
        // which authenticateLicense and renewClient check first.
        fileManager = FileManager.getInstance();
        keyInfo = fileManager.getKeyInfo();
        connManager = ConnectionManager.getInstance();
    }

    /**
     * If the constructor throws, the field stays null, so the next call tries again.
     */
    public static LicenseManager getInstance() throws ScannerInitExceptionWrapper, ScannerEngineVersionExceptionWrapper {
        if (licenseManager == null)
            licenseManager = new LicenseManager();

        return licenseManager;
    }

    // register api
    public LicenseRequestResult authenticateLicense() {

        boolean needToAuth = true;

        if (keyInfo == null) {
            logger.error("license file does not exist");
            LicenseRequestResult result = new LicenseRequestResult();
            result.setAuthState(ConnectionManager.AuthState.INVALID_REQUEST);
            return result;
        }

        // A missing timestamp leaves needToAuth true and forces a server request.
        Timestamp timestamp = fileManager.getTimestamp();
        if (timestamp != null) {
            if (isValidTimestamp(timestamp))
                needToAuth = false;
        }

        if (needToAuth) {
            LicenseRequestResult result = connManager.request(keyInfo, ConnectionManager.Mode.REGISTER,
                                                              new ConnectionManager.AuthCallback() {

                                                                  @Override
                                                                  public void callback(AuthResult result) {
                                                                      if ((result != null)
                                                                              && (result.getResult() == LicenseUsageRequestResult.SUCCESS)) {
                                                                          fileManager.updateTimestamp(result.getMessage());
                                                                      }
                                                                  }
                                                              });

            // Only DISCONNECTED may be turned into success; other states such as INVALID_REQUEST
            // are logged and returned as they are.
            if (result.getAuthState() == ConnectionManager.AuthState.AUTH_SUCCESS) {
                logger.info("license authentication success");
            } else if (result.getAuthState() == ConnectionManager.AuthState.DISCONNECTED) {
                boolean tempUse = isValidTemporaryLicense(keyInfo);
                logger.info("check temporary license period, result: " + tempUse);
                if (tempUse)
                    result.setAuthState(ConnectionManager.AuthState.AUTH_SUCCESS);

            } else {
                logger.error("license authentication failed, response: " + result.getAuthState().name() + ", result: "
                        + result.getResult().name());
            }
            return result;
        }

        // A cached timestamp that is still valid gives success without any network call.
        LicenseRequestResult result = new LicenseRequestResult();
        result.setAuthState(ConnectionManager.AuthState.AUTH_SUCCESS);
        result.setResult(LicenseUsageRequestResult.SUCCESS);
        return result;
    }

    // renew api
    public LicenseRequestResult renewClient() {

        // A new result starts as DISCONNECTED/FAIL, which is what the INVALID_REQUEST branch
        // returns along with its state.
        LicenseRequestResult result = new LicenseRequestResult();
        if (keyInfo == null) {
            logger.error("license file does not exist");
            result.setAuthState(ConnectionManager.AuthState.INVALID_REQUEST);
            return result;
        }

        Timestamp timestamp = fileManager.getTimestamp();
        // This check compares only the MAC address; the time window is checked by
        // isAvailableRenew.
        if (checkTimeStampValid(timestamp)) {
            if (isAvailableRenew(timestamp)) {
                result = connManager.request(keyInfo, ConnectionManager.Mode.RENEW, new ConnectionManager.AuthCallback() {

                    @Override
                    public void callback(AuthResult result) {
                        if ((result != null)
                                && (result.getResult() == LicenseUsageRequestResult.SUCCESS)) {
                            fileManager.updateTimestamp(result.getMessage());
                        }
                    }
                });
                logger.info("renewClient - time stamp valid renewal required. result: " + result.getResult().name());
            } else {
                // Renewal is more than a day off, so the current timestamp is reported as success
                // without contacting the server.
                result.setResult(LicenseUsageRequestResult.SUCCESS);
                result.setAuthState(ConnectionManager.AuthState.AUTH_SUCCESS);
                logger.info("renewClient - time stamp valid 'no' renewal required. result: " + result.getResult().name());
            }
        } else {
            // A missing timestamp or a MAC mismatch means the timestamp can't be renewed, so a
            // full REGISTER is sent, as in authenticateLicense.
            result = connManager.request(keyInfo, ConnectionManager.Mode.REGISTER, new ConnectionManager.AuthCallback() {

                @Override
                public void callback(AuthResult result) {
                    if ((result != null)
                            && (result.getResult() == LicenseUsageRequestResult.SUCCESS)) {
                        fileManager.updateTimestamp(result.getMessage());
                    }
                }
            });

            if (result.getAuthState() == ConnectionManager.AuthState.AUTH_SUCCESS) {
                logger.info("license authentication success");
            } else {
                if (result.getAuthState() == ConnectionManager.AuthState.DISCONNECTED) {
                    boolean tempUse = isValidTemporaryLicense(keyInfo);
                    logger.info("check temporary license period, result: " + tempUse);
                    if (tempUse)
                        result.setAuthState(ConnectionManager.AuthState.AUTH_SUCCESS);
                }
                logger.error("license authentication failed, response: " + result.getAuthState().name() + ", result: "
                        + result.getResult().name());
            }
        }

        return result;
    }

    // expire api
    public boolean expireClient() {
        // No callback is passed, so the timestamp is not updated from this response.
        LicenseRequestResult result = connManager.request(keyInfo, ConnectionManager.Mode.EXPIRE, null);

        // The timestamp file is deleted whatever the server answers, so the next
        // authenticateLicense has to contact the server.
        String TsPath = fileManager.getTimestampPath().toString();
        File file = new File(TsPath);

        if (file.exists()) {
            if (file.delete()) {
            }
        }
        if (result.getAuthState() == ConnectionManager.AuthState.AUTH_SUCCESS)
            return true;

        return false;
    }

    /**
     * Grace check for when the server is unreachable: for example, a key issued at noon is
     * accepted until noon three days later, exclusive.
     */
    private boolean isValidTemporaryLicense(KeyFileInfo keyInfo) {
        if (keyInfo == null)
            return false;

        // When the issue date does not yield a Date, the method returns false.
        Date issueDate = Util.getDateFromString(keyInfo.getIssueDate(), DATE_FORMAT);
        if (issueDate != null) {
            Date curDate = new Date();
            Calendar c = Calendar.getInstance();
            c.setTime(issueDate);
            c.add(Calendar.DATE, TEMP_DAY);
            Date tempExpiry = c.getTime();

            return curDate.before(tempExpiry);
        }

        return false;
    }

    /**
     * Valid only when both the MAC matches this client and verifyTimestampExpiry accepts the time
     * window.
     */
    private boolean isValidTimestamp(Timestamp timestamp) {
        if (timestamp == null)
            return false;

        String recordedMac = timestamp.getMacAddress();
        String clientMacAddr = connManager.getClientMacAddress();
        // The comparison ignores case, so the same address in upper or lower case still matches.
        if (!recordedMac.equalsIgnoreCase(clientMacAddr))
            return false;

        return verifyTimestampExpiry(timestamp);
    }

    private boolean checkTimeStampValid(Timestamp timestamp) {
        if (timestamp == null)
            return false;

        String recordedMac = timestamp.getMacAddress();
        String clientMacAddr = connManager.getClientMacAddress();
        if (recordedMac.equalsIgnoreCase(clientMacAddr))
            return true;


        return false;
    }

    /**
     * True only when the current time is inside the window (with tolerance) and expiry is 1 to
     * 86400 seconds away.
     */
    private boolean isAvailableRenew(Timestamp timestamp ) {

        Date issueDate = Util.getDateFromString(timestamp.getIssueDate(), DATE_FORMAT);
        Date expiryDate = Util.getDateFromString(timestamp.getExpiry(), DATE_FORMAT);

        Date curDate = new Date();

        // 10 minutes tolerance for clock differences
        long timSyncWeight = 1000*60*10;
        // Ten minutes are added to both differences, so the window extends ten minutes past each
        // end.
        long diffIssueTime = ( curDate.getTime() - issueDate.getTime() ) + timSyncWeight;
        long diffExpiryTime = ( expiryDate.getTime() - curDate.getTime() ) + timSyncWeight;

        if ( diffIssueTime <= 0 || diffExpiryTime <= 0 ) {
            logger.info(" is not  (!curDate.before(issueDate) && !curDate.after(expiryDate)) ");
            return false;
        }


        // Remaining time here has no tolerance added: expiry 20 hours away gives 72000 seconds and
        // renewal; 30 hours away gives 108000 and no renewal; already expired gives 0 or less and
        // false.
        long remainSeconds = (expiryDate.getTime() - curDate.getTime())/1000 ;

        if (remainSeconds > 0 && remainSeconds <= RENEW_AVAILABLE_SECONDS)
            return true;

        return false;
    }

    /**
     * Checks only the time window, not the MAC address.
     */
    private boolean verifyTimestampExpiry(Timestamp timestamp) {

        if (timestamp == null)
            return false;

        Date issueDate = Util.getDateFromString(timestamp.getIssueDate(), DATE_FORMAT);
        Date expiryDate = Util.getDateFromString(timestamp.getExpiry(), DATE_FORMAT);

        Date curDate = new Date();

        // 10 minutes tolerance for clock differences
        long timSyncWeight = 1000*60*10;
        long diffIssueTime = ( curDate.getTime() - issueDate.getTime() ) + timSyncWeight;
        long diffExpiryTime = ( expiryDate.getTime() - curDate.getTime() ) + timSyncWeight;


        // Times are logged as epoch milliseconds.
        logger.info(String.format("curDate: %d issueDate: %d expiryDate: %d",curDate.getTime(),issueDate.getTime(),expiryDate.getTime()));
        logger.info(String.format("diffIssueTime: %d diffExpiryTime: %d ",diffIssueTime,diffExpiryTime));

        // Example: expiry passed 5 minutes ago gives -300000 + 600000 = 300000, still valid; 15
        // minutes ago gives -900000 + 600000 = -300000, invalid.
        if ( diffIssueTime > 0 && diffExpiryTime > 0 )
            return true;

        return false;
    }
}
