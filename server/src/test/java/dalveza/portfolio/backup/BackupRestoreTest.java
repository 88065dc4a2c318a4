/*
 * setUp makes a keystore once if it is absent, wipes and recreates the backups folder, and
 * configures the scheduler to keep two archives there. Each test starts an operation on the
 * BackupRestoreScheduler singleton; awaitEnd polls until inProgress is false and returns the final
 * state. A restore succeeds only while licensed(true) has set LicenseUtils' main product by
 * reflection, and a finally block sets it back to null. The usage test captures the dalveza.usage
 * logger through an added appender.
 */
package dalveza.portfolio.backup;

import dalveza.esp.deployment.Manifest;
import dalveza.esp.exception.EspException;
import dalveza.esp.license.ProductId;
import dalveza.portfolio.license.LicenseUtils;
import dalveza.portfolio.server.dto.BackupConfig;
import dalveza.portfolio.server.dto.BackupRestoreStatus.BackupRestoreState;
import dalveza.portfolio.server.dto.Catalog;
import dalveza.portfolio.server.ejb.PortfolioFacadesTestCase;
import dalveza.portfolio.server.usage.UsageJob;

import java.io.File;
import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.Set;

/**
 * Backup and restore as the admin service starts them, through the backup scheduler, with
 * PostgreSQL's pg_dump and pg_restore on the test database (named by the test datastore's host
 * configuration, as the server's standalone.xml does) and Elasticsearch snapshots in a folder under
 * its path.repo (run/). No server runs here, so the jobs find none to stop and start again.
 */
public class BackupRestoreTest extends PortfolioFacadesTestCase
{
	/**
	 * Resolved to an absolute path once, so setUp, the scheduler's config and the assertions all
	 * use the same folder.
	 */
	private File backups = new File("../run/test-backups").getAbsoluteFile();

	protected void setUp() throws Exception
	{
		super.setUp();
		// the server's keystore, which a backup carries, as the start script makes it
		File keystore = new File(Manifest.getDataDirectory(), "keystore");
		keystore.getParentFile().mkdirs();
		// The keystore is created only when missing, so later runs reuse it; keytool uses a fixed
		// alias, an RSA key and fixed passwords.
		if (!keystore.exists())
			run("keytool", "-genkeypair", "-alias", "server", "-keyalg", "RSA", "-dname", "CN=localhost",
				"-keystore", keystore.getPath(), "-storepass", "password", "-keypass", "password");
		// The folder is emptied so listFiles later counts only this test's archives.
		dalveza.esp.util.FileUtils.deleteFolderStructure(backups);
		backups.mkdirs();
		BackupConfig config = new BackupConfig();
		config.setBackupsDirectory(backups.getPath());
		config.setBackupsRetainCount(2);
		BackupRestoreScheduler.getInstance().setBackupConfig(config);
	}

	public void testBackupThenRestoreBringsBackADeletedCatalog() throws Exception
	{
		catalogAsset(createCatalog("Kept").getCatalogId(), "/pics/kept.jpg");
		BackupRestoreScheduler.getInstance().backup();
		assertEquals(BackupRestoreState.BACKUP_COMPLETE, awaitEnd());
		// The archive's name is read back from the scheduler's config after the backup completes.
		File archive = new File(backups, BackupRestoreScheduler.getInstance().getBackupConfig().getMostRecentBackupFilename());
		assertTrue(archive.isFile());

		// The catalog is deleted after the backup, so its return after the restore can only come
		// from the archive.
		identity.deleteCatalog("Kept", session);
		assertFalse(catalogNames().contains("Kept"));
		licensed(true);
		try
		{
			BackupRestoreScheduler.getInstance().restoreFromBackup(archive.getPath());
			assertEquals(BackupRestoreState.RESTORE_COMPLETE, awaitEnd());
		}
		finally
		{
			licensed(false);
		}
		assertTrue(catalogNames().contains("Kept"));
	}

