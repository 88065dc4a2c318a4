/*
 * Clones are shallow: state and start time are copied, while qi still refers to the same queue
 * item as the live status.
 */
package dalveza.portfolio.server.async;

import dalveza.portfolio.util.MultiQueue;

/*
** what one Runner thread is doing, read by the AssetProcessingEngine watcher as a copy.
*/
class ThreadStatus implements Cloneable
{
enum State { waiting, executing, finalizing }

State state = State.waiting;
long startOfCurrentOperation;
MultiQueue.QueueItem qi;

@Override
public ThreadStatus clone()
{
	try
	{
		return (ThreadStatus) super.clone();
	}
	catch (CloneNotSupportedException e)
	{
		throw new AssertionError(e);
	}
}
}
