/*
 * Runs when the Android job scheduler starts this job: it asks SyncUtils to trigger a refresh,
 * tells the system the job is finished with a reschedule request, and writes a timestamped line to
 * the instant log file. Stopping the job only logs.
 */
package tenant.ourproperty.com.ourtenant.jobscheduler;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.util.Log;

import tenant.ourproperty.com.ourtenant.SyncUtils;
import tenant.ourproperty.com.ourtenant.common.Common;

public class JobSchedulerService extends JobService {
    private static final String TAG = JobSchedulerService.class.getSimpleName();

    @Override
    public boolean onStartJob(JobParameters jobParameters) {
        // Any exception from the refresh or the logging goes to the other log file instead of
        // propagating, so the method still reaches the return.
        try{
            SyncUtils.TriggerRefresh();
            jobFinished(jobParameters, true);
            Log.d(TAG, "onStartJob");
            String strLog = Common.getCurrentDateTime() + "::Job Scheduler Invoked...\n";
            Common.appendInstantLogFile(this.getApplicationContext(),strLog);
        }catch (Exception ex)
        {
            Common.appendLogFile("JobSchedulerException :" + ex.getMessage(),true);
        }
        // Returning false tells the system no work is still running for this job.
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters jobParameters) {
        Log.d(TAG, "onStopJob");
        String strLog = Common.getCurrentDateTime() + "::Job Scheduler Stopped...\n";
        Common.appendInstantLogFile(this.getApplicationContext(),strLog);
        return false;
    }
}
