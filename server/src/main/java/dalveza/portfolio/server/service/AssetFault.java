/*
 * Carries a fault code, a message and an optional details string as a checked exception, which the
 * operations of AssetService declare, and converts exceptions from the esp layer into one.
 * assetFaultForEspException picks the code by testing the exception's type in a fixed order, keeps
 * the original message and always leaves details null. getMessage is overridden to return the
 * stored message. That matters because each constructor calls super() with no message, so the
 * Throwable's own message stays null.
 */
package dalveza.portfolio.server.service;

import dalveza.esp.db.exception.ConcurrencyException;
import dalveza.esp.db.exception.InternalDatabaseException;
import dalveza.esp.exception.EspException;
import dalveza.esp.exception.InternalServerException;
import dalveza.esp.exception.InvalidCredentialsException;
import dalveza.esp.exception.LicenseCountExceededException;
import dalveza.esp.exception.SerialNumberException;
import dalveza.portfolio.server.dto.FaultCode;
import dalveza.portfolio.util.DamEspException;
import dalveza.portfolio.util.PortfolioFault;
import dalveza.portfolio.util.PortfolioLog;

public class AssetFault extends Exception {

	/**
	 * Fields that a constructor does not set stay null. The no-argument form leaves even the fault
	 * code null until a setter fills it.
	 */
	public AssetFault(FaultCode type, String message, String details)
	{
		super();
		
		this.faultCode = type;
		this.message = message;
		this.details = details;
	}
	
	public AssetFault(FaultCode type, String message)
	{
		super();
		
		this.faultCode = type;
		this.message = message;
	}
	
	public AssetFault(FaultCode type)
	{
		super();
		
		this.faultCode = type;
	}
	
	public AssetFault()
	{
		
	}
	
	public FaultCode getFaultCode() {
		return faultCode;
	}
	
	public void setFaultCode(FaultCode faultCode) {
		this.faultCode = faultCode;
	}
	
	@Override
	public String getMessage() {
		return message;
	}
	public void setMessage(String message) {
		this.message = message;
	}
	
	public String getDetails() {
		return details;
	}
	public void setDetails(String details) {
		this.details = details;
	}
	
	
	/**
	 * Branches are tested top to bottom and the first match wins, so a type that extends two of
	 * the tested classes gets the code of the earlier branch. Any other EspException has its
	 * message compared with the expired-demo-license token. A match gives NotSerialized; anything
	 * else is logged as an error and gives UnexpectedError.
	 */
	public static AssetFault assetFaultForEspException(EspException ex)
	{
		if (ex instanceof InternalDatabaseException)
			return new AssetFault(FaultCode.UnexpectedError, ex.getMessage(), null);
		else if (ex instanceof LicenseCountExceededException)
			return new AssetFault(FaultCode.LicenseCountExceeded, ex.getMessage(), null);
		else if (ex instanceof InvalidCredentialsException)
			return new AssetFault(FaultCode.InvalidCredentials, ex.getMessage(), null);
		else if (ex instanceof InternalServerException)
			return new AssetFault(FaultCode.UnexpectedError, ex.getMessage(), null);
		else if (ex instanceof SerialNumberException)
			return new AssetFault(FaultCode.NotSerialized, ex.getMessage(), null);
		else if (ex instanceof ConcurrencyException)
			return new AssetFault(FaultCode.OperationTimedOut, ex.getMessage(), null);
		else if (ex instanceof DamEspException)
		{
			DamEspException espEx = (DamEspException)ex;
			return new AssetFault(espEx.getFaultCode(), ex.getMessage(), null);
		}
		else if (ex instanceof EspException)
		{
			if (ex.getMessage().equals(PortfolioFault.FaultType.eExpiredDemoLicense.token()))
				return new AssetFault(FaultCode.NotSerialized, ex.getMessage(), null);
			else
			{
				PortfolioLog.error("Received a fault of type EspException, see below", ex);
				return new AssetFault(FaultCode.UnexpectedError, ex.getMessage(), null);
			}
		}
		else
		{
			PortfolioLog.error("AssetFault does not have a specific handler for this EspException type, please add one.", ex);
			return new AssetFault(FaultCode.UnexpectedError, ex.getMessage(), null);
		}
	}

	private FaultCode faultCode;
	private String message;
	private String details;
	
	private static final long serialVersionUID = 8908602730595343733L;
}
