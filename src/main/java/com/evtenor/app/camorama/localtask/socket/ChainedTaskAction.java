package com.evtenor.app.camorama.localtask.socket;

/**
 * When called from ChainedTask, params holds exactly one element: the previous action's result.
 */
public interface ChainedTaskAction<ActionParams,Result>{

    //Performs the action and returns its result
    public Result performAction(ActionParams...params);
}
