/*
 * Checks serial-number parsing against fixed expected data, where each TestLicenseStructure pairs
 * a serial number with the seat count, version, product name and platform it should decode to.
 * parseSerialNumber builds a License from the string with a chosen Toolbox4Implementation, copies
 * its fields into a new TestLicenseStructure and compares the two with equals. Three groups of
 * entries are run under eOnyx, eOriginalSpec and eEither. Other tests check that changing the
 * product prefix makes a serial number fail, and that a list of strings all parse.
 */
package dalveza.esp.license;

import dalveza.esp.exception.SerialNumberException;

import junit.framework.TestCase;

public class SerialNumberTest extends TestCase {
	/**
	 * Each entry gives the serial number, then the seat count, version, ProductId name and
	 * platform name that parsing must yield; for t1 that is 50 seats, version 10, FontServer and
	 * Crossplatform.
	 */
	TestLicenseStructure t1 = new TestLicenseStructure("TPXE-010E-BQTR-UCIW-RTAJ-BJBT", 50, 10, "FontServer", "Crossplatform");
	TestLicenseStructure t2 = new TestLicenseStructure("TLXE-010E-BTQB-ERDA-NETY-ZJFL", 10, 10, "FontServerLite", "Crossplatform");
	TestLicenseStructure t3 = new TestLicenseStructure("TPXI-010E-ANCB-YBOQ-WTIL-RFRW", 300, 10, "FontServer", "Crossplatform");
	TestLicenseStructure dbSql1 = new TestLicenseStructure("TMXF-010E-BCOB-NRVA-EASP-CFPW", 1, 10, "FontServerSqlServer", "Crossplatform");
	TestLicenseStructure dbSql2 = new TestLicenseStructure("TMXE-010E-ATDB-XBPR-CSZI-RDAF", 1, 10, "FontServerSqlServer", "Crossplatform");
	TestLicenseStructure ldap1 = new TestLicenseStructure("TPXE-010E-BLJB-YBRA-UAWN-CUCT", 1, 10, "FontServerLdap", "Crossplatform");
	TestLicenseStructure ldap2 = new TestLicenseStructure("TPXF-010E-BMHB-KXRA-UAMI-IFCS", 1, 10, "FontServerLdap", "Crossplatform");
	TestLicenseStructure demo1 = new TestLicenseStructure("TPAE-010E-ADBB-SBMH-ISHG-RREP", 100, 10, "FontServer", "Demo30Day");
	TestLicenseStructure demo2 = new TestLicenseStructure("TLAE-010E-BHIB-HMRA-SEGN-GXZR", 10, 10, "FontServerLite", "Demo30Day");
	TestLicenseStructure demo3 = new TestLicenseStructure("TPBE-010E-BBHB-LERA-SEGD-IVIN", 100, 10, "FontServer", "Demo60Day");
	TestLicenseStructure demo4 = new TestLicenseStructure("TLBE-010E-AJAB-YBXF-ZSMU-RYEG", 10, 10, "FontServerLite", "Demo60Day");
	TestLicenseStructure demo5 = new TestLicenseStructure("TPCE-010E-BDPB-KRYA-AESB-INAG", 100, 10, "FontServer", "Demo90Day");
	TestLicenseStructure demo6 = new TestLicenseStructure("TPCE-010E-BDPB-NRYA-AESX-IDAH", 100, 10, "FontServer", "Demo90Day");
	TestLicenseStructure demo7 = new TestLicenseStructure("TPCE-010E-BOJB-QYRA-SEAP-ERIA", 100, 10, "FontServer", "Demo90Day");

	TestLicenseStructure demo8 = new TestLicenseStructure("TPCE-010E-BUPB-QRYA-AESW-ICAI", 100, 10, "FontServer", "Demo90Day");
	TestLicenseStructure demo9 = new TestLicenseStructure("TPCE-010E-BZPB-FRYA-AESZ-IRAF", 100, 10, "FontServer", "Demo90Day");

