package com.zallador.fixinstall.framework;

/**
 * Progress callbacks: beginTask once, then setTaskName, subTask and worked as needed, and done at
 * the end.
 */
public interface IFixProgressListener {

    /**
     * Called before executing to inform about the progress
     * @param taskName is the name of the task
     * @param totalWork is the total number of units of work
     */
    void beginTask(String taskName, int totalWork);


    /**
     * Called to periodically change the name of the task to a more specific state    
     * @param name a human-readable task name
     */
    void setTaskName(String name);

    /**
     * Called to refine the task state.
     * @param name a specific human-readable task name
     */
    void subTask(String name);

    /**
     * Should be called for computing progress and number of finished tasks 
     * @param units This argument should be exclusive to the work done (ie. 
     * the difference since the last time). the total number of units executed can be obtained by adding
     * all the units together
     */
    void worked(int units);

    /**
     * Called when the task has finished
     */
    void done();
    
}
