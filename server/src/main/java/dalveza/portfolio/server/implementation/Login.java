/*
 * Authenticates a user name and password and returns the string result of the asset facade's
 * authenticateUser. The password may arrive Base64-encoded and encrypted. It may also start with
 * one of the special tokens in DamConstants.kSpecialLoginTokens, which is stripped off. The token
 * decides the session type and which license checks run before and after authentication. Every
 * failure, including license and seat checks, is rethrown as a DamEspException.
 */
package dalveza.portfolio.server.implementation;

import dalveza.esp.exception.EspException;
import dalveza.esp.exception.LicenseCountExceededException;
import dalveza.esp.exception.SerialNumberException;
import dalveza.esp.license.LicenseManagerIF;
import dalveza.esp.util.Base64;
import dalveza.esp.util.ProductImplLookup;
import dalveza.portfolio.domain.DamConstants;
import dalveza.portfolio.domain.GlobalSettingsManager;
import dalveza.portfolio.license.LicenseUtils;
import dalveza.portfolio.server.dto.FaultCode;
import dalveza.portfolio.server.manager.ManagerUtils;
import dalveza.portfolio.server.service.AssetSEI;
import dalveza.portfolio.server.service.ServiceUtils;
import dalveza.portfolio.session.SessionFactory;
import dalveza.portfolio.util.DamEspException;
import dalveza.portfolio.util.Invocable;
import dalveza.portfolio.util.PKEUtils;
import dalveza.portfolio.util.PortfolioLog;

import java.nio.charset.Charset;

public class Login implements Invocable<String>
{
    private String userName;
    private String password;
    /**
     * When true, invoke first Base64-decodes and decrypts the password and reads the result as
     * UTF-8.
     */
    private boolean isPasswordEncrypted;

    public Login(String userName, String password, boolean isPasswordEncrypted)
    {
        this.userName = userName;
        this.password = password;
        this.isPasswordEncrypted = isPasswordEncrypted;
    }

    public String invoke() throws DamEspException
    {
        if (isPasswordEncrypted) {
            // Decryption comes before the parameter checks, so the empty check applies to the
            // decrypted text.
            password = new String(PKEUtils.decrypt(Base64.decode(password)), Charset.forName("UTF-8"));
        }

        if (PortfolioLog.isDebugEnabled(AssetSEI.class))
        {
            PortfolioLog.debug("[login]" + " params={userName=" + userName + ", password=******" + "}.");
        }

        String result = null;

        try
        {
            // Demo mode is checked before any parameter checks.
            ManagerUtils.doCheckDemoMode();

            // Trimmed before the empty check, so a name made only of spaces is rejected.
            userName = userName.trim();

            ImplementationUtils.checkNullOrEmptyParameter(userName, "userName");
            ImplementationUtils.checkNullOrEmptyParameter(password, "decrypted password");

            SessionFactory.SessionType sessionType = SessionFactory.SessionType.Regular;
            boolean checkApiLicense = true;
            boolean checkUploadsEnabled = false;
            // Only the first matching token is removed from the front; the text after it is used
            // as the password.
            ParsedPassword parsedPassword = getSpecialLoginToken(password);
            password = parsedPassword.password;


            // do some precheck license stuff for special login
            switch (parsedPassword.specialToken) {
            case "AAFAC8EA-24BE-49DF-BC9E-E4AD28D63E89":
                checkUploadsEnabled = true;
                checkApiLicense = false;
                sessionType = SessionFactory.SessionType.AuthenticatedNonseated;
                break;
            case "7A101F65-337B-4f16-8C73-D9301F310C91":
                checkApiLicense = false;
                precheckLicenseCount();
                break;
            case "6CC57AC8-5EF7-4a4b-8493-A9440E8C8986":
                checkApiLicense = false;
                if (!LicenseUtils.isLicensedForLiteDesktop()) {
                    throw new DamEspException(FaultCode.NotSerialized, "Not serialized for Lite Desktop Client use");
                }
                precheckLicenseCount();
                break;
            case "7C91D356-D289-428E-925C-C01404C18B65":
                precheckLicenseCount();
                // For this token, the password handed to authenticateUser is the token string
                // itself, not the text after it.
                password = "7C91D356-D289-428E-925C-C01404C18B65";
                checkApiLicense = false;
                break;
            default:
                break;
            }

            // make sure they have a license if necessary
            if (checkApiLicense && !LicenseUtils.isLicensedForApi()) {
                throw new DamEspException(FaultCode.NotSerialized, "Not serialized for API use");
            }

            // The upload checks below run only after authentication has returned.
            result = ServiceUtils.getAssetFacade().authenticateUser(userName, password, true, sessionType);

            // also do some checking for Upload capability
            if (checkUploadsEnabled) {
                if (!LicenseUtils.isLicensedForPortfolioMobile()) {
                    throw new DamEspException(FaultCode.NotSerialized, "PortfolioMobile is not licensed.");
                }
                if (!GlobalSettingsManager.getMobileUploadsEnabled()) {
                    throw new DamEspException(FaultCode.NotAllowed, "Mobile uploads are not enabled.");
                }
            }
        }
        catch (Exception e)
        {
            throw DamEspException.damEspExceptionForException(e);
        }

        return result;
    }

    /**
     * Result of splitting a password: the matched token, or an empty string when none matched,
     * plus the remaining password.
     */
    private static class ParsedPassword
    {
        protected String specialToken = "";
        protected String password = null;
    }

    /**
     * Tries the tokens in kSpecialLoginTokens order and stops at the first prefix match. With no
     * match the password is returned whole and the token stays empty, which falls to the switch's
     * default branch.
     */
    private static ParsedPassword getSpecialLoginToken(String passwordString)
    {
        ParsedPassword result = new ParsedPassword();
        result.password = passwordString;

        for (String token : DamConstants.kSpecialLoginTokens) {
            if (passwordString.startsWith(token)) {
                result.specialToken = token;
                result.password = passwordString.substring(token.length());
                break;
            }
        }

        return result;
    } // end getSpecialLoginToken

    /**
     * Refuses the login when the sessions counted by SessionFactory already use every MAIN_PRODUCT
     * seat. Example: with 5 seats and 5 taken it throws. With 4 taken it logs 5 seats out of 5
     * total seats taken, counting the new login.
     */
    private void precheckLicenseCount() throws EspException
    {
        int numSeatsAvail = 0;
        int numSeatsTaken = 0;

        try
        {
            numSeatsAvail = ProductImplLookup.getLicenseManagerIF().getNumSeats(LicenseManagerIF.SEAT_TYPE.MAIN_PRODUCT);
            numSeatsTaken = SessionFactory.getInstance().getSeatCount();

            if (numSeatsTaken >= numSeatsAvail)
            {
                LicenseCountExceededException e = new LicenseCountExceededException(numSeatsAvail + " total seats already taken.");
                if (PortfolioLog.isErrorEnabled())
                {
                    PortfolioLog.error(e);
                }
                throw e;
            }
        }
        catch (SerialNumberException sne)
        {
            PortfolioLog.debug(sne);
            // Serial number problems are logged at debug level and rethrown unchanged.
            throw sne;
        }

        PortfolioLog.info((numSeatsTaken + 1) + " seats out of " + numSeatsAvail + " total seats taken.");
    } // end precheckLicenseCount
}
