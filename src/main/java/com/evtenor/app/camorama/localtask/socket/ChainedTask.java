/*
 * Runs ChainedTaskAction steps one after another on a background thread, starting from a success
 * result and handing each step the ActionResult of the step before. The last result goes to an
 * optional listener on the UI thread.
 */
package com.evtenor.app.camorama.localtask.socket;

import android.os.AsyncTask;

public class ChainedTask<Result> extends
        AsyncTask<ChainedTaskAction<Object, ActionResult>, Void, ActionResult> {

    public void setOnChainedTaskFinishListener(
            OnChainedTaskFinishListener onChainedTaskFinishListener) {
        this.onChainedTaskFinishListener = onChainedTaskFinishListener;
    }

    private OnChainedTaskFinishListener onChainedTaskFinishListener;

    protected ActionResult doInBackground(
            ChainedTaskAction<Object, ActionResult>... actions) {
        ActionResult result = ActionResult.SUCCESS();
        // Run the actions in order, stopping at the first failure
        for (ChainedTaskAction<Object, ActionResult> action : actions) {
            // With no actions, the initial SUCCESS result is what the listener receives.
            result = action.performAction(result);
            if (!result.getResult()) {
                break;
            }
        }
        return result;
    }

    protected void onPostExecute(ActionResult result) {
        // Without a listener the final result is dropped.
        if (onChainedTaskFinishListener != null)
            onChainedTaskFinishListener.onTaskFinish(result);
    }

    /** Task completion callback */
    public interface OnChainedTaskFinishListener {

        //Task execution finished calls
        void onTaskFinish(ActionResult result);

    }

}
