/*
 * Lists the states a job moves through, from retrieving and queued to complete or canceled.
 */
package dalveza.portfolio.server.dto;

import java.io.Serializable;

public enum JobStatusType implements Serializable
{
	retrieving,
	queued,
	inProgress,
	complete,
	canceled
}
