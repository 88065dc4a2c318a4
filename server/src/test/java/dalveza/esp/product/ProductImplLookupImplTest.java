/*
 * Each licence test starts with no stored serials: setUp points the licence manager at a ball-file
 * path with no file behind it, and tearDown deletes the file and clears the path. With no file, a
 * refused serial, or stored serials that do not parse, every seat count must be 0 and every
 * licensed check false. The last test initialises the lifecycle servlet on a prepared datastore.
 * It checks that while running a scheduler exists and the tracked state is Started, and that
 * destroy leaves no scheduler.
 */
package dalveza.esp.product;

import dalveza.esp.util.EspTestDatastore;
import dalveza.esp.core.scheduler.QuartzManager;
import dalveza.esp.core.servlet.CoreServiceLifecycleServlet;
import dalveza.esp.exception.SerialNumberException;
import dalveza.esp.license.LicenseManagerIF;
import dalveza.esp.license.ProductId;
import dalveza.esp.state.State;
import dalveza.esp.state.StateManager;
import dalveza.esp.util.ProductImplLookup;

import java.io.File;
import java.io.FileWriter;

import junit.framework.TestCase;

/**
 * The licence manager the product hands out, which answers unlicensed because no serial number
 * parses, and the server start that the lifecycle servlet runs through the product initializer.
 */
public class ProductImplLookupImplTest extends TestCase
{
	private File ball;
	private LicenseManagerImpl licenseManager;

	public void setUp() throws Exception
	{
		// createTempFile reserves a unique name; deleting the file right away leaves a path that
		// tests can fill or leave absent.
		ball = File.createTempFile("license", ".ball");
		ball.delete();
		// Cast the way the portfolio code casts it.
		licenseManager = (LicenseManagerImpl) ProductImplLookup.getLicenseManagerIF();
		licenseManager.setLicenseBallFile(ball);
	}

	public void tearDown() throws Exception
	{
		ball.delete();
		licenseManager.setLicenseBallFile(null);
	}

	public void testNoLicenceAnswersUnlicensed() throws Exception
	{
		assertEquals(0, licenseManager.getNumSeats(LicenseManagerIF.SEAT_TYPE.MAIN_PRODUCT));
		assertFalse(licenseManager.isMainProductLicensed());
		assertFalse(licenseManager.isLicensed(ProductId.PortfolioEnterprise));
		assertFalse(licenseManager.isDirectoryIntegrationModuleLicensed());
		// Unlicensed is no expired demo: no time bomb, so the gates refuse at login instead.
		assertFalse(licenseManager.hasTimeBombed(LicenseManagerIF.SEAT_TYPE.MAIN_PRODUCT));
		assertFalse(licenseManager.isVideoTranscodingTimeBombed());
	}

	public void testAddSerialNumberIsRefusedAndStoresNothing() throws Exception
	{
		try
		{
			ProductImplLookup.getLicenseManagerIF().addSerialNumber("PE-0000-0000-0000");
			fail("a serial number was accepted");
		}
		catch (SerialNumberException e)
		{
		}
		// The refused serial must leave neither a ball file nor any licence in memory.
		assertFalse(ball.exists());
		assertTrue(licenseManager.getLicenses().isEmpty());
	}

	public void testStoredSerialThatDoesNotParseIsSkippedAndCanBeDeleted() throws Exception
	{
		FileWriter out = new FileWriter(ball);
		out.write("PE-0000-0000-0000\nME-0000-0000-0000\n");
		out.close();
		// Both stored lines fail to parse, so they yield no licence and no seats.
		assertTrue(licenseManager.getLicenses().isEmpty());
		assertEquals(0, licenseManager.getNumSeats(LicenseManagerIF.SEAT_TYPE.MAIN_PRODUCT));
		assertFalse(licenseManager.isLicensed(ProductId.PortfolioMediaEngine));

		// A stored serial is deleted by its first field even though it never parsed. Deleting PE a
		// second time throws because it is gone, while ME stays stored until the last call.
		licenseManager.deleteSerialNumber("PE");
		try
		{
			licenseManager.deleteSerialNumber("PE");
			fail("deleted a serial number that is not stored");
		}
		catch (SerialNumberException e)
		{
		}
		licenseManager.deleteSerialNumber("ME");
	}

	public void testServletStartRunsCoreServicesAndStopStopsThem() throws Exception
	{
		EspTestDatastore.prepare();

		CoreServiceLifecycleServlet servlet = new CoreServiceLifecycleServlet();
		servlet.init();
		try
		{
			assertNotNull(QuartzManager.getInstance().getScheduler());
			assertEquals(State.Started.toString(), StateManager.getInstance().getLastTrackedState());
		}
		finally
		{
			servlet.destroy();
		}
		// After destroy, the singleton scheduler must be null.
		assertNull(QuartzManager.getInstance().getScheduler());
	}
}
