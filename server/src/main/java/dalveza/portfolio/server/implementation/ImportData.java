/*
 * Checks the catalog id, the work file, the session and the canImportMetadata permission, then
 * wraps the work file in one importData task inside a new job and hands that job to
 * AsyncJobManager under the caller's lower-cased user name. The task's settings carry the file's
 * absolute path, the number of items and the name the file was uploaded under. The job carries the
 * caller's description.
 */
package dalveza.portfolio.server.implementation;

import dalveza.portfolio.server.async.AsyncJobManager;
import dalveza.portfolio.server.dto.Attribute;
import dalveza.portfolio.server.dto.Job;
import dalveza.portfolio.server.dto.Task;
import dalveza.portfolio.server.dto.TaskSetting;
import dalveza.portfolio.server.dto.TaskType;
import dalveza.portfolio.server.dto.UserPermission;
import dalveza.portfolio.session.SessionFactory;
import dalveza.portfolio.util.DamEspException;
import dalveza.portfolio.util.Invocable;

import java.io.File;

/**
 * Starts a job that imports field values from an uploaded tab-separated file: a header line of
 * field names, then one line per item. Requires canImportMetadata.
 */
public class ImportData implements Invocable<Void>
{
    private String sessionId;
    private String catalogId;
    private File workfile;
    private int lineCount;
    private String originalFilename;
    private String jobDescription;

    public ImportData(String sessionId, String catalogId, File workfile, int lineCount, String originalFilename, String jobDescription)
    {
        this.sessionId = sessionId;
        this.catalogId = catalogId;
        this.workfile = workfile;
        this.lineCount = lineCount;
        this.originalFilename = originalFilename;
        this.jobDescription = jobDescription;
    }

    @Override
    public Void invoke() throws DamEspException
    {
        // The catalog id and the work file are checked before the session, so a bad parameter is
        // reported first even when the session check would also fail.
        ImplementationUtils.checkValidCatalog(catalogId);
        ImplementationUtils.checkNullParameter(workfile, "workfile");
        SessionFactory.Session session = ImplementationUtils.checkSessionId(sessionId, catalogId);
        ImplementationUtils.checkPermission(session, catalogId, UserPermission.canImportMetadata);

        Task task = new Task();
        task.setType(TaskType.importData);
        // lineCount includes the header line: 101 lines give an itemCount of 100, and 0 lines give
        // 0 rather than -1.
        task.setSettings(new Attribute[] {
            new Attribute(TaskSetting.importFile.name(), workfile.getAbsolutePath()),
            // the header line names the fields; the other lines are items
            new Attribute(TaskSetting.itemCount.name(), String.valueOf(Math.max(lineCount - 1, 0))),
            new Attribute(TaskSetting.filename.name(), originalFilename) });

        Job job = new Job();
        job.setDescription(jobDescription);
        job.setTasks(new Task[] { task });

        AsyncJobManager.runJob(session.getUsernameLowerCase(), catalogId, null, job);

        return null;
    }
}
