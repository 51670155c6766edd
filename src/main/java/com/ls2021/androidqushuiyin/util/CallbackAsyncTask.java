/*
 * Wraps AsyncTask so subclasses supply only run() for the worker thread and OnPostExecute() for
 * the main thread afterwards. When a context is given and showProgress is true, onPreExecute shows
 * a non-cancelable indeterminate dialog before run starts, and the dialog is dismissed before
 * OnPostExecute.
 */
package com.ls2021.androidqushuiyin.util;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

/**
 * run() 在工作线程执行, 完成后在主线程调用 OnPostExecute()
 */
public abstract class CallbackAsyncTask extends AsyncTask<Void, Void, Void> {

    private final Context context;
    private final boolean showProgress;
    private ProgressDialog progressDialog;

    public CallbackAsyncTask() {
        this(null, false);
    }

    public CallbackAsyncTask(Context context, boolean showProgress) {
        this.context = context;
        this.showProgress = showProgress;
    }

    public abstract void run();

    public void OnPostExecute() {
    }

    @Override
    protected void onPreExecute() {
        if (showProgress && context != null) {
            progressDialog = ProgressDialog.show(context, null, "处理中..", true, false);
        }
    }

    @Override
    protected Void doInBackground(Void... voids) {
        run();
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        if (progressDialog != null) {
            // Errors from dismiss are swallowed, for example when the dialog's window is already
            // gone, so OnPostExecute still runs.
            try {
                progressDialog.dismiss();
            } catch (Exception ignored) {
            }
        }
        OnPostExecute();
    }

    /**
     * Lets callers start the task without passing an empty varargs array.
     */
    public final AsyncTask<Void, Void, Void> execute() {
        return execute(new Void[0]);
    }
}