	public void testRestoreRefusedUnlicensedAndFromAMissingArchive() throws Exception
	{
		BackupRestoreScheduler.getInstance().backup();
		assertEquals(BackupRestoreState.BACKUP_COMPLETE, awaitEnd());
		File archive = new File(backups, BackupRestoreScheduler.getInstance().getBackupConfig().getMostRecentBackupFilename());
		// the asset cap of an unlicensed server
		BackupRestoreScheduler.getInstance().restoreFromBackup(archive.getPath());
		// No licensed call precedes this restore, so it must end RESTORE_FAILED.
		assertEquals(BackupRestoreState.RESTORE_FAILED, awaitEnd());

		BackupRestoreScheduler.getInstance().restoreFromBackup(new File(backups, "missing.zip").getPath());
		assertEquals(BackupRestoreState.RESTORE_FAILED, awaitEnd());
		// The reported fault code is the enum ordinal plus one; a BAD_ARCHIVE ordinal of n is
		// reported as n + 1.
		assertEquals(BackupRestoreScheduler.BackupRestoreFault.BAD_ARCHIVE.ordinal() + 1,
			BackupRestoreScheduler.getInstance().getBackupRestoreStatus().getFaultCode());
	}

	public void testSecondBackupRefusedAndCancelledBackupLeavesNoArchive() throws Exception
	{
		BackupRestoreScheduler.getInstance().backup();
		// Waits up to 50 × 20 ms, about one second, for the first backup to be in progress, so the
		// second call meets a running one.
		for (int i = 0; i < 50 && !BackupRestoreScheduler.getInstance().inProgress(); i++)
			Thread.sleep(20);
		try
		{
			BackupRestoreScheduler.getInstance().backup();
			fail("a second backup started");
		}
		catch (EspException expected)
		{
		}
		BackupRestoreScheduler.getInstance().cancelBackup();
		assertEquals(BackupRestoreState.BACKUP_CANCELLED, awaitEnd());
		// The cancelled backup must leave no file in the folder.
		assertEquals(0, backups.listFiles().length);
	}

	public void testUsageJobLogsItsDailyLines() throws Exception
	{
		final StringBuilder lines = new StringBuilder();
		org.apache.log4j.Logger.getLogger("dalveza.usage").addAppender(new org.apache.log4j.AppenderSkeleton()
		{
			protected void append(org.apache.log4j.spi.LoggingEvent event)
			{
				lines.append(event.getRenderedMessage()).append('\n');
			}

			public void close()
			{
			}

			public boolean requiresLayout()
			{
				return false;
			}
		});
		// The job is run directly with a null execution context.
		new UsageJob().execute(null);
		// On failure, the message shows every captured line.
		assertTrue(lines.toString(), lines.toString().contains("SYSTEM_PROPS") && lines.toString().contains("TOTAL_ASSETS")
			&& lines.toString().contains("TOP_EXTENSIONS"));
	}

	private BackupRestoreState awaitEnd() throws Exception
	{
		// The first 100 ms gives the operation time to mark itself in progress; without it the
		// loop could return the previous state. Up to 600 further polls of 100 ms each follow,
		// about a minute, and the state is returned even if the operation is still running.
		Thread.sleep(100);
		for (int i = 0; i < 600 && BackupRestoreScheduler.getInstance().inProgress(); i++)
			Thread.sleep(100);
		return BackupRestoreScheduler.getInstance().getBackupRestoreStatus().getCurrentOperationState();
	}

	/** The state the licence gate would have let through: a licensed main product, with no asset cap. */
	private static void licensed(boolean licensed) throws Exception
	{
		Field product = LicenseUtils.class.getDeclaredField("mainServerProductId");
		product.setAccessible(true);
		// The field is static, so null is passed as the target.
		product.set(null, licensed ? ProductId.PortfolioEnterprise : null);
	}

	private Set<String> catalogNames() throws Exception
	{
		Set<String> names = new HashSet<String>();
		// Null entries in the listing are skipped.
		for (Catalog catalog : identity.listCatalogs(session))
			if (catalog != null)
				names.add(catalog.getName());
		return names;
	}
}
