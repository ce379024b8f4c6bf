package ir.renneza.app;

import android.content.Context;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

public class PushWorker extends Worker {
    public PushWorker(Context context, WorkerParameters parameters) {
        super(context, parameters);
    }

    @Override
    public Result doWork() {
        PushSync.run(getApplicationContext(), false);
        return Result.success();
    }
}