	/**
	 * Group parsed only with eOnyx; the demo entries expect demo platform names while the rest
	 * expect Crossplatform.
	 */
	TestLicenseStructure[] testLicenseStructuresOnyx = new TestLicenseStructure[] {demo1, demo2, demo3, demo4, demo5, demo6, demo7, demo8, demo9, dbSql1, dbSql2, t1, t2, t3};
	TestLicenseStructure psxe010f = new TestLicenseStructure("PSXE-010E-AUPA-KAYA-PAAL-CHZS", 1, 10, "PortfolioStudio","Crossplatform");
	TestLicenseStructure psae010f = new TestLicenseStructure("PSAE-010E-AWIA-XOAA-AAIK-RQCB", 1, 10, "PortfolioStudio","Demo30Day");
	TestLicenseStructure ppae010f = new TestLicenseStructure("PPAE-010E-APSA-BAYA-BAAE-CVJQ", 1, 10, "PortfolioProfessional","Demo30Day");
	TestLicenseStructure pebe010f = new TestLicenseStructure("PEAE-010E-ABRA-KALA-QAAI-CFYB", 1, 10, "PortfolioEnterprise","Demo30Day");
	/**
	 * Group parsed only with eOriginalSpec, made up of Portfolio product codes.
	 */
	TestLicenseStructure[] testLicenseStructuresOriginalSpec = new TestLicenseStructure[] {psxe010f, ppae010f, pebe010f, psae010f};
	/**
	 * Takes one entry from each of the other two groups, so eEither is run on both kinds.
	 */
	TestLicenseStructure[] testLicenseStructuresBoth = new TestLicenseStructure[] {t1, psxe010f}; 
		
	/**
	 * Fails the test when the License cannot be built or when any of the five compared fields
	 * differs. The serial number is one of those fields, so getSerialNumber must return exactly
	 * the string that was passed in.
	 */
	protected void parseSerialNumber(TestLicenseStructure testLicenseStructure, SerialNumber.Toolbox4Implementation tb4impl) {
		try {
			License actualLicense = new License(testLicenseStructure.sn, tb4impl);
			TestLicenseStructure licenseStructure = new TestLicenseStructure(actualLicense);
			// Relies on TestLicenseStructure.equals, which compares all five fields rather than
			// only the serial number.
			if (!testLicenseStructure.equals(licenseStructure)) {
				fail("Expected the following license structures to be identical: "  + licenseStructure
						+ " " + testLicenseStructure);
			}
		}
		catch (SerialNumberException e) {
			e.printStackTrace();
			fail ("Failed to parse serial number: " + testLicenseStructure.sn);
		}
	}
	
	/**
	 * Tests that each test serial number parses back to the expected
	 * test data.
	 */
	public void testParseSerialNumber() {
		for (TestLicenseStructure testLicenseStructure : testLicenseStructuresOnyx) {
			parseSerialNumber(testLicenseStructure, SerialNumber.Toolbox4Implementation.eOnyx);
		}
		for (TestLicenseStructure testLicenseStructure : testLicenseStructuresOriginalSpec) {
			parseSerialNumber(testLicenseStructure, SerialNumber.Toolbox4Implementation.eOriginalSpec);
		}
		for (TestLicenseStructure testLicenseStructure : testLicenseStructuresBoth) {
			parseSerialNumber(testLicenseStructure, SerialNumber.Toolbox4Implementation.eEither);
		}
	}

	  /**
	   * Joins the same suffix to two different product prefixes: the first full string must parse,
	   * and the second must be rejected by the one-argument SerialNumber constructor. This shows
	   * the prefix is part of what that constructor validates.
	   */
	  public void testSerialNumberChecksum() {
			String proPrefix  = "TP"; 
			String litePrefix = "TL";
			String serialNumberSuffix = "XE-010E-BQTR-UCIW-RTAJ-BJBT";

			SerialNumber sn = null;
			
			try {
				sn = new SerialNumber(proPrefix + serialNumberSuffix);
			}
			catch (SerialNumberException e) {
				fail("Failed to parse serial number " + e);
			}
			
			try {
				sn = new SerialNumber(litePrefix + serialNumberSuffix);
				// Reached only if the altered string was accepted, which counts as a failure; the
				// empty catch below is the passing path.
				fail ("Incorrectly successfully parsed bad serial");
			} catch (SerialNumberException e) {
				// pass
			}
		}

