/*
 * Sync trigger choices: manual, when changes are found, on schedule, or at a specific time.
 */
package dalveza.portfolio.server.dto;

public enum SyncOptions implements java.io.Serializable
{
	manual,
	whenChangesAreFound,
	onSchedule,
	atSpecificTime
}