	 /**
	  * Plain holder with public fields. The second constructor fills it from a parsed License, so
	  * expected and actual values can be compared with equals.
	  */
	 public class TestLicenseStructure {
		 public String sn;
		 public int numSeats;
		 public int version;
		 public String productID;
		 public String platform;
		 
		 public TestLicenseStructure(String sn, int numSeats, int version, String productID, String platform) {
			 this.sn = sn;
			 this.numSeats = numSeats;
			 this.version = version;
			 this.productID = productID;
			 this.platform = platform;
		 }
		 
		 public TestLicenseStructure(License license) {
			 this.sn = license.getSerialNumber();
			 this.numSeats = license.getNumSeats();
			 // getVersion returns a String here. Integer.parseInt throws NumberFormatException if
			 // it is not a decimal integer, and parseSerialNumber does not catch that, so the test
			 // ends in an error rather than a failure.
			 this.version = Integer.parseInt(license.getVersion());
			 // Enum names are compared, so each expected productID and platform string must match
			 // the constant name exactly, such as FontServerLite.
			 this.productID = license.getProductId().name();
			 this.platform = license.getPlatform().name();
		 }


		/**
		 * Mixes the same five fields that equals compares, keeping hashCode consistent with
		 * equals; a null field adds 0.
		 */
		@Override
		public int hashCode() {
			final int PRIME = 31;
			int result = 1;
			result = PRIME * result + numSeats;
			result = PRIME * result + ((platform == null) ? 0 : platform.hashCode());
			result = PRIME * result + ((productID == null) ? 0 : productID.hashCode());
			result = PRIME * result + ((sn == null) ? 0 : sn.hashCode());
			result = PRIME * result + version;
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			// Uses exact class equality rather than instanceof, so an instance of a subclass never
			// equals a TestLicenseStructure.
			if (getClass() != obj.getClass())
				return false;
			final TestLicenseStructure other = (TestLicenseStructure) obj;
			if (numSeats != other.numSeats)
				return false;
			if (platform == null) {
				if (other.platform != null)
					return false;
			} else if (!platform.equals(other.platform))
				return false;
			if (productID == null) {
				if (other.productID != null)
					return false;
			} else if (!productID.equals(other.productID))
				return false;
			if (sn == null) {
				if (other.sn != null)
					return false;
			} else if (!sn.equals(other.sn))
				return false;
			if (version != other.version)
				return false;
			return true;
		}

		@Override
		public String toString() {
			return sn +" "+ numSeats + " " + version + " " + productID + " " + platform;
		}
	 };
	  
	 /**
	  * Each listed string must construct a SerialNumber without an exception; any
	  * SerialNumberException prints its trace and fails the test. The fields of the result are not
	  * checked.
	  */
	 public void testWonkySN() {
		 String[] problemSNs = new String[] {
				 "TDXI-010E-BEYC-CAKK-RSAP-BHZA",
				 "TLCE-010E-ACAB-VBGK-ZSCG-RZEZ",
				 "TLCE-010E-APAB-PBGJ-ZSCJ-RMEZ",
				 "TLCI-010E-AGEB-NBAP-ZSSF-RFEZ",
				 "TLXG-010F-APGB-CBGG-ZSUX-RYEY",
				 "TPCG-010E-BDMB-WRZA-WOSX-NPSS",
				 "TPCG-010E-BIPB-HRZA-WCSP-PNSU",
				 "TPCG-010E-BRPB-ZRZE-WYSI-IKST",
				 "TPCG-010E-BWMB-CRZA-WASV-VPSR"
				 };
		 
		 for (String problemSN : problemSNs) {
			try {
				new SerialNumber(problemSN);
			} catch (SerialNumberException e) {
				e.printStackTrace();
				fail();
			}
		 }
		 
	 }
}
